// Stand-in for fused location (com.google.android.gms:play-services-location), which only works
// against the Google Play services app that no machine here has. It hands on to LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

/** The last location is the newest last known fix of the device's LocationManager providers. */
public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) { this.context = context; }

    /** Throws SecurityException without location permission, as LocationManager does. */
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(false)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return new Task<>(best);
    }
}
