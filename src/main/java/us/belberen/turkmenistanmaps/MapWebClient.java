/*
 * Connects page loading in the map WebView to Map35684's state. onPageStarted marks the page as
 * loading and expands the refresh item. onPageFinished resets awaitingFirstFix so the next fix is
 * the coarse, silent one. It then clears the loading flag, starts the location request and
 * collapses the refresh item.
 */
package us.belberen.turkmenistanmaps;

import android.graphics.Bitmap;
import android.support.v4.view.MenuItemCompat;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class MapWebClient extends WebViewClient {

    final Map35684 activity;

    MapWebClient(Map35684 activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        activity.awaitingFirstFix = true;
        activity.pageLoading = false;
        Map35684.requestLocationAccess(activity);
        if (activity.refreshItem != null) {
            MenuItemCompat.collapseActionView(activity.refreshItem);
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.pageLoading = true;
        activity.updateRefreshItem();
    }

}
