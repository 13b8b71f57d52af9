/*
 * Robolectric tests of MainActivity, driven through its views. Each test adds three one-colour
 * photos, starts the editor and, through TestSupport.pick, chooses them in the picker. Results are
 * read from EditorGlobals.activeConfig, which the editor updates as fragments open and close, and
 * from colours sampled in drawn views. Because the editor loads images and templates in the
 * background, tests wait with TestSupport.until or idle the main looper before reading state.
 */
package com.lorvivia.collageeditor;

import static com.lorvivia.TestSupport.until;
import static com.lorvivia.TestSupport.assertColor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvivia.TestSupport;
import com.lorvivia.collageeditor.geometry.Edge;
import com.lorvivia.collageeditor.grid.GridView2;
import com.lorvivia.collageeditor.path.TemplateView;
import com.lorvivia.collageeditor.picker.CameraHost;
import com.lorvivia.socphotoeff.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;

/** The collage screen, MainActivity: new collage, grid, ratio, save and back. */
@RunWith(RobolectricTestRunner.class)
public class CollageTest {

    /**
     * Indexed by age: photo ii gets dateAdded 1000 + ii, so blue is the newest and the picker
     * lists it first.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        // RateActivity.enabled is static and can be turned off during a test, as rateDialogButtons
        // shows, so each test switches it back on.
        RateActivity.enabled = true;
    }

    /** Three one-colour photos (red oldest, blue newest), the editor started by intent. */
    private MainActivity start(Intent intent) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
        for (int ii = 0; ii < COLORS.length; ++ii) {
            TestSupport.addPhoto(folder, "p" + ii, COLORS[ii], 300, 200, 1000 + ii);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        TestSupport.settle();
        return activity;
    }

    private MainActivity collage() throws Exception {
        MainActivity activity = start(null);
        TestSupport.pick(activity, 3);
        // The picked images reach the editor asynchronously; layoutPath is set once a template has
        // been chosen for them.
        until(() -> EditorGlobals.activeConfig.layoutPath != null);
        return activity;
    }


    /** The button showing text in view's tree. */
    private static Button button(View view, String text) {
        // contentEquals compares against the CharSequence that a Button holds.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // Depth first: each child's search either returns a button or throws, and a throw moves on
        // to the next sibling; only when every child fails does this level throw.
        for (int ii = 0; view instanceof ViewGroup && ii < ((ViewGroup) view).getChildCount(); ++ii) {
            try {
                return button(((ViewGroup) view).getChildAt(ii), text);
            } catch (AssertionError notThere) {
                // the next child
            }
        }
        // A view with no matching button, leaf or group, throws, which tells the caller to look
        // elsewhere.
        throw new AssertionError(text);
    }

    @Test
    public void newCollagePicksUpToNineIntoTheGridOfThatCount() throws Exception {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().visible().get();
        button(home.getWindow().getDecorView(), "Collage").performClick();
        // The intent the Collage button fired starts the editor, as on a device.
        MainActivity activity = start(shadowOf(home).getNextStartedActivity());
        assertTrue(EditorGlobals.activeConfig.currentFragment instanceof CameraHost);
        View picker = EditorGlobals.activeConfig.currentFragment.getView();
        // The picker opened from the start screen allows up to nine images.
        assertEquals("0 / 9", ((TextView) picker.findViewById(R.id.picker_count)).getText().toString());

        TestSupport.pick(activity, 3);
        until(() -> EditorGlobals.activeConfig.layoutPath != null);

        assertNull(EditorGlobals.activeConfig.currentFragment);
        // Three images select the three-cell grid 3a.
        assertEquals("grids/collageunfixed/3a.svg", EditorGlobals.activeConfig.layoutPath);
        GridView2 grid = (GridView2) EditorGlobals.activeConfig.collageView;
        assertEquals(3, grid.getImageListSize());
        // Newest first: blue, green, red from left to right.
        Bitmap shown = TestSupport.draw(grid);
        // Each third's centre is sampled: column ii should show COLORS[2 - ii], the newest photo
        // first.
        int third = shown.getWidth() / 3;
        for (int ii = 0; ii < 3; ++ii) {
            assertColor(COLORS[2 - ii], shown.getPixel(third * ii + third / 2, shown.getHeight() / 2));
        }
    }

    @Test
    public void gridMenuPreviewsChoosesATemplateAndDragsABorder() throws Exception {
        MainActivity activity = collage();
        activity.findViewById(R.id.bottom_menu_layout_grid).performClick();
        RecyclerView previews = (RecyclerView) activity.findViewById(R.id.image_recycler_view);
        // Previews appear asynchronously, so the test waits until a child exists for every item.
        until(() -> previews.getAdapter() != null && previews.getChildCount() == previews.getAdapter().getItemCount());
        // 3a, 3b and the shaped "rounded": the templates of three cells, the grids first.
        assertEquals(3, previews.getAdapter().getItemCount());
        // Previews are cached as PNG files under the app's files folder, one for each template.
        File rendered = new File(activity.getFilesDir(), "images/grids_p/collagefixed/rounded.svg.png");
        Bitmap preview = BitmapFactory.decodeFile(rendered.getPath());
        // A corner pixel that differs from an inner one shows the shaped preview was really drawn.
        assertNotEquals(preview.getPixel(2, 2), preview.getPixel(60, 120));

        // The knob on the border between the first two columns, dragged 30 px right.
        GridView2 grid = (GridView2) EditorGlobals.activeConfig.collageView;
        Edge border = grid.handles.get(0);
        View knob = border.knob;
        // The first handle's knob must be visible for the drag to reach it.
        assertEquals(View.VISIBLE, knob.getVisibility());
        float x = knob.getLeft() + knob.getWidth() / 2f;
        float y = knob.getTop() + knob.getHeight() / 2f;
        // 15 px right of the border, inside the second cell, which shows green before the drag.
        int probe = (int) (border.weight * grid.getWidth()) + 15;
        assertColor(Color.GREEN, TestSupport.draw(grid).getPixel(probe, grid.getHeight() / 2));
        long now = SystemClock.uptimeMillis();
        // Down, move and up at the knob's centre, 10 ms apart and sharing one down time, make a
        // single drag.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + 30, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + 30, y, 0));
        // Idling lets the view apply the move before it is drawn again.
        shadowOf(Looper.getMainLooper()).idle();
        // With the border 30 px further right, the same pixel now falls inside the first cell,
        // which is blue.
        assertColor(Color.BLUE, TestSupport.draw(grid).getPixel(probe, grid.getHeight() / 2));

        previews.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TemplateView template = (TemplateView) EditorGlobals.activeConfig.collageView;
        assertEquals("grids/collagefixed/rounded.svg", EditorGlobals.activeConfig.layoutPath);
        // The new template keeps all three images.
        assertEquals(3, template.getImageListSize());
        Bitmap shown = TestSupport.draw(template);
        // Near the corner, outside the rounded shape, the background shows white.
        assertColor(Color.WHITE, shown.getPixel(12, 12));
        // Blue fills the left cell; green and red share the right half, top and bottom.
        assertColor(Color.BLUE, shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2));
        assertColor(Color.GREEN, shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 4));
        assertColor(Color.RED, shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() * 3 / 4));

        // Opened again, the menu offers the previews made the first time.
        activity.findViewById(R.id.button_top_back).performClick();
        activity.findViewById(R.id.bottom_menu_layout_grid).performClick();
        RecyclerView again = (RecyclerView) activity.findViewById(R.id.image_recycler_view);
        // No wait this time: the reopened menu has all its items at once.
        assertEquals(3, again.getAdapter().getItemCount());
    }

    @Test
    public void cancellingTheFirstPickLeavesTheEditor() throws Exception {
        MainActivity activity = start(null);
        // Cancel on the first picker delivers empty lists, and with no images the editor finishes.
        EditorGlobals.activeConfig.currentFragment.getView().findViewById(R.id.picker_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratioButtonResizesTheCanvas() throws Exception {
        MainActivity activity = collage();
        activity.findViewById(R.id.bottom_menu_layout_ratio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.ratio_buttons_layout);
        assertEquals(10, buttons.getChildCount());
        // Buttons a twelfth of the screen's height on their longer side, in their own ratio.
        int size = activity.getResources().getDisplayMetrics().heightPixels / 12;
        ViewGroup.LayoutParams wide = button(buttons, "16:9").getLayoutParams();
        ViewGroup.LayoutParams tall = button(buttons, "4:5").getLayoutParams();
        assertArrayEquals(new int[]{size, size * 9 / 16, size * 4 / 5, size},
                new int[]{wide.width, wide.height, tall.width, tall.height});

        // squareSize is the canvas side; each ratio keeps the longer side at it and shortens the
        // other.
        int side = EditorGlobals.activeConfig.squareSize;
        button(buttons, "16:9").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View canvas = EditorGlobals.activeConfig.collageView;
        // For 16:9 the width stays at side and the height becomes side * 9 / 16, e.g. 1080 and
        // 607.
        assertEquals(side, canvas.getWidth());
        assertEquals(side * 9 / 16, canvas.getHeight());
        assertEquals(side * 9 / 16, EditorGlobals.activeConfig.canvasLayout.getHeight());
        button(buttons, "2:3").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 2:3 is taller than wide, so the height stays at side and the width shrinks.
        assertEquals(side * 2 / 3, canvas.getWidth());
        assertEquals(side, canvas.getHeight());
    }

    @Test
    public void saveWritesAJpegShowsItAndAsksForARatingOnce() throws Exception {
        MainActivity activity = collage();
        ViewGroup topBar = (ViewGroup) activity.findViewById(R.id.top_bar);
        button(topBar, "Save").performClick();
        // Saving runs asynchronously; the result fragment appears once it has finished.
        until(() -> EditorGlobals.activeConfig.currentFragment instanceof MainActivity.CollageResultFragment);

        Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns.MIME_TYPE + "=?", new String[]{"image/jpeg"}, null);
        assertTrue(row.moveToFirst());
        File saved = new File(row.getString(0));
        row.close();
        assertEquals("PhotoCollage", saved.getParentFile().getName());
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(2, in.read(head));
        }
        // 0xFF 0xD8 begins every JPEG, so the file holds JPEG data whatever its name.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        // The output is 1024 pixels on a side; the outer columns are sampled at a sixth of the
        // width, the centres of the first and third cells.
        assertEquals(1024, jpeg.getWidth());
        assertEquals(1024, jpeg.getHeight());
        assertColor(Color.BLUE, jpeg.getPixel(jpeg.getWidth() / 6, jpeg.getHeight() / 2));
        assertColor(Color.RED, jpeg.getPixel(jpeg.getWidth() * 5 / 6, jpeg.getHeight() / 2));

        View result = EditorGlobals.activeConfig.currentFragment.getView();
        Bitmap shown = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.image_saved_image)).getDrawable()).getBitmap();
        // The result screen shows the collage, whose centre lies in the middle, green cell.
        assertColor(Color.GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());

        // "Later" closes the dialog for this run: the next save asks no more.
        RateActivity dialog = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        button(dialog.getWindow().getDecorView(), "Later").performClick();
        assertTrue(dialog.isFinishing());
        // Later stores no doHide, unlike Rate now and No, so only this run is spared.
        assertFalse(dialog.getSharedPreferences("rate_activity.prefs", 0).getBoolean("doHide", false));
        result.findViewById(R.id.button_top_back).performClick();
        assertNull(EditorGlobals.activeConfig.currentFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.fragments_layout).getVisibility());
        button(topBar, "Save").performClick();
        until(() -> EditorGlobals.activeConfig.currentFragment instanceof MainActivity.CollageResultFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Home on the result screen leaves the editor altogether.
        EditorGlobals.activeConfig.currentFragment.getView().findViewById(R.id.button_top_home).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateDialogButtons() throws Exception {
        RateActivity dialog = Robolectric.buildActivity(RateActivity.class).setup().get();
        button(dialog.getWindow().getDecorView(), "Rate now").performClick();
        assertTrue(dialog.isFinishing());
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorvivia.socphotoeff", store.getDataString());
        // Rate now also stores doHide, so the dialog is not offered again.
        assertTrue(dialog.getSharedPreferences("rate_activity.prefs", 0).getBoolean("doHide", false));

        // "No" stores the same wish without going to the store; a stored wish starts no dialog.
        RateActivity.enabled = true;
        // The preferences are cleared so the wish stored in the first part does not block this
        // dialog.
        dialog.getSharedPreferences("rate_activity.prefs", 0).edit().clear().commit();
        dialog = Robolectric.buildActivity(RateActivity.class).setup().get();
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(dialog).getNextStartedActivity());
        assertTrue(dialog.getSharedPreferences("rate_activity.prefs", 0).getBoolean("doHide", false));
        RateActivity.enabled = true;
        // With doHide stored, showRateDialog starts nothing and turns enabled off.
        RateActivity.showRateDialog(dialog);
        assertNull(shadowOf(dialog).getNextStartedActivity());
        assertFalse(RateActivity.enabled);

        // With no store app, "Rate now" just closes the dialog.
        shadowOf(dialog.getApplication()).checkActivities(true);
        dialog = Robolectric.buildActivity(RateActivity.class).setup().get();
        button(dialog.getWindow().getDecorView(), "Rate now").performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void backClosesTheMenuThenAsksBeforeLeaving() throws Exception {
        MainActivity activity = collage();
        activity.findViewById(R.id.bottom_menu_layout_ratio).performClick();
        assertNotNull(EditorGlobals.activeConfig.currentFragment);
        // The first Back closes the open menu and shows no quit dialog.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(EditorGlobals.activeConfig.currentFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.fragments_layout).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        // The second Back, with no menu open, asks before leaving.
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(quit.isShowing());
        assertFalse(activity.isFinishing());
        // Back again shows the dialog anew, and its positive button finishes the activity.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
