/*
 * Launches one screen of the app inside Robolectric and leaves a text dump and a PNG of it. System
 * properties pick the start screen and the web service address. The test then follows up to five
 * explicitly started screens and lets the main looper run for about three seconds. Finally it lays
 * the top screen out at 480 by 800 and walks its views for visible text.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: boots the app under Robolectric, opens the manifest's MAIN/LAUNCHER
 * activity (or the activity named by -Dstart.activity) and follows the screens it starts, then
 * prints the texts of the screen on top and saves its picture under target/. -Dweb.service.url
 * points the app's town web service setting at a running replacement service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A device always has an ANDROID_ID; Robolectric's starts empty.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // An empty or absent property leaves the stored web service setting untouched.
        String service = System.getProperty("web.service.url", "");
        if (!service.isEmpty()) {
            RuntimeEnvironment.getApplication().getSharedPreferences(MySettings.PREF_SETTINGS, 0).edit()
                    .putString(MySettings.VAL_WEB_SERVICE_URL, service).commit();
        }
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(BuildConfig.APPLICATION_ID);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            // The first launcher activity found in the app's own package is used. If none
            // resolves, get(0) throws.
            intent = main.setClassName(BuildConfig.APPLICATION_ID, found.get(0).activityInfo.name);
        } else {
            // A bare class name is taken to belong to the app's Activities package, so
            // MoreActivity becomes APPLICATION_ID + ".Activities.MoreActivity". A name containing
            // a dot is used as given.
            if (!name.contains(".")) name = BuildConfig.APPLICATION_ID + ".Activities." + name;
            intent = new Intent().setClassName(BuildConfig.APPLICATION_ID, name);
        }
        Activity activity = launch(intent);
        // At most five hops are followed, each to the activity the current one started. An
        // implicit intent without a component ends the chain, because launch needs a class name.
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            activity = launch(next);
        }
        // Gives the screen's background work (downloads, location) a few seconds to answer.
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of running queued main-thread work, with 100 ms sleeps in between,
            // come to about three seconds of wall time.
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // Exact 480 by 800 specs give the decor view a fixed size, so the bitmap of the same size
        // below is filled whatever the emulated display is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== Screen: " + activity.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file goes into target/ relative to the working directory. If that directory is
        // missing, FileOutputStream throws.
        File png = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: " + png.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws Exception {
        // The component's class is loaded by name and must extend Activity, otherwise asSubclass
        // throws ClassCastException. setup() then runs create, start and resume with the intent
        // attached.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone hides its whole subtree, so nothing under it is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Every TextView with non-empty text, buttons included, is printed with two spaces of
        // indent, in depth-first order of the view tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
