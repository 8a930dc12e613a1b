/*
 * Drives the ads from a live MainActivity. idle() drains the main looper, which is where ad loads
 * end and listener callbacks run, so each test idles at the point where it wants those to have
 * happened. closeAds dismisses any dialog still open, which lets the interstitial close and its
 * shared static state settle before the next test.
 */
package us.belberen.turkmenistanmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import adstandin.BannerView;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private MainActivity start;
    private int runs;
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs++;
        }
    };

    @Before
    public void openStart() {
        start = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void closeAds() {
        Dialog ad = ShadowDialog.getLatestDialog();
        if (ad != null) {
            ad.dismiss();
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows an ad in the state; returns the runs of the action on showAd, once shown, once closed. */
    private String show(int state, boolean loadedFirst) {
        // Each digit is the run count at one point. For AFTER_SHOW with a loaded ad, the action
        // has already run when showAd returns, giving "111". AFTER_ANY_HIDDEN waits for the
        // dismiss, giving "001".
        runs = 0;
        InterstitialHelper helper = new InterstitialHelper(start, state);
        if (loadedFirst) {
            // Idling lets the load finish, so tryShow shows the ad at once; without it the ad is
            // still loading and onLoaded shows it during the next idle.
            idle();
        }
        assertTrue(helper.showAd(action));
        String seen = "" + runs;
        idle();
        // Both paths must have the ad on screen by this point.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        seen += runs;
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        return seen + runs;
    }

    @Test
    public void showAdRunsTheActionWhenTheStateSays() {
        assertEquals("111", show(AdState.BEFORE_SHOW, true));
        assertEquals("111", show(AdState.AFTER_SHOW, true));
        // Loaded first, the ad is shown at once and closed through hideAfterShow, so this state
        // never runs the action.
        assertEquals("000", show(AdState.AFTER_LOAD_HIDDEN, true));
        // Shown from onLoaded instead, the ad closes through hideAfterLoad, which runs the action.
        assertEquals("001", show(AdState.AFTER_LOAD_HIDDEN, false));
        assertEquals("001", show(AdState.AFTER_ANY_HIDDEN, true));
        assertEquals("001", show(AdState.AFTER_ANY_HIDDEN, false));
    }

    @Test
    public void anAdThatCannotShowRunsTheActionAtOnce() {
        InterstitialHelper helper = new InterstitialHelper(start, AdState.AFTER_ANY_HIDDEN);
        idle();
        // A finishing activity fails canShowFrom, so showAd returns false, runs the action at once
        // and makes no dialog.
        start.finish();
        assertFalse(helper.showAd(action));
        assertEquals(1, runs);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aBannerHeldBackByTheInterstitialLoadsWhenItCloses() {
        InterstitialHelper helper = new InterstitialHelper(start, AdState.BEFORE_SHOW);
        idle();
        helper.showAd(action);
        // Built while the ad shows, this screen is parked by setupAd and gets no banner until the
        // dismiss below.
        Map35690 screen = Robolectric.buildActivity(Map35690.class).setup().get();
        LinearLayout adLayout = screen.findViewById(R.id.contentAdLayout);
        assertEquals(0, adLayout.getChildCount());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(adLayout.getChildAt(0) instanceof BannerView);
    }

    private static Intent paused(final AudioItem item) {
        // The receiver's hidden keys for the event and the item stand as one empty key here, so
        // the item is handed on by the intent's own lookup.
        Intent intent = new Intent("") {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Parcelable> T getParcelableExtra(String name) {
                return (T) item;
            }
        };
        return intent.putExtra("", PlaybackEvents.PlaybackEvent.Paused.name());
    }

    @Test
    public void theReceiverKeepsTheFirstPausedItemWhileAnAdShows() {
        idle();
        // The list is the content view that MainActivity set, so it is the first child of the
        // content frame.
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        // Tapping with a loaded ad starts the interstitial, which sets awaitingItem before the
        // broadcasts are sent.
        list.performItemClick(null, 0, 0);
        AudioItem first = new AudioItem();
        InterstitialHelperBase.localBroadcast.sendBroadcastSync(paused(first));
        // sendBroadcastSync delivers at once, so no idle is needed before the check.
        InterstitialHelperBase.localBroadcast.sendBroadcastSync(paused(new AudioItem()));
        assertSame(first, InterstitialHelperBase.savedItem);
    }
}
