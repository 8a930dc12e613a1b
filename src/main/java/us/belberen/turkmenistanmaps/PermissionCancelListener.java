/*
 * Handles the permission rationale dialog being dismissed without pressing a button. It calls the
 * page's hideMyLocation on the UI thread, the same result as the dialog's Cancel button.
 */
package us.belberen.turkmenistanmaps;

import android.content.DialogInterface;

final class PermissionCancelListener implements DialogInterface.OnCancelListener {

    final Map35684 activity;

    PermissionCancelListener(Map35684 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        activity.webView.loadUrl("javascript:hideMyLocation()");
                    }
                }
        );
    }

}
