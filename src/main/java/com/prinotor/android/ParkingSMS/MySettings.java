/*
 * Static helpers that read and write the app's persisted preferences, mostly in the "Settings"
 * SharedPreferences file, with the active alarm ids kept in "Alarms", reached through
 * ParkingSMSApplication.getContext(). Most accessors return a fixed fallback when that context is
 * null and a stored default when the key is absent. Ad and subscription gating combines ad
 * consent, the stored subscription state, the sent-SMS count and a stored ad-free end time. The
 * black-theme flag and the SIM list are cached in static fields that other methods read, so a
 * forced IsBlackTheme reread and a call to isDualSimPhone must come first for those caches to hold
 * real values. The dialog and theme helpers pick dark or light styles from the cached theme flag.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.core.content.ContextCompat;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.prinotor.android.ParkingSMS.Database.SimInfo;
import com.prinotor.android.lib.ParkingSMS.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

public class MySettings {
    /**
     * Version number of the newest settings the user is meant to see; haveNewSettingToSee compares
     * the stored VAL_ID_OF_NEW_SETTINGS_SEEN against it.
     */
    public static final Integer ID_OF_NEW_SETTINGS = 1;
    /**
     * Refers to the same Integer object as ID_OF_NEW_SETTINGS, so the reference comparison in
     * haveNewSettingToSee is true while these two stay tied together.
     */
    public static final Integer ID_SETTINGS_SUBSCRIPTION = ID_OF_NEW_SETTINGS;

    /**
     * Preference keys. Each key must be read with the same type it is written with (long, int,
     * boolean or String), because SharedPreferences throws ClassCastException on a type mismatch.
     * Several on/off flags below are stored as long 0/1 rather than as boolean.
     */
    public static final String VAL_FIRST_TIME_START = "first_time_start";
    public static final String VAL_SHOW_NONPERSONALIZED_ADS = "show_nonpersonalized_ads";
    public static final String VAL_BLACK_THEME = "black_theme_long";
    public static final String VAL_AUTOMATIC_CITY = "automatic_city";
    public static final String VAL_AUTOMATIC_CITY_INVOKED = "automatic_city_invoked";
    public static final String VAL_AUTOMATIC_CITIES_UPDATE = "automatic_cities_update";
    public static final String VAL_REPEAT_MISSED_ALARM = "repeat_missed_alarm";
    public static final String VAL_BONUS_PARKING_TIME = "bonus_parking_time";
    public static final String VAL_CONFIRMATION_SMS_CHECK = "confirmation_sms_check";
    public static final String VAL_CONFIRMATION_SMS_TIMEOUT = "confirmation_sms_timeout";
    public static final String VAL_CONFIRMATION_SMS_TIMEOUT_SET_TO_ONE  = "conf_sms_timeout_set_to_ome";
    public static final String VAL_CONFIRMATION_SMS_AUTO_ADJUST_TIME  = "confirmation_sms_adjust_time";
    public static final String VAL_CONFIRMATION_SMS_AUTO_ADJUST_MAX_MINUTES  = "confirmation_sms_adjust_minutes";
    public static final String VAL_BONUS_PARKING_TIME_USE_CUSTOM_VALUE = "bonus_parking_time_use_custom_value";
    public static final String VAL_BONUS_PARKING_TIME_CUSTOM_VALUE = "bonus_parking_time_custom_value";
    public static final String VAL_SMS_SENT_COUNT = "sms_sent_count";
    public static final String VAL_NO_ADS_UNTIL_DATE = "no_ads_until_date";
    public static final String VAL_NO_ADS_START_DATE = "no_ads_start_date";
    public static final String VAL_ALARM_SOUND = "alarm_sound";
    public static final String VAL_WHATS_NEW_ID = "whats_new_id";
    public static final String VAL_NO_ADS_INFO_DISPLAYED = "no_ads_info_displayed";
    public static final String VAL_REPEAT_ALARM_TIME = "repeat_alarm_time";
    public static final String VAL_USUAL_PARKING_DETECTION = "usual_parking_detection";
    public static final String VAL_TERMS_OF_USE_ACCEPTED = "terms_of_use_accepted";
    public static final String VAL_LAST_TIME_CITIES_UPDATE = "last_time_cities_update";
    public static final String VAL_LAST_TIME_SENDSMS_ACTIVITY = "LAST_TIME_SENDSMS_ACTIVITY";
    public static final String VAL_DONT_SHOW_PERMISION_INFO_AGAIN = "VAL_DONT_SHOW_PERMISION_INFO_AGAIN";
    public static final String VAL_LAST_DATE_ASKED_FOR_PERMISSIONS = "last_time_asked_for_permissions";
    public static final String VAL_LAST_DATE_ASKED_FOR_ALARM_PERMISSIONS = "last_time_asked_for_alarm_permissions";
    public static final String VAL_USUAL_PARKING_DETECTION_VEHICLE = "usual_parking_detection_vehicle";
    public static final String VAL_USUAL_PARKING_DETECTION_DURATION = "usual_parking_detection_duration";
    public static final String VAL_NOTIFICATIONS = "notifications";
    public static final String VAL_SUBSCRIPTION_STATE = "Subsription_state";
    public static final String VAL_LIST_OF_ACTIVE_ALARMS = "VAL_LIST_OF_ACTIVE_ALARMS";
    public static final String VAL_WEB_SERVICE_URL = "web_service_url";
    /**
     * Name of the SharedPreferences file that holds nearly every key above.
     */
    public static final String PREF_SETTINGS = "Settings";
    /**
     * Separate SharedPreferences file used only for the comma-separated list of active alarm ids.
     */
    public static final String PREF_ALARMS = "Alarms";
    public static final String VAL_CONFIRMATION_OF_SENDING_SMS = "confirmation_of_sending_sms";
    public static final String VAL_SUBSCRIPTION_BUTTON_MULTIPLIER = "VAL_SUBSCRIPTION_BUTTON_MULTIPLIER";
    public static final String VAL_SUBSCRIPTION_BUTTON_CURRENT_VALUE= "VAL_SUBSCRIPTION_BUTTON_CURRENT_VALUE";
    public static final String VAL_ID_OF_NEW_SETTINGS_SEEN = "VAL_ID_OF_NEW_SETTINGS_SEEN";

    public static final String VAL_ALLOW_DUPLICATE_VEHICLE_NAMES = "allow_duplicate_vehicle_names";
    public static final String VAL_SEND_LOCATION_LOG = "VAL_SEND_LOCATION_LOG";

    public static final String DEVICE_ID_GORAN_S21= "864d41662017b1fc";
    public static final String DEVICE_ID_GORAN_S9 = "32dd327152aff62a";
    public static final String DEVICE_ID_ROBERT_FREUND = "c99683d96d0fb0d3";

    /**
     * Cached result of the last forced theme read. It starts false and changes only when
     * IsBlackTheme runs with bForceReread true, so every non-forced reader sees the light theme
     * until that first forced read.
     */
    public static boolean bCachedBlackTheme = false;

    /**
     * Reads storage only when bForceReread is true; otherwise it returns the cached flag. Any
     * nonzero stored long counts as black, so stored 2 gives true, and an absent key gives 0,
     * which is false.
     */
    public static boolean IsBlackTheme(Context context, boolean bForceReread){
        if( bForceReread){
            boolean bVal = false;
            long iV = 0;
            SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
            iV = preferences.getLong(MySettings.VAL_BLACK_THEME, 0);
            if((iV != 0)){
                bVal = true;
            }
            Log.i("ParkingSMSScheduler","Black theme:"+bVal+" Long: "+iV);
            bCachedBlackTheme = bVal;
        }
        return bCachedBlackTheme;
    }

    /**
     * Ads are allowed only when all four checks pass in this order: consent permits ad requests,
     * the stored subscription state is exactly INACTIVE, at least 10 SMS have been sent, and no
     * ad-free time remains.
     */
    public static boolean canShowAdds(Context context){

        ConsentInformation mConsentInformation = UserMessagingPlatform.getConsentInformation(context);
        if( !mConsentInformation.canRequestAds()) {
            return false;
        }
        // UNKNOWN (0, the value when nothing has been stored) blocks ads just as ACTIVE does; only
        // an explicit INACTIVE lets this check pass.
        if( getSubscriptionState() != MySettings.SubscriptionState.INACTIVE){
            return false;
        }
        if( MySettings.smsCountAdsFree()){
            return false;
        }
        long millisWithoutAdsRemain = MySettings.getMillisLeftWithoutAds();
        return  ( millisWithoutAdsRemain <=0);
    }

    /**
     * Any state other than INACTIVE, including UNKNOWN, shows the subscription offer at once. An
     * INACTIVE user sees it only under the same SMS-count and ad-free-time conditions that
     * canShowAdds uses, without the consent check.
     */
    public static boolean canDisplaySubscription(){

        if( getSubscriptionState() != MySettings.SubscriptionState.INACTIVE){
            return true;
        }
        if( MySettings.smsCountAdsFree()){
            return false;
        }
        long millisWithoutAdsRemain = MySettings.getMillisLeftWithoutAds();
        return  ( millisWithoutAdsRemain <=0);
    }

    /**
     * Throttles the subscribe button. With bIncrement false it only reports whether the stored
     * counter is a multiple of the multiplier. With bIncrement true it advances the counter first.
     * After multiplier*10 increments the multiplier grows by one, up to 5, and the counter
     * restarts, so the button appears on every call for 10 calls, then every 2nd call for 20, and
     * so on until every 5th call for good. Returns true when there is no context.
     */
    public static boolean displayButtonSubscribe(boolean bIncrement){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return true;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        int iMultiplier = preferences.getInt(MySettings.VAL_SUBSCRIPTION_BUTTON_MULTIPLIER, 1);
        int iCount = preferences.getInt(MySettings.VAL_SUBSCRIPTION_BUTTON_CURRENT_VALUE, 0);
        // A stored multiplier outside 1..5 is reset to 1. This also keeps the modulo below from
        // ever dividing by zero.
        if( iMultiplier <= 0 || iMultiplier > 5){
            iMultiplier = 1;
        }
        if( !bIncrement){
            if( iCount % iMultiplier != 0){
                return false;
            }
            return true;
        }

        iCount++;
        // Example: multiplier 2 and stored count 19. The increment gives 20, which reaches 2*10,
        // so the multiplier becomes 3 and the count 0, and 0 % 3 == 0 makes the button show.
        if( iCount >= iMultiplier * 10){
            if( iMultiplier < 5){
                iMultiplier++;
            }
            iCount = 0;
        }
        // commit() writes synchronously, so the next call reads the updated counter even if it
        // comes straight after this one.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(MySettings.VAL_SUBSCRIPTION_BUTTON_MULTIPLIER, iMultiplier);
        editor.putInt(MySettings.VAL_SUBSCRIPTION_BUTTON_CURRENT_VALUE, iCount);
        editor.commit();
        if( iCount % iMultiplier != 0){
            return false;
        }

        return true;
    }

    /**
     * Parses the stored comma-separated id string, for example "3,7" into [3, 7]. A non-numeric
     * token throws and the exception is swallowed, so the list keeps the ids parsed before it. A
     * null context or an empty string gives an empty list.
     */
    public static ArrayList<Integer> loadListOfActiveAlarms(){
        Context context = ParkingSMSApplication.getContext();
        String newItems = "";
        ArrayList<Integer> list = new ArrayList<Integer>();
        try {
            SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_ALARMS, 0);
            newItems = preferences.getString(MySettings.VAL_LIST_OF_ACTIVE_ALARMS, "");
            StringTokenizer st = new StringTokenizer(newItems, ",");
            while( st.hasMoreTokens()){
                String token = st.nextToken();
                int iID = Integer.parseInt(token);
                list.add(iID);
            }

            Log.i("ParkingSMSScheduler","Preference loaded active alarsm session list string:"+newItems+" Size of list: "+list.size());
        }
        catch(Exception ignored){
        }
        return list;
    }

    /**
     * Returns 0 when the key was never written, or when reading fails (for example with a null
     * context), because the exception is swallowed.
     */
    public static Integer getLastSettingsSeenID(){
        Context context = ParkingSMSApplication.getContext();
        Integer id = 0;
        try {
            SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
            id = preferences.getInt(MySettings.VAL_ID_OF_NEW_SETTINGS_SEEN, 0);
        }
        catch(Exception ignored){
        }
        return id;
    }

    public static void setLastSettingsSeenID(int iID){
        Context context = ParkingSMSApplication.getContext();
        if( context == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(MySettings.VAL_ID_OF_NEW_SETTINGS_SEEN, iID);
        editor.commit();
    }

    /**
     * Reports whether the user still has to see the settings identified by ID_OF_NEW_SETTINGS.
     * When that id is the subscription one, it returns false while the subscription offer may not
     * be shown. Otherwise it is true only when the stored seen-id is lower. If reading throws, for
     * example on a null context, the initial true is returned.
     */
    public static boolean haveNewSettingToSee(){
        Context context;
        context = ParkingSMSApplication.getContext();
        boolean bYes = true;
        Integer iID = 0;
        try {
            SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
            iID = preferences.getInt(MySettings.VAL_ID_OF_NEW_SETTINGS_SEEN, 0);
            Integer id = MySettings.ID_OF_NEW_SETTINGS;
            if( id == MySettings.ID_SETTINGS_SUBSCRIPTION){
                //No dialog till advertisements or user did not subscribe
                if( !MySettings.canDisplaySubscription()){
                    return false;
                }
            }
            // Example: stored 0 against id 1 gives true. Once setLastSettingsSeenID(1) has stored
            // 1, this gives false.
            bYes = iID < id;
        }
        catch(Exception ignored){
        }
        return bYes;
    }

    /**
     * Writes the ids joined by commas with no spaces, the format loadListOfActiveAlarms parses; an
     * empty list stores "". It then reads the value back only to log what was actually persisted.
     * Errors, including a null context, are swallowed and nothing is saved.
     */
    public static void saveListOfActiveAlarms(ArrayList<Integer> newList){

        Context context = ParkingSMSApplication.getContext();
        try {
            SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_ALARMS, 0);

            StringBuilder sb = new StringBuilder();
            for(int i=0; i<newList.size(); i++){
                if( i>0){
                    sb.append(",");
                }
                sb.append(newList.get(i));
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(MySettings.VAL_LIST_OF_ACTIVE_ALARMS, sb.toString());
            editor.commit();

            String val2 = preferences.getString(MySettings.VAL_LIST_OF_ACTIVE_ALARMS, "");

            Log.i("ParkingSMSScheduler","Saved list:"+sb.toString()+" saved list: "+val2);
        }
        catch(Exception ignored){

        }
    }

    /**
     * Stores an empty string instead of removing the key, which loadListOfActiveAlarms reads as an
     * empty list.
     */
    public static void clearListOfActiveAlarms(){
        Context context = ParkingSMSApplication.getContext();
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_ALARMS, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MySettings.VAL_LIST_OF_ACTIVE_ALARMS, "");
        editor.commit();
    }

    /**
     * Instance method that reads only the static theme cache, so it returns black text until a
     * forced IsBlackTheme read has found the black theme.
     */
    public int getThemeTextColor(){

        if( bCachedBlackTheme){
            return Color.WHITE;
        }
        else {
            return Color.BLACK;
        }


    }

    /**
     * Below API 31, and when the AlarmManager service cannot be obtained, this reports true
     * without asking the system.
     */
    public static boolean canScheduleExactAlarms(){

        //Android 12 (API 31) and higher requires special authorization for setting alarms
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager  alarmMgr = ContextCompat.getSystemService(ParkingSMSApplication.getContext(),AlarmManager.class);
            if( alarmMgr != null) {
                boolean bYes = alarmMgr.canScheduleExactAlarms();

                return bYes;
            }
        }
        return true;
    }

    /**
     * Shows the missing exact-alarm permission warning in the app's dialog theme. The negative
     * button closes the dialog and opens the system screen where the user can grant the
     * exact-alarm permission; the positive button only closes it.
     */
    public static void displayAlarmPermissionNotGranted(final Activity activity){

        AlertDialog.Builder builder = MySettings.AlertDialogBuilder(activity);
        builder.setTitle(R.string.Alarm);
        builder.setIcon(R.drawable.ic_alarm);
        builder.setMessage(R.string.Alarm_permission_not_granted_to_app);
        builder.setNegativeButton(R.string.Setting_permission, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                activity.startActivity(intent);
            }
        });

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }


    /**
     * Uses the cached theme flag without rereading storage.
     */
    public static void setTheme(Activity activity){
        setTheme(activity, false);
    }
    /**
     * Only ever switches to the black style; when the flag is false the activity keeps the theme
     * it already has. Android applies a theme only to views created after it is set, so this
     * should run before the activity inflates its layout.
     */
    public static void setTheme(Activity activity, boolean bForceReread){
        boolean bMyTheme = MySettings.IsBlackTheme(activity, bForceReread);
        if(bMyTheme) {
            activity.setTheme(R.style.Theme_MyBlack);
        }
    }



    /**
     * The dialog builder, progress dialog and theme helpers below all read the cached flag (no
     * reread), so they follow the last forced IsBlackTheme result.
     */
    public static AlertDialog.Builder AlertDialogBuilder(Context context){
        if( MySettings.IsBlackTheme(context, false)){
            return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        }
        return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    public static ProgressDialog newProgressDialog(Context context){
        if( MySettings.IsBlackTheme(context, false)){
            return new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        }
        return new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }


    public static int alertDialogTheme(Context context){
        if( MySettings.IsBlackTheme(context, false)){
            return AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        }
        return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    }


    /**
     * Returns a style resource id for custom dialogs, unlike alertDialogTheme, which returns a
     * device-default theme constant.
     */
    public static int dialogTheme(Context context){
        int iResId = R.style.Theme_MyWhiteDialog;
        if( MySettings.IsBlackTheme(context, false)){
            iResId = R.style.Theme_MyBlackDialog;
        }
        return iResId;
    }

    /**
     * Restricts int parameters and return values annotated with SubscriptionState to these three
     * constants. UNKNOWN is 0, which matches the default getSubscriptionState returns when nothing
     * has been stored.
     */
    @IntDef({SubscriptionState.UNKNOWN, SubscriptionState.ACTIVE, SubscriptionState.INACTIVE})
    public @interface SubscriptionState {
        int INACTIVE = -1;
        int UNKNOWN = 0;
        int ACTIVE = 1;
    }

    /**
     * With the web service setting (for example "http://127.0.0.1:8080") set, its scheme and host
     * replace those of url; unset, url stays as written.
     */
    public static String webServiceUrl(String url){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return url;
        }
        // An empty stored value means no override. That is also what an absent key gives, because
        // "" is the default.
        String base = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0).getString(MySettings.VAL_WEB_SERVICE_URL, "");
        if( base.isEmpty()){
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        // Trailing slashes are stripped from the override so that joining it with the path, which
        // starts with '/', does not produce a double slash.
        return base.replaceAll("/+$", "") + url.substring(pathStart);
    }

    /**
     * Stored as a long, default 1. Returns 0 when there is no context.
     */
    public static long getBonusParkingTimeAction(){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return 0;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        long iV = preferences.getLong(MySettings.VAL_BONUS_PARKING_TIME, 1);
        return iV;
    }


    /**
     * Stored as a long. Only exactly 1 counts as on, and an absent key defaults to 1, so the check
     * is on until the value is changed.
     */
    public static boolean getConfirmationMessageCheck(){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        long iV = preferences.getLong(MySettings.VAL_CONFIRMATION_SMS_CHECK, 1);
        return iV == 1;
    }
    /**
     * Stored as an int, unlike the neighbouring long flags. Defaults to 1 both with no context and
     * with no stored value.
     */
    public static int getConfirmationMessageTimeout(){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return 1;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        int iV = preferences.getInt(MySettings.VAL_CONFIRMATION_SMS_TIMEOUT, 1);
        return iV ;
    }

    /**
     * One-time migration: a timeout of exactly 5 is lowered to 1 and a marker is stored so it
     * never happens again. If the timeout is anything other than 5, no marker is written and the
     * check runs again on the next call. Once the marker is set, a later value of 5 is left alone.
     */
    public static void setConfirmationSmsTimeoutToOne(){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        int iHaveWeSetToOne = preferences.getInt(MySettings.VAL_CONFIRMATION_SMS_TIMEOUT_SET_TO_ONE, 0);
        if( iHaveWeSetToOne != 0){
            return;
        }

        // Reads through the getter so an absent key counts as 1 here, and 1 never triggers the
        // rewrite.
        int iV = getConfirmationMessageTimeout();
        if( iV == 5) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(MySettings.VAL_CONFIRMATION_SMS_TIMEOUT_SET_TO_ONE, 1);
            editor.putInt(MySettings.VAL_CONFIRMATION_SMS_TIMEOUT, 1);
            editor.commit();
        }
    }


    /**
     * Stored as a long, default 1, and the same 1 is returned without a context.
     */
    public static long getConfirmationMessageAutoAdjustTime(){
        Context context = ParkingSMSApplication.getContext();

        if( context == null){
            return 1;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        long iV = preferences.getLong(MySettings.VAL_CONFIRMATION_SMS_AUTO_ADJUST_TIME, 1);
        return iV;
    }

    /**
     * Stored as an int minute count, default 10, and the same 10 is returned without a context.
     */
    public static int getConfirmationMessageAutoAdjustMaxMinutes(){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return 10;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        int iV = preferences.getInt(MySettings.VAL_CONFIRMATION_SMS_AUTO_ADJUST_MAX_MINUTES, 10);
        return iV;
    }


    /**
     * Stored as a long with default 1. The raw value is returned, not turned into a boolean.
     */
    public static long getConfirmationOfSendingSMS(){

        Context context = ParkingSMSApplication.getContext();
        if( context == null) {
            return 1;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        long iV = preferences.getLong(MySettings.VAL_CONFIRMATION_OF_SENDING_SMS, 1);
        return iV;
    }


    /**
     * Stored as a long. Only exactly 1 enables the custom bonus value, and the default 0 keeps it
     * off.
     */
    public static boolean getBonusParkingTimeUseCustomValue(){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        long iV = preferences.getLong(MySettings.VAL_BONUS_PARKING_TIME_USE_CUSTOM_VALUE, 0);
        return iV == 1;
    }

    /**
     * Stored as an int, default 5. No unit conversion happens here.
     */
    public static int getBonusParkingTimeCustomValue(){

        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return 5;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        int iV = preferences.getInt(MySettings.VAL_BONUS_PARKING_TIME_CUSTOM_VALUE, 5);
        return iV ;
    }

    /**
     * SIM list filled lazily by checkDualSimPhone. It stays null before the first isDualSimPhone
     * call, below API 22, or when subscriptions cannot be read. Every accessor below returns its
     * fallback while it is null.
     */
    private static List<SimInfo> simInformations = null;
    /**
     * Loads the SIM list on demand. When loading fails the field stays null, so the next call
     * tries again. Only two or more active subscriptions count as dual SIM.
     */
    public static boolean isDualSimPhone(){

        if( simInformations == null){
            checkDualSimPhone();
        }
        if( simInformations == null){
            return false;
        }
        return (simInformations.size() > 1) ;
    }

    /**
     * Reads only the cached list and never triggers a load, so it returns 0 until isDualSimPhone
     * has run successfully.
     */
    public static int simSize(){
        if( simInformations == null){
            return 0;
        }
        return simInformations.size();
    }

    /**
     * iSlot is a position in the cached list, not the hardware SIM slot index. Out-of-range
     * positions and an unloaded list both give UNDEFINED_SUBSCRIPTION_ID.
     */
    public static int getSubscriptionID(int iSlot){
        if( simInformations == null){
            return SimInfo.UNDEFINED_SUBSCRIPTION_ID;
        }
        if( iSlot >= 0 && iSlot < simInformations.size()){
            return simInformations.get(iSlot).SubscriptionID;
        }
        return SimInfo.UNDEFINED_SUBSCRIPTION_ID;
    }

    /**
     * With fewer than two SIMs there is nothing to choose, so UNDEFINED_SIM is returned. With two
     * or more, an out-of-range position falls back to position 0, for example 5 becomes 0 with two
     * SIMs.
     */
    public static int checkSimInfoIndex(int iSlot){
        if( simInformations == null || simInformations.size() <2){
            return SimInfo.UNDEFINED_SIM;
        }

        if( iSlot < 0 || iSlot >= simInformations.size()){
            iSlot = 0;
        }
        return iSlot;
    }

    /**
     * Builds a display label for a list position, or "" for an unloaded list or a bad position.
     * Example: a physical SIM with MySlot 1, display name "Work" and carrier "Net" gives "SIM 1,
     * Work" plus a newline and "Net". With no display name it gives "SIM 1, Net" and no second
     * line, because the carrier is then already shown.
     */
    public static String simInfo(int iSlot){
        if( simInformations == null){
            return "";
        }
        if( iSlot < 0 || iSlot >= simInformations.size()){
            return "";
        }

        SimInfo simInfo = simInformations.get(iSlot);

        String sNameV;
        String sName = "SIM";
        if( simInfo.IsEmbedded){
            sName = "eSIM";
        }
        sName = sName.concat(String.format(" %d", simInfo.MySlot));

        String sName2 = "";
        if( simInfo.DisplayName != null) {
            sName2 = simInfo.DisplayName;
        }

        String sOperator = "";
        if( simInfo.Carrier != null) {
            sOperator = simInfo.Carrier;
        }

        // A missing or empty display name falls back to the carrier name.
        sName2 = sName2.length() > 0 ? sName2 : sOperator;

        if( sName2.length() > 0){
            sName = sName.concat(", " + sName2);
        }

        // The carrier goes on a second line only when it differs, ignoring case, from the name
        // already shown.
        if( sOperator.length() > 0 && sOperator.compareToIgnoreCase(sName2) != 0) {
            sNameV = sName.concat("\n" + sOperator);
        }
        else {
            sNameV = sName;
        }
        return sNameV;

    }

    /**
     * Copies each active subscription into a SimInfo and appends it to a fresh list. Reading the
     * subscriptions needs the phone-state permission; a SecurityException is swallowed, leaving
     * whatever list state existed before the failure.
     */
    private static void checkDualSimPhone(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Context context = ParkingSMSApplication.getContext();
            if( context == null){
                return;
            }
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            if( subscriptionManager != null){
                try {
                    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                    if (subscriptionInfoList != null) {

                        // The list is created only once the system has returned a non-null
                        // subscription list, so a null result keeps the field null and allows a
                        // retry.
                        simInformations = new ArrayList<SimInfo>();

                        for (int i = 0; i < subscriptionInfoList.size(); i++) {
                            SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                            SimInfo info = new SimInfo();
                            // ID is the position in the system's list, which is also the index
                            // getSubscriptionID and simInfo use.
                            info.ID = i;
                            info.SubscriptionID = subscriptionInfo.getSubscriptionId();
                            info.Slot = subscriptionInfo.getSimSlotIndex();
                            info.PhoneNumber = subscriptionInfo.getNumber();
                            info.Carrier = (String) subscriptionInfo.getCarrierName();
                            info.CountryISO = subscriptionInfo.getCountryIso();
                            info.DisplayName = (String) subscriptionInfo.getDisplayName();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                info.IsEmbedded = subscriptionInfo.isEmbedded();
                            }
                            else
                            {
                                info.IsEmbedded = false;
                            }

                            // Numbers physical SIMs and eSIMs separately. Because earlier entries
                            // of the same kind are scanned in order and MySlot is raised past any
                            // that are equal or higher, each new entry ends one past the highest
                            // MySlot of its kind seen so far.
                            for(int j=0; j<simInformations.size(); j++){
                                SimInfo subInfo = simInformations.get(j);
                                if( subInfo.IsEmbedded == info.IsEmbedded){
                                    if( subInfo.MySlot >= info.MySlot){
                                        info.MySlot = subInfo.MySlot + 1;
                                    }
                                }
                            }

                            simInformations.add(info);
                            Log.i("SIM","MySlot:"+info.MySlot+" name:"+subscriptionInfo.getDisplayName()+" number: "+subscriptionInfo.getNumber());
                        }
                    }
                }
                catch(SecurityException ignored){
                }

            }
        }
    }

    /**
     * Returns the count from before the increment. Example: stored 9 becomes 10 and 9 is returned.
     * With no context it returns 0 and stores nothing.
     */
    public static int incrementSmsSentCount(){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return 0;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        int iCount = preferences.getInt(MySettings.VAL_SMS_SENT_COUNT, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(MySettings.VAL_SMS_SENT_COUNT, iCount+1);
        editor.commit();
        return iCount;
    }

    public static int getSmsSentCount(){
        int iCount;

        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return 0;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        iCount = preferences.getInt(MySettings.VAL_SMS_SENT_COUNT, 0);
        return iCount;
    }

    /**
     * Compares the device's Settings.Secure.ANDROID_ID, ignoring case, with one of the fixed
     * device id constants above. Returns false when there is no context.
     */
    public static boolean isGoranS21Device(){
        String deviceID;
        boolean bYes = false;
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return false;
        }
        deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if( deviceID.compareToIgnoreCase(MySettings.DEVICE_ID_GORAN_S21) == 0){
            bYes = true;
        }
        return bYes;
    }

    /**
     * Returns null when there is no context or the key was never written; otherwise a calendar set
     * to the stored epoch milliseconds. setDaysWithoutAds writes this value.
     */
    public static GregorianCalendar getNoAdsStartDate(){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return  null;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);

        if( !preferences.contains(MySettings.VAL_NO_ADS_START_DATE)){
            return null;
        }

        GregorianCalendar calendar = null;
        try{
            calendar = new GregorianCalendar();
            calendar.setTimeInMillis(preferences.getLong(MySettings.VAL_NO_ADS_START_DATE, 0));
        }
        catch (Exception ignored){
            calendar = null;
        }
        return calendar;
    }

    /**
     * Same behaviour as getNoAdsStartDate, for the ad-free end time that setDaysWithoutAds and
     * testRewardDone write.
     */
    public static  GregorianCalendar getNoAdsEndDate(){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);

        if( !preferences.contains(MySettings.VAL_NO_ADS_UNTIL_DATE)){
            return null;
        }

        GregorianCalendar calendar = null;
        try{
            calendar = new GregorianCalendar();
            calendar.setTimeInMillis(preferences.getLong(MySettings.VAL_NO_ADS_UNTIL_DATE, 0));
        }
        catch (Exception ignored){
            calendar = null;
        }
        return calendar;
    }

    /**
     * The end time is today at 23:59:59.000 plus iDays days, so iDays 0 means the end of today and
     * iDays 3 on day D means D+3 at 23:59:59. The start time is the current moment. Both are
     * written together in one commit.
     */
    public static void setDaysWithoutAds(int iDays){
        GregorianCalendar startDateCalendar = new GregorianCalendar();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY,23);
        calendar.set(Calendar.MINUTE,59);
        calendar.set(Calendar.SECOND,59);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE,iDays);
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor=preferences.edit();
        editor.putLong(VAL_NO_ADS_UNTIL_DATE,calendar.getTimeInMillis());
        editor.putLong(VAL_NO_ADS_START_DATE,startDateCalendar.getTimeInMillis());
        editor.commit();
    }


    /**
     * Sets only the ad-free end time, to now plus iSeconds. The start time is left as it was.
     */
    public static void testRewardDone(int iSeconds){
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.SECOND, iSeconds);
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putLong(VAL_NO_ADS_UNTIL_DATE,calendar.getTimeInMillis());

        editor.commit();
    }

    /**
     * Returns the remaining ad-free milliseconds, or 0 when there is no context, no stored end
     * time, or the end time has passed. The calling ad and subscription checks treat 0 as no
     * ad-free time left.
     */
    public static long getMillisLeftWithoutAds(){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return 0;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);

        if( !preferences.contains(MySettings.VAL_NO_ADS_UNTIL_DATE)){
            return 0;
        }

        GregorianCalendar adFreeTo = null;
        try{
            adFreeTo = new GregorianCalendar();
            adFreeTo.setTimeInMillis(preferences.getLong(MySettings.VAL_NO_ADS_UNTIL_DATE, 0));
        }
        catch (Exception ignored){
            adFreeTo = null;
        }
        if( adFreeTo != null){
            GregorianCalendar now = new GregorianCalendar();
            if( now.compareTo(adFreeTo) < 0) {
                Date d1 = adFreeTo.getTime();
                Date d2 = now.getTime();
                long diffInMillisecondsRaw = d1.getTime() - d2.getTime();
                // TimeUnit.convert truncates, so 31 days and 23 hours counts as 31 days.
                long diffDays = TimeUnit.DAYS.convert(diffInMillisecondsRaw, TimeUnit.MILLISECONDS);
                // An end time 32 or more whole days away is ignored and gives 0. Example: an end
                // 40 days ahead leaves ads enabled, while one 10 days ahead returns its
                // millisecond difference.
                if( !(diffInMillisecondsRaw > 0) || (diffDays >= 32)){
                    return 0;
                }
                return diffInMillisecondsRaw;
            }
        }
        return 0;
    }

    /**
     * A stored non-empty string is parsed as the chosen alarm sound. Otherwise the system default
     * alarm sound URI is used, which may be null.
     */
    public static Uri getRingtoneUri(){
        Uri alarmSound = null;
        Context context = ParkingSMSApplication.getContext();
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        String ringtoneUriAsString = preferences.getString(MySettings.VAL_ALARM_SOUND, "");
        if (ringtoneUriAsString.length() > 0) {
            alarmSound = Uri.parse(ringtoneUriAsString);
        }
        else {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
        return alarmSound;
    }

    /**
     * Tries three sources in order: the stored or default alarm sound, the default ringtone, and
     * the default notification sound. It stops at the first one RingtoneManager can turn into a
     * Ringtone and returns null if none can.
     */
    public static Ringtone getRingtone(){
        Context context = ParkingSMSApplication.getContext();
        Ringtone ringtone = null;
        Uri ringtoneUri = getRingtoneUri();
        if( ringtoneUri != null) {
            ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        }

        if( ringtone == null ){
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (ringtoneUri != null) {
                ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            }
        }

        if( ringtone == null) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (ringtoneUri != null) {
                ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            }
        }
        return ringtone;
    }

    /**
     * Same fallback order as getRingtone, but on URIs alone, without checking that they can be
     * played. Because Uri.parse always returns an object, the later fallbacks are reached only
     * when no sound is stored and the default alarm URI is null.
     */
    public static Uri getRingtoneUriFinal(){
        Context context = ParkingSMSApplication.getContext();
        Uri alarmSound = getRingtoneUri();
        if( alarmSound != null){
            return alarmSound;
        }
        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if( alarmSound != null){
            return alarmSound;
        }
        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if( alarmSound != null){
            return alarmSound;
        }
        return null;
    }

    /**
     * The first 10 SMS are ad-free: counts 0 through 9 give true. Once incrementSmsSentCount has
     * stored 10, this returns false.
     */
    public static boolean smsCountAdsFree(){
        boolean bYes = false;
        int iCount = MySettings.getSmsSentCount();

        if( iCount < 10) {
            bYes = true;

        }

        return bYes;
    }

    /**
     * Returns the stored epoch-millisecond timestamp itself, not an elapsed interval. It gives 0
     * when there is no context, the key was never written, or resetSmsActivityResumedBefore stored
     * 0.
     */
    public static long getMillisFromLastTimeSendSmsActivityResumed(){
        long result = 0;
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return 0;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);

        if( !preferences.contains(MySettings.VAL_LAST_TIME_SENDSMS_ACTIVITY)){
            return 0;
        }

        try{
            result = preferences.getLong(MySettings.VAL_LAST_TIME_SENDSMS_ACTIVITY, 0);
        }
        catch (Exception ignored) {
            result = 0;
        }
        return result;
    }

    /**
     * Records the current time in epoch milliseconds as the last time the SMS sending screen was
     * resumed.
     */
    public static void setSmsActivityResumed(){
        GregorianCalendar now = new GregorianCalendar();
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putLong(VAL_LAST_TIME_SENDSMS_ACTIVITY,now.getTimeInMillis());
        editor.commit();

    }
    /**
     * Stores 0 rather than removing the key, so the getter finds the key and returns 0.
     */
    public static void resetSmsActivityResumedBefore(){

        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putLong(VAL_LAST_TIME_SENDSMS_ACTIVITY,0);
        editor.commit();

    }


    /**
     * Stored as a real boolean, unlike the long-encoded flags. It defaults to false, and a read
     * error also yields false.
     */
    public static boolean getNoAdsInfoDisplayed(){
        boolean result = false;
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);

        try{
            result = preferences.getBoolean(MySettings.VAL_NO_ADS_INFO_DISPLAYED, false);
        }
        catch (Exception ignored){

        }
        return result;
    }

    public static void setNoAdsInfoDisplayed(boolean displayed){
        GregorianCalendar now = new GregorianCalendar();
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putBoolean(MySettings.VAL_NO_ADS_INFO_DISPLAYED,displayed);
        editor.commit();
    }

    /**
     * Defaults to false, so terms count as accepted only after setTermsOfUseAccepted(true) has
     * been called.
     */
    public static boolean getTermsOfUseAccepted(){
        boolean result = false;
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);

        try{
            result = preferences.getBoolean(MySettings.VAL_TERMS_OF_USE_ACCEPTED, false);
        }
        catch (Exception ignored){

        }
        return result;
    }

    /**
     * Stored as a long with default 1, so detection is on until setUsualParkingDetection(false)
     * writes 0. A type mismatch on read is swallowed and yields false.
     */
    public static boolean getUsualParkingDetection(){
        boolean result = false;
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);

        try{
            long iVal = preferences.getLong(MySettings.VAL_USUAL_PARKING_DETECTION, 1);
            if( iVal == 1) {
                result = true;
            }
        }
        catch (Exception ignored){
        }
        return result;
    }


    /**
     * Same long encoding and default-on behaviour as getUsualParkingDetection, under its own key.
     */
    public static boolean getUsualParkingProposeVehicle(){
        boolean result = false;
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);

        try{
            long iVal = preferences.getLong(MySettings.VAL_USUAL_PARKING_DETECTION_VEHICLE, 1);
            if( iVal == 1) {
                result = true;
            }
        }
        catch (Exception ignored){
        }
        return result;
    }


    /**
     * Same long encoding and default-on behaviour, under the duration key.
     */
    public static boolean getUsualParkingProposeDuration(){
        boolean result = false;
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);

        try{
            long iVal = preferences.getLong(MySettings.VAL_USUAL_PARKING_DETECTION_DURATION, 1);
            if( iVal == 1) {
                result = true;
            }
        }
        catch (Exception ignored){
        }
        return result;
    }

    /**
     * Writes a long 1 or 0 because the getter reads this key with getLong; writing a boolean here
     * would make the getter's read fail and return false.
     */
    public static void setUsualParkingDetection(boolean bVal){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor= preferences.edit();
        long iVal = bVal ? 1 : 0;
        editor.putLong(MySettings.VAL_USUAL_PARKING_DETECTION,iVal);
        editor.commit();
    }


    public static void setTermsOfUseAccepted(boolean accepted){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putBoolean(MySettings.VAL_TERMS_OF_USE_ACCEPTED,accepted);
        editor.commit();
    }

    /**
     * Keeps one flag per permission by appending the permission name to the key prefix. For
     * "android.permission.SEND_SMS" the key is the prefix, an underscore, then that name. The
     * value is stored as given, so true means the app may still ask, whatever the prefix suggests.
     */
    public static void setCanAskForPermission(String permission, boolean bCan){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putBoolean(MySettings.VAL_DONT_SHOW_PERMISION_INFO_AGAIN + "_" +permission,bCan);
        editor.commit();

    }
    /**
     * An absent key defaults to true, so a permission the app has never recorded may be asked
     * about. Returns false when there is no context.
     */
    public static boolean getCanAskForPermission(String permission){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return false;
        }
        boolean bCan = true;
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        bCan = preferences.getBoolean(MySettings.VAL_DONT_SHOW_PERMISION_INFO_AGAIN + "_" + permission, true);
        return bCan;
    }
    /**
     * Allows at most one request per calendar day. Today's date is formatted as dd.MM.yyyy in the
     * device time zone and compared with the stored string. A never-written or reset value is "",
     * which never matches, so the answer is true.
     */
    public static boolean CanTodayAskForUngrantedPermissions(){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        String date = preferences.getString(MySettings.VAL_LAST_DATE_ASKED_FOR_PERMISSIONS, "");

        Calendar calendar = GregorianCalendar.getInstance();
        Date todayDate = calendar.getTime();
        SimpleDateFormat df = new SimpleDateFormat( "dd.MM.yyyy");

        String dateNow = df.format( todayDate );
        if( dateNow.compareTo(date) !=0) {
            return true;
        }
        return false;
    }

    /**
     * Marks today as the day of the last request, so CanTodayAskForUngrantedPermissions returns
     * false until the date changes.
     */
    public static void SetTodayAskedForUngrantedPermissions() {
        Context context = ParkingSMSApplication.getContext();
        if ( context == null) {
            return;
        }

        SimpleDateFormat df = new SimpleDateFormat( "dd.MM.yyyy");
        Calendar calendar = GregorianCalendar.getInstance();
        String todayDate = df.format( calendar.getTime() );
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MySettings.VAL_LAST_DATE_ASKED_FOR_PERMISSIONS, todayDate);
        editor.commit();
    }
    /**
     * Stores an empty date so the next check allows a request straight away.
     */
    public static void ResetAskedForUngrantedPermissions() {
        Context context = ParkingSMSApplication.getContext();
        if ( context == null) {
            return;
        }
        SimpleDateFormat df = new SimpleDateFormat( "dd.MM.yyyy");

        String todayDate = "";
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MySettings.VAL_LAST_DATE_ASKED_FOR_PERMISSIONS, todayDate);
        editor.commit();
    }


    /**
     * Same once-per-day rule as CanTodayAskForUngrantedPermissions, kept under a separate key so
     * that exact-alarm requests and other permission requests are limited independently.
     */
    public static boolean CanTodayAskForAlarmUngrantedPermissions(){
        Context context = ParkingSMSApplication.getContext();
        if( context == null){
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        String date = preferences.getString(MySettings.VAL_LAST_DATE_ASKED_FOR_ALARM_PERMISSIONS, "");

        Calendar calendar = GregorianCalendar.getInstance();
        Date todayDate = calendar.getTime();
        SimpleDateFormat df = new SimpleDateFormat( "dd.MM.yyyy");

        String dateNow = df.format( todayDate );
        if( dateNow.compareTo(date) !=0) {
            return true;
        }
        return false;
    }

    /**
     * Records today under the alarm-permission key only; the general permission date is not
     * touched.
     */
    public static void SetTodayAskedForAlarmUngrantedPermissions() {
        Context context = ParkingSMSApplication.getContext();
        if ( context == null) {
            return;
        }

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        Calendar calendar = GregorianCalendar.getInstance();
        String todayDate = df.format(calendar.getTime());
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MySettings.VAL_LAST_DATE_ASKED_FOR_ALARM_PERMISSIONS, todayDate);
        editor.commit();
    }
    /**
     * Clears only the alarm-permission date, so the next alarm check allows a request.
     */
    public static void ResetAskedForAlarmUngrantedPermissions() {
        Context context = ParkingSMSApplication.getContext();
        if ( context == null) {
            return;
        }
        SimpleDateFormat df = new SimpleDateFormat( "dd.MM.yyyy");

        String todayDate = "";
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MySettings.VAL_LAST_DATE_ASKED_FOR_ALARM_PERMISSIONS, todayDate);
        editor.commit();
    }

    /**
     * Stores the raw int without checking it; callers should pass a SubscriptionState constant,
     * since the ad checks compare against INACTIVE exactly.
     */
    public static void setSubscriptionState(int iState){

        Context context = ParkingSMSApplication.getContext();
        if( context == null) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(MySettings.VAL_SUBSCRIPTION_STATE, iState);
        editor.commit();
    }
    /**
     * An absent key or a missing context both give 0, which is SubscriptionState.UNKNOWN.
     */
    public static int getSubscriptionState(){

        Context context = ParkingSMSApplication.getContext();
        if( context == null) {
            return 0;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        int iState = preferences.getInt(MySettings.VAL_SUBSCRIPTION_STATE, 0);
        return iState;
    }

    /**
     * Only ACTIVE counts as subscribed. UNKNOWN and INACTIVE both give false here, although
     * canShowAdds treats UNKNOWN like ACTIVE.
     */
    public static boolean isSubscribed(){
        boolean bYes = false;
        int iState = getSubscriptionState();
        if( iState == SubscriptionState.ACTIVE){
            bYes = true;
        }
        Log.i("ParkingSMSScheduler","Subscription state read from settings:"+iState+" Subscribed: "+bYes);
        return bYes;
    }

    /**
     * Stored as a long; any nonzero value allows duplicate names and the default 0 forbids them.
     */
    public static boolean getAllowDuplicateVehicleNames(){

        Context context = ParkingSMSApplication.getContext();
        if( context == null) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        long iVal = preferences.getLong(MySettings.VAL_ALLOW_DUPLICATE_VEHICLE_NAMES, 0);
        return (iVal != 0) ;
    }
    /**
     * Writes a long 1 or 0 to match the getLong read in getAllowDuplicateVehicleNames.
     */
    public static void setAllowDuplicateVehicleNames(boolean bAllow){

        Context context = ParkingSMSApplication.getContext();
        if( context == null) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(MySettings.PREF_SETTINGS, 0);
        SharedPreferences.Editor editor = preferences.edit();
        long vLong = 0;
        if( bAllow){
            vLong = 1;
        }
        editor.putLong(MySettings.VAL_ALLOW_DUPLICATE_VEHICLE_NAMES, vLong);
        editor.commit();
    }

}
