/*
 * Feeds the sticker grid from a swappable list of StickerItem. Each cell shows its asset image
 * through Glide, plus a mark that follows item.selected. The list is the same object held in
 * StickerFragment's categoryMap, so flag changes made there show up on the next getView.
 */
package com.lorvivia.sticker.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lorvivia.socphotoeff.R;

import java.util.List;

public class StickerGridAdapter extends BaseAdapter {
    BitmapFactory.Options decodeOptions;
    List<StickerItem> items;
    GridView grid;
    LayoutInflater inflater;
    Context context;

    static class CellHolder {
        ImageView image;
        View selectedMark;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public StickerGridAdapter(Context context, List<StickerItem> data, GridView grid) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.grid = grid;
        this.context = context;
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize =  2;
        this.items = data;
    }

    @Override
    public int getCount() {

        // items must be non-null, because the count is read straight from the list.
        return this.items.size();
    }

    public StickerItem getItemAt(int index) {
        return this.items.get(index);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position, so it changes when the list is swapped.
        return i;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int index, View row, ViewGroup viewGroup) {
        CellHolder holder;
        // Inflates and caches a holder only when there is no recycled row.
        if (row == null) {



            row = inflater.inflate(R.layout.sticker_fragment_grid_cell, null);
            holder = new CellHolder();
            holder.image = (ImageView)row.findViewById(R.id.sticker_fragment_grid_image);
            holder.selectedMark = row.findViewById(R.id.sticker_fragment_cell_selected);


            row.setTag(holder);
        }
        else {
            holder = (CellHolder)row.getTag();
        }

        // A recycled row may still carry another item's mark, so the visibility is reset from the
        // flag on every call. Only VISIBLE and INVISIBLE are toggled, and a GONE mark is left as
        // it is.
        if(items.get(index).selected == false)
        {
            if(holder.selectedMark.getVisibility()==View.VISIBLE){
                holder.selectedMark.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            if(holder.selectedMark.getVisibility()==View.INVISIBLE){
                holder.selectedMark.setVisibility(View.VISIBLE);
            }
        }
        Glide.with(this.context).load(Uri.parse("file:///android_asset/" + items.get(index).name)).into(holder.image);
        return row;
    }

    /**
     * Only swaps the reference. The caller has to call notifyDataSetChanged.
     */
    public void setItems(List<StickerItem> items) {
        this.items = items;
    }


}
