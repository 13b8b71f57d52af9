// Stand-in for the support RenderScript ScriptIntrinsicBlur (android.support.v8.renderscript): not
// served by any registry. A Gaussian blur of the set radius, run in Java over the ARGB pixels.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private Allocation input;
    private float radius = 5f;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The element is not checked here; the library throws for any element other than U8_4 or U8.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * There is no range check in this stub; the library throws for a radius outside (0, 25].
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    /** Blurs the input into out, one pass along the rows and one along the columns. */
    public void forEach(Allocation out) {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] rows = new int[out.pixels.length];
        pass(input.pixels, rows, input.width, input.height, kernel, true);
        pass(rows, out.pixels, input.width, input.height, kernel, false);
    }

    /** Weights colours by their alpha, as a blur over premultiplied pixels does. */
    private static void pass(int[] src, int[] dst, int w, int h, float[] kernel, boolean alongRow) {
        int r = kernel.length / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float a = 0, red = 0, green = 0, blue = 0;
                for (int i = -r; i <= r; i++) {
                    int p = alongRow ? src[y * w + Math.min(w - 1, Math.max(0, x + i))]
                            : src[Math.min(h - 1, Math.max(0, y + i)) * w + x];
                    float weight = kernel[i + r] * (p >>> 24);
                    a += weight;
                    red += weight * ((p >> 16) & 0xff);
                    green += weight * ((p >> 8) & 0xff);
                    blue += weight * (p & 0xff);
                }
                dst[y * w + x] = a == 0 ? 0 : Math.round(a) << 24 | Math.round(red / a) << 16
                        | Math.round(green / a) << 8 | Math.round(blue / a);
            }
        }
    }
}
