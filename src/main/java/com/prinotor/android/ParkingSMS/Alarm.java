/*
 * Holds the alarm settings (on or off, minutes before, last parking only) and keeps them in the
 * "alarm" SharedPreferences file, loading at most once per instance and writing all three keys on
 * every save.
 */
package com.prinotor.android.ParkingSMS;

import android.content.Context;
import android.content.SharedPreferences;

public class Alarm
{
    public long Id = 0;
    public boolean IsOn=false;

    public int MinutesBefore=0;
    public boolean OnlyForLastParking=false;

    private boolean _bPrefsLoaded = false;
    /**
     * Returns MinutesBefore as is, so the stored minutes value serves directly as the text
     * position.
     */
    public int GetAlarmsArrayTextPos()
    {
        return MinutesBefore;
    }
    public void LoadSharedPrefs(Context context) {
        // After the first load, later calls keep the in-memory values even if the stored ones have
        // changed since.
        if (_bPrefsLoaded) return;

        SharedPreferences prefs = context.getSharedPreferences("alarm", 0);
        IsOn = prefs.getBoolean("IsOn", false);
        MinutesBefore = prefs.getInt("MinutesBefore", 0);
        // Load and save use the same "OnlyForLastParking" key.
        OnlyForLastParking = prefs.getBoolean("OnlyForLastParking", false);
        _bPrefsLoaded = true;
    }
    public void SaveSharedPrefs(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("alarm", 0).edit();
        editor.putBoolean("IsOn", IsOn);
        editor.putInt("MinutesBefore", MinutesBefore);
        editor.putBoolean("OnlyForLastParking", OnlyForLastParking);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}
