/*
 * Wraps a native polygon-offset object. The static block loads the "Offset" library, and the
 * constructor creates the native object and keeps its handle. Each public method passes that
 * handle and its arguments to a native call, and finalize releases the handle when the wrapper is
 * collected.
 */
package com.lorvivia.collageeditor.utils;

public class Clipper {

    static {
        System.loadLibrary("Offset");
    }

    /**
     * Opaque native pointer, fixed at construction and passed as the first argument of every
     * native call.
     */
    private final long handle;

    public Clipper() {
        handle = jniNewClipperOffset();
    }

    private native long jniNewClipperOffset();
    private native boolean jniAddOffsetPoly(long handle, double[] pts);
    private native void jniDispose(long handle);
    private native double[][] jniOffsetPolygon(long handle, double delta, double widthScale, double heightScale, double halfWidth, double halfHeight);

    public boolean addPolygon(double[] points) {
        return jniAddOffsetPoly(handle, points);
    }

    public double[][] offsetPolygon(double delta, double widthScale, double heightScale, double halfWidth, double halfHeight) {
        return jniOffsetPolygon(handle, delta, widthScale, heightScale, halfWidth, halfHeight);
    }

    @Override
    protected void finalize() throws Throwable {
        jniDispose(handle);
        super.finalize();
    }
}
