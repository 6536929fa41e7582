/*
 * Refreshes the home-screen quick-parking widgets. For each widget ID it loads that widget's saved
 * WidgetPrefs and fills the shared layout with the car name, place name, zone SMS number and
 * colours. It also sets a tap action that opens SendSmsActivity with the widget's ID, so that
 * screen can tell which widget launched it.
 */
package com.prinotor.android.ParkingSMS;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.prinotor.android.ParkingSMS.Activities.SendSmsActivity;
import com.prinotor.android.lib.ParkingSMS.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class QuickParkingSmsWidgetProvider extends AppWidgetProvider {
    DateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int N = appWidgetIds.length;
        Log.i("WIDGET", "Updating widgets " + Arrays.toString(appWidgetIds));

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Create an Intent to launch SendSmsActivity
            Intent intent = new Intent(context, SendSmsActivity.class);
            intent.putExtra("widget", 1);
            intent.putExtra("widget_id", appWidgetId);
            // The widget ID as request code gives every widget a distinct PendingIntent; with one
            // shared code, FLAG_UPDATE_CURRENT would overwrite the widget_id extra and all widgets
            // would open with the last ID.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());

            // Get the layout for the App Widget and attach an on-click listener
            // to its main layout
            Log.i("WIDGET", "Set remote view on click");
            // A fresh RemoteViews per widget, so values set for one widget never carry over to the
            // next.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_parking_widget);

            views.setOnClickPendingIntent(R.id.linearLayoutWidgetMain, pendingIntent);


            WidgetPrefs widgetPrefs = new WidgetPrefs();
            widgetPrefs.load(context, appWidgetId);
            Log.i("WIDGET", "Updating car text to " + widgetPrefs.mCarName);

            // Plain spaces become no-break spaces (U+00A0) so the name does not wrap between
            // words.
            views.setTextViewText(R.id.widget_car_name, widgetPrefs.mCarName.replace(" ", "\u00a0"));

            // Place names longer than 12 characters (13 or more) get text size 10 so they fit the
            // widget.
            if (widgetPrefs.mPlaceName.length() > 12){
                views.setFloat(R.id.widget_place_name, "setTextSize", 10);
            }
            // Hyphens also become non-breaking hyphens (U+2011) so the line cannot break there
            // either.
            views.setTextViewText(R.id.widget_place_name, widgetPrefs.mPlaceName.replace(" ", "\u00a0").replace("-", "\u2011"));
            // The colour strip takes the zone text colour, while the SMS number box uses the zone
            // background colour with the zone text colour on top.
            views.setInt(R.id.widget_PrikazBoje, "setBackgroundColor", widgetPrefs.mZoneTextColor);

            views.setTextViewText(R.id.widget_textSmsNumber, widgetPrefs.mZoneSmsNumber);
            views.setInt(R.id.widget_textSmsNumber, "setBackgroundColor", widgetPrefs.mZoneBackColor);
            views.setTextColor(R.id.widget_textSmsNumber, widgetPrefs.mZoneTextColor);

            views.setTextViewText(R.id.widget_name_of, widgetPrefs.mWidgetName);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
