/*
 * Backs the category drawer list, with one row per key of the category map in the TreeMap's
 * ascending key order. Each row shows the category name after its first dot and loads an image
 * asset whose path is the key plus ".png".
 */
package com.lorvivia.sticker.gallery;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorvivia.socphotoeff.R;

import java.util.List;
import java.util.TreeMap;

public class StickerAdapter extends BaseAdapter {
    private Context context;
    private String[] imagePaths;
    private String[] categories;


    /**
     * Returns the category string. StickerFragment uses it as the key into its categoryMap.
     */
    @Override
    public Object getItem(int position) {
        return getCategory(position);
    }

    public StickerAdapter(Context context, TreeMap<String, List<StickerItem>> categories) {
        this.load(context, categories);
    }

    /**
     * Takes a snapshot of the keys. Later changes to the map are not seen until load runs again.
     */
    public void load(Context context, TreeMap<String, List<StickerItem>> categories) {
        this.categories = categories.keySet().toArray(new String[0]);
        imagePaths = new String[this.categories.length];

        for (int i = 0; i < this.categories.length; i++) {
            this.imagePaths[i] = this.categories[i] + ".png";
        }

        this.context = context;
    }


    @Override
    public int getCount() {
        return categories.length;
    }

    public String getCategory(int position) {
        return categories[position];
    }

    /**
     * Every row reports the same id, -1.
     */
    @Override
    public long getItemId(int position) {
        return -1;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ItemHolder holder;

        // A view is only inflated when there is no recycled row. The holder is cached in the row
        // tag, so findViewById runs once per row.
        if (row == null) {
            row = ((Activity)context).getLayoutInflater().inflate(R.layout.sticker_menu_view_item, parent,  false);
            holder = new ItemHolder((ImageView)row.findViewById(R.id.image_view), (TextView)row.findViewById(R.id.text_view));
            row.setTag(holder);
        }
        else {
            holder = (ItemHolder)row.getTag();
        }

        String category = categories[position];
        // Keeps the text after the first dot, so "x.Animals" becomes "Animals". With no dot,
        // indexOf returns -1 and the whole string is kept.
        category = category.substring(category.indexOf(".") + 1);
        holder.label.setText(category);
        Glide.with(this.context).load(Uri.parse("file:///android_asset/" + imagePaths[position])).fitCenter().into(holder.image);

        return row;
    }

    class ItemHolder {
        ImageView image;
        TextView label;

        public ItemHolder(ImageView image, TextView label) {
            this.image = image;
            this.label = label;
        }
    }
}
