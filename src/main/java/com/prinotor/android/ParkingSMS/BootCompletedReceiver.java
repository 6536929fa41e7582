/*
 * On receiving a broadcast it opens the database, calls CheckStartedParkings and then
 * SetAlarmsForStartedParkings, and closes it again, ignoring any exception.
 */
package com.prinotor.android.ParkingSMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinotor.android.ParkingSMS.Database.DbAdapter;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            db.CheckStartedParkings(context);
            db.SetAlarmsForStartedParkings(context);
            db.close();
        } catch (Exception ex) {
        }
    }
}
