/*
 * Launches StartActivity as a launcher intent would, under Robolectric, and saves its rendered
 * screen as a PNG rather than asserting anything. A stub media-store provider is registered and
 * storage permission granted first, so the activity finds photos without a prompt. The provider is
 * filled with one row per file in the folder named by the photos system property. The main looper
 * is then pumped for about two seconds, and the decor view is drawn twice before the image is
 * written.
 */
package com.lorvivia.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.lorvivia.collageeditor.StartActivity;
import com.lorvivia.devicestubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host: the media store holds the photos of the folder given as -Dphotos,
 * storage access is granted, StartActivity starts as Android starts a launcher activity, and its
 * screen is saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        // Registered under the media authority before any insert, so the inserts below and the
        // activity's queries reach this stub.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // As on a device whose user allowed storage access once, the gallery reads without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String photos = System.getProperty("photos");
        // With no property, or a path that is not a directory, listFiles gives null and the store
        // stays empty.
        File[] files = photos == null ? null : new File(photos).listFiles();
        if (files != null) {
            for (File file : files) {
                ContentValues values = new ContentValues();
                // Only the file path column is filled in for each row.
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs the activity through create, start and resume, and visible attaches its
        // window so the decor view gets a size.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launch).setup().visible();
        // The real sleep gives other threads wall-clock time; idleFor then runs what they posted,
        // along with the looper's timers, for about two seconds in all.
        for (int ii = 0; ii < 20; ++ii) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // A first frame starts the thumbnails' fade-in; the second shows them once it has run.
        screen.draw(new Canvas(bitmap));
        // One second of looper time lets the fade-in started by the first draw finish before the
        // second draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a missing target folder makes the
        // stream fail to open.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Start screen saved to " + out.getAbsolutePath());
    }
}
