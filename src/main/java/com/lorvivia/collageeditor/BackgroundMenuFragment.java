/*
 * Provides the background menu: a row of image items handled by the superclass, a colour panel and
 * a scale slider, each writing straight to the active collage view through
 * EditorGlobals.activeConfig. Tapping an image item sets the background from its path, picking a
 * colour sets a custom background colour, and the slider maps its progress piecewise onto a
 * background scale. onResume reads the current scale back into the slider, and the slider listener
 * then writes that scale to the view again. The image and colour panels share one area, and only
 * one of them is visible at a time.
 */
package com.lorvivia.collageeditor;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lorvivia.colorpicker.ColorAdapter;
import com.lorvivia.socphotoeff.R;

public class BackgroundMenuFragment extends ImageResizedScrollButtonsFragment
    implements SeekBar.OnSeekBarChangeListener {
  private SeekBar scaleSeekBar;
  /**
   * Set once onStart has bound the activity's colour-picker button, so later starts of this
   * instance skip the rebinding.
   */
  private boolean pickerBound;
  /**
   * Progress 0 maps to minScale, 50 to midScale and 100 to maxScaleBoost, so the lower half of the
   * slider covers 0.15 to 1 and the upper half covers 1 to 7.5.
   */
  private final float minScale = .15f, maxScaleBoost = 7.5f, midScale = 1f;
  private View bitmapsLayout, colorsLayout;
  /**
   * Fills the inherited directory fields before any lifecycle method reads them.
   */
  public BackgroundMenuFragment() {
    resultDirName = "images/backgrounds_p";
    tempDirName = "images/backgrounds_p.tmp";
    sourceDirPath = "images/backgrounds";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_menu_bg, container, false);
    bitmapsLayout = rootView.findViewById(R.id.bitmaps_layout);
    colorsLayout = rootView.findViewById(R.id.colors_layout);
    rootView.findViewById(R.id.color_down_button).setOnClickListener(colorButtonListener);
    rootView.findViewById(R.id.image_view_color_picker).setOnClickListener(colorButtonListener);
    scaleSeekBar = (SeekBar)rootView.findViewById(R.id.sliderbar_bg_scale);
    scaleSeekBar.setOnSeekBarChangeListener(this);

    RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.color_recycler_view);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    recyclerView.setLayoutManager(layoutManager);

    int color = getResources().getColor(R.color.menu_ui_bg_color);
    int selectedColor = getResources().getColor(R.color.main_ui_color);
    recyclerView.setAdapter(new ColorAdapter(new ColorAdapter.ColorSelectionListener() {
      @Override
      public void onColorSelected(int color) {
        EditorGlobals.activeConfig.collageView.setCustomBackgroundColor(color);
      }
    }, color, selectedColor));

    recyclerView.setItemAnimator(new DefaultItemAnimator());

    // The inflated root goes to the superclass as its container, and the view the superclass
    // returns becomes this fragment's view.
    return super.onCreateView(inflater, (ViewGroup) rootView, savedInstanceState);
  }

  private View.OnClickListener colorButtonListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Ids other than the two panel buttons fall through and change nothing.
      switch (v.getId()){
        case R.id.image_view_color_picker:
          colorsLayout.setVisibility(View.VISIBLE);
          bitmapsLayout.setVisibility(View.GONE);
          break;
        case R.id.color_down_button:
          colorsLayout.setVisibility(View.GONE);
          bitmapsLayout.setVisibility(View.VISIBLE);
          break;
      }
    }
  };

  @Override
  protected void onItemClicked(int position, String resPath) {
    EditorGlobals.activeConfig.collageView.setBackground(resPath);
  }

  @Override
  public void onResume() {
    super.onResume();
    float scale = EditorGlobals.activeConfig.collageView.getBackgroundScale();
    // Inverse of the mapping in onProgressChanged. Scale 0.575 gives 25 and scale 4.25 gives 75.
    // Rounding takes a scale set by the slider back to its own step despite float error.
    int progress = scale < midScale ?
            Math.round((scale - minScale) * 50 / (midScale - minScale)) // 0-50
            : 50 + Math.round((scale - midScale) * 50 / (maxScaleBoost - midScale));

    // The listener is already attached, so this calls onProgressChanged, which writes back the
    // scale rebuilt from the rounded progress.
    scaleSeekBar.setProgress(progress);
  }

  @Override
  public void onStart() {
    super.onStart();
    if (!pickerBound) {
      ImageView button = (ImageView) getActivity().findViewById(R.id.image_view_color_picker);
      button.setLayoutParams(getButtonLayoutParams());
      button.setOnClickListener(colorButtonListener);
      pickerBound = true;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }


  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    switch (seekBar.getId()) {
      case R.id.sliderbar_bg_scale:
        // Example: progress 0 gives 0.15, 50 gives 1 and 100 gives 1 + 6.5 = 7.5. Each half is
        // linear, so one step is 0.017 below the midpoint and 0.13 above it.
        float scale = progress < 50 ?
            minScale + (midScale - minScale) * progress / 50
            : midScale + (maxScaleBoost - midScale) * (progress - 50) / 50;
        EditorGlobals.activeConfig.collageView.setBackgroundScale(scale);
        break;
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
