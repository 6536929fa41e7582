/*
 * Application object that keeps a static application Context for code without one of its own, and
 * on first start installs a prebuilt database from the app assets. getContext returns null until
 * onCreate has run, so static users such as IsFirstStartup must be called after it.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.prinotor.android.ParkingSMS.Database.DbAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ParkingSMSApplication extends Application {

	private static Context mContext;

	public static Context getContext(){
		return mContext;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// Application.onCreate runs before any activity, service or receiver is created, so the
		// copy is finished before those components open the database.
		copyStarterDatabase();
	}
	
	public
	CustomAdHandler getAdHandler(){
		Log.i("Ads", "Custom ad handler - default");
		return new CustomAdHandler();
	}
    public static boolean IsFirstStartup() {
		SharedPreferences settings = getContext().getSharedPreferences("Settings", 0);
		return settings.getBoolean("first_time_start", true);    	
    }

	private void copyStarterDatabase()
	{
		Log.i(Logger.TAG, "Copy starter database.");
		try 
		{		
			File file = this.getDatabasePath("ParkingSms");
			String databasePath = file.getAbsolutePath();
			// Cuts the 11 characters of the separator plus "ParkingSms" off the end to get the
			// directory, e.g. ".../databases/ParkingSms" becomes ".../databases".
			String databasePathDirectory = databasePath.substring(0,  databasePath.length() - 11);
			if (!file.exists()){
				Log.i(Logger.TAG, "Database not exist.");
				try{
					//Create database dir
					(new File(databasePathDirectory)).mkdirs();
				}catch (Exception ex)
				{
					//directory or file already exist
				}

				OutputStream os = new FileOutputStream(file);
				InputStream is = getAssets().open("ParkingSms");

				byte [] buffer = new byte [1024];	  
				int rl=0;
				// Copies the asset in 1 KB chunks until read returns -1 at the end of the stream.
				while((rl=is.read(buffer))>0){
					os.write(buffer, 0, rl);
				}
				
				os.flush();
				os.close();
				is.close();
				
				// The copied file is opened and prepared through DbAdapter before the first-start
				// flag is written, so the flag is set only after a complete copy.
				DbAdapter dbAdapter = new DbAdapter(this);
				dbAdapter.open();
				dbAdapter.prepareCopiedDatabase();
				dbAdapter.close();
				
				setFirstTimeStartupPrefsToTrue();

			}
			
		}
		catch (Exception e) 
		{
			Log.i(Logger.TAG, String.valueOf(e.getMessage()));
			// Only the first-run copy can fail here; its partial file must not pass for a
			// database on later starts, which copy again instead.
			getDatabasePath("ParkingSms").delete();
		}
	}
	/**
	 * commit writes synchronously, so the flag is stored before startup continues.
	 */
	private void setFirstTimeStartupPrefsToTrue(){
		SharedPreferences.Editor editor = getSharedPreferences("Settings", 0).edit();
		editor.putBoolean("first_time_start", true);
		editor.commit();	
	}
}
