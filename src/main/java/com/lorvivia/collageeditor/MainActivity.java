/*
 * Runs the collage editing screen. On a fresh start it shows a CameraHost picker; onImagesPicked
 * then builds the collage view, fills its cells with the picked bitmaps, and searches the asset
 * grids in the background for a layout whose cell count matches. The collage view is a
 * TemplateView for paths under grids/collagefixed and a GridView2 otherwise, with a RelativeLayout
 * canvas stacked on top that holds the sticker views. Bottom-menu clicks swap editing fragments
 * into fragments_layout through showFragment, and leaveFragment removes them again. Saving renders
 * the collage to a bitmap, writes it as a JPEG on a worker thread and then shows a result
 * fragment.
 */
package com.lorvivia.collageeditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorvivia.asset.AssetIndex;
import com.lorvivia.asset.ForegroundChecker;
import com.lorvivia.asset.ImageUtils;
import com.lorvivia.collageeditor.grid.GridView2;
import com.lorvivia.collageeditor.path.TemplateView;
import com.lorvivia.collageeditor.picker.CameraHost;
import com.lorvivia.sticker.StickerView;
import com.lorvivia.sticker.gallery.StickerFragment;
import com.lorvivia.sticker.textsticker.TextMenuFragment;
import com.lorvivia.sticker.textsticker.TextStickerView;
import com.lorvivia.socphotoeff.R;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Collage editor screen. Working state lives in the static EditorGlobals.activeConfig rather than
 * in fields, so it outlives this activity when it is recreated and is read back in onCreate.
 */
public class MainActivity extends FragmentActivity implements
		BaseCollageView.ImageSelectListener, CameraHost.PickListener {
	/**
	 * The most recently created activity, set in onCreate; CollageResultFragment reaches the
	 * editor through it because it holds no other reference.
	 */
	public static MainActivity instance = null;

	/** Set once the collage images were reloaded after the app came back to the foreground. */
	private static boolean resumed = false;

	/**
	 * Sticker gallery whose confirmed selections become StickerView overlays on the collage
	 * canvas.
	 */
	public static class AssetStickerFragment extends StickerFragment {
		private MainActivity mainActivity;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View ret = super.onCreateView(inflater, container, savedInstanceState);
			// The host is cached here because the selection callbacks need its asset manager and
			// leaveFragment.
			this.mainActivity = (MainActivity) getActivity();
			return ret;
		}

		@Override
		public void onSelectionCleared() {
			mainActivity.leaveFragment();
		}

		@Override
		public void onSelectionConfirmed(String[] selectedPaths) {
			// Each selected path is opened as an asset and decoded into a StickerView on
			// canvasLayout. A path that fails to open is skipped with its stack trace printed, and
			// the remaining paths are still added.
			for (int ii=0; ii<selectedPaths.length; ++ii) {
				try {
					InputStream stream = mainActivity.assets.open(selectedPaths[ii]);
					StickerView view = new StickerView(mainActivity, BitmapFactory.decodeStream(stream));
					stream.close();
					EditorGlobals.activeConfig.canvasLayout.addView(view);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The gallery closes once every path has been handled, whether or not any of them
			// failed.
			mainActivity.leaveFragment();
		}
	}

	/**
	 * A new one is made in each initViews and then reused for every grid-cell tap, so it keeps the
	 * index that onImageSelected sets before the menu opens.
	 */
	private ImageMenuFragment imageMenuFragment;
	FrameLayout fragmentsLayout;
	ProgressWheel progressWheel;
	private View backButton;
	public AdView adView = null;
	View curtainMask;
	/**
	 * Saved collages go into the PhotoCollage folder on external storage; the path is computed
	 * once, when the class loads.
	 */
	private static final String collageDirectory = Environment.getExternalStorageDirectory().toString() + "/PhotoCollage";
	private ImageUtils mediaSaver = ImageUtils.getInstance();
	private AssetManager assets;
	private AssetIndex assetIndex;
	private View selectedMenuView;
    public boolean ready = false;
    private boolean keyboardVisible = false;

	/**
	 * Result screen shown after saving: back returns to the editor, and home closes the editor
	 * activity.
	 */
	public static class CollageResultFragment extends ImageResultFragment {
		@Override
		public void onBackClicked() {
			instance.leaveFragment();
		}

		@Override
		public void onHomeClicked() {
			instance.finish();
		}
	}

	private void setupAds() {
        // The banner reuses the admob_view from the layout; load failures are received by the
        // listener and otherwise ignored.
        adView = (AdView) findViewById(R.id.admob_view);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });
        adView.loadAd(
                new AdRequest.Builder().build());
	}

	/**
	 * Sizes the square collage from the display and resets the shared config's views and bitmaps,
	 * so the loadLayout call that follows always builds a new collage view.
	 */
	private void setupCollageLayout() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		EditorGlobals.activeConfig.displayWidth = displayMetrics.widthPixels;
		EditorGlobals.activeConfig.displayHeight = displayMetrics.heightPixels;
		// The side is the smaller of 5/8 of the display height and the full width. On a 1080 by
		// 1920 portrait screen that is min(1200, 1080) = 1080, which becomes 864 after the 0.8
		// large-screen scale.
		double sideSize = Math.min(EditorGlobals.activeConfig.displayHeight * 500.0f / 800.0f, EditorGlobals.activeConfig.displayWidth);
		// The collage is shrunk on large screens
		double scale = EditorGlobals.activeConfig.isLargeScreen(this) ? 0.8 : 1.0;
		EditorGlobals.activeConfig.setSquareSize((int) (scale * sideSize));
		
		EditorGlobals.activeConfig.updateScale();
		{
			// A 10 by 10 bitmap painted in the menu background colour, stored on the shared config
			// as its placeholder.
			EditorGlobals.activeConfig.placeholderBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(EditorGlobals.activeConfig.placeholderBitmap);
			canvas.drawColor(ContextCompat.getColor(this, R.color.menu_ui_bg_color));
		}
		
		EditorGlobals.activeConfig.attachActivity(this);
		// Clearing these means views that belonged to an earlier activity's layout are never
		// reused.
		EditorGlobals.activeConfig.collageView = null;
		EditorGlobals.activeConfig.canvasLayout = null;

		// Clears the list object itself, so any caller that needs the old bitmaps must copy them
		// first, as onCreate does.
		EditorGlobals.activeConfig.bitmaps.clear();
	}

	/**
	 * Stores the path and makes sure collage_layout holds a collage view of the matching kind,
	 * with the sticker canvas on top. A null path counts as a grid layout. When the kind changes,
	 * the old view is removed, the canvas is moved to the new view, and background and frame are
	 * applied again. When the kind matches, only the new path's images and settings are loaded
	 * into the existing view.
	 */
	public void loadLayout(String path) {
		EditorGlobals.activeConfig.layoutPath = path;
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.collage_layout);
		
		boolean collageViewActive = EditorGlobals.activeConfig.collageView != null;
		boolean templateLayout = EditorGlobals.activeConfig.layoutPath != null && EditorGlobals.activeConfig.layoutPath.startsWith("grids/collagefixed");
		// A new view is only created when there is none or it is of the other layout kind
		if (!collageViewActive || (templateLayout ? GridView2.class.equals(EditorGlobals.activeConfig.collageView.getClass()) : TemplateView.class.equals(EditorGlobals.activeConfig.collageView.getClass())))
		{
			// The canvas is detached before its parent is removed, so that it can be added to the
			// new collage view with its stickers intact.
			if (EditorGlobals.activeConfig.collageView != null) {
				if (EditorGlobals.activeConfig.canvasLayout != null) {
					EditorGlobals.activeConfig.collageView.removeView(EditorGlobals.activeConfig.canvasLayout);
				}
				layout.removeView(EditorGlobals.activeConfig.collageView);
			}
			if (templateLayout)
				EditorGlobals.activeConfig.collageView = new TemplateView(this);
			else
				EditorGlobals.activeConfig.collageView = new GridView2(this);
				
			// The collage and canvas both take the configured width and height and are centred in
			// the parent.
			RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(EditorGlobals.activeConfig.width, EditorGlobals.activeConfig.height);
			imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			EditorGlobals.activeConfig.collageView.setLayoutParams(imageLayout);
			layout.addView(EditorGlobals.activeConfig.collageView);
			EditorGlobals.activeConfig.collageView.loadAssetImages(assets, EditorGlobals.activeConfig.layoutPath);
			EditorGlobals.activeConfig.collageView.applySettings();
			// Background precedence: a picked colour wins unless it is -1, then a background asset
			// path, then plain white.
			if (EditorGlobals.activeConfig.pickedColor != -1) {
				EditorGlobals.activeConfig.collageView.setCustomBackgroundColor(EditorGlobals.activeConfig.pickedColor);
			}
			else if (EditorGlobals.activeConfig.backgroundPath != null) {
				EditorGlobals.activeConfig.collageView.setBackground(EditorGlobals.activeConfig.backgroundPath);
			}
			else {
				EditorGlobals.activeConfig.collageView.setCustomBackgroundColor(Color.parseColor("#ffffff"));
			}
			EditorGlobals.activeConfig.collageView.setFrameDrawable(EditorGlobals.activeConfig.framePath);
			// Reattaching the canvas keeps the stickers placed so far over the new collage.
			if (EditorGlobals.activeConfig.canvasLayout != null) {
				EditorGlobals.activeConfig.collageView.addView(EditorGlobals.activeConfig.canvasLayout);
			}
		}
		else {
			EditorGlobals.activeConfig.collageView.loadAssetImages(assets, EditorGlobals.activeConfig.layoutPath);
			EditorGlobals.activeConfig.collageView.applySettings();
		}
		// After setupCollageLayout there is no canvas yet, so one is created here with the
		// collage's size and centred.
		if (EditorGlobals.activeConfig.canvasLayout == null) {
			EditorGlobals.activeConfig.canvasLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams canvasLayoutParams = new RelativeLayout.LayoutParams(EditorGlobals.activeConfig.width, EditorGlobals.activeConfig.height);
			canvasLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			EditorGlobals.activeConfig.canvasLayout.setLayoutParams(canvasLayoutParams);
			EditorGlobals.activeConfig.collageView.addView(EditorGlobals.activeConfig.canvasLayout);
		}
		// Keeps the sticker canvas above the other children of the collage view.
		EditorGlobals.activeConfig.canvasLayout.bringToFront();
	}
	
	/**
	 * When activeConfig is editorConfig or images have been picked, this clears the menu and
	 * sticker selection, removes the open fragment, hides the fragment area and back button, and
	 * shows the ad. Otherwise, under another config with no images yet, it hands over to the
	 * framework's back handling.
	 */
	public void leaveFragment() {
		if (EditorGlobals.activeConfig == EditorGlobals.editorConfig || EditorGlobals.activeConfig.imageUris.size() != 0) {
			if (selectedMenuView != null) {
				selectedMenuView.setSelected(false);
				selectedMenuView = null;
			}
			EditorGlobals.activeConfig.deactivateStickers();
			EditorGlobals.activeConfig.selectedSticker = null;
			if (EditorGlobals.activeConfig.currentFragment != null) {			
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				// commitAllowingStateLoss lets the removal go through even if the activity state
				// has already been saved.
				transaction.remove(EditorGlobals.activeConfig.currentFragment).commitAllowingStateLoss();
			}
			EditorGlobals.activeConfig.currentFragment = null;
			EditorGlobals.activeConfig.fragmentTag = null;
			
			// The container is also emptied and hidden, since showFragment had made it visible.
			fragmentsLayout.removeAllViews();
			fragmentsLayout.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);	
			showAds();
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (EditorGlobals.activeConfig.currentFragment instanceof BackHandler) {
			if (((BackHandler)EditorGlobals.activeConfig.currentFragment).handleBack()) {
				return;
			}
		}
		if (EditorGlobals.activeConfig.countActiveStickers() == 0 && EditorGlobals.activeConfig.currentFragment == null) {
			alertDeleteCollage(null);
		} else {
			leaveFragment();
		}
	}
	
	/**
	 * Handler for the top back button. If some view has focus and hiding the keyboard succeeds,
	 * the decor view takes the focus and the fragment stays open; only when no keyboard was hidden
	 * is the fragment closed. So one tap closes the keyboard and the next closes the menu.
	 */
	public void pressBackButton(View v) {
		boolean handled = false;

		View focus = this.getCurrentFocus();

		if (focus != null) {
		  handled = EditorGlobals.activeConfig.setKeyboardVisible(this, focus, false);

		  if (handled) {
		    getWindow().getDecorView().requestFocus();
		  }
		}

		if (!handled) {
			leaveFragment();
		}
	}
	
	public void saveCollageImage(View v) {
		// Stickers are deactivated and any menu is closed before the render in onPreExecute, so
		// the saved image reflects that state.
		EditorGlobals.activeConfig.deactivateStickers();
		leaveFragment();
		new AsyncTask<Void, Void, Uri>() {

			private Bitmap bitmap;
			
			@Override
			protected void onPreExecute() {
				// The 1024 by 1024 render happens on the main thread because it reads views; only
				// compression and writing run in doInBackground.
				bitmap = EditorGlobals.activeConfig.collageView.renderBitmap(1024, 1024);
				super.onPreExecute();
				progressWheel.spin();
				curtainMask.setVisibility(View.VISIBLE);
			}
			@Override
			protected Uri doInBackground(Void... params) {
				ByteArrayOutputStream jpegByteArrayOutputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegByteArrayOutputStream);
				
				long dateTaken = System.currentTimeMillis();
				// The file name is the current time formatted by the pattern, with a .jpg suffix,
				// and is used both as the title and as the file name.
				String filename = DateFormat.format("yyyy-MM-dd_kk.mm.ss", dateTaken).toString() + ".jpg";
				// The resulting Uri is handed to the result fragment; the bitmap is recycled
				// afterwards because nothing reads it again.
				Uri uri = mediaSaver.saveImage(
					      MainActivity.this.getContentResolver(),
					      filename, dateTaken, collageDirectory, filename, bitmap, null);
				
				bitmap.recycle();
				
				return uri;
			}
		
			@Override
			protected void onPostExecute(Uri result) {
				// Runs on the main thread, where the views can be touched.
				onSaved(result);
			}
			
			protected void onSaved(Uri uri) {
				super.onPostExecute(uri);
				
				// Hides the curtain and spinner, shows the saved image, and then starts the rate
				// prompt while RateActivity.enabled is still set.
				curtainMask.setVisibility(View.GONE);
				progressWheel.stopSpinning();
				
				showResult(uri);
				if (RateActivity.enabled) {
					RateActivity.showRateDialog(MainActivity.this);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	/**
	 * Confirmation before leaving the editor: Yes finishes the activity, No only dismisses the
	 * dialog.
	 */
	public void alertDeleteCollage(View parentView) {
		new AlertDialog.Builder(this)
	    .setMessage(R.string.quit_editor_message)
	    
	    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    })
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	finish();
	        }
	    })
	    .create()
	    .show();
	}
	
	/**
	 * Maps the clicked menu view to its fragment. The grid entry reuses the single imageMenuFragment,
	 * so the index set in onImageSelected reaches it.
	 */
	public void onButtomMenuCall(View view) {
		// Only one menu view is marked as selected at a time, because the previous one is cleared
		// first.
		if(selectedMenuView != null){
			selectedMenuView.setSelected(false);
		}
		selectedMenuView = view;
		selectedMenuView.setSelected(true);
		
		fragmentsLayout.setVisibility(View.VISIBLE);
		
		Fragment fragment = null;
		// Menus slide in from the right by default; the image and text menus open without an enter
		// animation, and none uses an exit animation.
		int enterAnim = R.anim.slide_in_right2;
		int exitAnim = 0;
		switch (view.getId()) {
		case R.id.bottom_menu_layout_background:
			fragment = new BackgroundMenuFragment();
			break;
		case R.id.bottom_menu_layout_border:
			fragment = new FrameMenuFragment();
			break;
		case R.id.bottom_menu_layout_grid:
			fragment = new StyleGridFragment();
			break;
		case R.id.bottom_menu_layout_ratio:
			fragment = new RatioMenuFragment();
			break;
		case R.id.bottom_menu_layout_shape:
			fragment = new ShapeMenuFragment();
			break;
		case R.id.bottom_menu_layout_sticker:
			fragment = new AssetStickerFragment();
			// Opening the sticker gallery deactivates every sticker already on the canvas.
			EditorGlobals.activeConfig.deactivateStickers();
			break;
		case R.id.grid_image_view:
			enterAnim = 0;
			fragment = this.imageMenuFragment;
			break;
		case R.id.bottom_menu_layout_text:
			// A selected sticker that is not a TextStickerView is deactivated and unselected
			// before the text menu opens, while a selected text sticker stays selected.
			if (EditorGlobals.activeConfig.selectedSticker != null && !TextStickerView.class.equals(EditorGlobals.activeConfig.selectedSticker.getClass())) {
				EditorGlobals.activeConfig.selectedSticker.setActive(false);
				EditorGlobals.activeConfig.selectedSticker = null;
			}
			fragment = new TextMenuFragment();
			enterAnim = 0;
			break;
		default:
			break;
		}
		showFragment(fragment, enterAnim, exitAnim);
		backButton.setVisibility(View.VISIBLE);
	}
	
	public void showFragment(Fragment fragment, int enterAnim, int exitAnim) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(enterAnim, exitAnim);
		// The fragment's toString() becomes its tag. It is kept in fragmentTag so onCreate can find
		// the fragment again after recreation.
		EditorGlobals.activeConfig.fragmentTag = fragment.toString();
		// A fragment that already has a tag, as the reused imageMenuFragment does after it is
		// first shown, is replaced without passing a tag.
		if (fragment.getTag() == null)
			transaction.replace(R.id.fragments_layout, fragment, EditorGlobals.activeConfig.fragmentTag).commit();
		else
			transaction.replace(R.id.fragments_layout, fragment).commit();
		EditorGlobals.activeConfig.currentFragment = fragment;
		// Runs the commit at once, so the fragment is attached when this returns rather than on a
		// later main-thread pass.
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Selecting the sticker that is already selected does nothing. A different sticker deactivates
	 * the previous one; a text sticker then opens the text menu, and any other sticker closes the
	 * open menu.
	 */
	public void selectSticker(StickerView sticker) {
		if (EditorGlobals.activeConfig.selectedSticker != sticker) {
			if (EditorGlobals.activeConfig.selectedSticker != null) {
				EditorGlobals.activeConfig.selectedSticker.setActive(false);
			}
			EditorGlobals.activeConfig.selectedSticker = sticker;
			if (sticker instanceof TextStickerView) {
				EditorGlobals.activeConfig.activity.onButtomMenuCall(EditorGlobals.activeConfig.activity.findViewById(R.id.bottom_menu_layout_text));
			} else {
				leaveFragment();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    // keyboardShown follows keyboardHidden; any other value leaves it unchanged.
	    if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO){
	    	EditorGlobals.activeConfig.keyboardShown = true;
	    }
	    else if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES){
	    	EditorGlobals.activeConfig.keyboardShown = false;
	    }
	}
	
	/**
	 * Binds the progress views and asset access, makes a fresh image menu, and resets the collage
	 * state through setupCollageLayout; it must run before each loadLayout that builds a collage
	 * from picked images.
	 */
	private void initViews() {
		curtainMask = findViewById(R.id.curtain_mask_view);
		progressWheel = (ProgressWheel)findViewById(R.id.progress_wheel);
		progressWheel.stopSpinning();
		assets = getAssets();
		assetIndex = new AssetIndex(this);
		
		imageMenuFragment = new ImageMenuFragment();

		setupCollageLayout();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		fragmentsLayout = (FrameLayout) findViewById(R.id.fragments_layout);
		backButton = findViewById(R.id.button_top_back);
		setupAds();
		// The fragment manager recreates the open fragment itself, so it is found again by the tag
		// that showFragment stored.
		if (EditorGlobals.activeConfig.fragmentTag != null) {
			EditorGlobals.activeConfig.currentFragment = getSupportFragmentManager().findFragmentByTag(EditorGlobals.activeConfig.fragmentTag);
		}
		// On a fresh start the picker asks for gridImagesCount images.
		if (savedInstanceState == null) {
			showCollageFragment(EditorGlobals.activeConfig.gridImagesCount);
		}
		else {
			if (EditorGlobals.activeConfig.imageUris != null && 
					EditorGlobals.activeConfig.imageUris.size() > 0) {
				this.backButton.setVisibility(EditorGlobals.activeConfig.currentFragment != null ? View.VISIBLE : View.GONE);
				// Size, stickers, bitmaps and URIs are copied before initViews, because
				// setupCollageLayout recomputes the size and clears the shared bitmap list.
				int width = EditorGlobals.activeConfig.width;
				int height = EditorGlobals.activeConfig.height;
				List<StickerView> stickers = EditorGlobals.activeConfig.getStickers();
				List<Bitmap> bitmaps = new LinkedList<Bitmap>();
				List<Uri> uris = new LinkedList<Uri>();
				bitmaps.addAll(EditorGlobals.activeConfig.bitmaps);
				uris.addAll(EditorGlobals.activeConfig.imageUris);
				
				initViews();
				
				loadLayout(EditorGlobals.activeConfig.layoutPath);

				setImages(bitmaps, uris);
				if (EditorGlobals.activeConfig.layoutPath == null) {
					findMatchingLayout();
				}
				// Restores the width and height read before initViews, replacing the ones
				// setupCollageLayout derived from the display.
				EditorGlobals.activeConfig.applyLayoutSize(width, height);
				// Each sticker is detached from the old canvas first, because addView throws for a
				// view that still has a parent.
				for (StickerView sticker : stickers) {
					if (sticker.getParent() != null) {
						((ViewGroup)sticker.getParent()).removeView(sticker);
					}
					EditorGlobals.activeConfig.canvasLayout.addView(sticker);
				}
			}
		}
	}

	/**
	 * Opens the picker for the given number of images and deactivates all stickers.
	 */
	public void showCollageFragment(int count) {
		fragmentsLayout.setVisibility(View.VISIBLE);
		
		CameraHost pickerFragment = new CameraHost();
		pickerFragment.setPickCount(count);
		
		showFragment(pickerFragment, 0, 0);
		EditorGlobals.activeConfig.deactivateStickers();
	}
	
	@Override
	public void onImageSelected(int index) {
		// The tapped cell's view is passed as the menu view, so it is marked as selected and its
		// id chooses the menu.
		TransformImageView imageView = EditorGlobals.activeConfig.collageView.getImageView(index);
		imageMenuFragment.setSelectedIndex(index);
		EditorGlobals.activeConfig.activity.onButtomMenuCall(imageView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloads the cell bitmaps once after the app returns to the foreground. Because the flag
		// is static and set only here, the first resume in a process also reloads.
		if (!resumed) {
			resumed = true;
			if (EditorGlobals.activeConfig.collageView != null) {
				EditorGlobals.activeConfig.collageView.loadImageBitmaps();
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The flag is cleared only when the whole app has gone to the background, so switching
		// between this app's own screens does not trigger a reload.
		if (!ForegroundChecker.isAppInForeground(getApplicationContext())) {
			resumed = false;
		}
	}
	
	/**
	 * Shows the saved image in a CollageResultFragment that slides in from the right.
	 */
	public void showResult(Uri uri) {
		fragmentsLayout.setVisibility(View.VISIBLE);
		
		ImageResultFragment fragment = new CollageResultFragment();
		fragment.setImageUri(uri);

		showFragment(fragment, R.anim.slide_in_right, 0);
	}
	
	public void showAds() {
		adView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onImagesPicked(List<Bitmap> bitmaps, List<Uri> uris) {
		// loadLayout(null) always builds a GridView2 and leaves layoutPath null, so the matching
		// layout is searched for afterwards.
		initViews();

        loadLayout(null);
		setImages(bitmaps, uris);
		leaveFragment();
		if (EditorGlobals.activeConfig.layoutPath == null) {
			findMatchingLayout();
		}
	}
	
	/**
	 * Stores both lists on the shared config without copying them and puts bitmap i into cell i;
	 * three bitmaps fill cells 0, 1 and 2.
	 */
	private void setImages(List<Bitmap> bitmaps, List<Uri> uris) {
		EditorGlobals.activeConfig.imageUris = uris;
		EditorGlobals.activeConfig.bitmaps = bitmaps;

		for (int ii=0; ii<EditorGlobals.activeConfig.bitmaps.size(); ++ii) {
			EditorGlobals.activeConfig.collageView.setImageAt(EditorGlobals.activeConfig.bitmaps.get(ii), ii);
		}
	}
	
	/**
	 * Looks for a layout on a worker thread and applies it through loadLayout on the main thread,
	 * where views may be changed.
	 */
	public void findMatchingLayout() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return findLayout();
			}
			
			@Override
			protected void onPostExecute(String result) {
				onLayoutFound(result);
			}
			
			// Returns the first layout with as many cells as picked images
			protected String findLayout(Void... params) {
				String[] layouts = assetIndex.listChildren("grids/collageunfixed");
				
				// Sorting by name makes the first match deterministic, since the asset listing
				// order is not relied on.
				Arrays.sort(layouts);
				for (String layout : layouts) {
					// Cell counts come from the stored prefs when any exist; otherwise each
					// layout's descriptions are loaded and counted. For four picked images, names
					// are scanned in sorted order until one has four cells.
					if (EditorGlobals.activeConfig.getPrefs().getAll().size() == 0) {
						if (EditorGlobals.activeConfig.collageView.loadDescriptions(assets, layout).size() == EditorGlobals.activeConfig.imageUris.size()) {
							return layout;
						}
					} else {
						if (EditorGlobals.activeConfig.getPrefs().getInt(layout, 0) == EditorGlobals.activeConfig.imageUris.size()) {
							return layout;
						}
					}
				}
				
				return null;
			}

			// With a null result, loadLayout(null) keeps the current grid view and reloads it
			// without a path.
			protected void onLayoutFound(String result) {
				super.onPostExecute(result);
				
				loadLayout(result);
			}
		}.execute(new Void[0]);
	}
}
