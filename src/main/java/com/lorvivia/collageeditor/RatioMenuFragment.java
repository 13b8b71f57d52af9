/*
 * Builds one button per entry of ratios inside the activity's ratio layout. On a tap, it resizes
 * the canvas to that ratio fitted inside the square size. Each button's tag is its index in
 * ratios, and the click listener uses that index both to look up the ratio and to record
 * selectedRatioIndex. The button order and the array order must therefore match.
 */
package com.lorvivia.collageeditor;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorvivia.socphotoeff.R;

public class RatioMenuFragment extends Fragment {

  public RatioMenuFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_menu_ratio, container, false);
    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    LinearLayout parentLayout = (LinearLayout) getActivity().findViewById(R.id.ratio_buttons_layout);
    // Buttons are added only while the layout is empty, so restarting the fragment does not append
    // a second set.
    if (parentLayout.getChildCount() <= 0) {
      int spacing = EditorGlobals.activeConfig.displayHeight / 120;
      int buttonSize = EditorGlobals.activeConfig.displayHeight / 12;
      if (parentLayout != null) {
        int i = 0;
        for (AspectRatio ratio : ratios) {
          int width = buttonSize;
          int height = buttonSize;
          // The longer side takes the full button size. With buttonSize 100, 16:9 gives 100 by 56
          // after integer division, and 1:2 gives 50 by 100.
          if (ratio.width > ratio.height)
            height = buttonSize * ratio.height / ratio.width;
          else if (ratio.height > ratio.width) {
            width = buttonSize * ratio.width / ratio.height;
          }
          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                  width, height);
          layoutParams.setMargins(spacing * 2, spacing, spacing * 2, spacing);
          Button button = new Button(getActivity());
          button.setBackgroundResource(R.drawable.ratio_button_border);
          button.setTextColor(Color.BLACK);
          button.setSingleLine();
          button.setText(ratio.width + ":" + ratio.height);
          button.setLayoutParams(layoutParams);
          parentLayout.addView(button);
          button.setTag(i ++);
          button.setOnClickListener(ratioClickListener);
        }
      }
    }
  }

  /**
   * Array order defines each button's tag, so inserting an entry shifts the indices stored in
   * selectedRatioIndex.
   */
  private AspectRatio[] ratios = new AspectRatio[] {
          new AspectRatio(1, 1), new AspectRatio(5, 4), new AspectRatio(4, 5), new AspectRatio(4, 3), new AspectRatio(3, 4),
          new AspectRatio(3, 2), new AspectRatio(2, 3), new AspectRatio(16, 9), new AspectRatio(2, 1), new AspectRatio(1, 2) };
  private class AspectRatio {
    private final int width;
    private final int height;
    public AspectRatio(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  private View.OnClickListener ratioClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The cast unboxes the Integer tag set in onStart.
      EditorGlobals.activeConfig.selectedRatioIndex = (int)v.getTag();
      float width =  EditorGlobals.activeConfig.squareSize;
      float height =  EditorGlobals.activeConfig.squareSize;
      AspectRatio ratio = ratios[EditorGlobals.activeConfig.selectedRatioIndex];
      // Example with squareSize 1000: 4:3 gives 1000 by 750, and 2:3 gives a width of 666.67,
      // which the int cast cuts to 666.
      if (ratio.width > ratio.height)
        height = height * ratio.height / ratio.width;
      else if (ratio.height > ratio.width) {
        width = width * ratio.width / ratio.height;
      }
      EditorGlobals.activeConfig.applyLayoutSize((int) width, (int) height);
    }
  };

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }
}
