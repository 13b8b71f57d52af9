/*
 * Sets how the parent's text sticker is filled. The fill is either a solid colour from a
 * horizontal colour list, or a background image loaded from an asset path in onItemClicked. A
 * slider sets the sticker's background scale. One button swaps the colour panel for the image
 * panel, and another swaps back. Slider progress is mapped piecewise onto a scale range. onResume
 * inverts that mapping and reselects the sticker's current colour. The view inflated here is
 * handed to the superclass's onCreateView.
 */
package com.lorvivia.sticker.textsticker;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lorvivia.collageeditor.EditorGlobals;
import com.lorvivia.collageeditor.ImageResizedScrollButtonsFragment;
import com.lorvivia.colorpicker.ColorAdapter;
import com.lorvivia.socphotoeff.R;

import java.io.IOException;
import java.io.InputStream;

public class TextColorFragment extends ImageResizedScrollButtonsFragment
        implements SeekBar.OnSeekBarChangeListener {
    /**
     * The scale range is pinned at three points: minBgScale at progress 0, unitScale at progress
     * 50 and upperScaleRange at progress 100, with a straight line between each pair.
     */
    private final float minBgScale = 0.15f;
    private final float upperScaleRange = 7.5f;
    private final float unitScale = 1.0f;
    private TextMenuFragment host;
    private View colorsLayout;
    private ColorAdapter colorAdapter;
    private ImageView showDrawablesButton;
    private View bitmapsLayout;
    private RecyclerView colorRecycler;
    private SeekBar scaleSlider;
    private AssetManager assetManager;
    /**
     * Guards onStart so the button sizing runs once per instance.
     */
    private boolean paramsApplied;

    /**
     * Switches between the colour panel and the image panel, so that only one of them is visible
     * at a time.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.drawables_show_button:
                    colorsLayout.setVisibility(View.GONE);
                    bitmapsLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.color_down_button:
                    colorsLayout.setVisibility(View.VISIBLE);
                    bitmapsLayout.setVisibility(View.GONE);
                    break;
                default:
                    // Any other view using this listener returns to the colour panel only when it
                    // carries no tag.
                    if (v.getTag() == null) {
                        colorsLayout.setVisibility(View.VISIBLE);
                        bitmapsLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public TextColorFragment() {
        // Sets the superclass's directory fields before any of its lifecycle methods run: the
        // source path images/backgrounds, plus result and temporary names derived from it.
        resultDirName = "images/backgrounds_p";
        tempDirName = "images/backgrounds_p.tmp";
        sourceDirPath = "images/backgrounds";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView =
                inflater.inflate(R.layout.include_text_menu_color, container, false);
        host = (TextMenuFragment) getParentFragment();
        bitmapsLayout = rootView.findViewById(R.id.bitmaps_layout);
        colorsLayout = rootView.findViewById(R.id.colors_layout);
        showDrawablesButton =
                (ImageView) rootView.findViewById(R.id.drawables_show_button);
        showDrawablesButton.setOnClickListener(clickListener);
        rootView.findViewById(R.id.color_down_button).setOnClickListener(clickListener);
        scaleSlider = (SeekBar) rootView.findViewById(R.id.sliderbar_text_bg_scale);
        scaleSlider.setOnSeekBarChangeListener(this);

        colorRecycler = (RecyclerView) rootView.findViewById(R.id.color_recycler_view);
        LinearLayoutManager colorLayoutManager = new LinearLayoutManager(getContext());
        colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecycler.setLayoutManager(colorLayoutManager);

        int backgroundColor = getResources().getColor(R.color.menu_ui_bg_color);
        int mainUiColor = getResources().getColor(R.color.main_ui_color);
        colorAdapter = new ColorAdapter(new ColorAdapter.ColorSelectionListener() {
            @Override
            public void onColorSelected(int color) {
                // Choosing a colour sets only the sticker's text colour.
                host.textSticker.setTextColor(color);
            }
        }, backgroundColor, mainUiColor);
        colorRecycler.setAdapter(colorAdapter);
        colorRecycler.setItemAnimator(new DefaultItemAnimator());

        assetManager = getContext().getAssets();

        // The inflated root is passed to the superclass as its container. Whatever view the
        // superclass returns becomes this fragment's view.
        return super.onCreateView(inflater, (ViewGroup) rootView, savedInstanceState);
    }

    @Override
    protected void onItemClicked(int position, String path) {
        Bitmap bitmap;
        try {
            InputStream stream = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            host.textSticker.setTextBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored text colour, if the adapter holds it, is scrolled to after 5 ms and selected.
        // It is selected again when the scroll settles, after which the scroll listener removes
        // itself.
        Integer textColor = host.textSticker.getTextColor();
        final int position = textColor == null ? -1 : colorAdapter.indexOfColor(textColor);
        if (position > -1) {
            colorRecycler.addOnScrollListener(
                    new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                colorRecycler.removeOnScrollListener(this);
                                colorAdapter.select(position);
                            }
                        }
                    });
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    colorRecycler.smoothScrollToPosition(position);
                    colorAdapter.select(position);
                }
            }, 5);

        }

        // Slider range 0..50 maps to [minBgScale, unitScale), 50..100 to [unitScale, upperScaleRange]
        float textBgScale = host.textSticker.getTextBgScale();
        // Inverse of the mapping in onProgressChanged, truncated by the int cast. A scale of 0.575
        // gives 50 * 0.425 / 0.85 = 25, and a scale of 4.25 gives 50 * 3.25 / 6.5 + 50 = 75.
        int scaleProgress = textBgScale < 1.0f
                ? (int) (50.0f * (textBgScale - minBgScale) / (unitScale - minBgScale))
                : (int) (50.0f * (textBgScale - 1) / (upperScaleRange - unitScale)) + 50;
        // If the progress changes, setProgress calls onProgressChanged, which writes the mapped
        // scale back to the sticker.
        scaleSlider.setProgress(scaleProgress);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!paramsApplied) {
            // Sizes derive from the display height: 1200 gives a side of 100 and a margin of
            // 10. onStart runs on every return to the screen, so the flag applies them once per
            // instance.
            int margin = EditorGlobals.activeConfig.displayHeight / 120;
            int side = EditorGlobals.activeConfig.displayHeight / 12;
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(side, side);
            params.setMargins(margin, margin, margin, margin);
            showDrawablesButton.setLayoutParams(params);
            paramsApplied = true;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sliderbar_text_bg_scale:
                // Progress 25 gives 0.15 + 0.85 * 25 / 50 = 0.575, progress 75 gives 1 + 6.5 * 25
                // / 50 = 4.25, and progress 100 gives 7.5.
                float bgScale = progress < 50
                        ? minBgScale + (unitScale - minBgScale) * progress / 50.0f
                        : 1.0f + (upperScaleRange - unitScale) * (progress - 50.0f) / 50.0f;
                host.textSticker.setTextBgScale(bgScale);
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
