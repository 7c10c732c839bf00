/*
 * Drives the example Activity through create, resume, pause and destroy under Robolectric, and
 * asks for an interstitial and a rewarded ad between them, as at the end of a level.
 */
package com.LorroVel.example;

import android.os.Looper;

import com.LorroVel.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example host under Robolectric, the Android host here: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Runs the posted SDK initialization, consent and ad loads, so the ads are ready before
        // the shows.
        shadowOf(Looper.getMainLooper()).idle();
        // a level ends
        AdManager.instance.InterstitialShow("levelEnd");
        AdManager.instance.RewardedShow("levelEnd");
        // Runs the posted displays and closes.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        controller.pause().stop().destroy();
    }
}
