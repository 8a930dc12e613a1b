package us.belberen.turkmenistanmaps;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Hosts the map page in a web view and feeds it the device location. Each start of location
 * updates is one-shot: onLocationChanged stops them again after it handles a location.
 */
public class Map35690 extends AndromoActivity implements LocationListener {
    // Cached values
    int cachedTheme = -1;

    // Parent check
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int lastIndex = -1;

    // Menu items
    MenuItem refreshItem;

    // Web View
    WebView webView = null;

    // Last known location
    private Location lastLocation = null;

    // Location Manager
    private LocationManager locationManager = null;

    // Make control of location services
    boolean locationEnabled = true;

    // Make control of first location fix
    boolean awaitingFirstFix = true;

    // Whether the map page is currently loading
    boolean pageLoading = false;

    /**
     * Requested together under request code 1; onRequestPermissionsResult and
     * RationaleButtonListener rely on that same code.
     */
    static String[] permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Invokes the specified parameterless method of WebView through reflection.
     * Any errors raised by the lookup or the invocation are ignored.
     *
     * @param methodName Name of the method to be invoked.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                // The method is looked up by name at run time, so a name WebView does not have is
                // silently a no-op.
                final Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    method.invoke(webView);
                }
            } catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) { }
        }
    }

    /**
     * Starts location updates when both location permissions are granted.
     * Otherwise requests them, showing an explanation dialog first when the
     * platform asks for a rationale.
     *
     * @param activityContext Map activity to work on.
     */
    static void checkLocationPermissions(final Map35690 activityContext) {
        // Both fine and coarse permission must be granted before updates start; holding only one
        // of them leads to a new request.
        if (activityContext.locationEnabled) {
            // Check location permissions
            if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activityContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Activate location updates
                activityContext.startLocationUpdates();
            } else {
                // Check requirements
                if (ActivityCompat.shouldShowRequestPermissionRationale(activityContext, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activityContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final String message = activityContext.getString(R.string.location_permission_request);
                    // Create listeners for permission alert
                    final RationaleButtonListener dialogListener = new RationaleButtonListener(activityContext);
                    // Dismissing the dialog with back or an outside touch fires no button, so this
                    // listener hides the marker just as the negative button does.
                    final RationaleCancelListener cancelListener = new RationaleCancelListener(activityContext);
                    // Build and show alert
                    new AlertDialog.Builder(activityContext).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
                } else {
                    // Request permissions
                    ActivityCompat.requestPermissions(activityContext, permissions, 1);
                }
            }
        }
    }

    /**
     * Stops location updates.
     */
    private void stopLocationUpdates() {
        // The manager is only set once startLocationUpdates has run, so this does nothing before
        // the first start.
        if (locationEnabled && locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Starts new location information retrieval transaction by creating new
     * criteria with accuracy dependent on awaitingFirstFix property and
     * resolving the best provider of location updates matching that criteria.
     */
    final void startLocationUpdates() {
        if (locationEnabled) {
            locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                final Criteria criteria = new Criteria();
                // The first fix after a page load asks for coarse accuracy. refreshCurrentLocation
                // clears awaitingFirstFix, so later requests ask for fine accuracy.
                if (awaitingFirstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // Only enabled providers are considered. Null means none fits, and then no updates
                // are requested and lastLocation is left unchanged.
                final String provider = locationManager.getBestProvider(criteria, true);
                if (provider != null) {
                    // Zero minimum time and distance deliver updates as soon as they are
                    // available; onLocationChanged removes the listener after one is handled.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                    // Seeds a location the page can read before a new fix arrives. This becomes
                    // null when the provider has no cached location.
                    lastLocation = locationManager.getLastKnownLocation(provider);
                }
            }
        }
    }

    /**
     * A JavaScript interface for the map activity. Provides location data for
     * the current map script, allows to hint the Android platform that
     * navigation should be started for specified latitude and longitude
     * coordinates.
     */
    public class JavaScriptInterface {
        /**
         * Returns last measured latitude.
         *
         * @return Last measured latitude (0.0 if not available).
         */
        @android.webkit.JavascriptInterface
        @SuppressWarnings("unused") // All public methods are considered possibly "unused" in IDE
        public double getLatitude() {
            if (locationEnabled) {
                if (lastLocation != null) {
                    return lastLocation.getLatitude();
                }
            }
            // 0.0 is also a valid coordinate, so script should check isLocationAvailable before
            // trusting this value.
            return 0.0;
        }

        /**
         * Returns last measured longitude.
         *
         * @return Last measured longitude (0.0 if not available).
         */
        @android.webkit.JavascriptInterface
        @SuppressWarnings("unused") // All public methods are considered possibly "unused" in IDE
        public double getLongitude() {
            if (locationEnabled) {
                if (lastLocation != null) {
                    return lastLocation.getLongitude();
                }
            }
            return 0.0;
        }

        /**
         * Returns whether a last location is known.
         *
         * @return True if the last location is not null.
         */
        @android.webkit.JavascriptInterface
        @SuppressWarnings("unused") // All public methods are considered possibly "unused" in IDE
        public boolean isLocationAvailable() {
            return locationEnabled && (lastLocation != null);
        }

        /**
         * Returns the information whether there exists an application on the
         * system that is able to navigate using Google Navigation URL.
         *
         * @param latitude Latitude of the destination.
         * @param longitude Longitude of the destination.
         * @return True when there exists at least one application able to
         * navigate using specified coordinates.
         */
        @android.webkit.JavascriptInterface
        @SuppressWarnings("unused") // All public methods are considered possibly "unused" in IDE
        public boolean isNavigationAppAvailable(final double latitude, final double longitude) {
            if (locationEnabled) {
                // The destination is formatted as, for example, 37.95 and 58.38 giving
                // "google.navigation:q=37.95,58.38".
                final Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                // MATCH_DEFAULT_ONLY keeps only activities that accept an implicit startActivity,
                // which is how navigateToLocation launches the same intent.
                final List<ResolveInfo> availableActivities = getPackageManager().queryIntentActivities(navigationIntent, PackageManager.MATCH_DEFAULT_ONLY);
                return availableActivities.size() > 0;
            } else {
                return false;
            }
        }

        /**
         * Starts an activity to begin navigation using Google Navigation URL.
         *
         * @param latitude Latitude of the destination.
         * @param longitude Longitude of the destination.
         */
        @android.webkit.JavascriptInterface
        @SuppressWarnings("unused") // All public methods are considered possibly "unused" in IDE
        public void navigateToLocation(final double latitude, final double longitude) {
            // With no matching activity startActivity throws, so script should call
            // isNavigationAppAvailable first.
            if (locationEnabled) {
                final Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                startActivity(navigationIntent);
            }
        }

        /**
         * Refreshes the current location with fine accuracy, requesting the
         * location permissions first if they are not granted.
         */
        @android.webkit.JavascriptInterface
        @SuppressWarnings("unused") // All public methods are considered possibly "unused" in IDE
        public void refreshCurrentLocation() {
            // The dialog and the location listener need the UI thread, which also owns the fields.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag makes the next request use fine accuracy and sends its result to
                    // the marker-update path of onLocationChanged.
                    if (locationEnabled) {
                        // Overwrite first fix state
                        awaitingFirstFix = false;

                        // Check location permissions and start location updates
                        checkLocationPermissions(Map35690.this);
                    }
                }
            });
        }

        /**
         * Stops location updates. They can be started again with a call to
         * refreshCurrentLocation().
         */
        @android.webkit.JavascriptInterface
        @SuppressWarnings("unused") // All public methods are considered possibly "unused" in IDE
        public void stopLocationRequest() {
            if (locationEnabled) {
                stopLocationUpdates();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35690_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected void setContentView() {
        // Set content view
        setContentView(R.layout.map_main);
    }

    /**
     * While awaitingFirstFix is set, the location is only stored and no marker script runs. After
     * that, each update calls refreshCurrentLocationMarker with true when lastLocation was
     * replaced and false when the new location was rejected.
     */
    @Override
    public void onLocationChanged(final Location location) {
        if (locationEnabled) {
            if (location != null) {
                if (awaitingFirstFix) {
                    // Save last location
                    lastLocation = location;

                    // Overwrite loading flag
                    awaitingFirstFix = false;

                    // Stop location updates
                    stopLocationUpdates();
                } else {
                    // Handle location updates in a dedicated UI thread, after page loads
                    if (webView != null) {
                        // Resolve new UI state
                        Runnable runnable;
                        // With nothing stored yet, the new location is always taken.
                        if (lastLocation == null) {
                            // The script call is posted to the UI thread because a WebView must
                            // only be used there.
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            };
                            // Save last location
                            lastLocation = location;
                        } else {
                            if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                                // Accuracy is a radius in meters, so smaller is better, and the
                                // difference is truncated toward zero. The new location must
                                // therefore be at least 1 m more precise. For example, 12.0
                                // against 15.0 gives -3 and replaces the old location, while 14.5
                                // against 15.2 gives -0.7, which truncates to 0 and keeps the old
                                // one.
                                if (((int)(location.getAccuracy() - lastLocation.getAccuracy())) < 0) {
                                    runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                        }
                                    };
                                    // Save last location
                                    lastLocation = location;
                                } else {
                                    runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                        }
                                    };
                                }
                            } else {
                                // Without an accuracy on both sides the two cannot be compared, so
                                // the newer location wins.
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                };
                                // Save last location
                                lastLocation = location;
                            }
                        }

                        // Execute UI update code
                        runOnUiThread(runnable);

                        // Stop location updates
                        stopLocationUpdates();
                    }
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(final String provider) {
        // Unused
    }

    @Override
    public void onProviderEnabled(final String provider) {
        // Unused
    }

    @Override
    public void onStatusChanged(final String provider, final int status, Bundle extras) {
        // Unused
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Call superclass
        super.onCreate(savedInstanceState);

        // Resolve the cached value at first create
        if (cachedTheme == -1) {
            // -1 marks an unresolved theme, so the style is resolved once per instance.
            cachedTheme = ActivityStyleResolver.resolveThemeId(this);
        }

        // Set activity title
        setToolbarTitle(R.string.Map35690_activity_title);

        // Set up content views
        {
            // Get reference for map view
            webView = findViewById(R.id.webViewMap);
            if (webView != null) {
                // Set up the web view
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                // Page script reaches JavaScriptInterface as "andromomap". It is added before
                // loadUrl so the first page load already sees it. Its methods are called on a
                // WebView background thread, not the UI thread.
                webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
                // PageLoadClient keeps pageLoading and the refresh item in step with loading, and
                // starts the location check once the page has finished.
                webView.setWebViewClient(new PageLoadClient(this));
                webView.loadUrl("file:///android_asset/Map35690/map.html");
            }
        }

        // Set up advertisement banners (if available)
        {
            // Setup ad
            final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
            AdBannerHelper.setupAd(this, adLayout);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Call superclass
        super.onDelayedAdLoad();

        // Setup ad
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBannerHelper.setupAd(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate menu template
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.map_options_menu, menu);

        // Attach internal references to those views
        this.refreshItem = menu.findItem(R.id.refresh);

        // Refresh state of menu items
        if (pageLoading) {
            // The menu can be created after the page began loading, so the loading state set by
            // onPageStarted is applied here as well.
            updateRefreshItem();
        }

        // Call superclass
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when loading starts and from onCreateOptionsMenu; does nothing before the menu
     * exists.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            // Switch the refresh item to its loading state
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Reloading runs onPageFinished again, which resets awaitingFirstFix and repeats
                // the permission check.
                webView.reload();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onStart() {
        // Call superclass
        super.onStart();
    }

    @Override
    public void onStop() {
        // Call superclass
        super.onStop();
    }

    @Override
    public void onPause() {
        // Call superclass
        super.onPause();

        // Pause the web view and stop location updates
        invokeWebViewMethod("onPause");
        // Updates stop while paused. onResume does not restart them; they restart on the next page
        // load or on refreshCurrentLocation.
        stopLocationUpdates();
    }

    @Override
    public void onResume() {
        // Call superclass
        super.onResume();

        // Resume the web view
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onDestroy() {
        // Call superclass
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Call superclass
        super.onConfigurationChanged(newConfig);

        // Close the active info window when the configuration changes
        if (webView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Call superclass
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Overwrite default handler with our custom action
        if (requestCode == 1) {
            // Check any denied permissions
            boolean permissionsGranted = true;
            // An empty result array means the request was interrupted and counts as a denial.
            // Otherwise every entry must be granted.
            if (grantResults.length > 0) {
                for (final int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
            } else {
                permissionsGranted = false;
            }

            // Check granted permissions
            if (permissionsGranted) {
                // Activate location updates
                startLocationUpdates();
            } else {
                // On denial the page hides its location marker instead of waiting for a fix.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hide location marker from UI
                        webView.loadUrl("javascript:hideMyLocation()");
                    }
                });
            }
        } else {
            // Request codes other than 1 go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Web view client for Map35690 that mirrors page loading into the activity state.
     */
    static final class PageLoadClient extends WebViewClient {
        final Map35690 activity;

        PageLoadClient(Map35690 activity) {
            this.activity = activity;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            activity.pageLoading = true;
            activity.updateRefreshItem();
        }

        /**
         * Every finished load starts over with a coarse first fix. The permission check runs only
         * now, so any hideMyLocation call reaches a loaded page.
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Reset the first fix flag
            activity.awaitingFirstFix = true;
            // Overwrite loading flag
            activity.pageLoading = false;
            // Check permissions and refresh location, if possible
            Map35690.checkLocationPermissions(activity);
            // Restore the refresh item
            if (activity.refreshItem != null) {
                MenuItemCompat.collapseActionView(activity.refreshItem);
            }
        }
    }

    /**
     * Button handler for the permission rationale dialog. Positive requests again with the same
     * code 1; negative hides the marker on the page.
     */
    static final class RationaleButtonListener implements DialogInterface.OnClickListener {
        final Map35690 activity;

        RationaleButtonListener(Map35690 activity) {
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

    /**
     * Runs when the rationale dialog is dismissed without a button, and hides the marker just as
     * the negative button does.
     */
    static final class RationaleCancelListener implements DialogInterface.OnCancelListener {
        final Map35690 activity;

        RationaleCancelListener(Map35690 activity) {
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
}
