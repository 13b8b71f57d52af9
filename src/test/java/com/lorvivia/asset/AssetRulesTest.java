/*
 * Robolectric tests for ImageUtils and AssetIndex. Each test starts from TestSupport.freshDevice
 * and writes its files into its own temporary folder. Decoding is checked by output sizes and
 * sampled pixel colours, and saving by reading back both the file and its media store row. The
 * storage permission is checked by driving StartActivity's rationale dialog and permission result,
 * and listChildren against the bundled asset tree.
 */
package com.lorvivia.asset;

import static com.lorvivia.TestSupport.assertColor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorvivia.TestSupport;
import com.lorvivia.collageeditor.StartActivity;
import com.lorvivia.socphotoeff.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The rules of asset/: image decoding, rotation and saving, the storage permission, the asset index. */
@RunWith(RobolectricTestRunner.class)
public class AssetRulesTest {

    /**
     * A new folder for each test, deleted afterwards, so files from one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ImageUtils utils = ImageUtils.getInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    @Test
    public void decodeSampledFitsTheAreaForTheCount() throws Exception {
        File file = new File(tmp.getRoot(), "big.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2400, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // For 2 images the area limit is 460800 * 1.5 = 691200, kept at the 6:5 aspect.
        Bitmap two = utils.decodeSampled(app, Uri.fromFile(file), 2);
        // 910 × 758 = 689,780, inside 691,200, and 910 / 758 keeps about the source's 1.2.
        assertEquals(910, two.getWidth());
        assertEquals(758, two.getHeight());
        // For 1 image the limit is 921600.
        Bitmap one = utils.decodeSampled(app, Uri.fromFile(file), 1);
        // 1051 × 876 = 920,676, inside 921,600; the smaller count allows the larger decode.
        assertEquals(1051, one.getWidth());
        assertEquals(876, one.getHeight());
    }

    @Test
    public void decodeSampledTurnsByExifOrientation() throws Exception {
        // 40x20, left half red, right half blue, stored with EXIF orientation 6 (turn 90° clockwise).
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        for (int x = 20; x < 40; ++x) {
            for (int y = 0; y < 20; ++y) {
                source.setPixel(x, y, Color.BLUE);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] plain = jpeg.toByteArray();
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        File file = new File(tmp.getRoot(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The first two bytes are the JPEG's start-of-image marker; the metadata segment goes
            // right after it, ahead of the encoded data, so the orientation is read when decoding.
            out.write(plain, 0, 2);
            out.write(exif);
            out.write(plain, 2, plain.length - 2);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // A media store row for the same file, so the loop below checks both a file URI and a
        // content URI.
        Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        for (Uri uri : new Uri[]{Uri.fromFile(file), row}) {
            Bitmap turned = utils.decodeSampled(app, uri, 1);
            // Turned clockwise, 40x20 becomes 20x40 and the red left half becomes the top: (10, 5)
            // lies in the top half and (10, 35) in the bottom.
            assertEquals(uri.toString(), 20, turned.getWidth());
            assertEquals(40, turned.getHeight());
            assertColor(Color.RED, turned.getPixel(10, 5));
            assertColor(Color.BLUE, turned.getPixel(10, 35));
        }
    }

    @Test
    public void rotateBitmapFollowsEachOrientation() {
        // Corners of the result, top-left, top-right, bottom-left, bottom-right, of a 20x10 image
        // with quadrants R G / B W; orientations 5 to 8 swap width and height.
        int r = Color.RED, g = Color.GREEN, b = Color.BLUE, w = Color.WHITE;
        // Each row is an orientation followed by its expected corner colours. For ROTATE_90, the
        // top-left corner comes from the source's bottom-left (blue) and the top-right from its
        // top-left (red).
        int[][] expected = {
                {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, g, r, w, b},
                {ExifInterface.ORIENTATION_ROTATE_180, w, b, g, r},
                {ExifInterface.ORIENTATION_FLIP_VERTICAL, b, w, r, g},
                {ExifInterface.ORIENTATION_TRANSPOSE, r, b, g, w},
                {ExifInterface.ORIENTATION_ROTATE_90, b, r, w, g},
                {ExifInterface.ORIENTATION_TRANSVERSE, w, g, b, r},
                {ExifInterface.ORIENTATION_ROTATE_270, g, w, r, b},
        };
        for (int[] row : expected) {
            Bitmap out = utils.rotateBitmap(quadrants(r, g, b, w), row[0]);
            // ExifInterface numbers TRANSPOSE, ROTATE_90, TRANSVERSE and ROTATE_270 from 5 to 8,
            // the orientations that swap the sides.
            boolean swapped = row[0] >= ExifInterface.ORIENTATION_TRANSPOSE;
            assertEquals("orientation " + row[0], swapped ? 10 : 20, out.getWidth());
            int right = out.getWidth() - 1, bottom = out.getHeight() - 1;
            int[] corners = {out.getPixel(0, 0), out.getPixel(right, 0), out.getPixel(0, bottom), out.getPixel(right, bottom)};
            assertArrayEquals("orientation " + row[0], Arrays.copyOfRange(row, 1, 5), corners);
        }
        Bitmap normal = quadrants(r, g, b, w);
        // NORMAL returns the very same bitmap and leaves it unrecycled, so a caller may keep using
        // it.
        assertSame(normal, utils.rotateBitmap(normal, ExifInterface.ORIENTATION_NORMAL));
        assertFalse(normal.isRecycled());
    }

    @Test
    public void saveImageWritesTheFileAndAddsItsRow() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        String folder = new File(tmp.getRoot(), "saved").getPath();
        Bitmap green = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);

        // After the resolver come the title, date taken, folder, file name, then a bitmap or raw
        // bytes; the row's columns checked below come from these.
        Uri row = utils.saveImage(resolver, "Collage", 12345L, folder, "c.jpg", green, null);
        Bitmap written = BitmapFactory.decodeFile(folder + "/c.jpg");
        assertEquals(60, written.getWidth());
        assertColor(Color.GREEN, written.getPixel(30, 20));
        // The row is read back by the URI this save returned, so the check covers exactly the row
        // it added.
        try (Cursor cursor = resolver.query(row, new String[]{"_data", "title", "_display_name", "datetaken", "mime_type"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(folder + "/c.jpg", cursor.getString(0));
            assertEquals("Collage", cursor.getString(1));
            assertEquals("c.jpg", cursor.getString(2));
            assertEquals(12345L, cursor.getLong(3));
            assertEquals("image/jpeg", cursor.getString(4));
        }

        // Without a bitmap the bytes are written; an existing file is kept, yet gets a row.
        byte[] bytes = {1, 2, 3};
        utils.saveImage(resolver, "Bytes", 1L, folder, "d.jpg", null, bytes);
        assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "d.jpg").toPath()));
        Uri again = utils.saveImage(resolver, "Again", 2L, folder, "d.jpg", null, new byte[]{9});
        assertNotEquals(null, again);
        assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "d.jpg").toPath()));

        // A folder that cannot be made gives no file and no row.
        assertNull(utils.saveImage(resolver, "None", 3L, folder + "/c.jpg/sub", "e.jpg", green, null));
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Three rows: c.jpg and both saves of d.jpg; the failed save added none.
            assertEquals(3, cursor.getCount());
        }
    }

    @Test
    public void storagePermissionRationaleGrantAndDeny() throws Exception {
        // Denied before StartActivity is built, so the photo added next stays out of its gallery
        // until the grant.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestSupport.addPhoto(tmp.newFolder("photos"), "red", Color.RED, 30, 20, 1000);

        StartActivity granted = Robolectric.buildActivity(StartActivity.class).setup().visible().get();
        // The gallery is the first child of the start_image_gallery container.
        AdapterView<?> gallery = (AdapterView<?>) ((ViewGroup) granted.findViewById(R.id.start_image_gallery)).getChildAt(0);
        PermissionsRequest request = requestThroughRationale(granted);
        // Still empty while the request is pending; the gallery fills only once
        // onRequestPermissionsResult reports the grant.
        assertEquals(0, gallery.getAdapter().getCount());
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The grant is made before the callback, because the permission is already held when a
        // real result arrives.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, gallery.getAdapter().getCount());
        assertFalse(granted.isFinishing());

        // Refused or cancelled (no results), the start screen closes.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Each refusal gets a new activity, since the previous one is already finishing.
        for (int[] refusal : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            StartActivity denied = Robolectric.buildActivity(StartActivity.class).setup().visible().get();
            request = requestThroughRationale(denied);
            denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refusal);
            assertTrue(denied.isFinishing());
        }
        // No in the rationale closes it too, without asking.
        StartActivity declined = Robolectric.buildActivity(StartActivity.class).setup().visible().get();
        // Idled so that the rationale dialog is showing before its No button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.isFinishing());
        // No permission request was made, so declining stops before anything is asked.
        assertNull(shadowOf(declined).getLastRequestedPermission());
    }

    /** The gallery's read failed: the rationale dialog shows, and its Yes asks for the permission. */
    private static PermissionsRequest requestThroughRationale(StartActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request's code and permissions are handed back so the caller can answer through
        // onRequestPermissionsResult.
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void listChildrenGivesDirectChildrenOnly() {
        AssetIndex index = new AssetIndex(app);
        // With or without a trailing slash, children come back as full paths from the asset root.
        assertArrayEquals(new String[]{"grids/collagefixed", "grids/collageunfixed"}, index.listChildren("grids/"));
        // A folder and a file sharing a stem are both listed, in name order.
        assertArrayEquals(new String[]{"images/stickers/01.circles", "images/stickers/01.circles.png",
                "images/stickers/02.diamonds", "images/stickers/02.diamonds.png"}, index.listChildren("images/stickers"));
        assertEquals(6, index.listChildren("images/stickers/01.circles").length);
        // grids/collage is only a prefix of real names, not a folder, so it has no children.
        assertEquals(0, index.listChildren("grids/collage").length);
    }

    private static Bitmap quadrants(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        int[] colors = {topLeft, topRight, bottomLeft, bottomRight};
        for (int x = 0; x < 20; ++x) {
            for (int y = 0; y < 10; ++y) {
                // (y / 5) * 2 + x / 10 picks the quadrant: x = 15, y = 7 gives 1 * 2 + 1 = 3, the
                // bottom-right colour.
                bitmap.setPixel(x, y, colors[(y / 5) * 2 + x / 10]);
            }
        }
        return bitmap;
    }

}
