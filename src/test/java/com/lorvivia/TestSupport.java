/*
 * Gives the Robolectric tests a prepared device and a way to drive it. freshDevice must run before
 * each test, since it registers the media store provider and resets the editor's static
 * configuration. addPhoto then fills the store, and settle or until run the main looper so that
 * asynchronous work can finish. pick, tapItem and allFragments work the image picker through its
 * views, and screen, draw and assertColor compare drawn pixels within a tolerance.
 */
package com.lorvivia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvivia.collageeditor.EditorGlobals;
import com.lorvivia.collageeditor.picker.CameraHost;
import com.lorvivia.devicestubs.MediaStoreProvider;
import com.lorvivia.socphotoeff.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedList;

/** What the tests share: the device's part (media store, photos, permission) and the looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * A fresh device: the media store stand-in registered and empty, storage readable, and the
     * editor's static state as at the app's first start.
     */
    public static void freshDevice() throws Exception {
        // Registered under the authority "media", which the MediaStore URIs use, so inserts and
        // queries reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditorGlobals.CollageConfig defaults = new EditorGlobals.CollageConfig();
        defaults.lineThickness = 0.02F;
        defaults.imageUris = new LinkedList<Uri>();
        // defaultConfig is private and static, so it is set by reflection; activeConfig then
        // points at the same object, so changes made through either are seen by both.
        Field field = EditorGlobals.class.getDeclaredField("defaultConfig");
        field.setAccessible(true);
        field.set(null, defaults);
        EditorGlobals.activeConfig = defaults;
        EditorGlobals.editorConfig = new EditorGlobals.CollageConfig();
        EditorGlobals.CollageConfig.currentFragment = null;
        EditorGlobals.CollageConfig.fragmentTag = null;
    }

    /** Writes a JPEG of one colour under folder and adds it to the media store. */
    public static Uri addPhoto(File folder, String name, int color, int width, int height, long dateAdded) throws Exception {
        folder.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder, name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds; the picker sorts on DATE_TAKEN,
        // so a larger dateAdded puts the photo earlier in its album.
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateAdded * 1000);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Runs the main looper while background work (AsyncTasks, caches, Glide) ends. */
    public static void settle() throws InterruptedException {
        // Fifteen rounds advance the looper's clock 1.5 s in all; the short real sleeps give
        // background threads time to post their results.
        for (int ii = 0; ii < 15; ++ii) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the main looper until done holds, for up to about 20 s of the looper's time. */
    public static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Checked before each round, so a condition that already holds returns at once; the final
        // assert turns a timeout into a test failure.
        for (int ii = 0; ii < 200 && !done.call(); ++ii) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        org.junit.Assert.assertTrue(done.call());
    }

    /** In the picker open in activity: opens the first album, taps its first count images, confirms. */
    public static void pick(FragmentActivity activity, int count) throws InterruptedException {
        View picker = null;
        // If several pickers are open, the last one in the tree is used.
        for (android.support.v4.app.Fragment fragment : allFragments(activity)) {
            if (fragment instanceof CameraHost) {
                picker = fragment.getView();
            }
        }
        // The album is opened first, because the grid is filled only when an album is tapped.
        tapItem((ListView) picker.findViewById(R.id.picker_albums), 0);
        AdapterView<?> images = (AdapterView<?>) picker.findViewById(R.id.picker_images);
        for (int ii = 0; ii < count; ++ii) {
            tapItem(images, ii);
        }
        picker.findViewById(R.id.picker_done).performClick();
        settle();
    }

    /** Opens the collage editor and picks the first count photos of the first album. */
    public static com.lorvivia.collageeditor.MainActivity newCollage(int count) throws InterruptedException {
        // visible() attaches the window, and settle lets the picker appear before pick looks for
        // it.
        com.lorvivia.collageeditor.MainActivity activity = Robolectric.buildActivity(com.lorvivia.collageeditor.MainActivity.class).setup().visible().get();
        settle();
        pick(activity, count);
        return activity;
    }

    /**
     * Breadth first: each fragment's child fragments join the queue, so pickers nested inside
     * other fragments are found too.
     */
    public static java.util.List<android.support.v4.app.Fragment> allFragments(FragmentActivity activity) {
        java.util.List<android.support.v4.app.Fragment> all = new java.util.ArrayList<>();
        java.util.List<android.support.v4.app.Fragment> todo = new java.util.ArrayList<>(activity.getSupportFragmentManager().getFragments());
        while (!todo.isEmpty()) {
            android.support.v4.app.Fragment fragment = todo.remove(0);
            all.add(fragment);
            todo.addAll(fragment.getChildFragmentManager().getFragments());
        }
        return all;
    }

    public static void tapItem(AdapterView<?> list, int position) {
        // The view comes fresh from the adapter, so the list need not be laid out; idling
        // afterwards runs any work the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the activity's window shows, drawn into a bitmap. */
    public static Bitmap screen(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Fails unless actual is near expected in each channel, as JPEG and scaling leave it. */
    public static void assertColor(int expected, int actual) {
        // Each of red, green and blue must differ by less than 40; alpha is not compared, and the
        // message gives both colours in hex.
        org.junit.Assert.assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                Math.abs(android.graphics.Color.red(expected) - android.graphics.Color.red(actual)) < 40
                && Math.abs(android.graphics.Color.green(expected) - android.graphics.Color.green(actual)) < 40
                && Math.abs(android.graphics.Color.blue(expected) - android.graphics.Color.blue(actual)) < 40);
    }

    /** A view drawn into a bitmap of its size. */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
