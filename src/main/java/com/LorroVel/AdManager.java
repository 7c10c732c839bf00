/*
 * Drives banner, interstitial and rewarded ads through the AppLovin MAX SDK for one bound activity
 * and reports ad events to a host-supplied handler. The static onCreate creates one shared
 * instance and rebinds it to the current activity. Launch initializes the SDK and settles consent,
 * and onInitialized then marks the manager ready and runs the three update methods. Each update
 * method does nothing before that point; afterwards it brings the ad objects in line with the
 * enable flags, ad unit ids, bound activity and pause state. Interstitial and rewarded loads run
 * through a runnable that the listeners repost on tasksHandler after a close or failure, and a
 * waiting flag stops the update methods from loading early.
 */
package com.LorroVel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinUserService;
import com.facebook.ads.AdSettings;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import static android.view.View.INVISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class AdManager {


    /**
     * Callbacks the host implements. The manager calls handler without null checks from Launch,
     * the update methods and the listeners, so it must be set before Launch. BannerUpdate reads
     * GetSafeArea at index 1 and index 3 and adds those values without density scaling, so the
     * array needs at least four entries.
     */
    public interface IHandler {
        void shouldReward();
        void OnConsented(boolean isConsented);
        void OnResetConsented();
        void logEvent(String _event, Bundle _bundle);
        int[] GetSafeArea();
    }

    /**
     * The one shared manager. The SDK init callback reads instance.activity, so whichever activity
     * is bound when the callback arrives is the one that gets used.
     */
    static public AdManager instance = null;

    /**
     * Creates the instance and its preferences store only once, then rebinds the activity and
     * banner container on each call. A recreated activity therefore replaces the old references,
     * while ad unit ids, flags and limits carry over.
     */
    static public void onCreate(Activity activity, FrameLayout bannerParentLayout) {
        if (instance == null) {
            instance = new AdManager();
            instance.preferences = activity.getSharedPreferences("AdManager2", Context.MODE_PRIVATE);
        }
        instance.activity = activity;
        instance.bannerParentLayout = bannerParentLayout;
    }

    /**
     * Tears down only when the given activity is the one bound, so a late onDestroy from a
     * replaced activity leaves the new activity's ads alone. rewardedAd is kept here; with
     * activity now null, the next RewardedUpdate sees a different activity and destroys it.
     */
    static public void onDestroy(Activity activity) {
        if (instance != null && instance.activity == activity) {
            if (instance.bannerAdView != null) {
                instance.bannerAdView.destroy();
                instance.bannerAdView = null;
            }
            if (instance.bannerPlacementLayout != null) {
                if (instance.bannerParentLayout != null)
                    instance.bannerParentLayout.removeView(instance.bannerPlacementLayout);
                instance.bannerPlacementLayout = null;
            }
            if (instance.interstitialAd != null) {
                instance.interstitialAd.destroy();
                instance.interstitialAd = null;
            }
            instance.activity = null;
        }
    }

    Activity activity = null;
    SharedPreferences preferences = null;
    /**
     * Set by onPause and cleared by onResume. While true, the banner is hidden and both load
     * runnables return without loading.
     */
    boolean isPaused = false;

    // initialize
    boolean isInitializing;
    /**
     * isInitializing stops a second Launch. isInitialized is set on the UI thread in
     * onInitialized, and all three update methods check it first.
     */
    boolean isInitialized;

    // adunits
    String bannerAdUnit;
    String interstitialAdUnit;
    String rewardedAdUnit;

    // interstitial
    public AtomicLong interstitialShowTimeLimitI = new AtomicLong(0);

    // rewarded
    public AtomicLong interstitialShowTimeLimitR = new AtomicLong(0);

    public IHandler handler = null;

    /**
     * consentAll is not read. Only limitDataUse changes the data processing options given to the
     * audience network settings, and an empty array clears them.
     */
    public void SetPrivacy(boolean consentAll, boolean limitDataUse) {
        if (limitDataUse) {
            // do not collect personal data where applicable
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
        } else {
            AdSettings.setDataProcessingOptions(new String[]{});
        }
    }

    /**
     * Once the first call has set isInitializing, later calls return at once. The host is asked to
     * reset consent before the SDK starts, and OnConsented later reports the outcome.
     */
    public void Launch() {
        // if initializing
        if (isInitializing) return;
        handler.OnResetConsented();
        // init flag
        isInitializing = true;
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        // A stored consent choice is used directly. Otherwise the dialog is shown only when the
        // configuration says consent applies. Every branch ends in onInitialized, which has to run
        // before any ad is created.
        AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                if (AppLovinPrivacySettings.isUserConsentSet(instance.activity)) {
                    onInitialized(AppLovinPrivacySettings.hasUserConsent(instance.activity));
                } else {
                    // Consent is read only after the dialog is dismissed, so initialization waits
                    // for the user.
                    if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
                        AppLovinSdk.getInstance(instance.activity).getUserService().showConsentDialog(
                                instance.activity,
                                new AppLovinUserService.OnConsentDialogDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        // Consent is read again after the dialog, since the user
                                        // may have just given it.
                                        onInitialized(AppLovinPrivacySettings.hasUserConsent(instance.activity));
                                    }
                                });
                    }
                    // no dialog, so no personalized ads
                    else if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY) {
                        // Without a dialog there is no consent, so the manager starts as not
                        // consented.
                        onInitialized(false);
                    }
                    else {
                        // Any other dialog state is handled like DOES_NOT_APPLY.
                        onInitialized(false);
                    }
                }
            }
        });
    }

    /**
     * Stores the flag and applies it at once. Before initialization BannerUpdate returns early,
     * and onInitialized applies the stored flag later.
     */
    public void BannerShow(boolean show) {
        isBannerShow = show;
        BannerUpdate();
    }

    /**
     * Disabling does not destroy an existing interstitial. It only stops a new one from being
     * built for a changed ad unit.
     */
    public void InterstitialEnable(boolean enable) {
        isInterstitialEnable = enable;
        InterstitialUpdate();
    }

    /**
     * Same pattern as InterstitialEnable, applied to the rewarded ad.
     */
    public void RewardedEnable(boolean enable) {
        isRewardedEnable = enable;
        RewardedUpdate();
    }

    /**
     * With fromServer, the given ids are saved and used. Otherwise a saved id wins unless it is
     * missing or empty, so ids from an earlier server call outlive restarts. For example, a saved
     * banner id "b1" with argument "b0" and fromServer false gives bannerAdUnit "b1". The update
     * methods call isEmpty on each id, so ids must be set before initialization finishes.
     */
    public void InitializeAdUnits(final String _bannerAdUnit, final String _interstitialAdUnit, final String _rewardedAdUnit, boolean fromServer) {
        if (fromServer) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("bannerAdUnit", _bannerAdUnit);
            editor.putString("interstitialAdUnit", _interstitialAdUnit);
            editor.putString("rewardedAdUnit", _rewardedAdUnit);
            // apply writes in the background, so the fields are assigned right away and the new
            // ids take effect without waiting for the write.
            editor.apply();
            bannerAdUnit = _bannerAdUnit;
            interstitialAdUnit = _interstitialAdUnit;
            rewardedAdUnit = _rewardedAdUnit;
        } else {
            String adUnit = preferences.getString("bannerAdUnit", null);
            if (adUnit != null && !adUnit.isEmpty())
                bannerAdUnit = adUnit;
            else
                bannerAdUnit = _bannerAdUnit;
            adUnit = preferences.getString("interstitialAdUnit", null);
            if (adUnit != null && !adUnit.isEmpty())
                interstitialAdUnit = adUnit;
            else
                interstitialAdUnit = _interstitialAdUnit;
            adUnit = preferences.getString("rewardedAdUnit", null);
            if (adUnit != null && !adUnit.isEmpty())
                rewardedAdUnit = adUnit;
            else
                rewardedAdUnit = _rewardedAdUnit;
        }
        BannerUpdate();
        InterstitialUpdate();
        RewardedUpdate();
    }

    /**
     * Only the bound activity counts. Clearing the pause flag reruns all three updates, so loads
     * skipped while paused start again.
     */
    public void onResume(Activity activity) {
        if (this.activity == activity) {
            isPaused = false;
            BannerUpdate();
            InterstitialUpdate();
            RewardedUpdate();
        }
    }

    /**
     * Only the banner is updated here. The interstitial and rewarded objects stay alive, and their
     * runnables skip loading while paused.
     */
    public void onPause(Activity activity) {
        if (this.activity == activity) {
            isPaused = true;
            BannerUpdate();
        }
    }


    // banner
    boolean isBannerShow = false;
    /**
     * Only "top" lets the banner show. With the default empty string it stays hidden.
     */
    public String bannerPosition = "";
    public int bannerPositionAddTop = 0;
    public int bannerPositionAddBottom = 0;
    /**
     * bannerHeight, bannerPositionAddTop and bannerPositionAddBottom are in density-independent
     * units and are multiplied by the screen density in BannerUpdate.
     */
    public int bannerHeight = 0;
    MaxAdView bannerAdView = null;
    FrameLayout bannerParentLayout = null;
    /**
     * A wrapper added to the parent once and reused. It sets the banner's size and offsets and
     * holds the MaxAdView.
     */
    FrameLayout bannerPlacementLayout = null;

    /**
     * Every condition must hold for the banner to show: container present, shown flag set, not
     * paused, a non-empty ad unit, position "top" and a bound activity.
     */
    boolean isBannerVisible() {
        boolean isBannerTop = bannerPosition.equals("top");
        return (bannerParentLayout != null && isBannerShow && !isPaused && !bannerAdUnit.isEmpty() && isBannerTop && activity != null);
    }

    /**
     * Creates the wrapper and ad view when first needed, replaces the view when the ad unit id
     * changes, and reapplies listener, layout and visibility on every call. When the banner is not
     * visible, the views are hidden and auto refresh stops, but both views are kept, so showing
     * again reuses them.
     */
    public void BannerUpdate() {
        if (!isInitialized) return;
        int[] safeArea = handler.GetSafeArea();
        if (isBannerVisible()) {
            if (bannerPlacementLayout == null) {
                bannerPlacementLayout = new FrameLayout(activity);
                bannerParentLayout.addView(bannerPlacementLayout);
            }
            // The listener is detached before destroy so the old view's callbacks are not logged
            // as the current banner.
            if (bannerAdView != null && !bannerAdView.getAdUnitId().equals(bannerAdUnit)) {
                bannerAdView.setListener(null);
                bannerPlacementLayout.removeView(bannerAdView);
                bannerAdView.destroy();
                bannerAdView = null;
            }
            boolean newAdView = false;
            if (bannerAdView == null) {
                bannerAdView = new MaxAdView(bannerAdUnit, activity);
                bannerPlacementLayout.addView(bannerAdView);
                newAdView = true;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            bannerAdView.setLayoutParams(params);
            bannerAdView.setListener(bannerAdListener);
            bannerAdView.setExtraParameter("adaptive_banner", "true");
            bannerPlacementLayout.setVisibility(View.VISIBLE);
            bannerAdView.setVisibility(View.VISIBLE);
            bannerAdView.startAutoRefresh();
            // For example, density 2.0 with bannerHeight 50 gives a height of ceil(100) = 100 px.
            // safeArea[3] = 24 with bannerPositionAddTop 5 gives topMargin 24 + 10 = 34.
            float scale = activity.getResources().getDisplayMetrics().density;
            // placement sits at the top, offset by the safe area and the extra margins
            FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, (int) Math.ceil(bannerHeight * scale));
            bannerLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            bannerLayoutParams.bottomMargin = safeArea[1] + (int) (bannerPositionAddBottom * scale);
            bannerLayoutParams.topMargin = safeArea[3] + (int) (bannerPositionAddTop * scale);
            bannerPlacementLayout.setLayoutParams(bannerLayoutParams);
            // Only a new view gets loadAd. A reused view relies on startAutoRefresh above.
            if (newAdView) {
                bannerAdView.loadAd();
            }
        } else {
            if (bannerAdView != null) {
                bannerAdView.setVisibility(INVISIBLE);
                bannerAdView.stopAutoRefresh();
            }
            if (bannerPlacementLayout != null) {
                bannerPlacementLayout.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Logs clicks, load failures and loads, with revenue on load. No banner retry is scheduled on
     * failure, and the other callbacks do nothing.
     */
    MaxAdViewAdListener bannerAdListener = new MaxAdViewAdListener() {
        @Override
        public void onAdClicked(MaxAd ad) {
            Bundle params = new Bundle();
            params.putString("network", ad.getNetworkName());
            params.putString("creativeId", ad.getCreativeId());
            logEvent("ad_banner_click", params);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            Bundle params = new Bundle();
            params.putInt("errorCode", error.getCode());
            params.putString("errorStr", error.getMessage());
            logEvent("ad_banner_failed", params);
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            Bundle params = new Bundle();
            params.putString("network", ad.getNetworkName());
            params.putString("creativeId", ad.getCreativeId());
            params.putDouble("revenue", ad.getRevenue());
            params.putString("revenuePrecision", ad.getRevenuePrecision());
            logEvent("ad_banner_cached", params);
        }

        public void onAdCollapsed(MaxAd ad) {
        }

        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        }

        public void onAdDisplayed(MaxAd ad) {
        }

        public void onAdExpanded(MaxAd ad) {
        }

        public void onAdHidden(MaxAd ad) {
        }
    };

    // interstitial
    boolean isInterstitialEnable = false;
    MaxInterstitialAd interstitialAd = null;
    /**
     * Set true on load or when the runnable finds the ad ready. Set false when the ad is shown,
     * closed or fails. InterstitialShow reads this flag instead of asking the ad.
     */
    AtomicBoolean interstitialIsLoaded = new AtomicBoolean(false);
    /**
     * Zero means never shown. It is set when the show starts and again on close, so the time limit
     * counts from when the ad closed.
     */
    AtomicLong interstitialLastShow = new AtomicLong(0);
    /**
     * Saved when the show starts and read by onAdDisplayed, so the impression event carries the
     * caller's source.
     */
    String _interstitialSource = null;
    Handler tasksHandler = new Handler();
    /**
     * True while a delayed load is posted. The update methods then skip the immediate run, so the
     * delay holds.
     */
    boolean runnableInterstitialLoadIsWaiting = false;
    /**
     * The waiting flag is cleared first, even when the run returns early, so later updates can
     * load again. An ad that is already ready is only marked loaded, not requested again.
     */
    Runnable runnableInterstitialLoad = new Runnable() {
        @Override
        public void run() {
            runnableInterstitialLoadIsWaiting = false;
            if (isPaused) return;
            // not created yet
            if (interstitialAd == null) return;
            if (!interstitialAd.isReady()) {
                logEvent("ad_interstitial_load", null);
                interstitialAd.loadAd();
            } else {
                interstitialIsLoaded.set(true);
            }
        }
    };


    /**
     * Drops an ad bound to a different activity. It then builds one for the current unit when
     * enabled, or rebuilds it if the unit id changed. It always ends by running the load runnable
     * unless a delayed retry is pending.
     */
    void InterstitialUpdate() {
        if (!isInitialized) return;
        if (interstitialAd != null && interstitialAd.getActivity() != activity) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (isInterstitialEnable && !interstitialAdUnit.isEmpty() && activity != null) {
            if (interstitialAd == null) {
                interstitialAd = new MaxInterstitialAd(interstitialAdUnit, activity);
                interstitialAd.setListener(interstitialAdListener);
            } else if (!interstitialAd.getAdUnitId().equals(interstitialAdUnit)) {
                interstitialAd.destroy();
                interstitialAd = new MaxInterstitialAd(interstitialAdUnit, activity);
                interstitialAd.setListener(interstitialAdListener);
            }
        }
        if (!runnableInterstitialLoadIsWaiting)
            runnableInterstitialLoad.run();
    }

    /**
     * True only while fewer than limit seconds have passed since the last interstitial. For
     * example, limit 30 and a last show 10,000 ms ago gives 10,000 < 30,000, so the show is
     * blocked. A last value of 0, a limit of 0, or a clock earlier than last all allow the show.
     */
    boolean interstitialCheckIsShowTimeLimitI() {
        final long now = System.currentTimeMillis();
        final long last = interstitialLastShow.get();
        if (last == 0) return false;
        if (now < last) return false;
        final long limit = interstitialShowTimeLimitI.get();
        if (limit == 0) return false;
        if (now - last < limit * 1000) return true;
        return false;
    }

    /**
     * Same check, but it measures from the last rewarded show with interstitialShowTimeLimitR, so
     * a recent rewarded ad also holds back interstitials.
     */
    boolean interstitialCheckIsShowTimeLimitR() {
        final long now = System.currentTimeMillis();
        final long last = rewardedLastShow.get();
        if (last == 0) return false;
        if (now < last) return false;
        final long limit = interstitialShowTimeLimitR.get();
        if (limit == 0) return false;
        if (now - last < limit * 1000) return true;
        return false;
    }

    /**
     * Checks run in this order: not loaded, interstitial time limit, rewarded time limit. Each
     * failed check logs a skip with its reason and returns false. true means the show was posted
     * to the UI thread, not that it has appeared; if the ad is null by then, nothing is shown.
     */
    public boolean InterstitialShow(final String source) {
        if (!interstitialIsLoaded.get()) {
            Bundle params = new Bundle();
            params.putString("reason", "notLoaded");
            params.putString("source", source);
            logEvent("ad_interstitial_skip", params);
            return false;
        }
        // time limit
        if (interstitialCheckIsShowTimeLimitI()) {
            Bundle params = new Bundle();
            params.putString("reason", "timeLimitInterstitial");
            params.putString("source", source);
            logEvent("ad_interstitial_skip", params);
            return false;
        }
        if (interstitialCheckIsShowTimeLimitR()) {
            Bundle params = new Bundle();
            params.putString("reason", "timeLimitRewarded");
            params.putString("source", source);
            logEvent("ad_interstitial_skip", params);
            return false;
        }
        // run on ui thread
        AppHelper.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The loaded flag is cleared before showAd, so calls made before the ad
                        // closes return false as not loaded.
                        interstitialIsLoaded.set(false);
                        if (interstitialAd != null) {
                            interstitialLastShow.set(System.currentTimeMillis());
                            _interstitialSource = source;
                            Bundle params = new Bundle();
                            params.putString("source", source);
                            logEvent("ad_interstitial_show", params);
                            interstitialAd.showAd();
                        }
                    }
                });
        return true;
    }

    /**
     * A closed ad reloads after 1 s and a failed load or display after 20 s. Each callback removes
     * any pending post first, so at most one delayed load is queued.
     */
    MaxAdListener interstitialAdListener = new MaxAdListener() {
        // [MaxAdListener]
        @Override
        public void onAdClicked(MaxAd ad) {
            Bundle params = new Bundle();
            params.putString("network", ad.getNetworkName());
            params.putString("creativeId", ad.getCreativeId());
            logEvent("ad_interstitial_click", params);
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // log failed
            Bundle params = new Bundle();
            params.putInt("errorCode", error.getCode());
            params.putString("errorStr", error.getMessage());
            logEvent("ad_interstitial_displayfailed", params);
            // wait and try next
            tasksHandler.removeCallbacks(runnableInterstitialLoad);
            // Delay is 20 * 1000 ms, which is 20 s.
            tasksHandler.postDelayed(runnableInterstitialLoad, 20 * 1000);
            runnableInterstitialLoadIsWaiting = true;
            interstitialIsLoaded.set(false);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // impression
            Bundle impressionParams = new Bundle();
            impressionParams.putString("network", ad.getNetworkName());
            impressionParams.putString("creativeId", ad.getCreativeId());
            impressionParams.putDouble("revenue", ad.getRevenue());
            impressionParams.putString("revenuePrecision", ad.getRevenuePrecision());
            impressionParams.putString("source", _interstitialSource);
            logEvent("ad_interstitial_impression", impressionParams);
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // Restarting the clock on close makes the interstitial limit measure time since the
            // user dismissed the ad.
            interstitialLastShow.set(System.currentTimeMillis());
            // wait 1S for load next
            tasksHandler.removeCallbacks(runnableInterstitialLoad);
            tasksHandler.postDelayed(runnableInterstitialLoad, 1 * 1000);
            runnableInterstitialLoadIsWaiting = true;
            interstitialIsLoaded.set(false);
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            Bundle params = new Bundle();
            params.putString("network", ad.getNetworkName());
            params.putString("creativeId", ad.getCreativeId());
            params.putDouble("revenue", ad.getRevenue());
            params.putString("revenuePrecision", ad.getRevenuePrecision());
            logEvent("ad_interstitial_cached", params);
            // The flag is set even while paused, since it reflects the SDK having an ad ready.
            interstitialIsLoaded.set(true);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // log failed
            Bundle params = new Bundle();
            params.putInt("errorCode", error.getCode());
            params.putString("errorStr", error.getMessage());
            logEvent("ad_interstitial_failed", params);
            // wait
            tasksHandler.removeCallbacks(runnableInterstitialLoad);
            tasksHandler.postDelayed(runnableInterstitialLoad, 20 * 1000);
            runnableInterstitialLoadIsWaiting = true;
            interstitialIsLoaded.set(false);
        }
    };

    // rewarded
    boolean isRewardedEnable = false;
    MaxRewardedAd rewardedAd = null;
    /**
     * Follows the same rules as interstitialIsLoaded, and is read by RewardedShow and
     * RewardedIsReady.
     */
    AtomicBoolean rewardedIsLoaded = new AtomicBoolean(false);
    /**
     * Also read by interstitialCheckIsShowTimeLimitR, so a rewarded show delays interstitials.
     */
    AtomicLong rewardedLastShow = new AtomicLong(0);
    String _rewardedSource = null;
    /**
     * Same role as the interstitial waiting flag, guarding runnableRewardedLoad.
     */
    boolean runnableRewardedLoadIsWaiting = false;
    /**
     * Mirrors runnableInterstitialLoad for the rewarded ad.
     */
    Runnable runnableRewardedLoad = new Runnable() {
        @Override
        public void run() {
            runnableRewardedLoadIsWaiting = false;
            if (isPaused) return;
            // not created yet
            if (rewardedAd == null) return;
            if (!rewardedAd.isReady()) {
                logEvent("ad_rewarded_load", null);
                rewardedAd.loadAd();
            } else {
                rewardedIsLoaded.set(true);
            }
        }
    };


    /**
     * Mirrors InterstitialUpdate, but gets the ad from MaxRewardedAd.getInstance instead of
     * constructing it.
     */
    void RewardedUpdate() {
        if (!isInitialized) return;
        if (rewardedAd != null && rewardedAd.getActivity() != activity) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
        if (isRewardedEnable && !rewardedAdUnit.isEmpty() && activity != null) {
            if (rewardedAd == null) {
                rewardedAd = MaxRewardedAd.getInstance(rewardedAdUnit, activity);
                rewardedAd.setListener(rewardedAdListener);
            } else if (!rewardedAd.getAdUnitId().equals(rewardedAdUnit)) {
                rewardedAd.destroy();
                rewardedAd = MaxRewardedAd.getInstance(rewardedAdUnit, activity);
                rewardedAd.setListener(rewardedAdListener);
            }
        }
        if (!runnableRewardedLoadIsWaiting)
            runnableRewardedLoad.run();
    }

    /**
     * Reports only the cached flag, which the listener and the runnable keep up to date.
     */
    public boolean RewardedIsReady() {
        return rewardedIsLoaded.get();
    }

    /**
     * Unlike interstitials, no time limit applies; only the loaded check can skip the show.
     * Starting the show sets rewardedLastShow, which then blocks interstitials for
     * interstitialShowTimeLimitR seconds.
     */
    public boolean RewardedShow(final String source) {
        if (!rewardedIsLoaded.get()) {
            Bundle params = new Bundle();
            params.putString("reason", "not_loaded");
            params.putString("source", source);
            logEvent("ad_rewarded_skip", params);
            return false;
        }
        // run on ui thread
        AppHelper.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before showAd so a repeated tap does not queue a second show.
                        rewardedIsLoaded.set(false);
                        if (rewardedAd != null) {
                            rewardedLastShow.set(System.currentTimeMillis());
                            _rewardedSource = source;
                            Bundle bundle = new Bundle();
                            bundle.putString("source", source);
                            logEvent("ad_rewarded_show", bundle);
                            rewardedAd.showAd();
                        }
                    }
                });
        return true;
    }

    /**
     * Retry timing matches the interstitial listener. The video start and completion callbacks are
     * left empty, and only onUserRewarded reaches the host.
     */
    MaxRewardedAdListener rewardedAdListener = new MaxRewardedAdListener() {
        @Override
        public void onAdClicked(MaxAd ad) {
            Bundle params = new Bundle();
            params.putString("network", ad.getNetworkName());
            params.putString("creativeId", ad.getCreativeId());
            logEvent("ad_rewarded_click", params);
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // log failed
            Bundle params = new Bundle();
            params.putInt("errorCode", error.getCode());
            params.putString("errorStr", error.getMessage());
            logEvent("ad_rewarded_displayfailed", params);
            // wait and try next
            tasksHandler.removeCallbacks(runnableRewardedLoad);
            tasksHandler.postDelayed(runnableRewardedLoad, 20 * 1000);
            runnableRewardedLoadIsWaiting = true;
            rewardedIsLoaded.set(false);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // impression
            Bundle impressionParams = new Bundle();
            impressionParams.putString("network", ad.getNetworkName());
            impressionParams.putString("creativeId", ad.getCreativeId());
            impressionParams.putDouble("revenue", ad.getRevenue());
            impressionParams.putString("revenuePrecision", ad.getRevenuePrecision());
            impressionParams.putString("source", _rewardedSource);
            logEvent("ad_rewarded_impression", impressionParams);
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // Measured from close so the rewarded limit on interstitials counts from when the user
            // returns.
            rewardedLastShow.set(System.currentTimeMillis());
            // wait 1S for load next
            tasksHandler.removeCallbacks(runnableRewardedLoad);
            tasksHandler.postDelayed(runnableRewardedLoad, 1 * 1000);
            runnableRewardedLoadIsWaiting = true;
            rewardedIsLoaded.set(false);
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            Bundle params = new Bundle();
            params.putString("network", ad.getNetworkName());
            params.putString("creativeId", ad.getCreativeId());
            params.putDouble("revenue", ad.getRevenue());
            params.putString("revenuePrecision", ad.getRevenuePrecision());
            logEvent("ad_rewarded_cached", params);
            rewardedIsLoaded.set(true);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // log failed
            Bundle params = new Bundle();
            params.putInt("errorCode", error.getCode());
            params.putString("errorStr", error.getMessage());
            logEvent("ad_rewarded_failed", params);
            // wait
            tasksHandler.removeCallbacks(runnableRewardedLoad);
            tasksHandler.postDelayed(runnableRewardedLoad, 20 * 1000);
            runnableRewardedLoadIsWaiting = true;
            rewardedIsLoaded.set(false);
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd ad) {
        }

        @Override
        public void onRewardedVideoStarted(MaxAd ad) {
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            logEvent("ad_rewarded_shouldreward", null);
            handler.shouldReward();
        }
    };

    /**
     * Every analytics event goes through the host handler. Load events pass a null bundle.
     */
    void logEvent(String event, Bundle bundle) {
        handler.logEvent(event, bundle);
    }

    /**
     * Runs through AppHelper on the UI thread. isInitialized is set before the updates so their
     * guards pass, and the host learns the consent result before any ad is created.
     */
    void onInitialized(final boolean consentGranted) {
        // run on ui thread
        AppHelper.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        isInitialized = true;
                        handler.OnConsented(consentGranted);
                        BannerUpdate();
                        InterstitialUpdate();
                        RewardedUpdate();
                    }
                });
    }

    /**
     * Uses the bound activity, so it needs onCreate first and must run before onDestroy clears the
     * activity.
     */
    public void showMediationDebugger() {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }
}
