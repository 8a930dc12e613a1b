/*
 * Reads an activity's theme from the package manager by the activity's own component name, so no
 * inflated view is needed; the class only holds this static method.
 */
package us.belberen.turkmenistanmaps;

import android.app.Activity;
import android.content.pm.PackageManager;

final class ActivityStyleResolver {

    private ActivityStyleResolver() {
    }

    /**
     * The theme resource id of the activity as the manifest gives it, the application's when the
     * activity sets none, or 0 when the activity is not in the manifest.
     */
    static int resolveThemeId(Activity activity) {
        try {
            // Flag 0 asks for no extra metadata.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

}
