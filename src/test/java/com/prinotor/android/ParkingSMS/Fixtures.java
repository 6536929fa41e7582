package com.prinotor.android.ParkingSMS;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.prinotor.android.ParkingSMS.Database.CurrentParkingSettings;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.ParkingSMS.Database.Zone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Test data and the device state that the app expects, written through the app's own classes. */
public final class Fixtures {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device that has an ANDROID_ID, granted permissions and allows exact alarms. */
    public static void device() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf((android.telephony.TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("hr");
        // A device has been up for a while; the screens ignore taps in their first 700 ms.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    /** The first-run gates passed: terms accepted, consent given, one vehicle. */
    public static Vehicle passGates() {
        device();
        MySettings.setTermsOfUseAccepted(true);
        CustomAdHandler.setShowNonPersonalizedAdsPrefs(app(), 0);
        // Send SMS has been opened before: its one-time city detection is done.
        app().getSharedPreferences(MySettings.PREF_SETTINGS, Context.MODE_PRIVATE).edit().putBoolean("first_time_start", false).commit();
        return vehicle("My car", "ZG 123-AB");
    }

    /** A user past the free SMS count, to whom ads are shown unless subscribed. */
    public static void pastFreeSmsCount() {
        app().getSharedPreferences(MySettings.PREF_SETTINGS, Context.MODE_PRIVATE).edit().putInt(MySettings.VAL_SMS_SENT_COUNT, 10).commit();
    }

    public static void setting(String key, long value) {
        app().getSharedPreferences(MySettings.PREF_SETTINGS, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    public static Vehicle vehicle(String name, String plate) {
        Vehicle vehicle = new Vehicle();
        vehicle.setDescription(name);
        vehicle.setRegistration(plate);
        DbAdapter db = new DbAdapter(app()).open();
        db.insert(vehicle);
        db.close();
        return vehicle;
    }

    public static Zone zone(String name, String smsNumber, int hours, String prefix, String suffix) {
        Zone zone = new Zone();
        zone.setName(name);
        zone.setSmsNumber(smsNumber);
        zone.setTrajanjeSati(hours);
        zone.setMaxTrajanjeSati(hours * 3);
        zone.setCijena(1.5f);
        zone.setValuta("EUR");
        zone.setPrefiks(prefix);
        zone.setSufiks(suffix);
        return zone;
    }

    public static Town town(String name, String uuid, int selfDefined, Zone... zones) {
        Town town = new Town();
        town.setName(name);
        town.setUUID(uuid);
        town.setIso2("HR");
        town.setZonesDescription(name + " zones");
        town.setAuthor("test");
        town.setVersion(1);
        town.setSelfDefined(selfDefined);
        town.setZones(zones);
        DbAdapter db = new DbAdapter(app()).open();
        db.insert(town);
        Town stored = db.getTown(town.getId());
        db.close();
        return stored;
    }

    /** Chooses vehicle, town and zone for the Send SMS screen, as the screen itself stores them. */
    public static void select(Vehicle vehicle, Town town, Zone zone) {
        DbAdapter db = new DbAdapter(app()).open();
        CurrentParkingSettings settings = db.getCurrentParkingSettings();
        settings.setSelectedVehicle(vehicle);
        settings.setSelectedTown(town);
        settings.setSelectedZone(zone);
        db.update(settings);
        db.close();
    }

    /** A parking started now with its SMS, stored with the given status, as Send SMS stores it. */
    public static ParkingSession storeSession(Vehicle vehicle, Town town, int status) {
        return storeSession(vehicle, town, status, 1);
    }

    public static ParkingSession storeSession(Vehicle vehicle, Town town, int status, int messages) {
        ParkingSession session = new ParkingSession();
        session.setVehicle(vehicle, false);
        session.town = town;
        session.zone = town.getZones()[0];
        session.setStartFlag(1);
        session.setMessagesCount(messages);
        session.setSmsList(session.createSmsList(messages, true));
        session.setStatus(status);
        DbAdapter db = new DbAdapter(app()).open();
        db.insert(session);
        db.close();
        return session;
    }

    public static ParkingSession session(long id) {
        DbAdapter db = new DbAdapter(app()).open();
        ParkingSession session = db.getParkingSession(id);
        db.close();
        return session;
    }

    public static ParkingSession[] sessions() {
        DbAdapter db = new DbAdapter(app()).open();
        ParkingSession[] sessions = db.getParkingSessions(null, "ps_id");
        db.close();
        return sessions == null ? new ParkingSession[0] : sessions;
    }

    public static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** Lets the app's background tasks and the main looper run until the condition holds. */
    public static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The system's answer to the SMS last sent: the sent PendingIntent with its result code. */
    public static void deliverSentResult(int resultCode) {
        android.telephony.SmsManager manager = android.telephony.SmsManager.getDefault();
        android.content.Intent sent = shadowOf(shadowOf(manager).getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        app().sendOrderedBroadcast(sent, null, null, null, resultCode, null, null);
        idle();
    }

    /** The alarm manager fires the alarm: its PendingIntent is sent. */
    public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        idle();
    }

    /** Taps the row of a property list whose item has the given id (its caption's resource id). */
    public static void tapProperty(android.widget.ListView list, long id) {
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItemId(position) == id) {
                list.performItemClick(adapter.getView(position, null, list), position, id);
                return;
            }
        }
        throw new AssertionError("no property " + id);
    }

    /** The text field of the dialog on top, as the user sees it. */
    public static android.widget.EditText dialogField() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return findEditText(dialog.getWindow().getDecorView());
    }

    private static android.widget.EditText findEditText(android.view.View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses a button of the alert dialog on top. */
    public static void pressDialog(int which) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Types into a property's dialog and confirms it. */
    public static void enterProperty(android.widget.ListView list, long id, String text) {
        tapProperty(list, id);
        dialogField().setText(text);
        pressDialog(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** The latest scheduled alarm that carries the given kind of AlarmInfo for the session, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(AlarmType type, long sessionId) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            if (alarm.operation == null) continue;
            android.content.Intent intent = shadowOf(alarm.operation).getSavedIntent();
            AlarmInfo info = new AlarmInfo(intent);
            if (intent.hasExtra("session_id") && info.getSessionId() == sessionId && info.toString().contains("_type=" + type.name() + ",")) {
                found = alarm;
            }
        }
        return found;
    }
}
