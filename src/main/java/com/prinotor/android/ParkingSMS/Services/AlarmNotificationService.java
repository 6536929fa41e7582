/*
 * Runs the foreground alarm notification for parking expiry and for checking SMS send status.
 * Static helpers check the parking session in the database and start the service with a START,
 * STOP or SNOOZE action carrying an AlarmInfo. On START, onStartCommand records the alarm's
 * request id in the list of active alarms kept by MySettings. It then builds the notification text
 * from the session and posts a high-priority notification with a full-screen AlarmActivity and
 * Details, Dismiss and Postpone actions. Any other action clears that list and takes the service
 * out of the foreground. Snoozing dismisses first, then schedules a new START through
 * AlarmManager, carrying the same AlarmInfo after Snooze().
 */
package com.prinotor.android.ParkingSMS.Services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.prinotor.android.ParkingSMS.Activities.AlarmActivity;
import com.prinotor.android.ParkingSMS.Activities.ParkingHistoryDetailsActivity;
import com.prinotor.android.ParkingSMS.AlarmBroadcastReceiver;
import com.prinotor.android.ParkingSMS.AlarmInfo;
import com.prinotor.android.ParkingSMS.CustomPermisionChecker;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.ParkingSms;
import com.prinotor.android.ParkingSMS.MyCompat;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.StringUtil;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmNotificationService extends Service {

	/**
	 * Serves as the channel id, the channel name and the key for the permission check.
	 */
	public static final String CHANEL_ALARMS = "Alarms";
	/**
	 * A fixed id, so each new alarm replaces the notification already shown instead of adding
	 * another.
	 */
	private final int NOTIFICATION_ID = 1311973;
	private Ringtone playtone = null;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("ParkingSMSService", "onStartCommand");
		AlarmInfo info = new AlarmInfo(intent);
		Log.i("ParkingSMSService", info.toString());
		try {
			// Every action other than START, including a null intent from a sticky restart, takes
			// the dismiss path.
			if (intent == null || (intent.getAction().compareToIgnoreCase(ACTION.START) != 0)) {
				Log.i("ParkingSMSService", "Trying to dismmiss alarm notifications");

				// Emptying the list lets later DismissAlarmNotifications calls return early
				// without starting the service.
				MySettings.clearListOfActiveAlarms();
				Log.i("ParkingSMSService",
						String.format("Dismiss alarm notification after: active alarms size: %d ", MySettings.loadListOfActiveAlarms().size()));

				if(playtone != null) {
					playtone.stop();
				}

				// Passing true also removes the ongoing notification.
				stopForeground(true);
			    stopSelf(startId);
			    return START_NOT_STICKY;
			} else {


				if (!CustomPermisionChecker.isAlarmPopUpAllowed(this, CHANEL_ALARMS)) {
					Log.i("ParkingSMSService", "isAlarmPopUpAllowed");
					return START_NOT_STICKY;
				} else {
					long session_id = info.getSessionId();
					ArrayList<Integer> listOfActiveAlarms = MySettings.loadListOfActiveAlarms();
					Log.i("ParkingSMSService",
							String.format("Alarm info: listOfActiveAlarms.size: %d  session_id:%d  message:%d snooze:%d",listOfActiveAlarms.size(), info.getSessionId(), info.getSmsID(), info.getSnoozeNumber()));

					// A repeated START for the same request id, such as a snoozed alarm firing
					// again, does not add a duplicate entry.
					if (!listOfActiveAlarms.contains(info.getPendingIntentRequestId())) {
						listOfActiveAlarms.add(info.getPendingIntentRequestId());
						MySettings.saveListOfActiveAlarms(listOfActiveAlarms);
						Log.i("ParkingSMSService",
							String.format("ListOfActiveAlarms.size = %d added alarm_id: %d", listOfActiveAlarms.size(), info.getPendingIntentRequestId())
						);
					} else {
						Log.i("ParkingSMSService",
							String.format("ListOfActiveAlarms,size = %d allready contains alarm_id: %d", listOfActiveAlarms.size(), info.getPendingIntentRequestId())
						);
					}

					DbAdapter dbAdapter = new DbAdapter(this);
					dbAdapter.open();
					ParkingSession ps = dbAdapter.getParkingSession(session_id);
					dbAdapter.close();
					
					String notificationTitle =getString(R.string.Parking);
					String notificationText = getString(R.string.Parking_not_found);

					// When the session no longer exists, the notification keeps the "Parking"
					// title with the not-found text.
					if (ps != null) {
						if (info.isForSmsStatusChecking()) {
							// Looks up the message named by the alarm and falls back to the first
							// message of the session.
							ParkingSms psms = ps.getMessage(info.getSmsID());
							if (psms == null) // ako poruka nije nadena po smsID uzmi prvu
								psms = ps.getMessage(0);
							if (psms == null) {
								notificationText = getString(R.string.Parking_not_found);
							} else {
								String title = "";
								// Example: the second of three messages gives the prefix "Parking
								// 2/3. ".
								if (ps.getMessagesCount() > 1)
									title = getString(R.string.Parking) +
											" " + String.format(" %d/%d", ps.getMessageOneBasedIndex(info.getSmsID()), ps.getMessagesCount()) +
											". ";
								if (ps.getStatus() == ParkingSession.SESSION_ERROR){
									notificationText = title + psms.getErrorMessage(this) + ". " +
															ps.getVehicle().getRegistration() + ", " +
															ps.zone.getNameUntilParenthesis();
								} else {
									notificationText = title + psms.getConfirmationStatusText(this);
								}
							}
						} else { // alarm za istek parkiranja
							// The end time comes from the last sent message, while the "n/m"
							// counter uses the message the alarm was set for.
							ParkingSms psms = ps.getLastSentMessage();
							if (psms == null)
								psms = ps.getMessage(0);

							//np   11:14
							String krajParkiranja = psms.getParkingEndTimeString();

							// "Parking 3/5"
							if (ps.getMessagesCount() > 1)
								notificationTitle = notificationTitle +
										" " + String.format("%d/%d", ps.getMessageOneBasedIndex(info.getSmsID()), ps.getMessagesCount());

							int unsendSmsCount = ps.getUnsentMessagesCount();
							String poruke = new StringUtil(this).GetInfoMessagesLeft(unsendSmsCount);

							//"Istice u: 11:14. HR999XX, zona D. Preostalo 2 poruke"
							int messageString = R.string.Ends_at;
							// Switches the wording from "ends at" to "ended at" once the alarm's
							// own message has run out.
							ParkingSms checkedSms = ps.getMessage(info.getSmsID());
							if(checkedSms.isEnded()) {
								messageString = R.string.Ended_at;
							}
							notificationText = getString(messageString) + " " + krajParkiranja + ". " +
													ps.getVehicle().getRegistration() + ", " +
													ps.zone.getNameUntilParenthesis() + ". " + poruke;
						}
					}

					// Dismiss and Postpone go through AlarmBroadcastReceiver with the same
					// AlarmInfo, so they act on this exact alarm.
					PendingIntent notificationIntentDismiss = AlarmBroadcastReceiver
							.getForegroundServiceNotificationIntent(this, AlarmNotificationService.ACTION.STOP, info);

					PendingIntent notificationSnoozeIntent = AlarmBroadcastReceiver
							.getForegroundServiceNotificationIntent(this, AlarmNotificationService.ACTION.SNOOZE, info);


					Intent details_click_intent = new Intent(this, ParkingHistoryDetailsActivity.class);
					details_click_intent.setAction("ALARM_DISPLAY_DETAILS");
					PendingIntent pendingIntent;
					// Details and the full-screen AlarmActivity both receive the alarm's data as
					// intent extras.
					info.saveToIntent(details_click_intent);
					pendingIntent = PendingIntent.getActivity(this, 0, details_click_intent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());

					Intent alarmActivityIntent = new Intent(this, AlarmActivity.class);
					alarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
												Intent.FLAG_ACTIVITY_SINGLE_TOP |
												Intent.FLAG_ACTIVITY_NEW_TASK |
												Intent.FLAG_ACTIVITY_CLEAR_TOP |
												Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
												Intent.FLAG_ACTIVITY_NO_USER_ACTION |
												Intent.FLAG_ACTIVITY_CLEAR_TASK);
					info.saveToIntent(alarmActivityIntent);
					PendingIntent alarm_pendingIntent = PendingIntent.getActivity(this, 0, alarmActivityIntent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());

					Uri ringtone = MySettings.getRingtoneUriFinal();
					

					// From Android O the sound and importance belong to the channel, so the
					// ringtone is set there with alarm usage.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
						AudioAttributes audioAttributes = new AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_ALARM)
								.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
								.build();

						NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						NotificationChannel notificationChannel = new NotificationChannel(CHANEL_ALARMS, CHANEL_ALARMS, NotificationManager.IMPORTANCE_HIGH);
						if(ringtone != null) {
							notificationChannel.setSound(ringtone, audioAttributes);
						}
						notificationManager.createNotificationChannel(notificationChannel);
					}

					NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANEL_ALARMS)
							.setContentTitle(notificationTitle)
							.setContentText(notificationText)
							.setTicker(getString(R.string.Alarm))
							.setSmallIcon(R.drawable.notification)
							.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
							.setCategory (NotificationCompat.CATEGORY_CALL)
							.setWhen(0)
							.setShowWhen(true)
							.setVibrate(null)
							.setOngoing(true)
							.setFullScreenIntent(alarm_pendingIntent,true)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.addAction(0,getString(R.string.Details), pendingIntent)
							.addAction(0, getString(R.string.Dismiss), notificationIntentDismiss)
							.addAction(0, getString(R.string.Postopne), notificationSnoozeIntent)
							.setContentIntent(pendingIntent)
							.setDeleteIntent(notificationIntentDismiss);

					// Before Android O there is no channel, so the sound is set on the
					// notification itself.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && ringtone != null) {
						builder.setSound(ringtone);
					}

					Notification notification = builder.build();

					// Re-posting under the same id updates the single alarm notification and keeps
					// the service in the foreground.
					startForeground(NOTIFICATION_ID, notification);
				}
			}
		} catch (Exception exc) {
			// Any failure is only logged, and the method still returns START_STICKY.
			Log.e("ParkingSMSService", "Error while starting foreground service: " + exc.getMessage());
		}
		// A sticky restart arrives with a null intent, which is sent to the dismiss branch above.
		return START_STICKY;
	}

	public static void ProcessIntent(Context context, Intent intent) {
		String action = intent.getAction();
		AlarmInfo info = new AlarmInfo(intent);
		// A null action counts as START for both alarm kinds; STOP and SNOOZE are matched
		// case-insensitively.
		if (info.isForParkingExpiration() && (action == null || (action.equalsIgnoreCase(ACTION.START)))) {
			AddAlarmNotification(context, info);
		} else if (info.isForSmsStatusChecking() && (action == null || (action.equalsIgnoreCase(ACTION.START)))) {
			AddSmsStatusNotification(context, info);

		} else if (action.equalsIgnoreCase(ACTION.STOP)) {
			DismissAlarmNotifications(context, info);

		} else if (action.equalsIgnoreCase(ACTION.SNOOZE)) {
			SnoozeAlarmNotification(context, info, false, 0);
		}
	}

	public static void AddAlarmNotification(Context context, AlarmInfo info) {
		Log.i("ParkingSMSService", String.format("Add alarm notification =%s", info));

		long session_id = info.getSessionId();
		Log.i("ParkingSMSService",
				String.format("Alarm info: session:%d message:%d snooze:%d", info.getSessionId(), info.getSmsID(), info.getSnoozeNumber()));

		DbAdapter dbAdapter = new DbAdapter(context);
		dbAdapter.open();
		ParkingSession ps = dbAdapter.getParkingSession(session_id);
		dbAdapter.close();
		if (ps == null) return;		// parkiranje vise ne postoji
		
		// The alarm is shown only for a live session whose alarm is on. Once the snooze number
		// reaches 20 it stops repeating.
		if (ps.getStatus() != ParkingSession.SESSION_ABORTED && ps.getStatus() != ParkingSession.SESSION_ERROR
				&& ps.alarm.IsOn && (info.getSnoozeNumber() < 20)) {
			ParkingSms psms = ps.getMessage(info.getSmsID());
			if (psms == null) return;
			// Only a message still in the sent state, meaning not yet confirmed, raises the alarm.
			if (psms.getStatus() == ParkingSms.STATUS_SENT) {   // ako je poruka jos nepotvrdena
				StartForegroundService(context, ACTION.START, info);
			}
		}
	}
	
	public static void DismissAlarmNotifications(Context context, AlarmInfo info) {
		ArrayList<Integer> listOfActiveAlarms = MySettings.loadListOfActiveAlarms();
		Log.i("ParkingSMSService",
				String.format("Dismiss alarm notification: active alarms size: %d ", listOfActiveAlarms.size()));
		
		// With no active alarm there is nothing to stop, so the service is not started just to
		// dismiss.
		if (listOfActiveAlarms.size() == 0) {
			return;
		}else{
			StartForegroundService(context, ACTION.STOP, info);
		}
	}
	
	/**
	 * minutes of zero or less means the snooze time is taken from settings; onStart marks a missed
	 * alarm being repeated.
	 */
	public static void SnoozeAlarmNotification(Context context, AlarmInfo info, boolean onStart, int minutes) {
		Log.i("ParkingSMSService", String.format("Snoze alarm notification: %s", info));
		DismissAlarmNotifications(context, info);
		snoozeAlarm(context, info, onStart, minutes);
	}

	private static void StartForegroundService(Context context, String action, AlarmInfo info){
		// A start that the service would not show must not be made, since a foreground start
		// obliges the service to call startForeground.
		if (action.equals(ACTION.START) && !CustomPermisionChecker.isAlarmPopUpAllowed(context, CHANEL_ALARMS)) return;
		// The STOP or START intent carries the same AlarmInfo, so the service works on the alarm
		// that triggered it.
		Intent service_intent = new Intent(context, AlarmNotificationService.class);
		service_intent.setAction(action);
		if (info != null)
			info.saveToIntent(service_intent); //referenca kod ponovog pokretanja da bude ista kao kod alarma
		
		// From Android O a service started in the background must be started as a foreground
		// service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(service_intent);
		} else {
			context.startService(service_intent);
		}
	}

	private static void snoozeAlarm(Context context, AlarmInfo info, boolean onStart, int minutes) {
		Log.i("ParkingSMSService", String.format("Snooze alarm %s for %d minutes", info, minutes));
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);

		if (onStart) { // propusteni alarm ponavlja se samo ako je to ukljuceno u postavkama
			// Missed alarms are repeated unless the stored value is something other than 1; when
			// nothing is stored it defaults to 1, meaning on.
			if ((prefs.getLong("repeat_missed_alarm", 1) != 1)) {
				Log.i("ParkingSMSService", "Repeating missed alarm is disabled");
				return;
			}
		}
		// Example: minutes 0 takes the setting (default 2), giving 2 minutes; a setting of 30 is
		// out of range and becomes 5.
		boolean minutesDefault = minutes <= 0;

		if (minutesDefault) {
			// vrijeme odgode iz postavki
			minutes = prefs.getInt("repeat_alarm_time", 2);
			Log.i("ParkingSMSService", String.format("Get preferences for snooze alarm minutes: %d", minutes));
		}
		// izvan raspona 1-20 min koristi se 5 min
		if (minutes < 1 || minutes > 20)
			minutes = 5;
		Log.i("ParkingSMSService", String.format("Snooze alarm for %d minutes", minutes));

		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.MINUTE, minutes);
		// Called before the pending intent is built, so the scheduled START carries the AlarmInfo
		// state after Snooze(), including the snooze number checked against 20.
		info.Snooze();

		PendingIntent snoozepending = AlarmBroadcastReceiver.getForegroundServiceNotificationIntent(context, ACTION.START, info);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		boolean setalarm = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// An alarm-clock alarm fires at the exact time even in idle mode.
			AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), snoozepending);
			// From API 31, exact alarms without the permission are skipped rather than scheduled,
			// so the snooze is silently dropped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (!alarmManager.canScheduleExactAlarms()) {
					setalarm = false;
				}
			}
			if (setalarm) {
				alarmManager.setAlarmClock(alarmClockInfo, snoozepending);
			}
		} else {
			// Before Lollipop a plain RTC_WAKEUP alarm is used.
			alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), snoozepending);
		}
	}

	/**
	 * Action strings for service intents, compared case-insensitively.
	 */
	public class ACTION{
		public static final String START = "START";
		public static final String SNOOZE = "SNOOZE";
		public static final String STOP = "STOP";
	}

	/**
	 * Static, so the flag is shared by everything in the process.
	 */
	private static boolean PlayToneChanged = false;

	private static void AddSmsStatusNotification(Context context, AlarmInfo info) {
		Log.i("SMS_CONFIRM", "Alarm for sms confirmation received" );

		// ovo je alarm za provjeru statusa slanja sms poruke te se
		// otvara interaktivna notification
		DbAdapter dbAdapter = new DbAdapter(context);
		dbAdapter.open();
		ParkingSession ps = dbAdapter.getParkingSession(info.getSessionId());
		dbAdapter.close();

		if(ps != null) {
			Log.i("SMS_CONFIRM", "ParkingSession:status " + ps.getStatus());
		}

		// notification samo za statuse parkiranja 1 i 9 ili kod odgode
		if(ps != null && (ps.getStatus() == ParkingSession.SESSION_STARTED ||
				ps.getStatus() == ParkingSession.SESSION_ERROR ||
				info.getSnoozeNumber() > 0 )) {

			Log.i("SMS_CONFIRM", "PS in ok status or snooze" );
			ParkingSms messages[] = ps.getSmsList();
	        boolean startServiceStatusVal = false;
			// Looks for the message with the alarm's SMS id; when none matches, nothing is shown.
			for (int i = 0; i < messages.length; i++) {
				if (messages[i].getId() == info.getSmsID()) {
					if (messages[i].isNeedToShowSmsStatus() || info.getSnoozeNumber() > 0) {
						startServiceStatusVal = true;
					}
					Log.i("SMS_CONFIRM", "Need to show warning " + messages[i].isNeedToShowSmsStatus() + " " +
							" or snooze > 0. Snoze = " + info.getSnoozeNumber() );
					// The message is marked as shown only once, and the whole session is written
					// back to persist that mark.
					if(messages[i].getSmsStatusShown() == 0) {
						Log.i("SMS_CONFIRM", "Set show status to true");
						messages[i].setSmsStatusShown(1);
						dbAdapter.open();
						dbAdapter.update(ps);
						dbAdapter.close();
					}
					break;
				}
			}
			// The service starts only when the matched message still needs its status shown, or
			// when this is a snooze.
			if(startServiceStatusVal) {
	        	Log.i("SMS_CONFIRM", "Starting foreground service" );
				StartForegroundService(context, ACTION.START, info);
			}
		}
	}

	public static void NotifyPlaytoneChanged()
	{
		PlayToneChanged = true;
	}


}
