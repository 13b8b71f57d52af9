/*
 * Runs the shape menu: four sliders set the active collage view's line thickness, corner radius,
 * outer shadow size and inner shadow size, and a colour panel sets the shadow colour. onCreateView
 * loads each slider from the active configuration before attaching its listener. onProgressChanged
 * then converts progress back into a value for the collage view. The main panel and the colour
 * panel swap visibility through two buttons. The corner slider is hidden when the collage view's
 * class is exactly TemplateView.
 */
package com.lorvivia.collageeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lorvivia.collageeditor.path.TemplateView;
import com.lorvivia.colorpicker.ColorAdapter;
import com.lorvivia.socphotoeff.R;

public class ShapeMenuFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  SeekBar borderSeekBar, shadowExtSeekBar, cornerSeekBar;
  private SeekBar shadowIntSeekBar;
  View shapeStyleLayout, cornerContainer;
  private View mainLayout;
  private View colorsLayout;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_menu_shape, container, false);
    shapeStyleLayout = rootView.findViewById(R.id.linearLayoutStyleShape);
    borderSeekBar = (SeekBar) rootView.findViewById(R.id.sliderbar_border);
    shadowExtSeekBar = (SeekBar) rootView.findViewById(R.id.sliderbar_shadow_ext);
    cornerSeekBar = (SeekBar) rootView.findViewById(R.id.sliderbar_corner);
    shadowIntSeekBar = (SeekBar) rootView.findViewById(R.id.sliderbar_shadow_int);

    cornerContainer = rootView.findViewById(R.id.container_shape_corner);
    // getClass().equals matches TemplateView itself only, so a subclass still shows the corner
    // slider.
    if(EditorGlobals.activeConfig.collageView.getClass().equals(TemplateView.class))
      cornerContainer.setVisibility(View.GONE);
    else
      cornerContainer.setVisibility(View.VISIBLE);

    // Each slider is set before its listener is attached, so loading the stored value does not
    // write it back to the collage view. A thickness of 0.02 maps to a progress of about 20.
    borderSeekBar.setProgress((int)(EditorGlobals.activeConfig.lineThickness / 0.1f * 100));
    borderSeekBar.setOnSeekBarChangeListener(this);

    // A radius from 0 to 50 maps to progress 0 to 100, so a radius of 10 gives 20.
    cornerSeekBar.setProgress((int) (EditorGlobals.activeConfig.cornerRadius / 50f * 100));
    cornerSeekBar.setOnSeekBarChangeListener(this);

    // Shadow size is multiplied by 4, so a size of 5 gives 20; onProgressChanged divides by 4
    // again.
    shadowExtSeekBar.setProgress((int) (EditorGlobals.activeConfig.shadowSize / 25f * 100));
    shadowExtSeekBar.setOnSeekBarChangeListener(this);

    shadowIntSeekBar.setProgress((int) (EditorGlobals.activeConfig.innerShadowSize / 25f * 100));
    shadowIntSeekBar.setOnSeekBarChangeListener(this);

    mainLayout = rootView.findViewById(R.id.main_layout);
    colorsLayout = rootView.findViewById(R.id.colors_layout);

    rootView.findViewById(R.id.color_picker).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        colorsLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
      }
    });

    rootView.findViewById(R.id.color_down_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        colorsLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
      }
    });

    RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.color_recycler_view);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    recyclerView.setLayoutManager(layoutManager);

    int color = getResources().getColor(R.color.menu_ui_bg_color);
    int selectedColor = getResources().getColor(R.color.main_ui_color);
    recyclerView.setAdapter(new ColorAdapter(new ColorAdapter.ColorSelectionListener() {
      @Override
      public void onColorSelected(int color) {
        // The colour choice goes to the shadow colour only.
        EditorGlobals.activeConfig.collageView.setShadowColor(color);
      }
    }, color, selectedColor));

    recyclerView.setItemAnimator(new DefaultItemAnimator());

    return rootView;
  }

  void hideShapeStyle() {
    shapeStyleLayout.setVisibility(View.GONE);
  }
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onClick(View v) {
    // Only the shape tab id is handled; any other id leaves the layout unchanged.
    switch (v.getId()) {
      case R.id.bottom_menu_layout_shape:
        hideShapeStyle();
        shapeStyleLayout.setVisibility(View.VISIBLE);
        break;
      default:
        break;
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    switch (seekBar.getId()) {
      case R.id.sliderbar_border:
        // Progress 20 gives 0.1 * 0.2 = 0.02, and progress 100 gives 0.1.
        EditorGlobals.activeConfig.collageView.setLineThickness(0.1F * (progress / 100f));
        break;
      case R.id.sliderbar_corner:
        EditorGlobals.activeConfig.collageView.setCornerRadius(50F * (progress / 100f));
        break;
      case R.id.sliderbar_shadow_ext:
        // Sets the inner slider to zero before applying the outer size; when that changes the
        // inner slider's progress, this listener runs again for the inner slider.
        shadowIntSeekBar.setProgress(0);
        // Integer division drops the remainder: progress 50 gives 12 and progress 3 gives 0.
        int shadowSize = progress / 4;
        EditorGlobals.activeConfig.collageView.setShadowSize(shadowSize);
        break;
      case R.id.sliderbar_shadow_int:
        shadowExtSeekBar.setProgress(0);
        int shadowIntSize = progress / 4;
        EditorGlobals.activeConfig.collageView.setInnerShadowSize(shadowIntSize);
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
