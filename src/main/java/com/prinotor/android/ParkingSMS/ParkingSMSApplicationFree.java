/*
 * Application variant that picks the ad handler. A subscribed user, or a device whose ANDROID_ID
 * matches one of three fixed values, gets the plain CustomAdHandler; every other device gets
 * CustomAdHandlerFree.
 */
package com.prinotor.android.ParkingSMS;

import android.provider.Settings;
import android.util.Log;

public class ParkingSMSApplicationFree extends ParkingSMSApplication {
	@Override
	public
	CustomAdHandler getAdHandler(){
		CustomAdHandler mCustomAdHandler = null;
        // Reads through getContext, so this must not be called before the base onCreate has stored
        // the context.
        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);



		if (MySettings.isSubscribed()){
            mCustomAdHandler = new CustomAdHandler();
        }
        else {
            // The comparison ignores case, so the ID matches in either letter case.
            if (android_id.compareToIgnoreCase("5AEF9A617FEF0F43") == 0){
                mCustomAdHandler = new CustomAdHandler();
            }
            else if (android_id.compareToIgnoreCase("baba7e8a1db00220") == 0){
                mCustomAdHandler = new CustomAdHandler();
            }
            else if (android_id.compareToIgnoreCase("85D472DBEA2014AD") == 0){
                mCustomAdHandler = new CustomAdHandler();
            }
        }

		if (mCustomAdHandler == null)
		{
            Log.i("Ads", "getAdHandler free implementation returned");
			mCustomAdHandler = new CustomAdHandlerFree();

		}
		
		return mCustomAdHandler;
	}
		
}
