/*
 * Checks the quick parking SMS widget under Robolectric, from configuration through to a tap.
 * Configuring a widget while Van, Kamenograd and Zone 2 are selected must finish with RESULT_OK
 * and show that vehicle, town and zone number on the widget. A tap must then open SendSmsActivity
 * filled with that saved choice, even after the current selection has changed.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Activities.ConfigureSendSmsWidgetActivity;
import com.prinotor.android.ParkingSMS.Activities.SendSmsActivity;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.lib.ParkingSMS.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Inflates the adapter's row at position with no view to recycle, then reads the text of the
     * child with viewId, which must be a TextView or the cast throws.
     */
    private static String row(ListView list, int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    @Test
    public void configureSavesTheChoiceAndTappingTheWidgetOpensSendSmsFilledIn() {
        Fixtures.passGates();
        Vehicle van = Fixtures.vehicle("Van", "ST 55-BB");
        Town town = Fixtures.town("Kamenograd", "uuid-k", 0,
                Fixtures.zone("Zone 1", "7001", 1, "", ""), Fixtures.zone("Zone 2", "7002", 2, "", ""));
        // Index 1 picks Zone 2, so the widget is later expected to show 7002 rather than 7001.
        Fixtures.select(van, town, town.getZones()[1]);
        AppWidgetManager widgets = AppWidgetManager.getInstance(Fixtures.app());
        // The Robolectric shadow registers a widget of this provider with the given layout and
        // returns its id, which the configure intent then carries.
        int widgetId = shadowOf(widgets).createWidget(QuickParkingSmsWidgetProvider.class, R.layout.quick_parking_widget);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(Fixtures.app(), ConfigureSendSmsWidgetActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity configuration = Robolectric.buildActivity(ConfigureSendSmsWidgetActivity.class, configure).setup().get();
        // A click on the send button stands for confirming the choice, which is expected to finish
        // the activity and fill the widget.
        configuration.findViewById(R.id.buttonSendSms).performClick();

        assertTrue(configuration.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("Van", ((TextView) widget.findViewById(R.id.widget_car_name)).getText().toString());
        assertEquals("Kamenograd", ((TextView) widget.findViewById(R.id.widget_place_name)).getText().toString());
        assertEquals("7002", ((TextView) widget.findViewById(R.id.widget_textSmsNumber)).getText().toString());

        // The current selection changes to another vehicle and Zone 1 before the tap, so the
        // checks below pass only if the widget uses its saved choice.
        Fixtures.select(Fixtures.vehicle("Other", "RI 1-A"), town, town.getZones()[0]);
        widget.findViewById(R.id.linearLayoutWidgetMain).performClick();
        // Takes the intent that the widget's click started, without launching it.
        Intent tapped = shadowOf(Fixtures.app()).getNextStartedActivity();
        assertEquals(SendSmsActivity.class.getName(), tapped.getComponent().getClassName());
        Activity send = Robolectric.buildActivity(SendSmsActivity.class, tapped).setup().get();
        ListView rows = send.findViewById(R.id.listViewSendSms);
        // Row 0 holds the vehicle name and row 2 the zone name, and both must match the saved
        // choice: Van and Zone 2, not Other and Zone 1.
        assertEquals("Van", row(rows, 0, R.id.textNazivVozila));
        assertEquals("Zone 2", row(rows, 2, R.id.textNaziv));
    }
}
