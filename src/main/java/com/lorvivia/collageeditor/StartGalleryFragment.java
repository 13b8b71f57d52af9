/*
 * Shows the device's external images, newest first, in a one-page sliding gallery. onCreate
 * prepares the adapter and the shared SD-card image cache, onCreateView builds the gallery and the
 * permission handler, and onResume asks for permission. When the handler reports a grant,
 * reloadGallery queries the media store and feeds the URIs to the adapter. Each gallery cell asks
 * the cache for its URI, and the cache callback loads the image into the cell with Glide. Item
 * clicks go to the hosting activity, which must implement AdapterView.OnItemClickListener, and the
 * selected position is kept in selectedPosition.
 */
package com.lorvivia.collageeditor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.trinea.android.common.entity.FailedReason;
import cn.trinea.android.common.service.impl.FileNameRuleImageUrl;
import cn.trinea.android.common.service.impl.ImageSDCardCache;
import cn.trinea.android.common.service.impl.RemoveTypeLastUsedTimeFirst;
import cn.trinea.android.common.view.SlideOnePageGallery;

import com.bumptech.glide.Glide;
import com.lorvivia.asset.PermissionHandler;
import com.lorvivia.socphotoeff.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StartGalleryFragment extends Fragment implements
        AdapterView.OnItemSelectedListener {

    private static int maxHeight = 0;
    private static int maxWidth = 0;

    public static final String galleryDir;
    /**
     * Static, so every fragment instance and every adapter share one cache, set up once when the
     * class loads.
     */
    public final static ImageSDCardCache imageCache;

    static {
        // A fixed folder under external storage, set as the cache folder in onCreate.
        galleryDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + File.separator + "PhotoEditor" + File.separator + "StartGalleryFragment";

        imageCache = new ImageSDCardCache();
        imageCache.setOnImageSDCallbackListener(new GalleryImageLoader());
        imageCache.setCacheFullRemoveType(new RemoveTypeLastUsedTimeFirst());
        imageCache.setFileNameRule(new FileNameRuleImageUrl());
        imageCache.setHttpReadTimeOut(10000);
        imageCache.setOpenWaitingQueue(true);
        imageCache.setValidTime(-1L);

        maxWidth = 768;
        maxHeight = 1280;
    }

    /**
     * Callbacks the cache makes around each get; only the not-in-cache and success cases act on
     * the view.
     */
    static class GalleryImageLoader implements ImageSDCardCache.OnImageSDCallbackListener {

        @Override
        public void onPreGet(String imageUrl, View view) {

        }

        @Override
        public void onGetFailed(String imageUrl, String cachedPath, View view,
                      FailedReason failedReason) {

        }

        @Override
        public void onGetNotInCache(String imageUrl, View view) {
            // Sets CENTER only when the target is an ImageView; other views are left alone.
            if (view != null && (view instanceof ImageView)) {
                ImageView iv = (ImageView) view;
                iv.setScaleType(ImageView.ScaleType.CENTER);
            }
        }

        @Override
        public void onGetSuccess(String imageUrl, String cachedPath, View view,
                      boolean isInCache) {
            // Loads from imageUrl with Glide, not from cachedPath, using the application context
            // the cache received in onCreate. onCreate must therefore run before the first load.
            ImageView iv = (ImageView) view;
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(imageCache.getContext()).load(imageUrl).fitCenter()
                    .placeholder(R.drawable.transparent).into(iv);
        }

    }

    GalleryAdapter adapter;
    int selectedPosition;
    private PermissionHandler permissionRequester;

    public StartGalleryFragment() {
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        selectedPosition = position;
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with no URIs, so the gallery shows nothing until reloadGallery runs.
        adapter = new GalleryAdapter(getActivity());
        // Cache data is stored under the key image_sdcard_cache, the same key that onDestroy saves
        // to and reloadGallery reads back.
        imageCache.initData(getActivity(), "image_sdcard_cache");
        imageCache.setContext(getActivity().getApplicationContext());
        imageCache.setCacheFolder(galleryDir);
    }

    private static class GalleryAdapter extends BaseAdapter {

        static class GalleryItemHolder {
            ImageView thumbnail;
        }

        private LayoutInflater inflater;
        public List<Uri> uris;

        public GalleryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Returns zero before the first query, and also when the media query returned null.
            return uris != null ? uris.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return uris.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GalleryItemHolder holder;
            // Recycled cells keep their holder in the view tag, so findViewById runs only when a
            // cell is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_start_gallery,
                        null);
                holder = new GalleryItemHolder();
                holder.thumbnail = (ImageView) convertView
                        .findViewById(R.id.item_start_gallery_item);
                convertView.setTag(holder);
            } else {
                holder = (GalleryItemHolder) convertView.getTag();
            }
            // The cache is asked for each URI's string form with network checks turned off; its
            // listener then fills the thumbnail.
            imageCache.setCheckNetwork(false);
            imageCache.get(uris.get(position).toString(),
                    holder.thumbnail);
            return convertView;
        }

        public void setUris(List<Uri> uris) {
            this.uris = uris;
        }

    }

    /**
     * Returns null when the resolver gives no cursor and an empty list when the query has no rows.
     * Otherwise it returns one content URI per row, built by appending the row's _id to the fixed
     * media URI, in date_added descending order.
     */
    public List<Uri> queryImages(Context context) {
        String idColumn = "_id";
        Uri imgUri = Uri.parse("content://media/external/images/media");

        // The media provider uri to use
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The cursor for the current query
        Cursor cursor = context.getContentResolver().query(mediaUri,
                null, null, null, "date_added DESC");

        if (cursor != null) {
            List<Uri> uris = new ArrayList<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    uris.add(Uri.withAppendedPath(imgUri,
                            "" + cursor.getInt(cursor.getColumnIndex(idColumn))));
                } while (cursor.moveToNext());
            }

            // Close the cursor
            cursor.close();
            return uris;
        }
        // No cursor, return null
        return null;
    }

    @Override
    public void onDestroy() {
        // Saves under the same key that onCreate and reloadGallery load.
        imageCache.saveDataToDb(getActivity(), "image_sdcard_cache");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // permissionRequester is created in onCreateView, which runs before onResume; on a grant
        // the handler calls reloadGallery.
        permissionRequester.ensurePermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SlideOnePageGallery gallery = (SlideOnePageGallery) inflater
                .inflate(R.layout.fragement_start_image_gallery, container,
                        false);
        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener((AdapterView.OnItemClickListener) getActivity());
        gallery.setOnItemSelectedListener(this);

        permissionRequester = new PermissionHandler(getContext(), this, getResources().getString(R.string.gallery_request_file_permission)) {
            @Override
            public void onPermissionGranted() {
                reloadGallery();
            }
        };

        return gallery;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the handler sees the outcome of the request it made.
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void reloadGallery() {
        // queryImages may return null, which getCount treats as an empty gallery.
        adapter.setUris(queryImages(getActivity()));
        imageCache.initData(getActivity(), "image_sdcard_cache");
        adapter.notifyDataSetChanged();
    }
}
