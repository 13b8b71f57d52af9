// Stand-in for trinea android-common's FailedReason: not served by any registry. Why the
// ImageSDCardCache stand-in could not get an image.
package cn.trinea.android.common.entity;

public class FailedReason {

    private final Throwable cause;

    public FailedReason(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
