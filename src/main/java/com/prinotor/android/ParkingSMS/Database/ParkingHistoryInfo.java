/*
 * Describes one past parking: when and where it happened, the vehicle and zone used, and SMS and
 * check counters. The hash methods build grouping keys from those fields. The time methods measure
 * how far the record lies from now in whole days, whole weeks, hour of day and day of week, and
 * the last two wrap around the clock and the week.
 */
package com.prinotor.android.ParkingSMS.Database;

import android.location.Location;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class ParkingHistoryInfo {
    public long id;
    public Date date = new Date();
    public String vehicle_registration = "";
    public String town_uuid = "";
    public String zone_smsnumber = "";
    public String zone_prefiks = "";
    public String zone_sufiks = "";
    public String provider = "";
    public double latitude = 0.0d;
    public double longitude = 0.0d;
    public int sms_count = 0;
    public double check_weight = 0.0d;
    public int check_count = 0;

    public Location getLocation() {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Joins town, SMS number, prefix and suffix with colons, so two records match only when all
     * four are equal.
     */
    public String zoneHash() {
        return  town_uuid + ":" + zone_smsnumber + ":" + zone_prefiks + ":" + zone_sufiks;
    }

    public String vehicleHash() {
        return vehicle_registration;
    }

    public String durationHash() {
        return vehicle_registration;
    }

    public double getDaysElapsed() {
        long diff = new Date().getTime() - date.getTime();
        // TimeUnit.convert drops any part of a day, so 47 hours gives 1, and the absolute value
        // lets a future date count as well.
        return Math.abs(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
    }

    public int getAbsHoursDiff() {
        Date currentDate = new Date();
        Calendar now = GregorianCalendar.getInstance();
        now.setTime(currentDate);

        Calendar date = GregorianCalendar.getInstance();
        date.setTime(this.date);
        int dbHour = date.get(Calendar.HOUR_OF_DAY);
        int curHour = now.get(Calendar.HOUR_OF_DAY);
        int diffActual = curHour-dbHour;
        // The smallest of the three gives the distance on a 24-hour circle: stored 23 and now 1
        // give -2, 2 and 46, so the result is 2.
        int diffPrev = curHour + 24 - dbHour;
        int diffNext = dbHour + 24 - curHour;

        int absValue = Math.min(Math.abs(diffActual), Math.abs(diffPrev));
        absValue = Math.min(absValue, Math.abs(diffNext));
        return absValue;
    }

    public int getAbsDayOfWeekDiff() {
        Date currentDate = new Date();
        Calendar now = GregorianCalendar.getInstance();
        now.setTime(currentDate);

        Calendar date = GregorianCalendar.getInstance();
        date.setTime(this.date);

        int dbDow = date.get(Calendar.DAY_OF_WEEK);
        int curDow = now.get(Calendar.DAY_OF_WEEK);

        int diffActual = (curDow - dbDow);
        // DAY_OF_WEEK runs from 1 to 7, so stored Sunday (1) and now Saturday (7) give 6, 12 and
        // 1, and the result is 1.
        int diffPrev = (curDow + 7 - dbDow);
        int diffNext = (dbDow + 7 - curDow);

        int absValue = Math.min(Math.abs(diffActual), Math.abs(diffPrev) );
        absValue = Math.min(absValue, Math.abs(diffNext));

        return absValue;
    }

    public double getWeeksElapsed() {
        // The cast drops the fraction, so 13 days gives 1, not 1.86.
        return (int) (getDaysElapsed() / 7.0);
    }

}
