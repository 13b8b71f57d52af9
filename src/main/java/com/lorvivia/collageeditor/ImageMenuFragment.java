/*
 * A fragment whose toolbar acts on one collage image, chosen by the static selectedIndex. Its
 * buttons change that image's view, or the shared config.bitmaps, config.imageUris and collageView
 * in EditorGlobals.activeConfig. The library button adds a CameraHost child fragment, whose pick
 * callback stores the picked image and then removes the child. The filter button starts
 * ImageEditor, and its result comes back through onActivityResult. Swap takes two steps: the
 * button sets swapMode, then the next down touch on the root view picks the second image and the
 * two are exchanged.
 */
package com.lorvivia.collageeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import com.lorvivia.asset.ImageEditor;
import com.lorvivia.asset.ImageUtils;
import com.lorvivia.collageeditor.picker.CameraHost;
import com.lorvivia.socphotoeff.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ImageMenuFragment extends Fragment implements CameraHost.PickListener, BackHandler {


    private View libraryButton;
    private View swapButton;
    /**
     * Static, so every instance of this fragment shares one selection; -1 means none. getImageView
     * in onClick indexes with it directly, so any button needs a valid index.
     */
    private static int selectedIndex = -1;
    private CameraHost libraryFragment;
    private HorizontalScrollView menuScroll;
    /**
     * Set by the swap button. It is cleared by any other button, by the next down touch in
     * SwapTouchListener, and in onStop.
     */
    private boolean swapMode;

    public ImageMenuFragment() {
    }

    public void setSelectedIndex(int selectedIndex) {
        ImageMenuFragment.selectedIndex = selectedIndex;
    }

    @Override
    public void onImagesPicked(List<Bitmap> images, List<Uri> uris) {
        // Only the first picked image and uri are used. Both are written into the config lists and
        // the collage view at the selected index.
        if (images.size() > 0) {
            EditorGlobals.activeConfig.bitmaps.set(selectedIndex, images.get(0));
            EditorGlobals.activeConfig.imageUris.set(selectedIndex, uris.get(0));
            EditorGlobals.activeConfig.collageView.setImageAt(images.get(0), selectedIndex);
        }
        // The picker child is removed even when nothing was picked, and the reference is cleared
        // so handleBack stops delegating to it.
        getChildFragmentManager().beginTransaction().remove(libraryFragment).commit();
        libraryFragment = null;
    }

    @Override
    public boolean handleBack() {
        // Back is consumed only when the open picker handles it; otherwise the caller gets false.
        if(libraryFragment != null && libraryFragment.handleBack()){
            return true;
        }
        return false;
    }

    public void editSelectedImage() {
        // The index is checked against config.bitmaps, and editing is skipped when that slot has
        // no uri.
        if (selectedIndex >= 0 && selectedIndex < EditorGlobals.activeConfig.bitmaps.size()) {
            // The editor writes to a new cache file named "." plus the current time in
            // milliseconds, giving each call its own output path.
            if (EditorGlobals.activeConfig.imageUris.get(selectedIndex) != null)
                ImageEditor.startEditor(this, EditorGlobals.activeConfig.imageUris.get(selectedIndex), Uri.fromFile(new File(getActivity().getCacheDir(), "." + System.currentTimeMillis())), selectedIndex);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null uri means the result has nothing to apply.
        Uri uri = ImageEditor.handleResult(requestCode, resultCode, data, true);
        if (uri != null) {
            // setImageAt also stores the decoded bitmap in config.bitmaps, and the uri is replaced
            // so later edits start from the edited image.
            EditorGlobals.activeConfig.collageView.setImageAt(ImageUtils.getInstance().decodeSampled(getActivity().getApplicationContext(), uri, EditorGlobals.activeConfig.imageUris.size()), selectedIndex);
            EditorGlobals.activeConfig.imageUris.set(selectedIndex, uri);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After re-creation the picker reference is recovered by the same tag used when it is
        // added in onClick.
        if(savedInstanceState != null)
            libraryFragment = (CameraHost) getChildFragmentManager().findFragmentByTag(CameraHost.class.getCanonicalName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_image, container, false);
        menuScroll = (HorizontalScrollView) rootView.findViewById(R.id.image_menu_scroll_view);
        MenuClickListener mcl = new MenuClickListener();
        swapButton = rootView.findViewById(R.id.image_button_image_swap);
        swapButton.setOnClickListener(mcl);
        libraryButton = rootView.findViewById(R.id.image_button_image_library);
        libraryButton.setOnClickListener(mcl);
        rootView.findViewById(R.id.image_button_image_filter).setOnClickListener(mcl);
        rootView.findViewById(R.id.image_button_image_delete).setOnClickListener(mcl);
        rootView.findViewById(R.id.image_button_image_rotate90_cw).setOnClickListener(mcl);
        rootView.findViewById(R.id.image_button_image_rotate_cw).setOnClickListener(mcl);
        rootView.findViewById(R.id.image_button_image_rotate_ccw).setOnClickListener(mcl);
        rootView.findViewById(R.id.image_button_image_zoom_in).setOnClickListener(mcl);
        rootView.findViewById(R.id.image_button_image_zoom_out).setOnClickListener(mcl);
        rootView.findViewById(R.id.image_button_image_flip_horiz).setOnClickListener(mcl);
        rootView.findViewById(R.id.image_button_image_flip_vert).setOnClickListener(mcl);
        rootView.findViewById(R.id.image_button_image_filter).setOnClickListener(mcl);
        // The root view's touch listener carries out the second step of a swap.
        rootView.setOnTouchListener(new SwapTouchListener());
        // scroll the menu to the right, then smoothly back to the start
        menuScroll.post(new Runnable() {
            @Override
            public void run() {

                menuScroll.scrollTo(200, 0);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        menuScroll.smoothScrollTo(0, 0);
                    }
                });
            }
        });
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the fragment cancels any pending swap.
        this.swapMode = false;
    }

    private class MenuClickListener implements View.OnClickListener {

        public MenuClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Any button press cancels a pending swap; the swap case below turns it back on.
            swapMode = false;
            // Fetched before the switch, so every button, including library, filter and delete,
            // needs selectedIndex inside imageViews.
            TransformImageView possibleSelection = EditorGlobals.activeConfig.collageView.getImageView(selectedIndex);
            switch (view.getId()) {

                case R.id.image_button_image_library:

                    libraryFragment = new CameraHost();
                    // The picker is limited to one image, matching onImagesPicked, which uses only
                    // the first.
                    libraryFragment.setPickCount(1);
                    getChildFragmentManager().beginTransaction().add(R.id.fragments_layout, libraryFragment, CameraHost.class.getCanonicalName()).commit();
                    // The add is executed at once rather than queued, so the child exists right
                    // after the click.
                    getChildFragmentManager().executePendingTransactions();
                    break;
                case R.id.image_button_image_filter:
                    editSelectedImage();
                    break;
                case R.id.image_button_image_delete:
                    // Removing the image shifts later entries down by one in the config lists and
                    // the collage.
                    EditorGlobals.activeConfig.collageView.removeImage(selectedIndex);
                    MainActivity.instance.findMatchingLayout();
                    MainActivity.instance.leaveFragment();
                    break;

                case R.id.image_button_image_rotate90_cw:
                    // The rotate buttons pass 90, 1 and -1 to setRotationAngle, and zoom scales by
                    // 1.05 or 0.95 per press.
                    possibleSelection.setRotationAngle(90f);
                    break;
                case R.id.image_button_image_rotate_cw:
                    possibleSelection.setRotationAngle(1f);
                    break;
                case R.id.image_button_image_rotate_ccw:
                    possibleSelection.setRotationAngle(-1f);
                    break;
                case R.id.image_button_image_zoom_in:
                    possibleSelection.scaleBy(1.05f);
                    break;
                case R.id.image_button_image_zoom_out:
                    possibleSelection.scaleBy(0.95f);
                    break;
                case R.id.image_button_image_flip_horiz:
                    // The flip mode codes are 2 for horizontal and 1 for vertical.
                    possibleSelection.flip(2);
                    break;
                case R.id.image_button_image_flip_vert:
                    possibleSelection.flip(1);
                    break;
                case R.id.image_button_image_swap:
                    swapMode = true;
                    Toast.makeText(getContext(), R.string.select_second_image, Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }

    private class SwapTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // While swap mode is on, every touch is consumed; otherwise it returns false so normal
            // handling continues.
            if (swapMode) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] location = new int[2];
                    EditorGlobals.activeConfig.collageView.getLocationOnScreen(location);
                    // Screen coordinates become collage coordinates by subtracting the collage's
                    // screen position. For example, raw (400, 900) with the collage at (0, 300)
                    // gives (400, 600).
                    Point p = new Point((int) motionEvent.getRawX() - location[0], (int) motionEvent.getRawY() - location[1]);
                    int secondIndex = EditorGlobals.activeConfig.collageView.findImageIndex(p);
                    // Tapping empty space or the same image swaps nothing, but still ends swap
                    // mode below.
                    if (secondIndex > -1 && secondIndex != selectedIndex) {
                        // Bitmaps and uris are swapped together to keep the lists aligned, then
                        // both views are refreshed from the swapped bitmaps.
                        Collections.swap(EditorGlobals.activeConfig.bitmaps, selectedIndex, secondIndex);
                        Collections.swap(EditorGlobals.activeConfig.imageUris, selectedIndex, secondIndex);
                        EditorGlobals.activeConfig.collageView.setImageAt(EditorGlobals.activeConfig.bitmaps.get(selectedIndex), selectedIndex);
                        EditorGlobals.activeConfig.collageView.setImageAt(EditorGlobals.activeConfig.bitmaps.get(secondIndex), secondIndex);
                    }
                    swapMode = false;
                }
                return true;
            } else
                return false;
        }
    }
}
