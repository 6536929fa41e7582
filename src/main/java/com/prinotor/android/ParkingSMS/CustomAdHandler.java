/*
 * Base ad handler for builds without ads. The ad layout is hidden, loads and shows do nothing,
 * reward ads never count as available, and ads are reported as removed. The static helpers store
 * the non-personalized-ads choice as an int under "Settings", and CustomAdHandlerFree reads it
 * when it builds requests.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

public class CustomAdHandler {

	public static boolean ShowNonPersonalizedAds;

	public static int getShowNonPersonalizedAdsPrefs(Context context) {
		SharedPreferences sptm = context.getSharedPreferences("Settings", 0);
		// Returns -1 when the key was never written, so callers can tell "no choice yet" apart
		// from any stored value.
		return sptm.getInt("show_nonpersonalized_ads", -1);
	}

	public static void setShowNonPersonalizedAdsPrefs(Context context, int val) {
		SharedPreferences sptm = context.getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = sptm.edit();
		editor.putInt("show_nonpersonalized_ads", val);
		// commit writes synchronously, so the value is saved before the method returns.
		editor.commit();
	}

    public boolean getAdsAreRemoved() { return true;}

	public void setLayout(Activity activity, LinearLayout ad_layout, boolean showAds){
		if( ad_layout == null) return;
		// The layout is hidden whatever showAds says.
		ad_layout.setVisibility(View.GONE);
	}

    public void loadAd(){}
	public void onStartApp(Context context){}

	public int getInterestialCallCount() { return 0; }

	public void showInterstitialAd(Activity activity, boolean mustShow){}
	public void showInterstitialAd(Activity activity){}
	public void prepareInterstitialAd(Activity activity){}

	public void prepareRewardedVideo(Context context, CustomAdEventHandler handler){}
	public boolean isRewardVideoLoaded(){ return false;}
    public boolean canDisplayRewardAds() {return false;}

    public void loadRewardVideo (){}
    public void showRewardVideo(){};
    public void clearAdds(){}
}
