/*
 * Robolectric tests of the send-SMS screen's locate icon. A shadowed Geocoder answers every
 * reverse lookup with one address, and setUp gives the shadowed LocationManager an enabled GPS
 * provider with a fresh last-known fix. With both in place, a click on the icon resolves to the
 * town that setUp installs. locate() is the shared path: it selects the vehicle, builds the
 * activity, clicks the icon and waits until row 1 shows the town. The tests then read row 0 for
 * the vehicle and row 2 for the zone. Stored sessions at the same spot change what is proposed.
 * Clearing the fix and the static search state turns the search into an error dialog.
 */
package com.prinotor.android.ParkingSMS;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Activities.SendSmsActivity;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.ParkingSMS.UI.MyLocation;
import com.prinotor.android.lib.ParkingSMS.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering the shadow here applies it to every test in the class, so no test reaches a real
 * geocoding backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.DeviceGeocoder.class)
public class LocationTest {

    /** The device's geocoder: here every position lies in Kamenograd. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Stands in for Geocoder.getFromLocation. Latitude, longitude and maxResults are ignored,
         * and the result is a list of exactly one Address, so any fix the app looks up gets a
         * locality.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only the locality is filled in; every other field of the Address stays empty.
            Address address = new Address(Locale.getDefault());
            address.setLocality("Kamenograd");
            return Collections.singletonList(address);
        }
    }

    private Vehicle car;
    private Town town;
    /**
     * One GPS fix, shared by setUp, by the stored sessions of the usual-parking test and by the
     * latitude check in the permission test.
     */
    private Location here;

    @Before
    public void setUp() {
        car = Fixtures.passGates();
        // Zone 1 is index 0 and Zone 2 is index 1. With no history the first zone shows; history
        // can point at the second, so the two cases can be told apart.
        town = Fixtures.town("Kamenograd", "uuid-k", 0,
                Fixtures.zone("Zone 1", "7001", 1, "", ""), Fixtures.zone("Zone 2", "7002", 2, "", ""));
        here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.8150);
        here.setLongitude(15.9819);
        here.setAccuracy(10);
        // Both the wall-clock time and the elapsed-realtime stamp are set to the present, so the
        // fix's age is close to zero on either clock.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) Fixtures.app().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and the fix stored separately; the no-fix test overrides only
        // the stored location and keeps the provider enabled.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * Builds the adapter's view for the row with no convertView and reads the TextView with the
     * given id. Because it goes through the adapter and not the list's children, it works without
     * a layout pass. It throws if that view is missing or is not a TextView.
     */
    private static String row(ListView list, int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    private SendSmsActivity locate() {
        // The vehicle is selected but town and zone are null, so the only town that can appear on
        // the screen is the detected one.
        Fixtures.select(car, null, null);
        SendSmsActivity send = Robolectric.buildActivity(SendSmsActivity.class).setup().get();
        send.findViewById(R.id.imageLocate).performClick();
        ListView rows = send.findViewById(R.id.listViewSendSms);
        // Detection finishes after the click returns, so the helper polls until row 1 shows the
        // town name before any row is read.
        Fixtures.await(() -> "Kamenograd".equals(row(rows, 1, R.id.textTownName)));
        return send;
    }

    @Test
    public void theLocateIconDetectsTheCityAndSelectsItsInstalledTown() {
        SendSmsActivity send = locate();
        // No sessions are stored, so row 2 shows the town's first zone.
        assertEquals("Zone 1", row(send.findViewById(R.id.listViewSendSms), 2, R.id.textNaziv));
    }

    @Test
    public void usualParkingDetectionProposesTheZoneAndVehicleParkedHereBefore() {
        Vehicle van = Fixtures.vehicle("Van", "ST 55-BB");
        // Three past sessions with the van in Zone 2 at exactly this position. They differ from
        // the defaults (car, Zone 1), so the assertions below can only pass if the history was
        // used.
        for (int i = 0; i < 3; i++) {
            ParkingSession earlier = new ParkingSession();
            earlier.setVehicle(van, false);
            earlier.town = town;
            earlier.zone = town.getZones()[1];
            earlier.setStartFlag(1);
            earlier.setSmsList(earlier.createSmsList(1, true));
            // The stored position equals the fix used by the locate click, so each past parking is
            // at distance zero.
            earlier.setLocation(here);
            earlier.setStatus(2);
            // A DbAdapter is opened and closed for every insert, so each session is written with
            // its own connection.
            com.prinotor.android.ParkingSMS.Database.DbAdapter db = new com.prinotor.android.ParkingSMS.Database.DbAdapter(Fixtures.app()).open();
            db.insert(earlier);
            db.close();
        }

        SendSmsActivity send = locate();
        ListView rows = send.findViewById(R.id.listViewSendSms);
        assertEquals("Zone 2", row(rows, 2, R.id.textNaziv));
        assertEquals("Van", row(rows, 0, R.id.textNazivVozila));
    }

    @Test
    public void withNoFixAtAllTheLocateIconSaysTheCityCannotBeDetected() throws Exception {
        LocationManager locations = (LocationManager) Fixtures.app().getSystemService(Context.LOCATION_SERVICE);
        // Only the stored location is cleared; the provider stays enabled, so the search starts
        // but finds no fix.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // myLastObtainedLocation is static, so set(null, null) clears the value left by earlier
        // tests; otherwise that cached fix would still be found.
        java.lang.reflect.Field lastFix = MyLocation.class.getDeclaredField("myLastObtainedLocation");
        lastFix.setAccessible(true);
        lastFix.set(null, null);
        // Cleared for the same reason: located_town is static and keeps the town found by an
        // earlier test.
        SendSmsActivity.located_town = "";
        // Background work left by earlier tests ends first: searches share the app's one search flag,
        // and the app's background tasks run one after another.
        java.lang.reflect.Field searching = SendSmsActivity.class.getDeclaredField("bLocationInProgress");
        searching.setAccessible(true);
        searching.set(null, false);
        // The marker task goes onto AsyncTask.SERIAL_EXECUTOR and can only run after every task
        // queued before it, so its countdown shows earlier work has drained. The wait is capped at
        // 60 seconds.
        java.util.concurrent.CountDownLatch earlierTasksDone = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(earlierTasksDone::countDown);
        earlierTasksDone.await(60, TimeUnit.SECONDS);
        Fixtures.idle();
        // The dialog already showing is kept aside, so the wait below accepts only a dialog opened
        // by this search.
        android.app.Dialog earlier = ShadowDialog.getLatestDialog();

        Fixtures.select(car, null, null);
        SendSmsActivity send = Robolectric.buildActivity(SendSmsActivity.class).setup().get();
        send.findViewById(R.id.imageLocate).performClick();
        // The search gives up after some twenty one-second checks and reports no location.
        Fixtures.await(() -> {
            // Each poll moves the main looper's clock forward one second, letting the timed checks
            // of the search run without real waiting.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Three conditions must hold: a new dialog, an AlertDialog, and a message that starts
            // with the city_cant_be_detected text. Only that prefix is compared.
            return ShadowDialog.getLatestDialog() != earlier && ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                    .startsWith(Fixtures.app().getString(R.string.city_cant_be_detected));
        });
    }

    @Test
    public void sendSmsAsksForALocationFixWithAndWithoutThePermission() {
        // Both location permissions are denied for the first build.
        shadowOf(Fixtures.app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric's LocationManager does not enforce permissions: this only shows nothing throws.
        Robolectric.buildActivity(SendSmsActivity.class).setup();

        // Only ACCESS_FINE_LOCATION is granted, which is enough for the fix to be read.
        shadowOf(Fixtures.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SendSmsActivity.class).setup();
        Fixtures.idle();
        // After the looper idles, the location the app stored matches setUp's fix to within 0.0001
        // degrees of latitude.
        assertEquals(here.getLatitude(), MyLocation.getLastLocationObtained().getLatitude(), 0.0001);
    }
}
