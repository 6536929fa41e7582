/*
 * Returns the PendingIntent flags used across the app: FLAG_UPDATE_CURRENT always, plus
 * FLAG_IMMUTABLE on Android 6.0 (API 23) and later, where that flag first exists.
 */
package com.prinotor.android.ParkingSMS;

import android.app.PendingIntent;
import android.os.Build;

public class MyCompat {
    public static int PendingIntentImmutableUpdateCurrentFlags(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        }else{
            return PendingIntent.FLAG_UPDATE_CURRENT;

        }

    }

}
