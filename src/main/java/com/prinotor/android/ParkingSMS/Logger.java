/*
 * Collects static helpers used across the app: date and duration formatting, a device check, and
 * status notifications. The Notify methods share one path. All but NotifyAlarmMissed first read
 * the "notifications" value from the "Settings" preferences and stop unless it is 1. Each then
 * makes sure the "Informations" channel exists on Android 8.0 and later, builds a notification
 * with the default notification sound, and attaches a PendingIntent that opens a screen. It posts
 * under an ID chosen so different kinds of notification do not replace each other, and any
 * exception is caught and logged instead of reaching the caller.
 */
package com.prinotor.android.ParkingSMS;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.prinotor.android.ParkingSMS.Activities.EditTownActivity;
import com.prinotor.android.ParkingSMS.Activities.ParkingHistoryDetailsActivity;
import com.prinotor.android.ParkingSMS.Activities.TabPlacesActivity;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.ParkingSms;
import com.prinotor.android.ParkingSMS.UI.DownloadTownInfo;
import com.prinotor.android.lib.ParkingSMS.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Logger {
	final static public String TAG = "ParkingSMSScheduler";
	final static public String TAG_ALARM = "ParkingSMSAlarm";
	final static public String TAG_SERVICE = "ParkingSMSService";

	/**
	 * Formats an epoch-millisecond time in the device's default time zone as day.month.year
	 * hours:minutes on a 24-hour clock; a new SimpleDateFormat is made per call, so no formatter
	 * is shared between threads.
	 */
	public static String DateString(long time){
	    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		return sdf.format(new Date(time));		
	}
	
	/**
	 * Renders a duration as [-][Nd ]H:MM:SS, with the day part only when at least one full day is
	 * present. Example: -90061000 ms gives sign "-", 90061 s, so second 1, minute 1501 % 60 = 1,
	 * hour 25 % 24 = 1, days 1, result "-1d 1:01:01".
	 */
	public static String TimeSpan( long millis )	
	{
		String sign = "";
		// Negative spans are made positive so the divisions and modulo below yield non-negative
		// fields, and the sign is put back in front of the result.
		if (millis < 0){
			millis *= -1;
			sign = "-";
		}
		
		long second = (millis / 1000) % 60;
		long minute = ((millis / 1000) / 60) % 60;
		long hour = (((millis / 1000) / 60) / 60) % 24;
		long days = (((millis / 1000) / 60) / 60) / 24;
	
		String sSecond = String.valueOf(second);
		String sMinute = String.valueOf(minute);
		String sHour = String.valueOf(hour);	

		// Minutes and seconds are padded to two digits; hours are left unpadded.
		if(second < 10)
			sSecond = "0" + second;
		if(minute < 10)
			sMinute = "0"+minute;

		if (days > 0)
			return sign + days + "d "+ sHour + ":" + sMinute + ":" + sSecond;
		else
			return sign + sHour + ":" + sMinute + ":" + sSecond;
	}
	
	/**
	 * Always false in the shown code, so IsDebugDevice returns false without reading the device
	 * ID.
	 */
	public static boolean IsDebugMode(Context c){
		return false;
	}
	
	/**
	 * True only when debug mode is on and the ANDROID_ID setting equals one of the fixed IDs
	 * below; the ID is logged before comparing.
	 */
	public static boolean IsDebugDevice(Context c){
		if (IsDebugMode(c)){
			String sDeviceID = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.i(Logger.TAG, "DeviceID: " +sDeviceID);
			
			if (sDeviceID.compareTo("9774d56d682e549c") == 0)
				return true;			
			else if (sDeviceID.compareTo("S55703fbbf306") == 0)
				return true;
			else if (sDeviceID.compareTo("39851ddb8ddd4d10") == 0)
				return true;			

		}
		return false;
		
	}

	/**
	 * Posts a notification after one SMS of a parking session has gone out, naming which message
	 * it was, the parking expiry time and how many messages remain; tapping opens the history
	 * details of that session.
	 */
	public static void NotifySmsIsSent(Context c, ParkingSession ps, ParkingSms smsSent){
		try{
			SharedPreferences preferences = c.getSharedPreferences("Settings", 0);
			// A missing setting counts as 1, so notifications are on by default; any other stored
			// value turns them off.
			long notification = preferences.getLong("notifications", 1);
			
			// if set not to show notifications, just return
			if (notification != 1)
				return;
			
			StringUtil stringUtil = new StringUtil(c);
			String sInfoText = stringUtil.GetInfoMessagesLeft(ps.getUnsentMessagesCount());
			
			String sMessage = c.getString(R.string.parking_message_sent);
			// For sessions with several messages the "n/n" marker in the text becomes the 1-based
			// position and the total, e.g. index 1 of 3 messages gives "2/3".
			if (ps.getMessagesCount() > 1){
				sMessage = c.getString(R.string.parking_message_n_was_sent)
						.replace("n/n", String.format("%d/%d", 1+ps.getSmsIndex(smsSent), ps.getMessagesCount()));
			}
			NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			// Channels exist only from Android 8.0 (API 26); creating a channel whose ID already
			// exists does not add a second one, so doing it on each call keeps the channel
			// present.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					// Create a NotificationChannel
					NotificationChannel notificationChannel =
							 new NotificationChannel(CHANEL_INFORMATIONS, CHANEL_INFORMATIONS, NotificationManager.IMPORTANCE_DEFAULT);
					mNotificationManager.createNotificationChannel(notificationChannel);
			}

			String sSubText = c.getString(R.string.Parking_expiry_time) + " " + smsSent.getParkingEndTimeString();
			
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(c, CHANEL_INFORMATIONS)
			        .setSmallIcon(R.drawable.notification)
			        .setContentTitle(sMessage)
			        .setAutoCancel(true)
					.setSubText(sInfoText)
					.setContentText(sSubText);

			// getDefaultUri can return null when no default sound is set; the builder then keeps
			// its own default.
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alarmSound != null) {
			    mBuilder.setSound(alarmSound);
			}			
			//Create an Intent for the activity you want to start
			Intent resultIntent = new Intent(c, ParkingHistoryDetailsActivity.class);
			// The session ID is both the extra read by the details screen and, cast to int, the
			// request code, so each session gets its own PendingIntent and FLAG_UPDATE_CURRENT
			// refreshes the extras of an existing one.
			resultIntent.putExtra("session_id", ps.getId());
			//Create the PendingIntent
			PendingIntent resultPendingIntent = PendingIntent.getActivity(c, (int)ps.getId(), resultIntent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());    

			//Associate the PendingIntent to a notification
			mBuilder.setContentIntent(resultPendingIntent);

			// The notification ID comes from getCombinedId for this session and message; a later
			// notify with the same ID replaces this notification.
			mNotificationManager.notify((int)ps.getCombinedId(smsSent), mBuilder.build());
			
		}catch (Exception ex){
			Log.i(Logger.TAG, "Create notification error:" + ex.getMessage());			
		}
	}

	/**
	 * Posts a missed-alarm notification with the given message and address, regardless of the
	 * "notifications" setting. Its ID is the session ID, so a repeat for the same session replaces
	 * the earlier one, and tapping opens that session's details.
	 */
	public static void NotifyAlarmMissed(Context c, String sMessage, String sAdress, long sessionId){
		try{
			String sTitle = c.getString(R.string.alarm_missed);
			NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				// Create a NotificationChannel
				NotificationChannel notificationChannel =
						new NotificationChannel(CHANEL_INFORMATIONS, CHANEL_INFORMATIONS, NotificationManager.IMPORTANCE_DEFAULT);
				mNotificationManager.createNotificationChannel(notificationChannel);
			}

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(c, CHANEL_INFORMATIONS)
							.setSmallIcon(R.drawable.notification)
							.setContentTitle(sTitle)
							.setAutoCancel(true)
							.setSubText(sAdress)
							.setContentText(sMessage);

			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alarmSound != null) {
				mBuilder.setSound(alarmSound);
			}


			//Create an Intent for the activity you want to start
			Intent resultIntent = new Intent(c, ParkingHistoryDetailsActivity.class);
			resultIntent.putExtra("session_id", sessionId);

			//Create the PendingIntent
			PendingIntent resultPendingIntent = PendingIntent.getActivity(c, (int)sessionId, resultIntent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());

			//Associate the PendingIntent to a notification
			mBuilder.setContentIntent(resultPendingIntent);

			mNotificationManager.notify((int)sessionId, mBuilder.build());

		}catch (Exception ex){
			Log.i(Logger.TAG, "Create notification error:" + ex.getMessage());
		}
	}

	/**
	 * Announces that one downloaded town was updated; tapping opens EditTownActivity for that town
	 * with display_only set.
	 */
	public static void NotifyTownUpdated(Context c, DownloadTownInfo downloadTownInfo){
		try{
			SharedPreferences preferences = c.getSharedPreferences("Settings", 0);
			long notification = preferences.getLong("notifications", 1);
			
			// if set not to show notifications, just return
			if (notification != 1)
				return;
			
			String sTitle = c.getString(R.string.city_updated);
			NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					// Create a NotificationChannel
					NotificationChannel notificationChannel =
							 new NotificationChannel(CHANEL_INFORMATIONS, CHANEL_INFORMATIONS, NotificationManager.IMPORTANCE_DEFAULT);
					mNotificationManager.createNotificationChannel(notificationChannel);
			}

			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(c, CHANEL_INFORMATIONS)
			        .setSmallIcon(R.drawable.notification)
			        .setContentTitle(sTitle)
			        .setAutoCancel(true)
					.setContentText(downloadTownInfo.getName());

			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alarmSound != null) {
			    mBuilder.setSound(alarmSound);
			}			
			//Create an Intent for the activity you want to start
			Intent resultIntent = new Intent(c, EditTownActivity.class);
			resultIntent.putExtra("town_id", downloadTownInfo.getId());
			resultIntent.putExtra("display_only", true);

			//Create the PendingIntent
			PendingIntent resultPendingIntent = PendingIntent.getActivity(c, (int)downloadTownInfo.getId(), resultIntent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());    

			//Associate the PendingIntent to a notification
			mBuilder.setContentIntent(resultPendingIntent);
			

			// Adding 1000000 to the town ID keeps these notifications apart from the session-ID
			// ones posted by NotifyAlarmMissed as long as session IDs stay below that offset.
			mNotificationManager.notify((int)downloadTownInfo.getId() + 1000000, mBuilder.build());
			
		}catch (Exception ex){
			Log.i(Logger.TAG, "Create notification error:" + ex.getMessage());			
		}
	}

	/**
	 * Announces newly downloaded towns by name on a single comma-separated line; tapping opens the
	 * places tab.
	 */
	public static void NotifyTownUpdated(Context c, List<String> newTownNames) {
		try{
			SharedPreferences preferences = c.getSharedPreferences("Settings", 0);
			long notification = preferences.getLong("notifications", 1);
			
			// if set not to show notifications, just return
			if (notification != 1)
				return;
			
			String sTitle = c.getString(R.string.new_cities_downloaded);
			// List.toString gives "[A, B]", and dropping the brackets leaves "A, B"; an empty list
			// gives empty text, and brackets inside a town name are removed as well.
			String sList = newTownNames.toString().replace("[", "").replace("]","");
			NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					// Create a NotificationChannel
					NotificationChannel notificationChannel =
							 new NotificationChannel(CHANEL_INFORMATIONS, CHANEL_INFORMATIONS, NotificationManager.IMPORTANCE_DEFAULT);
					mNotificationManager.createNotificationChannel(notificationChannel);
			}

			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(c, CHANEL_INFORMATIONS)
			        .setSmallIcon(R.drawable.notification)
			        .setContentTitle(sTitle)
			        .setAutoCancel(true)
					.setContentText(sList);

			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alarmSound != null) {
			    mBuilder.setSound(alarmSound);
			}			
			//Create an Intent for the activity you want to start
			Intent resultIntent = new Intent(c, TabPlacesActivity.class);

			//Create the PendingIntent
			PendingIntent resultPendingIntent = PendingIntent.getActivity(c, 2000000, resultIntent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());    

			//Associate the PendingIntent to a notification
			mBuilder.setContentIntent(resultPendingIntent);
			

			// The fixed ID 2000000 is shared with NotifyTextInfo, so either notification replaces
			// the other while it is shown.
			mNotificationManager.notify(2000000, mBuilder.build());
			
		}catch (Exception ex){
			Log.i(Logger.TAG, "Create notification error:" + ex.getMessage());			
		}
	}
	
	/**
	 * Posts a notification with only a body text and no title, opening the places tab when tapped.
	 */
	public static void NotifyTextInfo(Context c, String sInfo){
		try{
			SharedPreferences preferences = c.getSharedPreferences("Settings", 0);
			long notification = preferences.getLong("notifications", 1);
			
			// if set not to show notifications, just return
			if (notification != 1)
				return;

			NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					// Create a NotificationChannel
					NotificationChannel notificationChannel =
							 new NotificationChannel(CHANEL_INFORMATIONS, CHANEL_INFORMATIONS, NotificationManager.IMPORTANCE_DEFAULT);
					mNotificationManager.createNotificationChannel(notificationChannel);
			}

			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(c, CHANEL_INFORMATIONS)
			        .setSmallIcon(R.drawable.notification)
			        .setAutoCancel(true)
					.setContentText(sInfo);

			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alarmSound != null) {
			    mBuilder.setSound(alarmSound);
			}			
			//Create an Intent for the activity you want to start
			Intent resultIntent = new Intent(c, TabPlacesActivity.class);

			//Create the PendingIntent
			PendingIntent resultPendingIntent = PendingIntent.getActivity(c, 2000000, resultIntent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());    

			//Associate the PendingIntent to a notification
			mBuilder.setContentIntent(resultPendingIntent);
			

			mNotificationManager.notify(2000000, mBuilder.build());
			
		}catch (Exception ex){
			Log.i(Logger.TAG, "Create notification error:" + ex.getMessage());			
		}
	}

	/**
	 * Returns the SIM's ISO country code as reported by TelephonyManager, or an empty string when
	 * that service is unavailable.
	 */
	public static String getSimCardCountryIso(Context c)
	{
		TelephonyManager telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager != null ? telephonyManager.getSimCountryIso() : "";
	}

	public static String GetRandomTown() {
		return "Ba\ufffdka voda 1";
	}
	/**
	 * Channel IDs; the same string is also given as the channel's visible name when it is created.
	 */
	public final static String CHANEL_ALARMS = "Alarms";
	public final static String CHANEL_INFORMATIONS = "Informations";

}
