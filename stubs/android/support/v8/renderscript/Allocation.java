// Stand-in for the support RenderScript Allocation (android.support.v8.renderscript): not served
// by any registry. It holds a copy of a bitmap's ARGB pixels for the blur to read and write.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    final int width;
    final int height;
    final int[] pixels;

    private Allocation(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * The rs argument is ignored in this stub, while the library ties the allocation to that
     * context.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** The pixels are on the Java heap, so there is nothing to free. */
    public void destroy() {
    }
}
