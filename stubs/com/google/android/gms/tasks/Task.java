// Stand-in for fused location (com.google.android.gms:play-services-location), which only works
// against the Google Play services app that no machine here has. It hands on to LocationManager.
package com.google.android.gms.tasks;

import android.app.Activity;

/** A task that is already complete with its result. */
public class Task<T> {
    private final T result;

    public Task(T result) { this.result = result; }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }
}
