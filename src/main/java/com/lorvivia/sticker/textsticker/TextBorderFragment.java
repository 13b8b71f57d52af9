/*
 * Edits the border of the parent TextMenuFragment's text sticker: a horizontal colour list sets
 * the border colour and a slider sets its width. Slider progress times borderSizeScale gives the
 * width in pixels. onResume divides the sticker's current width by that same factor to restore the
 * slider, then scrolls to the sticker's border colour in the list and selects it.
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

public class TextBorderFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Pixels of border width per slider step: 120 dp in pixels, divided by the slider's max and
     * then by 4. For example, at density 2 with a max of 100 this is 240 / 100 / 4 = 0.6, so a
     * full slider gives 60 px.
     */
    private float borderSizeScale;

    private TextMenuFragment host;
    private RecyclerView colorRecycler;
    SeekBar sizeSlider;
    private ColorAdapter colorAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView =
                inflater.inflate(R.layout.include_text_menu_border, container, false);

        host = (TextMenuFragment) getParentFragment();

        colorRecycler = (RecyclerView) rootView.findViewById(R.id.color_recycler_view);
        LinearLayoutManager colorLayoutManager = new LinearLayoutManager(getContext());
        colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecycler.setLayoutManager(colorLayoutManager);

        int backgroundColor = getResources().getColor(R.color.menu_ui_bg_color);
        int mainUiColor = getResources().getColor(R.color.main_ui_color);
        colorAdapter = new ColorAdapter(new ColorAdapter.ColorSelectionListener() {
            @Override
            public void onColorSelected(int color) {
                host.textSticker.setBorderColor(color);
                // Picking a colour while the width is 0 moves the slider to 10; the resulting
                // onProgressChanged call then gives the new colour a nonzero width.
                if (sizeSlider.getProgress() == 0) {
                    sizeSlider.setProgress(10);
                }
            }
        }, backgroundColor, mainUiColor);
        colorRecycler.setAdapter(colorAdapter);
        colorRecycler.setItemAnimator(new DefaultItemAnimator());

        sizeSlider = (SeekBar) rootView.findViewById(R.id.sliderbar_text_border_size);
        sizeSlider.setOnSeekBarChangeListener(this);

        // Computed only after sizeSlider is found, because it reads the slider's max.
        borderSizeScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                120, getResources().getDisplayMetrics()) / sizeSlider.getMax() / 4.0f;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The int cast truncates: a width of 3.0 at 0.6 per step restores progress 5. If the
        // progress changes, setProgress calls onProgressChanged, which writes progress *
        // borderSizeScale back to the sticker.
        sizeSlider.setProgress((int) (host.textSticker.getBorderSize() / borderSizeScale));

        Integer textColor = host.textSticker.getBorderColor();
        // A null colour, or one the adapter does not hold (-1), skips the scroll and the
        // selection.
        final int position = textColor == null ? -1 : colorAdapter.indexOfColor(textColor);
        if (position > -1) {
            // The scroll listener removes itself on the first idle state and selects the position
            // again there, so it fires only once per resume.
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
            // After a 5 ms delay the list smooth-scrolls to the colour, and the colour is selected
            // right away as well as again when scrolling settles.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    colorRecycler.smoothScrollToPosition(position);
                    colorAdapter.select(position);
                }
            }, 5);

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the border-size slider updates the sticker; any other SeekBar id is ignored.
        switch (seekBar.getId()) {
            case R.id.sliderbar_text_border_size:
                host.textSticker.setBorderSize(progress * borderSizeScale);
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
