/*
 * Starts MainActivity under Robolectric and goes through the three rows in turn. For each row it
 * checks the title, clicks the row and dismisses the dialog that the click leaves showing. It then
 * checks that the started activity is the matching MAP_SCREENS class and that its action bar shows
 * the same title.
 */
package us.belberen.turkmenistanmaps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void listsTheMapScreensAndOpensThePickedOne() {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast holds only while the list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = {"Ashgabat", "Darvaza Gas Crater", "Merv"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
            list.performItemClick(null, i, i);
            Dialog ad = ShadowDialog.getLatestDialog();
            ad.dismiss();
            // Idling after the dismiss lets work posted on close run before the started intent is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(start).getNextStartedActivity();
            assertEquals(MainActivity.MAP_SCREENS[i].getName(), opened.getComponent().getClassName());
            AndromoActivity screen = (AndromoActivity) Robolectric.buildActivity(MainActivity.MAP_SCREENS[i].asSubclass(AndromoActivity.class), opened).setup().get();
            assertEquals(titles[i], screen.getSupportActionBar().getTitle());
        }
    }
}
