/*
 * Listens to every location provider and keeps the most recent fix for the page. startUpdates
 * registers this object with the LocationManager and stopUpdates removes it; between them
 * onLocationChanged overwrites lastLocation, and getLastLocation turns it into a JavaScript call
 * posted to the home WebView through the bus.
 */
package com.ixlazo.javascript;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.squareup.otto.Bus;

import hr.lanlelin.n195345331.event.BusProvider;
import hr.lanlelin.n195345331.event.MainThreadBus;
import hr.lanlelin.n195345331.event.WebViewLoadEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the device's latest location fix for the page.
 */
public class LocationListener implements android.location.LocationListener {
	public static final String JS_INTERFACE_NAME = "seLocation";
	private static final String TAG = LocationListener.class.getName();

	/**
	 * Bridge calls arrive off the main thread, so events go through MainThreadBus, which delivers
	 * them on the main thread.
	 */
	private final Bus bus = new MainThreadBus(BusProvider.getInstance());
	private final LocationManager locationManager;
	/**
	 * Volatile because the listener callback writes the fix while bridge calls read it on another
	 * thread.
	 */
	private volatile Location lastLocation;

	public LocationListener(Activity activity) {
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Asks for updates from each provider the device has.
	 */
	public void startUpdates() {
		for (String provider : locationManager.getAllProviders()) {
			try {
				// Zero minimum time and distance ask for every update; a provider lacking
				// permission is skipped and the loop goes on with the rest.
				locationManager.requestLocationUpdates(provider, 0, 0, this);
			} catch (SecurityException e) {
				Log.e(TAG, "No permission for " + provider, e);
			}
		}
	}

	public void stopUpdates() {
		locationManager.removeUpdates(this);
	}

	/**
	 * Hands the latest fix to the given JS callback, or calls it with no arguments when there is
	 * none yet.
	 */
	@JavascriptInterface
	public void getLastLocation(String callback) {
		// Copied to a local so the null check and the reads below see the same fix.
		Location location = lastLocation;
		if (location == null) {
			bus.post(WebViewLoadEvent.asJsFunction(callback));
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("latitude", location.getLatitude());
			json.put("longitude", location.getLongitude());
			json.put("accuracy", location.getAccuracy());
			json.put("timestamp", location.getTime());
			bus.post(WebViewLoadEvent.asJsFunction(callback, json));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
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
}
