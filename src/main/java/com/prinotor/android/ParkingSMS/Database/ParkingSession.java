/*
 * Models one paid parking stay: a vehicle in a zone, paid by a chain of SMS messages placed back
 * to back in time. While the status is SESSION_PREPARE, the message list is rebuilt from the start
 * settings and the zone durations on every getSmsList call. After that, the stored sms_array is
 * used. UpdateStatus works out the session status from each message's status, and ScheduleAlarm
 * sets notification and expiry alarms. CheckIsItConfirmed matches an incoming SMS to a sent
 * message, pulls a date and time out of its text, and may shift later messages through
 * adjustSmsTimes. The session can also be exported as semicolon-separated text or as XML.
 */
package com.prinotor.android.ParkingSMS.Database;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.prinotor.android.ParkingSMS.Activities.ParkingHistoryDetailsActivity;
import com.prinotor.android.ParkingSMS.Alarm;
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

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlSerializer;

public class ParkingSession {

    /**
     * Stays 0 until setId is called. getCombinedId multiplies it by 100, and
     * ScheduleEndOfParkingAlarms uses it as a PendingIntent request code.
     */
    long Id = 0;
    /**
     * The starting state is SESSION_PREPARE. In this state getSmsList and getStartDate compute
     * their results fresh instead of reading stored values.
     */
    int status = SESSION_PREPARE;
    /**
     * Planned number of messages. In SESSION_PREPARE it sets the size of the generated list,
     * setSmsList overwrites it with the array length, and getEndDate uses msgs_count - 1.
     */
    int msgs_count = 1;
    /**
     * UpdateStatus clears this to 0 only when the session first moves into SESSION_ERROR.
     * setStatusSeen sets it back.
     */
    int status_seen = 0;
    public double latitude;
    public double longitude;
    public Zone zone;
    public Town town;
    /**
     * ScheduleEndOfParkingAlarms reads IsOn, OnlyForLastParking and MinutesBefore from this
     * object.
     */
    public Alarm alarm = new Alarm();

    /**
     * IsDualSimSession returns true for any index of 0 or more. setVehicle fills this field,
     * together with the subscription id and display name below.
     */
    private int SimIndex = SimInfo.UNDEFINED_SIM;
    private int SimSubscriptionId = SimInfo.UNDEFINED_SUBSCRIPTION_ID;
    private Vehicle vehicle;

    //start
    private int StartFlag = START_NOW;
    /**
     * Used only when StartFlag is START_IN_MINUTES. The setter ignores values of 0 or less, so the
     * default of 10 stays until a positive value is given.
     */
    private int StartInMinutes = 10;
    /**
     * With START_NOW or START_IN_MINUTES, getStartDate overwrites this while preparing. Only
     * START_LATER keeps a value set through setStartDate.
     */
    public Date StartDate = new Date();
    /**
     * Null until setSmsList is called. getSmsList returns it once the status has left
     * SESSION_PREPARE, and getExportData and getXml read it directly.
     */
    ParkingSms[] sms_array = null;
    public String provider = "";
    public int data_sent = 0;
    public String SimSubscriptionDisplayName = "";



    /**
     * Status codes. UpdateStatus sets ENDED and ERROR, Abort sets ABORTED, and Finish sets ENDED.
     */
    public static final int SESSION_PREPARE = 0;
    public static final int SESSION_STARTED = 1;
    public static final int SESSION_ENDED = 2;  //all sms are sent and the parking period is over
    public static final int SESSION_ABORTED = 4;
    public static final int SESSION_ERROR = 9;

    /**
     * The three start modes. setStartFlag accepts only these values and ignores any other.
     */
    public static final int START_NOW = 1;
    public static final int START_LATER = 2;
    public static final int START_IN_MINUTES = 3;

    public void setId(long id)
        {
            this.Id = id;
        }
    public long getId(){return Id;}

    /**
     * Builds a new Location each call from the stored provider and coordinates. setLocation
     * replaces a null provider with "", so the provider passed here is never null from that path.
     */
    public Location getLocation()
        {
            Location loc = new Location(this.provider);
            loc.setLatitude(this.latitude);
            loc.setLongitude(this.longitude);
            return loc;
        }

    /**
     * Stores the vehicle. When bUpdateSimInfo is true and the vehicle is non-null, it resolves the
     * vehicle's SIM id to a SIM index, then looks up the subscription id and display name for that
     * index. A null vehicle, or a false flag, leaves all three SIM fields as they were.
     */
    public void setVehicle(Vehicle vehicle, boolean bUpdateSimInfo)
        {
            this.vehicle = vehicle;
            if ((vehicle != null) && bUpdateSimInfo)
                {
                    // The index has to be resolved first, because the subscription id and the
                    // display name are both looked up by index.
                    int SimIndex = MySettings.checkSimInfoIndex(vehicle.getSimId());
                    this.setSimIndex(SimIndex);

                    int SimSubsId = MySettings.getSubscriptionID(SimIndex);
                    this.setSimSubscriptionId(SimSubsId);

                    this.SimSubscriptionDisplayName = MySettings.simInfo(SimIndex);
                }
        }
    public Vehicle getVehicle()
        {
            return vehicle;
        }

    public void setSimIndex(int SimIndex)
        {
            this.SimIndex = SimIndex;
        }
    public int getSimIndex()
        {
            return this.SimIndex;
        }

    public void setSimSubscriptionId(int subscriptionId)
        {
            this.SimSubscriptionId = subscriptionId;
        }
    public int getSimSubscriptionId()
        {
            return this.SimSubscriptionId;
        }

    /**
     * True when a SIM index of 0 or more has been set, whether by setVehicle or setSimIndex.
     */
    public boolean IsDualSimSession()
    {
        return (this.SimIndex >= 0);
    }

    public void setStatus(int status)
        {
            this.status = status;
        }
    public int getStatus()
        {
            return status;
        }

    public void setStatusSeen(int status)
        {
            status_seen = status;
        }

    public int getStatusSeen()
        {
            return status_seen;
        }

    public int getStartFlag()
    {
        return StartFlag;
    }
    /**
     * Values other than the three START_ constants are dropped silently, so the previous flag is
     * kept.
     */
    public void setStartFlag(int StartFlag)
    {
        if ( (StartFlag == START_NOW) || (StartFlag == START_IN_MINUTES) || (StartFlag == START_LATER))
        {
            this.StartFlag = StartFlag;
        }
    }

    public int getStartInMinutes()
    {
        return StartInMinutes;
    }
    /**
     * Zero and negative values are ignored, so the previous value is kept.
     */
    public void setStartInMinutes(int StartInMinutes)
    {
        if (StartInMinutes > 0)
        {
            this.StartInMinutes = StartInMinutes;
        }
    }

    public void setStartDate(Date startDate)
    {
        StartDate = startDate;
    }
    /**
     * While preparing, each call moves the start: START_NOW sets it to the current time, and
     * START_IN_MINUTES sets it to now plus StartInMinutes. For example, a call at 10:00 with 15
     * minutes stores 10:15. START_LATER and any other status return the stored date unchanged, so
     * the start stops moving once the session leaves SESSION_PREPARE.
     */
    public Date getStartDate()
    {
        if (status == SESSION_PREPARE)
            {
                if (StartFlag == START_NOW)
                    {
                        this.StartDate = new Date();
                    }
                else if (StartFlag == START_IN_MINUTES)
                    {
                        // The field is package-visible and can bypass the setter, so a
                        // non-positive value falls back to the default of 10 here.
                        if (StartInMinutes <= 0)
                        {
                            StartInMinutes = 10;
                        }

                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MINUTE, StartInMinutes);
                        this.StartDate = cal.getTime();
                    }
            }
        return this.StartDate;
    }

    /**
     * Stores the count with no upper limit. checkMaxMessageCount clamps it to the zone maximum.
     */
    public void setMessagesCount(int count)
    {
        this.msgs_count = count;
        if (this.status == SESSION_PREPARE)
        {
            this.getSmsList();
        }
    }
    public int getMessagesCount()
    {
        return msgs_count;
    }
    /**
     * Returns 0 when no zone is set. Through checkMaxMessageCount, that forces the message count
     * to 0.
     */
    public int getMaxMessages()
    {
        if (zone == null)
            return 0;
        return zone.getMaxAutomatskihProduzavanja();
    }

    /**
     * Builds the parking SMS body from the zone prefix, the registration with spaces and hyphens
     * removed, and the zone suffix. For example, registration "AB 12-CD" gives prefix + "AB12CD" +
     * suffix. Returns "" without a vehicle. A vehicle set without a zone throws on the zone
     * access.
     */
    public String getSmsText()
    {
        String r = "";
        if (vehicle == null) return r;

        String VehicleRegistration = vehicle.getRegistration();
        VehicleRegistration = VehicleRegistration.replace(" ", "" );
        VehicleRegistration = VehicleRegistration.replace("-", "" );

        r = zone.getPrefiks() + VehicleRegistration + zone.getSufiks();
        return r;
    }
    /**
     * Replaces the stored messages and keeps msgs_count equal to their number. A null array throws
     * on the length read.
     */
    public void setSmsList(ParkingSms[] smsList)
    {
        sms_array = smsList;
        this.msgs_count = smsList.length;
    }
    /**
     * Builds count messages back to back from getStartDate. Each lasts the zone's hours * 60 +
     * minutes. When bUseSpecialTimeSettings is true, bonus minutes are added to the first message
     * (action 1) or to every message (action 2). For example, start 10:00, a 1-hour zone, count 2
     * and a bonus of 15 give 10:00–11:15 and 11:15–12:15 with action 1, or 10:00–11:15 and
     * 11:15–12:30 with action 2.
     */
    public ParkingSms[] createSmsList(int count, boolean bUseSpecialTimeSettings)
    {
        //given start date and zone, get's sms end dates with special time settings
        ParkingSms[] arr = new ParkingSms[count];
        Date start = this.getStartDate();
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(start);
        long BonusParkingAction = MySettings.getBonusParkingTimeAction(); //zero means NO

        for (int i = 0; i < count; i++)
        {
            ParkingSms parkingSms = new ParkingSms();
            parkingSms.setStartDate(cal.getTime());
            parkingSms.zone = zone;

            int dodatno = zone.getTrajanjeDodatno();
            // A custom bonus value replaces the zone's value. Negative custom values are clamped
            // to 0.
            if (MySettings.getBonusParkingTimeUseCustomValue())
            {
                dodatno = MySettings.getBonusParkingTimeCustomValue();
                if (dodatno < 0)
                {
                    dodatno = 0;
                }
            }

            int trajanjeMinuta = zone.getTrajanjeSati() * 60;
            trajanjeMinuta += zone.getTrajanjeMinuta();
            // cal is never reset, so each message starts exactly where the previous one ended.
            // Bonus minutes therefore also push back every later start.
            cal.add(Calendar.MINUTE, trajanjeMinuta);

            //apply special time rules
            if (bUseSpecialTimeSettings)
            {
                // Action 1 adds the bonus only when i is 0. Action 2 adds it on every pass. Any
                // other value adds nothing.
                if ( (BonusParkingAction == 1) && (i == 0) )
                {
                    //FIRST
                    cal.add(Calendar.MINUTE, dodatno);
                }
                else if (BonusParkingAction == 2)
                {
                    //ALL
                    cal.add(Calendar.MINUTE, dodatno);
                }
            }
            parkingSms.setEndDate(cal.getTime());
            arr[i] = parkingSms;
        }
        return arr;
    }

    /**
     * Returns an empty array without a zone. While preparing, every call builds new ParkingSms
     * objects, so changes made to a returned element are lost on the next call. After preparation
     * it returns sms_array, which is null if setSmsList was never called.
     */
    public ParkingSms[] getSmsList()
    {
        if (zone == null)
            return new ParkingSms[0];

        if (status == SESSION_PREPARE)
            {
                return createSmsList(msgs_count, true);
            }

        return sms_array;
    }

    /**
     * Scans in time order and returns the earliest message still in STATUS_NOTSENT. Returns null
     * when there is none.
     */
    public ParkingSms getFirstUnsentMessage()
    {
        ParkingSms[] arr = getSmsList();
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i].getStatus() == ParkingSms.STATUS_NOTSENT)
            {
                Log.i("ParkingSMS", String.format("First unsent message for session: %d is id: %d", this.getId(), arr[i].getId()));
                return arr[i];
            }
        }

        return null;
    }

    /**
     * Positional lookup. An out-of-range index gives null instead of throwing.
     */
    public ParkingSms getMessage(int index)
    {
        ParkingSms[] arr = getSmsList();
        if ( (index < 0) || (index >= arr.length) )
        {
            return null;
        }

        return arr[index];
    }

    /**
     * Lookup by message id. Returns null when no message has that id.
     */
    public ParkingSms getMessage(long smsId)
    {
        ParkingSms[] arr = getSmsList();
        for (ParkingSms sms : arr)
        {
            if (sms.getId() == smsId)
            {
                return sms;
            }
        }
        return null;
    }

    /**
     * Returns the position counted from 1, so 0 means the id was not found.
     */
    public int getMessageOneBasedIndex(long smsId)
    {
        ParkingSms[] arr = getSmsList();
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i].getId() == smsId)
            {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Scans from the end, so the latest message in STATUS_SENT wins.
     */
    public ParkingSms getLastSentMessage()
    {
        ParkingSms[] arr = getSmsList();
        for (int i = arr.length-1; i >=0; i--)
        {
            if (arr[i].getStatus() == ParkingSms.STATUS_SENT)
            {
                Log.i("ParkingSMS", String.format("Last sent message for session: %d is id: %d", this.getId(), arr[i].getId()));
                return arr[i];
            }
        }

        return null;
    }

    /**
     * The final message in the chain, or null for an empty list.
     */
    public ParkingSms getLastMessage()
    {
        ParkingSms[] arr = getSmsList();
        if (arr.length > 0)
        {
            return arr[arr.length - 1];
        }
        return null;
    }


    /**
     * Returns the message that follows the one with smsId. An id of 0 means "before the first" and
     * returns element 0. An id that is not found, or that belongs to the last message, gives null.
     * For example, with ids 5, 6 and 7: after 6 returns 7, and after 7 returns null.
     */
    public ParkingSms getSmsAfter(long smsId)
    {
        ParkingSms[] arr = getSmsList();
        if (arr == null) return null;
        if (arr.length == 0) return null;
        if (smsId == 0) return arr[0];

        for (int i=0; i<arr.length; i++)
        {
            if (arr[i].getId() == smsId)
            {
                i++;
                if (i < arr.length)
                {
                    return arr[i];
                }
                break;
            }
        }
        return null;
    }

    /**
     * Acts only on started sessions. It walks the messages in order and refreshes each one. Any
     * missed or failed message moves the session to SESSION_ERROR. When every message is sent and
     * the last one's end time has passed, the session moves to SESSION_ENDED. An empty list counts
     * as an error.
     */
    public void UpdateStatus(Context context)
    {
        if (status != SESSION_STARTED)
        {
            return;
        }

        ParkingSms[] sms_list = this.getSmsList();

        int SentCount = 0;
        int MissedCount = 0;
        int ErrorCount = 0;


        for (int i=0; i < sms_list.length; i++)
        {
            ParkingSms parkingSms = sms_list[i];

            // The counts include only earlier messages, so the first message that fails keeps its
            // own status and only the messages after it are marked aborted before their refresh.
            if ( (MissedCount > 0) || (ErrorCount > 0) )
            {
                parkingSms.setStatus(ParkingSms.STATUS_ABORTED);
            }

            parkingSms.UpdateStatus(context, this.Id);
            if (parkingSms.getStatus() == ParkingSms.STATUS_NOTSENT)
            {

            }
            else if (parkingSms.getStatus() == ParkingSms.STATUS_SENT)
            {
                SentCount++;
            }
            else if (parkingSms.getStatus() == ParkingSms.STATUS_MISSED)
            {
                MissedCount++;
            }
            else if (parkingSms.getStatus() == ParkingSms.STATUS_ERROR)
            {
                ErrorCount++;
            }
        }

        if ( (MissedCount > 0) || (ErrorCount > 0) )
        {
            // status_seen is cleared only on the change into error, so repeated calls in the error
            // state keep an earlier seen mark.
            if (status != SESSION_ERROR) status_seen = 0;
            status = SESSION_ERROR;
            return;
        }

        // The length check matters: with an empty list SentCount equals the length and
        // getParkingEndTime would return null.
        if ( (SentCount == sms_list.length) && (sms_list.length > 0) )
        {
            //check time
            GregorianCalendar currentTime = new GregorianCalendar();
            GregorianCalendar parkingEndTime = new GregorianCalendar();
            parkingEndTime.setTime(this.getParkingEndTime());

            // The end time equal to now already counts as over.
            if (currentTime.compareTo(parkingEndTime) >= 0)
            {
                //all sms are sent and the time is over ... close the session
                status = SESSION_ENDED;
            }
        }

        if (sms_list.length == 0)
        {
            status = SESSION_ERROR;
            return;
        }

    }

    /**
     * Start of the first message, or null when the list is empty.
     */
    public Date getParkingStartTime()
    {
        ParkingSms[] sms_list = this.getSmsList();
        if (sms_list.length == 0) return null;

        return sms_list[0].getStartDate();
    }

    /**
     * End of the last message, which is the end of the whole paid period. Null when the list is
     * empty.
     */
    public Date getParkingEndTime()
    {
        ParkingSms[] sms_list = this.getSmsList();
        if (sms_list.length == 0) return null;

        return sms_list[sms_list.length - 1].getEndDate();
    }

    /**
     * Formatting is delegated to the first message. The result is "" when there are no messages.
     */
    public CharSequence getParkingStartTimeString()
    {
        ParkingSms[] sms_list = this.getSmsList();
        if (sms_list.length == 0) return "";

        return sms_list[0].getParkingStartTimeString();
    }

    public CharSequence getParkingEndTimeString()
    {
        ParkingSms[] sms_list = this.getSmsList();
        if (sms_list.length == 0) return "";

        return sms_list[sms_list.length - 1].getParkingEndTimeString();
    }

    /**
     * Returns 0 outside the PREPARE and STARTED states. Otherwise counts messages still in
     * STATUS_NOTSENT.
     */
    public int getSmsToSent()
    {
        if ( (status != SESSION_STARTED) && (status != SESSION_PREPARE) ) return 0;
        int count = 0;
        ParkingSms[] list = this.getSmsList();
        for (int i = 0; i < list.length; i++)
        {
            if (list[i].getStatus() == ParkingSms.STATUS_NOTSENT)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * The status is set before getSmsList is called, so the stored array is read instead of a
     * regenerated one. Only unsent messages become aborted; sent, missed and failed messages keep
     * their status.
     */
    public void Abort()
    {
        this.status = SESSION_ABORTED;
        ParkingSms[] list = this.getSmsList();
        for (int i = 0; i < list.length; i++)
        {
            if (list[i].getStatus() == ParkingSms.STATUS_NOTSENT)
            {
                list[i].setStatus(ParkingSms.STATUS_ABORTED);
            }
        }
    }

    public int getSentMessagesCount()
    {
        int r = 0;
        ParkingSms[] arr = getSmsList();
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i].getStatus() == ParkingSms.STATUS_SENT)
            {
                r++;
            }
        }
        return r;
    }

    /**
     * Counts everything that is not STATUS_SENT, including aborted, missed and failed messages.
     */
    public int getUnsentMessagesCount()
    {
        int r = 0;
        ParkingSms[] arr = getSmsList();
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i].getStatus() != ParkingSms.STATUS_SENT)
            {
                r++;
            }
        }
        return r;
    }

    /**
     * Schedules the alarm of the message that follows fromSmsId; an id of 0 schedules the first
     * message. Nothing happens when getSmsAfter finds no next message.
     */
    public void ScheduleNextMessage(Context context, long fromSmsId)
    {
        Log.i("Schedule next msg", String.format("After %d", fromSmsId));
        ParkingSms nextSms = getSmsAfter(fromSmsId);
        if (nextSms != null)
        {
            Log.i("Schedule next msg", String.format("NExt is not null %d", nextSms.getId()) );
            nextSms.ScheduleAlarm(context, this.getId());
        }
    }

    /**
     * True only when a zone is set and its total duration is greater than 0 minutes.
     */
    public boolean hasEndDate()
    {
        if (this.zone == null) return false;
        return (this.zone.getTotalTrajanjeMinuta() > 0);
    }

    public Date getEndDate()
    {
        return getEndDate(true);
    }

    /**
     * Works out the end from the zone, getStartDate and msgs_count - 1, without reading the
     * message list. While preparing, the start it uses moves with the start mode.
     */
    public Date getEndDate(boolean AddBonusTime)
    {
        if (this.zone == null) return null;
        return this.zone.getIstekParkiranja(this.getStartDate(), this.msgs_count - 1, AddBonusTime);
    }

    /**
     * Has an effect only in SESSION_PREPARE. Without a zone the maximum is 0, so the count drops
     * to 0.
     */
    public void checkMaxMessageCount()
    {
        if (this.status == SESSION_PREPARE)
        {
            if (this.msgs_count > this.getMaxMessages())
            {
                this.msgs_count = this.getMaxMessages();
            }
        }
    }

    public void Finish()
    {
        this.status = SESSION_ENDED;
    }

    //** ALARMS
    public void ScheduleAlarm(Context context)
    {
        // Only started sessions are scheduled. Messages that already have a confirm status are
        // skipped, and the expiry alarms are handled afterwards by ScheduleEndOfParkingAlarms.
        Log.i("ParkingSMSAlarm", "ParkingSMS schedule informational alarm" );
        //schedule all
        if (status != SESSION_STARTED) return;

        ParkingSms[] sms_list = getSmsList();
        for (int i = 0; i < sms_list.length; i++)
        {
            ParkingSms sms = sms_list[i];
            if ((sms != null) && (sms.getConfirmStatus() == ParkingSms.CONFIRM_STATUS_NONE))
            {
                sms.scheduleSmsSentAndConfirmNotification(context, this.getId());
            }
        }

        //schedule timeout for the end of parking
        ScheduleEndOfParkingAlarms(context);
    }

    /**
     * Does nothing when the alarm is off. For each chosen message, the alarm time is its end minus
     * MinutesBefore, and only times still in the future are scheduled. For example, an end of
     * 12:00 with 10 minutes gives 11:50, which is skipped if it is already 11:55.
     */
    private void ScheduleEndOfParkingAlarms(Context context)
    {
        if (!alarm.IsOn) return;
        ParkingSms[] sms_list = getSmsList();
        for (int i=0; i<sms_list.length; i++)
        {
            ParkingSms sms = sms_list[i];
            if (sms != null)
            {
                boolean bSchedule = true;
                // With OnlyForLastParking set, only the last message gets an expiry alarm.
                if (alarm.OnlyForLastParking)
                {
                    if (i != sms_list.length - 1) bSchedule = false;
                }

                if (bSchedule)
                {
                    GregorianCalendar cal_now = new GregorianCalendar();

                    Date end_date = sms.getEndDate();
                    Calendar cal_alarm = Calendar.getInstance();
                    cal_alarm.setTime(end_date);
                    // A negative MinutesBefore moves the alarm past the end time.
                    if (alarm.MinutesBefore != 0)
                    {
                        cal_alarm.add(Calendar.MINUTE, (alarm.MinutesBefore * -1));
                    }

                    if (cal_alarm.compareTo(cal_now) > 0)
                    {
                        StringUtil util = new StringUtil(context);

                        // The alarm carries the session id and the message id, so the receiver can
                        // tell which message expired.
                        AlarmInfo alarmInfo = new AlarmInfo(AlarmType.PARKING_EXPIRATION, getId(), sms.getId());
                        Log.i("ParkingSMSAlarm", String.format("Scheduling alarm info for session id %d, msg: %d to be sent in %s %s", getId(), i, util.getDateString(cal_alarm.getTime()), util.getTimeStringLong(cal_alarm.getTime())));
                        PendingIntent alarmIntent = AlarmBroadcastReceiver.getForegroundServiceNotificationIntent(context, "START", alarmInfo);
                        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        boolean fSuccess = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            Intent trigger_activity_intent = new Intent(context, ParkingHistoryDetailsActivity.class);
                            trigger_activity_intent.putExtra("session_id", getId());

                            // The request code is the session id cast to int, so every alarm of
                            // one session shares this show intent.
                            PendingIntent showIntent = PendingIntent.getActivity(context, (int)getId(),
                                    trigger_activity_intent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());

                            // AlarmClockInfo takes the trigger time and the intent that shows the
                            // alarm's details, which here opens the session's history screen.
                            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(cal_alarm.getTimeInMillis(), showIntent);
                            // From API 31 exact alarms need the user's permission. Without it, no
                            // alarm is set at all.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            {
                                fSuccess = alarmMgr.canScheduleExactAlarms();
                            }
                            if (fSuccess) alarmMgr.setAlarmClock(alarmClockInfo, alarmIntent);
                        } else
                            {
                                // Before Lollipop, a plain RTC_WAKEUP alarm is used, which wakes
                                // the device at that wall-clock time.
                                alarmMgr.set(AlarmManager.RTC_WAKEUP, cal_alarm.getTimeInMillis(), alarmIntent);
                            }
                    }
                }
            }
        }
    }

    /**
     * Encodes the session id and the message's position as id * 100 + index. For example, session
     * 42 and index 3 give 4203. An unknown message adds nothing, so the result is id * 100. Values
     * stay distinct between sessions only while the index is below 100.
     */
    public long getCombinedId(ParkingSms sms)
    {
        long r = getId() * 100;
        ParkingSms[] arr = getSmsList();
        for (int i=0; i<arr.length; i++)
        {
            if (arr[i].getId() == sms.getId())
            {
                r += i;
                break;
            }
        }
        return r;
    }


    /**
     * Position of the message, matched by id. Returns -1 when it is not in the list.
     */
    public int getSmsIndex(ParkingSms sms)
    {
        long session_id = getId();
        int sms_index = -1;

        ParkingSms[] arr = getSmsList();
        for (int i=0; i<arr.length; i++)
        {
            if (arr[i].getId() == sms.getId())
            {
                sms_index = i;
                break;
            }
        }
        return sms_index;
    }

    /**
     * Returns false in every case.
     */
    public boolean CheckIsItFinished()
    {
        //to do zavrsna poruka od parkirne zone o isteku vremena
        return false;
    }

    /**
     * Decides whether an incoming SMS confirms one of this session's messages. The SMS belongs to
     * the session if the sender matches the zone number, or if the text contains this session's
     * SMS text. Each unconfirmed sent or sending message whose start lies near the current time is
     * then checked. The first match gets a date and time parsed from the text, its confirm status
     * and stored details, and possibly adjusted times and an alarm. Returns true only for such a
     * match.
     */
    public boolean CheckIsItConfirmed(String from, String message)
    {
        Log.i("SMS_CONFIRM", "Incoming: " + from + ":  " + message);

        boolean IsMyMessage = false;
        boolean IsMyRegistration = false;

        Calendar now = new GregorianCalendar();
        // A null zone returns false here, before any zone access further down.
        if (zone == null) return false;
        if (zone.getSmsNumber().compareToIgnoreCase(from) == 0)
        {
           IsMyMessage = true;
        }
        // Prefix and suffix matches accept senders that extend the zone number. For example, a
        // sender "991234" matches a zone number "1234".
        if (from.startsWith(zone.getSmsNumber())) IsMyMessage = true;
        if (from.endsWith(zone.getSmsNumber())) IsMyMessage = true;

        String lowerMySmsText = getSmsText().toLowerCase();
        String lowerMessage = message.toLowerCase();

        if (MySettings.isGoranS21Device())
        {
        }

        // The trailing space makes the character scans below end on a non-digit, so a number at
        // the very end of the text is still flushed as a candidate.
        lowerMessage += " ";

        Context context = ParkingSMSApplication.getContext();
        StringUtil util = new StringUtil(context);

        if (lowerMessage.indexOf(lowerMySmsText) >= 0)
        {
            IsMyMessage = true;
            IsMyRegistration = true;
        }
        Log.i("SMS_CONFIRM", "MyMessage:" + IsMyMessage + " My registration: " + IsMyRegistration);
        
        //**** CHEK TIME ****
        if (IsMyMessage)
        {
            ParkingSms[] sms_list = getSmsList();
            for (int i=0; i<sms_list.length; i++)
            {
                ParkingSms sms = sms_list[i];

                Log.i("SMS_CONFIRM", "Testing sms:" + i + " Confimr status current:" + sms.getConfirmStatus());
                // The match window is 15 minutes for zones of 30 minutes or more. Shorter zones
                // use the timeout setting, with a floor of 2. For example, a 20-minute zone with a
                // setting of 1 uses 2.
                int MinutesBefore = 15;
                if (zone.getTotalTrajanjeMinuta() >= 30)
                {
                    MinutesBefore = 15;
                }
                else
                {
                    MinutesBefore = MySettings.getConfirmationMessageTimeout();
                    if (MinutesBefore < 2) MinutesBefore = 2;
                }

                // Only messages that are not yet confirmed and are sent or being sent can match.
                if ( (sms.getConfirmStatus() == ParkingSms.CONFIRM_STATUS_NONE) &&
                    ((sms.getStatus() == ParkingSms.STATUS_SENT) ||
                     (sms.getStatus() == ParkingSms.STATUS_SENDING))
                   )
                {
                    GregorianCalendar MinTime = new GregorianCalendar();
                    MinTime.setTime(sms.getStartDate());
                    MinTime.add(Calendar.MINUTE, MinutesBefore * -1);

                    GregorianCalendar MaxTime = new GregorianCalendar();
                    MaxTime.setTime(sms.getStartDate());
                    MaxTime.add(Calendar.MINUTE, MinutesBefore * 1);

                    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                    GregorianCalendar cal_sms_end = new GregorianCalendar();
                    cal_sms_end.setTime(sms.getEndDate());
                    int trag_sms_end_year = cal_sms_end.get(Calendar.YEAR);
                    int trag_sms_end_month = cal_sms_end.get(Calendar.MONTH);
                    int trag_sms_end_day = cal_sms_end.get(Calendar.DAY_OF_MONTH);
                    // Midnight at the start of the message's end day. Parsed dates are compared
                    // against this value.
                    GregorianCalendar cal_sms_end_daily = new GregorianCalendar(trag_sms_end_year, trag_sms_end_month, trag_sms_end_day);

                    Log.i("SMS_CONFIRM", "Testing min: %s " + util.getDateTimeString(MinTime.getTime()) + " max: " + util.getDateTimeString(MaxTime.getTime()) + " now:" + util.getDateTimeString(now.getTime()) );

                    // Now must lie strictly inside start ± window. For example, a start of 10:00
                    // with a 15-minute window accepts times after 09:45 and before 10:15.
                    if ((now.compareTo(MinTime) == 1) && (now.compareTo(MaxTime) == -1) )
                    {
                        Log.i("SMS_CONFIRM", "Got confirmation message.");
                        // This is the provisional status. The code below replaces it once a time
                        // has been parsed.
                        sms.setConfirmStatus(ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_NOT_PARSED);

                        // Day, month and year in every order, with one- or two-digit day and
                        // month, four- and two-digit years, then day and month alone. All patterns
                        // use "." because candidates are normalised to "." before they are tested.
                        ArrayList<String> lstPatterns = new ArrayList<String>();
                        lstPatterns.add("dd.MM.yyyy");
                        lstPatterns.add("MM.dd.yyyy");
                        lstPatterns.add("yyyy.MM.dd");
                        lstPatterns.add("dd.M.yyyy");
                        lstPatterns.add("M.dd.yyyy");
                        lstPatterns.add("yyyy.M.dd");
                        lstPatterns.add("d.MM.yyyy");
                        lstPatterns.add("MM.d.yyyy");
                        lstPatterns.add("yyyy.MM.d");
                        lstPatterns.add("d.M.yyyy");
                        lstPatterns.add("M.d.yyyy");
                        lstPatterns.add("yyyy.M.d");

                        lstPatterns.add("dd.MM.yy");
                        lstPatterns.add("MM.dd.yy");
                        lstPatterns.add("yy.MM.dd");
                        lstPatterns.add("d.MM.yy");
                        lstPatterns.add("MM.d.yy");
                        lstPatterns.add("yy.MM.d");
                        lstPatterns.add("dd.M.yy");
                        lstPatterns.add("M.dd.yy");
                        lstPatterns.add("yy.M.dd");
                        lstPatterns.add("M.d.yy");
                        lstPatterns.add("d.M.yy");
                        lstPatterns.add("yy.M.d");


                        lstPatterns.add("dd.MM");
                        lstPatterns.add("MM.dd");
                        lstPatterns.add("dd.M");
                        lstPatterns.add("M.dd");
                        lstPatterns.add("d.MM");
                        lstPatterns.add("MM.d");
                        lstPatterns.add("M.d");
                        lstPatterns.add("d.M");

                        // Each separator gets its own pass over the text. Candidates from all
                        // passes compete for final_date.
                        ArrayList<String> lstSeparators = new ArrayList<String>();
                        lstSeparators.add(".");
                        lstSeparators.add("/");
                        lstSeparators.add("-");

                        Date final_date = null;
                        for (int s=0; s<lstSeparators.size(); s++)
                        {
                            String sep = lstSeparators.get(s);
                            String test_string = "";
                            // Collects runs of digits and the current separator. The first other
                            // character ends the run and turns it into a candidate.
                            for (int c = 0; c < lowerMessage.length(); c++)
                            {
                                String number = IsThereNumberOrSepAt(lowerMessage, c, sep);
                                if (number.length() != 0)
                                {
                                    test_string += number;
                                }
                                else
                                {
                                    if (test_string.length() > 0)
                            {
                                                //numbers followed by a currency are prices, not dates
                                                String next3 = "";
                                                // Takes up to four characters, starting at the
                                                // character that ended the run. For example, in "5
                                                // eur" the run "5" is followed by " eur", so it is
                                                // dropped.
                                                for (int k = c; k < lowerMessage.length(); k++)
                                                {
                                                    if (k > c + 3) break;
                                                    next3 += lowerMessage.charAt(k);
                                                }
                                                if ((next3.indexOf("kn") >= 0) || (next3.indexOf("hrk") >= 0) || (next3.indexOf("eur") >= 0) || (next3.indexOf("€") >= 0) || (next3.indexOf("km") >= 0))
                                                {
                                                    test_string = "";
                                                }
                                            }

                                    if (test_string.length() > 0)
                                    {
                                        // The separator is normalised to "." and non-digits are
                                        // trimmed from both ends. For example, "-12-05-" becomes
                                        // "12.05".
                                        String test_string_x = getCorrectTestPattern(test_string.replace(sep, "."));
                                    if (test_string_x.length() > 0)
                                    {
                                            //koristit ce strinmg kao datum koji sam uhvatio
                                            for (int k = 0; k < lstPatterns.size(); k++)
                                            {
                                                try
                                                {
                                                    String date_pattern_local = lstPatterns.get(k);
                                                    // Only the length and the positions of the "." are
                                                    // checked, so "12.05" fits dd.MM, MM.dd and similar
                                                    // patterns, and each is tried. Non-lenient parsing
                                                    // rejects impossible values such as month 13.
                                                    if ( patternsComply(date_pattern_local, test_string_x, ".") )
                                                    {
                                                        Log.i("SMS_CONFIRM", "PARSING - pattern: " + date_pattern_local + " testing date string: " + test_string_x + " agains msg date ");
                                                        DateFormat df_dst = new SimpleDateFormat(date_pattern_local);
                                                        df_dst.setLenient(false);
                                                        Date date_final = df_dst.parse(test_string_x);
                                                        Log.i("SMS_CONFIRM", "Pattern: " + date_pattern_local + " string: " + test_string_x + " Time parsed:" + df.format(date_final));

                                                        //check if year is correct
                                                        GregorianCalendar cal_test = new GregorianCalendar();
                                                        cal_test.setTime(date_final);
                                                        // Patterns without a year parse into 1970, and any
                                                        // year earlier than the message's end year is raised
                                                        // to that year.
                                                        if (cal_test.get(Calendar.YEAR) < trag_sms_end_year) cal_test.set(Calendar.YEAR, trag_sms_end_year);

                                                        if (cal_test.get(Calendar.YEAR) == trag_sms_end_year)
                                                        {
                                                            // A January date against an end date on or after 25
                                                            // December is moved into the next year. For example,
                                                            // an end on 28 December of year Y turns a parsed 2
                                                            // January into 2 January of Y+1.
                                                            if (cal_test.get(Calendar.MONTH) == Calendar.JANUARY)
                                                            {
                                                                //siecanj
                                                                if ( (trag_sms_end_month == Calendar.DECEMBER) && (trag_sms_end_day >= 25) )
                                                                {
                                                                    cal_test.set(Calendar.YEAR, trag_sms_end_year + 1);
                                                                }
                                                            }
                                                        }
                                                        //**** Schek if compares
                                                        int cmp = cal_test.compareTo(cal_sms_end_daily);
                                                        Log.i("SMS_CONFIRM", "Got date:" + df.format(cal_test.getTime()) + " compare resuilt:" + cmp);
                                                        // Dates before the end day are discarded. A later
                                                        // candidate replaces the current one only when its
                                                        // Utils.compareDays value against the end day is
                                                        // non-negative and smaller, or when the current
                                                        // value is negative.
                                                        if (cmp >= 0)
                                                        {
                                                            if (final_date == null)
                                                            {
                                                        final_date = cal_test.getTime();
                                                                Log.i("SMS_CONFIRM", "Old date final is NULL. New final date is: " + df.format(final_date));
                                                            }
                                             else
                                             {
                                                Log.i("SMS_CONFIRM", "Checking new: " + df.format(cal_test.getTime()) + " against old: " + df.format(final_date));
                                                long diff_final = Utils.compareDays(final_date, cal_sms_end_daily.getTime());
                                                long diff_new = Utils.compareDays(cal_test.getTime(), cal_sms_end_daily.getTime());
                                                Log.i("SMS_CONFIRM", "New day diffs: " + diff_new + " old day diffs: " + diff_final);
                                                //choose the better one
                                                if (diff_new >= 0)
                                                {
                                                        if ( (diff_new < diff_final) || (diff_final < 0))
                                                        {
                                                final_date = cal_test.getTime();
                                        Log.i("SMS_CONFIRM", "New day diffs is better. New final date is: " + df.format(final_date));
                                    }
                                                }
                                                        }

                                             }
                                             else
                                             {
                                                            Log.i("SMS_CONFIRM", "Discarding date:" + df.format(cal_test.getTime()) + " lower then current end date:" + df.format(cal_sms_end_daily.getTime()));
                                                        }
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    Log.i("SMS_CONFIRM", "Date parse exception:" + e.getLocalizedMessage());
                                                }
                                            }
                                    }
                                        test_string = "";
                                    }

                                }
                            }
                        }
                        // Without a usable date in the text, the message's own end day is used.
                        if (final_date == null)
                        {
                            final_date = cal_sms_end_daily.getTime();
                            Log.i("SMS_CONFIRM", "Final date used from sms: " + df.format(final_date));
                        }

                        GregorianCalendar cal_final_date = new GregorianCalendar();
                        cal_final_date.setTime(final_date);
                        int final_year = cal_final_date.get(Calendar.YEAR);
                        int final_month = cal_final_date.get(Calendar.MONTH);
                        int final_day = cal_final_date.get(Calendar.DAY_OF_MONTH);

                        //FIND TIME
                        ArrayList<String> lstPatterns_TIME = new ArrayList<String>();
                        lstPatterns_TIME.add("HH:mm");
                        lstPatterns_TIME.add("H:mm");
                        lstPatterns_TIME.add("H:m");

                        lstPatterns_TIME.add("hh:mm");
                        lstPatterns_TIME.add("h:mm");
                        lstPatterns_TIME.add("h:m");

                        ArrayList<String> TIME_lstSeparators = new ArrayList<String>();
                        TIME_lstSeparators.add(":");
                        // A comma is also accepted between hours and minutes.
                        TIME_lstSeparators.add(",");

                        Date time_final = null;
                        for (int s = 0; s < TIME_lstSeparators.size(); s++)
                        {
                            String sep = TIME_lstSeparators.get(s);
                            String test_string = "";
                                for (int c = 0; c < lowerMessage.length(); c++) {
                                    String number = IsThereNumberOrSepAt(lowerMessage, c, sep);
                                    if (number.length() != 0) {
                                        test_string += number;
                                        Log.i("SMS_CONFIRM", "Building pattern: " + test_string);
                                    } else {
                                        Log.i("SMS_CONFIRM", "Builded pattern: " + test_string);

                                        if (test_string.length() > 0) {
                                            String next3 = "";
                                            for (int k = c; k < lowerMessage.length(); k++) {
                                                if (k > c + 3) break;
                                                next3 += lowerMessage.charAt(k);
                                            }
                                            if ((next3.indexOf("kn") >= 0) || (next3.indexOf("hrk") >= 0) || (next3.indexOf("eur") >= 0) || (next3.indexOf("€") >= 0) || (next3.indexOf("km") >= 0)) {
                                                test_string = "";
                                            }
                                        }

                                        if (test_string.length() > 0) {
                                            // Candidates are normalised to ":". For example,
                                            // "14,30" from the comma pass becomes "14:30".
                                            String test_string_x = getCorrectTestPattern(test_string.replace(sep, ":"));
                                            if (test_string_x.length() > 0)
                                            {
                                              //12 hour patterns are tried plain, then as AM, then as PM
                                              for (int g = 0; g < 3; g++)
                                              {
                                                for (int k = 0; k < lstPatterns_TIME.size(); k++)
                                                {
                                                    try
                                                    {
                                                        String time_pattern_local = lstPatterns_TIME.get(k);
                                                        if ( patternsComply(time_pattern_local, test_string_x, ":") )
                                                        {
                                                            String AMPM = "";
                                                            String AMPM_LABEL = "";
                                                            // Only h patterns get the AM or PM suffix. H
                                                            // patterns parse the same text in all three passes,
                                                            // and the repeats never replace the time because
                                                            // their difference is not smaller.
                                                            if (time_pattern_local.startsWith("h"))
                                                            {
                                                                //so far so good
                                                                if (g == 1)
                                                                {
                                                                    //AM
                                                                    AMPM = " AM";
                                                                    AMPM_LABEL = " a";
                                                                }
                                                                if (g == 2)
                                                                {
                                                                    //PM
                                                                    AMPM = " PM";
                                                                    AMPM_LABEL = " a";
                                                                }
                                                            }

                                                            Log.i("SMS_CONFIRM", "PARSING TIME Pattern: " + time_pattern_local + AMPM_LABEL + " string: " + test_string_x + AMPM);

                                                            DateFormat df_dst_u = new SimpleDateFormat(time_pattern_local + AMPM_LABEL);
                                            df_dst_u.setLenient(false);
                                            // Non-lenient parsing rejects out-of-range values,
                                            // such as "25:00", and hours above 12 for h patterns
                                            // unless they parse as 24-hour text.
                                            Date time_final_uncorr = df_dst_u.parse(test_string_x + AMPM);

                                                            Log.i("SMS_CONFIRM", "PARSING TIME Pattern: " + time_pattern_local + AMPM_LABEL + " string: " + test_string_x + AMPM + " Time parsed:" + df.format(time_final_uncorr));

                                                            //set correct date
                                                            GregorianCalendar cal_time_final = new GregorianCalendar();
                                                            cal_time_final.setTime(time_final_uncorr);
                                                            // The parsed time has only hours and minutes, so the
                                                            // day found above is copied in.
                                                            cal_time_final.set(Calendar.YEAR, final_year);
                                                            cal_time_final.set(Calendar.MONTH, final_month);
                                                            cal_time_final.set(Calendar.DAY_OF_MONTH, final_day);
                                                            Log.i("SMS_CONFIRM", "DATE "+ "AND TIME :" + df.format(cal_time_final.getTime()));
                                                            if (time_final == null)
                                                            {
                                                                time_final = cal_time_final.getTime();
                                                                Log.i("SMS_CONFIRM", "DateTime final is null. New date/time:" + df.format(cal_time_final.getTime()));
                                                            }
                                                            else
                                     {
                                                // The candidate closest to the message's end time
                                                // wins, measured as the absolute minute difference.
                                                // For example, with an end at 11:00, 10:58 beats
                                                // 14:00 (2 against 180).
                                                long diff_final = Math.abs(Utils.differenceInMinutes(cal_sms_end.getTime(), time_final));
                                                long diff_new = Math.abs(Utils.differenceInMinutes(cal_sms_end.getTime(), cal_time_final.getTime()));
                                                                Log.i("SMS_CONFIRM", "CUrrent diff in minutes:" + diff_final + " new different in minuts: " + diff_new);
                                                        // A tie keeps the earlier candidate, since only a
                                                        // strictly smaller difference replaces it.
                                                        if (diff_new < diff_final)
                                                        {
                                                    Log.i("SMS_CONFIRM", "SMS end time:" + df.format(cal_sms_end.getTime()) + " New date time " + df.format(cal_time_final.getTime()) + " closer to end then old date time: " + df.format(time_final));
                                                    time_final = cal_time_final.getTime();
                                                }
                                            }
                                                        }
                                                    }
                                                    catch (Exception e)
                                                    {

                                                    }
                                                }
                                              }
                                            }
                                        }
                                        test_string = "";
                                    }
                                }
                            // A time found with the ":" separator ends the search; otherwise the
                            // comma pass runs.
                            if (time_final != null) break;
                        }

                        // The raw text and the sender are stored whether or not a time was found.
                        sms.setConfirmationMessage(message);
                        sms.setConfirmationNumber(from);

                        if (time_final != null)
                        {
                            //**** ADJUST SMS MESSAGES ACCORDING TO TIME
                            sms.setConfirmDate(time_final);

                            boolean bTimeAdjusted = false;
                            // The difference is computed from the confirm date set just above.
                            long DiffInMinutes2 = sms.getConfirmDiffInMinutes();
                            long lDiffabs = DiffInMinutes2;
                            lDiffabs = Math.abs(lDiffabs);

                            // A difference within the auto-adjust limit is only recorded. No times
                            // are changed in that case.
                            if (lDiffabs <= MySettings.getConfirmationMessageAutoAdjustMaxMinutes())
                            {
                                sms.setConfirmStatus(ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_PARSED_OK_WITH_NONE_OR_LOW_DIFF);
                                Log.i("SMS_CONFIRM", "SETTING TIME:" + df.format(time_final) + " LOW DIFF: " + lDiffabs);
                }
                                else
                                {
                                sms.setConfirmStatus(ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_PARSED_HIGH_DIFF);
                                if (lDiffabs > 0)
                                {
                                    // Setting 2 adjusts the times for any high difference.
                                    if (MySettings.getConfirmationMessageAutoAdjustTime() == 2)
                                    {
                                        bTimeAdjusted = true;
                                    }
                                    if (MySettings.getConfirmationMessageAutoAdjustTime() == 1)
                                    {
                                        if (lDiffabs <= MySettings.getConfirmationMessageAutoAdjustMaxMinutes())
                                        {
                                            bTimeAdjusted = true;
                                        }
                                    }
                                }

                                if (bTimeAdjusted)
                                {
                                    adjustSmsTimes(sms);
                                }

                                // The status counts as shown when this is the last message, or
                                // when the times were adjusted and the end now falls on the
                                // confirmation's day. Otherwise a status-received alarm is
                                // scheduled for the message.
                                if ((i+1 >= sms_list.length) || ((bTimeAdjusted) && (Utils.areSameDay(sms.getEndDate(), sms.getConfirmDate()))))
                        {
                            //I've reached the end
                                    sms.setSmsStatusShown(1);
                        }
                        else
                        {
                            AlarmBroadcastReceiver.ScheduleAlarmSmsStatusReceived(ParkingSMSApplication.getContext(), this.getId(), sms.getId());
                        }

                                Log.i("SMS_CONFIRM", "SETTING TIME:" + df.format(time_final) + " HIGH DIFF: " + lDiffabs);
                                }
                        }
                        else
                        {
                            // Without a parsed time, the status stays "not parsed" and the
                            // status-received alarm is still scheduled.
                            sms.setConfirmStatus(ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_NOT_PARSED);
                            AlarmBroadcastReceiver.ScheduleAlarmSmsStatusReceived(ParkingSMSApplication.getContext(), this.getId(), sms.getId());
                        }
                        // Returns after the first message that falls inside its window, so later
                        // messages are not tested for the same SMS.
                        return true;
                    } else
                        {
                            Log.i("SMS_CONFIRM", "Message No." + i + " too far from received SMS");
                        }


                }
            }
            }
        return false;
    }

    /**
     * False unless the session is started. True as soon as any message reports that it can be
     * adjusted.
     */
    public boolean canAdjustSmsTimes()
    {
        if  (this.getStatus() != ParkingSession.SESSION_STARTED) return false;
        ParkingSms[] arr = this.getSmsList();
        for (int i=0; i<arr.length; i++)
        {
            if (arr[i].canAdjustSmsTime()) return true;
        }
        return false;
    }

    /**
     * Shifts the times by the confirmed message's minute difference. The confirmed message gets a
     * new end, and each later message gets a new start and end. For example, with +5 minutes,
     * messages at 10:00–11:00 and 11:00–12:00, and the first one confirmed, the results are
     * 10:00–11:05 and 11:05–12:05. Stops at the first message whose shifted end is not in the
     * future. A difference of 0 changes nothing.
     */
    public void adjustSmsTimes(ParkingSms sms)
    {
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        GregorianCalendar cal_now = new GregorianCalendar();
        long DiffInMinutes = sms.getConfirmDiffInMinutes();

        if (DiffInMinutes == 0) return;

        int sms_index = getSmsIndex(sms);


        ParkingSms[] arr = this.getSmsList();
        for (int k = sms_index; k < arr.length; k++)
        {
            long id = sms.getId();
            long sms_id = arr[k].getId();
            ParkingSms sms2 = arr[k];
            if (k > sms_index)
                {
                    //adjust start
                    Date date_sms2_start = sms2.getStartDate();
                    GregorianCalendar cal_sms2_start = new GregorianCalendar();
                    cal_sms2_start.setTime(date_sms2_start);
                cal_sms2_start.add(Calendar.MINUTE, (int)DiffInMinutes);
                    sms2.setStartDate(cal_sms2_start.getTime());
                    // The original start is saved only the first time, so repeated adjustments
                    // keep the earliest value.
                    if (sms2.getOrigStartDate() == null)
                    {
                        sms2.setOrigStartDate(date_sms2_start);
                    }
                    Log.i("SMS_CONFIRM", "Diff:" + DiffInMinutes + " Adjust time sms No." + k + " - START TIME: " + df.format(cal_sms2_start.getTime()));
                }
            //adjust end
            Date date_sms2_end = sms2.getEndDate();
            GregorianCalendar cal_sms2_end = new GregorianCalendar();
            cal_sms2_end.setTime(date_sms2_end);
            cal_sms2_end.add(Calendar.MINUTE, (int)DiffInMinutes);

            // A shifted end at or before now stops the loop, so that message and every later one
            // keep their current end.
            if (cal_sms2_end.compareTo(cal_now) <= 0) break;

            // The original end is saved only once, like the start above.
            if (sms2.getOrigEndDate() == null)
            {
                sms2.setOrigEndDate(date_sms2_end);
            }
            sms2.setEndDate(cal_sms2_end.getTime());

            Log.i("SMS_CONFIRM", "Diff:" + DiffInMinutes + " Adjust time sms No." + k + " - END TIME:" + df.format(cal_sms2_end.getTime()) );
        }
    }

    /**
     * True when both strings have the same length and every separator position in the pattern also
     * holds the separator in the candidate. Other characters are not compared. For example,
     * "dd.MM" against "12.05" is true, but against "1.205" it is false.
     */
    private boolean patternsComply(String pattern, String string_to_test, String separator)
    {
        if (pattern.length() != string_to_test.length()) return false;

        for (int i=0; i<pattern.length(); i++)
        {
            String char1 = pattern.substring(i, i+1);
            String char2 = string_to_test.substring(i, i+1);
            if (char1.compareTo(separator) == 0)
            {
                if (char2.compareTo(separator) != 0)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the character at c as a one-character string when it is a digit or the given
     * separator. Otherwise, including when c is out of range, it returns "".
     */
    private String IsThereNumberOrSepAt(String message, int c, String sep)
    {
        String number = "";
        if ( (c < 0) || (c >= message.length()) )
        {
            return number;
        }
        String digit = message.substring(c, c + 1);
        String allDigits = "" + "0123456789" + sep;
        int index = allDigits.indexOf(digit);
        if (index >= 0)
        {
            number = digit;
        }

        return number;
    }

    /**
     * Strips non-digits from the front, then from the back. For example, ".12.05." becomes
     * "12.05", and a string with no digits becomes "".
     */
    private String getCorrectTestPattern(String test_string)
    {
        if (test_string.length() == 0) return test_string;

        String digits = "0123456789";
        while (digits.indexOf(test_string.substring(0, 1)) == -1)
        {
            if (test_string.length() <= 1)
            {
                test_string = "";
                break;
            }
            test_string = test_string.substring(1);
        }
        if (test_string.length() == 0) return ""; //not a date at all

        String digit = test_string.substring(test_string.length() - 1, test_string.length());
        while (digits.indexOf(digit) == -1)
        {
            if (test_string.length() <= 1)
            {
                test_string = "";
                break;
            }
            test_string = test_string.substring(0, test_string.length() - 1);
            digit = test_string.substring(test_string.length() - 1, test_string.length());
        }

        return test_string;
    }

    /**
     * Writes each message's status, times, original times and confirmation details to the log. In
     * SESSION_PREPARE, getSmsList rebuilds the list on every iteration.
     */
    public void log()
    {
        Log.i("SMS_CONFIRM", "Session state:" + this.getStatus());
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        StringUtil util = new StringUtil(ParkingSMSApplication.getContext());

        for (int i=0; i < this.getMessagesCount(); i++)
        {
            ParkingSms sms = this.getSmsList()[i];
            Log.i("SMS_CONFIRM", "     Message: " + i + " Status:" + sms.getStatus() + " confirm st: " + sms.getConfirmStatus());
            Log.i("SMS_CONFIRM", "               Start     :" + util.getDateTimeString(sms.getStartDate()));
            Log.i("SMS_CONFIRM", "               End       :" + util.getDateTimeString(sms.getEndDate()));
            Log.i("SMS_CONFIRM", "               Orig start:" + util.getDateTimeString(sms.getOrigStartDate()));
            Log.i("SMS_CONFIRM", "               Orig end  :" + util.getDateTimeString(sms.getOrigEndDate()));
            Log.i("SMS_CONFIRM", "               Confirmation number :" + sms.getConfirmationNumber());
            Log.i("SMS_CONFIRM", "               Confirmation message:" + sms.getConfirmationMessage());
        }
    }

    /**
     * Produces one line per stored message, in the order start;end;status;vehicle
     * description;registration;town;zone;zone number;price;confirmation text. The decimal point in
     * the price becomes a comma. It reads sms_array directly and also needs zone, vehicle and town
     * to be set.
     */
    public String getExportData()
    {
        StringUtil util = new StringUtil(ParkingSMSApplication.getContext());
        String result = "";
        ParkingSms[] sms_arr = this.sms_array;
        for (ParkingSms sms : sms_arr)
        {

            String cijena = zone.getCijena()+"";
            cijena = cijena.replace(".",",");

            DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            String sDodatanPodatak = df.format(sms.startDate).toString() + ";" + df.format(sms.endDate).toString() + ";"; //date
            sDodatanPodatak = sDodatanPodatak + sms.getStatusString() + ";";
            sDodatanPodatak = sDodatanPodatak + this.vehicle.getDescription() + ";";
            sDodatanPodatak = sDodatanPodatak + this.vehicle.getRegistration() + ";";
            sDodatanPodatak = sDodatanPodatak + this.town.getName() + ";";
            sDodatanPodatak = sDodatanPodatak + this.zone.getName() + ";";
            sDodatanPodatak = sDodatanPodatak + this.zone.getSmsNumber() + ";";
            sDodatanPodatak = sDodatanPodatak + cijena + ";";

            String temp = sms.getConfirmationMessage();
            if (temp == null) temp = "";
            temp = temp.replace("\n", " "); //remove operators for new lines
            temp = temp.replace("\t", " "); //remove operators for TABS
            temp = temp.replace(";", " "); //remove field separators

            sDodatanPodatak = sDodatanPodatak + temp;

            String sLine = sDodatanPodatak + "\n";
            result = result + sLine;
        }
        return result;
    }

    /**
     * A null location is ignored and a null provider is stored as "".
     */
    public void setLocation(Location loc)
        {
            if (loc == null) return;
            provider = loc.getProvider();
            if (provider == null) provider = "";
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
        }


    /**
     * Returns the localised "now" text, an "in N minutes" text, the time alone when the start is
     * today, or a day label followed by the time. In SESSION_PREPARE, getStartDate refreshes the
     * start first.
     */
    public String getFriendlyStartText()
        {
            Context context = ParkingSMSApplication.getContext();
            StringUtil util = new StringUtil(context);

            if (getStartFlag() == ParkingSession.START_NOW)
            {
                return context.getText(R.string.now).toString();
            }
            if(getStartFlag() == ParkingSession.START_IN_MINUTES)
            {
                return util.GetInfoIn_N_Minutes(getStartInMinutes());
            }
            if (util.isToday(this.getStartDate()))
            {
                return util.getTimeString(this.getStartDate());
            }
            String start_text = util.getDateStringAsTodayTomorrowYesterday(this.getStartDate()) + "  " + util.getTimeString(this.getStartDate());
            return start_text;
        }

    /**
     * The duration runs from the start to the end without bonus time, followed by " / " and the
     * expiry text.
     */
    public String getFriendlyDurationText()
        {
            Context context = ParkingSMSApplication.getContext();
            StringUtil util = new StringUtil(context);
            String DurationText = util.GetDurationText(this.getStartDate(), this.getEndDate(false));

            DurationText = DurationText + " / " + util.getExpiryDate(this);

            return DurationText;
        }


        /**
         * Writes every session into one parking_sessions root element and returns the text. Any
         * exception is rethrown as a RuntimeException.
         */
        public static String getXml(ParkingSession[] array)
        {
            try {
                StringWriter writer = new StringWriter();
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(writer);

                XmlSerializerEx serial = new XmlSerializerEx(serializer);
                serial.startDocument("UTF", true);

                serial.startTag("parking_sessions");
                for (ParkingSession ps : array)
                    {
                        ps.getXml(serial);
                    }

                serial.endTag("parking_sessions");
                serial.endDocument();

                String xml_data = writer.toString();
                return xml_data;

            } catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
        }

        /**
         * Writes town, zone, location and then each stored message, passing along the registration
         * with spaces and hyphens removed. Needs town, zone, vehicle and sms_array to be non-null;
         * a failure is rethrown as a RuntimeException.
         */
        public void getXml(XmlSerializerEx serializer)
        {
            try
                {
                    serializer.startTag("parking_session");

                    //add town
                    serializer.addElement("town_id", town.getUUID());
                    serializer.addElement("town_name", town.getName());

                    //add zone information
                    serializer.addElement("zone_name", zone.getName());
                    serializer.addElement("zone_number", zone.getSmsNumber());
                    serializer.addElement("zone_prefix", zone.getPrefiks());
                    serializer.addElement("zone_sufix", zone.getSufiks());

                    //get location data
                    serializer.addElement("longitude", longitude);
                    serializer.addElement("latitude", latitude);
                    // Readers of this XML must use this exact element name, "prrovider".
                    serializer.addElement("prrovider", provider);


                    serializer.startTag("messages");

                    String registration = vehicle.getRegistration().replace(" ", "").replace("-", "");

                    ParkingSms[] sms_arr = sms_array;
                    for (ParkingSms parkingSms : sms_arr)
                        {
                            parkingSms.getXml(serializer, registration);
                        }

                    serializer.endTag("messages");
                    serializer.endTag("parking_session");
                }
            catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
        }

    /**
     * Compares the current time with the first message's start, with both cut to the minute.
     * Returns 0 within the same minute, a negative value before the start and a positive value
     * after it.
     */
    public int compareCurrentTimeToStartParkingTime()
        {
            int compareResult = 0;
            Date parkingDate = this.getFirstMessageStartDate();

            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            Calendar parking = Calendar.getInstance();
            parking.setTime(parkingDate);
            parking.set(Calendar.SECOND, 0);
            parking.set(Calendar.MILLISECOND, 0);

            compareResult = now.compareTo(parking);
            return compareResult;
        }

    /**
     * Start of the first message, or the current time when the list is null or empty. In
     * SESSION_PREPARE, each getSmsList call builds the list again.
     */
    public Date getFirstMessageStartDate()
        {
            Date date;
            if ( (this.getSmsList() == null) || (this.getSmsList().length == 0) ) {
                date = Calendar.getInstance().getTime();
            }
            else {
                date = this.getSmsList()[0].getStartDate();
            }
            return date;
        }

    /**
     * True for START_NOW, or when the first message starts in the current minute.
     */
    public boolean shouldStartNow()
        {
            boolean startNow = (getStartFlag() == START_NOW) || (compareCurrentTimeToStartParkingTime() == 0);
            return startNow;
        }
}
