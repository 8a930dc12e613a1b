/*
 * Handles the two buttons of the location rationale dialog built in requestLocationAccess. OK
 * sends the system request for both location permissions. Cancel calls the page's hideMyLocation
 * on the UI thread.
 */
package us.belberen.turkmenistanmaps;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class PermissionDialogListener implements DialogInterface.OnClickListener {

    final Map35684 activity;

    PermissionDialogListener(Map35684 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Code 1 sends the answer to the case 1 branch of onRequestPermissionsResult. That
                // branch starts updates only when every result is granted.
                ActivityCompat.requestPermissions(activity, Map35684.locationPermissions, 1);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Any other button value falls through without action, and the dialog sets only
                // the positive and negative buttons.
                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.webView.loadUrl("javascript:hideMyLocation()");
                            }
                        }
                );
                break;
        }
    }

}
