// Stand-in for fused location (com.google.android.gms:play-services-location), which only works
// against the Google Play services app that no machine here has. It hands on to LocationManager.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
