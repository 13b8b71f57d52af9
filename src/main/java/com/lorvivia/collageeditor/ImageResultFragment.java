/*
 * Displays a finished collage image from a stored Uri and routes the back, home and share buttons
 * to this fragment as one shared click listener. Back and home are left to subclasses through
 * onBackClicked and onHomeClicked. Share hands the Uri to a system chooser as a JPEG stream. The
 * Uri is written to the saved-state bundle and read back in onCreate, so it survives recreation of
 * the fragment.
 */
package com.lorvivia.collageeditor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvivia.asset.ImageUtils;
import com.lorvivia.socphotoeff.R;

public abstract class ImageResultFragment extends Fragment implements View.OnClickListener {
    /**
     * Null until setImageUri or restored state sets it; while null, onCreateView skips decoding
     * and share sends a null stream extra.
     */
    Uri imageUri;

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_top_back: {
                onBackClicked();
                break;
            }
            case R.id.button_top_home: {
                onHomeClicked();
                break;
            }
            case R.id.image_saved_share_button: {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, this.imageUri);
                intent.setType("image/jpeg");
                startActivity(Intent.createChooser(intent, "Share"));
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Same key as onSaveInstanceState; on first creation the bundle is null and a Uri
            // given through setImageUri is kept.
            this.imageUri = savedInstanceState.getParcelable("imageUri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_collage_result, container, false);

        // Decoding runs synchronously during view creation, so the bitmap is rebuilt each time the
        // view is recreated.
        if (imageUri != null) ((ImageView) view.findViewById(R.id.image_saved_image)).setImageBitmap(ImageUtils.getInstance().decodeSampled(getActivity(), imageUri, 1));

         view.findViewById(R.id.button_top_back).setOnClickListener(this);
         view.findViewById(R.id.button_top_home).setOnClickListener(this);
         view.findViewById(R.id.image_saved_share_button).setOnClickListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", this.imageUri);
    }

    public abstract void onBackClicked();

    public abstract void onHomeClicked();
}
