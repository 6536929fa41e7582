/*
 * Robolectric tests for two app-level flows: MigrationActivity returning the raw bytes of the
 * "_ParkingSms" database file as its result, and the home screen's rating prompt, which must stay
 * hidden at one launch and appear at the next, with its rate button opening the store listing.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.prinotor.android.lib.ParkingSMS.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void migrationReturnsTheDatabaseBytesToTheCaller() throws Exception {
        File database = Fixtures.app().getDatabasePath("_ParkingSms");
        database.getParentFile().mkdirs();
        // Arbitrary bytes rather than a real database, so the result must be the file's content
        // byte for byte.
        byte[] bytes = {1, 2, 3, 42};
        Files.write(database.toPath(), bytes);

        Activity migration = Robolectric.buildActivity(MigrationActivity.class).setup().get();

        assertTrue(migration.isFinishing());
        // Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1).
        assertEquals(1, shadowOf(migration).getResultCode());
        assertArrayEquals(bytes, shadowOf(migration).getResultIntent().getByteArrayExtra("database"));
    }

    @Test
    public void theRatingPromptComesAfterEnoughLaunchesAndDaysAndRateOpensTheStore() {
        Fixtures.passGates();
        SharedPreferences rater = Fixtures.app().getSharedPreferences("apprater", 0);
        // 40 days is 3,456,000,000 ms, above Integer.MAX_VALUE (2,147,483,647); the 40L keeps the
        // product in long arithmetic.
        long fortyDaysAgo = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000;
        rater.edit().putLong("launch_count", 28).putLong("date_firstlaunch", fortyDaysAgo).commit();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
        // Registers a handler for the market intent so the app finds something to open it with.
        shadowOf(Fixtures.app().getPackageManager()).addResolveInfoForIntent(market, new android.content.pm.ResolveInfo());

        Robolectric.buildActivity(MainHomeActivityFree.class).setup();
        // With 28 stored launches, this first launch must not show a dialog holding btnRate;
        // getLatestDialog may be null, hence the conditional.
        assertNull(ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.btnRate));

        // The second launch from the same stored counters is expected to show the prompt.
        Activity home = Robolectric.buildActivity(MainHomeActivityFree.class).setup().get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.btnRate).performClick();
        // Pressing rate sets dontshowagain in the apprater preferences, and the activity started
        // next views the market URI.
        assertTrue(rater.getBoolean("dontshowagain", false));
        assertEquals(market.getData(), shadowOf(home).getNextStartedActivity().getData());
    }
}
