// Stand-in for fused location (com.google.android.gms:play-services-location), which only works
// against the Google Play services app that no machine here has. It hands on to LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
