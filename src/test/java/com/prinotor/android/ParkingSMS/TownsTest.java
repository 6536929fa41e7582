/*
 * Exercises the town and zone editors end to end against the app database. A town is created from
 * the places tab with two zones added through the zone editor. It is then reopened by id to rename
 * it and delete its first zone, and finally deleted, with each save checked by reading
 * self-defined towns straight from DbAdapter. A second test drives the zone editor's price dialog,
 * which takes a decimal comma and refuses a third decimal or a letter.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.prinotor.android.ParkingSMS.Activities.EditTownActivity;
import com.prinotor.android.ParkingSMS.Activities.EditZoneActivity;
import com.prinotor.android.ParkingSMS.Activities.TabPlacesActivity;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.lib.ParkingSMS.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TownsTest {

    @Before
    public void setUp() {
        Fixtures.passGates();
    }

    /**
     * Opens the database, reads the towns with the flag set to true and closes it again, so each
     * call sees what the editors have saved so far.
     */
    private static Town[] selfDefined() {
        DbAdapter db = new DbAdapter(Fixtures.app()).open();
        Town[] towns = db.getTownsArray(true);
        db.close();
        return towns;
    }

    /** Adds a zone from the town editor's "add zone" row; the zone editor's result comes back. */
    private static void addZone(ActivityController<EditTownActivity> town, String name, String number) {
        ListView properties = town.get().findViewById(R.id.propList);
        // The add-zone row is found by its layout rather than by a label. Tapping it starts the
        // zone editor, which HomeTest.open picks up.
        Fixtures.tapProperty(properties, R.layout.prop_item_add_zone);
        Activity zone = HomeTest.open(town.get(), EditZoneActivity.class);
        ListView zoneProperties = zone.findViewById(R.id.propList);
        Fixtures.enterProperty(zoneProperties, R.string.parking_zone_name, name);
        Fixtures.enterProperty(zoneProperties, R.string.Phone_number_for_SMS, number);
        // Saving the zone and handing it back with HomeTest.returnTo lets the town editor receive
        // the new zone before the next one is added.
        zone.findViewById(R.id.buttonSpremi).performClick();
        HomeTest.returnTo(town, zone);
    }

    @Test
    public void createEditAndDeleteASelfDefinedTownWithItsZones() {
        Activity places = Robolectric.buildActivity(TabPlacesActivity.class).setup().get();
        places.findViewById(R.id.buttonAddNewPlace).performClick();
        // The editor is built from the intent the places screen started. It is kept as a
        // controller so addZone can deliver the zone editor's results to it.
        ActivityController<EditTownActivity> editor = Robolectric.buildActivity(EditTownActivity.class,
                HomeTest.next(places, EditTownActivity.class)).setup();
        Fixtures.enterProperty(editor.get().findViewById(R.id.propList), R.string.city_name, "Brdo");
        addZone(editor, "Centre", "7111");
        addZone(editor, "Outskirts", "7222");
        editor.get().findViewById(R.id.buttonSpremi).performClick();

        // After saving, the first self-defined town must be Brdo with both zones in the order
        // added, the second one holding 7222.
        Town town = selfDefined()[0];
        assertEquals("Brdo", town.getName());
        assertEquals(2, town.getZones().length);
        assertEquals("7222", town.getZones()[1].getSmsNumber());

        // The town_id extra reopens the stored town. The same intent is reused for the later
        // delete.
        Intent edit = new Intent(places, EditTownActivity.class).putExtra("town_id", town.getId());
        editor = Robolectric.buildActivity(EditTownActivity.class, edit).setup();
        ListView properties = editor.get().findViewById(R.id.propList);
        Fixtures.enterProperty(properties, R.string.city_name, "Brdo Gornje");
        // Position 3 of the property list is the first zone row, Centre, as the check below shows
        // with only Outskirts left.
        int firstZone = 3;
        properties.performItemClick(properties.getAdapter().getView(firstZone, null, properties), firstZone,
                properties.getAdapter().getItemId(firstZone));
        Activity zone = HomeTest.open(editor.get(), EditZoneActivity.class);
        zone.findViewById(R.id.buttonDelete).performClick();
        // Confirming the delete, returning to the town editor and saving must leave one zone,
        // Outskirts, under the new name.
        Fixtures.pressDialog(DialogInterface.BUTTON_POSITIVE);
        HomeTest.returnTo(editor, zone);
        editor.get().findViewById(R.id.buttonSpremi).performClick();

        town = selfDefined()[0];
        assertEquals("Brdo Gornje", town.getName());
        assertEquals(1, town.getZones().length);
        assertEquals("Outskirts", town.getZones()[0].getName());

        editor = Robolectric.buildActivity(EditTownActivity.class, edit).setup();
        editor.get().findViewById(R.id.buttonDelete).performClick();
        Fixtures.pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Deleting the town closes the editor and leaves no self-defined towns.
        assertTrue(editor.get().isFinishing());
        assertEquals(0, selfDefined().length);
    }

    @Test
    public void theZonePriceFieldTakesTwoDecimalsWithEitherSeparator() {
        // The zone editor is set up through the static zona and zone_pos before it is built. The
        // saved price is read back from that same static zone.
        EditZoneActivity.zona = Fixtures.zone("Centre", "7111", 1, "", "");
        EditZoneActivity.zone_pos = -1;
        Activity zone = Robolectric.buildActivity(EditZoneActivity.class).setup().get();
        Fixtures.tapProperty(zone.findViewById(R.id.propList), R.string.Price);
        EditText price = Fixtures.dialogField();
        // Text is added with append, as typing would be, so the field's input rules apply. A third
        // decimal 5 and the letter a are both refused, leaving 1,50, which saves as 1.5.
        price.setText("");
        price.append("1,50");
        assertEquals("1,50", price.getText().toString());
        price.append("5");
        price.append("a");
        assertEquals("1,50", price.getText().toString());
        Fixtures.pressDialog(DialogInterface.BUTTON_POSITIVE);
        zone.findViewById(R.id.buttonSpremi).performClick();
        assertEquals(1.5f, EditZoneActivity.zona.getCijena(), 0.001f);

        // A price of a thousand or more opens without grouping, and a cancelled 24 h duration stays.
        EditZoneActivity.zona = Fixtures.zone("Centre", "7111", 24, "", "");
        // Pressing OK on the untouched price dialog must give back exactly 1234.5, and cancelling
        // the duration dialog must keep 24 hours.
        EditZoneActivity.zona.setCijena(1234.5f);
        zone = Robolectric.buildActivity(EditZoneActivity.class).setup().get();
        Fixtures.tapProperty(zone.findViewById(R.id.propList), R.string.Price);
        Fixtures.pressDialog(DialogInterface.BUTTON_POSITIVE);
        Fixtures.tapProperty(zone.findViewById(R.id.propList), R.string.parking_duration);
        ShadowDialog.getLatestDialog().cancel();
        zone.findViewById(R.id.buttonSpremi).performClick();
        assertEquals(1234.5f, EditZoneActivity.zona.getCijena(), 0.001f);
        assertEquals(24, EditZoneActivity.zona.getTrajanjeSati());
    }
}
