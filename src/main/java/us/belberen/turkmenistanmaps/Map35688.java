/*
 * Shows a bundled HTML map page in a WebView and passes the device location to it through a
 * JavaScript bridge. onCreate sets up the WebView and loads the asset page. When a page finishes
 * loading, the client checks the location permissions and either starts location updates or asks
 * for permission, and onRequestPermissionsResult continues that path. onLocationChanged keeps
 * currentLocation and tells the page to redraw its marker through javascript: URLs. The page calls
 * the nested bridge class to read coordinates, ask for a new fix or start navigation, and the
 * awaitingFirstFix flag picks both the accuracy and whether the page is told.
 */
package us.belberen.turkmenistanmaps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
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
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map35688 extends AndromoActivity implements LocationListener {

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * -1 means the theme is not yet resolved; onCreate resolves it only while it is still -1.
	 */
	int themeId = -1;
	/**
	 * Shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int lastIndex = -1;

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Map35688_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Map";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Location permissions
	static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	private Location currentLocation = null;
	private LocationManager locationManager = null;
	/**
	 * The location methods and the bridge check this flag; when false, updates are never started
	 * and the bridge reports no location.
	 */
	boolean locationEnabled = true;
	/**
	 * Set true on each page load, so the first fix uses coarse accuracy and is stored without
	 * telling the page. It turns false after that fix or when the page calls
	 * refreshCurrentLocation, so later fixes use fine accuracy and reach the page.
	 */
	boolean awaitingFirstFix = true;

	// Webview
	WebView mapView = null;

	// Infrequent usage utility method to be run via reflection
	private void callWebViewMethod(String name) {
		if (mapView == null)
			return;
		try {
			// getMethod throws NoSuchMethodException rather than returning null, and every
			// reflection failure is swallowed, so an unknown name does nothing.
			Method method = WebView.class.getMethod(name);
			if (method != null) {
				method.invoke(mapView);
			}
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	// Stop updating the location
	private void stopLocationUpdates() {
		if (locationEnabled) {
			// locationManager is set only by startLocationUpdates, so before the first start there
			// is nothing to remove.
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		}
	}

	// Start updating the location
	final void startLocationUpdates() {
		if (locationEnabled) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				Criteria criteria = new Criteria();
				if (awaitingFirstFix)
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				else
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
				// Passing true limits the choice to enabled providers; if none matches, the result
				// is null, nothing is requested and currentLocation stays unchanged.
				String bestProvider = locationManager.getBestProvider(criteria, true);
				if (bestProvider != null) {
					// Zero minimum time and distance deliver fixes as fast as the provider can,
					// because the listener stops itself after the one fix it handles.
					locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
					// Seeds currentLocation with the cached fix so the bridge can answer at once;
					// this may set it to null when the provider has no cached fix.
					currentLocation = locationManager.getLastKnownLocation(bestProvider);
				}
			}
		}
	}

	// Implementations of various location interface methods
	@Override
	public void onLocationChanged(Location newLocation) {
		if (locationEnabled)
			if (newLocation != null) {
				// The first fix after a page load is kept without any comparison and the page is
				// not told; updates stop and the flag is cleared, so the next start asks for fine
				// accuracy.
				if (awaitingFirstFix) {
					currentLocation = newLocation; // immediately accept first location
					stopLocationUpdates();
					awaitingFirstFix = false;
					return;
				}
				// With no WebView the fix is ignored and updates keep running.
				if (mapView != null) {
					final boolean isBetterLocation;
					if (currentLocation == null) {
						currentLocation = newLocation;
						isBetterLocation = true;
					} else {
						if (newLocation.hasAccuracy() && currentLocation.hasAccuracy()) {
							// Accuracy is a radius in metres, so smaller is better, and the int
							// cast truncates toward zero: 12.5 against 13.0 gives -0.5, which
							// becomes 0 and is not better, while 11.9 against 13.0 gives -1 and is
							// better.
							isBetterLocation = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy()) < 0;
							if (isBetterLocation) {
								currentLocation = newLocation;
							}
						} else {
							// When either fix has no accuracy value, they cannot be compared, so
							// the new one is taken.
							isBetterLocation = true;
							currentLocation = newLocation;
						}
					}
					// Tells the page whether the stored fix changed, so it can redraw the marker;
					// loadUrl runs on the UI thread.
					Runnable refreshMyLocation = new Runnable() {
						public void run() {
							// My location refresh
							mapView.loadUrl("javascript:refreshCurrentLocationMarker("
									+ (isBetterLocation ? "true" : "false") + ")");
						}
					};
					runOnUiThread(refreshMyLocation);
					// Updates stop even when the new fix was not better, so each start leads to at
					// most one marker refresh.
					stopLocationUpdates(); // one-off check for the time being, stop listening
				}
			}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mapView != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					mapView.loadUrl("javascript:closeActiveInfoWindow()");
				}
			});
		}
	}

	MenuItem refreshMenuItem;
	/**
	 * Remembers a load in progress, so the indicator can still be shown if the options menu is
	 * created after onPageStarted.
	 */
	boolean pageLoading = false;

	/** Called when the activity is first created. */
	@SuppressLint("JavascriptInterface")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (themeId == -1) {
			this.themeId = ActivityStyleResolver.resolveThemeId(this);
		}
		setToolbarTitle(R.string.Map35688_activity_title);
		// URL loading
		mapView = findViewById(R.id.webViewMap);
		if (mapView != null) {
			// JavaScript is needed both for the bridge and for the javascript: URLs this class
			// loads.
			mapView.getSettings().setJavaScriptEnabled(true);
			mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// The page sees the bridge object as the global name andromomap.
			mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
			mapView.setWebViewClient(new WebViewClient() {
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					pageLoading = true;
					showLoadingIndicator();
				}

				public void onPageFinished(WebView view, String url) {
					// Each load, including a reload from the refresh item, starts again with a
					// quick coarse first fix.
					awaitingFirstFix = true;
					pageLoading = false;
					if (locationEnabled) {
						// Check location permissions
						if (ContextCompat.checkSelfPermission(Map35688.this,
								Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
								&& ContextCompat.checkSelfPermission(Map35688.this,
										Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							// Permission is granted
							startLocationUpdates();
						} else {
							// Permission is not granted
							if (ActivityCompat.shouldShowRequestPermissionRationale(Map35688.this,
									Manifest.permission.ACCESS_FINE_LOCATION)
									|| ActivityCompat.shouldShowRequestPermissionRationale(Map35688.this,
											Manifest.permission.ACCESS_COARSE_LOCATION)) {
								// A rationale is shown before asking; OK asks for both permissions
								// with code 1, while Cancel or dismissing the dialog hides the
								// page's my-location display.
								String message = getString(R.string.location_permission_request);
								DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE: // ok
											// request permission
											ActivityCompat.requestPermissions(Map35688.this, locationPermissions, 1);
											break;
										case DialogInterface.BUTTON_NEGATIVE: // cancel
											runOnUiThread(new Runnable() {
												public void run() {
													mapView.loadUrl("javascript:hideMyLocation()");
												}
											});
											break;
										}
									}
								};
								DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										runOnUiThread(new Runnable() {
											public void run() {
												mapView.loadUrl("javascript:hideMyLocation()");
											}
										});
									}
								};
								new AlertDialog.Builder(Map35688.this).setMessage(message)
										.setPositiveButton(android.R.string.ok, onClickListener)
										.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
										.show();
							} else {
								// No explanation needed, we can request the permission.
								ActivityCompat.requestPermissions(Map35688.this, locationPermissions, 1);
							}
						}
					}
					// Ends the progress indicator that onPageStarted expanded.
					if (refreshMenuItem != null) {
						MenuItemCompat.collapseActionView(refreshMenuItem);
					}
				}
			});
			mapView.loadUrl("file:///android_asset/Map35688/map.html");
		}
		// The same ad setup runs again in onDelayedAdLoad.
		AdBannerHelper.setupAd(this, findViewById(R.id.contentAdLayout));
	}

	// Useful method to show refreshing progress indicator
	protected final void showLoadingIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_options_menu, menu);
		// Kept so the WebView client can expand and collapse it while pages load.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			showLoadingIndicator();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerHelper.setupAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// A reload runs onPageStarted and onPageFinished again, so the location check and
			// first fix run again too.
			mapView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView() { // to customise layout
		setContentView(R.layout.map_main);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
		// WebView's own onResume and onPause are called by name through callWebViewMethod.
		callWebViewMethod("onResume");
	}

	public void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		// Stops location listening while the activity is not in the foreground; the next page load
		// or bridge request starts it again.
		stopLocationUpdates();
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Code 1 is used by both the page-finished handler and refreshCurrentLocation.
		case 1: { // If the location permissions have been modified
			// all requested permissions must be granted
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			if (granted) {
				// here if permissions have been granted
				startLocationUpdates();
			} else {
				// here if permissions have not been granted
				runOnUiThread(new Runnable() {
					public void run() {
						// Denial hides the page's my-location display rather than leaving a marker
						// that never updates.
						mapView.loadUrl("javascript:hideMyLocation()");
					}
				});
			}

			return;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
	}

	// Methods callable from the map page's JavaScript
	public class JavaScriptInterface {
		@JavascriptInterface
		public boolean isLocationAvailable() {
			// The page should check this before reading coordinates, because the getters return
			// 0.0 when there is no fix.
			return ((locationEnabled) && (currentLocation != null));
		}

		@JavascriptInterface
		public void refreshCurrentLocation() {
			// The dialog and the location listener need the UI thread, which also owns the fields.
			runOnUiThread(new Runnable() {
				public void run() {
					if (locationEnabled) {
						// Clearing the flag makes the fix asked for here use fine accuracy and
						// reach the page through refreshCurrentLocationMarker.
						awaitingFirstFix = false;
						if (ContextCompat.checkSelfPermission(Map35688.this,
								Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
								&& ContextCompat.checkSelfPermission(Map35688.this,
										Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							// Permission is granted
							startLocationUpdates();
						} else {
							// Permission is not granted
							if (ActivityCompat.shouldShowRequestPermissionRationale(

							Map35688.this,

									Manifest.permission.ACCESS_FINE_LOCATION)
									|| ActivityCompat.shouldShowRequestPermissionRationale(

									Map35688.this,

									Manifest.permission.ACCESS_COARSE_LOCATION)) {
								// Same rationale dialog and outcomes as in the page-finished
								// handler, with request code 1.
								String message = getString(R.string.location_permission_request);

								DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE: // ok
											// request permission
											ActivityCompat.requestPermissions(

											Map35688.this,

													locationPermissions, 1);
											break;
										case DialogInterface.BUTTON_NEGATIVE: // cancel
											runOnUiThread(new Runnable() {
												public void run() {
													mapView.loadUrl("javascript:hideMyLocation()");
												}
											});
											break;
										}
									}
								};

								DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										runOnUiThread(new Runnable() {
											public void run() {
												mapView.loadUrl("javascript:hideMyLocation()");
											}
										});
									}
								};

								new AlertDialog.Builder(Map35688.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
										.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
							} else {
								// No explanation needed, we can request the permission.
								ActivityCompat.requestPermissions(

								Map35688.this,

										locationPermissions, 1);
							}
						}
					}
				}
			});
		}

		@JavascriptInterface
		public void stopLocationRequest() {
			// Unlike refreshCurrentLocation, this runs on the bridge's calling thread and not
			// through runOnUiThread.
			if (locationEnabled) {
				stopLocationUpdates();
			}
		}

		@JavascriptInterface
		public double getLatitude() {
			// 0.0 is also a real coordinate, so isLocationAvailable is the only way to tell that
			// no fix exists.
			return ((locationEnabled) && (currentLocation != null)) ? currentLocation.getLatitude() : 0.0;
		}

		@JavascriptInterface
		public double getLongitude() {
			return ((locationEnabled) && (currentLocation != null)) ? currentLocation.getLongitude() : 0.0;
		}

		@JavascriptInterface
		public boolean isNavigationAppAvailable(double latitude, double longitude) {
			if (locationEnabled) {
				// The coordinates are joined by Double string concatenation, so 1.5 and 2.25 give
				// google.navigation:q=1.5,2.25; the query reports whether any installed activity
				// accepts that URI with the default category.
				Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				List<ResolveInfo> activities = getPackageManager().queryIntentActivities(mapIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
				return (activities.size() > 0);
			} else {
				return false;
			}
		}

		@JavascriptInterface
		public void navigateToLocation(double latitude, double longitude) {
			if (locationEnabled) {
				// Builds the same URI that isNavigationAppAvailable checks; the page is expected
				// to call that check before this one.
				Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				startActivity(mapIntent);
			}
		}
	}
}
