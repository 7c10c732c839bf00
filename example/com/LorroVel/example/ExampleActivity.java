/*
 * Runs a game Activity that shows ads through the shared AdManager and prints whatever it is told.
 * onCreate makes a FrameLayout the content view and passes it, with the activity, to
 * AdManager.onCreate. It then configures AdManager.instance, launches it and turns on the banner,
 * interstitial and rewarded ads. The lifecycle methods pass pause, resume and destroy on to
 * AdManager, and the IHandler methods write each callback to standard output.
 */
package com.LorroVel.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.LorroVel.AdManager;

/**
 * An example host: a game's Activity that shows ads through AdManager and prints what it is told.
 */
public class ExampleActivity extends Activity implements AdManager.IHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        setContentView(layout);
        AdManager.onCreate(this, layout);
        AdManager ads = AdManager.instance;
        ads.handler = this;
        ads.bannerPosition = "top";
        ads.bannerHeight = 50;
        ads.SetPrivacy(true, false);
        // With false, ad units stored by an earlier call with true win over these arguments,
        // unless the stored unit is empty.
        ads.InitializeAdUnits("example-banner", "example-interstitial", "example-rewarded", false);
        ads.Launch();
        ads.BannerShow(true);
        ads.InterstitialEnable(true);
        ads.RewardedEnable(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.instance.onResume(this);
    }

    @Override
    protected void onPause() {
        AdManager.instance.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AdManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void shouldReward() {
        System.out.println("shouldReward");
    }

    @Override
    public void OnConsented(boolean isConsented) {
        System.out.println("OnConsented " + isConsented);
    }

    @Override
    public void OnResetConsented() {
        System.out.println("OnResetConsented");
    }

    @Override
    public void logEvent(String _event, Bundle _bundle) {
        StringBuilder line = new StringBuilder("logEvent " + _event);
        // A null bundle prints the event name alone.
        if (_bundle != null) {
            for (String key : _bundle.keySet()) {
                line.append(' ').append(key).append('=').append(_bundle.get(key));
            }
        }
        System.out.println(line);
    }

    @Override
    public int[] GetSafeArea() {
        // Four zeros add nothing to the banner's top and bottom margins.
        return new int[]{0, 0, 0, 0};
    }
}
