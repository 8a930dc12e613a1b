package us.belberen.turkmenistanmaps;

import android.graphics.Bitmap;
import android.support.v4.view.MenuItemCompat;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client for Map35690 that mirrors page loading into the activity state.
 */
final class Map35690$2 extends WebViewClient {
    final Map35690 activity;

    Map35690$2(Map35690 activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        activity.pageLoading = true;
        activity.updateRefreshItem();
    }

    /**
     * Every finished load starts over with a coarse first fix. The permission check runs only now,
     * so any hideMyLocation call reaches a loaded page.
     */
    @Override
    public void onPageFinished(final WebView view, final String url) {
        // Reset the first fix flag
        activity.awaitingFirstFix = true;
        // Overwrite loading flag
        activity.pageLoading = false;
        // Check permissions and refresh location, if possible
        Map35690.checkLocationPermissions(activity);
        // Restore the refresh item
        if (activity.refreshItem != null) {
            MenuItemCompat.collapseActionView(activity.refreshItem);
        }
    }
}
