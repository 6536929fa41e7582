/*
 * Drives the settings screen the way a user would, then checks what reached the settings
 * preferences file. Three properties are changed through their dialogs or the ringtone picker, and
 * the screen is paused before the stored values are read back.
 */
package com.prinotor.android.ParkingSMS;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ListView;

import com.prinotor.android.ParkingSMS.Activities.MoreActivity;
import com.prinotor.android.ParkingSMS.UI.NumberPicker;
import com.prinotor.android.lib.ParkingSMS.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void moreKeepsEachChangedSettingAndTheChosenRingtone() {
        Fixtures.passGates();
        // The notification permission, missing when the screen opens, is granted in the app's settings.
        shadowOf(Fixtures.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // setup() creates, starts and resumes the screen while the notification permission is
        // still denied.
        ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).setup();
        shadowOf(Fixtures.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Pausing and resuming after the grant makes the screen go through its resume step again,
        // now with the permission present.
        controller.pause().resume();
        Activity more = controller.get();
        ListView settings = more.findViewById(R.id.propList);

        Fixtures.tapProperty(settings, R.string.automatic_city_detection);
        // Picking the first item is what later shows up as the long 1 stored under automatic_city.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Fixtures.tapProperty(settings, R.string.Repeat_alarm_time);
        NumberPicker minutes = ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker1);
        // Asking for 45 must not stick: the picker stays at 20, and OK then stores that 20 as
        // repeat_alarm_time.
        minutes.setCurrent(45);
        assertEquals(20, minutes.getCurrent());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();

        Fixtures.tapProperty(settings, R.string.Alarm_sound);
        // Choosing the alarm sound must start the system ringtone picker for a result. Its intent
        // is kept so the result below can be matched to that request.
        Intent picker = shadowOf(more).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The result is delivered while the screen is paused, and then it is resumed and paused
        // again. This way any saving done on pause runs after the chosen tone has arrived.
        controller.pause();
        shadowOf(more).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        controller.resume().pause();

        SharedPreferences prefs = Fixtures.app().getSharedPreferences(MySettings.PREF_SETTINGS, Context.MODE_PRIVATE);
        assertEquals(1, prefs.getLong("automatic_city", 0));
        assertEquals(20, prefs.getInt("repeat_alarm_time", 0));
        assertEquals(tone.toString(), prefs.getString("alarm_sound", ""));
        // The tone must come back both as the raw string in preferences and as the same Uri
        // through MySettings.
        assertEquals(tone, MySettings.getRingtoneUri());
    }
}
