// Stand-in for the support RenderScript context (android.support.v8.renderscript): not served by
// any registry, it ships with the SDK's build tools. The stand-in computes on the calling thread.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    /**
     * The context is ignored here; the library sets up a compute context from it.
     */
    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
