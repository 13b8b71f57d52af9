// Stand-in for the support RenderScript Element (android.support.v8.renderscript): not served by
// any registry. Only the 8-bit, 4-channel pixel element is used, the one an ARGB_8888 bitmap has.
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    /**
     * The rs argument is ignored and each call makes a new element; the library hands back the
     * context's cached one.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
