/*
 * Tests the sticker menu opened from a two-photo collage. setUp opens the menu, keeps the gallery
 * view and its sticker grid, and lets the category drawer finish sliding open. The tests then pick
 * stickers across the drawer's two categories up to the limit of 10 and confirm with OK. They also
 * cover a tap on a placed sticker, a drag on its control button, its delete button, toggling and
 * refusal at the limit, and the two-step back button. Results are read from the top label, the
 * latest toast, EditorGlobals.activeConfig's sticker list, and the collage's centre pixel compared
 * with sticker assets.
 */
package com.lorvivia.sticker.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivia.TestSupport;
import com.lorvivia.collageeditor.EditorGlobals;
import com.lorvivia.collageeditor.MainActivity;
import com.lorvivia.socphotoeff.R;
import com.lorvivia.sticker.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/** The stickers menu and StickerFragment's selection rules. */
@RunWith(RobolectricTestRunner.class)
public class StickerGalleryTest {

    /**
     * activity, gallery and grid are set by setUp and shared by both tests.
     */
    private MainActivity activity;
    private View gallery;
    private AdapterView<?> grid;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        File folder = new File(System.getProperty("java.io.tmpdir"), "sticker-photos");
        TestSupport.addPhoto(folder, "p0", Color.RED, 300, 200, 1000);
        TestSupport.addPhoto(folder, "p1", Color.BLUE, 300, 200, 1001);
        activity = TestSupport.newCollage(2);
        activity.findViewById(R.id.bottom_menu_layout_sticker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The gallery is read from currentFragment right after the click and one looper idle.
        gallery = EditorGlobals.CollageConfig.currentFragment.getView();
        grid = (AdapterView<?>) gallery.findViewById(R.id.sticker_fragment_grid);
        // Without the slide, the drawer's open state would not yet hold when the tests check it.
        slide();
    }

    private String label() {
        // The top label holds the count, as in "10 selected".
        return ((TextView) gallery.findViewById(R.id.textViewTextTopAlert)).getText().toString();
    }

    private static void tap(View view, int action) {
        // Both events use the current uptime and fall at (10, 10) in the view's own coordinates; a
        // DOWN followed by an UP acts as one tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private int centerOf(String sticker) throws Exception {
        // The asset's centre pixel is compared with the collage's centre pixel to tell which
        // sticker lies on top.
        try (InputStream in = activity.getAssets().open("images/stickers/" + sticker + ".png")) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
    }

    private static int centerOf(View view) {
        Bitmap bitmap = TestSupport.draw(view);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The one shown button of the class named in the stickers' layer. */
    private static View button(ViewGroup layer, String name) {
        // Fails if more than one visible child has that class name; gives null if there is none.
        View button = null;
        for (int ii = 0; ii < layer.getChildCount(); ++ii) {
            View child = layer.getChildAt(ii);
            if (child.getVisibility() == View.VISIBLE && child.getClass().getSimpleName().equals(name)) {
                assertNull(button);
                button = child;
            }
        }
        return button;
    }

    /** Lets the drawer's slide run: it moves as the screen is drawn. */
    private void slide() {
        // Twenty rounds of 50 ms with a screen draw after each, about one second of slide.
        for (int ii = 0; ii < 20; ++ii) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            TestSupport.screen(activity);
        }
    }

    @Test
    public void stickersFromTwoCategoriesStandOnTheCollageAndOneIsDeleted() throws Exception {
        ListView drawer = (ListView) gallery.findViewById(R.id.sticker_fragment_drawer_list);
        // The drawer opens by itself, listing the categories.
        assertTrue(((DrawerLayout) gallery.findViewById(R.id.sticker_fragment_drawer)).isDrawerOpen(drawer));
        // Two categories are listed; row 1 is diamonds.
        assertEquals(2, drawer.getAdapter().getCount());
        View row = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("diamonds", ((TextView) row.findViewById(R.id.text_view)).getText().toString());

        // 6 stickers from the first category, then 5 from diamonds, make 11 taps. The eleventh is
        // refused with a toast, so the fifth diamond is not added.
        for (int ii = 0; ii < 6; ++ii) {
            TestSupport.tapItem(grid, ii);
        }
        TestSupport.tapItem(drawer, 1);
        for (int ii = 0; ii < 5; ++ii) {
            TestSupport.tapItem(grid, ii);
        }
        assertEquals("You can select up to 10 stickers", ShadowToast.getTextOfLatestToast());
        assertEquals("10 selected", label());
        gallery.findViewById(R.id.imageButtonTextTopOk).performClick();
        // After OK, settle lets the menu close and the stickers be placed before they are read.
        TestSupport.settle();

        List<StickerView> stickers = EditorGlobals.activeConfig.getStickers();
        assertEquals(10, stickers.size());
        assertNull(EditorGlobals.CollageConfig.currentFragment);
        // The last one picked, the fourth diamond, lies on top in the middle of the collage.
        assertEquals(centerOf("02.diamonds/sticker_4"), centerOf(EditorGlobals.activeConfig.collageView));

        // A tap on it shows its buttons; its delete button takes it away.
        StickerView top = stickers.get(9);
        // stickers.get(9), the last in the list, is taken as the one on top.
        tap(top, MotionEvent.ACTION_DOWN);
        tap(top, MotionEvent.ACTION_UP);
        ViewGroup layer = EditorGlobals.activeConfig.canvasLayout;
        View delete = button(layer, "DeleteButton");
        // Its control button, dragged a quarter turn round the sticker's centre, turns it with the finger.
        View control = button(layer, "ControlButton");
        // The sticker's centre uses its size, and the control button's centre uses its
        // layout-param size; both are in the layer's coordinates.
        float cx = top.getX() + top.getWidth() / 2f, cy = top.getY() + top.getHeight() / 2f;
        float fx = control.getX() + control.getLayoutParams().width / 2f, fy = control.getY() + control.getLayoutParams().height / 2f;
        float scale = top.getScaleX();
        long down = SystemClock.uptimeMillis();
        // Step 0 sends DOWN at the button's centre. Steps 1 to 9 send MOVEs rotated by 10° each
        // about the sticker's centre, ending at 90°. Each point is converted to the button's local
        // coordinates.
        for (int step = 0; step <= 9; ++step) {
            double angle = Math.toRadians(10 * step);
            float x = (float) (cx + (fx - cx) * Math.cos(angle) - (fy - cy) * Math.sin(angle));
            float y = (float) (cy + (fx - cx) * Math.sin(angle) + (fy - cy) * Math.cos(angle));
            control.dispatchTouchEvent(MotionEvent.obtain(down, down, step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    x - control.getX(), y - control.getY(), 0));
        }
        // The finger keeps its distance from the centre, so the sticker turns about 90° while its
        // scale stays within 0.01.
        assertEquals(90, top.getRotation(), 2);
        assertEquals(scale, top.getScaleX(), 0.01);
        tap(delete, MotionEvent.ACTION_DOWN);
        tap(delete, MotionEvent.ACTION_UP);
        // Delete removes the sticker from the list and detaches both it and its delete button from
        // the layer.
        assertEquals(9, EditorGlobals.activeConfig.getStickers().size());
        assertNull(top.getParent());
        assertNull(delete.getParent());
        // The third diamond, picked just before, is now on top in the middle.
        assertEquals(centerOf("02.diamonds/sticker_3"), centerOf(EditorGlobals.activeConfig.collageView));
    }

    @Test
    public void selectionTogglesHoldsTheLimitAndBackDropsIt() throws Exception {
        // Child 2 of the first category is clicked twice through the adapter view, toggling its
        // mark from visible to invisible.
        View cell = grid.getChildAt(2);
        View mark = cell.findViewById(R.id.sticker_fragment_cell_selected);
        grid.performItemClick(cell, 2, 2);
        assertEquals("1 selected", label());
        assertEquals(View.VISIBLE, mark.getVisibility());
        grid.performItemClick(cell, 2, 2);
        assertEquals("0 selected", label());
        assertEquals(View.INVISIBLE, mark.getVisibility());

        // 6 from the first category plus 4 diamonds reach exactly 10.
        for (int ii = 0; ii < 6; ++ii) {
            TestSupport.tapItem(grid, ii);
        }
        ListView drawer = (ListView) gallery.findViewById(R.id.sticker_fragment_drawer_list);
        TestSupport.tapItem(drawer, 1);
        for (int ii = 0; ii < 4; ++ii) {
            TestSupport.tapItem(grid, ii);
        }
        assertEquals("10 selected", label());
        // At the limit an unselect still works, and then one more may be picked.
        TestSupport.tapItem(grid, 0);
        // Diamond 0 is already selected, so the tap unselects it even at the limit; diamond 5 is
        // new and fills the freed place.
        assertEquals("9 selected", label());
        TestSupport.tapItem(grid, 5);
        assertEquals("10 selected", label());

        // Back: with the drawer shut it opens the drawer; with the drawer open it drops the
        // selection and leaves the menu with nothing added.
        DrawerLayout drawers = (DrawerLayout) gallery.findViewById(R.id.sticker_fragment_drawer);
        // Picking a drawer row closed the drawer, so the first back opens it, and the menu is
        // still shown.
        slide();
        assertFalse(drawers.isDrawerOpen(Gravity.LEFT));
        gallery.findViewById(R.id.button_top_back).performClick();
        slide();
        assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
        assertNotNull(EditorGlobals.CollageConfig.currentFragment);
        gallery.findViewById(R.id.button_top_back).performClick();
        // The second back, with the drawer open, closes the menu; no stickers reach the collage.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(EditorGlobals.CollageConfig.currentFragment);
        assertEquals(0, EditorGlobals.activeConfig.getStickers().size());
    }
}
