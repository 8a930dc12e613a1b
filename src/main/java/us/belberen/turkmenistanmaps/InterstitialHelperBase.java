/*
 * Base for helpers that show an interstitial and run a caller's action once the interstitial is
 * out of the way. showAd stores the action. The subclass's getState value, compared with AdState
 * constants, then picks when the action runs: before the show attempt, right after it, on failure,
 * or when hideAfterLoad or hideAfterShow is called. Each of these points also calls
 * AdBannerHelper.onInterstitialFinished. A static receiver copies one item from a paused playback
 * broadcast into shared static fields.
 */
package us.belberen.turkmenistanmaps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class InterstitialHelperBase {

    static Context appContext;
    static LocalBroadcastManager localBroadcast;
    static AudioServiceReceiver serviceReceiver;

    /**
     * AudioServiceReceiver fills this only while awaitingItem is true.
     */
    static AudioItem savedItem;
    static boolean awaitingItem;

    private Runnable pendingAction;

    boolean adsEnabled = true;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "".equals(intent.getAction())) {
                switch (PlaybackEvents.PlaybackEvent.valueOf(intent.getStringExtra(""))) {
                    case Paused:
                        // Only the first Paused event after awaitingItem is set is kept, because
                        // clearing the flag stops later events from overwriting savedItem.
                        if (awaitingItem) {
                            savedItem = intent.getParcelableExtra("");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The action is cleared after it runs, so a later hide call or the second branch of showAd
     * finds nothing to repeat.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }


    protected abstract boolean canShowFrom(Activity activity);

    protected abstract boolean tryShow();

    protected abstract int getState();

    protected abstract void load();

    protected abstract boolean isReady();

    protected abstract boolean isLoaded();

    protected void onHidden() {}

    protected final void hideAfterLoad() {
        // Only the states that wait for a hide run the action here, but onInterstitialFinished is
        // called in every state.
        if (getState() == AdState.AFTER_LOAD_HIDDEN || getState() == AdState.AFTER_ANY_HIDDEN) {
            runPendingAction();
        }
        AdBannerHelper.onInterstitialFinished();
    }

    protected final void hideAfterShow() {
        // After a shown interstitial closes, only AFTER_ANY_HIDDEN runs the action.
        // AFTER_LOAD_HIDDEN waits for hideAfterLoad only.
        if (getState() == AdState.AFTER_ANY_HIDDEN) {
            runPendingAction();
        }
        AdBannerHelper.onInterstitialFinished();
    }

    public final boolean showAd(Runnable action) {
        pendingAction = action;
        // BEFORE_SHOW runs the action before tryShow, and the show is still attempted afterwards.
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdBannerHelper.onInterstitialFinished();
        }
        boolean attemptSuccessful = tryShow();
        // A failed attempt never gets a hide callback, so the action runs now. AFTER_SHOW also
        // runs it now when the attempt succeeds.
        if (!attemptSuccessful || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdBannerHelper.onInterstitialFinished();
        }
        return attemptSuccessful;
    }

}
