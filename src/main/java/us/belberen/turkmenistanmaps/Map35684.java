/*
 * Shows a bundled HTML map in a WebView and feeds it the device location through a JavaScript
 * bridge. When a page finishes loading, MapWebClient resets awaitingFirstFix and calls
 * requestLocationAccess. That method checks the permissions, may show a rationale dialog, and
 * starts location updates. onLocationChanged stores one fix in lastLocation and stops the updates.
 * The page reads lastLocation through the JavaScriptInterface getters and asks for fresh fixes
 * through refreshCurrentLocation; those later fixes are pushed back with
 * refreshCurrentLocationMarker. A denied permission, from any path, calls the page's
 * hideMyLocation.
 */
package us.belberen.turkmenistanmaps;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map35684 extends AndromoActivity implements LocationListener {

    /**
     * Both permissions are requested together with request code 1. The grant check in
     * requestLocationAccess requires both, and PermissionDialogListener reuses this array.
     */
    static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    MenuItem refreshItem;
    /**
     * -1 marks the theme id as not read yet, and onCreate fills it only then.
     */
    int themeId = -1;
    private int lastIndex = -1;
    WebView webView = null;
    /**
     * Holds the most recent kept fix, which the JavaScript getters read. It stays null until a
     * provider reports a fix or supplies a last-known location.
     */
    private Location lastLocation = null;
    private LocationManager locationManager = null;

    /**
     * The location methods and bridge calls check this first. When it is false they do nothing, or
     * return 0 or false.
     */
    boolean locationAllowed = true;
    /**
     * True means the next fix is the quiet one after a page load: it uses coarse accuracy and is
     * stored without refreshing the marker. MapWebClient sets it to true; refreshCurrentLocation
     * and onLocationChanged set it to false.
     */
    boolean awaitingFirstFix = true;
    /**
     * True between onPageStarted and onPageFinished, so that onCreateOptionsMenu can show the
     * loading state if the menu is built during a load.
     */
    boolean pageLoading = false;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35684_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it. All lookup and
     * invocation exceptions are swallowed, so a name that can't be resolved does nothing.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                if (method != null) {
                    method.invoke(webView);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    // Starts location updates when permitted, otherwise asks for the location permissions.
    static void requestLocationAccess(Map35684 activity) {
        if (activity.locationAllowed) {
            // Updates start only when both fine and coarse location are granted. If either one is
            // missing, the flow goes to the request or rationale branch.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                activity.startLocationUpdates();
            } else {
                // shouldShowRequestPermissionRationale is false both on the first ask and after
                // the user chose not to be asked again. In that case the system request goes out
                // directly with code 1 and is answered in onRequestPermissionsResult.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(activity, locationPermissions, 1);
                    return;
                }
                // Otherwise an explanation is shown first. OK and Cancel go to
                // PermissionDialogListener, and dismissing the dialog goes to
                // PermissionCancelListener.
                String message = activity.getString(R.string.location_permission_request);
                PermissionDialogListener buttonListener = new PermissionDialogListener(activity);
                PermissionCancelListener cancelListener = new PermissionCancelListener(activity);
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setNegativeButton(android.R.string.cancel, buttonListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            }
        }
    }

    private void stopLocationUpdates() {
        // Skipped when no manager has been obtained yet, which is the case before the first
        // startLocationUpdates.
        if (locationAllowed && locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    final void startLocationUpdates() {
        if (locationAllowed) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                // The first fix after a page load is coarse; later refreshes ask for a fine one.
                if (awaitingFirstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // Passing true limits the choice to enabled providers. A null result means no
                // provider fits, so nothing is requested and lastLocation is left unchanged.
                String bestProvider = locationManager.getBestProvider(criteria, true);
                if (bestProvider != null) {
                    // Zero time and zero distance ask for every update. onLocationChanged normally
                    // removes the listener after handling one fix.
                    locationManager.requestLocationUpdates(bestProvider, 0L, 0.0F, this);
                    // Seeds lastLocation with the provider's cached fix, which may be null or old.
                    // The page then has a position at once, and the next fix is compared against
                    // it.
                    lastLocation = locationManager.getLastKnownLocation(bestProvider);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            // Closes any open info window after a configuration change such as rotation. The call
            // is posted to the UI thread, where WebView calls are made.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1) {
            themeId = ActivityStyleResolver.resolveThemeId(this);
        }
        setToolbarTitle(R.string.Map35684_activity_title);
        webView = findViewById(R.id.webViewMap);
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Page scripts reach JavaScriptInterface as the global object andromomap.
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            // MapWebClient drives pageLoading, the refresh item and the location request from the
            // page's start and finish events.
            webView.setWebViewClient(new MapWebClient(this));
            webView.loadUrl("file:///android_asset/Map35684/map.html");
        }
        AdBannerHelper.setupAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted may have run before the menu existed, when updateRefreshItem found no
        // item. This call catches up on that state.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.setupAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationAllowed && location != null) {
            // The first fix after a page load is kept silently for the getters and updates stop.
            // Later fixes take the marker-refresh path below.
            if (awaitingFirstFix) {
                lastLocation = location;
                stopLocationUpdates();
                this.awaitingFirstFix = false;
            } else {
                if (webView != null) {
                    Runnable refreshMarker;
                    // With no earlier fix, this one is taken and the page is told to refresh the
                    // marker with true.
                    if (lastLocation == null) {
                        lastLocation = location;
                        refreshMarker = new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        };
                    } else {
                        // Accuracy is a radius in metres, so smaller is better. The difference is
                        // truncated to int, so the new fix wins only when it is at least a metre
                        // better. For example, 8.0 against 20.0 gives -12, so the fix is replaced
                        // and refresh(true) is called. 19.6 against 20.0 gives -0.4, which
                        // truncates to 0, so the old fix is kept and refresh(false) is called.
                        if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                            if (((int) (location.getAccuracy() - lastLocation.getAccuracy())) < 0) {
                                lastLocation = location;
                                refreshMarker = new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                };
                            } else {
                                // The stored fix stays as it was, so false is passed.
                                refreshMarker = new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                    }
                                };
                            }
                        } else {
                            // If either fix lacks an accuracy value, the newest fix is taken.
                            lastLocation = location;
                            refreshMarker = new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            };
                        }
                    }
                    runOnUiThread(refreshMarker);
                    // Only one fix is handled per request. A new fix needs another
                    // refreshCurrentLocation or page load.
                    stopLocationUpdates();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Reloading restarts the page cycle, so MapWebClient requests location again once the
            // page finishes.
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops location updates. onResume does not
        // restart the updates; they start again only from a page load or a bridge refresh.
        callWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as happens when the request is interrupted, counts as
                // denied.
                boolean allGranted = false;
                if (grantResults.length > 0) {
                    allGranted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                }
                if (allGranted) {
                    startLocationUpdates();
                } else {
                    // On denial the page's hideMyLocation is called, the same outcome as the
                    // dialog's Cancel button.
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:hideMyLocation()");
                                }
                            }
                    );
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Counterpart of the reflective WebView pause in onPause.
        callWebViewMethod("onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    /**
     * Expands the refresh item's action view while a page loads. MapWebClient.onPageFinished
     * collapses it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * These methods run when page scripts call them on andromomap, and they arrive on a WebView
     * thread rather than the UI thread.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public double getLatitude() {
            // Both getters return 0 when there is no fix, so isLocationAvailable is what tells
            // that case apart from a real 0 coordinate.
            if (locationAllowed && lastLocation != null) {
                return lastLocation.getLatitude();
            } else {
                return 0;
            }
        }

        @JavascriptInterface
        public double getLongitude() {
            if (locationAllowed && lastLocation != null) {
                return lastLocation.getLongitude();
            } else {
                return 0;
            }
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            return locationAllowed && lastLocation != null;
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            // Builds a google.navigation URI, for example q=37.95,58.38. Returns true when at
            // least one activity handles it as a default handler.
            return locationAllowed
                    && getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude)),
                    PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        }

        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (locationAllowed) {
                // Uses the same URI as isNavigationAppAvailable, which the page can check first.
                // startActivity throws ActivityNotFoundException when no activity handles the URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            // The dialog and the location listener need the UI thread, which also owns the fields.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (locationAllowed) {
                        // Clearing the flag makes startLocationUpdates ask for fine accuracy, and
                        // makes the next fix refresh the marker.
                        awaitingFirstFix = false;
                        Map35684.requestLocationAccess(Map35684.this);
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            // Lets the page cancel a pending request. stopLocationUpdates repeats this check and
            // also needs a location manager.
            if (locationAllowed) {
                stopLocationUpdates();
            }
        }
    }

}
