/*
 * Clips an image to an ImageShape. onDraw draws the shape, or its shadow, into an offscreen layer.
 * It then draws the image with SRC_IN, so only pixels inside that mask remain, and adds an outline
 * when the view is selected. With no shape or no drawable it falls back to the parent's drawing.
 * When a shape is set, the layout position and size come from the shape's bounds.
 */
package com.lorvivia.collageeditor.path;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;

import com.lorvivia.collageeditor.TransformImageView;

public class CollageImageView extends TransformImageView{

    private ImageShape descriptor = null;

    public CollageImageView(Context context, TemplateView view) {
        super(context, view);
        initMatrix();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if(descriptor == null || drawable == null){
            super.onDraw(canvas);
            return;
        }

        // The saved layer keeps the SRC_IN compositing apart from what is already on the canvas;
        // restoreToCount below merges the result back.
        int layer = canvas.saveLayer(imageBounds, null, Canvas.ALL_SAVE_FLAG);

        if(shadowSize > 0)
            drawShadow(canvas);
        else
            descriptor.drawShape(canvas, imageBounds, drawablePaint);

        Xfermode prev = drawablePaint.getXfermode();

        // SRC_IN keeps image pixels only where the layer already holds the shape or shadow pixels
        // drawn just above.
        drawablePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        super.onDraw(canvas);

        // The paint's previous transfer mode is restored, so later draws with the same paint are
        // not masked.
        drawablePaint.setXfermode(prev);

        if(isSelected())
            descriptor.drawOutline(canvas, accentColor, shadowPadding);

        canvas.restoreToCount(layer);
    }

    @Override
    protected void drawContent(Canvas canvas, Rect clip, Matrix matrix) {
        descriptor.draw(canvas, drawablePaint, shadowPaint, clip, matrix);
    }

    /**
     * The view's own edges matter only when no shape is set; the minimum scale is recomputed after
     * the bounds change.
     */
    public void updateBounds(){
        layoutContent(getLeft(), getTop(), getRight(), getBottom());
        setMinScale(true);
    }

    public void setImageDescription(ImageShape descriptor) {
        this.descriptor = descriptor;
        invalidate();
    }

    public ImageShape getImageDescription(){
        return this.descriptor;
    }

    @Override
    protected Path getMainPath() {
        return descriptor.getPath();
    }

    /**
     * Copies the shape's float bounds into the position and size fields, truncating to int. With
     * no shape, the view fills its whole l,t,r,b box starting at 0,0.
     */
    @Override
    protected void layoutContent(int l, int t, int r, int b) {
        if(descriptor != null) {
            RectF bounds = descriptor.getBounds();
            width = (int) bounds.width();
            height = (int) bounds.height();
            top = (int) bounds.top;
            left = (int) bounds.left;
        }else{
            top = 0;
            left = 0;
            width = r - l;
            height = b - t;
        }
    }
}
