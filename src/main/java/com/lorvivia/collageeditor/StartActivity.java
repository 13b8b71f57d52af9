/*
 * Runs the start screen, which shows a gallery of images and entry points for the collage maker
 * and the single-photo editor. A gallery tap or a one-image CameraHost pick sends the photo to
 * ImageEditor, with a time-named output file in a PhotoEditor folder. The edited result then
 * appears in EditorResultFragment. currentFragment and the static fragmentTag track the single
 * overlay fragment, so back can remove it and onCreate can find it again after recreation.
 */
package com.lorvivia.collageeditor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorvivia.asset.ImageEditor;
import com.lorvivia.collageeditor.picker.CameraHost;
import com.lorvivia.socphotoeff.R;

import java.io.File;
import java.util.List;

public class StartActivity extends FragmentActivity implements AdapterView.OnItemClickListener, CameraHost.PickListener {

	/**
	 * Both buttons act as back and remove this result fragment through the static instance.
	 */
	public static class EditorResultFragment extends ImageResultFragment {
		@Override
		public void onBackClicked() {
			instance.onBackPressed();
		}

		@Override
		public void onHomeClicked() {
			instance.onBackPressed();
		}
	}

	private static StartActivity instance;
	/**
	 * Static so that it outlives recreation of the activity, when onCreate looks the overlay up by
	 * this tag.
	 */
	private static String fragmentTag;
	private static String photoEditorDirectory = Environment.getExternalStorageDirectory().toString() + "/PhotoEditor";
	private AdView adView;
	public Fragment currentFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		instance = this;
		// The gallery fragment is added only on a fresh start; after recreation the fragment
		// manager restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.start_image_gallery, new StartGalleryFragment()).commit();
		} else {
			currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		}
		
		adView = (AdView)this.findViewById(R.id.admob_view);
        adView.loadAd(
                new AdRequest.Builder().build());
	}
	
	public void startCollageMaker(View v) {
		startActivity(new Intent(this, MainActivity.class));
	}
	
	public void startPhotoEditor(View v) {
		// Opens the picker for one image, tagged with its class name.
		CameraHost pickerFragment = new CameraHost();
		pickerFragment.setPickCount(1);
		currentFragment = pickerFragment;
		fragmentTag = CameraHost.class.getCanonicalName();
		getSupportFragmentManager().beginTransaction().replace(R.id.fragments_layout, pickerFragment, fragmentTag).commit();
	}

	@Override
	public void onImagesPicked(List<Bitmap> images, List<Uri> uris) {
		onUrisPicked(uris);
	}
	
	public void onUrisPicked(List<Uri> uris) {
		// Only the first URI is edited. An empty list counts as a cancel: a visible picker is
		// removed, and otherwise the default back handling runs.
		if (uris.size() > 0) {
			saveAndCropImage(uris.get(0));
		} else {
			if (currentFragment != null && currentFragment.isVisible()) {
				getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
				currentFragment = null;
			} else {
				super.onBackPressed();
			}
		}
	}
	
	private void saveAndCropImage(Uri photoUri) {
		// The folder is created on each call, and the output file is named after the current time,
		// with request code 0 for the editor.
		new File(photoEditorDirectory).mkdirs();

		String imageName = DateFormat.format("yyyy-MM-dd_kk.mm.ss", System.currentTimeMillis()).toString() + ".jpg";

		File photoFile = new File(photoEditorDirectory + "/" + imageName);
		ImageEditor.startEditor(this, photoUri, Uri.fromFile(photoFile), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The picker is removed first, whatever the result; the result fragment is shown only when
		// handleResult yields a Uri.
		if (currentFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
			currentFragment = null;
		}
		Uri result = ImageEditor.handleResult(requestCode, resultCode, intent, false);
		if (result != null) {
			EditorResultFragment editorFragment = new EditorResultFragment();
			currentFragment = editorFragment;
			fragmentTag = EditorResultFragment.class.getCanonicalName();
			editorFragment.setImageUri(result);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragments_layout, editorFragment, fragmentTag).commit();
		}
	}
	
	public void rateApp(View v) {
		// Opens the store page for this package; without an app for the market scheme the
		// exception is printed and nothing else happens.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void showApps(View v) {
		// Store search with the same handling as rateApp when no app can open it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://search?q=pub:Example%20Studio"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The gallery adapter's items are cast to Uri and sent straight to the editor.
		Uri uri = (Uri) parent.getAdapter().getItem(position);
		saveAndCropImage(uri);
	}
	
	@Override
	public void onBackPressed() {
		// A BackHandler fragment may consume back; otherwise back removes the overlay fragment, or
		// leaves the screen when there is none.
		if (currentFragment instanceof BackHandler) {
			if (((BackHandler)currentFragment).handleBack()) {
				return;
			}
		}

		if (currentFragment == null) {
			super.onBackPressed();
		} else {
			getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
			currentFragment = null;
		}
	}
}
