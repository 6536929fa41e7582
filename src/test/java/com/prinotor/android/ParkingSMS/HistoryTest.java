/*
 * Robolectric tests of the history list, the session details screen and its alarm entry point, all
 * run on two sessions stored in setUp. They check order, status texts and icon, the seen-marking
 * seen through the home badge, export and clear, the details' collapse toggle and not-found state,
 * that recycled detail rows drop leftover content, and that opening details from an alarm stops
 * its notification.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Activities.ParkingHistoryActivity;
import com.prinotor.android.ParkingSMS.Activities.ParkingHistoryDetailsActivity;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.ParkingSMS.Services.AlarmNotificationService;
import com.prinotor.android.ParkingSMS.UI.ParkingHistoryDetailsAdapter;
import com.prinotor.android.lib.ParkingSMS.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private ParkingSession ended;
    private ParkingSession started;

    @Before
    public void setUp() {
        // One finished session (status 2) is stored before one started session (status 1), so the
        // started one gets the higher id and heads the history.
        Vehicle car = Fixtures.passGates();
        Town town = Fixtures.town("Kamenograd", "uuid-k", 0, Fixtures.zone("Zone 1", "7001", 1, "", ""));
        ended = Fixtures.storeSession(car, town, 2);
        started = Fixtures.storeSession(car, town, 1);
    }

    /**
     * Builds a fresh home screen and idles the main looper for a second so the count badge is
     * filled in before it is read.
     */
    private static String badge() {
        Activity home = Robolectric.buildActivity(MainHomeActivityFree.class).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return ((TextView) home.findViewById(R.id.txtCount)).getText().toString();
    }

    /**
     * Asks the adapter for a fresh row view (no convertView) and reads one of its text views.
     */
    private static String text(ListView list, int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    @Test
    public void historyListsNewestFirstMarksSeenClearsAndExports() throws Exception {
        // Both sessions count before the history is opened; opening it must lower the badge to 1.
        assertEquals("2", badge());
        ParkingHistoryActivity history = Robolectric.buildActivity(ParkingHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.listHistory);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the started session, by descending ps_id.
        assertEquals(started.getId(), list.getAdapter().getItemId(0));
        // Status 1 shows as Scheduled and status 2 as finished, with the history_finished icon.
        assertEquals(Fixtures.app().getString(R.string.Scheduled), text(list, 0, R.id.textStatus));
        assertEquals(Fixtures.app().getString(R.string.finished), text(list, 1, R.id.textStatus));
        assertEquals(R.drawable.history_finished, shadowOf(((ImageView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.imageStatus)).getDrawable()).getCreatedFromResId());
        assertEquals("1", badge());

        // Item 2 is the export entry; the chooser's EXTRA_INTENT holds the share intent.
        shadowOf(history).clickMenuItem(2);
        Intent share = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        String exported;
        try (InputStream in = Fixtures.app().getContentResolver().openInputStream(uri)) {
            // The cached file is read back through the content resolver and decoded as
            // windows-1250.
            exported = new String(in.readAllBytes(), "windows-1250");
        }
        // Newest first, then older; trim tolerates surrounding whitespace in the file, and the
        // expected text ends in a single newline.
        assertEquals(started.getExportData() + ended.getExportData(), exported.trim() + "\n");

        // Item 1 clears; the list reloads at once and only the started session survives in the
        // database.
        shadowOf(history).clickMenuItem(1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(started.getId(), Fixtures.sessions()[0].getId());
        assertEquals(1, Fixtures.sessions().length);
    }

    @Test
    public void detailsShowTheSessionAndCollapse() {
        Intent intent = new Intent(Fixtures.app(), ParkingHistoryDetailsActivity.class).putExtra("session_id", ended.getId());
        Activity details = Robolectric.buildActivity(ParkingHistoryDetailsActivity.class, intent).setup().get();
        ListView list = details.findViewById(R.id.listDetails);
        // Collapsed, the last row is the message row, numbered "1/1" for a session with one SMS.
        int collapsed = list.getAdapter().getCount();
        assertEquals("1/1", text(list, collapsed - 1, R.id.textMsgNo));

        // A click on row 0 expands the list, adding vehicle, town and zone rows at positions 1 to
        // 3; a second click restores the collapsed count.
        list.performItemClick(null, 0, 0);
        int expanded = list.getAdapter().getCount();
        assertTrue(expanded > collapsed);
        assertEquals("My car", text(list, 1, R.id.textNazivVozila));
        assertEquals("Kamenograd", text(list, 2, R.id.textTownName));
        assertEquals("Zone 1", text(list, 3, R.id.textNaziv));
        list.performItemClick(null, 0, 0);
        assertEquals(collapsed, list.getAdapter().getCount());

        intent.putExtra("session_id", 999L);
        details = Robolectric.buildActivity(ParkingHistoryDetailsActivity.class, intent).setup().get();
        // Visibility 0 is View.VISIBLE: an id of 999 matches no session.
        assertEquals(0, ((TextView) details.findViewById(R.id.textNotFound)).getVisibility());
    }

    @Test
    public void reusedDetailRowsShowOnlyTheirOwnContent() {
        // The ended session is reloaded and given a SIM, no town and two SMS with statuses 2 and
        // 5, then expanded, so the adapter has rows up to position 10.
        ParkingSession dualSim = Fixtures.session(ended.getId());
        dualSim.setSimIndex(0);
        dualSim.SimSubscriptionDisplayName = "SIM 1";
        dualSim.town = null;
        dualSim.setSmsList(dualSim.createSmsList(2, true));
        dualSim.getSmsList()[0].setStatus(2);
        dualSim.getSmsList()[1].setStatus(5);
        ParkingHistoryDetailsAdapter adapter = new ParkingHistoryDetailsAdapter(dualSim);
        adapter.switchCollapse();
        ListView list = new ListView(Fixtures.app());

        // Row 7 is passed as convertView for the town row at position 2; with town null, the
        // reused view must show no image and an empty name rather than row 7's content.
        View town = adapter.getView(2, adapter.getView(7, null, list), list);
        assertNull(((ImageView) town.findViewById(R.id.imageView1)).getDrawable());
        assertEquals("", ((TextView) town.findViewById(R.id.textTownName)).getText().toString());
        // Row 9 reused for row 10 must end up with an empty status text and no SMS icon.
        View failed = adapter.getView(10, adapter.getView(9, null, list), list);
        assertEquals("", ((TextView) failed.findViewById(R.id.textViewStatus)).getText().toString());
        assertNull(((ImageView) failed.findViewById(R.id.imageSMS)).getDrawable());
    }

    @Test
    public void theAlarmsDetailsActionOpensTheDetailsAndDismissesTheAlarm() {
        // Alarm data for the started session's first SMS, registered as the only active alarm and
        // copied into an intent with the ALARM_DISPLAY_DETAILS action.
        AlarmInfo info = new AlarmInfo(AlarmType.PARKING_EXPIRATION, started.getId(), started.getSmsList()[0].getId());
        MySettings.saveListOfActiveAlarms(new ArrayList<>(Arrays.asList(info.getPendingIntentRequestId())));
        Intent detailsAction = new Intent(Fixtures.app(), ParkingHistoryDetailsActivity.class).setAction("ALARM_DISPLAY_DETAILS");
        info.saveToIntent(detailsAction);

        Activity details = Robolectric.buildActivity(ParkingHistoryDetailsActivity.class, detailsAction).setup().get();

        // The details of the alarm's session are shown: row 0 reads Scheduled.
        assertEquals(Fixtures.app().getString(R.string.Scheduled), text(details.findViewById(R.id.listDetails), 0, R.id.textMainStatus));
        Intent stop = shadowOf(Fixtures.app()).getNextStartedService();
        assertEquals(AlarmNotificationService.ACTION.STOP, stop.getAction());
        // Robolectric records started services without running them, so the test creates the
        // service and delivers the STOP intent itself; afterwards no alarm is listed as active.
        Robolectric.buildService(AlarmNotificationService.class, stop).create().get().onStartCommand(stop, 0, 1);
        assertTrue(MySettings.loadListOfActiveAlarms().isEmpty());
    }
}
