// Stand-in for the AppLovin MAX SDK (not the real SDK): the ad it serves, with no network. Its
// answers come on the main looper, as the real SDK's come back from the network.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;

final class StandInAd implements MaxAd {
    private final String adUnitId;

    StandInAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    @Override
    public String getNetworkName() {
        return "Stand-in";
    }

    @Override
    public String getCreativeId() {
        return adUnitId;
    }

    @Override
    public double getRevenue() {
        return 0;
    }

    @Override
    public String getRevenuePrecision() {
        return "undefined";
    }
}
