/*
 * Plain int constants, so they can match the integer resource that InterstitialHelper reads for
 * its state; AdsTest runs showAd under each of them.
 */
package us.belberen.turkmenistanmaps;

/**
 * When InterstitialHelperBase.showAd runs the action that it is given.
 */
final class AdState {

    /** Before the ad is tried. */
    static final int BEFORE_SHOW = 0;
    /** As soon as the ad shows, or at once when it can't. */
    static final int AFTER_SHOW = 1;
    /** When an ad shown once its load finished is closed. */
    static final int AFTER_LOAD_HIDDEN = 2;
    /** When any shown ad is closed. */
    static final int AFTER_ANY_HIDDEN = 3;

    private AdState() {
    }

}
