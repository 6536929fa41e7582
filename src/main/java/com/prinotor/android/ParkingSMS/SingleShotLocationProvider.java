/*
 * Picks the best enabled location provider, asks it for one update and forwards the resulting
 * Location to the caller's LocationCallback. The listener's other three methods are empty, so
 * provider status changes are ignored, and a missing provider or a SecurityException ends the
 * request without a callback.
 */
package com.prinotor.android.ParkingSMS;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Asks LocationManager for one fix and calls back once, on the main thread. Without location
 * permission or an enabled provider it reports nothing.
 */
public class SingleShotLocationProvider {

	public interface LocationCallback {
		void onNewLocationAvailable(Location location);
	}

	public static void requestSingleUpdate(Context context, final LocationCallback callback) {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			// Fine accuracy is requested only while GPS is enabled; otherwise coarse, so other
			// providers can qualify.
			criteria.setAccuracy(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
			String provider = locationManager.getBestProvider(criteria, true);
			// getBestProvider with enabledOnly true returns null when no enabled provider fits;
			// the callback then never runs.
			if (provider == null) return;
			locationManager.requestSingleUpdate(provider, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					callback.onNewLocationAvailable(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) { }

				@Override
				public void onProviderEnabled(String provider) { }

				@Override
				public void onProviderDisabled(String provider) { }
			}, Looper.getMainLooper());
		} catch (SecurityException ex) {
			// Logged at info level only; the caller receives no signal that no location will come.
			Log.i("ParkingSMSScheduler", "Single shot location not permitted: " + ex.getMessage());
		}
	}
}
