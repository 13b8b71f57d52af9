/*
 * Shows a fixed palette of hex colors as swatches in a RecyclerView and tracks one selected
 * position. That item's background is painted selectedColor, and all the others get defaultColor.
 * Each item view sends clicks to the adapter's onClick, which selects the position and tells the
 * listener; select does the same highlight without telling the listener. Both rely on the
 * RecyclerView stored by onAttachedToRecyclerView, so the adapter must be attached before either
 * is used.
 */
package com.lorvivia.colorpicker;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvivia.socphotoeff.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class ColorAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    RecyclerView recyclerView;
    View selectedView;
    private List<Integer> colorValues = new ArrayList<>();
    /**
     * The constructor parses these once, in this order, into colorValues, and a malformed code
     * would make Color.parseColor throw there. "#f0eed7" appears twice, so it occupies two
     * positions.
     */
    String[] colorHexCodes = {"#2f70e1", "#53d76a", "#ddaa3b", "#e5000f", "#ffffff", "#faebd7",
            "#fdf5e6", "#fffff0", "#fff5ee", "#f8f8ff", "#fffafa", "#faf0e6", "#404040", "#808080",
            "#c0c0c0", "#000000", "#857570", "#767a85", "#222222", "#1ca0aa", "#6799aa", "#8ddaf7",
            "#63a1f7", "#70dbdb", "#00b2ee", "#0d4f8b", "#4372aa", "#5971ad", "#6495ed", "#bedce6",
            "#0d1a23", "#17899b", "#c8d5db", "#66a9fb", "#019875",
            "#63d64a", "#7ef27c", "#4de28c", "#b0e2ac", "#636f57", "#458b00", "#20570e",
            "#5b7222", "#6b8e23", "#86c67c", "#d8ffe7", "#38ed38", "#57796b",
            "#e9575f", "#971b10", "#f1a7a2", "#e41f36", "#ff5f9a", "#cd5c5c", "#be2625",
            "#f08080", "#50041c", "#f2473f", "#ff6347", "#ff69b4", "#ffe4e1", "#bb1224",
            "#690562", "#cf64eb", "#e5b4eb", "#8c5de4", "#bf5fff", "#8b668b",
            "#cc99cc", "#872657", "#ff1493", "#360b58", "#879fed", "#da70d6",
            "#d7aa33", "#c0f227", "#e5e33a", "#cdab2d", "#fef1b5", "#8b7512", "#f0e2bb", "#f0eed7",
            "#f0eed7", "#f5f5dc", "#f2bb61", "#b86625", "#f8c58f", "#fa9a4f", "#ed9121", "#f79137",
            "#c73f17", "#8a360f", "#5e2605", "#8d3c0f", "#7b3f09", "#c48e48", "#fce6c9",
            "#deb697", "#462d1d", "#a0522d", "#ecd6c5"};
    /**
     * -1 means nothing is selected, so no item gets the highlight.
     */
    int selectedPosition = -1;
    ColorSelectionListener listener;
    int defaultColor;
    int selectedColor;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createColorViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindColor((ColorViewHolder) holder, i);
    }

    public ColorAdapter(ColorSelectionListener listener, int defaultColor , int selectedColor) {
		this.listener = listener;
		this.defaultColor=defaultColor;
		this.selectedColor=selectedColor;
		populateColors();
	}

    private void populateColors() {
        for(int i=0; i < colorHexCodes.length; i++){
			colorValues.add(Color.parseColor(colorHexCodes[i]));
		}
    }

    @Override
    public int getItemCount() {
        return colorValues.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void bindColor(final ColorViewHolder holder, final int position) {
        holder.setColor(colorValues.get(position));
        // Re-applying the background from selectedPosition on every bind keeps the highlight
        // correct when views are recycled during scrolling.
        if(selectedPosition == position) {
            holder.itemView.setBackgroundColor(selectedColor);
        } else {
            holder.itemView.setBackgroundColor(defaultColor);
        }
    }

    @Override
    public void onClick(View v) {
        int pos = recyclerView.getChildAdapterPosition(v);
        selectPosition(pos, true);
    }

    /**
     * Returns the first matching position, or -1 when the color is not in the palette.
     */
    public int indexOfColor(int color) {
        return colorValues.indexOf(color);
    }

    public void select(int position) {
        selectPosition(position, false);
    }

    /**
     * Acts only when the target position has a bound view holder; otherwise the selection and
     * highlight stay as they were. The old highlight is cleared before selectedPosition changes.
     * On clicks, the listener gets the color before the new highlight is painted.
     */
    private void selectPosition(int adapterPosition, boolean fromClick) {
        if(recyclerView.findViewHolderForAdapterPosition(adapterPosition) != null) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(selectedPosition);
            if(holder != null ) {
				if(holder.itemView != null) {
					holder.itemView.setBackgroundColor(defaultColor);
				}
            }
            if(fromClick) {
                listener.onColorSelected(colorValues.get(adapterPosition));
            }
            selectedPosition = adapterPosition;
            RecyclerView.ViewHolder newHolder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
            selectedView = newHolder.itemView;
            newHolder.itemView.setBackgroundColor(selectedColor);
        }
    }

    public ColorViewHolder createColorViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent means the layout params on the item's root are not resolved
        // against the list. The lint warning for this is suppressed on the class.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.color_recycler_item, null);
        ColorViewHolder viewHolder = new ColorViewHolder(view);
        viewHolder.setListener(listener);
        view.setOnClickListener(this);
        return viewHolder;
    }

    public interface ColorSelectionListener {
        void onColorSelected(int color);
    }

	/**
	 * The swatch color goes on the inner colorView, which leaves the item view's own background
	 * free for the selection highlight.
	 */
	public class ColorViewHolder extends RecyclerView.ViewHolder{
		public View colorView;
		private int color;
		ColorSelectionListener listener;


		public ColorViewHolder(View itemView) {
			super(itemView);
			this.colorView = itemView.findViewById(R.id.color_recycler_view);
		}

		public void setListener(ColorSelectionListener listener) {
            this.listener = listener;
        }

		public void setColor(int color) {
			this.color = color;
			this.colorView.setBackgroundColor( this.color );
		}
	}
	
}
