/*
 * Shows ads through Google Mobile Ads. onStartApp starts the SDK, and until its completion
 * callback sets the flag, banner, interstitial and prepare-reward calls return without loading.
 * setLayout puts a banner view into the given layout, and loadAd fills it. One interstitial is
 * held in a static field for all instances. It is shown only after a two-minute gap unless forced,
 * and it is reloaded after each dismissal or failed show. A loaded reward video reports its reward
 * to the last handler given to prepareRewardedVideo, and every request adds the "npa" extra when
 * the stored preference is 1.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Arrays;
import java.util.List;

public class CustomAdHandlerFree extends CustomAdHandler {

	private AdView adView;
	private  LinearLayout ad_layout;
	/**
	 * Static, so a loaded interstitial is shared by every handler instance. Null means nothing is
	 * ready to show.
	 */
	private static InterstitialAd mInterstitialAd;
	private RewardedAd mRewardedVideoAd;
	private CustomAdEventHandler adEventHandler;
	/**
	 * Time of the last shown interstitial. It starts at class load, so the first unforced
	 * interstitial waits two minutes from then.
	 */
	private static long millisFromLastCall = System.currentTimeMillis();
	/**
	 * Counts the interstitials shown since the process started, shared across instances.
	 */
	private static int mCallCount = 0;

	/**
	 * Passed to the SDK in onStartApp so these devices are served test ads.
	 */
	public List<String> testDeviceIds = Arrays.asList(
			"B3EEABB8EE11C2BE770B684D95219ECB",		//Nexus S
			"AA51ED90DE8E7DEB02B3A3F737A75515",		//S5 Neo
			"22A0D71EA18302E62D8C82408FC2F46A",		//Emulator
			"1DE8A6D5EF76D51E70AFC77116227C2D",		//Galaxy J5 (2017)
			"48DA73FC4027AB22FB7624ECB068656E"		//Moto Z
	);

	/**
	 * Set to true only by the SDK initialization callback and never reset. All load paths except
	 * loadRewardVideo check it.
	 */
	private static boolean adMobInitializationDone = false;

	@Override
	public void clearAdds() {
		if(ad_layout == null) return;
		// No banner exists unless setLayout was called with showAds true.
		if(adView == null) return;

		try {
			// Exceptions are swallowed so clearing never fails the caller.
			ad_layout.removeView(adView);
		} catch (Exception e){
			//do nothing about it
		}
	}

	@Override
	public void setLayout(Activity activity, LinearLayout ad_layout, boolean showAds){
		if( ad_layout == null) return;
		// Kept so clearAdds can remove the banner later.
		this.ad_layout = ad_layout;
		// Clears any earlier banner so repeated calls don't stack views.
		ad_layout.removeAllViews();
		if( showAds ) {
			adView = new AdView(activity);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID");
			adView.setAdSize(AdSize.BANNER);
			ad_layout.addView(adView);
		}
		else {
			ad_layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void loadAd() {
		if( adView == null) return;
		// A request made before initialization finishes is dropped, not queued, so loadAd must be
		// called again later.
		if(!adMobInitializationDone) return;

		AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,getAdExtras()).build();

		// An empty listener, so banner load and click events are ignored.
		adView.setAdListener(new AdListener() {});

		adView.loadAd(adRequest);
	}

	private Bundle getAdExtras(){

		Bundle extras = new Bundle();
		// Only a stored 1 adds "npa"="1". The unset -1 or any other value sends a request without
		// it.
		if(getShowNonPersonalizedAdsPrefs(ParkingSMSApplication.getContext()) == 1 ) {
			extras.putString("npa", "1");
		}
		return extras;
	}

	@Override
	public  int getInterestialCallCount() { return mCallCount; }

	@Override
	public void showInterstitialAd(Activity activity) {
		// Not forced, so the two-minute gap applies.
		showInterstitialAd(activity,false);

	}
	@Override
	public void showInterstitialAd(final Activity activity, boolean mustShow){

		Log.i("Ads","showInterstitital - called. Force:"+mustShow+" Total call count: "+getInterestialCallCount() );

		// Nothing has loaded yet, so the timer and the count stay as they are.
		if( mInterstitialAd == null ) {
			Log.i("Ads","null interestial add");
			return;
		}

		// A zero timestamp is replaced by the current time and this call shows nothing.
		if(millisFromLastCall == 0){		// Might have been initialized at app's startup
			Log.i("Ads","last millis is 0");
			millisFromLastCall = System.currentTimeMillis();
			return;
		}
		// 2 minutes
		float elapsedFromLastCall = Math.abs( System.currentTimeMillis() - millisFromLastCall);
		// Example: last shown at 0 ms and now 150000 ms gives 150000 > 120000, so the ad shows. At
		// 90000 ms it shows only if mustShow is true.
		boolean showInterestialIntermediate = ( elapsedFromLastCall > (1000 * 60 * 2) );
		showInterestialIntermediate |= (millisFromLastCall == 0); // This is application's startup
		Log.i("Ads","showInterstitital "+showInterestialIntermediate+" last millis: "+millisFromLastCall+" elapsed from last time:"+elapsedFromLastCall);
			if( (showInterestialIntermediate || mustShow) ) {
			// The count and timestamp change before show, so a show that fails still restarts the
			// two-minute gap.
			mCallCount++;
			millisFromLastCall = System.currentTimeMillis();

			Log.i("Ads","show Interstitital add");
			// Both end paths clear the field and load a fresh ad, so a shown ad object is not
			// offered again.
			mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					mInterstitialAd = null;
					loadNewInterstitial( activity);
				}
				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
					mInterstitialAd = null;
					loadNewInterstitial( activity);
				}

				@Override
				public void onAdShowedFullScreenContent() {

				}

				@Override
				public void onAdClicked() {
					// Called when a click is recorded for an ad.
				}

				@Override
				public void onAdImpression() {
					// Called when an impression is recorded for an ad.
				}
			});
			// The callback is attached before show so dismissal and failure are caught.
			mInterstitialAd.show(activity);
		}
	}

	@Override
	public void prepareInterstitialAd( Activity activity) {

		Log.i("Ads","prepareInterstitital - called");
		if(!adMobInitializationDone) return;

		// An ad that is already loaded is kept instead of being requested again.
		if(mInterstitialAd != null) return;

		loadNewInterstitial(activity);

	}
	public void loadNewInterstitial( final Context context ) {
		if(!adMobInitializationDone) return;

		if(mInterstitialAd != null) return;

		Log.i("Ads","Load new interestial called");

		AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,getAdExtras()).build();

		InterstitialAd.load(context, "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				// The field is filled asynchronously. showInterstitialAd finds it null until this
				// runs.
				mInterstitialAd = interstitialAd;
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadError) {
				super.onAdFailedToLoad(loadError);
				mInterstitialAd = null;
			}
		});
	}


	@Override
	public void onStartApp(Context context){
		Log.i("Ads","OnAppStart - reset interestial add");
		// Drops any interstitial held from an earlier start.
		mInterstitialAd = null;

		RequestConfiguration configuration = new RequestConfiguration.Builder()
		.setTestDeviceIds(testDeviceIds)
		.build();
		// The configuration is applied before initialize so the first requests already use the
		// test devices.
		MobileAds.setRequestConfiguration(configuration);
		MobileAds.initialize(context, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				// Runs once the SDK reports initialization finished, which unblocks all gated
				// loads.
				adMobInitializationDone = true;
			}
		});
	}

	//Rewarded video add
	@Override
	public void prepareRewardedVideo( final Context context, CustomAdEventHandler handler) {

		if(!adMobInitializationDone) return;
		// The handler is stored even when an ad is already loaded, so the reward goes to the
		// screen that prepared the video last.
		this.adEventHandler = handler;
		// A video that is already loaded is kept. Only the handler was replaced.
		if(mRewardedVideoAd != null) return;

		loadRewardVideo();
	}


	@Override
	public void loadRewardVideo (){

		AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,getAdExtras()).build();
		// Uses the application context, so loading needs no activity.
		RewardedAd.load(ParkingSMSApplication.getContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID", adRequest, new RewardedAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {

				mRewardedVideoAd = null;
			}

			@Override
			public void onAdLoaded(RewardedAd rewardedAd) {
				mRewardedVideoAd = rewardedAd;
				if( adEventHandler != null){
					// Tells the registered screen a video is ready to show.
					adEventHandler.onRewardedVideoAdLoaded();
				}
			}
		});

	}

	@Override
	public boolean isRewardVideoLoaded() { return mRewardedVideoAd != null; }

	public void showRewardVideo(final Activity activity) {

		if(mRewardedVideoAd == null) return;

		mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				// Called when fullscreen content is dismissed.
				mRewardedVideoAd = null;
				// Reloads only after dismissal. After a failed show the field stays null until
				// prepareRewardedVideo or loadRewardVideo is called again.
				loadRewardVideo(); //reload video immediately
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				// Called when fullscreen content failed to show.
				mRewardedVideoAd = null;
			}
			@Override
			public void onAdShowedFullScreenContent() {
				// Called when fullscreen content is shown.
			}
			@Override
			public void onAdClicked() {
				// Called when a click is recorded for an ad.
			}

			@Override
			public void onAdImpression() {
			// Called when an impression is recorded for an ad.
			}
		});

		// The reward type and amount are passed on unchanged to the stored handler.
		mRewardedVideoAd.show(activity, new OnUserEarnedRewardListener() {
			@Override
			public void onUserEarnedReward(RewardItem rewardItem) {
				adEventHandler.onRewarded(rewardItem.getType(),rewardItem.getAmount());
			}
		});

	}
	@Override
	public boolean canDisplayRewardAds() {return true;}

	@Override
	public boolean getAdsAreRemoved(){ return false; }
}
