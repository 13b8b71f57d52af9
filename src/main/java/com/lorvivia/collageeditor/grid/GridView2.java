/*
 * Builds a grid collage from SVG path outlines and lets the user drag the dividers between cells.
 * Loading parses each path's d attribute into corner points and turns each point list into a
 * Layout whose four sides are Edge objects. Interior dividers are collected in handles, and a
 * divider shared by neighbouring cells is merged into one. Then one cell view per Layout and one
 * knob per matched divider are created. Divider positions are weights from 0 to 1 of the canvas
 * size, and dragging a knob changes a weight and repositions cells and knobs.
 */
package com.lorvivia.collageeditor.grid;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorvivia.collageeditor.BaseCollageView;
import com.lorvivia.collageeditor.EditorGlobals;
import com.lorvivia.collageeditor.geometry.Edge;
import com.lorvivia.collageeditor.geometry.Layout;
import com.lorvivia.collageeditor.utils.PathScanner;
import com.lorvivia.socphotoeff.R;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GridView2 extends BaseCollageView<Layout, RoundedCellView> {

    /**
     * Interior dividers of the loaded grid. loadDescriptions recreates it, buildCells fills it and
     * mergeHandles removes duplicates. It is null until the first load.
     */
    public List<Edge> handles = null;

    public GridView2(Context context) {
        super(context);
    }

    /**
     * Moves the selected divider by the pointer travel since lastTouchPoint, taken as a fraction
     * of the canvas. An Outset divider lies horizontally and follows y over the height; any other
     * divider follows x over the width. Example: on a 1000-pixel-high canvas, a 50-pixel drag down
     * adds 0.05 to the weight. Callers update lastTouchPoint afterwards.
     */
    private void moveHandle(float x, float y) {
        Edge handle = (Edge) selectedImage;
        float lastPosition;
        float canvasSize;
        if (handle instanceof Edge.Outset) {
            // Only x is used below, so for a horizontal divider it takes the vertical coordinate.
            x = y;
            lastPosition = lastTouchPoint.y;
            canvasSize = EditorGlobals.activeConfig.height;
        } else {
            lastPosition = lastTouchPoint.x;
            canvasSize = EditorGlobals.activeConfig.width;
        }

        float lastValue = handle.weight;
        handle.weight += (x - lastPosition) / canvasSize;
        // If any cell stops fitting with the new weight, the old weight is restored, so the
        // divider halts at its last valid position.
        for (Layout description : imageDescriptions) {
            if (!description.fits(EditorGlobals.activeConfig.width,
                    EditorGlobals.activeConfig.height,
                    EditorGlobals.activeConfig.lineThickness)) {
                handle.weight = lastValue;
                break;
            }
        }
        layoutCells();
        for (RoundedCellView imageView : imageViews) {
            imageView.restoreScale();
        }
        layoutKnobs();
    }

    /**
     * Centres each knob on its divider: along the divider at weight times the canvas size, and
     * across it at the middle of handle.layout. Example for an Inset on a 1000-pixel-high canvas
     * with top margin 0 and bottom margin 500: y = 1000 - 500 - 500 / 2 = 250, minus half the knob
     * height. Every handle must have a knob.
     */
    private void layoutKnobs() {
        for (Edge handle : handles) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) handle.knob.getLayoutParams();
            Layout desc = handle.layout;
            if (handle instanceof Edge.Inset) {
                layoutParams.setMargins(
                        (int) (handle.weight * EditorGlobals.activeConfig.width) - handle.knob.getMeasuredWidth() / 2,
                        EditorGlobals.activeConfig.height - (int) desc.bottomMargin - (int) (EditorGlobals.activeConfig.height - desc.bottomMargin - desc.topMargin) / 2 - handle.knob.getMeasuredHeight() / 2,
                        0,
                        0);
            } else {
                layoutParams.setMargins(EditorGlobals.activeConfig.width - (int) desc.rightMargin - (int) (EditorGlobals.activeConfig.width - desc.rightMargin - desc.leftMargin) / 2 - handle.knob.getMeasuredWidth() / 2,
                        (int) (handle.weight * EditorGlobals.activeConfig.height) - handle.knob.getMeasuredHeight() / 2,
                        0,
                        0);
            }

            handle.knob.setLayoutParams(layoutParams);
        }
    }

    /**
     * Knobs are positioned at once and again from a Runnable posted to the view, so they are
     * placed a second time on a later pass of the message loop.
     */
    public void setAdjustKnobsVisibility(int visibility) {
        for (Edge handle : handles) {
            handle.knob.setVisibility(visibility);
        }
        layoutKnobs();
        post(new Runnable() {
            @Override
            public void run() {
                layoutKnobs();
            }
        });
    }

    @Override
    protected int findImageIndex(Point touch) {
        if (imageDescriptions != null) {
            for (int index = 0; index < imageDescriptions.size(); index++) {
                Layout desc = imageDescriptions.get(index);
                if (touch.x > desc.leftMargin && touch.x < EditorGlobals.activeConfig.width - desc.rightMargin &&
                        touch.y > desc.topMargin && touch.y < EditorGlobals.activeConfig.height - desc.bottomMargin) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Each Layout's margins go to the cell view at the same index, so imageDescriptions and
     * imageViews must match in length and order.
     */
    void layoutCells() {
        for (int index = 0; index < imageDescriptions.size(); index++) {
            Layout desc = imageDescriptions.get(index);
            RoundedCellView imageView = imageViews.get(index);
            // The return value is not used; the margins read below come from the Layout after this
            // call.
            desc.fits(
                    EditorGlobals.activeConfig.width,
                    EditorGlobals.activeConfig.height,
                    EditorGlobals.activeConfig.lineThickness);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins((int) desc.leftMargin, (int) desc.topMargin,
                    (int) desc.rightMargin, (int) desc.bottomMargin);
            imageView.setLayoutParams(layoutParams);
        }
        if (EditorGlobals.activeConfig.shadowSize > 0) {
            updateShadowBackground();
        }
    }

    @Override
    protected void applyMatrix(Matrix matrix) {
        for (int index = 0; index < imageDescriptions.size(); index++) {
            Layout desc = imageDescriptions.get(index);
            sourceCanvas.drawRoundRect(new RectF(
                            desc.leftMargin * 0.3f, desc.topMargin * 0.3f,
                            sourceBitmap.getWidth() - desc.rightMargin * 0.3f,
                            sourceBitmap.getHeight() - desc.bottomMargin * 0.3f),
                    EditorGlobals.activeConfig.cornerRadius * 0.3f,
                    EditorGlobals.activeConfig.cornerRadius * 0.3f,
                    shadowPaint);
        }
    }

    @Override
    public void setCornerRadius(float radius) {
        EditorGlobals.activeConfig.cornerRadius = radius;
        if (imageViews != null) {
            for (RoundedCellView imageView : imageViews) {
                imageView.setCornerRadius(EditorGlobals.activeConfig.cornerRadius);
            }
        }
        if (EditorGlobals.activeConfig.shadowSize > 0) {
            updateShadowBackground();
        }
    }

    // Collects the coordinates of the M, L and Z commands of an SVG path.
    private float[] parsePathData(String data) {
        // Room for five x,y pairs; unused slots stay 0. A closed rectangle such as M0 500 L1000
        // 500 L1000 1000 L0 1000 Z fills it exactly, with Z repeating the first pair.
        float[] points = new float[10];
        int len = data.length();
        int index = 0;
        PathScanner scanner = new PathScanner(data, 0);

        scanner.skipSeparators();
        char type = 0;
        while (scanner.pos < len) {
            char c = data.charAt(scanner.pos);
            // The first switch picks the command for the next numbers. A digit or sign repeats the
            // current command without consuming input, and numbers after M count as L because 'M'
            // - 1 is 'L'. A letter is consumed and becomes the current command, so in M0 0 1000 0
            // the second pair is an L point.
            switch (c) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '-':
                case '+':
                    if (type == 'm' || type == 'M') {
                        c = (char) (type - 1);
                        break;
                    } else if ("lhvcsqta".indexOf(Character.toLowerCase(type)) >= 0) {
                        c = type;
                        break;
                    } else {
                        // With no command in effect, the digit itself becomes the command and the
                        // second switch logs it as invalid.
                        scanner.advance();
                        type = c;
                        break;
                    }
                default:
                    scanner.advance();
                    type = c;
                    break;
            }

            // M and L read a pair and advance index. Z copies the first pair without advancing.
            // Anything else, lowercase commands included, is logged and one more character
            // skipped.
            switch (c) {
                case 'M':
                    points[index] = scanner.readFloat();
                    points[index + 1] = scanner.readFloat();
                    index += 2;
                    break;
                case 'L':
                    points[index] = scanner.readFloat();
                    points[index + 1] = scanner.readFloat();
                    index += 2;
                    break;
                case 'Z':
                    points[index] = points[0];
                    points[index + 1] = points[1];
                    break;
                default:
                    Log.w("Parser", "Invalid command: " + c);
                    scanner.advance();
                    break;

            }
            scanner.skipSeparators();
        }
        return points;
    }

    /**
     * Turns one cell outline in 0 to 1000 coordinates into a Layout. Coordinates 0 and 1000 select
     * the fixed edges START, END, ORIGIN and FULL. A horizontal segment at interior y adds an
     * Outset of weight y/1000: the top side when running right, the bottom when running left. A
     * vertical segment at interior x adds an Inset of weight x/1000: the right side when running
     * down, the left when running up.
     */
    private Layout buildCells(float[] data) {
        Layout description = new Layout();

        float prevX = -1f;
        Edge prevXEdge = null;
        Edge nextXEdge = null;

        float prevY = -1f;
        Edge nextYEdge = null;
        Edge prevYEdge = null;
        // Example: for (0,500),(1000,500),(1000,1000),(0,1000),(0,500), the first point sets left
        // to START. The move to (1000,500) sets right to END and adds an Outset of 0.5 as the top,
        // and (1000,1000) sets the bottom to FULL, giving the lower half.
        for (int index = 0; index < data.length; index += 2) {
            float x = data[index];
            float y = data[index + 1];

            if (x == 0) {
                nextXEdge = Edge.START;
            } else if (x == 1000f) {
                prevXEdge = Edge.END;
            }

            if (y == 0) {
                nextYEdge = Edge.ORIGIN;
            } else if (y == 1000f) {
                prevYEdge = Edge.FULL;
            }

            if (index > 0) {
                float deltaX = x - prevX;
                if ((Math.abs(deltaX) > 0) && y > 0 && y < 1000f) {
                    Edge current = new Edge.Outset(0);
                    current.weight = y / 1000f;
                    handles.add(current);
                    if (deltaX > 0) {
                        if (nextXEdge != null && nextXEdge != Edge.START) {
                            nextXEdge.next = current;
                        }
                        if (prevXEdge != null && prevXEdge != Edge.END) {
                            prevXEdge.next = current;
                            nextYEdge = current;
                        } else {
                            nextYEdge = current;
                        }
                    } else {
                        if (nextXEdge != null && nextXEdge != Edge.START) {
                            nextXEdge.previous = current;
                        }
                        if (prevXEdge != null && prevXEdge != Edge.END) {
                            prevXEdge.previous = current;
                        }
                        prevYEdge = current;
                    }
                    // A horizontal divider keeps the cell's left side as next and right side as
                    // previous. Vertical dividers below keep top as next and bottom as previous.
                    current.next = nextXEdge;
                    current.previous = prevXEdge;
                }

                float deltaY = y - prevY;
                if ((Math.abs(deltaY) > 0) && x > 0 && x < 1000f) {
                    Edge current = new Edge.Inset(0);
                    current.weight = x / 1000f;
                    handles.add(current);
                    if (deltaY > 0) {
                        if (nextYEdge != null && nextYEdge != Edge.ORIGIN) {
                            nextYEdge.previous = current;
                        }
                        if (prevYEdge != null && prevYEdge != Edge.FULL) {
                            prevYEdge.previous = current;
                            prevXEdge = current;
                        } else {
                            prevXEdge = current;
                        }

                    } else {
                        if (nextYEdge != null && nextYEdge != Edge.ORIGIN) {
                            nextYEdge.next = current;
                        }
                        if (prevYEdge != null && prevYEdge != Edge.FULL) {
                            prevYEdge.next = current;
                        }
                        nextXEdge = current;
                    }
                    current.next = nextYEdge;
                    current.previous = prevYEdge;
                }
            }

            prevX = x;
            prevY = y;

        }
        description.leftEdge = nextXEdge;
        description.topEdge = nextYEdge;
        description.rightEdge = prevXEdge;
        description.bottomEdge = prevYEdge;
        return description;

    }

    /**
     * Folds dividers of the same class and equal weight into one, so a line shared by neighbouring
     * cells moves them together. The kept divider absorbs the other when its span, given by the
     * weights of next and previous, covers the other's, or when the spans meet end to end. All
     * Layout sides and neighbour links to the removed divider then point to the kept one.
     */
    private void mergeHandles() {
        boolean replaced = false;
        for (int index = 0; index < handles.size(); index++) {
            replaced = false;
            Edge current = handles.get(index);
            for (int otherIndex = 0; otherIndex < handles.size(); otherIndex++) {
                Edge other = handles.get(otherIndex);
                if ((current.weight == other.weight) &&
                        (current.getClass().equals(other.getClass())) &&
                        (current != other) &&
                        handles.contains(other)) {
                    // A missing neighbour counts as 0 on the next side and 1 on the previous side.
                    // Example: current spanning 0 to 0.5 and other spanning 0.5 to 1 meet, so
                    // current takes other's previous and spans 0 to 1.
                    float nextWeight1 = current.next != null ? current.next.weight : 0f;
                    float nextWeight2 = other.next != null ? other.next.weight : 0f;
                    float previousWeight1 = current.previous != null ? current.previous.weight : 1f;
                    float previousWeight2 = other.previous != null ? other.previous.weight : 1f;
                    if (nextWeight1 <= nextWeight2 && previousWeight1 >= previousWeight2) {
                        replaced = true;
                    } else if (previousWeight1 == nextWeight2) {
                        current.previous = other.previous;
                        replaced = true;
                    } else if (nextWeight1 == previousWeight2) {
                        current.next = other.next;
                        replaced = true;
                    }
                    if (replaced) {
                        handles.remove(other);
                        for (Layout desc : imageDescriptions) {
                            if (desc.leftEdge == other) {
                                desc.leftEdge = current;
                            } else if (desc.topEdge == other) {
                                desc.topEdge = current;
                            } else if (desc.rightEdge == other) {
                                desc.rightEdge = current;
                            } else if (desc.bottomEdge == other) {
                                desc.bottomEdge = current;
                            }
                        }
                        for (Edge handle : handles) {
                            if (handle.next == other) {
                                handle.next = current;
                            } else if (handle.previous == other) {
                                handle.previous = current;
                            }
                        }
                        // restart the scan from the first handle
                        index = -1;
                        // Removal shifts indices, so the outer loop restarts at 0; merging ends
                        // after a full pass folds nothing.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Gives a knob to each divider with a next neighbour that is the right side of a cell topped
     * by that neighbour, or the bottom side of a cell whose left is that neighbour. That cell is
     * stored in handle.layout for centring.
     */
    private void createKnobViews() {
        LinearLayout.LayoutParams knobParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        for (Edge handle : handles) {
            for (Layout desc : imageDescriptions) {
                if (handle.next == null) {
                    continue;
                }
                if ((desc.topEdge == handle.next && desc.rightEdge == handle) || (desc.leftEdge == handle.next && desc.bottomEdge == handle)) {
                    handle.layout = desc;
                    KnobView knob = new KnobView(getContext(), handle);
                    knob.setLayoutParams(knobParams);
                    knob.setBackgroundResource(desc.rightEdge == handle ? R.drawable.grid_adjust_knob : R.drawable.grid_adjust_knob_v);
                    // Measured with unspecified constraints so layoutKnobs can centre it before
                    // any layout pass. It stays hidden until setAdjustKnobsVisibility shows it.
                    knob.measure(0, 0);
                    handle.knob = knob;
                    contentLayer.addView(knob);
                    knob.setVisibility(INVISIBLE);
                }
            }
        }
    }

    @Override
    public List<Layout> loadDescriptions(AssetManager assetManager, String assetPath) {
        handles = new ArrayList<>();
        List<Layout> descriptions;
        if (assetPath == null) {
            descriptions = new ArrayList<>();
        } else {
            NodeList paths = loadPaths(assetManager, assetPath);
            descriptions = new ArrayList<>();
            for (int index = 0; index < paths.getLength(); index++) {
                Node pathNode = paths.item(index);
                Layout description = buildCells(parsePathData(pathNode.getAttributes().getNamedItem("d").getNodeValue()));
                descriptions.add(description);
            }
        }
        return descriptions;
    }

    @Override
    public void loadAssetImages(AssetManager assetManager, String assetPath) {
        imageDescriptions = loadDescriptions(assetManager, assetPath);
        mergeHandles();
        contentLayer.removeAllViews();
        imageViews.clear();
        for (int i = 0; i < imageDescriptions.size(); i++) {
            RoundedCellView imageView = new RoundedCellView(getContext(), this);
            imageView.setImageBitmap(EditorGlobals.activeConfig.bitmaps.size() > i ? EditorGlobals.activeConfig.bitmaps.get(i) : null);
            imageViews.add(imageView);
            contentLayer.addView(imageView);
        }
        layoutCells();
        applySettings();
        createKnobViews();
    }

    @Override
    public void setLineThickness(float width) {
        EditorGlobals.activeConfig.lineThickness = width;
        layoutCells();
        for (RoundedCellView imageView : imageViews) {
            imageView.restoreScale();
        }
    }

    @Override
    public void setShadowSize(float size) {
        // Sizes of zero or less are stored as 0, which stops shadow redraws in layoutCells and
        // setCornerRadius.
        if (size <= 0) {
            EditorGlobals.activeConfig.shadowSize = 0;
            shadowView.setBackgroundDrawable(null);
        } else {
            EditorGlobals.activeConfig.shadowSize = size;
            updateShadowBackground();
        }
    }

    @Override
    public void setCanvasSize(int w, int h) {
        super.setCanvasSize(w, h);

        layoutCells();
    }

    private class KnobView extends ImageView {
        private final Edge handle;

        public KnobView(Context context, Edge edge) {
            super(context);
            handle = edge;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            // Event coordinates are relative to the knob, so its left and top are added to reach
            // the parent space that lastTouchPoint and moveHandle use.
            int x = getLeft() + (int) event.getX(0);
            int y = getTop() + (int) event.getY(0);
            Point point = new Point(x, y);
            // Events with more than one pointer are consumed and ignored.
            if (event.getPointerCount() == 1) {
                switch (event.getAction()) {
                    // Down selects this knob's divider and records the start point, so the move
                    // after the switch covers zero distance.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_2_DOWN:
                        selectedImage = null;
                        lastTouchPoint = point;
                        if (handle != null) {
                            selectedImage = handle;
                            layoutCells();
                            for (RoundedCellView imageView : imageViews) {
                                imageView.restoreScale();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (selectedImage instanceof Edge) {
                            moveHandle(x, y);
                            lastTouchPoint = point;
                        }
                        return true;
                    // Up falls through to a final move covering any travel since the last move
                    // event.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_POINTER_2_UP:
                        break;
                    default:
                        return true;
                }
                if (selectedImage instanceof Edge) {
                    moveHandle(x, y);
                }
            }
            return true;
        }
    }
}
