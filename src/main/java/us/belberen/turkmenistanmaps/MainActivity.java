/*
 * Builds the list in code from MAP_TITLES, which runs parallel to MAP_SCREENS, so the row at
 * position i opens MAP_SCREENS[i]. A tap hands the start of that screen to showAd, which runs it
 * at the point the ad state chooses.
 */
package us.belberen.turkmenistanmaps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the map screens by their titles and opens the one picked, through the
 * interstitial.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Must keep the order and length of MAP_TITLES; a title without a matching screen would throw
     * when tapped.
     */
    static final Class<?>[] MAP_SCREENS = {Map35684.class, Map35688.class, Map35690.class};
    private static final int[] MAP_TITLES = {R.string.Map35684_activity_title, R.string.Map35688_activity_title, R.string.Map35690_activity_title};

    InterstitialHelperBase interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[MAP_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(MAP_TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position is final, so the Runnable can still read it, even if it only runs after
                // the ad closes.
                interstitial.showAd(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(MainActivity.this, MAP_SCREENS[position]));
                    }
                });
            }
        });
        setContentView(list);
        // Set at the end of onCreate; list taps cannot arrive before onCreate returns, so the
        // field is set by then.
        interstitial = new InterstitialHelper(this);
    }

}
