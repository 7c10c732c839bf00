// Stand-in for the AppLovin MAX SDK (not the real SDK): a banner view. It shows nothing; a load
// answers with a served ad on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /** The stand-in serves the same ad whatever the parameters. */
    public void setExtraParameter(String key, String value) {
    }

    /** The stand-in serves no new ads by itself, so there is nothing to refresh. */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void loadAd() {
        StandInAd.post(() -> {
            if (listener != null) listener.onAdLoaded(new StandInAd(adUnitId));
        });
    }

    public void destroy() {
        listener = null;
    }
}
