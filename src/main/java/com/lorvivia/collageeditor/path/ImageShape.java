/*
 * Wraps one SvgPath and forwards drawing, outline, bounds, hit testing and main-path queries to
 * it. This lets CollageImageView and TemplateView work with a single shape type.
 */
package com.lorvivia.collageeditor.path;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lorvivia.collageeditor.geometry.Renderable;

public class ImageShape implements Renderable{
    SvgPath shape;

    public ImageShape(SvgPath path){
        shape = path;
    }

    public SvgPath getShape() {
        return shape;
    }

    public void draw(Canvas canvas, Paint drawablePaint, Paint shadowPaint, Rect bounds, Matrix matrix) {
        shape.drawLayered(canvas, drawablePaint, shadowPaint, bounds,matrix);
    }

    public void drawShape(Canvas canvas, RectF bounds, Paint paint){
        shape.drawTo(canvas, paint);
    }

    public void drawOutline(Canvas canvas, int color, int shadowPadding) {
        shape.drawOutline(canvas, color, shadowPadding);
    }

    public RectF getBounds(){
        return shape.getBounds();
    }

    /**
     * Only the first sub-path is returned; CollageImageView uses it as its main path.
     */
    public Path getPath(){
        return shape.getFirstPath();
    }

    /**
     * Used for hit testing by TemplateView.findImageIndex, where the first shape containing the
     * point wins.
     */
    public boolean contains(Point point){
        return shape.containsPoint(point);
    }
}
