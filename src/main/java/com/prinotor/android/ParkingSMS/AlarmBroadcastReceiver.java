/*
 * Schedules and handles the app's alarms, which all arrive as broadcasts to this receiver.
 * ScheduleAlarmSmsStatusReceived wraps a PARKING_SMS_STATUS_RECEIVED AlarmInfo into a broadcast
 * PendingIntent through getForegroundServiceNotificationIntent and sets it to fire about five
 * seconds later. onReceive rebuilds the AlarmInfo from the delivered intent. It hands expiration
 * and status-check alarms to AlarmNotificationService.ProcessIntent, and for any other type it
 * loads the session and calls SmsSender only while that session is still started. Exceptions in
 * onReceive are caught and shown as a short toast.
 */
package com.prinotor.android.ParkingSMS;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.Activities.ParkingHistoryDetailsActivity;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Services.AlarmNotificationService;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmBroadcastReceiver extends BroadcastReceiver
{
    public static void ScheduleAlarmSmsStatusReceived(Context context,long sessionId,long smsID) {
        //Alarm for received sms status
        AlarmInfo alarmInfo = new AlarmInfo(AlarmType.PARKING_SMS_STATUS_RECEIVED, sessionId, smsID);
        // The broadcast carries the action "START" and the alarm data saved as intent type and
        // extras.
        PendingIntent pi = getForegroundServiceNotificationIntent(context, "START", alarmInfo);
        Calendar cal = new GregorianCalendar();
        // The trigger time is computed once, five seconds from now, and every branch below uses
        // this same value.
        cal.add(Calendar.SECOND, 5);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent showIntent = new Intent(context, ParkingHistoryDetailsActivity.class);
            showIntent.putExtra("session_id", sessionId);
            // The request code is the session id cast to int, so each session gets its own
            // activity PendingIntent for opening its details.
            PendingIntent showPendingIntent = PendingIntent.getActivity(context, (int) sessionId, showIntent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());

            long triggerTimeMillis = cal.getTimeInMillis();
            // With setAlarmClock the system fires the alarm exactly, and it can show
            // showPendingIntent when the user taps the upcoming alarm.
            AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(triggerTimeMillis, showPendingIntent);
            // on newer versions exact alarms may only be set when permitted
            boolean canFire = true;
            // From S on the exact-alarm permission is checked; without permission setAlarmClock
            // would throw, so the alarm is silently not set instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                canFire = alarmManager.canScheduleExactAlarms();
            }
            if(canFire) alarmManager.setAlarmClock(clockInfo, pi);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // RTC_WAKEUP wakes the device at wall-clock time. On KitKat and later, set may deliver
            // the alarm later than requested.
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        }
    }

    /**
     * The request code comes from the SMS id. The intent type is also set to the alarm type name,
     * so alarms of different types stay distinct PendingIntents even when their SMS ids match.
     */
    public static PendingIntent getForegroundServiceNotificationIntent(Context context, String action, AlarmInfo alarmInfo) {
        Log.i("ParkingSMSAlarm", "getForegroundServiceNotificationIntent Action: " +action + " " + alarmInfo.toString());
        Intent alarmExpiredIntent = new Intent(context, AlarmBroadcastReceiver.class);
        alarmExpiredIntent.setAction(action);
        alarmInfo.saveToIntent(alarmExpiredIntent);


        return PendingIntent.getBroadcast(context,
                alarmInfo.getPendingIntentRequestId(),
                alarmExpiredIntent,
                MyCompat.PendingIntentImmutableUpdateCurrentFlags());

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i("ParkingSMSAlarm", "OnReceive(): Intent action:" + intent.getAction());

            // A null or unreadable intent type gives PARKING_EXPIRATION, so such broadcasts take
            // the first branch below.
            AlarmInfo alarmInfo = new AlarmInfo(intent);
            Log.i("ParkingSMSAlarm", alarmInfo.toString());

            // SEND_SMS alarms, and any type matching neither check, fall through to the final
            // else.
            if (alarmInfo.isForParkingExpiration())
            {
                //Alarm for parking expiration
                //We have to start our service again
                AlarmNotificationService.ProcessIntent(context,intent);
            }
            else if (alarmInfo.isForSmsStatusChecking()) {
                // Alarm for SMS status checking
                // We have to start our service again
                AlarmNotificationService.ProcessIntent(context,intent);
            }
            else // Alarm should be for sending sms
            {
                Log.i("ParkingSMSAlarm", "Alarm for sending sms");

                long session_id = alarmInfo.getSessionId();
                long smsID = alarmInfo.getSmsID();

                // The session is read and the database closed before sending, so the send works on
                // a snapshot taken at this moment.
                DbAdapter dbAdapter = new DbAdapter(context);
                dbAdapter.open();
                ParkingSession session = dbAdapter.getParkingSession(session_id);
                dbAdapter.close();
                // check if session is still active
                if (session != null && session.getStatus()== ParkingSession.SESSION_STARTED) {
                    SmsSender sender = new SmsSender(context);
                    sender.Send(session, smsID);
                }
            }
        }
        catch (Exception ex)
        {
            // The toast is the only sign of failure shown to the user; the alarm is not
            // rescheduled here.
            Toast.makeText(context, "There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }

    }
}
