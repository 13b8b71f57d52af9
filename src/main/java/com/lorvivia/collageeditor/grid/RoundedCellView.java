/*
 * Draws one collage cell whose image and selection border are clipped to a rounded rectangle of
 * cornerRadius. onDraw paints the shape or shadow into an offscreen layer and then draws the image
 * with SRC_IN, so the image shows only where the shape was painted. GridView2 sets the radius
 * through setCornerRadius.
 */
package com.lorvivia.collageeditor.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.lorvivia.collageeditor.BaseCollageView;
import com.lorvivia.collageeditor.TransformImageView;

/**
 * Collage cell whose image, shadow and selection border are clipped to a rectangle with rounded
 * corners of radius cornerRadius.
 */
public class RoundedCellView extends TransformImageView {
    private Bitmap mask;
    private float cornerRadius = 0;

    public RoundedCellView(Context context, final BaseCollageView parent) {
        super(context, parent);
        touchEnabled = true;
        isScaled = false;
        initMatrix();
    }

    @Override
    protected void layoutContent(int left, int top, int right, int bottom) {
        width = right - left;
        height = bottom - top;
    }

    @Override
    public void setSelected(boolean selected) {
        // The mask used by drawSelectionBorder is created here, so drawing a border depends on an
        // earlier setSelected(true).
        super.setSelected(selected);
        if (selected) {
            mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        RectF all = new RectF(0f, 0f, getWidth(), getHeight());
        // Without radius or shadow, no clipping layer is needed. With either one, the layer
        // bounded by imageBounds keeps SRC_IN from affecting pixels outside the cell. The previous
        // xfermode is restored before the layer is merged back.
        if (cornerRadius > 0 || shadowSize > 0) {
            int count = canvas.saveLayer(imageBounds, null, Canvas.ALL_SAVE_FLAG);
            if (shadowSize > 0) {
                drawShadow(canvas);
            } else {
                canvas.drawRoundRect(all, cornerRadius, cornerRadius, drawablePaint);
            }
            Xfermode currentXfermode = drawablePaint.getXfermode();
            drawablePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            super.onDraw(canvas);
            if (isSelected()) {
                drawSelectionBorder(canvas);
            }

            drawablePaint.setXfermode(currentXfermode);
            canvas.restoreToCount(count);

        } else {
            super.onDraw(canvas);
            if (isSelected()) {
                drawSelectionBorder(canvas);
            }
        }
    }

    @Override
    protected void drawContent(Canvas canvas, Rect objectBounds, Matrix matrix) {
        RectF rect = new RectF(objectBounds);
        float shadowCornerRadius = cornerRadius * 0.3f;
        canvas.drawRoundRect(rect, shadowCornerRadius, shadowCornerRadius, drawablePaint);
        canvas.drawRoundRect(rect, shadowCornerRadius, shadowCornerRadius, shadowPaint);
    }

    @Override
    protected Path getMainPath() {
        Path path = new Path();
        path.addRect(new RectF(0, 0, width, height), Path.Direction.CW);
        return path;
    }

    /**
     * Strokes the border at shadowPadding width, then draws the rounded mask with DST_IN, keeping
     * layer pixels only inside the rounded rectangle. Only the xfermode is restored afterwards;
     * colour, stroke width, style and anti-alias stay as set here.
     */
    private void drawSelectionBorder(Canvas canvas) {
        Xfermode currentXfermode = drawablePaint.getXfermode();
        drawablePaint.setAntiAlias(true);
        drawablePaint.setColor(accentColor);
        drawablePaint.setStrokeWidth(shadowPadding);
        drawablePaint.setStyle(Paint.Style.STROKE);
        drawablePaint.setXfermode(null);
        canvas.drawRoundRect(imageBounds, cornerRadius, cornerRadius, drawablePaint);
        // The mask is reused across frames, so the previous shape is cleared first. A cell resized
        // since its selection gets a mask of its new size.
        if (mask.getWidth() != getWidth() || mask.getHeight() != getHeight())
            mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.TRANSPARENT);
        Canvas maskCanvas = new Canvas(mask);
        drawablePaint.setStyle(Paint.Style.FILL);
        maskCanvas.drawRoundRect(imageBounds, cornerRadius, cornerRadius, drawablePaint);
        drawablePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Rect src = new Rect();
        imageBounds.round(src);
        canvas.drawBitmap(mask, src, src, drawablePaint);

        drawablePaint.setXfermode(currentXfermode);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }
}
