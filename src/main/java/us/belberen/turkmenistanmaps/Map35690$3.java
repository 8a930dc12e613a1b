package us.belberen.turkmenistanmaps;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Button handler for the permission rationale dialog. Positive requests again with the same code
 * 1; negative hides the marker on the page.
 */
final class Map35690$3 implements DialogInterface.OnClickListener {
    final Map35690 activity;

    Map35690$3(Map35690 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                // Request permissions
                ActivityCompat.requestPermissions(activity, Map35690.permissions, 1);
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
                // Hide location
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hide location marker from UI
                        activity.webView.loadUrl("javascript:hideMyLocation()");
                    }
                });
                break;
            }
        }
    }
}
