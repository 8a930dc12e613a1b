/*
 * Each test runs three times, once per screen class named by the parameter. open() builds the
 * screen fully and reaches its WebView through Robolectric's shadow: the page state, the
 * WebViewClient the screen installed, and the JavaScript interface named "andromomap", whose
 * methods bridge() calls as the page would. Location goes through the shadow LocationManager:
 * grant() gives both permissions, fix() delivers a GPS fix, and listening() asks whether the
 * screen is a registered listener. A loaded URL that starts with javascript: marks a call into the
 * page, so most checks read the last loaded URL.
 */
package us.belberen.turkmenistanmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

import adstandin.BannerView;

/**
 * The jobs of the three map screens, each run over all three: they are separate code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The names must match the class names in the package and the asset folders, since open()
        // and the title and page checks are built from them.
        return Arrays.asList(new Object[][]{{"Map35684"}, {"Map35688"}, {"Map35690"}});
    }

    private final String name;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    private WebView webView;
    private ShadowWebView page;
    private WebViewClient client;
    private ShadowLocationManager locations;

    public MapScreensTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        Class<? extends AndromoActivity> type = Class.forName("us.belberen.turkmenistanmaps." + name).asSubclass(AndromoActivity.class);
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        webView = screen.findViewById(R.id.webViewMap);
        page = shadowOf(webView);
        client = page.getWebViewClient();
        locations = shadowOf((LocationManager) screen.getSystemService(android.content.Context.LOCATION_SERVICE));
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Picks the first public method by name alone, ignoring parameter types, and lets
     * Method.invoke unbox the arguments; a name the bridge lacks ends in NoSuchMethodException.
     */
    private Object bridge(String method, Object... args) throws Exception {
        Object bridge = page.getJavascriptInterface("andromomap");
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private void fix(double latitude, Float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(58.4);
        // A null accuracy leaves the fix without one, which the refresh test uses.
        if (accuracy != null) {
            location.setAccuracy(accuracy);
        }
        locations.simulateLocation(location);
        // Idling lets the screen's handling, and any page call it loads, finish before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean listening() {
        // True only when the screen object itself is the registered listener.
        return locations.getLocationUpdateListeners().contains(screen);
    }


    @Test
    public void opensWithTitleOwnPageBridgeAndBanner() throws Exception {
        // The title is looked up by a resource name built from the screen's class name, so each
        // screen must set its own.
        assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName())),
                screen.getSupportActionBar().getTitle());
        assertEquals("file:///android_asset/" + name + "/map.html", page.getLastLoadedUrl());
        // Opening the asset fails with an IOException if the page that the WebView loads is not
        // packaged.
        screen.getAssets().open(name + "/map.html").close();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // No fix has come yet, so the bridge reports no location.
        assertEquals(Boolean.FALSE, bridge("isLocationAvailable"));
        LinearLayout adLayout = screen.findViewById(R.id.contentAdLayout);
        assertTrue(adLayout.getChildAt(0) instanceof BannerView);
    }

    @Test
    public void grantedPageLoadStoresTheFirstCoarseFixOnly() throws Exception {
        grant();
        // With both permissions granted before the page finishes, the screen starts listening
        // without asking.
        client.onPageFinished(webView, page.getLastLoadedUrl());
        assertTrue(listening());
        fix(37.9, 50f);
        assertEquals(37.9, (Double) bridge("getLatitude"), 0);
        assertEquals(Boolean.TRUE, bridge("isLocationAvailable"));
        // Storing the first fix makes no call into the page, so the URL is still the page's own.
        assertEquals("file:///android_asset/" + name + "/map.html", page.getLastLoadedUrl());
        // One fix is enough, and updates stop after it.
        assertFalse(listening());
    }

    @Test
    public void withoutPermissionsAsksAndADenialOrEmptyResultHidesTheMarker() {
        client.onPageFinished(webView, page.getLastLoadedUrl());
        // Request code 1 asks for fine and coarse location together.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestedPermissions.length);
        // One denial among the results is enough for the page to be told to hide its marker.
        screen.onRequestPermissionsResult(1, Map35684.locationPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:hideMyLocation()", page.getLastLoadedUrl());
        // A blank URL goes in first, so the next check sees a fresh call.
        webView.loadUrl("about:blank");
        // An empty result, which Android gives when a request is interrupted, is handled like a
        // denial.
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("javascript:hideMyLocation()", page.getLastLoadedUrl());
        grant();
        // With both permissions granted, the screen starts listening.
        screen.onRequestPermissionsResult(1, Map35684.locationPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(listening());
    }

    @Test
    public void rationaleOkAsksAgainWhileCancelAndBackHideTheMarker() {
        // Wanting a rationale for coarse location alone is enough: the screen shows a dialog first
        // and asks nothing until OK.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        client.onPageFinished(webView, page.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(null, shadowOf(screen).getLastRequestedPermission());
        // OK leads to the same request, with code 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

        // Finishing the page again brings the dialog back, and Cancel hides the marker instead of
        // asking.
        client.onPageFinished(webView, page.getLastLoadedUrl());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:hideMyLocation()", page.getLastLoadedUrl());

        webView.loadUrl("about:blank");
        client.onPageFinished(webView, page.getLastLoadedUrl());
        Dialog back = ShadowDialog.getLatestDialog();
        // Back cancels the dialog, which is handled like Cancel.
        back.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:hideMyLocation()", page.getLastLoadedUrl());
    }

    @Test
    public void refreshTakesAFineFixOnlyWhenAFullMetreBetter() throws Exception {
        // Worked numbers: the stored fix has an accuracy of 12 m. The refresh fix of 11.4 m is
        // only 0.6 m better, under a full metre, so the page gets false and the latitude stays
        // 37.0. The next refresh gains 1.1 m and is taken with true.
        grant();
        client.onPageFinished(webView, page.getLastLoadedUrl());
        fix(37.0, 12f);
        bridge("refreshCurrentLocation");
        // A refresh listens again, although updates stopped after the first fix.
        assertTrue(listening());
        fix(38.0, 11.4f);
        assertEquals("javascript:refreshCurrentLocationMarker(false)", page.getLastLoadedUrl());
        assertEquals(37.0, (Double) bridge("getLatitude"), 0);
        assertFalse(listening());
        // Each start takes the provider's cached fix, here the one just kept out: 10.3 - 11.4 = -1.1.
        bridge("refreshCurrentLocation");
        fix(39.0, 10.3f);
        assertEquals("javascript:refreshCurrentLocationMarker(true)", page.getLastLoadedUrl());
        assertEquals(39.0, (Double) bridge("getLatitude"), 0);
        bridge("refreshCurrentLocation");
        // A fix that has no accuracy is taken too.
        fix(40.0, null);
        assertEquals("javascript:refreshCurrentLocationMarker(true)", page.getLastLoadedUrl());
        assertEquals(40.0, (Double) bridge("getLatitude"), 0);
        bridge("refreshCurrentLocation");
        bridge("stopLocationRequest");
        assertFalse(listening());
    }

    @Test
    public void refreshCalledOnThePageThreadAsksOrListensOnTheUiThread() throws Throwable {
        // Bridge calls come from the page's own thread, not the UI thread. Each step makes the
        // call from a fresh thread and rethrows here anything it threw; idling the main looper
        // afterwards runs whatever the screen posted. Step 0 has no permission and a fine-location
        // rationale, so it shows the dialog; step 1 comes after grant() and starts listening.
        final Throwable[] thrown = new Throwable[1];
        Runnable pageCall = () -> {
            try {
                bridge("refreshCurrentLocation");
            } catch (Throwable t) {
                thrown[0] = t;
            }
        };
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        for (int step = 0; step < 2; step++) {
            Thread pageThread = new Thread(pageCall);
            pageThread.start();
            // join orders the thread's write of thrown before this read of it.
            pageThread.join();
            if (thrown[0] != null) {
                throw thrown[0];
            }
            shadowOf(Looper.getMainLooper()).idle();
            grant();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(listening());
        fix(36.0, 5f);
        assertEquals("javascript:refreshCurrentLocationMarker(true)", page.getLastLoadedUrl());
    }

    @Test
    public void navigatesWithAGoogleNavigationIntentWhenAnAppTakesIt() throws Exception {
        // The coordinates are written as Java prints doubles, 1.5 and -2.25, after q=.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=1.5,-2.25"));
        // No app resolves that intent yet, so navigation is reported as unavailable.
        assertEquals(Boolean.FALSE, bridge("isNavigationAppAvailable", 1.5, -2.25));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "navigation.app";
        app.activityInfo.name = "Navigate";
        // Registering an activity for that exact intent is what makes the bridge report navigation
        // as available.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(navigation, app);
        assertEquals(Boolean.TRUE, bridge("isNavigationAppAvailable", 1.5, -2.25));
        bridge("navigateToLocation", 1.5, -2.25);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("google.navigation:q=1.5,-2.25", started.getDataString());
    }

    @Test
    public void refreshItemReloadsAndShowsLoadingWhileThePageLoads() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        client.onPageStarted(webView, page.getLastLoadedUrl(), null);
        // An expanded action view is the loading sign while a page loads, and page finish
        // collapses it.
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, page.getLastLoadedUrl());
        assertFalse(refresh.isActionViewExpanded());
        // Selecting refresh is consumed and reloads the WebView once.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void configurationChangeClosesTheInfoWindowAndPauseStopsUpdates() {
        // Any configuration change closes the map's open info window through a page call.
        screen.onConfigurationChanged(new Configuration());
        assertEquals("javascript:closeActiveInfoWindow()", page.getLastLoadedUrl());
        grant();
        client.onPageFinished(webView, page.getLastLoadedUrl());
        assertTrue(listening());
        // Pause both stops location updates and pauses the WebView; resume is checked only for the
        // WebView.
        controller.pause();
        assertTrue(page.wasOnPauseCalled());
        assertFalse(listening());
        controller.resume();
        assertTrue(page.wasOnResumeCalled());
    }

    @Test
    public void upReturnsToTheStartScreen() {
        // Up shows because MainActivity is an activity of this app and a listed parent of every
        // map screen.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to the existing start screen rather than stacking another copy.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
