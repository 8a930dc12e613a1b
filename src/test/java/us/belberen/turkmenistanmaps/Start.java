/*
 * A Robolectric test used as a way to run the app by hand. Native graphics mode makes draw() paint
 * real pixels, so the saved PNG looks like the screen. The picked screen is built from the very
 * intent MainActivity started, once the list tap and any ad close have let that intent be sent.
 */
package us.belberen.turkmenistanmaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as a user would (README): prints what the launcher shows and
 * saves it as target/start.png. With -Dpick=N it then picks item N, closes the ad, and does the
 * same for the map screen that opens (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Idling first lets posted work, such as the ad load, finish before the screen is
        // captured.
        shadowOf(Looper.getMainLooper()).idle();
        show(start, "target/start.png");
        String pick = System.getProperty("pick");
        if (pick != null && !pick.isEmpty()) {
            ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
            // parseInt throws NumberFormatException for a pick that is not a number.
            list.performItemClick(null, Integer.parseInt(pick), 0);
            Dialog ad = ShadowDialog.getLatestDialog();
            if (ad != null && ad.isShowing()) {
                System.out.println("An ad shows; closing it.");
                ad.dismiss();
            }
            // Idling after the dismiss lets an action that waits for the ad to close run and start
            // the screen.
            shadowOf(Looper.getMainLooper()).idle();
            // Something must have been started by now, since the next line reads its class name.
            Intent opened = shadowOf(start).getNextStartedActivity();
            Class<? extends Activity> screenClass = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
            // Passing the intent hands the screen whatever MainActivity put in it.
            Activity screen = Robolectric.buildActivity(screenClass, opened).setup().visible().get();
            show(screen, "target/screen.png");
        }
    }

    private static void show(Activity activity, String png) throws IOException {
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
        View root = activity.getWindow().getDecorView();
        // The decor view needs the nonzero size that visible() gives it, since createBitmap
        // rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "\"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof WebView) {
            System.out.println(indent + "page " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "item " + i + ": \"" + list.getItemAtPosition(i) + "\"");
            }
            return;
        }
        if (view instanceof ViewGroup) {
            // Children keep the same indent, so the printout is flat.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
