/*
 * Holds the editor's shared state in static fields: two CollageConfig instances, with activeConfig
 * pointing at one of them, plus helpers for canvas sizing, stickers and the soft keyboard.
 * Fragments read and write activeConfig directly, so selectConfig decides which configuration
 * every later read and write reaches. The default configuration starts with a line thickness of
 * 0.02 and an empty image URI list. The editor configuration keeps Java defaults there, so its
 * lineThickness is 0 and its imageUris is null until something sets them. CollageConfig's static
 * fields are shared by both instances.
 */
package com.lorvivia.collageeditor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.lorvivia.sticker.StickerView;

import java.util.LinkedList;
import java.util.List;

public class EditorGlobals {

  /**
   * Declared before the static block, so it already exists when that block sets its defaults.
   */
  private static CollageConfig defaultConfig = new CollageConfig();

  public static CollageConfig editorConfig = new CollageConfig();
  public static CollageConfig activeConfig = defaultConfig;

  static{
    defaultConfig.lineThickness = 0.02F;
    defaultConfig.imageUris = new LinkedList<Uri>();
  }

  /**
   * Switches every later activeConfig access; references already taken from the old config keep
   * pointing at it.
   */
  public static void selectConfig(boolean imageSelected) {
    activeConfig = imageSelected ? editorConfig : defaultConfig;
  }

  public static class CollageConfig {

    public int gridImagesCount = 9;
    /**
     * These three fields are static, so each holds one value shared by both configurations rather
     * than one value per instance.
     */
    public static Fragment currentFragment = null;
    public static Bitmap placeholderBitmap;
    public static String fragmentTag;
    public boolean keyboardShown;
    public String layoutPath;
    public int squareSize;
    public float cornerRadius;
    public float shadowSize;
    public int innerShadowSize;
    public float lineThickness;
    public int height;
    public int halfHeight;
    public int width;
    public int halfWidth;
    public int displayHeight;
    public int borderOffset;
    public int displayWidth;
    public double widthScale;
    public double heightScale;
    public double cellScale;
    public int selectedRatioIndex;
    public String backgroundPath;
    private SharedPreferences prefs;
    public String framePath;
    public List<Bitmap> bitmaps;
    public int pickedColor;
    public MainActivity activity;
    public List<Uri> imageUris;
    public StickerView selectedSticker;
    public RelativeLayout canvasLayout;
    public BaseCollageView collageView;
    public int backgroundColor;
    public int shadowColor;

    public CollageConfig() {
      // -1 means no colour has been picked; it is also white.
      pickedColor = -1;
      selectedSticker = null;
      backgroundColor = Color.BLACK;
      shadowColor = Color.BLACK;
      bitmaps = new LinkedList<Bitmap>();
    }

    public void attachActivity(MainActivity activity) {
      this.activity = activity;
      // getPrefs returns null until this has run.
      prefs = activity.getSharedPreferences("grid_images_count_key", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPrefs(){
      return prefs;
    }

    /**
     * Scans only the direct children of canvasLayout and returns a new list on each call. The list
     * is empty when canvasLayout is null, so callers can iterate without a null check.
     */
    public List<StickerView> getStickers() {
      List<StickerView> stickers = new LinkedList<StickerView>();
      if(canvasLayout != null && canvasLayout.getChildCount() != 0){
        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
          View view = canvasLayout.getChildAt(i);
          if ((view instanceof StickerView)) {
            stickers.add((StickerView)view);
          }
        }
      }

      return stickers;
    }

    public void deactivateStickers(){
      for(StickerView sticker : getStickers()){
        sticker.setActive(false);
      }
    }

    public int countActiveStickers(){
      int count = 0;

      for(StickerView sticker : getStickers()) {
        if(sticker.getActive()) count ++;
      }

      return count;
    }

    /**
     * Needs width and height set first. Zero makes the scales infinite rather than throwing.
     * Example with 1000 by 1000 and thickness 0.02: stroke 20, strokeSize round(20 / 1000 * 600) =
     * 12, scale 1 - 24 / 1000 = 0.976, borderOffset round(12 / 0.976) = 12.
     */
    public void updateScale() {
      float minStrokeSize = Math.min(width, height)
              * lineThickness;
      // Scales the stroke by 0.6 and rounds it to whole pixels before it shrinks the cells on both
      // sides.
      double strokeSize = Math.round(minStrokeSize / 1000.0F * 600.0);
      widthScale = 1 - Math.abs(strokeSize) * 2.0
              / width;
      heightScale = 1 - Math.abs(strokeSize) * 2.0
              / height;
      cellScale = Math.min(widthScale, heightScale);
      borderOffset = (int) Math.round(strokeSize / cellScale);
    }

    /**
     * The halves use integer division, so a width of 1001 gives a halfWidth of 500.
     */
    public void setCanvasSize(int width, int height){
      this.width = width;
      this.height = height;
      this.halfWidth = width / 2;
      this.halfHeight = height / 2;
    }

    /**
     * The ratio buttons derive their canvas sizes from squareSize, so it is set together with the
     * square canvas.
     */
    public void setSquareSize(int size){
      this.squareSize = size;
      setCanvasSize(size, size);
    }

    /**
     * Needs collageView and canvasLayout set.
     */
    public void applyLayoutSize(int width, int height){
      collageView.setCanvasSize(width, height);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
      // Centring keeps a canvas that is narrower or shorter than its parent in the middle.
      layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      canvasLayout.setLayoutParams(layoutParams);
    }

    /**
     * Masks out the size bucket of screenLayout; returns true for xlarge and for any bucket ranked
     * above it.
     */
    public static boolean isLargeScreen(Context context) {
      return (context.getResources().getConfiguration().screenLayout
              & Configuration.SCREENLAYOUT_SIZE_MASK)
              >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Returns false without touching the input method service when v is null. Otherwise it returns
     * what showSoftInput or hideSoftInputFromWindow reports, and hiding uses the view's window
     * token.
     */
    public static boolean setKeyboardVisible(Activity context, View v, boolean visible) {
      boolean result = false;
      if (v != null) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        result = visible ? imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
                : imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
      return result;
    }
  }
}
