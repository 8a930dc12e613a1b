package us.belberen.turkmenistanmaps;

import android.content.DialogInterface;

/**
 * Runs when the rationale dialog is dismissed without a button, and hides the marker just as the
 * negative button does.
 */
final class Map35690$4 implements DialogInterface.OnCancelListener {
    final Map35690 activity;

    Map35690$4(Map35690 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Hide location marker from UI
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide location marker from UI
                activity.webView.loadUrl("javascript:hideMyLocation()");
            }
        });
    }
}
