/*
 * Shows the media store's image buckets in a list, and on a tap swaps the list for a grid of that
 * bucket's images. Taps in the grid add or remove URIs in selected, which keeps tap order and may
 * gather images from several buckets, since opening another bucket never clears it. The grid
 * adapter reads the shared imageUris, imagePaths and selected lists, so every change to them is
 * followed by notifyDataSetChanged. Done decodes the selected URIs and Cancel sends empty lists,
 * both through deliver to the listener.
 */
package com.lorvivia.collageeditor.picker;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivia.asset.ImageUtils;
import com.lorvivia.collageeditor.BackHandler;
import com.lorvivia.collageeditor.geometry.ImageSlot;
import com.lorvivia.socphotoeff.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Image picker: the device's albums, then the chosen album's images, newest first. Up to pickCount
 * images are selected. Done hands them, decoded and in selection order, to the parent fragment
 * when it is a PickListener, else to the activity. Cancel hands over empty lists.
 */
public class CameraHost extends Fragment implements BackHandler {

    public interface PickListener {
        void onImagesPicked(List<Bitmap> images, List<Uri> uris);
    }

    /**
     * Read on each count update and each tap, so a value set before onCreateView shows at once;
     * one set later reaches the text only after the next tap.
     */
    private int pickCount = 1;
    /**
     * Selected images in tap order; an image's index plus one is the number drawn on its
     * thumbnail.
     */
    private final List<Uri> selected = new ArrayList<>();
    /**
     * Parallel to imagePaths: index i of both lists is the same media store row of the open
     * bucket, and grid positions index into them.
     */
    private final List<Uri> imageUris = new ArrayList<>();
    private final List<String> imagePaths = new ArrayList<>();
    private final ImageAdapter imageAdapter = new ImageAdapter();
    /**
     * Index matches the album list's position, which is how a tap on a row finds its bucketId.
     */
    private List<ImageSlot> buckets;
    private ListView albumList;
    private GridView imageGrid;
    private TextView countText;
    private View doneButton;

    public void setPickCount(int pickCount) {
        this.pickCount = pickCount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.picker_host, container, false);
        albumList = (ListView) rootView.findViewById(R.id.picker_albums);
        imageGrid = (GridView) rootView.findViewById(R.id.picker_images);
        countText = (TextView) rootView.findViewById(R.id.picker_count);
        doneButton = rootView.findViewById(R.id.picker_done);

        // listImageBuckets returns null when the media store gives no cursor.
        buckets = ImageUtils.getInstance().listImageBuckets(getContext());
        if (buckets == null) {
            buckets = new ArrayList<>();
        }
        List<String> names = new ArrayList<>();
        for (ImageSlot bucket : buckets) {
            names.add(getString(R.string.picker_album, bucket.bucketName, bucket.count));
        }
        albumList.setEmptyView(rootView.findViewById(R.id.picker_empty));
        albumList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showAlbum(buckets.get(position).bucketId);
            }
        });
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSelection(imageUris.get(position));
            }
        });
        rootView.findViewById(R.id.picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliver(new ArrayList<Bitmap>(), new ArrayList<Uri>());
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Bitmap> images = new ArrayList<>();
                for (Uri uri : selected) {
                    // decodeSampled takes the number of selected images as its count, and a larger
                    // count gives each image a smaller decoded size.
                    images.add(ImageUtils.getInstance().decodeSampled(getContext(), uri, selected.size()));
                }
                // A copy, so the delivered URI list keeps its order even if selected changes
                // afterwards.
                deliver(images, new ArrayList<>(selected));
            }
        });
        updateCount();
        return rootView;
    }

    @Override
    public boolean handleBack() {
        // Back leaves an album's images for the album list; from the list it is not consumed.
        if (imageGrid != null && imageGrid.getVisibility() == View.VISIBLE) {
            imageGrid.setVisibility(View.GONE);
            albumList.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private void showAlbum(int bucketId) {
        imageUris.clear();
        imagePaths.clear();
        // Newest DATE_TAKEN first; _ID DESC breaks ties between images taken at the same moment,
        // so the order is fixed.
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                MediaStore.Images.ImageColumns.BUCKET_ID + "=?",
                new String[]{String.valueOf(bucketId)},
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " + MediaStore.MediaColumns._ID + " DESC");
        // With no cursor both lists stay empty and the grid still opens, showing nothing.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                imageUris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                imagePaths.add(cursor.getString(1));
            }
            cursor.close();
        }
        imageAdapter.notifyDataSetChanged();
        albumList.setVisibility(View.GONE);
        imageGrid.setVisibility(View.VISIBLE);
    }

    private void toggleSelection(Uri uri) {
        // A full selection takes no more images until one is unselected.
        if (selected.contains(uri)) {
            selected.remove(uri);
        } else if (selected.size() < pickCount) {
            selected.add(uri);
        }
        imageAdapter.notifyDataSetChanged();
        updateCount();
    }

    private void updateCount() {
        countText.setText(getString(R.string.picker_count, selected.size(), pickCount));
        // Done is enabled only with at least one image; Cancel stays available for an empty
        // result.
        doneButton.setEnabled(selected.size() > 0);
    }

    private void deliver(List<Bitmap> images, List<Uri> uris) {
        // A parent fragment implementing PickListener takes precedence; otherwise the activity is
        // cast, so it must implement PickListener whenever the parent fragment does not.
        PickListener listener = getParentFragment() instanceof PickListener ? (PickListener) getParentFragment() : (PickListener) getActivity();
        listener.onImagesPicked(images, uris);
    }

    /**
     * Decodes the file at path, halved while its smaller side stays at least 200 pixels.
     */
    private static Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Example: 1000x800 gives 800/2 = 400 and 800/4 = 200, both at least 200, so inSampleSize
        // becomes 4; 800/8 = 100 stops the loop and about 250x200 is decoded. If the bounds read
        // fails, outWidth and outHeight are -1 and the loop never runs.
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 200) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Grid adapter over imageUris; it decodes each thumbnail from imagePaths in getView and reads
     * selected for the mark, so it must be notified after either changes.
     */
    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return imageUris.size();
        }

        @Override
        public Object getItem(int position) {
            return imageUris.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever another bucket is loaded.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view is reused; both its thumbnail and its mark are reset below, so
            // nothing carries over from its previous position.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picker_image, parent, false);
            }
            ((ImageView) view.findViewById(R.id.picker_thumb)).setImageBitmap(decodeThumbnail(imagePaths.get(position)));
            // A selected image shows its place in the selection order.
            int order = selected.indexOf(imageUris.get(position));
            TextView mark = (TextView) view.findViewById(R.id.picker_mark);
            mark.setText(String.valueOf(order + 1));
            // order is -1 for an unselected image, which hides the mark.
            mark.setVisibility(order < 0 ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
