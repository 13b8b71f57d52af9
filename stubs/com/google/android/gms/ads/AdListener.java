// Stand-in for Google Mobile Ads' AdListener: not served by any registry. An AdView tells it the
// outcome of loadAd.
package com.google.android.gms.ads;

/**
 * Only the failure callback exists here, unlike the library's AdListener.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
