/*
 * Makes banners wait for the interstitial through static state that all screens share. setupAd
 * parks the asking screen while interstitialShowing is set, and onInterstitialFinished clears the
 * flag and hands that screen back through onDelayedAdLoad.
 */
package us.belberen.turkmenistanmaps;

import android.widget.LinearLayout;

import adstandin.BannerView;

/**
 * Puts the ad service's banner into a screen's ad area, or holds it back while an interstitial
 * holds the screen.
 */
final class AdBannerHelper {

    /**
     * Set while an interstitial holds the screen. A banner asked for meanwhile waits for
     * onInterstitialFinished.
     */
    static boolean interstitialShowing;
    /**
     * Holds one screen only, so a second setupAd during the same interstitial replaces the first.
     */
    private static AndromoActivity waitingScreen;

    private AdBannerHelper() {
    }

    static void setupAd(AndromoActivity activity, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        if (interstitialShowing) {
            waitingScreen = activity;
            return;
        }
        adLayout.removeAllViews();
        adLayout.addView(new BannerView(activity));
    }

    /**
     * Lets banners load again, and has the screen whose banner waited set it up.
     */
    static void onInterstitialFinished() {
        interstitialShowing = false;
        AndromoActivity screen = waitingScreen;
        waitingScreen = null;
        // A screen that is finishing is dropped rather than given a banner.
        if (screen != null && !screen.isFinishing()) {
            screen.onDelayedAdLoad();
        }
    }

}
