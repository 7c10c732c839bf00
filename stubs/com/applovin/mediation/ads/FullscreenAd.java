// Stand-in for the AppLovin MAX SDK (not the real SDK): what its interstitial and rewarded ads
// share. A load makes the ad ready; a show displays it and a viewer closes it at once.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd {
    private final String adUnitId;
    private final Activity activity;
    MaxAdListener listener;
    private boolean ready;
    private boolean destroyed;

    FullscreenAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        StandInAd.post(() -> {
            if (destroyed) return;
            ready = true;
            if (listener != null) listener.onAdLoaded(new StandInAd(adUnitId));
        });
    }

    public void showAd() {
        final MaxAd ad = new StandInAd(adUnitId);
        final boolean shown = ready;
        ready = false;
        StandInAd.post(() -> {
            if (listener == null) return;
            if (!shown) {
                listener.onAdDisplayFailed(ad, new MaxError() {
                    public int getCode() { return -1; }
                    public String getMessage() { return "The ad is not ready"; }
                });
                return;
            }
            listener.onAdDisplayed(ad);
            onDisplayed(ad);
            listener.onAdHidden(ad);
        });
    }

    /** What happens between display and close. */
    void onDisplayed(MaxAd ad) {
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }
}
