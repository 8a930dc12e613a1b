/*
 * Screens supply their layout, title and parents through the abstract methods, and the base wires
 * them together. onCreate sets the layout right after super, then shows Up when isParentReachable
 * says so. Pressing Up asks findParent for the first declared parent that exists, opens it and
 * finishes this screen. ParentChecker gives the same lookup as a yes-or-no answer.
 */
package us.belberen.turkmenistanmaps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the screens: sets the layout that the screen gives before the screen looks up its views,
 * shows the title in the action bar, and offers Up to the parent screen when that is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the parent screens, the first reachable one being the target of Up.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so AppCompat has set up the window whose support action bar
        // is read next.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // This is null under a theme without an action bar, and then Up is simply not offered.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * AdBannerHelper calls this on the screen whose banner it held back once the banner may load.
     * Screens with a banner set it up again; the base has none.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item looks for a parent; other items, or Up with no parent found, go to
        // the default handling.
        String parent = item.getItemId() == android.R.id.home ? findParent(this) : null;
        if (parent != null) {
            // CLEAR_TOP with SINGLE_TOP brings a parent already on the back stack forward instead
            // of stacking a new copy.
            startActivity(new Intent().setClassName(this, parent)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of the activity's parent class names that is an activity of this app, or null.
     */
    static String findParent(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                // Throws NameNotFoundException when the class is not declared as an activity of
                // this app, so a call that returns is the test.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app: try the next one.
            }
        }
        // An empty array also reaches this line at once.
        return null;
    }

    public static class ParentChecker {
        /**
         * Whether Up has a screen to go to. The style names the screens' theme family, which all
         * screens of this app share, so it does not narrow the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }
    }

}
