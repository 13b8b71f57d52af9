/*
 * Lets the user pick a shadow color and move a slider that sets how far the sticker's text shadow
 * is offset. Slider progress and the sticker's shadowSize are linked by offsetScale: shadowSize =
 * -progress × offsetScale when the slider moves, and the inverse runs on resume to restore the
 * slider. Choosing a color with the slider at zero sets it to 20 so a shadow appears. On resume
 * the stored color is looked up in the adapter, scrolled into view and selected.
 */
package com.lorvivia.sticker.textsticker;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lorvivia.colorpicker.ColorAdapter;
import com.lorvivia.socphotoeff.R;

public class TextShadowFragment extends Fragment implements SeekBar.OnSeekBarChangeListener{
    private TextMenuFragment parentMenu;
    private RecyclerView colorList;
    private ColorAdapter colorAdapter;
    SeekBar sizeBar;
    /**
     * Shadow size per slider step: 10 dp in pixels, divided by the slider maximum, then by 4.
     */
    private float offsetScale;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.include_text_menu_shadow, container, false);
        parentMenu = (TextMenuFragment)getParentFragment();
        colorList = (RecyclerView) ret.findViewById(R.id.color_recycler_view);
        LinearLayoutManager colorLayoutManager = new LinearLayoutManager(getContext());
        colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorList.setLayoutManager(colorLayoutManager);
        int colorBackground = getResources().getColor(R.color.menu_ui_bg_color);
        int colorSelected = getResources().getColor(R.color.main_ui_color);
        colorAdapter = new ColorAdapter(new ColorAdapter.ColorSelectionListener() {
            @Override
            public void onColorSelected(int color) {
                parentMenu.textSticker.setShadowColor(color);
                // drawContent skips the shadow when its size is 0, so a nonzero default offset
                // makes the chosen color visible at once.
                if(sizeBar.getProgress() == 0)
                    sizeBar.setProgress(20);
            }
        }, colorBackground, colorSelected);
        colorList.setAdapter(colorAdapter);
        colorList.setItemAnimator(new DefaultItemAnimator());

        sizeBar = (SeekBar) ret.findViewById(R.id.sliderbar_text_shadow_offset);
        // Setting progress before the listener is attached keeps this reset from writing a zero
        // size to the sticker.
        sizeBar.setProgress(0);
        sizeBar.setOnSeekBarChangeListener(this);
        // Worked example: at density 2, 10 dp is 20 px; with a maximum of 100 that gives 20 / 100
        // / 4 = 0.05 per step.
        offsetScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()) / sizeBar.getMax() / 4f;
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Inverse of onProgressChanged: a shadowSize of -1.0 with offsetScale 0.05 gives progress
        // 20. The listener is already set, so this also writes the size back.
        sizeBar.setProgress((int)(-parentMenu.textSticker.getShadowSize() / offsetScale));

        Integer shadowColor = parentMenu.textSticker.getShadowColor();
        // A sticker with no shadow color gives -1, and so does a color missing from the adapter;
        // neither scrolls or selects anything.
        final int position = shadowColor == null ? -1 : colorAdapter.indexOfColor(shadowColor);
        if (position > -1) {
            colorList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Selects the color again once scrolling is idle.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        colorList.removeOnScrollListener(this);
                        colorAdapter.select(position);
                    }
                }
            });

            // The scroll and selection run after a 5 ms delay, and the listener above selects the
            // item again once scrolling stops.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    colorList.smoothScrollToPosition(position);
                    colorAdapter.select(position);
                }
            }, 5);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sliderbar_text_shadow_offset:{
                // The sign is negative, so with the drawing code's 8× factor the shadow sits below
                // and right: progress 20 at 0.05 gives -1.0, an offset of -8, drawn at +8, +8.
                float shadowSize = -progress * offsetScale;
                parentMenu.textSticker.setShadowSize(shadowSize);
                break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
