/*
 * Drives the collage editor's shape, background and frame menus the way a user would, then draws
 * the collage to a bitmap and checks pixel colours. Each test starts from setUp's three-photo
 * collage. The open helper taps a bottom-menu button and returns whatever
 * EditorGlobals.CollageConfig.currentFragment then holds. The slider and tap helpers reach into
 * that fragment's view. Slider values land in EditorGlobals.activeConfig, which the last test
 * reads back directly. The collage helper must be used for every check, because it idles the main
 * looper so that redraws posted by a slider or tap have run before the bitmap is taken.
 */
package com.lorvivia.collageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.lorvivia.TestSupport;
import com.lorvivia.collageeditor.path.ImageShape;
import com.lorvivia.collageeditor.path.TemplateView;
import com.lorvivia.socphotoeff.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The shape, background and frame menus, and the menus' slider mappings. */
@RunWith(RobolectricTestRunner.class)
public class StyleMenusTest {
    /**
     * Set by setUp before every test and used by open, which finds the bottom-menu buttons through
     * it.
     */
    private MainActivity activity;

    /** A collage of three photos (blue, green, red from left), as the picker builds it. */
    @Before
    public void setUp() throws Exception {
        // Runs before the photos are added, so they go into the device state that newCollage then
        // picks from.
        TestSupport.freshDevice();
        File dir = new File(System.getProperty("java.io.tmpdir"), "stylephotos");
        // p0 is red and p2 blue, while the class comment puts blue at the left, so the collage
        // lays the three photos out in reverse order.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            TestSupport.addPhoto(dir, "p" + i, colors[i], 300, 200, 1000 + i);
        }
        activity = TestSupport.newCollage(3);
    }

    /**
     * Idles the main looper first; without that, work posted by a slider or list tap may not have
     * reached the view, and the bitmap would show the old state.
     */
    private Bitmap collage() {
        shadowOf(Looper.getMainLooper()).idle();
        return TestSupport.draw(EditorGlobals.activeConfig.collageView);
    }

    /** Taps a bottom menu button and returns the menu it opened. */
    private <T> T open(int button) throws Exception {
        // The click alone is not enough: settle lets the menu fragment be attached before
        // currentFragment is read.
        activity.findViewById(button).performClick();
        TestSupport.settle();
        // The caller's declared type picks T, so asking for the wrong menu type fails with a
        // ClassCastException at the caller's assignment, not here.
        @SuppressWarnings("unchecked")
        T menu = (T) EditorGlobals.CollageConfig.currentFragment;
        return menu;
    }

    /**
     * Used for sliders the menu does not expose as fields; they are looked up by id in the
     * fragment's own view.
     */
    private static SeekBar slider(Object menu, int id) {
        return (SeekBar) ((android.support.v4.app.Fragment) menu).getView().findViewById(id);
    }

    /** Taps the item at position in a menu's horizontal list. */
    private static void tap(Object menu, int listId, int position) {
        // The looper is idled before getChildAt so the list has laid out its children; position is
        // an index among the laid-out child views.
        RecyclerView list = (RecyclerView) ((android.support.v4.app.Fragment) menu).getView().findViewById(listId);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(position).performClick();
    }

    /**
     * Alpha is ignored, and each channel must differ by less than 12. For example, 0xfff5f5f5 is
     * near white, since every channel is 10 off.
     */
    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 12 && Math.abs(Color.green(pixel) - Color.green(color)) < 12
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 12;
    }

    /**
     * Border, corner, outer shadow, shadow colour and inner shadow are applied in turn, each
     * checked at fixed pixels of the left (blue) cell. x 12 lies in the outer border, x 22 just
     * inside the cell, and (22, 22) near the cell's top-left corner.
     */
    @Test
    public void shapeMenuSlidersAndShadowColourChangeTheCollage() throws Exception {
        Bitmap before = collage();
        int mid = before.getHeight() / 2;
        // With no border yet, x 12 on the middle row is still inside the blue photo.
        assertTrue(near(before.getPixel(12, mid), Color.BLUE));
        ShapeMenuFragment shape = open(R.id.bottom_menu_layout_shape);

        shape.borderSeekBar.setProgress(60);
        Bitmap border = collage();
        // Border progress 60 pushes the cell's edge past x 12 but not past x 22, so both the band
        // and the cell edge show up on the same row.
        assertTrue(near(border.getPixel(12, mid), Color.WHITE));
        assertTrue(near(border.getPixel(22, mid), Color.BLUE));
        assertTrue(near(border.getPixel(22, 22), Color.BLUE));

        shape.cornerSeekBar.setProgress(100);
        // Full corner radius rounds off the cell's top-left corner, so (22, 22), which was blue a
        // moment ago, becomes background.
        assertTrue(near(collage().getPixel(22, 22), Color.WHITE));

        shape.shadowExtSeekBar.setProgress(100);
        int shadow = collage().getPixel(12, mid);
        // An outer shadow turns the border pixel grey: equal red and green, and darker than white.
        assertTrue(Color.red(shadow) < 200 && Color.red(shadow) == Color.green(shadow));

        shape.getView().findViewById(R.id.color_picker).performClick();
        tap(shape, R.id.color_recycler_view, 3);
        shadow = collage().getPixel(12, mid);
        // After the fourth swatch is picked, the shadow's red channel exceeds its green by more
        // than 40, so the shadow now takes the picked colour.
        assertTrue(Color.red(shadow) > Color.green(shadow) + 40);

        // The inner shadow turns the outer one off and softens the cells' edges.
        slider(shape, R.id.sliderbar_shadow_int).setProgress(20);
        // x 22 is no longer plain blue because of the softened edge, while x 52 lies far enough in
        // to be untouched.
        Bitmap inner = collage();
        assertTrue(near(inner.getPixel(12, mid), Color.WHITE));
        assertFalse(near(inner.getPixel(22, mid), Color.BLUE));
        assertTrue(near(inner.getPixel(52, mid), Color.BLUE));
    }

    /** Outer border and the gap between cells along row y, as [border, gap]. */
    private static int[] borders(Bitmap bitmap, int y) {
        // Scans right from x 0. The first white run is the outer border, the following non-white
        // run is the cell, and the next white run is the gap. For example, a 20 px border, a cell
        // up to x 300 and a 20 px gap give [20, 20]. The row must start in white and contain a
        // cell and then a gap; otherwise getPixel runs off the bitmap and throws.
        int x = 0;
        while (near(bitmap.getPixel(x, y), Color.WHITE)) x++;
        int border = x;
        while (!near(bitmap.getPixel(x, y), Color.WHITE)) x++;
        int start = x;
        while (near(bitmap.getPixel(x, y), Color.WHITE)) x++;
        return new int[]{border, x - start};
    }

    /**
     * Loads a shaped template and checks three things: the outer border and the inner gap stay
     * equal, the border scales linearly with the slider, and rounded corners never reach into the
     * border band.
     */
    @Test
    public void borderSliderSetsEvenBordersOnShapedTemplate() throws Exception {
        // As the grid menu does for a shaped template: a blue cell left, green and red right.
        activity.loadLayout("grids/collagefixed/rounded.svg");
        // The corner slider's container is hidden for a shaped template, which the assertion below
        // checks.
        TestSupport.settle();
        assertEquals(TemplateView.class, EditorGlobals.activeConfig.collageView.getClass());
        ShapeMenuFragment shape = open(R.id.bottom_menu_layout_shape);
        assertEquals(View.GONE, shape.cornerContainer.getVisibility());

        shape.borderSeekBar.setProgress(50);
        Bitmap half = collage();
        // The row at a quarter of the size crosses the left cell and then the gap. The loop below
        // uses this width for both axes, so it relies on the drawn collage being square.
        int size = half.getWidth();
        int[] halfBorders = borders(half, size / 4);
        shape.borderSeekBar.setProgress(100);
        Bitmap full = collage();
        int[] fullBorders = borders(full, size / 4);
        assertTrue(halfBorders[0] > 10);
        assertEquals(halfBorders[0], halfBorders[1], 2);
        assertEquals(fullBorders[0], fullBorders[1], 2);
        // Doubling the progress from 50 to 100 doubles the border, within 3 px of rounding.
        assertEquals(2 * halfBorders[0], fullBorders[0], 3);
        // The rounded corners stay inside the shapes: the border band all round is background.
        for (int ii = 0; ii < size; ii++) {
            // The band checked stops 2 px short of the measured border, leaving room for
            // anti-aliased cell edges.
            for (int jj = 0; jj < fullBorders[0] - 2; jj++) {
                assertTrue(ii + "," + jj, near(full.getPixel(ii, jj), Color.WHITE) && near(full.getPixel(jj, ii), Color.WHITE)
                        && near(full.getPixel(ii, size - 1 - jj), Color.WHITE) && near(full.getPixel(size - 1 - jj, ii), Color.WHITE));
            }
        }
    }

    /**
     * Compares the template's sourceBitmap, pixel for pixel, with a reference built by drawing
     * each ImageShape alone. Overlapping shapes must therefore contribute their shadow once each,
     * and never twice.
     */
    @Test
    public void shadowOfShapedTemplateTakesEachShapeOnce() throws Exception {
        activity.loadLayout("grids/collagefixed/window.svg");
        TestSupport.settle();
        ShapeMenuFragment shape = open(R.id.bottom_menu_layout_shape);
        shape.shadowExtSeekBar.setProgress(100);
        TemplateView view = (TemplateView) EditorGlobals.activeConfig.collageView;
        // The frame with its round window and the round cell in it, each drawn alone and laid over.
        Bitmap expected = Bitmap.createBitmap(view.bounds.width(), view.bounds.height(), Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // Maps the config's canvas units onto the view's bounds, the same transform the cells are
        // drawn with.
        matrix.setRectToRect(new RectF(0, 0, EditorGlobals.activeConfig.width, EditorGlobals.activeConfig.height), new RectF(view.bounds), Matrix.ScaleToFit.FILL);
        for (ImageShape cell : view.imageDescriptions) {
            Bitmap alone = Bitmap.createBitmap(expected.getWidth(), expected.getHeight(), Bitmap.Config.ARGB_8888);
            cell.draw(new Canvas(alone), view.shadowPaint, null, view.bounds, matrix);
            // Each lone layer is composited with shadowPaint itself, so the expected image uses
            // the same blending as the view.
            new Canvas(expected).drawBitmap(alone, null, view.bounds, view.shadowPaint);
        }
        assertTrue(expected.sameAs(view.sourceBitmap));
    }

    /**
     * Checks background image tiling, the scale slider (default 50, 7.5 at 100), a colour swatch,
     * and that the colour survives a template switch.
     */
    @Test
    public void backgroundMenuSetsImageColourAndScale() throws Exception {
        Bitmap texture = BitmapFactory.decodeStream(activity.getAssets().open("images/backgrounds/checks/bg_1.png"));
        BackgroundMenuFragment background = open(R.id.bottom_menu_layout_background);
        SeekBar scale = slider(background, R.id.sliderbar_bg_scale);
        // A fresh background menu starts its scale slider in the middle.
        assertEquals(50, scale.getProgress());
        assertTrue(near(collage().getPixel(2, 2), Color.WHITE));

        // The first image, checks/bg_1, tiles the border around the cells.
        tap(background, R.id.image_recycler_view, 0);
        // Row 2 is checked at full width. Every pixel equals texture row 2 at x modulo the texture
        // width, so at progress 50 texels map one to one and the tiling starts at x 0.
        Bitmap image = collage();
        for (int x = 0; x < image.getWidth(); x++) {
            assertEquals("x " + x, texture.getPixel(x % texture.getWidth(), 2), image.getPixel(x, 2));
        }

        // Scale 7.5: texels 8 and 24 (a white and a yellow check) land at x 60 and 180.
        scale.setProgress(100);
        // At 7.5, texel 8 lands at x 8 × 7.5 = 60 and texel 24 at x 180.
        Bitmap scaled = collage();
        assertTrue(near(scaled.getPixel(60, 3), texture.getPixel(8, 0)));
        assertTrue(near(scaled.getPixel(180, 3), texture.getPixel(24, 0)));
        // The same pixel in the unscaled image did not match texel 8, so the match above comes
        // from the scale change and not from chance.
        assertFalse(near(image.getPixel(60, 3), texture.getPixel(8, 0)));

        activity.findViewById(R.id.image_view_color_picker).performClick();
        tap(background, R.id.color_recycler_view, 0);
        Bitmap colour = collage();
        // Both the top-left corner and the middle of the right edge take the swatch colour, so the
        // whole border area is filled.
        assertEquals(0xff2f70e1, colour.getPixel(2, 2));
        assertEquals(0xff2f70e1, colour.getPixel(colour.getWidth() - 3, colour.getHeight() / 2));
        // The colour stays when the grid menu switches the collage to a shaped template.
        activity.loadLayout("grids/collagefixed/rounded.svg");
        // loadLayout is not followed by settle here; the collage helper's looper idle is enough
        // for the new view to draw.
        assertEquals(0xff2f70e1, collage().getPixel(2, 2));
    }

    /**
     * A frame drawn from the frame list covers the outer edge in black while the cell beneath
     * stays blue; the no-frame button restores the white border.
     */
    @Test
    public void frameMenuShowsFrameAndNoFrameButtonRemovesIt() throws Exception {
        FrameMenuFragment frames = open(R.id.bottom_menu_layout_border);
        int mid = collage().getHeight() / 2;
        assertTrue(near(collage().getPixel(2, mid), Color.WHITE));

        tap(frames, R.id.image_recycler_view, 0);
        Bitmap framed = collage();
        assertTrue(near(framed.getPixel(2, mid), Color.BLACK));
        // mid / 2 is used only as an x value inside the left, blue cell.
        assertTrue(near(framed.getPixel(mid / 2, mid), Color.BLUE));

        activity.findViewById(R.id.image_view_default_frame).performClick();
        assertTrue(near(collage().getPixel(2, mid), Color.WHITE));
    }

    /**
     * Reads EditorGlobals.activeConfig after slider moves, to pin each slider's end values and
     * check that reopened menus show the stored values. Border 0 to 100 gives lineThickness 0 to
     * 0.1, and corner 100 gives radius 50. Outer-shadow progress 3 still gives size 0, while 40
     * gives 10. Background scale 0 to 100 gives 0.15 to 7.5.
     */
    @Test
    public void menuSlidersMapTheirEndsBothWays() throws Exception {
        EditorGlobals.CollageConfig config = EditorGlobals.activeConfig;
        ShapeMenuFragment shape = open(R.id.bottom_menu_layout_shape);
        shape.borderSeekBar.setProgress(0);
        assertEquals(0f, config.lineThickness, 1e-6);
        shape.borderSeekBar.setProgress(100);
        assertEquals(0.1f, config.lineThickness, 1e-6);
        shape.cornerSeekBar.setProgress(100);
        assertEquals(50f, config.cornerRadius, 1e-6);
        shape.shadowExtSeekBar.setProgress(3);
        assertEquals(0f, config.shadowSize, 1e-6);
        shape.shadowExtSeekBar.setProgress(40);
        assertEquals(10f, config.shadowSize, 1e-6);

        // Opened again, the menu shows the values set.
        activity.onBackPressed();
        // Back closes the menu first; reopening it must set its sliders from the config, not from
        // a previous fragment's state.
        shape = open(R.id.bottom_menu_layout_shape);
        assertEquals(100, shape.borderSeekBar.getProgress());
        assertEquals(100, shape.cornerSeekBar.getProgress());
        assertEquals(40, shape.shadowExtSeekBar.getProgress());

        SeekBar inner = slider(shape, R.id.sliderbar_shadow_int);
        // Setting the inner shadow to 100 gives innerShadowSize 25 and also zeroes the
        // outer-shadow slider and shadowSize, so the two shadows are never both on.
        inner.setProgress(100);
        assertEquals(25, config.innerShadowSize);
        assertEquals(0, shape.shadowExtSeekBar.getProgress());
        assertEquals(0f, config.shadowSize, 1e-6);
        activity.onBackPressed();
        shape = open(R.id.bottom_menu_layout_shape);
        assertEquals(100, slider(shape, R.id.sliderbar_shadow_int).getProgress());
        activity.onBackPressed();

        BackgroundMenuFragment background = open(R.id.bottom_menu_layout_background);
        SeekBar scale = slider(background, R.id.sliderbar_bg_scale);
        scale.setProgress(0);
        assertEquals(0.15f, config.collageView.getBackgroundScale(), 1e-6);
        scale.setProgress(100);
        assertEquals(7.5f, config.collageView.getBackgroundScale(), 1e-6);
        activity.onBackPressed();
        background = open(R.id.bottom_menu_layout_background);
        // Reopening does not push the slider's position back through the mapping in a way that
        // changes the scale; it is still 7.5.
        assertEquals(100, slider(background, R.id.sliderbar_bg_scale).getProgress());
        assertEquals(7.5f, config.collageView.getBackgroundScale(), 1e-6);
    }
}
