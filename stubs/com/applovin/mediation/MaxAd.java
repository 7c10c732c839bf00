// Stand-in for the AppLovin MAX SDK (not the real SDK): an ad that was loaded or shown.
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();
    String getCreativeId();
    double getRevenue();
    String getRevenuePrecision();
}
