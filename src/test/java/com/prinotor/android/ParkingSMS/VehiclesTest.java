/*
 * Tests the vehicle editor reached from the vehicles tab, checking results through DbAdapter
 * rather than through the screens. One test adds a favorite vehicle, renames it, turns the screen
 * with and without toggling the star, and deletes it. The other checks that a duplicate plate or
 * name keeps the editor open with a toast until same names are allowed. The vehicles tab is built
 * fresh before each test and launches every new editor.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.prinotor.android.ParkingSMS.Activities.EditVehicleActivity2;
import com.prinotor.android.ParkingSMS.Activities.TabVehiclesActivity;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.lib.ParkingSMS.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VehiclesTest {
    /**
     * The vehicles tab, rebuilt in setUp for every test; its add button starts each new editor.
     */
    private Activity list;

    @Before
    public void setUp() {
        Fixtures.passGates();
        list = Robolectric.buildActivity(TabVehiclesActivity.class).setup().get();
    }

    /**
     * Opens the database for one read and closes it, returning the vehicles in the order
     * getVehiclesArray gives.
     */
    private static Vehicle[] stored() {
        DbAdapter db = new DbAdapter(Fixtures.app()).open();
        Vehicle[] vehicles = db.getVehiclesArray();
        db.close();
        return vehicles;
    }

    /**
     * Opens an editor from the add button and fills in name and plate without saving, so each test
     * chooses whether and how to save.
     */
    private Activity addVehicle(String name, String plate) {
        list.findViewById(R.id.buttonAddNewVehicle).performClick();
        Activity editor = HomeTest.open(list, EditVehicleActivity2.class);
        ((EditText) editor.findViewById(R.id.editTextVehicleName)).setText(name);
        ((EditText) editor.findViewById(R.id.editTextRegistrationPlate)).setText(plate);
        return editor;
    }

    @Test
    public void addEditFavouriteAndDeleteAVehicle() {
        Activity editor = addVehicle("Van", "ST 55-BB");
        editor.findViewById(R.id.imageFavorite).performClick();
        editor.findViewById(R.id.btnOK).performClick();
        // A successful save closes the editor. The new vehicle is the second one stored, and the
        // first must not be a favorite.
        assertTrue(editor.isFinishing());
        Vehicle van = stored()[1];
        // Spaces are removed before comparing, so the check holds whether or not the stored plate
        // keeps the space in ST 55-BB.
        assertEquals("ST55-BB", van.getRegistration().replace(" ", ""));
        assertTrue(van.getFavorite());
        assertFalse(stored()[0].getFavorite());

        // The vehicle_id extra reopens the stored van. This intent is reused for the rename, both
        // turns and the delete.
        Intent edit = new Intent(list, EditVehicleActivity2.class).putExtra("vehicle_id", van.getId());
        editor = Robolectric.buildActivity(EditVehicleActivity2.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.editTextVehicleName)).setText("Work van");
        editor.findViewById(R.id.btnOK).performClick();
        assertEquals("Work van", stored()[1].getDescription());

        // Turning the screen keeps the favorite as it is, or as the star was toggled.
        ActivityController<EditVehicleActivity2> turned = Robolectric.buildActivity(EditVehicleActivity2.class, edit).setup();
        // Recreating without touching the star and then saving must keep the van a favorite.
        turned.recreate();
        turned.get().findViewById(R.id.btnOK).performClick();
        assertTrue(stored()[1].getFavorite());
        turned = Robolectric.buildActivity(EditVehicleActivity2.class, edit).setup();
        // A star tap made before the turn must survive recreation, so this save clears the
        // favorite.
        turned.get().findViewById(R.id.imageFavorite).performClick();
        turned.recreate();
        turned.get().findViewById(R.id.btnOK).performClick();
        assertFalse(stored()[1].getFavorite());

        editor = Robolectric.buildActivity(EditVehicleActivity2.class, edit).setup().get();
        editor.findViewById(R.id.imageDelete).performClick();
        Fixtures.pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Only the vehicle stored before the test remains.
        assertEquals(1, stored().length);
    }

    @Test
    public void aDuplicatePlateIsRefusedAndADuplicateNameUnlessAllowed() {
        // ZG 123-AB must already belong to a stored vehicle. Saving keeps the editor open and
        // shows the duplicate plate toast.
        Activity editor = addVehicle("Other car", "ZG 123-AB");
        editor.findViewById(R.id.btnOK).performClick();
        assertFalse(editor.isFinishing());
        assertEquals(Fixtures.app().getString(R.string.vehicle_with_such_registration_plate_allready_exists), ShadowToast.getTextOfLatestToast());

        ((EditText) editor.findViewById(R.id.editTextVehicleName)).setText("My car");
        ((EditText) editor.findViewById(R.id.editTextRegistrationPlate)).setText("RI 9-C");
        // With a new plate the name My car is refused instead, again leaving the editor open.
        editor.findViewById(R.id.btnOK).performClick();
        assertFalse(editor.isFinishing());
        assertEquals(Fixtures.app().getString(R.string.vehicle_with_such_name_allready_exists), ShadowToast.getTextOfLatestToast());

        ((CheckBox) editor.findViewById(R.id.checkBoxSameNames)).setChecked(true);
        // After the box is ticked, a fresh editor with the same name and plate saves and closes,
        // giving two stored vehicles.
        editor = addVehicle("My car", "RI 9-C");
        editor.findViewById(R.id.btnOK).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(2, stored().length);
    }
}
