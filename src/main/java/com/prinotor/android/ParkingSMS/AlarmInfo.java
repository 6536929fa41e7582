/*
 * Carries an alarm's type, session id, SMS id and snooze count, and round-trips them through an
 * Intent. saveToIntent puts the type into the intent's MIME type field and the rest into extras.
 * The Intent constructor reads them back, with 0 for any missing extra. A null intent or an
 * unparsable type yields PARKING_EXPIRATION, so the type checks treat such alarms as expiration
 * alarms.
 */
package com.prinotor.android.ParkingSMS;

import android.content.Intent;

/**
 * Information about alarm that relates to sending messages and expiration alarms.
 */
public class AlarmInfo {
    private static final String KEY_SESSION_ID = "session_id";
    /**
     * The SMS id is stored under "sms_number"; the keys here are shared by saveToIntent and the
     * Intent constructor and must stay equal.
     */
    private static final String KEY_SMS_ID = "sms_number";
    private static final String KEY_SNOOZE_NUMBER = "snooze_number";

    private AlarmType _type;
    private long _session_id;
    private long _smsID;
    private int _snoozeNumber;


    public AlarmInfo(AlarmType type, long sessionId, long smsId) {
        _type = type;
        _session_id = sessionId;
        _smsID = smsId;
        _snoozeNumber = 0;
    }

    public AlarmInfo(Intent intent) {
        if (intent != null) {
            _type = safeValueOf(intent.getType());
            _session_id = intent.getLongExtra(KEY_SESSION_ID, 0);
            _smsID = intent.getLongExtra(KEY_SMS_ID, 0);
            _snoozeNumber = intent.getIntExtra(KEY_SNOOZE_NUMBER, 0);
        } else {
            _type = AlarmType.PARKING_EXPIRATION;
            _session_id = 0;
            _smsID = 0;
            _snoozeNumber = 0;
        }
    }

    /**
     * valueOf throws for both a null type and an unknown name; the catch turns each of them into
     * the fallback.
     */
    private AlarmType safeValueOf(String type) {
        try {
            return AlarmType.valueOf(type);
        } catch (Exception ex) {
            // unknown or missing type falls back to parking expiration
        }
        return AlarmType.PARKING_EXPIRATION;
    }

    public long getSessionId() {
        return _session_id;
    }

    public int getPendingIntentRequestId() {
        // Example: an smsID of 2147483648 gives 2147483648 % 2147483647 = 1, while negative ids
        // stay negative.
        return (int) (_smsID % Integer.MAX_VALUE);
    }

    public long getSmsID() {
        return _smsID;
    }

    public int getSnoozeNumber() {
        return _snoozeNumber;
    }


    /**
     * The increment is in memory only; it reaches an intent only when saveToIntent is called
     * again.
     */
    public void Snooze() {
        _snoozeNumber += 1;
    }

    public void saveToIntent(Intent intent) {
        // setType also clears any data URI already set on the intent.
        intent.setType(_type.name());
        intent.putExtra(KEY_SESSION_ID, _session_id);
        intent.putExtra(KEY_SMS_ID, _smsID);
        intent.putExtra(KEY_SNOOZE_NUMBER, _snoozeNumber);
    }

    @Override
    public String toString() {
        return "AlarmInfo{" +
                "_type=" + _type.name() +
                ", _session_id=" + _session_id +
                ", _smsID=" + _smsID +
                ", _snoozeNumber=" + _snoozeNumber +
                '}';
    }

    public boolean isForSmsStatusChecking() {
        // Both status types count as status checks, which is how the alarm set by
        // ScheduleAlarmSmsStatusReceived reaches the notification service.
        return _type == AlarmType.PARKING_SMS_STATUS_CHECK || _type == AlarmType.PARKING_SMS_STATUS_RECEIVED;
    }

    /**
     * Type of alarm is PARKING_EXPIRATION
     */
    public boolean isForParkingExpiration() {
        return _type == AlarmType.PARKING_EXPIRATION;
    }

    /**
     * Type of alarm is SEND_SMS
     */
    public boolean isForSmsSending() {
        return _type == AlarmType.SEND_SMS;
    }
}
