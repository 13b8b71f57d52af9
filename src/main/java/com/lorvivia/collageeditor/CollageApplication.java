/*
 * Initializes the Adobe Creative SDK foundation when the app process starts, and supplies the
 * SDK's auth layer with a client ID, secret, extra scopes and redirect URI through the credential
 * getters below.
 */
package com.lorvivia.collageeditor;

import android.support.multidex.MultiDexApplication;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;

public class CollageApplication extends MultiDexApplication implements IAdobeAuthClientCredentials {
    /**
     * Shared static array that getAdditionalScopesList returns directly on every call.
     */
    private static final String[] accountScopes = {"email", "profile", "address"};

    @Override
    public void onCreate() {
        super.onCreate();
        AdobeCSDKFoundation.initializeCSDKFoundation(this.getApplicationContext());
    }

    @Override
    public String getClientID() {
        return "YOUR_CLIENT_ID";
    }

    @Override
    public String getClientSecret() {
        return "YOUR_CLIENT_SECRET";
    }

    @Override
    public String[] getAdditionalScopesList() {
        return accountScopes;
    }

    @Override
    public String getRedirectURI() {
        return "YOUR_REDIRECT_URI";
    }
}
