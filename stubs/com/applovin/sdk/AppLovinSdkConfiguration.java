// Stand-in for the AppLovin MAX SDK (not the real SDK): what initialization reports. The stand-in
// cannot tell where the user is, so the consent dialog state is a field that a test may set.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    public static ConsentDialogState consentDialogState = ConsentDialogState.UNKNOWN;

    public ConsentDialogState getConsentDialogState() {
        return consentDialogState;
    }
}
