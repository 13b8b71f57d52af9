/*
 * Runs the frame menu: the superclass lists frame images, and a tapped item's path becomes the
 * collage view's frame. A separate default-frame button in the activity clears the frame by
 * passing null. The button's size and margins come from the display height.
 */
package com.lorvivia.collageeditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvivia.socphotoeff.R;

public class FrameMenuFragment extends ImageResizedScrollButtonsFragment {

  public FrameMenuFragment() {
    resultDirName = "images/frames_p";
    tempDirName = "images/frames_p.tmp";
    sourceDirPath = "images/frames";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_menu_frame, container, false);
    return super.onCreateView(inflater, (ViewGroup) rootView, savedInstanceState);
  }

  @Override
  public void onStart() {
    // Runs on every start, so the size and a fresh click listener are applied again each time the
    // fragment starts.
    super.onStart();
    ImageView button = (ImageView) getActivity().findViewById(R.id.image_view_default_frame);
    // Integer division: a display height of 1200 gives a spacing of 10 and a button size of 100.
    int spacing = EditorGlobals.activeConfig.displayHeight / 120;
    int buttonSize = EditorGlobals.activeConfig.displayHeight / 12;
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
    buttonParams.setMargins(spacing, spacing, 0, spacing);
    button.setLayoutParams(buttonParams);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EditorGlobals.activeConfig.collageView.setFrameDrawable(null);
      }
    });
  }

  /**
   * resPath is handed on unchanged; position is not needed here.
   */
  @Override
  protected  void onItemClicked(int position, String resPath) {
    EditorGlobals.activeConfig.collageView.setFrameDrawable(resPath);
  }
}
