/*
 * Tests the SVG path reader and the offsetting behind the collage's shaped cells. setUp and the
 * canvas helper set the active config's size and line thickness and then call updateScale; the
 * order matters, because borderOffset and the scales are derived from the first two. The path
 * helper builds an SvgPath from path data alone and calls updateGeometry, which must run before
 * getBounds or containsPoint are used. The tests cover PathScanner's number splitting and flags,
 * absolute and relative commands, curves and arcs, and full circles on wide canvases. They also
 * cover compositing of sub-paths and Clipper offsets with scaling about the canvas centre.
 */
package com.lorvivia.collageeditor.path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lorvivia.TestSupport;
import com.lorvivia.collageeditor.EditorGlobals;
import com.lorvivia.collageeditor.utils.Clipper;
import com.lorvivia.collageeditor.utils.PathScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SVG path data parsing (PathScanner, SvgPath) and the native offset library behind Clipper. */
@RunWith(RobolectricTestRunner.class)
public class PathRulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        // A 1000 square with no line makes path coordinates come out unchanged, so bounds can be
        // checked directly against the path data.
        canvas(1000, 1000, 0);
    }

    private static void canvas(int width, int height, float thickness) {
        EditorGlobals.activeConfig.setCanvasSize(width, height);
        EditorGlobals.activeConfig.lineThickness = thickness;
        EditorGlobals.activeConfig.updateScale();
    }

    private static SvgPath path(String data) {
        // Only path data is given; the other three arguments are null, unlike the window case
        // below.
        SvgPath path = new SvgPath(data, null, null, null);
        path.updateGeometry();
        return path;
    }

    /**
     * Bounds are compared within 1 px.
     */
    private static void assertBounds(float left, float top, float right, float bottom, SvgPath path) {
        RectF bounds = path.getBounds();
        assertEquals(left, bounds.left, 1);
        assertEquals(top, bounds.top, 1);
        assertEquals(right, bounds.right, 1);
        assertEquals(bottom, bounds.bottom, 1);
    }

    private static boolean contains(SvgPath path, int x, int y) {
        return path.containsPoint(new Point(x, y));
    }

    @Test
    public void scannerSplitsPackedNumbersAndReadsFlags() {
        // A sign or a second decimal point starts a new number: 10-5.5.5 reads as 10, −5.5, .5.
        // Exponents in either case are read, and a leading + is accepted. The final 01 is two
        // flags of one digit each, with no separator.
        PathScanner scanner = new PathScanner("10-5.5.5 1e2,-2.5E-1+3 01", 0);
        float[] expected = {10, -5.5f, .5f, 100, -0.25f, 3};
        for (float value : expected) {
            assertEquals(value, scanner.readFloat(), 1e-6);
        }
        assertEquals(0, scanner.readFlag());
        assertEquals(1, scanner.readFlag());
    }

    @Test
    public void curvesAndRelativeCommandsGiveTheirShapes() {
        // a moveto's extra pairs are linetos, relative ones too
        assertBounds(100, 100, 300, 300, path("m100 100 200 0 l0 200 -200 0 z"));
        // A bare coordinate list after an absolute M also gives the same 100..300 square.
        assertBounds(100, 100, 300, 300, path("M100 100 300 100 300 300 100 300 Z"));

        // each curve bulges right from x 500: a cubic to x 875, a quad to 750, a half circle to 1000
        String[][] shapes = {
                {"M0 0 L500 0 C1000 0 1000 1000 500 1000 L0 1000 Z", "M0 0 L500 0 c500 0 500 1000 0 1000 L0 1000 Z"},
                {"M0 0 L500 0 Q1000 500 500 1000 L0 1000 Z", "M0 0 L500 0 q500 500 0 1000 L0 1000 Z"},
                {"M0 0 L500 0 A500 500 0 0 1 500 1000 L0 1000 Z", "M0 0 L500 0 a500 500 0 01 0 1000 L0 1000 Z"}};
        // The cubic's middle point is at x 0.125 × 500 + 0.375 × 1000 + 0.375 × 1000 + 0.125 × 500
        // = 875, and the quad's is at 0.25 × 500 + 0.5 × 1000 + 0.25 × 500 = 750. The half circle
        // has centre (500, 500) and radius 500, so (950, 100) lies about 602 away and is outside.
        int[][] inside = {{850, 500}, {700, 500}, {950, 500}};
        int[][] outside = {{900, 500}, {800, 500}, {950, 100}};
        for (int ii = 0; ii < shapes.length; ii++) {
            for (String data : shapes[ii]) {
                SvgPath shape = path(data);
                assertTrue(data, contains(shape, inside[ii][0], inside[ii][1]));
                assertFalse(data, contains(shape, outside[ii][0], outside[ii][1]));
                assertTrue(data, contains(shape, 250, 500));
            }
        }
    }

    @Test
    public void fullCircleBecomesRoundOval() {
        // The end point is one unit below the start, relative, or equal to the start; all three
        // give the same full circle of radius 300.
        for (String data : new String[]{"M200 500 A300 300 0 1 1 200 501 Z", "m200 500 a300 300 0 1 1 0 1 z", "M200 500 A300 300 0 1 1 200 500 Z"}) {
            SvgPath circle = path(data);
            assertBounds(200, 201, 800, 801, circle);
            assertTrue(contains(circle, 500, 500));
            assertFalse(contains(circle, 250, 250));
        }
        // on a wide canvas the radius follows the shorter side, so the circle stays round
        canvas(2000, 1000, 0);
        // The centre's x of 500 scales to 1000 while the radius stays 300, giving 700 to 1300.
        assertBounds(700, 201, 1300, 801, path("M200 500 A300 300 0 1 1 200 501 Z"));

        // a template's hole: the second sub-path, kept round and unoffset, is cut out of the first
        canvas(1000, 1000, 0.02f);
        // Built with a line thickness, so the outer square is offset while the round hole keeps
        // its size.
        SvgPath window = new SvgPath("M0 0 L1000 0 L1000 1000 L0 1000 Z M200 500 A300 300 0 1 1 200 501 Z", "1", "DST_OUT", "1");
        window.updateGeometry();
        assertEquals(2, window.getSubPathCount());
        assertTrue(contains(window, 100, 100));
        assertFalse(contains(window, 500, 500));

        // DST_IN keeps what every later sub-path covers: two overlapping halves leave their middle band
        SvgPath band = new SvgPath("M0 0 L1000 0 L1000 1000 L0 1000 Z M0 0 L600 0 L600 1000 L0 1000 Z M400 0 L1000 0 L1000 1000 L400 1000 Z", null, "DST_IN", null);
        // The band is what both halves cover: x 400 to 600, inside the full square. x 300 and 700
        // each lie in only one half.
        band.updateGeometry();
        Bitmap drawn = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        Paint fill = new Paint();
        fill.setColor(Color.BLACK);
        band.drawLayered(new Canvas(drawn), fill, null, new Rect(0, 0, 1000, 1000), new Matrix());
        assertEquals(0, Color.alpha(drawn.getPixel(300, 500)));
        assertEquals(255, Color.alpha(drawn.getPixel(500, 500)));
        assertEquals(0, Color.alpha(drawn.getPixel(700, 500)));

        // before the canvas has a size, paths are laid out on the 1000 unit design square
        canvas(1000, 1000, 0);
        // Only the size goes to zero, without updateScale, so the scales stay those of the 1000
        // square with no line.
        EditorGlobals.activeConfig.setCanvasSize(0, 0);
        assertBounds(200, 201, 800, 801, path("M200 500 A300 300 0 1 1 200 501 Z"));
    }

    @Test
    public void offsetShrinksEvenlyAndScalesAboutTheCentre() {
        // thickness 0.1 on 1000: stroke 60, scale 0.88, borderOffset 68; an edge at 0 ends at 119.84
        canvas(1000, 1000, 0.1f);
        // Offset and scales come from canvas(1000, 1000, 0.1), in that order.
        EditorGlobals.CollageConfig config = EditorGlobals.activeConfig;
        assertEquals(68, config.borderOffset);
        // An outer edge at 0 moves in by 68 to lie 432 from the centre, then scales by 0.88
        // towards it: 500 − 380.16 = 119.84. The shared edge at 500 moves in to 68 from the
        // centre: 500 − 59.84 = 440.16.
        double edge = 500 - 432 * 0.88, inner = 500 - 68 * 0.88;
        // two cells side by side, the left one clockwise with a closing point, the right one
        // anticlockwise: the same count and order back, and a gap as wide as the outer border
        Clipper left = new Clipper();
        // The repeated closing point is kept, giving ten values back, while the right cell below
        // gives eight. Output starts at the same vertex as the input.
        left.addPolygon(new double[]{0, 0, 500, 0, 500, 1000, 0, 1000, 0, 0});
        assertArrayEquals(new double[]{edge, edge, inner, edge, inner, 1000 - edge, edge, 1000 - edge, edge, edge},
                left.offsetPolygon(-config.borderOffset, config.widthScale, config.heightScale, config.halfWidth, config.halfHeight)[0], 1e-6);
        Clipper right = new Clipper();
        right.addPolygon(new double[]{500, 0, 500, 1000, 1000, 1000, 1000, 0});
        double[] points = right.offsetPolygon(-config.borderOffset, config.widthScale, config.heightScale, config.halfWidth, config.halfHeight)[0];
        assertArrayEquals(new double[]{1000 - inner, edge, 1000 - inner, 1000 - edge, 1000 - edge, 1000 - edge, 1000 - edge, edge}, points, 1e-6);
        // The gap between the two cells, 2 × (500 − 440.16) = 119.68, matches the outer border to
        // within 1 px.
        assertEquals(edge, points[0] - inner, 1);

        // a grown polygon, unscaled
        Clipper grown = new Clipper();
        grown.addPolygon(new double[]{100, 100, 200, 100, 200, 200, 100, 200});
        // A positive distance grows by 10 on every side; scales of 1 about (0, 0) leave the points
        // otherwise unchanged.
        assertArrayEquals(new double[]{90, 90, 210, 90, 210, 210, 90, 210}, grown.offsetPolygon(10, 1, 1, 0, 0)[0], 1e-6);

        // rounded corners follow the shrunk and scaled edges
        assertBounds(120, 120, 880, 880, path("M100 0 L900 0 A100 100 0 0 1 1000 100 L1000 900 A100 100 0 0 1 900 1000 "
                + "L100 1000 A100 100 0 0 1 0 900 L0 100 A100 100 0 0 1 100 0 Z"));
    }
}
