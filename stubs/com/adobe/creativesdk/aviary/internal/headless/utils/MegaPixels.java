// Stand-in for the Adobe Creative SDK's MegaPixels: not served by any registry. The output sizes
// the photo editor is asked for.
package com.adobe.creativesdk.aviary.internal.headless.utils;

/**
 * Only Mp5 here; the SDK's enum lists more sizes.
 */
public enum MegaPixels {
    Mp5
}
