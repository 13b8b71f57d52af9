// Stand-in for the Adobe Creative SDK's AdobeCSDKFoundation: not served by any registry. The real
// one readies the SDK's sign-in service; the stand-in has no service to reach, so it sets up nothing.
package com.adobe.creativesdk.foundation;

import android.content.Context;

public class AdobeCSDKFoundation {

    public static void initializeCSDKFoundation(Context context) {
    }
}
