// Stand-in for the AppLovin MAX SDK (not the real SDK): the user's stored consent choice, a field
// that a test may set (null while no choice is stored).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static Boolean userConsent = null;

    public static boolean isUserConsentSet(Context context) {
        return userConsent != null;
    }

    public static boolean hasUserConsent(Context context) {
        return Boolean.TRUE.equals(userConsent);
    }
}
