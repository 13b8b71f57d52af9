/*
 * Builds 150-pixel square thumbnails for the scroll-button fragment. Each source asset gets a
 * ResizeBitmapTask that decodes it, crops it square, scales it and writes a PNG into the temp
 * directory. The parent later renames that directory to the result directory, so toTempPath and
 * toResultPath map a source to the same relative place under different roots.
 */
package com.lorvivia.collageeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ImageResizedScrollButtonsFragment extends ImageScrollButtonsFragment {
    @Override
    protected ProcessFileTask createProcessTask(String sourcePath) {
        return new ResizeBitmapTask(sourcePath);
    }

    @Override
    protected String toResultPath(String path) {
        // Keeps only the last two segments, the asset's folder and file name, so the path needs at
        // least two; e.g. "frames/basic/a.png" becomes "<filesDir>/<resultDirName>/basic/a.png".
        String[] split = path.split(File.separator);
        return new StringBuffer(getContext().getFilesDir().getAbsolutePath())
                .append(File.separator)
                .append(resultDirName)
                .append(File.separator)
                .append(split[split.length - 2])
                .append(File.separator)
                .append(split[split.length - 1]).toString();
    }

    @Override
    protected String toTempPath(String path) {
        // Mirrors toResultPath under tempDirName, so once the temp directory is renamed, each
        // written file sits at its result path.
        String[] strings = path.split(File.separator);
        return new StringBuffer(getContext().getFilesDir().getAbsolutePath())
                .append(File.separator)
                .append(tempDirName)
                .append(File.separator)
                .append(strings[strings.length - 2])
                .append(File.separator)
                .append(strings[strings.length - 1]).toString();
    }

    private class ResizeBitmapTask extends ProcessFileTask {

        private String sourcePath;
        public ResizeBitmapTask(String sourcePath) {
            this.sourcePath = sourcePath;
        }

        @Override
        protected Bitmap processFile() throws IOException {
            FileOutputStream fos = null;
            try {
                InputStream stream = assets.open(sourcePath);
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                // Non-square images are cropped from the top-left corner to the shorter side; e.g.
                // 300x200 keeps the 200x200 region at (0,0), which is then scaled to 150x150.
                if (bitmap.getWidth() != bitmap.getHeight()) {
                    int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, min, min);
                }
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                File tempFile = new File(toTempPath(sourcePath));
                //account for the name of the file
                tempFile.getParentFile().mkdirs();
                fos = new FileOutputStream(tempFile);
                resized.compress(Bitmap.CompressFormat.PNG, 95, fos);
                return resized;
            } finally {

                if (fos != null) {
                    fos.close();
                }
            }
        }
    }
}
