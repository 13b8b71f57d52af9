/*
 * Drives the text menu of a two-photo collage under Robolectric and checks the sticker it edits.
 * setUp adds two photos, opens a collage, taps the bottom text button and keeps the fragment that
 * is current once the UI has settled. Each test reaches a submenu through open, which taps a menu
 * item and returns the single shared container, so a reference to a submenu is only good until the
 * next open. Results are read back either from the sticker's getters or by drawing the sticker and
 * counting pixels of one exact colour. Every step settles or idles the main looper before
 * asserting, so that posted work has run.
 */
package com.lorvivia.sticker.textsticker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvivia.TestSupport;
import com.lorvivia.collageeditor.EditorGlobals;
import com.lorvivia.collageeditor.MainActivity;
import com.lorvivia.socphotoeff.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The text menu: typing, font, colour, image fill, border, shadow, the font download. */
@RunWith(RobolectricTestRunner.class)
public class TextStickerTest {

    private MainActivity activity;
    /**
     * The current fragment once the text button was tapped; the tests reach the sticker and every
     * submenu through it.
     */
    private TextMenuFragment menu;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        File folder = new File(System.getProperty("java.io.tmpdir"), "text-photos");
        TestSupport.addPhoto(folder, "p0", Color.BLUE, 300, 200, 1000);
        TestSupport.addPhoto(folder, "p1", Color.BLUE, 300, 200, 1001);
        activity = TestSupport.newCollage(2);
        activity.findViewById(R.id.bottom_menu_layout_text).performClick();
        TestSupport.settle();
        // Read only after settling; if another fragment is current at this point, the cast throws
        // and every test fails in setUp.
        menu = (TextMenuFragment) EditorGlobals.CollageConfig.currentFragment;
    }

    /** Taps an item of the text menu; gives the submenu's container. */
    private View open(int item) throws Exception {
        // The container is looked up after settling, so it holds the submenu that this tap opened,
        // not one opened earlier.
        menu.getView().findViewById(item).performClick();
        TestSupport.settle();
        return menu.getView().findViewById(R.id.text_fragment_container);
    }

    /**
     * Enters text on the keyboard page and confirms with the top OK button, the path the first
     * test takes by hand; tests that only need a sticker with text start here.
     */
    private void type(String text) throws Exception {
        View keyboard = open(R.id.text_menu_layout_keyboard);
        ((TextView) keyboard.findViewById(R.id.editText)).setText(text);
        keyboard.findViewById(R.id.button_top_ok).performClick();
        TestSupport.settle();
    }

    /**
     * getChildAt counts laid-out children, so position equals the adapter position only while the
     * list is scrolled to its start, as it is in a freshly opened submenu.
     */
    private static void tapColor(View container, int position) {
        ((RecyclerView) container.findViewById(R.id.color_recycler_view)).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts exact ARGB matches only, so blended edge pixels of a colour are missed; the tests
     * therefore ask for more than 100 rather than a fixed number.
     */
    private static int count(Bitmap bitmap, int color) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); ++y) {
            for (int x = 0; x < bitmap.getWidth(); ++x) {
                count += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Font cells sit in rows, each holding columns; the row id, then the column id inside it,
     * picks one cell of a pager page.
     */
    private static TextView fontView(View page, int row, int column) {
        return (TextView) page.findViewById(row).findViewById(column);
    }

    @Test
    public void typedTextWithFontColourFillBorderAndShadowShowsInTheSticker() throws Exception {
        // The menu opens on the keyboard page, as the new sticker has no text.
        View keyboard = menu.getView().findViewById(R.id.text_fragment_container);
        ((TextView) keyboard.findViewById(R.id.editText)).setText("Hi");
        keyboard.findViewById(R.id.button_top_ok).performClick();
        TestSupport.settle();
        TextStickerView sticker = menu.textSticker;
        // The new sticker must sit in the active canvas layout, not merely be held by the menu.
        assertSame(EditorGlobals.activeConfig.canvasLayout, sticker.getParent());
        assertEquals("Hi", sticker.getText());
        Bitmap drawn = TestSupport.draw(sticker);
        // The default text colour is white: more than 100 pure white pixels must be drawn.
        assertTrue(count(drawn, Color.WHITE) > 100);

        // Back in the keyboard throws the edit away.
        keyboard = open(R.id.text_menu_layout_keyboard);
        TextView edit = (TextView) keyboard.findViewById(R.id.editText);
        edit.setText("Bye");
        // The back key-up must be consumed before the input method sees it, which is how the
        // keyboard page learns of back.
        assertTrue(edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        TestSupport.settle();
        // The text stays Hi and the edit field is gone, so back both discards the typed text and
        // closes the keyboard page.
        assertEquals("Hi", sticker.getText());
        assertNull(menu.getView().findViewById(R.id.editText));

        View fonts = open(R.id.text_menu_layout_font);
        View page = ((ViewPager) fonts.findViewById(R.id.view_pager_font_selector)).getChildAt(0);
        TextView font = fontView(page, R.id.text_fonts_layout_0, R.id.text_font_view_1);
        // Page 0, row 0, column 1 must show this name, which pins the order of the bundled fonts.
        assertEquals("DejaVuSansMono-Oblique", font.getText().toString());
        font.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap withFont = TestSupport.draw(sticker);
        // Only a change is checked: the whole bitmap is compared with the white drawing made
        // before the font was picked.
        assertFalse(withFont.sameAs(drawn));

        View colors = open(R.id.text_menu_layout_color);
        tapColor(colors, 3);
        drawn = TestSupport.draw(sticker);
        // Colour cell 3 must paint #e5000f and leave no white at all, so the colour replaces the
        // text fill rather than adding to it.
        assertTrue(count(drawn, Color.parseColor("#e5000f")) > 100);
        assertEquals(0, count(drawn, Color.WHITE));
        // The image fill: the first background, white and yellow checks.
        colors.findViewById(R.id.drawables_show_button).performClick();
        TestSupport.settle();
        ((RecyclerView) colors.findViewById(R.id.image_recycler_view)).getChildAt(0).performClick();
        drawn = TestSupport.draw(sticker);
        // The image fill takes over from the plain colour: not one pixel of the red is left.
        assertEquals(0, count(drawn, Color.parseColor("#e5000f")));
        assertTrue(count(drawn, Color.parseColor("#ffe082")) > 100);
        assertTrue(count(drawn, Color.WHITE) > 100);

        // Border cell 1 and shadow cell 0 each must add their own colour; the image fill stays on,
        // so each count looks only for the newly added colour.
        tapColor(open(R.id.text_menu_layout_border), 1);
        assertTrue(count(TestSupport.draw(sticker), Color.parseColor("#53d76a")) > 100);
        tapColor(open(R.id.text_menu_layout_shadow), 0);
        assertTrue(count(TestSupport.draw(sticker), Color.parseColor("#2f70e1")) > 100);
    }

    @Test
    public void slidersMapToTheStickerAndBack() throws Exception {
        type("Hi");
        TextStickerView sticker = menu.textSticker;
        SeekBar scale = (SeekBar) open(R.id.text_menu_layout_color).findViewById(R.id.sliderbar_text_bg_scale);
        scale.setProgress(25);
        // Two points of the scale mapping, to within 1e-5: progress 25 gives 0.575 and progress 75
        // gives 4.25.
        assertEquals(0.575f, sticker.getTextBgScale(), 1e-5f);
        scale.setProgress(75);
        assertEquals(4.25f, sticker.getTextBgScale(), 1e-5f);

        // One dp in pixels at this device's density; the expected border and shadow sizes below
        // scale with it, so they hold at any density the runner picks.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
        SeekBar border = (SeekBar) open(R.id.text_menu_layout_border).findViewById(R.id.sliderbar_text_border_size);
        border.setProgress(50);
        // Border size is progress times 120 dp over the bar's maximum, quartered; with a maximum
        // of 100, for example, progress 50 gives 50 * 120 / 100 / 4 = 15 dp.
        assertEquals(50 * 120 * dp / border.getMax() / 4, sticker.getBorderSize(), 1e-4f);

        SeekBar shadow = (SeekBar) open(R.id.text_menu_layout_shadow).findViewById(R.id.sliderbar_text_shadow_offset);
        shadow.setProgress(40);
        // Shadow offset uses 10 dp and a negative sign; with a maximum of 100, for example,
        // progress 40 gives -40 * 10 / 100 / 4 = -1 dp.
        assertEquals(-40 * 10 * dp / shadow.getMax() / 4, sticker.getShadowSize(), 1e-5f);

        // Opened again, each slider shows the sticker's value.
        assertEquals(75, ((SeekBar) open(R.id.text_menu_layout_color).findViewById(R.id.sliderbar_text_bg_scale)).getProgress());
        assertEquals(50, ((SeekBar) open(R.id.text_menu_layout_border).findViewById(R.id.sliderbar_text_border_size)).getProgress());
        assertEquals(40, ((SeekBar) open(R.id.text_menu_layout_shadow).findViewById(R.id.sliderbar_text_shadow_offset)).getProgress());
    }

    @Test
    public void downloadedFontsZipOffersItsFontsAndTheChosenJoinThePager() throws Exception {
        type("Hi");
        View fonts = open(R.id.text_menu_layout_font);
        // The last font fragment found wins; if there is none, fontMenu stays null and the test
        // throws at the shadowOf call on its download manager.
        TextFontFragment fontMenu = null;
        for (android.support.v4.app.Fragment fragment : TestSupport.allFragments(activity)) {
            if (fragment instanceof TextFontFragment) {
                fontMenu = (TextFontFragment) fragment;
            }
        }
        // A completion heard before a download started here is passed over.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog shows, so the stray completion was ignored.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The zip as fonts.google.com gives it: folders per family, a licence beside the fonts.
        File zip = new File(activity.getCacheDir(), "fonts.zip");
        // Each row is a zip entry name and the bundled asset copied in as its bytes; null leaves
        // the entry empty, as the licence is not a font.
        String[][] entries = {
                {"Serif/DejaVuSerif-Italic.ttf", "fonts/DejaVuSerif-Italic.ttf"},
                {"Serif/OFL.txt", null},
                {"Mono/static/NotoMono-Regular.OTF", "fonts/NotoMono-Regular.ttf"},
                {"DejaVuSerifCondensed-Bold.ttf", "fonts/DejaVuSerifCondensed-Bold.ttf"}};
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                if (entry[1] != null) {
                    try (InputStream in = activity.getAssets().open(entry[1])) {
                        byte[] buffer = new byte[4096];
                        // Copies until read returns -1 at the end of the asset.
                        for (int read; (read = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
        }

        fonts.findViewById(R.id.button_fonts_download).performClick();
        WebView web = (WebView) fonts.findViewById(R.id.view_fonts_download);
        // Calling the web view's download listener directly acts as the page's download link; the
        // menu must enqueue a request, which the cursor below looks for.
        shadowOf(web).getDownloadListener().onDownloadStart(
                "https://fonts.google.com/download?family=Serif", "", "", "application/zip", 0);
        // The device's download manager: the zip is the finished row of the download started.
        final ShadowDownloadManager started = shadowOf(fontMenu.downloadManager);
        final String local = Uri.fromFile(zip).toString();
        // The replacement answers a query for exactly one enqueued id with one finished row
        // pointing at the zip; any other query gets an empty cursor.
        fontMenu.downloadManager = new DownloadManager(activity) {
            @Override
            public Cursor query(DownloadManager.Query query) {
                MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_STATUS, COLUMN_LOCAL_URI, COLUMN_MEDIA_TYPE});
                long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
                if (ids != null && ids.length == 1 && started.getRequest(ids[0]) != null) {
                    cursor.addRow(new Object[] {STATUS_SUCCESSFUL, local, "application/zip"});
                }
                return cursor;
            }
        };
        // This completion follows a started download, so now the dialog must appear.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only font files are offered: the licence is left out, the top folder is dropped while
        // deeper folders (static/) stay in the label, and the extension goes whatever its case.
        assertArrayEquals(new CharSequence[] {"DejaVuSerif-Italic", "static/NotoMono-Regular", "DejaVuSerifCondensed-Bold"},
                shadowOf(dialog).getItems());
        // Each click toggles its item: item 0 is ticked twice and ends unticked, leaving items 1
        // and 2 chosen.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        shadowOf(dialog).clickOnItem(2);
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Set<String> saved = new HashSet<>(Arrays.asList(new File(activity.getFilesDir(), "fonts").list()));
        // Fonts are saved in files/fonts under their bare file names with the extension kept as it
        // was, upper-case OTF included; the unticked font is absent.
        assertEquals(new HashSet<>(Arrays.asList("NotoMono-Regular.OTF", "DejaVuSerifCondensed-Bold.ttf")), saved);
        // Five bundled fonts and two saved ones: the second page shows the saved ones.
        ViewPager pager = (ViewPager) fonts.findViewById(R.id.view_pager_font_selector);
        assertEquals(2, pager.getAdapter().getCount());
        // Without smooth scrolling, one idle of the looper is enough for the page to be in place.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = null;
        // The pager holds neighbouring pages as children in no fixed order, so the wanted page is
        // the one whose first cell carries tag 4.
        for (int ii = 0; ii < pager.getChildCount(); ++ii) {
            if (Integer.valueOf(4).equals(fontView(pager.getChildAt(ii), R.id.text_fonts_layout_0, R.id.text_font_view_0).getTag())) {
                page = pager.getChildAt(ii);
            }
        }
        TextView first = fontView(page, R.id.text_fonts_layout_0, R.id.text_font_view_1);
        TextView second = fontView(page, R.id.text_fonts_layout_1, R.id.text_font_view_0);
        // The two saved fonts follow that first cell in either order, so they are compared as a
        // set.
        assertEquals(new HashSet<>(Arrays.asList("NotoMono-Regular", "DejaVuSerifCondensed-Bold")),
                new HashSet<>(Arrays.asList(first.getText().toString(), second.getText().toString())));
        Bitmap before = TestSupport.draw(menu.textSticker);
        first.performClick();
        // Picking a saved font must change the drawing, just as picking a bundled one did in the
        // first test.
        assertFalse(TestSupport.draw(menu.textSticker).sameAs(before));
    }
}
