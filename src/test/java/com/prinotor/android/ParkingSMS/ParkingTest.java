/*
 * End-to-end Robolectric tests of a parking session, from the send-SMS screen to its alarms. setUp
 * selects a vehicle and a one-zone town whose zone number is 7001, with "P1 " and " X" placed
 * around the plate, and sets the "IsOn" flag in the "alarm" preferences. Each test drives the
 * screen's send button and confirmation dialog, then follows the effects through the shadowed
 * SmsManager, the stored sessions and the AlarmManager alarms that Fixtures fires. Later steps go
 * through AlarmNotificationService and the alarm screen, and through received-SMS and boot
 * broadcasts. The numeric statuses checked are 1 after a start, 2 after a RESULT_OK sent result, 0
 * for a message not yet due and 5 after a send failure.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.widget.ListView;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.os.Looper;
import android.telephony.SmsManager;

import com.ncorti.slidetoact.SlideToActView;
import com.prinotor.android.ParkingSMS.Activities.AlarmActivity;
import com.prinotor.android.ParkingSMS.Activities.ParkingHistoryDetailsActivity;
import com.prinotor.android.ParkingSMS.Activities.SendSmsActivity;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.ParkingSms;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.ParkingSMS.Services.AlarmNotificationService;
import com.prinotor.android.ParkingSMS.UI.NumberPicker;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParkingTest {
    private Vehicle car;
    private Town town;

    @Before
    public void setUp() {
        car = Fixtures.passGates();
        town = Fixtures.town("Kamenograd", "uuid-k", 0,
                Fixtures.zone("Zone 1", "7001", 1, "P1 ", " X"));
        Fixtures.select(car, town, town.getZones()[0]);
        // commit() writes synchronously, so the flag is stored before any test step builds an
        // activity.
        Fixtures.app().getSharedPreferences("alarm", 0).edit().putBoolean("IsOn", true).commit();
    }

    /**
     * Clicks send, then presses the positive button of the newest dialog, which must be an
     * AlertDialog or the cast fails. The main looper is idled so work posted by the confirmation
     * finishes before the caller asserts.
     */
    private SendSmsActivity startParkingFromScreen() {
        SendSmsActivity screen = Robolectric.buildActivity(SendSmsActivity.class, new Intent()).setup().get();
        screen.findViewById(R.id.buttonSendSms).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void startNowSendsTheZoneSmsStoresTheSessionAndSchedulesTheExpiryAlarm() {
        SendSmsActivity screen = startParkingFromScreen();

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("7001", sent.getDestinationAddress());
        // The text is the zone's prefix, the plate and the zone's suffix: "P1 " + "ZG123AB" + "
        // X".
        assertEquals("P1 ZG123AB X", sent.getText());
        assertTrue(screen.isFinishing());

        ParkingSession[] sessions = Fixtures.sessions();
        assertEquals(1, sessions.length);
        assertEquals(1, sessions[0].getStatus());
        assertEquals(1, sessions[0].getSmsList()[0].getStatus());
        // The expiry alarm is looked up by type and session id, so it exists only if it was
        // scheduled for this session.
        assertNotNull(Fixtures.alarm(AlarmType.PARKING_EXPIRATION, sessions[0].getId()));
    }

    private SendSmsActivity openScreen() {
        return Robolectric.buildActivity(SendSmsActivity.class, new Intent()).setup().get();
    }

    /**
     * performItemClick gets a null view and id 0. The dialog returned is the one this click opened
     * only if the click opens a dialog at all.
     */
    private static Dialog clickRow(SendSmsActivity screen, int position) {
        ListView list = screen.findViewById(R.id.listViewSendSms);
        list.performItemClick(null, position, 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startLaterWithTwoMessagesSchedulesEachSmsAndTheSentResultSchedulesTheNext() throws Exception {
        SendSmsActivity screen = openScreen();
        // Row 3 opens the start-time choice, and item 1 of its list opens the number picker. The
        // value 10 there gives the ten-minute delay checked below.
        Dialog startChoice = clickRow(screen, 3);
        ((ListView) startChoice.findViewById(R.id.list)).performItemClick(null, 1, 0);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setCurrent(10);
        picker.findViewById(R.id.buttonOK).performClick();
        // Row 4 opens the duration list. Item 1 gives two messages, as the length check below
        // confirms.
        Dialog duration = clickRow(screen, 4);
        ((ListView) duration.findViewById(R.id.listSMS)).performItemClick(null, 1, 0);
        screen.findViewById(R.id.buttonSendSms).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();

        // With a later start, nothing is sent at confirmation; the first message waits for its
        // alarm.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        ParkingSession session = Fixtures.sessions()[0];
        ParkingSms[] sms = session.getSmsList();
        assertEquals(2, sms.length);
        ShadowAlarmManager.ScheduledAlarm first = Fixtures.alarm(AlarmType.SEND_SMS, session.getId());
        long inTenMinutes = System.currentTimeMillis() + 10 * 60 * 1000;
        // The trigger time must fall within two minutes of now plus ten minutes, which leaves
        // slack for the time the test takes.
        assertTrue(Math.abs(first.getTriggerAtMs() - inTenMinutes) < 2 * 60 * 1000);

        // Firing the SEND_SMS alarm is what sends the first message.
        Fixtures.fire(first);
        assertEquals("P1 ZG123AB X", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        Fixtures.deliverSentResult(Activity.RESULT_OK);

        // The session is read again from storage because the object held above does not reflect
        // the sent result.
        session = Fixtures.session(session.getId());
        assertEquals(2, session.getSmsList()[0].getStatus());
        assertEquals(0, session.getSmsList()[1].getStatus());
        ShadowAlarmManager.ScheduledAlarm next = Fixtures.alarm(AlarmType.SEND_SMS, session.getId());
        // The new SEND_SMS alarm carries the second message's id. This shows that the sent result
        // of one message schedules the next.
        assertEquals(session.getSmsList()[1].getId(), new AlarmInfo(shadowOf(next.operation).getSavedIntent()).getSmsID());
    }

    @Test
    public void aFailedSmsStoresItsErrorAndSchedulesTheStatusAlarm() {
        startParkingFromScreen();
        // A no-service failure stands in for the result the radio would report.
        Fixtures.deliverSentResult(SmsManager.RESULT_ERROR_NO_SERVICE);

        ParkingSession session = Fixtures.sessions()[0];
        ParkingSms sms = session.getSmsList()[0];
        assertEquals(5, sms.getStatus());
        assertEquals(Fixtures.app().getString(R.string.error_while_sending_sms_no_service), sms.getErrorMessage(Fixtures.app()));
        // A failed message gets its own PARKING_SMS_STATUS_RECEIVED alarm for the session.
        assertNotNull(Fixtures.alarm(AlarmType.PARKING_SMS_STATUS_RECEIVED, session.getId()));
    }

    @Test
    public void theExpiryAlarmNotifiesAndItsScreenSnoozesAndDismisses() throws Exception {
        startParkingFromScreen();
        Fixtures.deliverSentResult(Activity.RESULT_OK);
        ParkingSession session = Fixtures.sessions()[0];

        // Firing the expiry alarm only queues a START intent for the service.
        Fixtures.fire(Fixtures.alarm(AlarmType.PARKING_EXPIRATION, session.getId()));
        Intent start = shadowOf(Fixtures.app()).getNextStartedService();
        assertEquals(AlarmNotificationService.ACTION.START, start.getAction());
        // Robolectric records started services without running them, so the service is built here
        // and onStartCommand is called by hand. Each start id stands for one delivery.
        AlarmNotificationService service = Robolectric.buildService(AlarmNotificationService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(Fixtures.app().getString(R.string.Parking), notification.extras.getString(Notification.EXTRA_TITLE));

        // The notification's full-screen intent holds the Intent that opens AlarmActivity. The
        // same Intent is reused below for each new alarm screen.
        Intent alarmScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, alarmScreen).setup().get();
        // buttonPlus is pressed before the snooze slide. The rescheduled expiry alarm then carries
        // snooze number 1.
        alarm.findViewById(R.id.buttonPlus).performClick();
        ((SlideToActView) alarm.findViewById(R.id.btnSnooze)).getOnSlideCompleteListener()
                .onSlideComplete(alarm.findViewById(R.id.btnSnooze));
        Fixtures.idle();
        ShadowAlarmManager.ScheduledAlarm snoozed = Fixtures.alarm(AlarmType.PARKING_EXPIRATION, session.getId());
        assertEquals(1, new AlarmInfo(shadowOf(snoozed.operation).getSavedIntent()).getSnoozeNumber());
        assertEquals(AlarmNotificationService.ACTION.STOP, shadowOf(Fixtures.app()).getNextStartedService().getAction());

        // Start id 2 rings the alarm again, so dismissal can be tested on a fresh screen.
        service.onStartCommand(start, 0, 2);
        alarm = Robolectric.buildActivity(AlarmActivity.class, alarmScreen).setup().get();
        ((SlideToActView) alarm.findViewById(R.id.buttonOK)).getOnSlideCompleteListener()
                .onSlideComplete(alarm.findViewById(R.id.buttonOK));
        Intent stop = shadowOf(Fixtures.app()).getNextStartedService();
        assertEquals(AlarmNotificationService.ACTION.STOP, stop.getAction());
        service.onStartCommand(stop, 0, 3);
        assertTrue(MySettings.loadListOfActiveAlarms().isEmpty());
        assertTrue(alarm.isFinishing());

        service.onStartCommand(start, 0, 4);
        alarm = Robolectric.buildActivity(AlarmActivity.class, alarmScreen).setup().get();
        // The current expiry alarm is kept, so it can be checked later that opening the details
        // neither cancels nor replaces it.
        ShadowAlarmManager.ScheduledAlarm before = Fixtures.alarm(AlarmType.PARKING_EXPIRATION, session.getId());
        alarm.findViewById(R.id.buttonShowDetails).performClick();
        // The window loses focus after the click, as it does when another activity comes to the
        // front.
        alarm.onWindowFocusChanged(false);
        Intent details = shadowOf(alarm).getNextStartedActivity();
        assertEquals(ParkingHistoryDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(session.getId(), details.getLongExtra("session_id", 0));
        // Setting up the details screen is what queues the STOP. The check after it shows exactly
        // one STOP was queued.
        Robolectric.buildActivity(ParkingHistoryDetailsActivity.class, details).setup();
        stop = shadowOf(Fixtures.app()).getNextStartedService();
        assertEquals(AlarmNotificationService.ACTION.STOP, stop.getAction());
        assertNull(shadowOf(Fixtures.app()).getNextStartedService());
        service.onStartCommand(stop, 0, 5);
        assertTrue(MySettings.loadListOfActiveAlarms().isEmpty());
        // assertSame checks the same recorded alarm object, so the alarm was neither rescheduled
        // nor cancelled.
        assertSame(before, Fixtures.alarm(AlarmType.PARKING_EXPIRATION, session.getId()));
        assertTrue(alarm.isFinishing());

        // An alarm for a message that the session no longer holds still sets its screen up.
        Intent unknownMessage = new Intent(Fixtures.app(), AlarmActivity.class);
        // 999 is a message id the session does not hold.
        new AlarmInfo(AlarmType.PARKING_EXPIRATION, session.getId(), 999).saveToIntent(unknownMessage);
        alarm = Robolectric.buildActivity(AlarmActivity.class, unknownMessage).setup().get();
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.buttonShowDetails).getVisibility());
        assertNotNull(((SlideToActView) alarm.findViewById(R.id.buttonOK)).getOnSlideCompleteListener());
    }

    @Test
    public void aConfirmationSmsForTheStartedParkingIsMatchedAndStored() {
        // Confirmation checking is switched on before the start, so the received reply below is
        // examined.
        Fixtures.setting(MySettings.VAL_CONFIRMATION_SMS_CHECK, 1);
        startParkingFromScreen();
        Fixtures.deliverSentResult(Activity.RESULT_OK);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 1);
        // The reply names an end one hour from now as day.month.year hour:minute, the same layout
        // that RulesTest.at uses.
        String reply = String.format("Parking P1 ZG123AB X paid until %1$td.%1$tm.%1$tY %1$tH:%1$tM. Price 1.50 EUR", end);

        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The "pdus" extra holds one raw SMS-DELIVER PDU from 7001, the form in which the platform
        // hands received SMS to receivers.
        received.putExtra("pdus", new Object[]{Pdu.deliver("7001", reply)});
        Fixtures.app().sendBroadcast(received);
        Fixtures.idle();

        ParkingSms sms = Fixtures.sessions()[0].getSmsList()[0];
        assertEquals("7001", sms.getConfirmationNumber());
        assertEquals(reply, sms.getConfirmationMessage());
        // The reply is matched to the first message; the end time it states is close enough to the
        // message's end to count as a low difference.
        assertEquals(ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_PARSED_OK_WITH_NONE_OR_LOW_DIFF, sms.getConfirmStatus());
    }

    @Test
    public void bootSetsTheAlarmsOfStartedParkingsAgain() {
        startParkingFromScreen();
        ParkingSession session = Fixtures.sessions()[0];
        // Clearing the shadow's record drops every scheduled alarm, as a reboot would.
        shadowOf(Fixtures.alarms()).getScheduledAlarms().clear();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(Fixtures.alarms()).getScheduledAlarms()) {
            Fixtures.alarms().cancel(alarm.operation);
        }
        assertNull(Fixtures.alarm(AlarmType.PARKING_EXPIRATION, session.getId()));

        // The boot broadcast alone has to bring back the expiry alarm of the started session.
        Fixtures.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Fixtures.idle();

        assertNotNull(Fixtures.alarm(AlarmType.PARKING_EXPIRATION, session.getId()));
    }
}
