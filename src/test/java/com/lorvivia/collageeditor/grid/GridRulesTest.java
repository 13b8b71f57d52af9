/*
 * Tests the grid layout rules of Layout and GridView2. The rules covered are: how Layout.fits
 * turns edge positions and line thickness into cell margins; how CollageConfig.updateScale derives
 * the border offset and per-axis scales; how GridView2 builds cells and merged border handles from
 * an SVG; and how a knob drag moves a border. The grid helper sets the active config to a
 * 1000x1000 canvas with no line before loading, so each cell's RelativeLayout margins equal its
 * path's box. The box helper reads those margins back, and the touch helper feeds synthetic events
 * to a handle's knob.
 */
package com.lorvivia.collageeditor.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.lorvivia.TestSupport;
import com.lorvivia.collageeditor.EditorGlobals;
import com.lorvivia.collageeditor.geometry.Edge;
import com.lorvivia.collageeditor.geometry.Layout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The grid's rules: a cell's fit, the scale of the lines, cells and shared borders from the SVG. */
@RunWith(RobolectricTestRunner.class)
public class GridRulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    /** A grid of the named layout on a 1000x1000 canvas with no lines, so margins are the path's box. */
    private static GridView2 grid(String name) {
        // Set before loading, because the cells' margins are computed from the canvas size and
        // line thickness at that point.
        EditorGlobals.activeConfig.setCanvasSize(1000, 1000);
        EditorGlobals.activeConfig.lineThickness = 0;
        GridView2 grid = new GridView2(RuntimeEnvironment.getApplication());
        grid.loadAssetImages(RuntimeEnvironment.getApplication().getAssets(), "grids/collageunfixed/" + name + ".svg");
        return grid;
    }

    private static int[] box(GridView2 grid, int cell) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) grid.getImageView(cell).getLayoutParams();
        // Margins are returned as left, top, right, bottom, the order the expected arrays use.
        return new int[]{params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin};
    }

    private static void touch(Edge handle, int action, float x, float y) {
        // Coordinates are in the knob view's own frame, with down time and event time both 0.
        handle.knob.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Edge kinds decide the margin: a canvas edge gets the full border, and an inner edge gets
     * half a line. The asserted numbers work out as a line of thickness × 200 on these canvases.
     */
    @Test
    public void fitsGivesEachBorderItsMarginAndRefusesTooNarrowCells() {
        Layout cell = new Layout();
        cell.topEdge = new Edge.Outset(0.5f);
        cell.bottomEdge = new Edge.Outset(0.75f);
        cell.leftEdge = new Edge.Inset(0.25f);
        cell.rightEdge = Edge.END;
        // The comment's example: 200x100 with 0.1 gives a canvas border 20, an inner edge half.
        assertTrue(cell.fits(200, 100, 0.1f));
        // Top: Outset 0.5 of height 100 is 50, plus half of the 20 line gives 60. Bottom: 100 − 75
        // + 10 = 35. Left: Inset 0.25 of width 200 is 50, plus 10 gives 60. Right, the canvas end,
        // gets the whole 20.
        assertEquals(60, cell.topMargin, 1e-4);
        assertEquals(35, cell.bottomMargin, 1e-4);
        assertEquals(60, cell.leftMargin, 1e-4);
        assertEquals(20, cell.rightMargin, 1e-4);
        cell.topEdge = new Edge.Outset(0);
        cell.fits(200, 100, 0.1f);
        // An Outset at 0 still counts as an inner edge, so it gets half a line (10) rather than
        // the canvas border.
        assertEquals(10, cell.topMargin, 1e-4);

        // Between inner edges at 0.25 and 0.75 of 200 a margin of 100 leaves exactly nothing.
        cell.topEdge = Edge.ORIGIN;
        // Margins are 50 + 50 = 100 on the left and 200 − 150 + 50 = 100 on the right, so a zero
        // width still fits, while 0.51 makes it negative.
        cell.bottomEdge = Edge.FULL;
        cell.rightEdge = new Edge.Inset(0.75f);
        assertTrue(cell.fits(200, 200, 0.5f));
        assertFalse(cell.fits(200, 200, 0.51f));
        cell.leftEdge = Edge.START;
        cell.rightEdge = Edge.END;
        // Canvas borders of 0.3 × 200 = 60 on each side need 120, more than the width of 100.
        assertFalse(cell.fits(100, 200, 0.3f));
    }

    @Test
    public void updateScaleShrinksCellsByTheLine() {
        EditorGlobals.CollageConfig config = new EditorGlobals.CollageConfig();
        config.lineThickness = 0.02f;
        config.setCanvasSize(1000, 1000);
        config.updateScale();
        // On 1000 × 1000, cellScale is 1 − 2 × 12 / 1000 = 0.976.
        assertEquals(12, config.borderOffset);
        assertEquals(0.976, config.cellScale, 1e-9);
        // The shorter side sets the line and the scale: 500 gives 6, and 1 - 12 / 500.
        config.setCanvasSize(1000, 500);
        config.updateScale();
        // Each axis scale is 1 minus twice the offset over that side: 1 − 12 / 1000 = 0.988 and 1
        // − 12 / 500 = 0.976. cellScale takes the smaller.
        assertEquals(0.988, config.widthScale, 1e-9);
        assertEquals(0.976, config.heightScale, 1e-9);
        assertEquals(0.976, config.cellScale, 1e-9);
        assertEquals(6, config.borderOffset);
        // A zero canvas gives offset 0, with no division failure.
        config.setCanvasSize(0, 0);
        config.updateScale();
        assertEquals(0, config.borderOffset);
    }

    @Test
    public void cellsComeFromThePathsAndNeighboursShareOneBorder() {
        // Checks that SVG paths become cell boxes and that a line shared by several cells becomes
        // one handle, which moves all of them.
        GridView2 grid = grid("5a");
        assertEquals(5, grid.getImageListSize());
        assertArrayEquals(new int[]{0, 0, 500, 500}, box(grid, 0));
        // Cell 3 is the bottom row's middle third: 333 px margins on both sides, starting at y
        // 500.
        assertArrayEquals(new int[]{333, 500, 333, 0}, box(grid, 3));
        // Five copies of the middle line become one; the upper and two lower columns' lines stay.
        assertEquals(4, grid.handles.size());
        Edge middle = null;
        // Every handle must have a knob. The loop keeps the last Outset it sees, taken to be the
        // shared middle line.
        for (Edge handle : grid.handles) {
            assertNotNull(handle.knob);
            if (handle instanceof Edge.Outset) {
                middle = handle;
            }
        }
        middle.weight = 0.75f;
        // Setting the thickness again makes the grid lay its cells out from the changed weight.
        grid.setLineThickness(0);
        assertEquals(250, box(grid, 1)[3]);
        assertEquals(750, box(grid, 2)[1]);
        assertEquals(750, box(grid, 4)[1]);
        assertEquals(0, grid.findImageIndex(new Point(250, 250)));
        // A point exactly on the upper cells' shared border at x 500 is in no cell.
        assertEquals(-1, grid.findImageIndex(new Point(500, 250)));
        assertEquals(4, grid.findImageIndex(new Point(800, 800)));
    }

    @Test
    public void aKnobDragFollowsTheFingerAndIsUndoneWhereACellWouldNotFit() {
        GridView2 grid = grid("2b");
        // The canvas is resized after loading; the drag and the boxes below use its 500 px height.
        EditorGlobals.activeConfig.setCanvasSize(1000, 500);
        Edge border = grid.handles.get(0);
        touch(border, MotionEvent.ACTION_DOWN, 50, 0);
        // 300 px up would put the line above the canvas.
        touch(border, MotionEvent.ACTION_MOVE, 50, -300);
        // The refused move leaves the weight at 0.5 instead of clamping it.
        assertEquals(0.5f, border.weight, 1e-6);
        // A horizontal line follows the finger's height, measured against the canvas height.
        touch(border, MotionEvent.ACTION_MOVE, 60, -175);
        touch(border, MotionEvent.ACTION_UP, 60, -175);
        assertEquals(0.75f, border.weight, 1e-6);
        // Cell 1's top margin is 0.75 × 500 = 375.
        assertArrayEquals(new int[]{0, 375, 0, 0}, box(grid, 1));
    }
}
