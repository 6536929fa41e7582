/*
 * Decides when to ask the user to rate the app, keeping all of its state in the "apprater" shared
 * preferences: a launch counter, the time of first launch, and the "nothanks" and "dontshowagain"
 * flags. app_launched is meant to run once per launch; it bumps and stores the counter, records
 * the first-launch time once, and opens the dialog when both the launch and the day thresholds are
 * met. The dialog's three buttons rewrite that same state: rating sets dontshowagain and opens the
 * store page, remind-me lowers the counter to 15, and no-thanks first postpones the prompt and on
 * a second press stops it for good.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.prinotor.android.ParkingSMS.Logger;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.List;

public class AppRater {

    /**
     * Both thresholds are long, so DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000 is computed in long
     * arithmetic: 30 days is 2,592,000,000 ms, which would not fit in an int.
     */
    private final static long DAYS_UNTIL_PROMPT = 30; //Min number of days
    private final static long LAUNCHES_UNTIL_PROMPT = 30; //Min number of launches

    /**
     * Counts launches and shows the rate dialog once enough launches and days have passed.
     */
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        if (prefs == null) return;
        // Once this flag is set, launches are no longer counted and the dialog never appears
        // again.
        if (prefs.getBoolean("dontshowagain", false)) {
            return ;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        long now = System.currentTimeMillis();
        // A stored 0 means no first launch has been recorded yet. After a first no-thanks this key
        // holds a future time instead, so it is not overwritten here.
        if ( date_firstLaunch==0 ) {
            date_firstLaunch =  now;
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        // The new count is saved before the threshold check, so launches are counted whether or
        // not the dialog is shown.
        editor.commit();

        // Wait at least n days before opening
        date_firstLaunch+= (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000);
        long span = date_firstLaunch - now ;
        Log.i("ParkingSMSScheduler",String.format("Launch count: %d  Target launch:%d\nDate First launch: %s\nDate now:%s\nTarget time:%s",launch_count, LAUNCHES_UNTIL_PROMPT,
                Logger.DateString(date_firstLaunch-(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)),Logger.DateString(now),Logger.DateString(date_firstLaunch)));
        Log.i("ParkingSMSScheduler",String.format("Time left to show: %s",Logger.TimeSpan(span)));
        // Both gates must hold; for example, a 30th launch on day 10 shows nothing. The counter
        // keeps rising past 30, so until a button changes the stored state, every later launch
        // that meets the day gate shows the dialog again.
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (now >= date_firstLaunch) {
                showRateDialog(mContext);
            }
        }

    }
    /**
     * The (long) cast on 270 makes the whole product long: 23,328,000,000 ms, far beyond the int
     * range.
     */
    static  final long _270days=(long) 270 * 24 * 60 * 60 * 1000;



    /**
     * Builds the dialog from dlg_rate and wires three buttons; each one persists its choice and
     * then dismisses the dialog.
     */
    public static void showRateDialog(final Context mContext) {
        final Dialog dialog = new Dialog(mContext,MySettings.dialogTheme(mContext));
        dialog.setContentView(R.layout.dlg_rate);

        dialog.setTitle(mContext.getString(R.string.Rate_Parking_SMS_Scheduler));

        Button btnRate = dialog.findViewById(R.id.btnRate);
        btnRate.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppRater.RateApp(mContext);
                dialog.dismiss();
            }
        });

        Button btnRemindMe = dialog.findViewById(R.id.btnRemindMe);
        btnRemindMe.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        // Resetting to 15 rather than 0 means another 15 launches are needed to
                        // reach 30 again. The first-launch time is left alone, so usually only the
                        // launch gate has to be passed again.
                        editor.putLong("launch_count", 15);
                        editor.commit();
                    }
                }
                dialog.dismiss();
            }
        });

        Button btnNoThanks =  dialog.findViewById(R.id.btnNoThanks);
        btnNoThanks.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {

                        long nextDate =System.currentTimeMillis() + _270days;

                        // First refusal: the start time is moved 270 days ahead, and app_launched
                        // adds 30 more days, so the earliest next prompt is 300 days from now. The
                        // counter stays at or above 30, so only the date gate holds it back.
                        if (! prefs.getBoolean("nothanks", false) ) {

                            Log.i("ParkingSMSScheduler", String.format("Date first launch set to: %s, for %s", Logger.DateString(nextDate), Logger.TimeSpan(_270days)));
                            editor.putLong("date_firstlaunch", nextDate);
                            editor.putBoolean("nothanks", true);
                        }
                        else
                        {
                            // Second refusal: the nothanks flag is already set, so prompts stop
                            // permanently.
                            Log.i("ParkingSMSScheduler", "Setting apprater:dontshowagain to true");
                            editor.putBoolean("dontshowagain", true);

                        }
                        editor.commit();
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The flag is saved before the store is opened, so the prompt stops even when nothing can
     * handle the market: URI. startActivity is only called when queryIntentActivities finds a
     * match, which avoids an ActivityNotFoundException.
     */
    public static void RateApp(Context mContext) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("apprater", 0).edit();
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        Uri marketUri = Uri.parse("market://details?id="+mContext.getPackageName());
        Intent marketIntent = new  Intent( Intent.ACTION_VIEW, marketUri);
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> otherApp = pm.queryIntentActivities(marketIntent, 0);
        if (otherApp.size() > 0) mContext.startActivity ( marketIntent );
    }

}
