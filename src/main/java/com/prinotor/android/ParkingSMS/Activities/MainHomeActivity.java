/*
 * Drives the app's home screen: it gates entry behind terms, permissions, GDPR and vehicle setup
 * screens, then shows the active parking count, the ads, the consent form and a daily town sync.
 * onResume is the hub. It checks each gate in turn, and any gate that launches a screen returns at
 * once, so the rest runs only on a later resume once every gate passes. After the gates it starts
 * a repeating Handler task that refreshes active parkings from DbAdapter. Purchase query results
 * and rewarded-ad callbacks feed back into updateAdsVisibility, which swaps the shared adHandler
 * and toggles the ad view and subscribe button.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.prinotor.android.ParkingSMS.Billing.BillingHelper;
import com.prinotor.android.ParkingSMS.Billing.IQueryPurchaseResponse;
import com.prinotor.android.ParkingSMS.CustomAdEventHandler;
import com.prinotor.android.ParkingSMS.CustomAdHandler;
import com.prinotor.android.ParkingSMS.CustomPermisionChecker;
import com.prinotor.android.ParkingSMS.Database.CurrentParkingSettings;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.ParkingSMS.Logger;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.SyncTownsReceiver;
import com.prinotor.android.ParkingSMS.UI.AppRater;
import com.prinotor.android.ParkingSMS.UI.MyLocation;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainHomeActivity extends Activity implements CustomAdEventHandler, IQueryPurchaseResponse {
    public static boolean isProVersion = false;


    /**
     * Refilled on each run of mUpdateTimeTask from DbAdapter, and only its length is shown on
     * screen.
     */
    ParkingSession active_parkings[];
    CurrentParkingSettings currentParkingSettings = new CurrentParkingSettings();

    private LinearLayout adLayout = null;
    protected Button buttonSubscribe;
    private ConsentInformation consentInformation;

    protected Handler mHandler = new Handler();
    /**
     * Defaults to true; when false, onResume never posts mUpdateTimeTask, so the count is not
     * refreshed.
     */
    protected boolean isMigrationDone = true;
    protected boolean vehiclesInit = false;
    protected boolean townInit = false;
    protected boolean citiesSynced = false;
    protected String TAG = "ParkingSMS:MainHome";
    /**
     * Null until prepareAds runs. updateAdsVisibility may replace it with a new instance, and
     * onResume returns early from it when it is null.
     */
    protected CustomAdHandler adHandler = null;


    /**
     * Opens the database, checks started parkings, sets their alarms, then reads the active
     * sessions and shows their count, hiding the label at zero. Exceptions are swallowed, and the
     * repost sits after the try, so the task still reschedules itself every 5000 ms until onPause
     * or onResume removes it.
     */
    protected Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            Log.i("MainHomeRunnalbe", "Updating active parkings");
            try {
                DbAdapter dbAdapter = new DbAdapter(MainHomeActivity.this);
                dbAdapter.open();
                dbAdapter.CheckStartedParkings(MainHomeActivity.this);
                dbAdapter.SetAlarmsForStartedParkings(MainHomeActivity.this);
                active_parkings = dbAdapter.getInfoParkingSessions();
                dbAdapter.close();
                TextView tw = (TextView) findViewById(R.id.txtCount);
                // A null result counts as zero, so the label is hidden rather than the task
                // failing.
                int activeCount = active_parkings != null ? active_parkings.length : 0;
                tw.setText(String.format("%d", activeCount));
                if (activeCount == 0)
                    tw.setVisibility(View.INVISIBLE);
                else
                    tw.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }

            mHandler.postDelayed(this, 5000);
        }
    };

    protected void OnLoadAdd(LinearLayout adLayout) {
    }

    /**
     * Reads the consent object assigned in consentManagementChecking, so it is only meaningful
     * after that method has run.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout picks it up.
        MySettings.setTheme(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        buttonSubscribe = (Button) findViewById(R.id.buttonSubscribeToApp);
        buttonSubscribe.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(MainHomeActivity.this, SubscriptionActivity.class);
                        // The string resource id is reused as the request code. onActivityResult
                        // has no branch for this id, so nothing happens when this screen returns.
                        MainHomeActivity.this.startActivityForResult(i, R.string.subscriptions);
                    }
                }
        );

        TextView captionTv = findViewById(R.id.textCaption);
        captionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button is handled. The negative button reaches no case
                        // and just closes the dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The target URL comes from a string resource, not from code.
                                String url = (String) getResources().getText(R.string.prinotor_com);
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(MainHomeActivity.this)
                        .setMessage(R.string.do_you_want_to_visit_prinotor_com_on_the_web_)
                        .setPositiveButton(getText(R.string.yes), dialogClickListener)
                        .setNegativeButton(getText(R.string.no), dialogClickListener).show();
            }
        });

        Button btnShareOldApproach = findViewById(R.id.home_btn_feature4);
        // Only applied when the layout holds this button; a layout without it skips the icon
        // change.
        if (btnShareOldApproach != null)
            btnShareOldApproach.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.button_dash_share_old), null, null);

        AppRater.app_launched(this);
        MySettings.setConfirmationSmsTimeoutToOne();  // by default set confirmation sms timeout to 1s
    }

    /**
     * Runs on every resume that passes the gates. It asks for a consent update and also tries ads
     * at once with consent saved from earlier.
     */
    private void consentManagementChecking() {


        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this)
                .addTestDeviceHashedId("AAE0C21CF2C17376040598239E7CCE9A")
                .build();

        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // On success it shows the form if one is needed, then clears the guard flag so the second
        // initializeMobileAdsSdk call runs prepareAds again with the updated consent. It runs this
        // even when the form reported an error. The options menu is rebuilt only when privacy
        // options are required.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // The consent information state was updated.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
                        if (formError != null) {
                            // Consent gathering failed.
                            Log.w(TAG, String.format("%s: %s",
                                    formError.getErrorCode(),
                                    formError.getMessage()));
                        }
                        isMobileAdsInitializeCalled.set(false);
                        initializeMobileAdsSdk();
                        if (isPrivacyOptionsRequired())
                            invalidateOptionsMenu();
                    });
                },
                formError -> {
                    // Consent gathering failed.
                    Log.w(TAG, String.format("%s: %s",
                            formError.getErrorCode(),
                            formError.getMessage()));
                });

        // Attempts to load ads using consent obtained in the previous session.
        initializeMobileAdsSdk();
    }

    private void updateSettingNewInfo() {
        TextView tw = findViewById(R.id.txtCountNewSetting);
        tw.setVisibility(View.INVISIBLE);
        if (MySettings.haveNewSettingToSee()) {
            // The "new setting" text is set only when the settings id is above 1 or subscriptions
            // can be shown; otherwise the label keeps its layout text.
            if (MySettings.ID_OF_NEW_SETTINGS > 1 || MySettings.canDisplaySubscription()) {
                tw.setText(R.string.new_setting);
            }
            if (MySettings.haveNewSettingToSee())
                tw.setVisibility(View.VISIBLE);
            else
                tw.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Guards prepareAds. getAndSet makes only the first call after each reset go through, and the
     * consent callback resets it to false.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    private void initializeMobileAdsSdk() {


        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        prepareAds();


    }

    private void prepareAds() {
        // Always builds a new handler through the overridable factory, so a subclass that returns
        // null here gets no ads.
        adHandler = getActivityAddHandler();
        if (adHandler != null) {
            adHandler.onStartApp(this);

            // The handler is started even when ads may not be shown, but it is bound to the ad
            // view only when they may be.
            if (MySettings.canShowAdds(this))
                adHandler.setLayout(this, (LinearLayout) findViewById(R.id.adView), true);
        }
    }


    /**
     * A new BillingHelper per call. Results come back through onQueryPurchaseSucess or
     * onQueryPurchaseError on this activity.
     */
    private void QueryPurchases() {
        BillingHelper billing = new BillingHelper();
        billing.QueryPurchases(this, this);
    }

    private void updateAdsVisibility() {
        updateAdsVisibility(false);
    }

    /**
     * When ads are not allowed it hides the view, and if the handler still had ads it clears them
     * and replaces it with a plain CustomAdHandler. When ads are allowed it shows the view, and if
     * the handler's ads were removed it gets a new one from the factory and binds it. The
     * subscribe button shows only when ads can be shown and displayButtonSubscribe(inResume)
     * agrees. Does nothing while adHandler is null.
     */
    private void updateAdsVisibility(boolean inResume) {
        if (adHandler == null)
            return;
        if (!MySettings.canShowAdds(this)) {
            findViewById(R.id.adView).setVisibility(View.GONE);
            if (!adHandler.getAdsAreRemoved()) {
                adHandler.clearAdds();
                adHandler = new CustomAdHandler();
            }
        } else if (MySettings.canShowAdds(this)) {
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
            if (adHandler.getAdsAreRemoved()) {
                adHandler = getActivityAddHandler();
                adHandler.setLayout(this, (LinearLayout) findViewById(R.id.adView), true);
            }
        }
        if (MySettings.canShowAdds(this) && MySettings.displayButtonSubscribe(inResume))
            buttonSubscribe.setVisibility(View.VISIBLE);
        else
            buttonSubscribe.setVisibility(View.GONE);

        if (adHandler != null) {
            // Reached by every path that passes the null check at the top, so an ad load is
            // requested even right after a handler was replaced.
            adHandler.loadAd();
        }
    }

    /**
     * Factory used by both prepareAds and updateAdsVisibility. Overriding it changes the ad
     * handler in both places.
     */
    protected CustomAdHandler getActivityAddHandler() {
        return new CustomAdHandler();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The purchase query is async, and the ads are updated again when it answers. The call
        // below uses the current settings.
        QueryPurchases();
        updateAdsVisibility(true);

        // The gates run in a fixed order: terms, SMS or other permissions, exact-alarm notice,
        // GDPR, then vehicles. Each launching gate returns, and onActivityResult finishes the
        // activity if the screen is cancelled.
        if (!MySettings.getTermsOfUseAccepted()) {
            Intent i = new Intent(this, TermsOfUseActivity.class);
            startActivityForResult(i, R.string.terms_of_usage);
            return;
        }

        if (!CustomPermisionChecker.isSendSmsPermisionGranted(this) || (MySettings.CanTodayAskForUngrantedPermissions() && CustomPermisionChecker.haveUngrantedPermissionsForWhichICanAsk(this))) {
            // The day is recorded before the permissions screen opens, so optional permissions are
            // asked at most once per day. A missing SMS permission still forces the screen on
            // every resume.
            MySettings.SetTodayAskedForUngrantedPermissions();
            Intent i = new Intent(this, PermissionsActivity.class);
            startActivityForResult(i, R.string.permissions);
            return;
        }

        // Only shows a notice and does not return, so the rest of onResume still runs.
        if (!MySettings.canScheduleExactAlarms() && MySettings.CanTodayAskForAlarmUngrantedPermissions()) {
            MySettings.displayAlarmPermissionNotGranted(this);
            MySettings.SetTodayAskedForAlarmUngrantedPermissions();
        }

        // A stored preference of -1 sends the user to the GDPR screen. It is skipped when there is
        // no handler or its ads are removed.
        if (adHandler != null && !adHandler.getAdsAreRemoved() && CustomAdHandler.getShowNonPersonalizedAdsPrefs(this) == -1) { // need to update gdpr status
            Intent i = new Intent(this, GdprConsentActivity.class);
            startActivityForResult(i, R.string.GDPR);
            return;
        }

        if (!AtLeastOneVehicleExists()) {
            Intent i = new Intent(this, YourVehicleActivity.class);
            startActivityForResult(i, R.string.Edit_vehicles);
            return;
        }

        showWhatsNew();
        consentManagementChecking();
        // Removed before posting so that repeated resumes never leave two copies of the task
        // running.
        mHandler.removeCallbacks(mUpdateTimeTask);
        if (isMigrationDone)
            mHandler.postDelayed(mUpdateTimeTask, 100);

        if (CustomPermisionChecker.isAccessFineLocationGranted(this)) {
            MyLocation.Log("mainHomeActivity: isAccessFineLocationGranted GRANTED");
            // A quick location check that runs only when fine location is granted, passing 15 to
            // MyLocation.
            MyLocation.checkLastKnowLocationFast(this, 15);
        } else
            MyLocation.Log("mainHomeActivity: isAccessFineLocationGranted NOT GRANTED");


        syncCities();
        updateSettingNewInfo();
    }

    protected boolean needToDisplayGDPRConsent() {
        return CustomAdHandler.getShowNonPersonalizedAdsPrefs(this) == -1;
    }

    /**
     * Request codes are string resource ids. Cancelling terms, vehicles, permissions or GDPR
     * closes the home screen, and so does the GDPR stop result from the GDPR or More screens.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == R.string.More) {
            if (resultCode == GdprConsentActivity.RESULT_GDPR_STOP_USING_APP)
                finish();
        } else if (requestCode == R.string.GDPR) {
            if (resultCode == RESULT_CANCELED || resultCode == GdprConsentActivity.RESULT_GDPR_STOP_USING_APP)
                finish();
        } else if (requestCode == R.string.terms_of_usage) {
            if (resultCode == RESULT_CANCELED)
                finish();
        } else if (requestCode == R.string.Edit_vehicles) {
            if (resultCode == RESULT_CANCELED)
                finish();
        } else if (requestCode == R.string.permissions) {
            if (resultCode == RESULT_CANCELED)
                finish();
        }
    }

    /**
     * Runs once per activity instance because of citiesSynced. Settings are written with commit,
     * so they are saved before any broadcast. A broadcast to SyncTownsReceiver is sent at most
     * once per 24 hours, measured from the stored last-update time.
     */
    public void syncCities() {
        if (citiesSynced)
            return;
        citiesSynced = true;
        final String name = "Settings";
        boolean notifyUser = false;
        SharedPreferences prefs = getSharedPreferences(name, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("automatic_city_invoked", false);

        // A missing update type is stored as 2 and then sent as the townSyncType extra.
        long cityUpdateTypeFromSettings = prefs.getLong("automatic_cities_update", -1);
        if (cityUpdateTypeFromSettings == -1) {
            cityUpdateTypeFromSettings = 2;
            editor.putLong("automatic_cities_update", cityUpdateTypeFromSettings);
        }
        long citiesUpdateType = cityUpdateTypeFromSettings;
        Log.i("ParkingSMSScheduler", String.format("Automatic cities update: %d", citiesUpdateType));
        Long now = System.currentTimeMillis();
        Long lastTimeUpdate = prefs.getLong("last_time_cities_update", 0);
        // On first run there is no stored time, so it becomes now minus 90,000,000 ms (25 hours).
        // The target is then 25 h minus 24 h, one hour in the past, so diff is -3,600,000 and the
        // sync fires at once.
        if (lastTimeUpdate == 0)
            lastTimeUpdate = now - 1000000 * 90;
        Long targetTime = lastTimeUpdate + 1000 * 60 * 60 * 24;
        long diff = targetTime - now;
        Log.i("ParkingSMSScheduler", String.format("Date last cities update: %s\nDate now:%s\nTarget time:%s", Logger.DateString(lastTimeUpdate), Logger.DateString(now), Logger.DateString(targetTime)));
        Log.i("ParkingSMSScheduler", String.format("Time left to update cities: %s", Logger.TimeSpan(diff)));
        if (diff <= 0) {
            notifyUser = true;
            // The time is recorded only when a sync is due, so the 24-hour window counts from the
            // last broadcast.
            editor.putLong("last_time_cities_update", now);
        }
        editor.commit();

        if (notifyUser) {
            Intent intent = new Intent(this, SyncTownsReceiver.class);
            intent.putExtra("townSyncType", citiesUpdateType);
            this.sendBroadcast(intent);
        }
    }

    public void onPause() {
        super.onPause();

        // Stops the repeating refresh while the screen is not in the foreground. onResume posts it
        // again.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * Runs once per instance through vehiclesInit. With no vehicles it opens the editor in
     * first-time mode with vehicle id 0.
     */
    private void initVehicle() {
        if (vehiclesInit)
            return;
        vehiclesInit = true;
        boolean atLeastOneVehicleExists = AtLeastOneVehicleExists();
        if (!atLeastOneVehicleExists) {
            Intent i = new Intent(this, EditVehicleActivity.class);
            i.putExtra("vehicle_id", 0L);
            i.putExtra("first_time_init", true);
            this.startActivity(i);
        }
    }

    /**
     * The new code is written before the comparison, so the dialog shows only once per upgrade. On
     * a fresh install the default equals 6003000, so current is not lower and nothing shows. A
     * stored value below 6003000 shows the dialog and returns true.
     */
    public boolean showWhatsNew() {
        int whats_new = R.string.whats_new_6_3;
        int whats_new_code = 6003000;
        final String prefsName = "Settings";
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        int current = prefs.getInt("whats_new_id", whats_new_code);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("whats_new_id", whats_new_code);
        editor.commit();

        if (current < whats_new_code) {
            int dialogTheme = MySettings.alertDialogTheme(this);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, dialogTheme);
            alertDialog.setTitle(R.string.whats_new_title).setMessage(getText(whats_new)).setCancelable(true).setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
            return true;
        }
        return false;
    }


    public void showRewardInfo() {
        int dialogTheme = MySettings.alertDialogTheme(this);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, dialogTheme);
        alertDialog.setTitle(R.string.days_without_ads).setMessage(getText(R.string.reward_info)).setCancelable(true).setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Opens and closes its own DbAdapter on each call. The result is true only when the vehicle
     * array is non-empty.
     */
    private boolean AtLeastOneVehicleExists() {
        boolean atLeastOneVehicleExists = true;
        DbAdapter dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        Vehicle vehicles[] = dbAdapter.getVehiclesArray();
        dbAdapter.close();
        atLeastOneVehicleExists = vehicles.length > 0;
        return atLeastOneVehicleExists;
    }

    /**
     * Same pattern as the vehicle check, reading towns with false passed to getTownsArray.
     */
    private boolean AtLeastOneTownExists() {
        boolean atLeastOneTownExists = true;
        DbAdapter dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        Town towns[] = dbAdapter.getTownsArray(false);
        dbAdapter.close();
        atLeastOneTownExists = towns.length > 0;
        return atLeastOneTownExists;
    }

    public void onClickStartParking(View view) {
        boolean isDualSim = MySettings.isDualSimPhone();
        startSendSmsActivity();
    }

    private void startSendSmsActivity() {
        Intent i = new Intent(this, SendSmsActivity.class);
        this.startActivity(i);
    }

    public void onClickEditVehicles(View view) {
        Intent i = new Intent(this, TabVehiclesActivity.class);
        this.startActivity(i);
    }

    public void onClickEditCities(View view) {
        Intent i = new Intent(this, TabPlacesActivity.class);
        this.startActivity(i);
    }

    public void onClickDownloadCities(View view) {
        Intent i = new Intent(this, CitiesActivity.class);
        this.startActivity(i);
    }

    /**
     * Opened for a result, so the More screen can close the app with the GDPR stop result.
     */
    public void onClickUploadCities(View view) {
        Intent i = new Intent(this, MoreActivity.class);
        this.startActivityForResult(i, R.string.More);
    }

    public void onClickHistory(View view) {
        Intent i = new Intent(this, ParkingHistoryActivity.class);
        this.startActivity(i);
    }

    /**
     * Shares a fixed store link as plain text through the system chooser.
     */
    public void onClickShare(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Parking_SMS_Scheduler));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.prinotor.android.ParkingSMS");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    public void onRewardedVideoAdLoaded() {
        updateAdsVisibility();
    }

    @Override
    public void onRewarded(String type, int price) {
        // Any reward grants 30 ad-free days, whatever the type and price. It also clears the flag
        // that records whether the no-ads info was shown.
        MySettings.setDaysWithoutAds(30);
        MySettings.setNoAdsInfoDisplayed(false);
    }


    @Override
    public void onQueryPurchaseSucess(List<Purchase> list) {
        // With two or more purchases, the subscription screen opens only while
        // SubscriptionActivity.DuplicateSubscriptionsShow is 0. A null or short list skips
        // straight to the ad update.
        if (list != null && list.size() > 1) {  // more than one subscription found: show the subscription screen
            if (SubscriptionActivity.DuplicateSubscriptionsShow == 0) {
                Intent i = new Intent(MainHomeActivity.this, SubscriptionActivity.class);
                startActivity(i);
            }
        }
        updateAdsVisibility();
    }

    /**
     * Errors are ignored, so the ads keep the state set by the last update.
     */
    @Override
    public void onQueryPurchaseError(int responseCode, String debugMessage) {
    }

}
