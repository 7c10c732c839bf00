// Stand-in for the AppLovin MAX SDK (not the real SDK): the user's consent, a field that a test
// may set.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static boolean userConsentSet = false;

    public static boolean isUserConsentSet(Context context) {
        return userConsentSet;
    }
}
