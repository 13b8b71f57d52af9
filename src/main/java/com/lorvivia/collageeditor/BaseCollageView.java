/*
 * An abstract RelativeLayout that shows a collage as four stacked child layers: a pattern
 * background, a shadow view, the content layer and a frame layer. Its image descriptions and image
 * views are parallel lists: the view at index i shows description i. Subclasses supply the
 * geometry, meaning how descriptions load from SVG path elements, hit testing through
 * findImageIndex, and drawing into the shadow source through applyMatrix. onTouchEvent selects the
 * description under the finger and forwards each event to its view; a short, nearly still tap goes
 * to the context if it is an ImageSelectListener. Most setters also write their value into the
 * shared EditorGlobals.activeConfig.
 */
package com.lorvivia.collageeditor;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorvivia.asset.ImageUtils;
import com.lorvivia.collageeditor.geometry.Renderable;
import com.lorvivia.sticker.StickerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public abstract class BaseCollageView<TImageDescription extends Renderable, TImageView extends TransformImageView> extends RelativeLayout implements View.OnTouchListener {

    /**
     * The shadow bitmaps are allocated at 30% of the configured canvas size. For example, a
     * 1000x800 canvas gives 300x240 bitmaps, which are stretched back up when shown as the shadow
     * view's background.
     */
    protected final float shadowScale = 0.3f;
    /**
     * View that shows the blurred shadow bitmap as its background.
     */
    protected View shadowView;

    /**
     * Canvas drawing into the source bitmap.
     */
    protected Canvas sourceCanvas;

    /**
     * Bitmap whose alpha channel is blurred into the shadow.
     */
    protected Bitmap sourceBitmap;

    /**
     * Bitmap that is filled with a blurred alpha mask of the source and used as shadow.
     */
    protected Bitmap shadowBitmap;

    /**
     * Paint used to draw the shadow.
     */
    protected Paint shadowPaint;
    /**
     * Reusable rect for shadow rendering.
     */
    protected Rect bounds = new Rect();
    /**
     * Parallel to imageDescriptions. onTouchEvent finds a view with
     * imageDescriptions.indexOf(selectedImage), so both lists must stay in the same order;
     * removeImage updates them together.
     */
    protected List<TImageView> imageViews = new ArrayList<>();
    /**
     * Stays null until a subclass loads descriptions. getImageListSize reports 0 while it is null.
     */
    protected List<TImageDescription> imageDescriptions = null;
    /**
     * Display density, used to turn the 5dp click tolerance in onTouchEvent into pixels. For
     * example, density 2 allows less than 10 px of movement.
     */
    protected final float density = getContext().getResources().getDisplayMetrics().density;
    /**
     * Set on a single-pointer down and on each move while an image is selected.
     */
    protected Point lastTouchPoint;

    /**
     * Reused target rectangle for the canvas-to-shadow-bitmap mapping.
     */
    private RectF targetRect = new RectF();

    /**
     * Repeating texture shader, created in setBackground and returned by the shader factory in
     * updateBackgroundDrawable.
     */
    private BitmapShader backgroundShader;
    private PaintDrawable backgroundDrawable;
    /**
     * Scale applied to the texture tiles through the shader's local matrix. A value of 1 means
     * native tile size.
     */
    private float backgroundScale = 1.0f;

    /**
     * The currently selected element.
     */
    protected Object selectedImage;

    /**
     * The content, pattern and frame layers are created once in initLayers and fill this view.
     */
    protected RelativeLayout contentLayer;
    RelativeLayout patternLayer;
    RelativeLayout frameLayer;
    /**
     * Gets the index of a tapped image; it is null when the context does not implement
     * ImageSelectListener.
     */
    ImageSelectListener clickListener = null;

    List<StickerView> stickers = new ArrayList<>();
    /**
     * Raw screen position and wall-clock time of the latest down event, compared against the up
     * event to detect a click.
     */
    private float touchDownX;
    private float touchDownY;
    private long touchDownTime;

    public interface ImageSelectListener {
        /**
         * Receives the index in the description list of the image that was tapped.
         */
        void onImageSelected(int imageIndex);
    }

    public BaseCollageView(Context context) {
        super(context);
        // The hosting context doubles as the click listener when it implements
        // ImageSelectListener; otherwise clicks are not reported.
        clickListener = context instanceof ImageSelectListener ? (ImageSelectListener) context : null;
        shadowPaint = new Paint();
        // shadowPaint's colour tints the alpha-only blurred bitmap in drawShadow, so it starts
        // from the configured shadow colour.
        shadowPaint.setColor(EditorGlobals.activeConfig.shadowColor);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setFilterBitmap(true);
        // The layers must exist before any setter that touches patternLayer, frameLayer or
        // shadowView is called.
        initLayers();
    }

    public abstract List<? extends Renderable> loadDescriptions(AssetManager assetManager, String svgAssetPath);
    /**
     * Returns the index of the description at a point in view coordinates, or -1 when none is hit.
     * Callers test for -1 or for a negative value.
     */
    protected abstract int findImageIndex(Point point);
    /**
     * Called by updateShadowBackground after sourceBitmap has been cleared and before drawShadow
     * blurs it. The matrix maps the configured canvas size onto the scaled shadow bitmap.
     */
    protected abstract void applyMatrix(Matrix matrix);
    public abstract void loadAssetImages(AssetManager assetManager, String svgAssetPath);
    public abstract void setShadowSize(float shadowSize);
    public abstract void setLineThickness(float lineThickness);


    /**
     * Draws the current state of the collage into a bitmap with the given width and height.
     *
     * @param width width of the new bitmap
     * @param height height of the new bitmap
     * @return the new bitmap
     */
    public Bitmap renderBitmap(int width, int height) {
        // Invalidates first, then draws the whole view hierarchy straight into an offscreen
        // canvas.
        invalidate();
        // The output is scaled from view size to the requested size. For example, a 500 px wide
        // view rendered at width 1500 gives scaleX 3.0, so drawing in view coordinates fills the
        // bitmap.
        float scaleX = (float) width / this.getWidth();
        float scaleY = (float) height / this.getHeight();
        Bitmap targetBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(targetBitmap);
        canvas.scale(scaleX,scaleY);
        // draw includes all child layers (pattern, shadow, content, frame), so the exported bitmap
        // matches what is on screen.
        this.draw(canvas);
        return targetBitmap;
    }

    /**
     * Will update the shadow background.
     */
    protected void updateShadowBackground() {
        // A shadow size of 0 removes the shadow background and skips allocating bitmaps.
        if (EditorGlobals.activeConfig.shadowSize == 0) {
            // no shadow rendering
            shadowView.setBackgroundDrawable(null);
            return;
        }

        // scaled-down size of the shadow bitmaps
        int w = (int) (EditorGlobals.activeConfig.width * shadowScale);
        int h = (int) (EditorGlobals.activeConfig.height * shadowScale);

        bounds.set(0, 0, w, h);
        targetRect.set(0, 0, w, h);
        // The bitmaps are allocated lazily and reused across calls. recycleBitmaps (called from
        // setCanvasSize) nulls them so the next call reallocates them at the new size.
        if (sourceBitmap == null) {
            sourceBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            sourceCanvas = new Canvas(sourceBitmap);
            shadowBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        }
        // The source bitmap is reused, so it is cleared first; otherwise shapes from the previous
        // rendering would stay in the shadow.
        sourceBitmap.eraseColor(Color.TRANSPARENT);
        Matrix matrix = new Matrix();
        // FILL scales x and y independently from the full canvas rectangle onto the scaled one.
        // For example, 1000x800 onto 300x240 gives 0.3 on both axes.
        matrix.setRectToRect(new RectF(0, 0, EditorGlobals.activeConfig.width, EditorGlobals.activeConfig.height), targetRect, Matrix.ScaleToFit.FILL);
        applyMatrix(matrix);
        drawShadow();
        // A new drawable is built on every update so the view's background picks up the redrawn
        // shadow bitmap.
        Drawable drawable = new BitmapDrawable(getResources(), shadowBitmap);
        shadowView.setBackgroundDrawable(drawable);
    }


    /**
     * Renders the shadow bitmap of the current collage.
     */
    public void drawShadow() {
        // Requires shadowBitmap and sourceBitmap to exist, which holds only after
        // updateShadowBackground has allocated them.
        Canvas canvas = new Canvas(shadowBitmap);

        // CLEAR mode wipes the previous shadow to full transparency.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        // The blur radius is the configured shadowSize, measured in pixels of the scaled-down
        // bitmap.
        paint.setMaskFilter(new BlurMaskFilter(EditorGlobals.activeConfig.shadowSize, BlurMaskFilter.Blur.NORMAL));
        int[] offsetXY = new int[2];
        // extractAlpha returns a new bitmap of the blurred alpha, which can extend past the
        // source. offsetXY receives the shift needed to place it back over the source shapes.
        Bitmap alpha = sourceBitmap.extractAlpha(paint, offsetXY);
        // Drawing an alpha-only bitmap fills its coverage with shadowPaint's colour.
        canvas.drawBitmap(alpha, offsetXY[0], offsetXY[1], shadowPaint);
        // The temporary alpha bitmap is freed at once; only shadowBitmap is kept.
        alpha.recycle();
    }

    /**
     * Sets the color used for drawing the shadows.
     */
    public void setShadowColor(int shadowColor) {
        // The paint and the config are both updated before redrawing, so the next render and any
        // later reload use the new colour.
        shadowPaint.setColor(shadowColor);
        EditorGlobals.activeConfig.shadowColor = shadowColor;
        updateShadowBackground();
    }

    /**
     * Frees both shadow bitmaps and nulls them, so that updateShadowBackground reallocates them.
     */
    protected void recycleBitmaps() {
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        if (shadowBitmap != null) {
            shadowBitmap.recycle();
        }
        shadowBitmap = null;
        sourceBitmap = null;
    }

    public int getImageListSize() {
        return imageDescriptions == null ? 0 : imageDescriptions.size();
    }

    /**
     * Parses the SVG asset with the DOM parser and returns its path elements. Any parsing or IO
     * failure, including a failure to close the stream, is rethrown as a RuntimeException.
     */
    protected NodeList loadPaths(AssetManager assetManager, String svgAssetPath) {
        InputStream stream = null;
        Document document;
        try {
            stream = assetManager.open(svgAssetPath);
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            document = db.parse(stream, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // The document is fully in memory, so the returned NodeList stays usable after the stream
        // is closed. It holds path elements at any depth, in document order.
        return document.getElementsByTagName("path");
    }

    public TImageView getImageView(int index) {
        return imageViews.get(index);
    }


    /**
     * Maps a point to its description through the subclass hit test, giving null when no image is
     * hit.
     */
    TImageDescription getImageDescriptionAt(Point point) {
        int index = findImageIndex(point);
        return  index != -1 ? imageDescriptions.get(index) : null;
    }


    /**
     * Will create all child views for the container.
     */
    void initLayers() {
        // This listener returns the layout's default handling. Whenever that is false, Android's
        // dispatch then calls the overridden onTouchEvent below.
        setOnTouchListener(this);
        patternLayer = new RelativeLayout(getContext());
        shadowView = new View(getContext());
        contentLayer = new RelativeLayout(getContext());
        frameLayer = new RelativeLayout(getContext());
        // The order of the addView calls sets the z-order: pattern at the bottom, then shadow,
        // then content, with the frame on top.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        patternLayer.setLayoutParams(lp);
        addView(patternLayer);
        shadowView.setLayoutParams(lp);
        addView(shadowView);
        contentLayer.setLayoutParams(lp);
        addView(contentLayer);
        frameLayer.setLayoutParams(lp);
        addView(frameLayer);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first pointer, plus a second one only during multitouch, both in view coordinates.
        Point p1 = new Point((int) event.getX(0), (int) event.getY(0));
        Point p2 = null;
        if (event.getPointerCount() > 1) {
            p2 = new Point((int) event.getX(1), (int) event.getY(1));
        }


        // getAction is compared unmasked, so ACTION_POINTER_DOWN/UP match only pointer index 0,
        // and the POINTER_2 constants match index 1. Events for a third pointer reach no case.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:

                // Raw screen coordinates are stored so the click test on up is not affected by
                // movement of this view.
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                touchDownTime = System.currentTimeMillis();
                EditorGlobals.activeConfig.deactivateStickers();
                // With two pointers the previous selection is kept unless both fingers land on the
                // same description.
                if (p2 != null) {
                    //update selected element only if both pointers are at the same element
                    TImageDescription first = getImageDescriptionAt(p1);
                    if (first != null && first == getImageDescriptionAt(p2)) {
                        selectedImage = first;
                    }
                } else {
                    // reset the current selection
                    selectedImage = null;
                    lastTouchPoint = p1;
                    // find a path element that is touched
                    TImageDescription touched = getImageDescriptionAt(p1);
                    if (touched != null) {
                        // hit on a path
                        selectedImage = touched;
                    }
                }

                // selectedImage is either null or an element of imageDescriptions, so the
                // instanceof test also rules out null before indexOf is used.
                if (selectedImage instanceof Renderable) {
                    imageViews.get(imageDescriptions.indexOf(selectedImage)).handleTouch(event);
                }
                // falls through: the touch is passed on once more below

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
            case MotionEvent.ACTION_POINTER_UP:

                // This is a click only for ACTION_UP, with less than 5dp of movement on each axis
                // and within 500 ms of the latest down. A down event falling through here never
                // passes this test.
                if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(touchDownX - event.getRawX()) < density * 5 && Math.abs(touchDownY - event.getRawY()) < density * 5 && System.currentTimeMillis() - touchDownTime < 500) {
                    // we have a click;
                    int index = findImageIndex(p1);
                    if (index >= 0 && clickListener != null) {
                        clickListener.onImageSelected(index);
                    }
                }

                if (selectedImage instanceof Renderable) {
                    imageViews.get(imageDescriptions.indexOf(selectedImage)).handleTouch(event);
                }
                break;

            case MotionEvent.ACTION_MOVE:

                // Moves are forwarded only while an image is selected; lastTouchPoint then tracks
                // the first pointer.
                if (selectedImage instanceof Renderable) {
                    imageViews.get(imageDescriptions.indexOf(selectedImage)).handleTouch(event);
                    lastTouchPoint = p1;
                }
                break;
        }


        // Always returns true so that the view keeps receiving the rest of each gesture.
        return true;
    }

    // decode missing bitmaps from their uris and set them on image views that have no drawable yet
    public void loadImageBitmaps() {
        // Images are loaded only for indices that have a description, a uri and a view without a
        // drawable. config.bitmaps must have an entry at each such index.
        int imageSize = getImageListSize();
        for (int index = 0; index < imageSize; index++) {
            if (EditorGlobals.activeConfig.imageUris.size() > index && EditorGlobals.activeConfig.imageUris.get(index) != null) {
                if (imageViews.get(index) != null) {
                    if (imageViews.get(index).getDrawable() == null) {
                        // A bitmap is decoded only when none is cached, and the decoded one is
                        // stored in the config for reuse.
                        if (EditorGlobals.activeConfig.bitmaps.get(index) == null) {
                            EditorGlobals.activeConfig.bitmaps.set(index, ImageUtils.getInstance().decodeSampled(getContext(), EditorGlobals.activeConfig.imageUris.get(index), imageSize));
                        }
                        // setImageAt also writes the bitmap back into config.bitmaps.
                        setImageAt(EditorGlobals.activeConfig.bitmaps.get(index), index);
                    }
                }
            }
        }
    }

    public void setCornerRadius(float px) {
    }

    /**
     * The size is stored in the config, passed to every image view, and then the full view area is
     * redrawn.
     */
    public void setInnerShadowSize(int px) {
        EditorGlobals.activeConfig.innerShadowSize = px;
        for (TImageView imageView : imageViews) {
            imageView.setInnerShadowSize(px);
        }
        invalidate(new Rect(0, 0, getWidth(), getHeight()));
    }

    public void setCustomBackgroundColor(int color) {
        // A plain colour replaces the texture. Clearing backgroundPath stops setBackgroundScale
        // from rebuilding the texture drawable.
        patternLayer.setBackgroundColor(color);
        EditorGlobals.activeConfig.pickedColor = color;
        EditorGlobals.activeConfig.backgroundPath = null;
    }

    public void setBackgroundScale(float scale) {
        this.backgroundScale = scale;
        // The scale is always stored, but the drawable is rebuilt only while a texture is active.
        if (EditorGlobals.activeConfig.backgroundPath != null)
            updateBackgroundDrawable();
    }

    public float getBackgroundScale() {
        return backgroundScale;
    }

    public void setBackground(String pathToTextureAsset) {
        try {
            InputStream texture = getContext().getAssets().open(pathToTextureAsset);
            // The texture repeats on both axes at its native size, and the stream is closed after
            // decoding.
            this.backgroundShader = new BitmapShader(BitmapFactory.decodeStream(texture), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            texture.close();
            // A texture resets the picked colour to white and records its asset path. On an
            // IOException the trace is printed and the earlier state is left unchanged.
            EditorGlobals.activeConfig.pickedColor = Color.WHITE;
            EditorGlobals.activeConfig.backgroundPath = pathToTextureAsset;
            updateBackgroundDrawable();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updateBackgroundDrawable() {
        // The factory returns the same shader for any size, so the texture tiles from the origin
        // instead of stretching to fit.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return backgroundShader;
            }
        };
        backgroundDrawable = new PaintDrawable();
        backgroundDrawable.setShape(new RectShape());
        backgroundDrawable.setShaderFactory(sf);
        Matrix localMatrix = null;
        // A scale of 1 leaves the local matrix null, which is the identity. For example, 0.5
        // halves each tile's width and height.
        if (backgroundScale != 1) {
            localMatrix = new Matrix();
            localMatrix.postScale(backgroundScale, backgroundScale);
        }
        // The matrix is set on the shared shader, so it applies to whichever drawable uses that
        // shader.
        backgroundShader.setLocalMatrix(localMatrix);
        patternLayer.setBackgroundDrawable(backgroundDrawable);
    }

    public void setFrameDrawable(String pathToTextureAsset) {
        if (pathToTextureAsset != null) {
            try {
                InputStream frame = getContext().getAssets().open(pathToTextureAsset);
                // The frame asset is decoded as a drawable and stretched over the frame layer. A
                // null path removes the frame and clears framePath.
                frameLayer.setBackgroundDrawable(Drawable.createFromStream(frame, null));
                frame.close();
                EditorGlobals.activeConfig.framePath = pathToTextureAsset;

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            frameLayer.setBackgroundDrawable(null);
            EditorGlobals.activeConfig.framePath = null;
        }
    }

    public void setCanvasSize(int width, int height) {
        // The collage gets a fixed size, centred in its parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(CENTER_IN_PARENT, TRUE);
        setLayoutParams(params);
        EditorGlobals.activeConfig.setCanvasSize(width, height);
        EditorGlobals.activeConfig.updateScale();
        // The old shadow bitmaps match the previous size, so they are freed; the next shadow
        // update reallocates them.
        recycleBitmaps();
    }

    public void removeImage(int index) {
        // Later entries in bitmaps, imageUris, imageDescriptions and imageViews shift down by one.
        EditorGlobals.activeConfig.bitmaps.remove(index);
        EditorGlobals.activeConfig.imageUris.remove(index);
        // The view is removed from the layout while it can still be fetched by index, before the
        // lists drop it.
        removeView(imageViews.get(index));
        imageDescriptions.remove(index);
        imageViews.remove(index);
    }

    public void setImageAt(Bitmap bitmap, int index) {

        // An index beyond the image views is ignored. config.bitmaps is updated only where it
        // already has an entry.
        if (index < imageViews.size()) {
            if (EditorGlobals.activeConfig.bitmaps.size() > index)
                EditorGlobals.activeConfig.bitmaps.set(index, bitmap);
            imageViews.get(index).setImageBitmap(bitmap);
        }
    }

    public void applySettings()
    {
        // Re-applies corner radius and inner shadow size from the current config to this view.
        setCornerRadius(EditorGlobals.activeConfig.cornerRadius);
        setInnerShadowSize(EditorGlobals.activeConfig.innerShadowSize);
    }
}
