/*
 * Lists grid templates from the grids asset folder as preview buttons, showing only templates
 * whose slot count equals the number of picked images. For thumbnails, onProcessingStarted calls
 * EditorGlobals.selectConfig(true) and builds an off-screen 240 by 240 TemplateView. Each
 * PreviewBitmapTask loads one template into it, stores its image count in preferences under the
 * asset path and writes a rendered PNG to the temp folder. onProcessingFinished commits those
 * counts and calls selectConfig(false). Picking an item loads the layout into the live collage and
 * shows its adjust knobs.
 */
package com.lorvivia.collageeditor;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorvivia.collageeditor.grid.GridView2;
import com.lorvivia.collageeditor.path.TemplateView;
import com.lorvivia.socphotoeff.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Comparator;

public class StyleGridFragment extends ImageScrollButtonsFragment {
	private TemplateView previewView;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Forces a measure and layout at the view's current size, then draws into a new ARGB_8888
	 * bitmap; the view needs a non-zero size, which onProcessingStarted gives previewView, or
	 * createBitmap throws.
	 */
	private Bitmap renderViewToBitmap(View view) {
		final int width = view.getWidth();
		final int height = view.getHeight();
		final int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		final int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
		view.measure(measuredWidth, measuredHeight);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	public StyleGridFragment() {
		resultDirName = "images/grids_p";
		tempDirName = "images/grids_p.tmp";
		sourceDirPath = "grids";
		// Captured once, so the filter keeps matching the image count seen at construction.
		final int imageCount = EditorGlobals.activeConfig.imageUris.size();
		sortOrder = new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return compareGridNames(lhs, rhs);
			}

			// Puts every collageunfixed path before every collagefixed path, the reverse of plain
			// string order since 'f' sorts before 'u'; any other pair falls back to compareTo.
			public int compareGridNames(String lhs, String rhs) {
				if (lhs.startsWith("grids/collageunfixed") && rhs.startsWith("grids/collagefixed")) {
					return -1;
				} else {
					if (lhs.startsWith("grids/collagefixed") && rhs.startsWith("grids/collageunfixed")) {
						return 1;
					}
				}

				return lhs.compareTo(rhs);
			}
		};
		filter = new PathFilter() {
			@Override
			public boolean accept(String path) {
				// Counts come from entries PreviewBitmapTask writes; a path never processed reads
				// as 0 and is rejected unless no images are picked.
				return StyleGridFragment.this.prefs.getInt(path, 0) == imageCount;
			}
		};


	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_menu_grid, container, false);
		return super.onCreateView(inflater, rootView, savedInstanceState);
	}

	@Override
	protected void loadThumbnails() {
		super.loadThumbnails();
		if (EditorGlobals.activeConfig.collageView instanceof GridView2) ((GridView2) EditorGlobals.activeConfig.collageView).setAdjustKnobsVisibility(View.VISIBLE);
	}

	@Override
	protected void onItemClicked(int position, String assetPath) {
		EditorGlobals.activeConfig.activity.loadLayout(assetPath);
		if (EditorGlobals.activeConfig.collageView instanceof GridView2) {
			((GridView2) EditorGlobals.activeConfig.collageView).setAdjustKnobsVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		// The filter and onProcessingStarted both dereference prefs, so it is set before the
		// parent's onStart.
		prefs = EditorGlobals.activeConfig.getPrefs();
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides the knobs that loadThumbnails and onItemClicked make visible.
		if (EditorGlobals.activeConfig.collageView instanceof GridView2) {
			((GridView2) EditorGlobals.activeConfig.collageView).setAdjustKnobsVisibility(View.GONE);
		}
	}

	@Override
	protected ImageScrollButtonsFragment.ProcessFileTask createProcessTask(String fullPath) {
		return new PreviewBitmapTask(fullPath);
	}

	@Override
	public void onProcessingStarted() {
		EditorGlobals.selectConfig(true);
		previewView = new TemplateView(getActivity());
		previewView.setCustomBackgroundColor(EditorGlobals.activeConfig.pickedColor);
		// The active config is shrunk to a 240 by 240 canvas with thin lines for previews;
		// selectConfig(false) in the finish and cancel callbacks switches away from it.
		EditorGlobals.activeConfig.lineThickness = 0.04f;

		EditorGlobals.activeConfig.setCanvasSize(240, 240);
		EditorGlobals.activeConfig.updateScale();

		previewView.layout(0, 0, EditorGlobals.activeConfig.width, EditorGlobals.activeConfig.height);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(EditorGlobals.activeConfig.width, EditorGlobals.activeConfig.height);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		previewView.setLayoutParams(layoutParams);

		// One editor gathers every task's putInt and is committed only in onProcessingFinished, so
		// a cancelled run stores no new counts.
		prefsEditor = prefs.edit();
	}

	@Override
	public void onProcessingFinished() {
		EditorGlobals.selectConfig(false);
		prefsEditor.commit();
	}

	@Override
	public void onProcessingCancelled() {
		EditorGlobals.selectConfig(false);
	}

	@Override
	protected String toResultPath(String assetPath) {
		// Keeps only the last two path segments, e.g. grids/collagefixed/a becomes
		// <filesDir>/images/grids_p/collagefixed/a.png; a path with fewer than two segments
		// throws.
		String[] arr = assetPath.split(File.separator);
		return new StringBuffer()
				.append(getContext().getFilesDir().getAbsolutePath())
				.append(File.separator).append(resultDirName).append(File.separator)
				.append(arr[arr.length - 2]).append(File.separator).append(arr[arr.length - 1])
				.append(".png").toString();
	}

	@Override
	protected String toTempPath(String assetPath) {
		String[] arr = assetPath.split(File.separator);
		return new StringBuffer()
				.append(getContext().getFilesDir().getAbsolutePath())
				.append(File.separator).append(tempDirName).append(File.separator)
				.append(arr[arr.length - 2]).append(File.separator).append(arr[arr.length - 1])
				.append(".png").toString();
	}

	private class PreviewBitmapTask extends ImageScrollButtonsFragment.ProcessFileTask {
		private String path;

		@Override
		protected void onPostExecute(Object result) {
			finishTask((Void) result);
		}

		public PreviewBitmapTask(String path) {
			super();
			this.path = path;
		}

		@Override
		protected Bitmap processFile() {
			// Replaces, for every rendered preview, the background color set in
			// onProcessingStarted.
			previewView.setCustomBackgroundColor(-13684945);
			previewView.loadAssetImages(assets, path);

			// This count is what the constructor's filter compares with the number of picked
			// images.
			prefsEditor.putInt(path, previewView.getImageListSize());

			Bitmap out = renderViewToBitmap(previewView);

			try {
				File file = new File(toTempPath(path));
				file.getParentFile().mkdirs();
				FileOutputStream stream = new FileOutputStream(file);
				// PNG is lossless, so the quality argument has no effect; any IO failure is
				// rethrown unchecked.
				out.compress(Bitmap.CompressFormat.PNG, 95, stream);
				stream.close();

				return out;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}

		}

		@Override
		protected void finishTask(Void result) {
			super.finishTask(result);
		}
	}
}
