/*
 * Alarm kinds, carried by name in an intent's type field.
 */
package com.prinotor.android.ParkingSMS;

/**
 * Type of Alarm
 */
public enum AlarmType {
    PARKING_EXPIRATION,
    SEND_SMS,
    PARKING_SMS_STATUS_CHECK,
    PARKING_SMS_STATUS_RECEIVED,
}
