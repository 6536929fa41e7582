/*
 * Tests of the rules the parking jobs rest on, run through the app's own classes rather than its
 * screens: message timing and bonus time, how a session ends or fails, and matching of
 * confirmation replies. Further tests cover the usual-parking choice, town XML parsing, plural and
 * colour text helpers, the permissions screen and the expiry alarm's title. setUp stores a
 * vehicle, sets the bonus setting to 1 and builds a one-zone town whose zone has
 * setTrajanjeDodatno(5). Together these produce the 65-minute first message that several tests
 * check. Sessions come from Fixtures.storeSession; later calls change their messages and read back
 * statuses.
 */
package com.prinotor.android.ParkingSMS;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;

import com.prinotor.android.ParkingSMS.Activities.PermissionsActivity;
import com.prinotor.android.ParkingSMS.Database.Countries;
import com.prinotor.android.ParkingSMS.Database.ParkingHistoryInfo;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.ParkingSms;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.ParkingSMS.Services.AlarmNotificationService;
import com.prinotor.android.ParkingSMS.UI.DownloadTownInfo;
import com.prinotor.android.lib.ParkingSMS.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the jobs rest on, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Vehicle car;
    private Town town;

    @Before
    public void setUp() {
        car = Fixtures.passGates();
        // The bonus setting chooses which messages get the zone's extra 5 minutes: 1 the first
        // only, 2 every message, 0 none, as the first test shows.
        Fixtures.setting(MySettings.VAL_BONUS_PARKING_TIME, 1);
        com.prinotor.android.ParkingSMS.Database.Zone zone = Fixtures.zone("Zone 1", "7001", 1, "P1 ", "");
        zone.setTrajanjeDodatno(5);
        town = Fixtures.town("Kamenograd", "uuid-k", 0, zone);
    }

    /**
     * Integer division truncates, so a span of 65 minutes 59 seconds counts as 65.
     */
    private static long minutes(Date from, Date to) {
        return (to.getTime() - from.getTime()) / 60000;
    }

    @Test
    public void messagesFollowEachOtherAndTheBonusGoesToTheFirstOrToEvery() {
        // The session has three messages. With bonus setting 1, only the first gets the extra
        // time.
        ParkingSession session = Fixtures.storeSession(car, town, 1, 3);
        ParkingSms[] sms = session.getSmsList();
        // 60 minutes plus the zone's 5 extra: 65.
        assertEquals(65, minutes(sms[0].getStartDate(), sms[0].getEndDate()));
        // Messages are chained: each one starts exactly where the previous one ends.
        assertEquals(sms[0].getEndDate(), sms[1].getStartDate());
        assertEquals(60, minutes(sms[1].getStartDate(), sms[1].getEndDate()));

        Fixtures.setting(MySettings.VAL_BONUS_PARKING_TIME, 2);
        sms = session.createSmsList(3, true);
        // With setting 2 the third message also gets the bonus: 65.
        assertEquals(65, minutes(sms[2].getStartDate(), sms[2].getEndDate()));
        Fixtures.setting(MySettings.VAL_BONUS_PARKING_TIME, 0);
        // With setting 0 no message is lengthened: 3 × 60 = 180 minutes from the first start to
        // the last end.
        assertEquals(180, minutes(session.createSmsList(3, true)[0].getStartDate(), session.createSmsList(3, true)[2].getEndDate()));
    }

    @Test
    public void aSessionEndsWhenAllSmsAreSentAndItsTimeIsOverAndFailsOnAnAbortedSms() {
        ParkingSession session = Fixtures.storeSession(car, town, 1, 2);
        // All messages sent but their time not yet over, so the session stays at status 1.
        for (ParkingSms sms : session.getSmsList()) sms.setStatus(2);
        session.UpdateStatus(Fixtures.app());
        assertEquals(1, session.getStatus());
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -5);
        // With start and end moved five hours into the past, the same sent messages now end the
        // session.
        for (ParkingSms sms : session.getSmsList()) {
            sms.setStartDate(past.getTime());
            sms.setEndDate(past.getTime());
        }
        session.UpdateStatus(Fixtures.app());
        assertEquals(ParkingSession.SESSION_ENDED, session.getStatus());

        ParkingSession failed = Fixtures.storeSession(car, town, 1, 2);
        // Status 5 on the first message makes the session an error, and the message not yet sent
        // is set to 4.
        failed.getSmsList()[0].setStatus(5);
        failed.UpdateStatus(Fixtures.app());
        assertEquals(ParkingSession.SESSION_ERROR, failed.getStatus());
        assertEquals(4, failed.getSmsList()[1].getStatus());
    }

    /**
     * Each call builds a fresh one-message session marked as sent (status 2) and asserts whether
     * the reply is taken as its confirmation.
     */
    private ParkingSms confirm(String from, String reply, boolean expectMatch) {
        ParkingSession session = Fixtures.storeSession(car, town, 1);
        ParkingSms sms = session.getSmsList()[0];
        sms.setStatus(2);
        assertEquals(expectMatch, session.CheckIsItConfirmed(from, reply));
        return sms;
    }

    /**
     * Seconds are dropped, so two dates compare equal here when they share the minute.
     */
    private static String at(Date date) {
        return String.format("%1$td.%1$tm.%1$tY %1$tH:%1$tM", date);
    }

    @Test
    public void confirmationRepliesAreMatchedByNumberOrTextAndTheirEndTimeIsCompared() {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, 65);
        // The sender's country prefix does not stop a match with 7001. The stated end, 65 minutes
        // from now, equals the message's end, so the difference is low.
        assertEquals(ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_PARSED_OK_WITH_NONE_OR_LOW_DIFF,
                confirm("+3857001", "Paid 1.50 EUR, valid to " + at(end.getTime()), true).getConfirmStatus());
        // An unknown sender still matches because the text holds "P1 ZG123AB". The reply has no
        // date, so its status is not-parsed.
        assertEquals(ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_NOT_PARSED,
                confirm("0800", "Ticket P1 ZG123AB accepted", true).getConfirmStatus());
        // Neither the number nor the text matches, so the reply is rejected.
        confirm("0800", "Your bill is ready", false);

        // 65 + 30 = 95 minutes, 30 more than the message's end, which counts as a high difference.
        end.add(Calendar.MINUTE, 30);
        assertEquals(ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_PARSED_HIGH_DIFF,
                confirm("7001", "Valid to " + at(end.getTime()), true).getConfirmStatus());
        // With auto-adjust set to 2, the message's end is taken from the reply, to the minute.
        Fixtures.setting(MySettings.VAL_CONFIRMATION_SMS_AUTO_ADJUST_TIME, 2);
        ParkingSms adjusted = confirm("7001", "Valid to " + at(end.getTime()), true);
        assertEquals(at(end.getTime()), at(adjusted.getEndDate()));
    }

    @Test
    public void aReplyOutsideTheMessagesTimeWindowIsNotTaken() {
        ParkingSession session = Fixtures.storeSession(car, town, 1);
        ParkingSms sms = session.getSmsList()[0];
        sms.setStatus(2);
        Calendar longAgo = Calendar.getInstance();
        longAgo.add(Calendar.MINUTE, -30);
        // A message that started 30 minutes ago does not take a reply that would otherwise match
        // by text, and its confirm status stays NONE.
        sms.setStartDate(longAgo.getTime());
        assertFalse(session.CheckIsItConfirmed("7001", "Ticket P1 ZG123AB accepted"));
        assertEquals(ParkingSms.CONFIRM_STATUS_NONE, sms.getConfirmStatus());
    }

    /**
     * About 111,000 metres per degree of latitude, so 2000 m north adds roughly 0.018 degrees
     * while 20 m adds roughly 0.00018.
     */
    private static ParkingHistoryInfo parkedAt(Location place, double northMeters, String zoneNumber) {
        ParkingHistoryInfo parking = new ParkingHistoryInfo();
        parking.town_uuid = "uuid-k";
        parking.zone_smsnumber = zoneNumber;
        parking.vehicle_registration = "ZG 123-AB";
        parking.latitude = place.getLatitude() + northMeters / 111_000.0;
        parking.longitude = place.getLongitude();
        parking.sms_count = 1;
        return parking;
    }

    @Test
    public void theUsualParkingIsTheNearbyZoneUsedMostAndFarParkingsDoNotCount() {
        Location here = new Location("gps");
        here.setLatitude(45.815);
        here.setLongitude(15.98);
        // With 300 as the limit, the two 2000 m entries fall outside and do not count, even though
        // they are the most numerous. 7002 has two entries within 50 m against one for 7001 at 20
        // m, so the zone used most wins over the nearest.
        UsualParkingChecker checker = new UsualParkingChecker(here, 300);
        checker.check(parkedAt(here, 2000, "9999"));
        checker.check(parkedAt(here, 2000, "9999"));
        checker.check(parkedAt(here, 50, "7002"));
        checker.check(parkedAt(here, 40, "7002"));
        checker.check(parkedAt(here, 20, "7001"));
        checker.scoreBestVehicleAndBestDuration();
        assertEquals("7002", checker.getBestZoneMatch().zone_smsnumber);

        checker = new UsualParkingChecker(here, 300);
        checker.check(parkedAt(here, 2000, "9999"));
        checker.scoreBestVehicleAndBestDuration();
        // With no entry inside the limit, the best match is still returned, but its town_uuid is
        // empty.
        assertEquals("", checker.getBestZoneMatch().town_uuid);
    }

    @Test
    public void townXmlWithoutZonesOrWithABadNumberIsAParseErrorAndAListStopsAtItsEnd() {
        DownloadManager manager = new DownloadManager(Fixtures.app(), new Countries(Fixtures.app()));
        // Three inputs must each throw ParseException: one with no zone, one whose zone_sati is
        // not a number, and one that is not XML. fail(xml) is reached only if nothing is thrown.
        for (String xml : new String[]{"<town><guid>g</guid><name>N</name></town>",
                "<town><guid>g</guid><name>N</name><zone><zone_name>Z</zone_name><zone_sati>one</zone_sati></zone></town>",
                "not xml"}) {
            try {
                manager.ParseTownFromXml(xml);
                fail(xml);
            } catch (ParseException expected) {
                assertEquals(Fixtures.app().getString(R.string.parsing_error), expected.getMessage());
            }
        }
        // Parsing stops at </towns>, so the town after it is not read.
        DownloadTownInfo[] towns = manager.ParseTownsFromXml(
                "<towns><town><guid>a</guid><name>A</name><version>x</version></town></towns><town><guid>b</guid></town>");
        assertEquals(1, towns.length);
        assertEquals("A", towns[0].getName());
        // A list cut off mid-element yields no towns and sets bErrorOccurred with a non-empty
        // downloadError.
        assertEquals(0, manager.ParseTownsFromXml("<towns><town><guid>a</guid><name>A</name></town><town><name>").length);
        assertTrue(manager.bErrorOccurred);
        assertTrue(manager.downloadError.length() > 0);
    }

    @Test
    public void textFormsForMessagesLeftMinutesAndColours() {
        StringUtil text = new StringUtil(Fixtures.app());
        assertEquals(Fixtures.app().getString(R.string.all_messages_sent), text.GetInfoMessagesLeft(0));
        assertEquals("1 message left", text.GetInfoMessagesLeft(1));
        assertEquals("5 messages left", text.GetInfoMessagesLeft(5));
        assertEquals("in 1 minute", text.GetInfoIn_N_Minutes(1));
        assertEquals("in 11 minutes", text.GetInfoIn_N_Minutes(11));
        // 21 takes the singular form like 1, while 11 takes the plural.
        assertEquals("in 21 minute", text.GetInfoIn_N_Minutes(21));
        // 4291176488 is 0xFFC62828 read as unsigned, and Integer.toString gives its signed form,
        // -3790808. Both strings must parse to the same int.
        assertEquals(0xFFC62828, StringUtil.ParseColorFromIntString("4291176488"));
        assertEquals(0xFFC62828, StringUtil.ParseColorFromIntString(Integer.toString(0xFFC62828)));
    }

    @Test
    public void thePermissionsScreenAsksForReceiveSmsWhenSendSmsIsGranted() {
        // Only RECEIVE_SMS is denied, so pressing OK must request exactly that one permission.
        shadowOf(Fixtures.app()).denyPermissions(Manifest.permission.RECEIVE_SMS);
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        permissions.findViewById(R.id.btnOK).performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECEIVE_SMS}, shadowOf(permissions).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void theExpiryAlarmOfTheLastOfThreeMessagesIsTitledThreeOfThree() {
        ParkingSession session = Fixtures.storeSession(car, town, 1, 3);
        // The alarm points at the third message's id, which the service turns into its place in
        // the list.
        AlarmInfo info = new AlarmInfo(AlarmType.PARKING_EXPIRATION, session.getId(), session.getSmsList()[2].getId());
        Intent start = new Intent(Fixtures.app(), AlarmNotificationService.class).setAction(AlarmNotificationService.ACTION.START);
        info.saveToIntent(start);
        AlarmNotificationService service = Robolectric.buildService(AlarmNotificationService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        Notification alarm = shadowOf(service).getLastForegroundNotification();
        // The title is the Parking text followed by the message's position and the total: 3 of 3.
        assertEquals(Fixtures.app().getString(R.string.Parking) + " 3/3", alarm.extras.getString(Notification.EXTRA_TITLE));
    }
}
