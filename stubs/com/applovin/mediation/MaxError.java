// Stand-in for the AppLovin MAX SDK (not the real SDK): why a load or a display failed.
package com.applovin.mediation;

public interface MaxError {
    int getCode();
    String getMessage();
}
