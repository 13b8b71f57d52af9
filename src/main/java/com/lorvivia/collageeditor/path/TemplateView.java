/*
 * Builds a collage from a template of SVG path nodes. loadDescriptions turns each node into an
 * SvgPath-backed ImageShape. loadAssetImages creates one CollageImageView per shape, giving each
 * the matching bitmap from EditorGlobals.activeConfig. applyMatrix renders every shape onto
 * sourceCanvas, routing through an offscreen bitmap when any shape has several sub-paths. The
 * setters for line thickness, shadow size and canvas size write to the shared config, recompute
 * shape geometry and redraw, all working on the shared imageDescriptions, imageViews and layer
 * bitmap.
 */
package com.lorvivia.collageeditor.path;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.lorvivia.collageeditor.BaseCollageView;
import com.lorvivia.collageeditor.EditorGlobals;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateView extends BaseCollageView<ImageShape, CollageImageView> {

    private Bitmap layerBitmap;
    private Canvas layerCanvas;
    private boolean overlapping;

    public TemplateView(Context context){
        super(context);
    }

    /**
     * Scans the list in order, so where shapes overlap the earliest one wins. Returns -1 when
     * nothing is loaded or no shape contains the point.
     */
    @Override
    protected int findImageIndex(Point position) {
        if(imageDescriptions != null){
            for(int i = 0 ; i < imageDescriptions.size(); i++)
                if(imageDescriptions.get(i).contains(position))
                    return i;
        }
        return -1;
    }

    @Override
    public List<ImageShape> loadDescriptions(AssetManager assetManager, String path) {
        ArrayList<ImageShape> list;

        // A null path yields an empty list, so loadAssetImages then builds no views.
        if (path == null)
            list = new ArrayList<>();
        else {

            NodeList nodeList = loadPaths(assetManager, path);
            list = new ArrayList<>();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                NamedNodeMap attrMap = node.getAttributes();

                // Get "d" attribute of a node
                Node dAttrNode = attrMap.getNamedItem("d");
                String d = dAttrNode.getNodeValue();
                Node fixedRatioCoordsNode = attrMap.getNamedItem("fixedRatioCoords");
                Node xfermodeNode = attrMap.getNamedItem("xfermode");
                Node noOffsetPathsNode = attrMap.getNamedItem("noOffsetPaths");

                // The optional attributes become null when missing and are handed to SvgPath as
                // they are.
                String fixedRatioCoords = fixedRatioCoordsNode != null ? fixedRatioCoordsNode.getNodeValue() : null;
                String xfermode = xfermodeNode != null ? xfermodeNode.getNodeValue() : null;
                String noOffsetPaths = noOffsetPathsNode != null ? noOffsetPathsNode.getNodeValue() : null;

                SvgPath descriptor = new SvgPath(d, fixedRatioCoords, xfermode, noOffsetPaths);
                // Geometry is computed here, before any view reads the shape's bounds.
                descriptor.updateGeometry();
                ImageShape description = new ImageShape(descriptor);

                list.add(description);
            }
        }
        return list;
    }

    @Override
    public void loadAssetImages(AssetManager assetManager, String path) {
        imageDescriptions = loadDescriptions(assetManager, path);
        // Old views are removed before new ones are added, which keeps imageViews index-aligned
        // with imageDescriptions.
        contentLayer.removeAllViews();
        imageViews.clear();

        for(int i = 0; i < imageDescriptions.size(); i++) {
            CollageImageView iv = new CollageImageView(getContext(), this);
            // Shape i gets bitmap i. With fewer bitmaps than shapes, for example 2 bitmaps for 3
            // shapes, the third view gets null.
            iv.setImageBitmap(EditorGlobals.activeConfig.bitmaps.size() > i ? EditorGlobals.activeConfig.bitmaps.get(i): null);
            iv.setImageDescription(imageDescriptions.get(i));
            imageViews.add(iv);
            contentLayer.addView(iv);
            iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        if(EditorGlobals.activeConfig.shadowSize > 0)
            updateShadowBackground();

        // shapes made of several sub-paths are drawn through an offscreen layer
        overlapping = false;
        for (ImageShape shape : imageDescriptions)
            if(shape.getShape().getSubPathCount() > 1){
                overlapping = true;
                break;
            }

        invalidate(new Rect(0,0, getWidth(), getHeight()));
    }

    @Override
    protected void applyMatrix(Matrix matrix){
        if(overlapping) {
            // The layer bitmap is created lazily at the current bounds size and reused until
            // recycleBitmaps drops it.
            if(layerBitmap == null) {
                layerBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                layerCanvas = new Canvas(layerBitmap);
            }
            for (int i = 0; i < imageDescriptions.size(); i++) {
                // Cleared before each shape, so each is composited once and no shape's cut-outs
                // erase an earlier one.
                layerBitmap.eraseColor(Color.TRANSPARENT);
                imageDescriptions.get(i).draw(layerCanvas, shadowPaint, null, bounds, matrix);
                sourceCanvas.drawBitmap(layerBitmap, null, bounds, shadowPaint);
            }
        }
        else
            for(int i = 0; i < imageDescriptions.size(); i++) {
                // When every shape has a single sub-path, each one draws straight to sourceCanvas
                // without the layer pass.
                imageDescriptions.get(i).draw(sourceCanvas, shadowPaint, null, bounds, matrix);
            }
    }

    @Override
    protected void recycleBitmaps() {
        super.recycleBitmaps();
        // Nulling the field lets applyMatrix create a new layer at the current size on its next
        // call.
        if(layerBitmap != null)
            layerBitmap.recycle();
        layerBitmap = null;
    }

    @Override
    public void setLineThickness(float thickness) {
        // The config is updated and rescaled first, then shape geometry, then view bounds, so each
        // step sees the values set before it.
        EditorGlobals.activeConfig.lineThickness = thickness;
        EditorGlobals.activeConfig.updateScale();
        updateShapeGeometry();

        if(EditorGlobals.activeConfig.shadowSize > 0)
            updateShadowBackground();

        for (CollageImageView iv : imageViews) {
            iv.updateBounds();
            iv.postInvalidate(0,0, getWidth(), getHeight());
        }

        // Scale and matrix limits are reapplied in a second pass, only after every view has its
        // new bounds.
        for (CollageImageView iv : imageViews) {
            iv.restoreScale();
            iv.constrainMatrix();
        }
    }

    private void updateShapeGeometry() {
        for (CollageImageView cv : imageViews)
            cv.getImageDescription().getShape().updateGeometry();
    }

    @Override
    public void setShadowSize(float size) {
        // The shadow background is rebuilt even for size 0, while the other setters rebuild it
        // only for a positive size.
        EditorGlobals.activeConfig.shadowSize = size;
        updateShadowBackground();
        invalidate(new Rect(0,0, getWidth(), getHeight()));
    }

    @Override
    public void setCanvasSize(int renderWidth, int renderHeight) {
        super.setCanvasSize(renderWidth, renderHeight);
        // Shape geometry is recomputed after the parent has resized the canvas.
        updateShapeGeometry();
        if(EditorGlobals.activeConfig.shadowSize > 0)
            updateShadowBackground();
        invalidate(new Rect(0,0, getWidth(), getHeight()));
    }
}
