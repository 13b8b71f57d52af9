/*
 * Turns a path string in a 1000-by-1000 design space into sub-paths whose points are mapped onto
 * the active configuration's view size. Each moveto starts a sub-path, and each sub-path keeps a
 * flat coordinate list, markers for curve commands and a polygon in its Clipper. The constructor
 * parses once; updateGeometry must run before drawing, since it offsets each polygon and builds
 * the Path for scalable sub-paths. When drawn, the first sub-path is the base shape and later
 * sub-paths either cut into it (DST_OUT) or keep only their overlap with it (DST_IN). The scratch
 * rectangle tmpRect is shared by parsing, path building, bounds and hit testing.
 */
package com.lorvivia.collageeditor.path;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Xfermode;
import android.util.Log;

import com.lorvivia.collageeditor.EditorGlobals;
import com.lorvivia.collageeditor.utils.Clipper;
import com.lorvivia.collageeditor.utils.PathScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SvgPath {

    // segment type codes: 1 line, 2 arc, 3 cubic, 4 oval, 5 quad
    private final List<int[]> segments = new LinkedList<>();
    /**
     * Kept so parsePathData can run again whenever the configured view size changes.
     */
    private String pathData;
    /**
     * Keyed by sub-path index in moveto order; a sub-path with an entry is scaled uniformly around
     * that design point instead of being stretched per axis.
     */
    private Map<Integer, double[]> fixedPoints = new HashMap<>();
    /**
     * Recreated at view size on every parse and only used by drawOutline as a mask.
     */
    private Bitmap maskBitmap;
    /**
     * View size captured at the last parse; updateGeometry compares it with the configuration to
     * decide whether to parse again.
     */
    private int viewWidth;
    private int viewHeight;
    private PorterDuff.Mode blendMode;
    /**
     * Sign applied to the border offset of every sub-path after the first: with borderOffset 5 the
     * first gets -5, later ones +5 under DST_OUT and -5 under DST_IN.
     */
    private int blendDirection;
    /**
     * Sub-paths listed here keep their parsed shape and are only fitted, aspect ratio kept, into
     * the bounding box of their offset outline.
     */
    private List<Integer> unscaledIndices = new LinkedList<>();
    private List<SubPath> subPaths;
    /**
     * Reused scratch rectangle; getBounds returns this same object, so its contents change on the
     * next parse, draw or bounds call.
     */
    private RectF tmpRect = new RectF();

    /**
     * Used in place of clipper output when a sub-path holds only its starting point, which makes
     * buildPath return an empty Path.
     */
    private double[] defaultPoints = new double[]{0};

    /**
     * A null blend mode means DST_OUT. Unscaled indices are separated by ';' and each must parse
     * as an int, or NumberFormatException escapes.
     */
    public SvgPath(String data, String fixedRatioCoords, String blendMode, String unscaledIndices) {
        this.pathData = data;
        if (fixedRatioCoords != null)
            parseFixedPoints(fixedRatioCoords);
        if (blendMode == null || blendMode.equalsIgnoreCase("DST_OUT")) {
            this.blendMode = PorterDuff.Mode.DST_OUT;
            blendDirection = 1;
        } else if (blendMode.equalsIgnoreCase("DST_IN")) {
            this.blendMode = PorterDuff.Mode.DST_IN;
            blendDirection = -1;
        }
        if (unscaledIndices != null) {
            for (String index : unscaledIndices.split(";"))
                this.unscaledIndices.add(Integer.parseInt(index));
        }

        // Runs last because each moveto looks up fixedPoints and unscaledIndices, which must
        // already be filled.
        parsePathData();
    }

    public int getSubPathCount() {
        // Equals the number of moveto commands in the path data.
        return subPaths.size();
    }

    /**
     * @param fixedRatioCoords embedded coordinate points per sub-path index - formatted as I1:X1,Y1;I2:X2,Y2 etc,
     *               an index without coordinates gets 500,500
     */
    private void parseFixedPoints(String fixedRatioCoords) {
        int index;
        // For example "0:300,400;2" maps index 0 to (300,400) and index 2 to (500,500);
        // coordinates must be whole numbers, or parseInt throws.
        for (String indexString : fixedRatioCoords.split(";")) {
            String[] props = indexString.split(":");
            index = Integer.parseInt(props[0]);
            double[] xy;
            if (props.length > 1) {
                String pointsString = props[1];
                String[] pointStrings = pointsString.split(",");
                xy = new double[]{Integer.parseInt(pointStrings[0]), Integer.parseInt(pointStrings[1])};
            } else {
                xy = new double[]{500, 500};
            }
            fixedPoints.put(index, xy);
        }
    }

    private void parsePathData() {
        // A zero configured size falls back to 1000, so design units map one to one onto pixels.
        viewHeight = EditorGlobals.activeConfig.height != 0 ? EditorGlobals.activeConfig.height : 1000;
        viewWidth = EditorGlobals.activeConfig.width != 0 ? EditorGlobals.activeConfig.width : 1000;
        maskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        subPaths = new ArrayList<SubPath>();
        // Starts at -1 so the first moveto becomes index 0, matching the keys of fixedPoints and
        // unscaledIndices.
        int pathIndex = -1;
        SubPath current = null;

        // lastX/lastY track the current point in design units for relative commands; startX/startY
        // hold the sub-path start that z returns to.
        float startX = 0, startY = 0, lastX = 0, lastY = 0, x, y, rx, ry, xAxisRotation;
        int largeArc, sweepFlag;
        char previousCommand = 0;

        PathScanner scanner = new PathScanner(pathData, 0);
        scanner.skipSeparators();
        final int len = pathData.length();

        while (scanner.pos < len) {
            char command = pathData.charAt(scanner.pos);
            switch (command) {
                case '+':
                case '-':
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
                    // numbers without a command repeat the previous one, after a moveto they are a lineto
                    if (previousCommand == 'm' || previousCommand == 'M') {
                        // Subtracting 1 turns 'M' into 'L' and 'm' into 'l' in ASCII, so
                        // coordinates after a moveto continue as linetos of the same kind.
                        command = (char) (previousCommand - 1);
                    } else if ("lhvcsqta".indexOf(Character.toLowerCase(previousCommand)) >= 0) {
                        command = previousCommand;
                    } else {
                        // Any other digit is consumed as if it were a command letter and ends in
                        // the default branch below.
                        scanner.advance();
                        previousCommand = command;
                    }
                    break;
                default:
                    scanner.advance();
                    previousCommand = command;
            }

            switch (command) {
                case 'M':
                case 'm': {
                    x = scanner.readFloat();
                    y = scanner.readFloat();
                    if (command == 'm') {
                        startX += x;
                        startY += y;
                        x = lastX += x;
                        y = lastY += y;
                    } else {
                        startX = lastX = x; // as start, this is also the last point
                        startY = lastY = y;
                    }
                    // Every moveto opens a new sub-path, even when the previous one was never
                    // closed.
                    pathIndex++;
                    current = new SubPath();
                    double[] origin = fixedPoints.get(pathIndex);
                    if (origin != null) {
                        current.hasOrigin = true;
                        current.setOriginAndScale(origin);
                    }
                    if (unscaledIndices.contains(pathIndex)) {
                        current.scalable = false;
                    }
                    subPaths.add(current);
                    // The first point always sits at coordinate indices 0 and 1, which buildPath
                    // turns into the moveTo.
                    current.addPoint(x, y);
                    break;
                }
                case 'L':
                // A smooth quadratic T carries only an end point here, so it is drawn as a
                // straight line to that point.
                case 'T':
                case 'l':
                case 't': {
                    x = scanner.readFloat();
                    y = scanner.readFloat();
                    if (command == 'l' || command == 't') {
                        x = lastX += x;
                        y = lastY += y;
                    } else {
                        lastX = x;
                        lastY = y;
                    }
                    current.addPoint(x, y);
                    break;
                }
                case 'A':
                case 'a': {
                    rx = scanner.readFloat();
                    ry = scanner.readFloat();
                    xAxisRotation = scanner.readFloat();
                    largeArc = scanner.readFlag();
                    sweepFlag = scanner.readFlag();
                    x = scanner.readFloat();
                    y = scanner.readFloat();
                    if (command == 'a') {
                        x += lastX;
                        y += lastY;
                    }
                    // An arc that ends exactly where it starts has no chord to place its centre by, so
                    // it is placed as one that ends 1 unit lower.
                    float[] center = computeArcCenter(lastX, lastY, x, lastX == x && lastY == y ? y + 1 : y, rx, ry, xAxisRotation, largeArc, sweepFlag);

                    // The centre is rounded to whole design units before being mapped to the
                    // screen.
                    float cx = Math.round(center[0]);
                    float cy = Math.round(center[1]);
                    float start = center[2];
                    float extent = center[3];

                    Map<Character, double[]> arc = new HashMap<>();

                    // Start and end points that match within 1 vertical unit are taken as a full
                    // circle.
                    if (lastX == x && Math.abs(lastY - y) <= 1) {
                        // a full circle becomes an oval over its bounding square
                        double[] coord = current.toScreen(cx, cy);
                        // The radius is scaled by the smaller view side: in an 800x1200 view, rx
                        // 250 gives r = 200 pixels. All earlier points are dropped and the four
                        // corners of the square become the polygon, marked 'R' at index 0.
                        double r = Math.min(viewWidth, viewHeight) * rx / 1000;
                        current.coords.clear();
                        arc.put('R', new double[]{});
                        current.commandTypes.put(0, arc);
                        current.coords.addAll(Arrays.asList(coord[0] - r, coord[1] - r, coord[0] + r, coord[1] - r, coord[0] + r, coord[1] + r, coord[0] - r, coord[1] + r));
                    } else {
                        double startRad = Math.toRadians(start);
                        double endRad = Math.toRadians(start + extent);
                        // The helper points lie on the circle at the start and end angles, pushed
                        // 100 design units along the tangent with a sign taken from the sweep
                        // direction, so the offset polygon gets vertices along the arc. Only rx is
                        // used, matching buildPath, which treats every arc as a circle.
                        double diff = 100;
                        double computedX = cx + Math.cos(-startRad) * rx + (extent < 0 ? -diff : diff) * Math.sin(-startRad);
                        double computedY = cy + -Math.sin(-startRad) * rx + (extent < 0 ? -diff : diff) * Math.cos(-startRad);
                        double computedXEnd = cx + Math.cos(-endRad) * rx + (extent < 0 ? diff : -diff) * Math.sin(-endRad);
                        double computedYEnd = cy + -Math.sin(-endRad) * rx + (extent < 0 ? diff : -diff) * Math.cos(-endRad);
                        double[] coord = current.toScreen(cx, cy);
                        arc.put('A', new double[]{coord[0], coord[1], xAxisRotation, largeArc, sweepFlag});
                        // The marker sits at the arc's start point, the last point already stored;
                        // buildPath then expects two helper points and the end point in the next
                        // six values.
                        current.commandTypes.put(current.coords.size() - 2, arc);
                        current.addPoint(computedX, computedY);
                        current.addPoint(computedXEnd, computedYEnd);
                        current.addPoint(x, y);
                    }
                    lastX = x;
                    lastY = y;
                    break;
                }
                case 'Z':
                case 'z': {
                    lastX = startX;
                    lastY = startY;
                    // The clipper receives the polygon only at z, so a sub-path without z gives
                    // the clipper nothing.
                    double[] coords = new double[current.coords.size()];
                    for (int i = 0; i < coords.length; i++) {
                        coords[i] = current.coords.get(i);
                    }
                    if (current.scalable) {
                        current.clipper.addPolygon(coords);
                    } else {
                        // A non-scalable sub-path gets its Path now from the unoffset coordinates;
                        // only its bounding box, listed as top-left, top-right, bottom-right,
                        // bottom-left, is offset later.
                        current.path = current.buildPath(coords, false);
                        current.path.computeBounds(tmpRect, true);
                        current.clipper.addPolygon(new double[]{tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.top, tmpRect.right, tmpRect.bottom, tmpRect.left, tmpRect.bottom});
                    }
                    break;
                }
                case 'C':
                case 'c': {
                    float x1 = scanner.readFloat();
                    float y1 = scanner.readFloat();
                    float x2 = scanner.readFloat();
                    float y2 = scanner.readFloat();
                    x = scanner.readFloat();
                    y = scanner.readFloat();
                    if (command == 'c') {
                        x1 += lastX;
                        x2 += lastX;
                        x += lastX;
                        y1 += lastY;
                        y2 += lastY;
                        y += lastY;
                    }
                    Map<Character, double[]> cubic = new HashMap<>();

                    cubic.put('C', new double[]{});

                    // Keyed at the index the first control point will take; buildPath reads the
                    // previous point, both control points and the end point from there.
                    current.commandTypes.put(current.coords.size(), cubic);
                    current.addPoint(x1, y1);
                    current.addPoint(x2, y2);
                    current.addPoint(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                }
                case 'Q':
                case 'q': {
                    float x1 = scanner.readFloat();
                    float y1 = scanner.readFloat();
                    x = scanner.readFloat();
                    y = scanner.readFloat();

                    if (command == 'q') {
                        x1 += lastX;
                        x += lastX;
                        y1 += lastY;
                        y += lastY;
                    }

                    Map<Character, double[]> quad = new HashMap<>();

                    quad.put('Q', new double[]{});

                    // Keyed at the control point's index; buildPath reads that pair and the end
                    // pair after it.
                    current.commandTypes.put(current.coords.size(), quad);
                    current.addPoint(x1, y1);
                    current.addPoint(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                }
                default:
                    // An unknown letter is logged and one more character is skipped so parsing can
                    // go on.
                    Log.w("Parser-SVG", "Invalid command: " + command);
                    scanner.advance();
                    break;
            }
            scanner.skipSeparators();
        }
    }

    public void updateGeometry() {
        // Parsing again rebuilds every sub-path from the string, so Paths fitted by earlier calls
        // are replaced.
        if (viewHeight != EditorGlobals.activeConfig.height || viewWidth != EditorGlobals.activeConfig.width || viewHeight == 0) {
            parsePathData();
        }

        int pathIndex = -1;
        // Only the first sub-path records segments, so the list describes the base outline alone.
        segments.clear();
        RectF target;

        for (SubPath subPath : subPaths) {
            double[] pathPoints;
            pathIndex++;
            // The first sub-path is offset by the negated border offset and later ones by
            // blendDirection times it; only the first polygon of the clipper's result is used.
            if (subPath.coords.size() > 2)
                pathPoints = subPath.clipper.offsetPolygon(pathIndex == 0 ? (double) -EditorGlobals.activeConfig.borderOffset : blendDirection * EditorGlobals.activeConfig.borderOffset, EditorGlobals.activeConfig.widthScale, EditorGlobals.activeConfig.heightScale, EditorGlobals.activeConfig.halfWidth, EditorGlobals.activeConfig.halfHeight)[0];
            else
                pathPoints = defaultPoints;

            if (subPath.scalable) {
                subPath.path = subPath.buildPath(pathPoints, pathIndex == 0);

            } else {
                // Elements 0,1 and 4,5 of the offset box are read as opposite corners. The stored
                // Path is transformed in place, so each call fits the result of the previous one.
                target = new RectF((float) pathPoints[0], (float) pathPoints[1], (float) pathPoints[4], (float) pathPoints[5]);
                subPath.path.computeBounds(tmpRect, true);
                Matrix matrix = new Matrix();
                matrix.setRectToRect(tmpRect, target, Matrix.ScaleToFit.CENTER);
                subPath.path.transform(matrix);
            }
        }
    }

    public void drawTo(Canvas canvas, Paint paint) {
        drawWithMatrix(canvas, paint, null);
    }

    public void drawWithMatrix(Canvas canvas, Paint paint, Matrix matrix) {

        // Region operations are only used when the canvas is not hardware accelerated.
        if (canvas.isHardwareAccelerated()) {
            drawHardware(canvas, paint, matrix);
        } else {
            drawSoftware(canvas, paint, matrix);
        }
    }

    /**
     * The first sub-path uses the paint's own mode; later ones blend with everything already on
     * the canvas, not just the first sub-path. With a matrix, a copy is transformed so the stored
     * Path stays unchanged.
     */
    public void drawHardware(Canvas canvas, Paint paint, Matrix matrix) {
        Xfermode xfermodeTmp = paint.getXfermode();

        for (int i = 0; i < subPaths.size(); i++) {
            Path path = subPaths.get(i).path;
            if (i > 0)
                paint.setXfermode(new PorterDuffXfermode(blendMode));
            if (matrix == null) {
                canvas.drawPath(path, paint);
            } else {
                Path transform = new Path();
                path.transform(matrix, transform);
                canvas.drawPath(transform, paint);
            }
        }
        paint.setXfermode(xfermodeTmp);
    }

    /**
     * Sub-paths are combined by Region operations before a single draw: DIFFERENCE for any mode
     * except DST_IN, which uses INTERSECT. Regions hold integer rectangles, so the combined
     * outline follows pixel edges.
     */
    public void drawSoftware(Canvas canvas, Paint paint, Matrix matrix) {
        Xfermode xfermode = paint.getXfermode();
        Path path;

        Region first, second;
        Path result = null;
        // Serves as the clip for setPath, so any part outside the configured bounds is dropped.
        Region union = new Region(0, 0, EditorGlobals.activeConfig.width, EditorGlobals.activeConfig.height);
        Region.Op op;
        for (int i = 0; i < subPaths.size(); i++) {
            path = subPaths.get(i).path;
            if (matrix != null) {
                Path transform = new Path();
                path.transform(matrix, transform);
                path = transform;
            }

            if (i > 0) {
                if (!blendMode.equals(PorterDuff.Mode.DST_IN))
                    op = Region.Op.DIFFERENCE;
                else
                    op = Region.Op.INTERSECT;
                first = new Region();
                first.setPath(result, union);
                second = new Region();
                second.setPath(path, union);
                first.op(second, op);
                result = first.getBoundaryPath();
            } else {
                result = path;
            }
        }
        canvas.drawPath(result, paint);

        paint.setXfermode(xfermode);
    }

    /**
     * Every sub-path is copied and transformed by the matrix. Under DST_OUT later sub-paths erase
     * the canvas directly; otherwise each is painted into a fresh target-sized buffer with the
     * caller's mode, then composited over the target rectangle with DST_IN.
     */
    public void drawLayered(Canvas canvas, Paint fill, Paint border, Rect target, Matrix matrix) {
        Xfermode xfermodeTmp = fill.getXfermode();

        for (int i = 0; i < subPaths.size(); i++) {
            Path path = subPaths.get(i).path;
            Path pathMat = new Path(path);
            pathMat.transform(matrix);
            if (i == 0) {
                canvas.drawPath(pathMat, fill);
                if (border != null) {
                    canvas.drawPath(pathMat, border);
                }
            } else {
                if (blendMode.equals(PorterDuff.Mode.DST_OUT)) {
                    fill.setXfermode(new PorterDuffXfermode(blendMode));
                    canvas.drawPath(pathMat, fill);
                    if (border != null)
                        canvas.drawPath(pathMat, border);
                } else {
                    Bitmap buffer = Bitmap.createBitmap(target.width(), target.height(), Bitmap.Config.ARGB_8888);
                    Canvas temp = new Canvas(buffer);
                    // The buffer is filled with the caller's mode, not the blend mode left by an
                    // earlier sub-path.
                    fill.setXfermode(xfermodeTmp);
                    temp.drawPath(pathMat, fill);
                    if (border != null)
                        temp.drawPath(pathMat, border);
                    fill.setXfermode(new PorterDuffXfermode(blendMode));
                    canvas.drawBitmap(buffer, target, target, fill);
                }
            }
        }

        // Restores the caller's mode, since the loop leaves the blend mode set on the fill paint.
        fill.setXfermode(xfermodeTmp);
    }

    /**
     * Strokes every sub-path, then draws the combined filled shape into the mask and composites it
     * with DST_IN over the configured bounds. Anything on the canvas outside the shape, including
     * the stroke's outer half, becomes transparent.
     */
    public void drawOutline(Canvas canvas, int color, int stroke) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setColor(color);
        p.setStrokeWidth(stroke);
        p.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < subPaths.size(); i++) {
            Path path = subPaths.get(i).path;
            canvas.drawPath(path, p);
        }

        Rect bounds = new Rect(0, 0, EditorGlobals.activeConfig.width, EditorGlobals.activeConfig.height);
        // Clears the mask left by the previous call before drawing the shape again.
        maskBitmap.eraseColor(Color.TRANSPARENT);
        Canvas maskCanvas = new Canvas(maskBitmap);
        p.setStyle(Paint.Style.FILL);
        // A canvas wrapping a bitmap is not hardware accelerated, so the mask is built by the
        // Region-based software path.
        drawWithMatrix(maskCanvas, p, null);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        p.setStyle(Paint.Style.FILL);

        canvas.drawBitmap(maskBitmap, bounds, bounds, p);
    }

    /**
     * Used for processing touch events - checks if part of this path was touched
     *
     * @param point of touch
     * @return true if path was touched
     */
    public boolean containsPoint(Point point) {
        boolean result = true;
        // Renders the shape at a tenth of the view size: a 1000x1500 view gives a 100x150 bitmap,
        // and touch (420,730) is tested at pixel (42,73). Any non-transparent pixel counts as a
        // hit.
        RectF target = new RectF(0, 0, viewWidth / 10, viewHeight / 10);

        Bitmap map = Bitmap.createBitmap((int) target.width(), (int) target.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(map);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        Matrix matrix = new Matrix();

        tmpRect.set(0, 0, viewWidth, viewHeight);
        matrix.setRectToRect(tmpRect, target, Matrix.ScaleToFit.CENTER);
        drawWithMatrix(canvas, paint, matrix);
        int x = (int) (point.x * (target.width() / viewWidth));
        int y = (int) (point.y * (target.height() / viewHeight));

        // Touches outside the view are misses and never reach getPixel, which would throw for
        // them.
        if (x >= 0 && y >= 0 && x < map.getWidth() && y < map.getHeight()) {
            if (map.getPixel(x, y) == 0) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public RectF getBounds() {
        // Only the first, base sub-path is measured; sub-paths cut out of it are ignored.
        Path basePath = subPaths.get(0).path;
        if (basePath != null) {
            basePath.computeBounds(tmpRect, true);
        } else {
            // With no Path yet, the rectangle is inverted (for an 800x600 view, left 800 and right
            // 0) so it reads as empty.
            tmpRect.left = viewWidth;
            tmpRect.right = 0;
            tmpRect.top = viewHeight;
            tmpRect.bottom = 0;
        }
        return tmpRect;
    }

    public Path getFirstPath() {
        // May return null for a scalable shape until updateGeometry has run.
        return subPaths.get(0).path;
    }

    /**
     * Converts SVG endpoint arc parameters to centre form by rotating the half chord into the
     * ellipse frame, enlarging too-small radii, choosing the centre side from the two flags, and
     * returning centre x, centre y, start angle and sweep in degrees.
     */
    private float[] computeArcCenter(float lastX, float lastY, float x, float y, float rx, float ry, float xAxisRotation, int largeArc, int sweepFlag) {

        rx = Math.abs(rx);
        ry = Math.abs(ry);
        float theta = (float) Math.PI * xAxisRotation / 180.0f;
        float sinTheta = (float) Math.sin(theta);
        float cosTheta = (float) Math.cos(theta);

        float xt = (lastX - x) / 2;
        float yt = (lastY - y) / 2;
        float x1 = cosTheta * xt + sinTheta * yt;
        float y1 = xt * -sinTheta + yt * cosTheta;

        float x1_sq = x1 * x1;
        float y1_sq = y1 * y1;

        float rx_sq = rx * rx;
        float ry_sq = ry * ry;
        float radiiCheck = x1_sq / rx_sq + y1_sq / ry_sq;
        // The 0.1% margin also enlarges radii that are just barely large enough, which keeps the
        // square-root argument below from turning negative through float rounding.
        radiiCheck *= 1.001f;

        if (radiiCheck > 1) {
            float radiiScale = (float) Math.sqrt(radiiCheck);
            rx *= radiiScale;
            ry *= radiiScale;
            rx_sq = rx * rx;
            ry_sq = ry * ry;
        }

        float sign = (largeArc == sweepFlag) ? -1f : 1f;
        float coef = sign * (float) Math.sqrt(((rx_sq * ry_sq) - (rx_sq * y1_sq) - (ry_sq * x1_sq)) / ((ry_sq * x1_sq) + (rx_sq * y1_sq)));
        float cx1 = coef * rx * y1 / ry;
        float cy1 = -coef * ry * x1 / rx;

        float sx2 = (lastX + x) / 2.0f;
        float sy2 = (lastY + y) / 2.0f;
        float cx = sx2 + (cosTheta * cx1 - sinTheta * cy1);
        float cy = sy2 + (sinTheta * cx1 + cosTheta * cy1);

        float ux = (x1 - cx1) / rx;
        float uy = (y1 - cy1) / ry;
        float vx = (-x1 - cx1) / rx;
        float vy = (-y1 - cy1) / ry;

        float startAngle = angleBetween(1, 0, ux, uy);
        float sweepAngle = angleBetween(ux, uy, vx, vy);

        // The sweep's sign follows sweepFlag: a computed 90 with flag 0 becomes -270, and -90 with
        // flag 1 becomes 270.
        if (sweepFlag == 0 && sweepAngle > 0) {
            sweepAngle -= 360;
        } else if (sweepFlag != 0 && sweepAngle < 0) {
            sweepAngle += 360;
        }

        return new float[]{cx, cy, startAngle, sweepAngle};
    }

    private float angleBetween(float x1, float y1, float x2, float y2) {
        // With the arguments as given, vectors (1,0) and (0,1) give 90 - 0 = 90 degrees; Java's %
        // keeps the sign, so results stay strictly between -360 and 360.
        return (float) Math.toDegrees(Math.atan2(x1, y1) - Math.atan2(x2, y2)) % 360;
    }

    private class SubPath {
        private Path path;
        private Clipper clipper = new Clipper();

        /**
         * Maps a coordinate index to a one-entry map of command letter ('A', 'C', 'Q' or 'R') and
         * its extra data; unmarked indices are line vertices. buildPath reads the same indices in
         * the clipper's output.
         */
        private Map<Integer, Map<Character, double[]>> commandTypes = new HashMap<>();
        private List<Double> coords = new LinkedList<>();
        private boolean hasOrigin = false;
        private double[] origin = new double[]{0d, 0d};
        private double scale;
        /**
         * Set to false for indices in unscaledIndices; decides whether the Path is built from the
         * offset polygon or fitted into its box.
         */
        private boolean scalable = true;

        void addPoint(double x, double y) {
            double[] coord = toScreen(x, y);
            coords.add(coord[0]);
            coords.add(coord[1]);
        }

        /**
         * Without an origin, each axis is stretched separately and truncated: in an 800x1200 view,
         * (500,250) becomes (400,300). With an origin, both axes use the same scale and are
         * rounded.
         */
        double[] toScreen(double x, double y) {
            double[] result;
            if (hasOrigin) {
                result = new double[]{(int) Math.round((origin[0] + x) * scale),
                        (int) Math.round((origin[1] + y) * scale)};
            } else {
                result = new double[]{(int) (viewWidth * x / 1000.0), (int) (viewHeight * y / 1000.0)};
            }
            return result;
        }

        /**
         * For an 800x1200 view and point (500,500): ratioScale 1.25, origin becomes (0,250) and
         * scale 0.8, so (500,500) maps to (400,600), the point's stretched position, while the
         * rest of the shape scales by 0.8 around it.
         */
        void setOriginAndScale(double[] origin) {
            float ratioScale = 1000.0f / Math.min(viewWidth, viewHeight);
            float wc = viewWidth * ratioScale;
            float hc = ratioScale * viewHeight;
            double x = origin[0] * wc;
            double y = hc * origin[1];

            this.origin[0] = x / 1000.0 - origin[0];
            this.origin[1] = y / 1000.0 - origin[1];
            scale = Math.min(viewWidth / 1000.0f, viewHeight / 1000.0f);
        }

        /**
         * Walks the flat coordinates: the first pair is a moveTo, marked indices become arc,
         * cubic, quad or oval, others lineTo, and reaching the end closes back to the first point.
         * With create set it appends records such as {1,x0,y0,x1,y1}, {3,prev,c1,c2,end} or
         * {4,left,top,right,bottom}.
         */
        private Path buildPath(double[] vectors, boolean create) {
            Path path = new Path();
            int i = 0;
            while (i < vectors.length) {
                if (i == 0 && vectors.length > 1)
                    path.moveTo((float) vectors[i], (float) vectors[i + 1]);
                Map<Character, double[]> command = commandTypes.get(i);
                if (command != null) {
                    switch (command.keySet().iterator().next()) {
                        case 'A':
                            double[] ca = command.get('A');
                            float cx = (float) ca[0], cy = (float) ca[1];
                            // The radius is the distance from the stored centre to the offset
                            // start point, so the arc follows any offset applied to its start
                            // point.
                            float curRadius = (float) Math.sqrt(Math.pow(cx - vectors[i], 2) + Math.pow(cy - vectors[i + 1], 2));
                            // An arc that is the last command wraps to index 0 and ends at the
                            // sub-path's first point.
                            int nextIndex = i + 6 >= vectors.length ? 0 : i + 6;

                            float[] center = computeArcCenter((float) vectors[i], (float) vectors[i + 1], (float) vectors[nextIndex], (float) vectors[nextIndex + 1], curRadius, curRadius, (float) ca[2], (int) ca[3], (int) ca[4]);
                            tmpRect.set(center[0] - curRadius, center[1] - curRadius, center[0] + curRadius, center[1] + curRadius);
                            // arcTo joins the current point to the arc's start with a line, so the
                            // marked start vertex needs no separate lineTo.
                            path.arcTo(tmpRect, center[2], center[3]);
                            if (create)
                                segments.add(new int[]{2, (int) vectors[i], (int) vectors[i + 1], (int) vectors[nextIndex], (int) vectors[nextIndex + 1], (int) curRadius, (int) curRadius, (int) center[2], (int) center[3]});
                            i += 6;
                            break;
                        case 'C':
                            nextIndex = i + 4 >= vectors.length ? 0 : i + 4;
                            path.cubicTo((float) vectors[i], (float) vectors[i + 1], (float) vectors[i + 2], (float) vectors[i + 3], (float) vectors[nextIndex], (float) vectors[nextIndex + 1]);
                            if (create)
                                segments.add(new int[]{3, (int) vectors[i - 2], (int) vectors[i - 1], (int) vectors[i], (int) vectors[i + 1], (int) vectors[i + 2], (int) vectors[i + 3], (int) vectors[nextIndex], (int) vectors[nextIndex + 1]});
                            i += 6;
                            break;
                        case 'Q':
                            nextIndex = i + 2 >= vectors.length ? 0 : i + 2;
                            path.quadTo((float) vectors[i], (float) vectors[i + 1], (float) vectors[nextIndex], (float) vectors[nextIndex + 1]);
                            if (create)
                                segments.add(new int[]{5, (int) vectors[i - 2], (int) vectors[i - 1], (int) vectors[i], (int) vectors[i + 1], (int) vectors[nextIndex], (int) vectors[nextIndex + 1]});

                            i += 4;
                            break;
                        case 'R':
                            tmpRect.set((float) vectors[i], (float) vectors[i + 1], (float) vectors[i + 4], (float) vectors[i + 5]);
                            path.addOval(tmpRect, Path.Direction.CW);
                            if (create)
                                segments.add(new int[]{4, (int) vectors[i], (int) vectors[i + 1], (int) vectors[i + 4], (int) vectors[i + 5]});
                            // An oval replaces the whole sub-path, so building stops here without
                            // the closing line.
                            return path;
                    }
                } else {
                    if (i > 1) {
                        path.lineTo((float) vectors[i], (float) vectors[i + 1]);
                        if (create)
                            segments.add(new int[]{1, (int) vectors[i - 2], (int) vectors[i - 1], (int) vectors[i], (int) vectors[i + 1]});
                    }
                    i += 2;
                }
                // Closing only happens when the index lands exactly on the array's length.
                if (i == vectors.length) {
                    path.lineTo((float) vectors[0], (float) vectors[1]);
                    path.close();
                }
            }
            return path;
        }
    }
}
