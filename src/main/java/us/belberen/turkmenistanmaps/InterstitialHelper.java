/*
 * Fills in the hooks that InterstitialHelperBase.showAd calls, over one InterstitialAd tied to one
 * activity. The constructor starts a load at once, and the first helper built also sets up the
 * shared context and the audio receiver. tryShow either shows an ad at once or marks it to be
 * shown when onLoaded fires. onClosed reloads and reports through hideAfterShow or hideAfterLoad,
 * depending on which path showed the ad.
 */
package us.belberen.turkmenistanmaps;

import android.app.Activity;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import adstandin.InterstitialAd;

/**
 * The app's interstitial, over the ad service, shown from the activity that creates it. When the
 * action given to showAd runs is the setting R.integer.interstitial_ad_state, an AdState value.
 */
final class InterstitialHelper extends InterstitialHelperBase implements InterstitialAd.Listener {

    private final Activity activity;
    private final int state;
    private final InterstitialAd ad = new InterstitialAd();
    /** Set while an ad that tryShow accepted waits for its load to finish. */
    private boolean showOnLoad;
    /**
     * Tells onClosed which path showed the ad; for an ad loaded first, AdsTest expects
     * AFTER_LOAD_HIDDEN to run nothing ("000").
     */
    private boolean shownAtOnce;

    InterstitialHelper(Activity activity) {
        this(activity, activity.getResources().getInteger(R.integer.interstitial_ad_state));
    }

    InterstitialHelper(Activity activity, int state) {
        this.activity = activity;
        this.state = state;
        // This static setup runs only once, and later helpers share the receiver registered here.
        if (appContext == null) {
            appContext = activity.getApplicationContext();
            localBroadcast = LocalBroadcastManager.getInstance(appContext);
            serviceReceiver = new AudioServiceReceiver();
            // The action that AudioServiceReceiver checks.
            localBroadcast.registerReceiver(serviceReceiver, new IntentFilter(""));
        }
        ad.setListener(this);
        load();
    }

    @Override
    protected boolean canShowFrom(Activity from) {
        return from != null && !from.isFinishing();
    }

    /**
     * Shows a loaded ad at once, or accepts one still loading and shows it when its load finishes.
     */
    @Override
    protected boolean tryShow() {
        if (!canShowFrom(activity) || !isReady()) {
            return false;
        }
        // Both are set before showing, so the audio receiver and any banner asked for during the
        // ad already see them.
        awaitingItem = true;
        AdBannerHelper.interstitialShowing = true;
        if (isLoaded()) {
            shownAtOnce = true;
            return ad.show(activity);
        }
        showOnLoad = true;
        return true;
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected void load() {
        ad.load();
    }

    @Override
    protected boolean isReady() {
        // A load still in progress counts, so showAd can accept an ad before it has loaded.
        return adsEnabled && (ad.isLoaded() || ad.isLoading());
    }

    @Override
    protected boolean isLoaded() {
        return ad.isLoaded();
    }

    @Override
    public void onLoaded() {
        if (showOnLoad) {
            showOnLoad = false;
            shownAtOnce = false;
            // Where the activity went meanwhile, the ad is over as if closed.
            if (!canShowFrom(activity) || !ad.show(activity)) {
                hideAfterLoad();
            }
        }
    }

    @Override
    public void onClosed() {
        // Reloads before reporting, so the next showAd has an ad on its way.
        load();
        if (shownAtOnce) {
            hideAfterShow();
        } else {
            hideAfterLoad();
        }
    }

}
