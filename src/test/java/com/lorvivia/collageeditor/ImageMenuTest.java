/*
 * Drives the collage editor's per-cell image menu under Robolectric: each test writes photos to a
 * cache folder, starts a collage with a set number of cells, then taps cells, clicks menu buttons
 * and reads pixels from a fresh drawing of the grid. Touches go through the activity's
 * dispatchTouchEvent at window coordinates, so the grid's own hit testing chooses the cell. The
 * helpers grid, cell, click and shown all read EditorGlobals.activeConfig, so they work only after
 * start has returned and a layout path is set. Each test begins from TestSupport.freshDevice.
 */
package com.lorvivia.collageeditor;

import static com.lorvivia.TestSupport.until;
import static com.lorvivia.TestSupport.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.lorvivia.TestSupport;
import com.lorvivia.collageeditor.grid.GridView2;
import com.lorvivia.collageeditor.picker.CameraHost;
import com.lorvivia.socphotoeff.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The image menu: a tapped cell's image replaced, edited, deleted, swapped, transformed, panned. */
@RunWith(RobolectricTestRunner.class)
public class ImageMenuTest {

    /**
     * Every helper that adds pictures uses this one folder under the app's cache directory,
     * including the file that quadrantCell overwrites.
     */
    private final File photos = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
    /**
     * Set by start, and touch dispatches through it, so it must be assigned before any tap or
     * drag.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    /** Red (oldest), green and blue photos picked: the cells show blue, green, red. */
    private Uri[] threeCells() throws Exception {
        // The last addPhoto argument orders the photos: red at 1000 is oldest and blue at 1002
        // newest. A newest-first fill gives cells blue, green, red, while uris stays in red,
        // green, blue order.
        Uri[] uris = new Uri[3];
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int ii = 0; ii < 3; ++ii) {
            uris[ii] = TestSupport.addPhoto(photos, "p" + ii, colors[ii], 300, 200, 1000 + ii);
        }
        start(3);
        return uris;
    }

    /** One square photo of red, green / blue, yellow quadrants with a white centre: one cell. */
    private void quadrantCell() throws Exception {
        // The photo is registered as plain white, then its q.jpg file is replaced below with the
        // quadrant drawing, so the cell loads the drawn pixels.
        TestSupport.addPhoto(photos, "q", Color.WHITE, 200, 200, 1000);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int ii = 0; ii < 4; ++ii) {
            paint.setColor(colors[ii]);
            // Index ii maps to column ii % 2 and row ii / 2. For example, ii=0 puts red at 0,0 to
            // 100,100, ii=1 puts green top right, ii=2 puts blue bottom left and ii=3 puts yellow
            // bottom right.
            canvas.drawRect(ii % 2 * 100, ii / 2 * 100, ii % 2 * 100 + 100, ii / 2 * 100 + 100, paint);
        }
        paint.setColor(Color.WHITE);
        // A 40 px white square centred on 100,100 lets the zoom checks tell the centre from the
        // quadrants.
        canvas.drawRect(80, 80, 120, 120, paint);
        write(bitmap, new File(photos, "q.jpg"));
        start(1);
    }

    private void start(int count) throws Exception {
        activity = TestSupport.newCollage(count);
        // Waits until the collage has chosen a layout, because cells and grid() can only be used
        // once layoutPath is set.
        until(() -> EditorGlobals.activeConfig.layoutPath != null);
    }

    private static void write(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static GridView2 grid() {
        return (GridView2) EditorGlobals.activeConfig.collageView;
    }

    private static View cell(int index) {
        return grid().getImageView(index);
    }

    /** A touch at x, y of the collage, given to the activity as the window gets it. */
    private void touch(int action, float x, float y, long down) {
        int[] at = new int[2];
        grid().getLocationInWindow(at);
        // The event is shifted by the grid's window offset because dispatchTouchEvent takes window
        // coordinates, while x and y are relative to the collage. Every event of one gesture
        // shares the same down time.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0));
        // Idling the main looper runs whatever the touch posted before the next event or
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int index) {
        // Centre of the cell in grid coordinates: its left and top plus half its width and height.
        float x = cell(index).getLeft() + cell(index).getWidth() / 2f, y = cell(index).getTop() + cell(index).getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        touch(MotionEvent.ACTION_UP, x, y, down);
    }

    /** A finger laid on the middle of cell 0 and moved by dx, dy. */
    private void drag(float dx, float dy) {
        float x = cell(0).getLeft() + cell(0).getWidth() / 2f, y = cell(0).getTop() + cell(0).getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        // The move is split into two halves, so the gesture has an intermediate move event before
        // the final position.
        touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, down);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy, down);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy, down);
    }

    private static void click(int id, int times) {
        for (int ii = 0; ii < times; ++ii) {
            // The button is looked up in the current fragment's view on every click, so the menu
            // must be open. The times argument repeats stepwise controls such as zoom or
            // one-degree rotation.
            EditorGlobals.activeConfig.currentFragment.getView().findViewById(id).performClick();
        }
        // 100 ms of main-looper time lets delayed work from the clicks run before pixels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The colour the collage shows at dx, dy from the middle of cell index. */
    private static int shown(int index, int dx, int dy) {
        // Draws the whole grid anew on each call and samples one pixel; dx and dy are pixel
        // offsets from the cell's centre.
        return TestSupport.draw(grid()).getPixel(cell(index).getLeft() + cell(index).getWidth() / 2 + dx,
                cell(index).getTop() + cell(index).getHeight() / 2 + dy);
    }


    @Test
    public void tappedCellOpensTheMenuAndTakesAPickedOrEditedImage() throws Exception {
        Uri[] uris = threeCells();
        tap(1);
        assertTrue(EditorGlobals.activeConfig.currentFragment instanceof ImageMenuFragment);

        // Replace: the picker opens inside the menu and shows the newest photo first.
        TestSupport.addPhoto(photos, "new", Color.YELLOW, 300, 200, 2000);
        click(R.id.image_button_image_library, 1);
        TestSupport.pick(activity, 1);
        // No CameraHost is left among the menu's child fragments, so the picker has closed after
        // the pick.
        assertTrue(EditorGlobals.activeConfig.currentFragment.getChildFragmentManager().getFragments().stream()
                .noneMatch(fragment -> fragment instanceof CameraHost));
        assertColor(Color.BLUE, shown(0, 0, 0));
        assertColor(Color.YELLOW, shown(1, 0, 0));
        assertColor(Color.RED, shown(2, 0, 0));
        // With the picker gone, Back closes the menu.
        activity.onBackPressed();
        assertNull(EditorGlobals.activeConfig.currentFragment);

        // Edit: the photo editor gets the cell's photo; its answer shows in the cell.
        tap(2);
        click(R.id.image_button_image_filter, 1);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdobeImageIntent.ACTION_EDIT, editor.getAction());
        // Cell 2 holds the red photo, which is uris[0], so the editor is handed that cell's source
        // URI.
        assertEquals(uris[0], editor.getData());
        Uri output = editor.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap edited = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        edited.eraseColor(Color.MAGENTA);
        // Writes a magenta picture at the output path the editor intent named, then answers with
        // that path and bitmap-changed set.
        write(edited, new File(output.getPath()));
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_STREAM, output).putExtra("bitmap-changed", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertColor(Color.MAGENTA, shown(2, 0, 0));
        // Cell 1 keeps the yellow image from the replace step, so the edit changed only cell 2.
        assertColor(Color.YELLOW, shown(1, 0, 0));
    }

    @Test
    public void swapExchangesTwoCellsAndDeleteRebuildsTheGrid() throws Exception {
        threeCells();
        tap(0);
        click(R.id.image_button_image_swap, 1);
        assertEquals(activity.getString(R.string.select_second_image), ShadowToast.getTextOfLatestToast());
        // The same cell swaps nothing but ends the swap: the next tap selects cell 2.
        tap(0);
        tap(2);
        assertColor(Color.BLUE, shown(0, 0, 0));
        // With cell 2 selected, swap followed by a tap on cell 0 exchanges them: cell 0 takes red
        // back and cell 2 takes blue.
        click(R.id.image_button_image_swap, 1);
        tap(0);
        assertColor(Color.RED, shown(0, 0, 0));
        assertColor(Color.GREEN, shown(1, 0, 0));
        assertColor(Color.BLUE, shown(2, 0, 0));

        tap(1);
        // The click is not followed by idling, so the size check below sees the state right after
        // delete.
        EditorGlobals.activeConfig.currentFragment.getView().findViewById(R.id.image_button_image_delete).performClick();
        // The cells left pair with their shapes at once, before the grid for two is found.
        assertEquals(2, grid().getImageListSize());
        // Waits for the two-cell layout; the delete also leaves no menu fragment open.
        until(() -> "grids/collageunfixed/2a.svg".equals(EditorGlobals.activeConfig.layoutPath));
        assertNull(EditorGlobals.activeConfig.currentFragment);
        assertEquals(2, grid().getImageListSize());
        // Removing green from the middle leaves red and then blue, in their old order.
        assertColor(Color.RED, shown(0, 0, 0));
        assertColor(Color.BLUE, shown(1, 0, 0));
    }

    @Test
    public void zoomFlipAndRotateTurnTheCellsImage() throws Exception {
        quadrantCell();
        tap(0);
        // A quarter of the cell width lands well inside a quadrant. The sample 30 px right and
        // down is yellow until zooming in lets the white centre reach it.
        int quarter = cell(0).getWidth() / 4;
        assertColor(Color.RED, shown(0, -quarter, -quarter));
        assertColor(Color.YELLOW, shown(0, 30, 30));
        click(R.id.image_button_image_zoom_in, 5);
        // Five zoom-in steps enlarge the white square over the 30,30 sample; five steps out bring
        // yellow back.
        assertColor(Color.WHITE, shown(0, 30, 30));
        click(R.id.image_button_image_zoom_out, 5);
        assertColor(Color.YELLOW, shown(0, 30, 30));

        click(R.id.image_button_image_flip_horiz, 1);
        // A horizontal flip swaps the columns, putting green top left; the vertical flip then
        // swaps the rows, bringing yellow there.
        assertColor(Color.GREEN, shown(0, -quarter, -quarter));
        click(R.id.image_button_image_flip_vert, 1);
        assertColor(Color.YELLOW, shown(0, -quarter, -quarter));
        // Now yellow, blue / green, red: a quarter turn clockwise brings green to the top left.
        click(R.id.image_button_image_rotate90_cw, 1);
        assertColor(Color.GREEN, shown(0, -quarter, -quarter));
        assertColor(Color.YELLOW, shown(0, quarter, -quarter));
        // 45 degrees clockwise in 1 degree steps takes the top left colour to the top middle,
        // then 90 counter-clockwise takes it to the left middle.
        click(R.id.image_button_image_rotate_cw, 45);
        // The sample sits 10 px inside the top edge, at the horizontal middle.
        assertColor(Color.GREEN, shown(0, 0, -2 * quarter + 10));
        // Turned by 45 degrees, the image grows to cover the cell's corners.
        assertColor(Color.RED, shown(0, -2 * quarter + 10, -2 * quarter + 40));
        click(R.id.image_button_image_rotate_ccw, 90);
        // After the counter-clockwise steps, the sample 10 px inside the left edge at mid height
        // shows green.
        assertColor(Color.GREEN, shown(0, -2 * quarter + 10, 0));
    }

    @Test
    public void dragPansTheZoomedImageButNotOutOfItsCell() throws Exception {
        quadrantCell();
        tap(0);
        // Snapshot at the cover scale, compared later to show that a pan or a full zoom-out leaves
        // the drawing unchanged.
        Bitmap fitted = TestSupport.draw(grid());
        // At the cover scale there is nothing to pan.
        drag(40, 40);
        assertTrue(fitted.sameAs(TestSupport.draw(grid())));

        click(R.id.image_button_image_zoom_in, 5);
        // When zoomed in, 10 px right of centre near the top is green. A 20 px drag right moves
        // the image, so the point now shows what was at -10, which is red.
        assertColor(Color.GREEN, shown(0, 10, -50));
        drag(20, 0);
        assertColor(Color.RED, shown(0, 10, -50));

        // The zoomed image (361 px in a 283 px cell) stops with its corner on the cell's corner.
        drag(1000, 1000);
        assertColor(Color.RED, shown(0, 29, -50));
        assertColor(Color.GREEN, shown(0, 49, -50));
        assertColor(Color.RED, shown(0, -50, 29));
        assertColor(Color.BLUE, shown(0, -50, 49));
        // Dragging the other way clamps at the opposite corner, with the boundaries 39 px left of
        // and above centre.
        drag(-2000, -2000);
        assertColor(Color.BLUE, shown(0, -49, 50));
        assertColor(Color.YELLOW, shown(0, -29, 50));
        assertColor(Color.GREEN, shown(0, 50, -49));
        assertColor(Color.YELLOW, shown(0, 50, -29));

        // Zoom stops at the cover scale going out and at 100 going in.
        click(R.id.image_button_image_zoom_out, 10);
        // Ten steps out stop at the cover scale, so the drawing matches the first snapshot
        // exactly.
        assertTrue(fitted.sameAs(TestSupport.draw(grid())));
        click(R.id.image_button_image_zoom_in, 100);
        // One hundred steps in end at a scale of 100, which is the upper limit.
        assertEquals(100f, grid().getImageView(0).getScale(), 0.01f);
    }
}
