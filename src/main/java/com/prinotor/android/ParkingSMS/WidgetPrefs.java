/*
 * Holds one home-screen widget's settings and moves them to and from the "QuickSMSWidget" shared
 * preferences. Each field has its own key with the widget id appended, so several widgets share
 * one file without clashing. load fills every field, using a default when a key is missing, and
 * returns whether store has ever marked that id present. store writes every field and sets the
 * presence flag. makeName trims a car name at its first opening parenthesis.
 */
package com.prinotor.android.ParkingSMS;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stores input for the widget. Short car name, place and zone along with their ids. 
 * Start in minutes along with parking start flag and length.
 */
public class WidgetPrefs
{
	public static final String PREFS_KEY = "QuickSMSWidget";

	public static final boolean WIDGET_PRESENT_DEFAULT = false;
	/**
	 * Set to true by store and returned by load, so it tells whether this widget id was ever
	 * saved.
	 */
	public static final String WIDGET_PRESENT_KEY = "WidgetPresent";
	public static final String WIDGET_NAME_KEY = "WidgetName";
	
	public static final String CAR_NAME_KEY = "CarName";
	public static final String CAR_ID_KEY = "CarId";
	public static final String PLACE_NAME_KEY = "PlaceName";	
	public static final String PLACE_ID_KEY = "PlaceId";	
	/**
	 * Despite its name, this key stores and reads mZoneSmsNumber.
	 */
	public static final String ZONE_NAME_KEY = "ZoneName";	
	public static final String ZONE_ID_KEY = "ZoneId";
	public static final String ZONE_TEXT_COLOR_KEY = "ZoneTextColor";
	public static final String ZONE_BACK_COLOR_KEY = "ZoneBackColor";
	
	public static final String START_FLAG_KEY = "StartFlag";
	/**
	 * The stored key text; changing its spelling would leave earlier saved values unreachable.
	 */
	public static final String START_IN_MINUTES_KEY = "StartInMintues";
	public static final String ALARM_IS_ON_KEY = "AlarmIsOn";
	public static final String ALARM_ONLY_FOR_LAST_PARKING_KEY = "AlarmOnlyForLastParking";
	
	public static final String ALARM_MINUTES_BEFORE_KEY = "AlarmMinutesBefore";
	public static final String MESSAGES_COUNT_KEY = "MessagesCount";	
	
	//-------------------------------------------------------------------------------
    public long mCarId = 0;
    public String mCarName = "";
    public long mPlaceId = 0;
    public String mPlaceName = "";
    public long mZoneId = 0;
    /**
     * Saved under ZONE_NAME_KEY.
     */
    public String mZoneSmsNumber = "";
    	    
    public int mZoneTextColor = 0;
    public int mZoneBackColor = 0;
	
    /**
     * load defaults this to 1 when the key is missing, unlike the initial 0 here.
     */
    public int mStartFlag = 0;
	public int mStartInMinutes = 0;
	/**
	 * load also defaults this to 1 when the key is missing.
	 */
	public int mMessagesCount = 0;
	
	public boolean mAlarmIsOn = false;
	public boolean mAlarmOnlyForLastParking = true;
	public int mAlarmMinutesBefore = 0;
	
	public String mWidgetName = "";
	
	//-------------------------------------------------------------------------------
	public static String makeName(String shortCarName)
	{
		// Example: "Car (A)" gives "Car " with its trailing space kept, and a name without '(' is
		// returned whole; a null name throws.
		String ret = "";
		int idx = shortCarName.indexOf('(');
		if (idx >= 0)
			ret = shortCarName.substring(0, idx);
		else
			ret = shortCarName;
		return ret;
	}
	
	//-------------------------------------------------------------------------------
	/**
	 * Load settings from shared preferences.
	 */
	public boolean load(Context ctx, int appWidgetId)
	{
		Log.i("WIDGET", "Load widget prefs. widgetId: " + appWidgetId);
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		
		if (prefs == null)
			return false;
		
        // A stored value of the wrong type makes its getter throw, which stops the remaining reads
        // and leaves those fields with their previous values.
        try
        {
        	mCarName = prefs.getString(CAR_NAME_KEY + String.valueOf(appWidgetId), "");
        	mCarId = prefs.getLong(CAR_ID_KEY + String.valueOf(appWidgetId), 0);

        	mPlaceName = prefs.getString(PLACE_NAME_KEY + String.valueOf(appWidgetId), "");
        	mPlaceId = prefs.getLong(PLACE_ID_KEY + String.valueOf(appWidgetId), 0);

        	mZoneSmsNumber = prefs.getString(ZONE_NAME_KEY + String.valueOf(appWidgetId), "");
        	mZoneId = prefs.getLong(ZONE_ID_KEY + String.valueOf(appWidgetId), 0);
        	
        	mZoneTextColor = prefs.getInt(ZONE_TEXT_COLOR_KEY + String.valueOf(appWidgetId), 0);
        	mZoneBackColor = prefs.getInt(ZONE_BACK_COLOR_KEY + String.valueOf(appWidgetId), 0);
        	
        	// A missing start flag loads as 1, not the field's initial 0.
        	mStartFlag = prefs.getInt(START_FLAG_KEY + String.valueOf(appWidgetId), 1);
        	
        	Log.i("WIDGET", "Start flag:" + mStartFlag);
        	
        	mStartInMinutes = prefs.getInt(START_IN_MINUTES_KEY + String.valueOf(appWidgetId), 0);
        	
        	mAlarmIsOn = prefs.getBoolean(ALARM_IS_ON_KEY + String.valueOf(appWidgetId), false);
        	mAlarmOnlyForLastParking = prefs.getBoolean(ALARM_ONLY_FOR_LAST_PARKING_KEY + String.valueOf(appWidgetId), true);
        	mAlarmMinutesBefore = prefs.getInt(ALARM_MINUTES_BEFORE_KEY + String.valueOf(appWidgetId), 0);

        	mWidgetName = prefs.getString(WIDGET_NAME_KEY + String.valueOf(appWidgetId), "");
        	mMessagesCount = prefs.getInt(MESSAGES_COUNT_KEY + String.valueOf(appWidgetId), 1);        
        	Log.i("WIDGET", "Msg count:" + mMessagesCount);
		}
		catch (Exception e)
		{
			Log.i("WIDGET", e.getMessage());
		}
		
    	Log.i("WIDGET", "Car id:" + mCarId);
		
		// Read after all fields, so even when this returns false the fields are already filled
		// with defaults.
		return prefs.getBoolean(WIDGET_PRESENT_KEY + String.valueOf(appWidgetId), false);
	}

	/**
	 * Store settings to shared preferences.
	 */
	public void store(Context ctx, int appWidgetId)
	{
		Log.i("WIDGET", "Store widget prefs. widgetId: " + appWidgetId);
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null)
			return;
		
		editor.putString(CAR_NAME_KEY + String.valueOf(appWidgetId), mCarName);
		editor.putLong(CAR_ID_KEY + String.valueOf(appWidgetId), mCarId);
		editor.putString(PLACE_NAME_KEY + String.valueOf(appWidgetId), mPlaceName);
		editor.putLong(PLACE_ID_KEY + String.valueOf(appWidgetId), mPlaceId);
		editor.putString(ZONE_NAME_KEY + String.valueOf(appWidgetId), mZoneSmsNumber);
		editor.putLong(ZONE_ID_KEY + String.valueOf(appWidgetId), mZoneId);
		
		editor.putInt(ZONE_TEXT_COLOR_KEY + String.valueOf(appWidgetId), mZoneTextColor);
		editor.putInt(ZONE_BACK_COLOR_KEY + String.valueOf(appWidgetId), mZoneBackColor);
		
		editor.putInt(START_FLAG_KEY + String.valueOf(appWidgetId), mStartFlag);
		editor.putInt(START_IN_MINUTES_KEY + String.valueOf(appWidgetId), mStartInMinutes);
		
		editor.putInt(MESSAGES_COUNT_KEY + String.valueOf(appWidgetId), mMessagesCount);
		
		editor.putBoolean(ALARM_IS_ON_KEY + String.valueOf(appWidgetId), mAlarmIsOn);
		editor.putBoolean(ALARM_ONLY_FOR_LAST_PARKING_KEY + String.valueOf(appWidgetId), mAlarmOnlyForLastParking);
		editor.putInt(ALARM_MINUTES_BEFORE_KEY + String.valueOf(appWidgetId), mAlarmMinutesBefore);
		
		editor.putString(WIDGET_NAME_KEY + String.valueOf(appWidgetId), mWidgetName);

		// Written on every store, so a later load of this id returns true.
		editor.putBoolean(WIDGET_PRESENT_KEY + String.valueOf(appWidgetId), true);

		// commit writes synchronously on the calling thread, and its success result is not
		// checked.
		editor.commit();
	}
    
}
