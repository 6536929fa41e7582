/*
 * Robolectric tests of the home screen: the first-run gates in their order (terms, permissions,
 * vehicle, ad consent), declining the terms, and the home buttons with the share and caption
 * links. The helpers model system navigation: next takes the next started intent that names a
 * component, open builds that screen, and returnTo pauses home, delivers the closed screen's
 * result and resumes it, so each gate's outcome reaches home as it would on a device.
 */
package com.prinotor.android.ParkingSMS;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Activities.CitiesActivity;
import com.prinotor.android.ParkingSMS.Activities.GdprConsentActivity;
import com.prinotor.android.ParkingSMS.Activities.MoreActivity;
import com.prinotor.android.ParkingSMS.Activities.ParkingHistoryActivity;
import com.prinotor.android.ParkingSMS.Activities.PermissionsActivity;
import com.prinotor.android.ParkingSMS.Activities.SendSmsActivity;
import com.prinotor.android.ParkingSMS.Activities.TabPlacesActivity;
import com.prinotor.android.ParkingSMS.Activities.TabVehiclesActivity;
import com.prinotor.android.ParkingSMS.Activities.TermsOfUseActivity;
import com.prinotor.android.ParkingSMS.Activities.YourVehicleActivity;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.lib.ParkingSMS.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Opens the next screen that the app started, as the system does. */
    static Activity open(Activity from, Class<? extends Activity> expected) {
        return Robolectric.buildActivity(expected, next(from, expected)).setup().get();
    }

    static Intent next(Activity from, Class<? extends Activity> expected) {
        // Intents without a component are skipped, so the loop ends at the first one naming a
        // screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next.getComponent() == null) next = shadowOf(from).getNextStartedActivity(); // system dialogs
        // Comparing class names gives a readable failure when home started a different screen.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The started screen closes with its result; home gets it and comes back to the front. */
    static void returnTo(ActivityController<? extends Activity> home, Activity closed) {
        // Pausing first means the result arrives while home is in the background, as it does when
        // a started screen closes.
        home.pause();
        shadowOf(home.get()).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        home.resume();
    }

    /**
     * Depth-first search for the first view whose text equals the string resource; contentEquals
     * also matches styled text.
     */
    static View withText(View view, int textId) {
        String text = view.getContext().getString(textId);
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), textId);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void firstRunGatesComeInOrderAndEachIsKept() {
        Fixtures.device();
        // SEND_SMS is denied so the permissions screen is one of the gates; the user is past the
        // free SMS count, so ads apply and the consent screen follows later.
        shadowOf(Fixtures.app()).denyPermissions(Manifest.permission.SEND_SMS);
        Fixtures.pastFreeSmsCount();
        ActivityController<MainHomeActivityFree> home = Robolectric.buildActivity(MainHomeActivityFree.class).setup();

        // Terms come first; ticking the box and pressing OK stores the acceptance before home gets
        // the result.
        Activity terms = open(home.get(), TermsOfUseActivity.class);
        ((CheckBox) terms.findViewById(R.id.checkBoxAgree)).setChecked(true);
        terms.findViewById(R.id.btnOK).performClick();
        assertTrue(MySettings.getTermsOfUseAccepted());
        returnTo(home, terms);

        ActivityController<PermissionsActivity> permissions = Robolectric.buildActivity(PermissionsActivity.class,
                next(home.get(), PermissionsActivity.class)).setup();
        // OK on the permissions screen asks the system; the grant below stands for the user's
        // answer.
        permissions.get().findViewById(R.id.btnOK).performClick();
        // The user allows what the system dialog asks, and the screen is in front again.
        shadowOf(Fixtures.app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The screen is resumed with the permissions now granted before its result goes back to
        // home.
        permissions.pause().resume();
        returnTo(home, permissions.get());

        // Vehicle entry follows; its OK stores the vehicle, read back through DbAdapter.
        Activity vehicle = open(home.get(), YourVehicleActivity.class);
        ((EditText) vehicle.findViewById(R.id.editTextVehicleName)).setText("Family car");
        ((EditText) vehicle.findViewById(R.id.editTextRegistrationPlate)).setText("ZG 1-A");
        vehicle.findViewById(R.id.btnOK).performClick();
        DbAdapter db = new DbAdapter(Fixtures.app()).open();
        assertEquals("Family car", db.getVehiclesArray()[0].getDescription());
        db.close();
        returnTo(home, vehicle);

        // The ad handler comes with the home screen's first full start; consent is asked at the next.
        home.pause().resume();
        Activity consent = open(home.get(), GdprConsentActivity.class);
        // Declining personalized ads stores 1 as the non-personalized ads preference.
        consent.findViewById(R.id.btn_eu_consent_no).performClick();
        assertEquals(1, CustomAdHandler.getShowNonPersonalizedAdsPrefs(Fixtures.app()));
        returnTo(home, consent);

        // All gates passed, home stays open.
        assertFalse(home.get().isFinishing());
    }

    @Test
    public void decliningTheTermsClosesTheApp() {
        Fixtures.device();
        ActivityController<MainHomeActivityFree> home = Robolectric.buildActivity(MainHomeActivityFree.class).setup();
        Activity terms = open(home.get(), TermsOfUseActivity.class);
        // OK without ticking checkBoxAgree must leave the terms screen open.
        terms.findViewById(R.id.btnOK).performClick();
        assertFalse(terms.isFinishing());
        // Closing it unaccepted, as back would, gives home a result on which home finishes.
        terms.finish();
        returnTo(home, terms);
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void homeButtonsOpenTheirScreensAndShareOffersTheAppLink() {
        Fixtures.passGates();
        Activity home = Robolectric.buildActivity(MainHomeActivityFree.class).setup().get();
        View root = home.getWindow().getDecorView();
        // Each pair is a button caption and the screen its click must start; buttons are found by
        // caption text, not id.
        Object[][] buttons = {
                {R.string.Start_parking, SendSmsActivity.class}, {R.string.Edit_vehicles, TabVehiclesActivity.class},
                {R.string.Edit_cities, TabPlacesActivity.class}, {R.string.Download_cities, CitiesActivity.class},
                {R.string.history, ParkingHistoryActivity.class}, {R.string.More, MoreActivity.class}};
        for (Object[] button : buttons) {
            withText(root, (Integer) button[0]).performClick();
            assertEquals(((Class<?>) button[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // The share button sends a chooser wrapping an ACTION_SEND whose text ends with the app's
        // store id.
        home.findViewById(R.id.home_btn_feature4).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + BuildConfig.APPLICATION_ID));

        // The caption opens an alert; its positive button starts a VIEW intent with an https URI,
        // and idle lets the main-looper work posted by the click run before the check.
        home.findViewById(R.id.textCaption).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        Intent site = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https", site.getData().getScheme());
    }
}
