/*
 * Runs the app's download, upload and daily sync paths against a TownService serving a copy of the
 * files under stubs/towns over local HTTP. Each test starts from a fresh copy in a temporary
 * folder and points the app's web service setting at that service's port. Results are checked in
 * the app database, on screen, in dialogs and toasts, in notifications, and in the uploads folder
 * the service writes. Screens that work in the background are polled with Fixtures.await, and the
 * service is stopped after every test.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.prinotor.android.ParkingSMS.Activities.DownloadPlacesActivity;
import com.prinotor.android.ParkingSMS.Activities.SendSmsActivity;
import com.prinotor.android.ParkingSMS.Activities.UploadCitiesActivity;
import com.prinotor.android.ParkingSMS.Database.Country;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.ParkingSMS.UI.DownloadTownInfo;
import com.prinotor.android.lib.ParkingSMS.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import townservice.TownService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * UUIDs of two towns the service offers, used to look them up in the database after a download
     * or sync.
     */
    static final String KAMENOGRAD = "0b7c61f2-3d4e-4a51-9c1a-5f2e8d9a0c11";
    static final String ZELENGRAD = "6f1d2a90-8e47-4c3b-a2d5-71c9e0b4f3a8";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File towns;
    private TownService service;
    private Vehicle car;

    @Before
    public void setUp() throws Exception {
        // The vehicle passGates returns is kept for selecting it on the send screen and for the
        // stored parking session.
        car = Fixtures.passGates();
        // The stub files are copied so that anything the service writes, such as the uploads
        // folder, stays in the temporary folder. If stubs/towns is missing from the working
        // directory, listFiles returns null and the loop throws.
        towns = folder.newFolder("towns");
        for (File file : new File("stubs/towns").listFiles()) {
            Files.copy(file.toPath(), new File(towns, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The service is created with 0 as its port argument. The port it then reports is what
        // goes into the URL setting, so each test reaches its own instance.
        service = new TownService(towns, 0);
        Fixtures.app().getSharedPreferences(MySettings.PREF_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(MySettings.VAL_WEB_SERVICE_URL, "http://127.0.0.1:" + service.getPort()).commit();
    }

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so no service outlives its test.
        service.stop();
    }

    /**
     * Looks a town up by UUID in a freshly opened database; null means the town is not installed.
     */
    private static Town installed(String uuid) {
        DbAdapter db = new DbAdapter(Fixtures.app()).open();
        Town town = db.getTown(uuid);
        db.close();
        return town;
    }

    private static ListView loadedList(Activity download) {
        ListView list = download.findViewById(R.id.listPlaces);
        // The town list fills in the background. The wait ends once the adapter has a non-null
        // first item.
        Fixtures.await(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null);
        return list;
    }

    private static void chooseCountry(Spinner countries, String iso2) {
        // Every entry whose ISO code matches is selected, so the last match wins; with no match
        // the selection is left as it was. Idling afterwards lets the work triggered by the
        // selection finish before the caller counts the list.
        for (int i = 0; i < countries.getCount(); i++) {
            if (iso2.equals(((Country) countries.getItemAtPosition(i)).getIso2())) countries.setSelection(i);
        }
        Fixtures.idle();
    }

    @Test
    public void downloadCitiesListsTheServiceTownsByCountryAndInstallsTheChecked() {
        Activity download = Robolectric.buildActivity(DownloadPlacesActivity.class).setup().get();
        ListView list = loadedList(download);
        Spinner countries = download.findViewById(R.id.spinnerCountries);
        chooseCountry(countries, "RS");
        // RS lists one town and HR two, with Kamenograd first. Only that first row is ticked.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Rečni Most", ((DownloadTownInfo) list.getAdapter().getItem(0)).getName());
        chooseCountry(countries, "HR");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Kamenograd", ((DownloadTownInfo) list.getAdapter().getItem(0)).getName());

        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBoxDownload)).setChecked(true);
        download.findViewById(R.id.buttonDownload).performClick();
        // The install happens in the background, so the test polls until Kamenograd is in the
        // database. Zelengrad was not ticked and must stay absent.
        Fixtures.await(() -> installed(KAMENOGRAD) != null);

        Town kamenograd = installed(KAMENOGRAD);
        assertEquals(2, kamenograd.getZones().length);
        assertEquals("7002", kamenograd.getZones()[1].getSmsNumber());
        assertEquals(null, installed(ZELENGRAD));

        // Cancelling a later download's progress leaves the screen open.
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBoxDownload)).setChecked(true);
        download.findViewById(R.id.buttonDownload).performClick();
        // The progress dialog is cancelled right after the second download starts.
        ShadowDialog.getLatestDialog().cancel();
        Fixtures.idle();
        assertTrue(!download.isFinishing());

        Fixtures.select(car, null, null);
        SendSmsActivity send = Robolectric.buildActivity(SendSmsActivity.class).setup().get();
        ((ListView) send.findViewById(R.id.listViewSendSms)).performItemClick(null, 1, 0);
        // Tapping position 1 of the send screen opens a town choice dialog. Its entries are
        // scanned with an instanceof check because not every entry is a Town.
        ListView choice = ShadowDialog.getLatestDialog().findViewById(R.id.listTowns);
        boolean listed = false;
        for (int i = 0; i < choice.getAdapter().getCount(); i++) {
            listed |= choice.getAdapter().getItem(i) instanceof Town && "Kamenograd".equals(((Town) choice.getAdapter().getItem(i)).getName());
        }
        assertTrue(listed);
    }

    @Test
    public void theLocatedTownAskedFromSendSmsIsDownloadedAndComesBackSelected() {
        Intent fromSend = new Intent(Fixtures.app(), DownloadPlacesActivity.class)
                .putExtra("town", "Zelengrad").putExtra("from_send", true);
        Activity download = Robolectric.buildActivity(DownloadPlacesActivity.class, fromSend).setup().get();
        // With town and from_send set, the screen downloads the named town by itself and finishes,
        // so the test waits for it to finish.
        Fixtures.await(download::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
        // The town_id result extra must equal the database id of the installed Zelengrad; 0 is the
        // default if the extra is absent.
        long townId = shadowOf(download).getResultIntent().getLongExtra("town_id", 0);
        assertEquals(ZELENGRAD, installed(ZELENGRAD).getUUID());
        assertEquals(installed(ZELENGRAD).getId(), townId);
    }

    /** Upload cities: the user checks the self-defined towns Brdo and Dolina and uploads them. */
    private static Town[] uploadSelfDefinedTowns() {
        // The two towns are made with Fixtures.town and returned so callers can look them up by
        // UUID. Positions 3 and 4 of the upload list are the rows ticked.
        Town[] mine = {
                Fixtures.town("Brdo", "11111111-2222-3333-4444-555555555555", 1, Fixtures.zone("Centre", "7111", 1, "", "")),
                Fixtures.town("Dolina", "66666666-7777-8888-9999-000000000000", 1, Fixtures.zone("Port", "7222", 2, "", ""))};
        Activity upload = Robolectric.buildActivity(UploadCitiesActivity.class).setup().get();
        ListView list = upload.findViewById(R.id.listPlaces);
        ((CheckBox) list.getAdapter().getView(3, null, list).findViewById(R.id.checkBoxDownload)).setChecked(true);
        ((CheckBox) list.getAdapter().getView(4, null, list).findViewById(R.id.checkBoxDownload)).setChecked(true);
        upload.findViewById(R.id.buttonUpload).performClick();
        // The upload is over when the latest dialog is no longer a progress dialog, which leaves
        // the result dialog for the caller to read.
        Fixtures.await(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return mine;
    }

    @Test
    public void selfDefinedTownsUploadedAreListedAndDownloadedByAFreshInstall() throws Exception {
        Town[] mine = uploadSelfDefinedTowns();
        assertEquals(Fixtures.app().getString(R.string.upload_completed_successfully),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        DbAdapter db = new DbAdapter(Fixtures.app()).open();
        // Deleting both towns locally makes the next download behave like a fresh install.
        for (Town town : mine) db.delete(town);
        db.close();
        Activity download = Robolectric.buildActivity(DownloadPlacesActivity.class).setup().get();
        ListView list = loadedList(download);
        chooseCountry(download.findViewById(R.id.spinnerCountries), "");
        int found = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = ((DownloadTownInfo) list.getAdapter().getItem(i)).getName();
            // Only Brdo and Dolina are ticked, and exactly two rows must carry those names.
            if (!name.equals("Brdo") && !name.equals("Dolina")) continue;
            found++;
            ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkBoxDownload)).setChecked(true);
        }
        assertEquals(2, found);
        download.findViewById(R.id.buttonDownload).performClick();
        Fixtures.await(() -> installed(mine[0].getUUID()) != null && installed(mine[1].getUUID()) != null);
        // Each town's first zone must come back with the SMS number it was uploaded with.
        assertEquals("7111", installed(mine[0].getUUID()).getZones()[0].getSmsNumber());
        assertEquals("7222", installed(mine[1].getUUID()).getZones()[0].getSmsNumber());
    }

    @Test
    public void theDailySyncUploadsFinishedParkingsUpdatesTownsAndNotifies() throws Exception {
        // Kamenograd is installed at version 0 with one zone, and a parking session is stored for
        // it before the sync.
        Town old = Fixtures.town("Kamenograd", KAMENOGRAD, 0, Fixtures.zone("Zone 1", "7001", 1, "", ""));
        Fixtures.storeSession(car, old, 2);

        // The broadcast carries townSyncType 2 as a long. The wait ends once Kamenograd reaches
        // version 3 and Zelengrad is installed.
        Intent sync = new Intent(Fixtures.app(), SyncTownsReceiver.class).putExtra("townSyncType", 2L);
        Fixtures.app().sendBroadcast(sync);
        Fixtures.await(() -> installed(KAMENOGRAD).getVersion() == 3 && installed(ZELENGRAD) != null);

        assertEquals(2, installed(KAMENOGRAD).getZones().length);
        // Exactly one upload file must reach the service, and it must name Kamenograd in a
        // town_name element.
        File[] uploads = new File(towns, "uploads").listFiles();
        assertEquals(1, uploads.length);
        assertTrue(new String(Files.readAllBytes(uploads[0].toPath()), "UTF-8").contains("<town_name>Kamenograd</town_name>"));
        DbAdapter db = new DbAdapter(Fixtures.app()).open();
        // No parking sessions may be left waiting to be sent after the sync.
        assertEquals(null, db.getParkingSessionsToSendToWebServer());
        db.close();
        StringBuilder notified = new StringBuilder();
        // All notification texts are joined with a | after each one, so Kamenograd| needs a text
        // ending in Kamenograd, while Zelengrad may appear anywhere. The joined string is also the
        // failure message.
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) Fixtures.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            notified.append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).append('|');
        }
        assertTrue(notified.toString(), notified.toString().contains("Kamenograd|"));
        assertTrue(notified.toString(), notified.toString().contains("Zelengrad"));
    }

    @Test
    public void withTheServiceStoppedDownloadAndUploadShowTheirErrors() {
        // With the service stopped, opening the download screen must show a toast starting with
        // Unknown host and leave the screen open.
        service.stop();
        Activity download = Robolectric.buildActivity(DownloadPlacesActivity.class).setup().get();
        Fixtures.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unknown host"));
        assertTrue(!download.isFinishing());

        // The upload then fails too, and its result dialog must begin with the upload_failed_
        // text.
        uploadSelfDefinedTowns();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .startsWith(Fixtures.app().getString(R.string.upload_failed_)));
    }
}
