/*
 * A RecyclerView adapter that shows one ImageView for each string in paths. Each image is loaded
 * with Glide from the address the subclass builds in resolveUrl. Each item view shares the given
 * layout params and uses this adapter as its click listener. onClick maps the clicked view back to
 * its position through the RecyclerView captured in onAttachedToRecyclerView and passes it on.
 * Positions double as item ids.
 */
package com.lorvivia.collageeditor;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.lorvivia.socphotoeff.R;

/**
 * Adapter used to display images from any implemented source.
 * The {@link #resolveUrl(String)} must be implemented by the source type of drawable.
 */
public abstract class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> implements View.OnClickListener {
    private final Context context;
    private String[] paths;
    private LinearLayout.LayoutParams itemLayoutParams;
    private RecyclerView recyclerView;

    public interface AdapterClickListener {
        void onItemClick(int position);
    }

    AdapterClickListener clickListener;

    public ImageListAdapter(Context context, String[] localPaths, final AdapterClickListener clickListener, LinearLayout.LayoutParams layoutParams) {
        this.context = context;
        this.paths = localPaths;

        this.clickListener = clickListener;
        this.itemLayoutParams = layoutParams;

    }

    /**
     * Turns a stored path into a string that Uri.parse can read; the result is handed to Glide.
     */
    public abstract String resolveUrl(String url);

    @Override
    public ImageViewHolder onCreateViewHolder(final ViewGroup parent, final int position) {

        ImageView v = new ImageView(parent.getContext());
        v.setLayoutParams(itemLayoutParams);
        ImageViewHolder vh = new ImageViewHolder(v);
        v.setOnClickListener(this);

        return vh;
    }

    @Override
    public void onClick(View v) {
        // Relies on recyclerView having been set in onAttachedToRecyclerView. A view that is not
        // bound gives RecyclerView.NO_POSITION, which is passed on unchanged.
        int position = recyclerView.getChildAdapterPosition(v);
        clickListener.onItemClick(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the item id, so ids follow the order of paths.
        return position;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        String imgPath = paths[position];

        // crossFade(0) shows the loaded image without a fade, and the transparent placeholder
        // fills the view until it arrives.
        Glide.with(context)
                .load(Uri.parse(resolveUrl(imgPath)).toString())
                .crossFade(0)
                .placeholder(R.drawable.transparent)
                .into(holder.imageView);

    }

    @Override
    public int getItemCount() {
        return paths.length;
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ImageViewHolder(ImageView itemView) {
            super(itemView);
            imageView = itemView;
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
