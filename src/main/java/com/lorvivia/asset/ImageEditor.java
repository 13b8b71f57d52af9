/*
 * Launches the Adobe Creative SDK image editor on a source image and reads back its result.
 * buildEditorIntent stores the calling context in the static appContext, which handleResult later
 * needs for its ContentResolver, so a startEditor call must come first in the same process. Both
 * startEditor overloads send the class field requestCode, 1, as the request code, and handleResult
 * accepts only that value.
 */
package com.lorvivia.asset;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;

import java.io.File;

public class ImageEditor {

    private static Context appContext;
    private static int requestCode = 1;

    public static void startEditor(Fragment fragment, Uri srcURI, Uri dstURI, int requestCode) {
        Intent imageEditorIntent = buildEditorIntent(fragment.getContext(), srcURI, dstURI);
        fragment.startActivityForResult(imageEditorIntent, ImageEditor.requestCode);
    }

    public static void startEditor(Activity activity, Uri srcURI, Uri dstURI, int requestCode) {
        Intent imageEditorIntent = buildEditorIntent(activity, srcURI, dstURI);
        activity.startActivityForResult(imageEditorIntent, ImageEditor.requestCode);
    }

    /**
     * Output is a JPEG at quality 90 written to dstURI, with the output size and preview size
     * settings passed straight to the SDK builder.
     */
    private static Intent buildEditorIntent(Context ctx, Uri srcURI, Uri dstURI) {
        appContext = ctx;

        return new AdobeImageIntent.Builder(ctx)
                .setData(srcURI)
                .withOutput(dstURI)
                .withOutputFormat(Bitmap.CompressFormat.JPEG)
                .withOutputSize(MegaPixels.Mp5)
                .withOutputQuality(90)
                .saveWithNoChanges(false)
                .withPreviewSize(1024)
                .build();
    }

    /**
     * Returns a file URI for the image path in the EXTRA_STREAM extra only when the result is OK,
     * the request code matches and the extras report "bitmap-changed" as true. Every other case
     * returns null.
     */
    public static Uri handleResult(int requestCode, int resultCode, Intent data, boolean deleteSrc) {
        Uri result = null;

        if (resultCode == Activity.RESULT_OK && requestCode == ImageEditor.requestCode) {
            Uri inputImage = data.getParcelableExtra(Intent.EXTRA_STREAM);

            Bundle extras = data.getExtras();
            if (extras != null && extras.getBoolean("bitmap-changed")) {

                ContentResolver resolver = appContext.getContentResolver();

                // Both branches match MediaStore rows whose DATA column equals that path. Deleting
                // removes them and notifies observers only if a row went; otherwise their
                // DATE_TAKEN is set to now.
                if (deleteSrc) {
                    String where = MediaStore.Images.Media.DATA + " = ?";
                    String[] selectionArgs = {inputImage.getPath()};
                    int delCount = resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
                    if (delCount > 0) {
                        resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                    }
                } else {
                    ContentValues values = new ContentValues(1);
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                    String where = MediaStore.Images.Media.DATA + " = ?";
                    String[] selectionArgs = {inputImage.getPath()};
                    resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, where, selectionArgs);
                }

                result = Uri.fromFile(new File(inputImage.getPath()));
            }
        }

        return result;
    }
}
