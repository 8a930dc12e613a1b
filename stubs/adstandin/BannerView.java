/*
 * Shows a fixed grey "Ad" bar at least 50 dp tall.
 */
package adstandin;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for an ad service's banner (see README): a plain grey bar that reads "Ad". It reaches
 * no ad network.
 */
public class BannerView extends TextView {

    public BannerView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.rgb(0x42, 0x42, 0x42));
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

}
