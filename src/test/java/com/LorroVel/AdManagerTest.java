/*
 * Tests AdManager under Robolectric by driving the main looper: the ad SDK answers are posted
 * there, so tests call idle to run them, or wait to move the clock forward for delayed reloads.
 * setUp clears the shared instance and the static consent fields, builds a fresh Activity with a
 * FrameLayout parent, and installs a handler that records every call in told and each event's
 * bundle in bundles. Tests then call launch or AdManager methods and check told, bundles, the view
 * tree and the ad objects.
 */
package com.LorroVel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentDialogState;
import com.facebook.ads.AdSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    Activity activity;
    FrameLayout parent;
    AdManager ads;
    int[] safeArea = {0, 0, 0, 0};
    /** What the host is told, in order: calls and event names. */
    final List<String> told = new ArrayList<>();
    /**
     * Keeps only the latest bundle for each event name, because put replaces an earlier one.
     */
    final Map<String, Bundle> bundles = new HashMap<>();

    @Before
    public void setUp() {
        // onCreate reuses an existing instance, so it is cleared here to give each test a new
        // AdManager.
        AdManager.instance = null;
        // The consent dialog state and stored consent are static, so they are reset so that one
        // test's choice does not carry into the next.
        AppLovinSdkConfiguration.consentDialogState = ConsentDialogState.UNKNOWN;
        AppLovinPrivacySettings.userConsent = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
        AdManager.onCreate(activity, parent);
        ads = AdManager.instance;
        ads.handler = new AdManager.IHandler() {
            public void shouldReward() { told.add("shouldReward"); }
            public void OnConsented(boolean isConsented) { told.add("OnConsented " + isConsented); }
            public void OnResetConsented() { told.add("OnResetConsented"); }
            public void logEvent(String event, Bundle bundle) { told.add(event); bundles.put(event, bundle); }
            // Reads the field on each call, so a test can swap safeArea before launch.
            public int[] GetSafeArea() { return safeArea; }
        };
    }

    void launch() {
        ads.InitializeAdUnits("banner", "interstitial", "rewarded", false);
        ads.Launch();
        // Runs the SDK initialization and consent callbacks that Launch posts; told then starts
        // with the two consent entries.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int millis) {
        // Unlike idle, this moves the looper clock forward, so tasks delayed by up to millis also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    int count(String event) {
        return Collections.frequency(told, event);
    }

    @Test
    public void onCreateMakesOneInstanceAndSwapsActivityAndParent() {
        // Android returns one SharedPreferences object per name, so the same object shows that
        // AdManager opened the private file named AdManager2.
        assertSame(activity.getSharedPreferences("AdManager2", Context.MODE_PRIVATE), ads.preferences);
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout nextParent = new FrameLayout(next);
        // A second onCreate keeps the instance but points it at the new activity and parent.
        AdManager.onCreate(next, nextParent);
        assertSame(ads, AdManager.instance);
        assertSame(next, ads.activity);
        assertSame(nextParent, ads.bannerParentLayout);
    }

    @Test
    public void setPrivacyLimitsDataUseOnlyWhenAsked() {
        // Only the second flag differs between the two calls, and it alone decides whether the
        // limited data use option and its country and state are set or the options are empty.
        ads.SetPrivacy(true, true);
        assertArrayEquals(new String[]{"LDU"}, AdSettings.dataProcessingOptions);
        assertEquals(1, AdSettings.dataProcessingCountry);
        assertEquals(1000, AdSettings.dataProcessingState);
        ads.SetPrivacy(true, false);
        assertEquals(0, AdSettings.dataProcessingOptions.length);
    }

    @Test
    public void launchWithConsentSetConsentsAndStartsAdsOnce() {
        AppLovinPrivacySettings.userConsent = true;
        ads.InterstitialEnable(true);
        launch();
        assertEquals(List.of("OnResetConsented", "OnConsented true"), told.subList(0, 2));
        assertEquals("interstitial", ads.interstitialAd.getAdUnitId());
        // A second Launch adds no consent callbacks, so each count stays at 1.
        ads.Launch();
        idle();
        assertEquals(1, count("OnResetConsented"));
        assertEquals(1, count("OnConsented true"));
    }

    void launchAndAnswerTheConsentDialog(boolean consent) {
        AppLovinSdkConfiguration.consentDialogState = ConsentDialogState.APPLIES;
        ads.InitializeAdUnits("banner", "interstitial", "rewarded", false);
        ads.Launch(); // the SDK initializes on the looper and shows the dialog
        // Posted after Launch's initialization callback but before the dismiss that the dialog
        // posts when it opens, so the consent is set while the dialog is open and is read once it
        // closes.
        new Handler(Looper.getMainLooper()).post(() -> AppLovinPrivacySettings.userConsent = consent);
        idle();
    }

    @Test
    public void consentDialogReadsConsentAgainAfterItCloses() {
        launchAndAnswerTheConsentDialog(true);
        assertEquals(List.of("OnResetConsented", "OnConsented true"), told.subList(0, 2));
    }

    @Test
    public void consentDialogRefusalIsNotConsent() {
        launchAndAnswerTheConsentDialog(false);
        assertEquals(List.of("OnResetConsented", "OnConsented false"), told.subList(0, 2));
    }

    @Test
    public void refusalStoredInAnEarlierSessionIsNotConsent() {
        AppLovinSdkConfiguration.consentDialogState = ConsentDialogState.APPLIES;
        // A stored false counts as refusal, even though a choice is set.
        AppLovinPrivacySettings.userConsent = false;
        launch();
        assertEquals(List.of("OnResetConsented", "OnConsented false"), told.subList(0, 2));
    }

    @Test
    public void consentWithoutDialogIsRefused() {
        // Where no dialog applies and nothing is stored, hasUserConsent gives false.
        AppLovinSdkConfiguration.consentDialogState = ConsentDialogState.DOES_NOT_APPLY;
        launch();
        assertEquals(List.of("OnResetConsented", "OnConsented false"), told.subList(0, 2));
    }

    @Test
    public void serverAdUnitsAreStoredAndWinAndRebuildTheAd() {
        ads.InterstitialEnable(true);
        launch();
        MaxInterstitialAd first = ads.interstitialAd;
        // True stores the units and rebuilds the interstitial at once, so a new object carries i2.
        ads.InitializeAdUnits("b2", "i2", "r2", true);
        assertEquals("i2", ads.interstitialAd.getAdUnitId());
        assertNotSame(first, ads.interstitialAd);
        // With false, the stored i2 and r2 win over i3 and r3.
        ads.InitializeAdUnits("b3", "i3", "r3", false);
        assertEquals("i2", ads.interstitialAdUnit);
        assertEquals("r2", ads.rewardedAdUnit);
    }

    @Test
    public void storedEmptyAdUnitFallsBackToTheArgument() {
        // Stored empty units do not win, so the next call's arguments are used.
        ads.InitializeAdUnits("", "", "", true);
        ads.InitializeAdUnits("b", "i", "r", false);
        assertEquals("b", ads.bannerAdUnit);
        assertEquals("i", ads.interstitialAdUnit);
        assertEquals("r", ads.rewardedAdUnit);
    }

    @Test
    public void bannerShowsAtTopLoadsOnceAndHides() {
        ads.bannerPosition = "top";
        ads.bannerHeight = 50;
        launch();
        ads.BannerShow(true);
        idle();
        // The banner sits in a placement FrameLayout, the parent's first child.
        FrameLayout placement = (FrameLayout) parent.getChildAt(0);
        MaxAdView banner = (MaxAdView) placement.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner load logs ad_banner_cached once.
        assertEquals(1, count("ad_banner_cached"));
        // Hiding makes the placement invisible, not the banner view.
        ads.BannerShow(false);
        assertEquals(View.INVISIBLE, placement.getVisibility());
        ads.BannerShow(true);
        idle();
        // Showing again reuses the same view and does not load it again.
        assertSame(banner, placement.getChildAt(0));
        assertEquals(1, count("ad_banner_cached"));
        ads.bannerPosition = "bottom";
        ads.BannerUpdate();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // Moving the banner and updating hides the banner view but adds no second placement.
        assertEquals(1, parent.getChildCount());
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void bannerPlacementTakesSafeAreaAndScaledMargins() {
        // The fourth safe area value is added to the top margin and the second to the bottom
        // margin, as the asserts below show.
        safeArea = new int[]{0, 7, 0, 11};
        ads.bannerPosition = "top";
        ads.bannerHeight = 50;
        ads.bannerPositionAddTop = 10;
        ads.bannerPositionAddBottom = 4;
        launch();
        ads.BannerShow(true);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parent.getChildAt(0).getLayoutParams();
        // At 420dpi the density is 2.625, so 50 becomes 131.25, rounded up to 132.
        assertEquals(132, params.height); // ceil(50 x 2.625)
        assertEquals(11 + 26, params.topMargin); // 10 x 2.625, truncated
        assertEquals(7 + 10, params.bottomMargin); // 4 x 2.625, truncated
    }

    @Test
    public void interstitialLoadsAndShowsWithItsSource() {
        launch();
        ads.InterstitialEnable(true);
        idle();
        // Entries 0 and 1 are the consent callbacks, so the load and cached events come next.
        assertEquals(List.of("ad_interstitial_load", "ad_interstitial_cached"), told.subList(2, 4));
        assertTrue(ads.InterstitialShow("levelEnd"));
        idle();
        assertTrue(told.contains("ad_interstitial_show"));
        assertEquals("levelEnd", bundles.get("ad_interstitial_impression").getString("source"));
        // The show cleared readiness and the reload comes only 1 s after close, so a second show
        // is skipped.
        assertFalse(ads.InterstitialShow("again"));
        assertEquals("notLoaded", bundles.get("ad_interstitial_skip").getString("reason"));
    }

    @Test
    public void interstitialTimeLimits() {
        launch();
        ads.InterstitialEnable(true);
        idle();
        long tenSecondsAgo = System.currentTimeMillis() - 10_000;
        // The last show is set ten seconds back; a limit of 30 blocks it, and a limit of 5 lets it
        // through, so the limits are compared in seconds with the time since that show.
        ads.interstitialLastShow.set(tenSecondsAgo);
        ads.interstitialShowTimeLimitI.set(30);
        assertFalse(ads.InterstitialShow("a"));
        assertEquals("timeLimitInterstitial", bundles.get("ad_interstitial_skip").getString("reason"));
        // A limit of 0 no longer blocks the show, so the next skip comes from the rewarded limit.
        ads.interstitialShowTimeLimitI.set(0);
        ads.rewardedLastShow.set(tenSecondsAgo);
        ads.interstitialShowTimeLimitR.set(30);
        assertFalse(ads.InterstitialShow("b"));
        assertEquals("timeLimitRewarded", bundles.get("ad_interstitial_skip").getString("reason"));
        ads.interstitialShowTimeLimitR.set(5);
        assertTrue(ads.InterstitialShow("c"));
    }

    @Test
    public void interstitialReloadsOneSecondAfterCloseAndTwentyAfterFailure() {
        launch();
        ads.InterstitialEnable(true);
        idle();
        ads.InterstitialShow("a");
        idle();
        // The reload comes 1000 ms after the close: at 999 ms there is still one load, and at 1000
        // ms there are two.
        wait(999);
        assertEquals(1, count("ad_interstitial_load"));
        wait(1);
        assertEquals(2, count("ad_interstitial_load"));
        ads.InterstitialShow("b");
        idle();
        // Calling the listener directly gives the failed load the SDK would report.
        ads.interstitialAdListener.onAdLoadFailed("interstitial", new MaxError() {
            public int getCode() { return -1; }
            public String getMessage() { return "no fill"; }
        });
        ads.InterstitialUpdate();
        // After a failure the next load comes 20 s later: none at 19 999 ms and a third at 20 000
        // ms.
        wait(19_999);
        assertEquals(2, count("ad_interstitial_load"));
        wait(1);
        assertEquals(3, count("ad_interstitial_load"));
    }

    @Test
    public void rewardedShowsRewardsAndReloadsAfterClose() {
        launch();
        ads.RewardedEnable(true);
        idle();
        assertTrue(ads.RewardedIsReady());
        assertTrue(ads.RewardedShow("shop"));
        idle();
        assertEquals("shop", bundles.get("ad_rewarded_impression").getString("source"));
        // The shouldreward event is logged just before the handler's shouldReward is called.
        assertEquals(List.of("ad_rewarded_shouldreward", "shouldReward"), told.subList(told.size() - 2, told.size()));
        assertFalse(ads.RewardedShow("again"));
        // The rewarded skip reason is not_loaded, not the interstitial's notLoaded.
        assertEquals("not_loaded", bundles.get("ad_rewarded_skip").getString("reason"));
        // As with the interstitial, the rewarded ad reloads 1 s after it closes.
        wait(1000);
        assertTrue(ads.RewardedIsReady());
    }

    @Test
    public void showsFromTheGameThread() throws InterruptedException {
        launch();
        ads.InterstitialEnable(true);
        ads.RewardedEnable(true);
        idle();
        Thread game = new Thread(() -> {
            ads.InterstitialShow("game");
            ads.RewardedShow("game");
        });
        game.start();
        // The thread is joined before idle, so both shows have been posted to the main looper and
        // have not run yet.
        game.join();
        assertFalse(told.contains("ad_interstitial_show")); // waits for the main thread
        idle();
        assertTrue(told.contains("ad_interstitial_impression"));
        assertTrue(told.contains("shouldReward"));
    }

    @Test
    public void pauseHoldsAdsResumeBringsThemBackDestroyDropsThem() {
        ads.bannerPosition = "top";
        launch();
        ads.BannerShow(true);
        ads.onPause(activity);
        // Enabling while paused does not load; resume starts the load.
        ads.InterstitialEnable(true);
        assertEquals(View.INVISIBLE, parent.getChildAt(0).getVisibility());
        assertEquals(0, count("ad_interstitial_load"));
        ads.onResume(activity);
        assertEquals(View.VISIBLE, parent.getChildAt(0).getVisibility());
        assertEquals(1, count("ad_interstitial_load"));
        // An Activity other than the managed one leaves the banner and ads in place.
        AdManager.onDestroy(Robolectric.buildActivity(Activity.class).get());
        assertEquals(1, parent.getChildCount());
        AdManager.onDestroy(activity);
        // Destroying with the managed Activity removes the placement and drops the ad objects.
        assertEquals(0, parent.getChildCount());
        assertNull(ads.bannerAdView);
        assertNull(ads.interstitialAd);
    }

    @Test
    public void mediationDebuggerOpensForMax() {
        launch();
        ads.showMediationDebugger();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Mediation Debugger", shadowOf(dialog).getTitle().toString());
        // The dialog prints the mediation provider, so this shows that Launch set a provider
        // containing max.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("max"));
    }
}
