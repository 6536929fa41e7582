/*
 * Holds one scheduled parking SMS (its send window, send status and confirmation reply) and turns
 * that state into alarms and display text. ScheduleAlarm registers the send alarm with
 * AlarmManager. UpdateStatus later marks a message that was still unsent two minutes past its
 * start as missed or in error, and asks AlarmBroadcastReceiver for a status alarm.
 * scheduleSmsSentAndConfirmNotification sets a check at start plus the configured confirmation
 * timeout. isNeedToShowSmsStatus, canAdjustSmsTime, getConfirmationStatusText and getErrorMessage
 * then read status, confirmStatus, confirmShown and SmsSendingResultCode to decide what the user
 * sees.
 */
package com.prinotor.android.ParkingSMS.Database;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;

import com.prinotor.android.ParkingSMS.Activities.ParkingHistoryDetailsActivity;
import com.prinotor.android.ParkingSMS.AlarmBroadcastReceiver;
import com.prinotor.android.ParkingSMS.AlarmInfo;
import com.prinotor.android.ParkingSMS.AlarmType;
import com.prinotor.android.ParkingSMS.MyCompat;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.ParkingSMSApplication;
import com.prinotor.android.ParkingSMS.StringUtil;
import com.prinotor.android.ParkingSMS.Utils;
import com.prinotor.android.ParkingSMS.XmlSerializerEx;
import com.prinotor.android.lib.ParkingSMS.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ParkingSms
{
    /**
     * Values kept in status. Only NOTSENT and SENDING are still open: UpdateStatus changes nothing
     * for the others.
     */
    public static final int STATUS_NOTSENT = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_SENT = 2;
    public static final int STATUS_MISSED = 3;
    public static final int STATUS_ABORTED = 4;
    public static final int STATUS_ERROR = 5;

    /**
     * Values kept in confirmStatus, describing whether a confirmation reply arrived and whether
     * its date could be parsed and compared with the end date.
     */
    public static final int CONFIRM_STATUS_NONE = 0;
    public static final int CONFIRM_STATUS_NOT_RECEIVED = 1;
    public static final int CONFIRM_STATUS_RECEIVED_DATE_NOT_PARSED = 2;
    public static final int CONFIRM_STATUS_RECEIVED_DATE_PARSED_OK_WITH_NONE_OR_LOW_DIFF = 3;
    public static final int CONFIRM_STATUS_RECEIVED_DATE_PARSED_HIGH_DIFF = 4;


    /**
     * Both dates default to the moment the object is created, so an unset end date makes isEnded
     * true almost at once.
     */
    Date startDate = new Date();
    Date endDate = new Date();
    /**
     * The original dates stay null until set and are written to XML as they are, null included.
     */
    Date origEndDate = null;
    Date origStartDate = null;
    int status = STATUS_NOTSENT;
    long Id = 0;
    public Zone zone = null;      //null if default
    String confirmationMessage;
    String confirmationNumber;
    int confirmStatus = CONFIRM_STATUS_NONE;
    Date confirmDate = new Date();
    int confirmShown = 0;  //1 if confirmation dialog (detailed) shown
    public int SmsSendingResultCode = 0;  //result code reported when sending the SMS, 0 if unknown

    public void setId(long id) {
        Id = id;
    }
    public long getId() {
        return Id;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    public int getStatus() {
        return status;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
    public Date getEndDate() {
        return endDate;
    }

    public void setOrigEndDate(Date eDate) {
        this.origEndDate = eDate;
    }
    public Date getOrigEndDate()  {
        return origEndDate;
    }

    public void setOrigStartDate(Date sDate) {
        this.origStartDate = sDate;
    }
    public Date getOrigStartDate() {
        return origStartDate;
    }

    /**
     * Returns true once the current time has reached or passed the end date, so an end date equal
     * to now counts as ended.
     */
    public boolean isEnded() {
        GregorianCalendar dt = new GregorianCalendar();
        GregorianCalendar endDate = new GregorianCalendar();
        //get end time
        endDate.setTime(getEndDate());
        int result = dt.compareTo(endDate);
        return result >= 0;
    }

    public String getParkingStartTimeString()
    {
        DateFormat tsf3 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        return tsf3.format(this.getStartDate());
    }

    /**
     * Shows only the time when the end date falls on today's calendar date (year, month and day of
     * month all match), otherwise date and time. For example, an end today at 18:30 shows just the
     * short time, while one tomorrow also shows the date.
     */
    public String getParkingEndTimeString()
    {
        Date parkingEndTime = this.getEndDate();
        Date today = new java.util.Date();

        if (parkingEndTime.getYear() == today.getYear() &&  parkingEndTime.getDate() == today.getDate() && parkingEndTime.getMonth() == today.getMonth()) {
            // today
            DateFormat tsf3 = DateFormat.getTimeInstance(DateFormat.SHORT);
            return tsf3.format(parkingEndTime);
        }
        else {
            DateFormat tsf3 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            return tsf3.format(parkingEndTime);
        }
    }

    /**
     * Can only move an open message to a failed state, never back. The move happens once now is
     * later than start plus two minutes. Example: start 10:00, now 10:03, and 10:02 is before
     * 10:03, so NOTSENT becomes MISSED and SENDING becomes ERROR; at 10:01 nothing changes.
     */
    public void UpdateStatus(Context context, long parkingSessionId)
    {
        Log.i("ParkingSMS", String.format("Updating SMS status.Status=%d.SmssId:%d", status, Id));
        if (status != STATUS_NOTSENT && status != STATUS_SENDING)
            return;

        Log.i("ParkingSMS", String.format("Updating SMS status.NotSent.SmsId:%d", Id));
        GregorianCalendar dt = new GregorianCalendar();
        GregorianCalendar startDate = new GregorianCalendar();
        startDate.setTime(getStartDate());
        startDate.add(Calendar.MINUTE, 2);
        Log.i("ParkingSMS", "Date Now  :" + dt.toString());
        Log.i("ParkingSMS", "Date Start:" + startDate.toString());

        //not sent within two minutes after the start time
        if (startDate.compareTo(dt) < 0) {
            Log.i("ParkingSMS", String.format("Updating SMS status.Status Missed. msId:%d", Id));
            if (status == STATUS_NOTSENT)
                status = STATUS_MISSED;
            else
                status = STATUS_ERROR;
            // The status-received alarm lets the rest of the app react to the failure. It is only
            // requested on the transition, not when the message is still within its two-minute
            // window.
            AlarmBroadcastReceiver.ScheduleAlarmSmsStatusReceived(ParkingSMSApplication.getContext(), parkingSessionId, getId());
        }
        Log.i("ParkingSMS", String.format("Updated SMS status.Updted status=%d.SmssId:%d", status, Id));
    }

    /**
     * Registers the alarm that triggers sending this message, carrying an AlarmInfo of type
     * SEND_SMS with the session and message ids so the receiver can find it.
     */
    public void ScheduleAlarm(Context context, long parkingSessionId)
    {
        Log.i("ParkingSMSAlarm", "ParkingSMS schedule alarm");
        GregorianCalendar dt = new GregorianCalendar();

        Date dStart = this.getStartDate();
        GregorianCalendar startDate = new GregorianCalendar();
        startDate.setTime(dStart);

        //make sure that alarm is scheduled only in future
        if(startDate.compareTo(dt) < 0)   {
            //lower
            Log.i("ParkingSMSAlarm", "SMS start time lower then current.Checking two minutes");
            startDate.add(Calendar.MINUTE, 2);
            if (startDate.compareTo(dt) >=0) {
                Log.i("ParkingSMSAlarm", "SMS start time in 2 minutes.Setting it ot now + 5 seconds");
                dt.add(Calendar.SECOND, 5);
                dStart = dt.getTime();
            }
            else
                Log.i("ParkingSMSAlarm", "SMS start time more then 2 minutes in past.Setting in past :)");
        }


        // cal uses the possibly adjusted dStart, while the log line below prints the unadjusted
        // start date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(dStart);

        StringUtil su = new StringUtil(context);
        Log.i("ParkingSMSAlarm", String.format("Scheduling msg id %d to be sent in %s %s", getId(), su.getDateString(this.getStartDate()),su.getTimeString(this.getStartDate())));
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        AlarmInfo ai = new AlarmInfo(AlarmType.SEND_SMS, parkingSessionId, getId());
        ai.saveToIntent(intent);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ai.getPendingIntentRequestId(), intent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Lollipop on, setAlarmClock is used so the alarm fires exactly and can open the
        // session details. From SDK 31 it is skipped without notice if exact alarms are not
        // allowed, so nothing is scheduled then.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent showIntent = new Intent(context, ParkingHistoryDetailsActivity.class);
            ai.saveToIntent(showIntent);
            // The show intent's request code is the session id cast to int, so messages of the
            // same session share it.
            PendingIntent showOperation = PendingIntent.getActivity(context, (int)parkingSessionId, showIntent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());
            AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), showOperation);
            boolean canScheduleExactAlarms = true;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                canScheduleExactAlarms = am.canScheduleExactAlarms();
            }


            if (canScheduleExactAlarms) {
                am.setAlarmClock(ac, pendingIntent);
            }
        } else {
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
    }

    public void setConfirmStatus(int confirmStatus) {
        this.confirmStatus = confirmStatus;
    }
    public int getConfirmStatus() {
        return confirmStatus;
    }

    public void setConfirmDate(Date confirmDate) {
        this.confirmDate = confirmDate;
    }
    public Date getConfirmDate() {
        return confirmDate;
    }

    /**
     * Sets one check for whether the confirmation reply arrived, at start plus
     * MySettings.getConfirmationMessageTimeout() minutes. It does nothing once confirmStatus has
     * left NONE, because the outcome is already known.
     */
    public void scheduleSmsSentAndConfirmNotification(Context context, long parkingSessionId)
    {
        String LOG_TAG = "SMS_CONFIRM";

        Log.i(LOG_TAG, "Schedule confirm check.");

        if (getConfirmStatus() != CONFIRM_STATUS_NONE) {
            Log.i(LOG_TAG, " Schedule confirm check - exit - sms status allready notified.");
            return;
        }

        GregorianCalendar dt = new GregorianCalendar();

        Calendar dt1 = Calendar.getInstance();
        dt1.setTime(this.getStartDate() );
        dt1.add( Calendar.MINUTE, MySettings.getConfirmationMessageTimeout());

        DateFormat format = new SimpleDateFormat("HH:mm:ss");
        Log.i(LOG_TAG, "Sms confirm date now is: " + format.format(dt.getTime()));

        //make sure that alarm is scheduled only in future
        if(dt.compareTo(dt1) > 0) {
            return;
        }

        // The check goes through a foreground service notification intent of type
        // PARKING_SMS_STATUS_CHECK, unlike the send alarm, which uses a plain broadcast.
        PendingIntent intent1 = AlarmBroadcastReceiver.getForegroundServiceNotificationIntent(context, "START", new AlarmInfo(AlarmType.PARKING_SMS_STATUS_CHECK, parkingSessionId, getId()));
        AlarmManager am1 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent showIntent = new Intent(context, ParkingHistoryDetailsActivity.class);
            // The details screen here gets only a session_id extra, whereas ScheduleAlarm writes
            // the whole AlarmInfo into it.
            showIntent.putExtra("session_id", parkingSessionId);
            PendingIntent showOperation = PendingIntent.getActivity(context, (int)parkingSessionId, showIntent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());

            AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(dt1.getTimeInMillis(), showOperation);
            boolean canScheduleExact = true;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                canScheduleExact = am1.canScheduleExactAlarms();
            }
            if (canScheduleExact) {
                am1.setAlarmClock(ac, intent1);
            }
        } else {
            am1.set(AlarmManager.RTC_WAKEUP, dt1.getTimeInMillis(), intent1);
        }
        Log.i(LOG_TAG, "Smc confirm will be checked at: " + format.format(dt1.getTime()));

    }


    /**
     * Decides whether the status warning should be shown. The order of checks matters: an aborted
     * or already shown status wins over everything, and missed or error is reported even when
     * confirmation checking is switched off in settings.
     */
    public boolean isNeedToShowSmsStatus() {
        //never for aborted or already shown status
        //show if status is missed or error or (confirmation check set and confirmation status is none, not received, analysis failed or high diff)
        String LOG_TAG = "SMS_CONFIRM";
        Log.i(LOG_TAG, String.format("isNeedToShowSmsStatus: Status: %d", getStatus()));
        if (getStatus() == STATUS_ABORTED) {
            return false;
        }

        Log.i(LOG_TAG, String.format("isNeedToShowSmsStatus: getSmsStatusShown: %d", getSmsStatusShown()));
        if (getSmsStatusShown() == 1) {
            return false;
        }

        Log.i(LOG_TAG, String.format("isNeedToShowSmsStatus: status == STATUS_ERROR || status == STATUS_MISSED %d", status));
        if (status == STATUS_ERROR || status == STATUS_MISSED) {
            //confirm will not be sent - fail immediatelly
            Log.i(LOG_TAG, "Sms is in error or missed state  - need to show warning");
            return true;
        }

        Log.i(LOG_TAG, String.format("isNeedToShowSmsStatus: MySettings.getConfirmationMessageCheck() = %b", MySettings.getConfirmationMessageCheck()));
        if (!MySettings.getConfirmationMessageCheck()) {
            return false;
        }

        Log.i(LOG_TAG, String.format("isNeedToShowSmsStatus: getConfirmStatus= %d", getConfirmStatus()));
        if (getConfirmStatus() == CONFIRM_STATUS_NONE || getConfirmStatus() == CONFIRM_STATUS_RECEIVED_DATE_NOT_PARSED || getConfirmStatus() == CONFIRM_STATUS_RECEIVED_DATE_PARSED_HIGH_DIFF || getConfirmStatus() == CONFIRM_STATUS_NOT_RECEIVED) {
            // Side effect: being asked to show with no reply yet records the reply as
            // NOT_RECEIVED, so later calls and getConfirmationStatusText report it as missing.
            if (getConfirmStatus() == CONFIRM_STATUS_NONE)
                setConfirmStatus(CONFIRM_STATUS_NOT_RECEIVED);
            return true;
        }

        Log.i(LOG_TAG, "returning false");

        return false;
    }


    public int getSmsStatusShown() {
        return confirmShown;
    }



    public void setSmsStatusShown(int confirm_shown) {
        this.confirmShown = confirm_shown;
    }




    /**
     * Difference between the planned end date and the date taken from the confirmation reply, as
     * computed by Utils.differenceInMinutes. canAdjustSmsTime treats zero as nothing to adjust.
     */
    public long getConfirmDiffInMinutes() {
        return Utils.differenceInMinutes(getEndDate(), getConfirmDate());
    }



    public String getConfirmationNumber() {
        return confirmationNumber;
    }
    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }


    /**
     * Replaces a null message with the empty string and stores it, so callers never get null here.
     * getXml reads the field directly and can still see null.
     */
    public String getConfirmationMessage() {
        if (confirmationMessage == null)
            confirmationMessage = "";
        return confirmationMessage;
    }
    public void setConfirmationMessage(String confirmationMessage) {
        this.confirmationMessage = confirmationMessage;
    }

    /**
     * STATUS_ERROR and any value not listed leave msg as the empty string.
     */
    String getStatusString()
    {
        String msg = "";
        switch (getStatus())
        {
            case ParkingSms.STATUS_NOTSENT: msg = ParkingSMSApplication.getContext().getResources().getString(R.string.Scheduled);break;
            case ParkingSms.STATUS_MISSED: msg = ParkingSMSApplication.getContext().getResources().getString(R.string.Missed);break;
            case ParkingSms.STATUS_ABORTED: msg = ParkingSMSApplication.getContext().getResources().getString(R.string.Aborted);break;
            case ParkingSms.STATUS_SENDING: msg = ParkingSMSApplication.getContext().getResources().getString(R.string.sms_sending); break;
            case ParkingSms.STATUS_SENT: msg = ParkingSMSApplication.getContext().getResources().getString(R.string.Sent);break;
        }
        return msg;
    }

    /**
     * Allows an adjustment only for a sent message with a parsed reply date (low or high
     * difference), an end date still strictly in the future, and a nonzero minute difference.
     */
    public boolean canAdjustSmsTime()
    {
        //must be sent, confirmation date parsed (with high or low diff), parking not ended and diff not zero
        if (getStatus() != STATUS_SENT)
            return false;
        if (getConfirmStatus() != CONFIRM_STATUS_RECEIVED_DATE_PARSED_HIGH_DIFF && getConfirmStatus() != CONFIRM_STATUS_RECEIVED_DATE_PARSED_OK_WITH_NONE_OR_LOW_DIFF)
            return false;


        GregorianCalendar dt = new GregorianCalendar();
        //get end time
        Calendar cal1 = new GregorianCalendar();
        cal1.setTime(getEndDate());

        if (cal1.compareTo(dt) <= 0)
            return false;

        long dateDiff =  getConfirmDiffInMinutes();

        if (dateDiff == 0) {
            return false;
        }
        return true;
    }

    /**
     * Appends one message element to a serializer owned by the caller. The confirmation text is
     * passed through StringUtil.maskRegistration with the vehicle registration first. Any
     * serializer exception is rethrown unchecked.
     */
    public void getXml(XmlSerializerEx serializer, String registration) {

        try
        {
            serializer.startTag("message");
            serializer.addElement("orig_start_date", origStartDate);
            serializer.addElement("orig_end_date", origEndDate);
            serializer.addElement("start_date", startDate);
            serializer.addElement("end_date", endDate);
            serializer.addElement("confirmation_msg", StringUtil.maskRegistration(confirmationMessage, registration));
            serializer.endTag("message");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }



    public String getConfirmationStatusText(Context context) {
        String confirmationMessageText;



        switch (confirmStatus) {
            case CONFIRM_STATUS_NOT_RECEIVED:
                confirmationMessageText = context.getString(R.string.confirmation_sms_not_received);
                break;
            // For a reply whose date parsed with little or no difference, the text is the
            // formatted confirmation date itself, not a status label.
            case CONFIRM_STATUS_RECEIVED_DATE_PARSED_OK_WITH_NONE_OR_LOW_DIFF: {
                StringUtil su = new StringUtil(context);
                return su.getDateTimeString(getConfirmDate()).toString();
            }
            case CONFIRM_STATUS_RECEIVED_DATE_NOT_PARSED: {
                confirmationMessageText = context.getString(R.string.time_analysis_failed);
                break;
            }
            case CONFIRM_STATUS_RECEIVED_DATE_PARSED_HIGH_DIFF: {
                confirmationMessageText = context.getString(R.string.Time_deviate_too_much);
                break;
            }
            // Also reached for CONFIRM_STATUS_NONE, giving the generic confirmation label.
            default:
                confirmationMessageText = context.getString(R.string.Confirmation_sms);
                break;

        }
        return confirmationMessageText;
    }



    /**
     * A missed status is reported before the result code is looked at. After that, the known
     * SmsManager error codes map to their own strings, 0 means no code was recorded, and any other
     * code is shown in the formatted message.
     */
    public String getErrorMessage(Context context) {

        if (status == STATUS_MISSED)
            return context.getString(R.string.sms_missed );

        switch (SmsSendingResultCode) {
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                return context.getString(R.string.error_while_sending_sms_generic_failure);
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return context.getString(R.string.error_while_sending_sms_no_service);
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return context.getString(R.string.error_while_sending_sms_null_pdu);
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return context.getString(R.string.error_while_sending_sms_radio_off);
            case 0:
                return context.getString(R.string.unknown_error);
            default:
                return String.format(context.getString(R.string.error_while_sending_sms_error_code_d), SmsSendingResultCode);
        }

    }
}
