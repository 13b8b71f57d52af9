// Stand-in for the Adobe Creative SDK's IAdobeAuthClientCredentials: not served by any registry.
// The application gives the SDK its sign-in client through it.
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials {

    String getClientID();

    String getClientSecret();

    String[] getAdditionalScopesList();

    String getRedirectURI();
}
