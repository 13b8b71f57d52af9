// Stand-in for Google Mobile Ads' AdRequest: not served by any registry. A request carries no
// options here, since the stand-in serves no ads.
package com.google.android.gms.ads;

/**
 * The Builder takes no options, unlike the library's.
 */
public class AdRequest {

    /** The error code of a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
