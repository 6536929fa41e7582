/*
 * Shows the app's settings screen as one list of property rows held by a PropListAdapter, filled
 * from the "Settings" SharedPreferences and written back when the screen pauses. onResume rebuilds
 * the whole list through adapterInitData, so sections appear or disappear depending on
 * subscription support, remaining ad-free time, notification permission, ad removal and a
 * debug-device check. onPause finds rows again by their title string id, so each id it reads must
 * match a row that adapterInitData added. A Handler redraws the ad-free countdown row every second
 * while that row exists. onActivityResult handles the ringtone picker and consent screen results,
 * matched by the string ids used as request codes.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.prinotor.android.ParkingSMS.CustomAdHandler;
import com.prinotor.android.ParkingSMS.CustomPermisionChecker;
import com.prinotor.android.ParkingSMS.Logger;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.ParkingSMSApplication;
import com.prinotor.android.ParkingSMS.StringUtil;
import com.prinotor.android.ParkingSMS.UI.AppRater;
import com.prinotor.android.ParkingSMS.UI.MyLocation;
import com.prinotor.android.ParkingSMS.UI.PropListAdapter;
import com.prinotor.android.ParkingSMS.UI.PropListItemAlarmChooser;
import com.prinotor.android.ParkingSMS.UI.PropListItemInfoTwoColumns;
import com.prinotor.android.ParkingSMS.UI.PropListItemNumberPicker;
import com.prinotor.android.ParkingSMS.UI.PropListItemSpinner;
import com.prinotor.android.ParkingSMS.UI.PropListItemSpinnerItem;
import com.prinotor.android.ParkingSMS.UI.PropListItemStringForwardClick;
import com.prinotor.android.ParkingSMS.Utils;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MoreActivity extends Activity
{
	/**
	 * Bound to the adapter in onCreate; updateItemAtPosition also uses it to find the on-screen
	 * view of a single row.
	 */
	ListView list;
    /**
     * Created once with the activity and never replaced; each onResume empties its Properties list
     * and refills it, and it also receives row clicks.
     */
    PropListAdapter adapter = new PropListAdapter();
    /**
     * Opened once in onCreate; onPause and onActivityResult write through the same editor and
     * commit it.
     */
    SharedPreferences prefs;
	SharedPreferences.Editor editor;	
	//Alarm sound chooser
	PropListItemAlarmChooser alarm_chooser;
	
	/**
	 * Only assigned when an ad handler exists and ads are not removed, which is why
	 * onActivityResult checks it for null before updating its text.
	 */
	PropListItemStringForwardClick gdpr_app;
	/**
	 * Assigned only when MySettings.canDisplaySubscription() is true; onResume and the debug reset
	 * row update its value text.
	 */
	PropListItemStringForwardClick  subscription_activity_forward;
	
    /**
     * Created as a field on the main thread, so the countdown runnable posted to it runs on the UI
     * thread and may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Non-null only while the reward section is in the list; the countdown runnable and onResume
     * use that as the signal to keep ticking.
     */
    PropListItemInfoTwoColumns rewardInfo;
	/**
	 * Loaded from MySettings when the reward row is built; prepareRewardText reads both to build
	 * the row's text.
	 */
	Calendar rewardEnd = null, rewardStart = null;
	/**
	 * Two parallel texts built by prepareRewardText: labels on the left and values on the right,
	 * kept line-aligned by matching newlines.
	 */
	String rewardTextLeft = "",rewardTextRight = "";
	
	//To know location in prop list if need to update it
	int REWARD_VIDEO_POSITION = 0;
	
	/**
	 * Countdown tick: rebuilds the reward text from the current time and redraws just that row,
	 * then schedules itself again one second later, forming a chain that only removeCallbacks or a
	 * null rewardInfo ends.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		   public void run() 
		   {
			   if(rewardInfo != null)
			   {
				   prepareRewardText();
				   
				   rewardInfo.updateText(rewardTextLeft,rewardTextRight);
				   // Redraws only the reward row instead of calling notifyDataSetChanged, so the
				   // rest of the list is not rebuilt every second.
				   updateItemAtPosition(REWARD_VIDEO_POSITION);				   
				   // Rescheduling here is what keeps the timer running; onPause removes the
				   // pending post to stop it.
				   mHandler.postDelayed(this, 1000);
			   }
			   
		   }
		};

	/**
	 * Updates one list item in the user's current view
	 * 
	 * @param position
	 */
	private void updateItemAtPosition(int position) {
	    // Turns an adapter position into a child index of the ListView, which holds only visible
	    // rows; e.g. position 3 with first visible position 1 gives child index 2.
	    int visiblePosition = list.getFirstVisiblePosition();
	    View itemView = list
	    .getChildAt(position - visiblePosition);
	    // Rebinds the existing row view in place through the adapter; if the row is off screen
	    // getChildAt gives null and the returned view is discarded, so nothing visible changes.
	    list.getAdapter()
	    .getView(position, itemView, list);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// uses it.
		MySettings.setTheme(this,false);
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.more_activity);
		
		// Same private preferences file whose keys are read when the rows are built and written in
		// onPause.
		prefs = getSharedPreferences("Settings",MODE_PRIVATE);
		editor = prefs.edit();
		
		list = (ListView) findViewById(R.id.propList);
		list.setAdapter(adapter);
		// The adapter doubles as the click listener, so the row objects' own click handlers are
		// dispatched from there.
		list.setOnItemClickListener(adapter);
	}
	
	/**
	 * Builds every row in display order, with a separator before each section. Each spinner gets
	 * its title string id and the stored value, with the default given in getLong, and then one
	 * item per allowed value mapped to a label. The title ids double as lookup keys for onPause.
	 */
	private void adapterInitData()
	{
		// Emptied first so repeated calls do not append a second copy of every row.
		adapter.Properties.clear();
		if(MySettings.canDisplaySubscription())
		{
			adapter.addSeparator(R.string.subscriptions);
			subscription_activity_forward = new
					PropListItemStringForwardClick(new OnItemClickListener() {
					        @Override
					        public void onItemClick(AdapterView<?> arg0, View arg1,
					                int arg2, long arg3) 
					        {	
					        	Intent intent = new Intent(MoreActivity.this, SubscriptionActivity.class);
					        	// The request code is the string id; onActivityResult has no
					        	// branch for it, and the row text is refreshed by the list rebuild
					        	// in onResume instead.
					        	startActivityForResult(intent,R.string.subscriptions);
					        }
					    },0,getString(R.string.subscriptions),getsCurrentSubscription());
			subscription_activity_forward.NEW_SETTINGS_ID = MySettings.ID_SETTINGS_SUBSCRIPTION;
					
			adapter.addItem(subscription_activity_forward);
		}
		// The reward section is shown only while ad-free time remains. rewardInfo is null
		// otherwise, and then the timer stops or never starts.
		rewardInfo = null;
		if(MySettings.getMillisLeftWithoutAds() > 0)
		{
			adapter.addSeparator(R.string.rewards);
			// Start may be null; prepareRewardText leaves out the start line in that case.
			rewardStart = MySettings.getNoAdsStartDate();
			rewardEnd = MySettings.getNoAdsEndDate();
			
			prepareRewardText();
			
			rewardInfo = new PropListItemInfoTwoColumns(0,getString(R.string.days_without_ads),rewardTextLeft,rewardTextRight);
			
			// addItem returns the row's position, which the countdown runnable later passes to
			// updateItemAtPosition.
			REWARD_VIDEO_POSITION = adapter.addItem(rewardInfo);			
		}
		
		//Settings
		adapter.addSeparator(R.string.Settings);
		
		// Automatic city detection defaults to 0 (Off), while most of the On/Off switches below
		// default to 1 (On).
		PropListItemSpinner spinner = new PropListItemSpinner(R.string.automatic_city_detection,prefs.getLong("automatic_city",0));
		spinner.addItem(new PropListItemSpinnerItem(1, R.string.On));
		spinner.addItem(new PropListItemSpinnerItem(0, R.string.Off));
		adapter.addItem(spinner);
		
		spinner = new PropListItemSpinner(R.string.discover_usual_parkings,prefs.getLong("usual_parking_detection",1));
		spinner.addItem(new PropListItemSpinnerItem(1, R.string.On));
		spinner.addItem(new PropListItemSpinnerItem(0, R.string.Off));
		adapter.addItem(spinner);
		
		//Usual parking detection - parking source
		spinner = new PropListItemSpinner(R.string.vehicle_proposal,prefs.getLong("usual_parking_detection_vehicle",1));
		spinner.addItem(new PropListItemSpinnerItem(1, R.string.On));
		spinner.addItem(new PropListItemSpinnerItem(0, R.string.Off));
		adapter.addItem(spinner);
		
		//Usual parking detection - parking duration
		spinner = new PropListItemSpinner(R.string.duration_proposal,prefs.getLong("usual_parking_detection_duration",1));
		spinner.addItem(new PropListItemSpinnerItem(1, R.string.On));
		spinner.addItem(new PropListItemSpinnerItem(0, R.string.Off));
		adapter.addItem(spinner);
		
		
		// Three-valued setting: 0 is off, 1 updates only existing towns, 2 updates existing ones
		// and adds new towns.
		spinner = new PropListItemSpinner(R.string.automatic_city_update,prefs.getLong("automatic_cities_update",1));
		spinner.addItem(new PropListItemSpinnerItem(0, R.string.Off));
		spinner.addItem(new PropListItemSpinnerItem(1, R.string.sync_towns_only_existing));
		spinner.addItem(new PropListItemSpinnerItem(2, R.string.sync_existing_and_add_new));
		adapter.addItem(spinner);
		
		spinner = new PropListItemSpinner(R.string.allow_duplicate_vehicle_names,prefs.getLong("allow_duplicate_vehicle_names",0));
		spinner.addItem(new PropListItemSpinnerItem(1, R.string.On));
		spinner.addItem(new PropListItemSpinnerItem(0, R.string.Off));
		adapter.addItem(spinner);
		
		//Alarm settings
		adapter.addSeparator(R.string.Alarm);
		// Without notification permission the alarm rows are replaced by one row that opens the
		// app's system settings, and notifications_enabled records this so onPause does not look
		// up the missing alarm rows.
		if(!CustomPermisionChecker.isPostNotificationsGranted(this)){
			notifications_enabled = false;
			PropListItemStringForwardClick interact_with_calendar_item = new
					PropListItemStringForwardClick(new OnItemClickListener() {
					        @Override
					        public void onItemClick(AdapterView<?> arg0, View arg1,
					                int arg2, long arg3) 
					        {	
					        	CustomPermisionChecker.showAppSettings(MoreActivity.this);
					        }
					    },0,getString(R.string.alarm_not_possible),getString(R.string.post_notiffications_not_granted));
			adapter.addItem(interact_with_calendar_item);
					
		}else{
			notifications_enabled = true;
			// R.string.Alarm_sound serves both as the row's title id and as the request code that
			// onActivityResult checks when the ringtone picker returns.
			alarm_chooser = new PropListItemAlarmChooser(R.string.Alarm_sound,this,R.string.Alarm_sound, MySettings.getRingtoneUri());
			adapter.addItem(alarm_chooser);
					
			spinner = new PropListItemSpinner(R.string.Repeat_if_alarm_missed,prefs.getLong("repeat_missed_alarm",0));
			spinner.addItem(new PropListItemSpinnerItem(1, R.string.On));
			spinner.addItem(new PropListItemSpinnerItem(0, R.string.Off));
			adapter.addItem(spinner);
			
			// Repeat interval in minutes, default 3, limited to 1 to 20.
			PropListItemNumberPicker picker = new PropListItemNumberPicker(R.string.Repeat_alarm_time,getString(R.string.Repeat_alarm_time),prefs.getInt("repeat_alarm_time", 3));
			picker.MinRange = 1; picker.MaxRange = 20; picker.Suffix = getString(R.string.min);
			adapter.addItem(picker);
		}
		
		// Bonus parking time settings
		adapter.addSeparator(R.string.bonus_parking_time);
		spinner = new PropListItemSpinner(R.string.Applaying_bonus_time,prefs.getLong("bonus_parking_time",1));
		// Labels come from the array resource at the given index, so values 0, 1 and 2 line up
		// with array entries 0, 1 and 2.
		spinner.addItem(new PropListItemSpinnerItem(0, R.array.bonus_parking_time_action,0));
		spinner.addItem(new PropListItemSpinnerItem(1, R.array.bonus_parking_time_action,1));
		spinner.addItem(new PropListItemSpinnerItem(2, R.array.bonus_parking_time_action,2));
		adapter.addItem(spinner);
				
		// 0 takes the bonus time from the zone definition; 1 uses the custom minutes chosen in the
		// picker below.
		spinner = new PropListItemSpinner(R.string.Bonus_parking_time_source,prefs.getLong("bonus_parking_time_use_custom_value",0));
		spinner.addItem(new PropListItemSpinnerItem(0, R.string.Use_bonus_time_from_zone_definition));
		spinner.addItem(new PropListItemSpinnerItem(1, R.string.Use_custom_bonus_time));
		adapter.addItem(spinner);
		
		// Custom bonus minutes, default 5, range 1 to 20; stored as an int, unlike the spinner
		// values, which are longs.
		PropListItemNumberPicker picker = new PropListItemNumberPicker(R.string.Custom_bonus_time,getString(R.string.Custom_bonus_time),prefs.getInt("bonus_parking_time_custom_value", 5));
		picker.MinRange = 1; picker.MaxRange = 20; picker.Suffix = getString(R.string.min);
		adapter.addItem(picker);
		
		// Confirmation sms settings
		adapter.addSeparator(R.string.Confirmation_sms);
		spinner = new PropListItemSpinner(R.string.Check_confirmation_sms,prefs.getLong("confirmation_sms_check",1));
		spinner.addItem(new PropListItemSpinnerItem(1, R.string.On));
		spinner.addItem(new PropListItemSpinnerItem(0, R.string.Off));
		adapter.addItem(spinner);
		
		picker = new PropListItemNumberPicker(R.string.Confirmation_sms_timeout,getString(R.string.Confirmation_sms_timeout),prefs.getInt("confirmation_sms_timeout", 5));
		picker.MinRange = 1; picker.MaxRange = 20; picker.Suffix = getString(R.string.min);
		adapter.addItem(picker);
		
		// 0 never adjusts, 1 adjusts only within the maximum deviation set by the next picker, 2
		// always adjusts.
		spinner = new PropListItemSpinner(R.string.Synchronize_time_according_to_the_confirmation_SMS,prefs.getLong("confirmation_sms_adjust_time",1));
		spinner.addItem(new PropListItemSpinnerItem(0, R.string.Never));
		spinner.addItem(new PropListItemSpinnerItem(1, R.string.if_deviate_less_than_the_maximum_deviation));
		spinner.addItem(new PropListItemSpinnerItem(2, R.string.Always));
		adapter.addItem(spinner);
		
		// Maximum deviation in minutes, default 10, range 1 to 60.
		picker = new PropListItemNumberPicker(R.string.The_maximum_time_deviation,getString(R.string.The_maximum_time_deviation),prefs.getInt("confirmation_sms_adjust_minutes", 10));
		picker.MinRange = 1; picker.MaxRange = 60; picker.Suffix = getString(R.string.min);
		adapter.addItem(picker);
		
		//GUI Settings
		adapter.addSeparator(R.string.User_interface);
		
		// Three states: 0 off, 1 on, 2 on with an animation.
		spinner = new PropListItemSpinner(R.string.Confirmation_of_sending_sms,prefs.getLong("confirmation_of_sending_sms",1));
		spinner.addItem(new PropListItemSpinnerItem(0, R.string.Off));
		spinner.addItem(new PropListItemSpinnerItem(1, R.string.On));
		spinner.addItem(new PropListItemSpinnerItem(2, R.string.on_with_animation));			
		adapter.addItem(spinner);
		
		spinner = new PropListItemSpinner(R.string.Notifications,prefs.getLong("notifications",1));
		spinner.addItem(new PropListItemSpinnerItem(1, R.string.On));
		spinner.addItem(new PropListItemSpinnerItem(0, R.string.Off));
		adapter.addItem(spinner);
		
		// The theme choice is stored as a long under black_theme_long: 0 white, 1 black.
		spinner = new PropListItemSpinner(R.string.user_interface,prefs.getLong("black_theme_long",0));
		spinner.addItem(new PropListItemSpinnerItem(0, R.string.white_theme));
		spinner.addItem(new PropListItemSpinnerItem(1, R.string.black_theme));
		adapter.addItem(spinner);
		
		// The label shown on the consent row is eu_consent_no when the non-personalized ads
		// preference equals 1, and eu_consent_yes for any other value.
		String ad_preferance = getString(R.string.eu_consent_yes);
		if (CustomAdHandler.getShowNonPersonalizedAdsPrefs(this) == 1) 
			ad_preferance = getString(R.string.eu_consent_no);
		boolean AdsAreRemoved = false;
		// The ad handler comes from the application object; when it is null neither the consent
		// row nor the ad-free thank-you row is added.
		CustomAdHandler adHandler = ((ParkingSMSApplication)getApplication()).getAdHandler();
		
		if(adHandler != null)
		{
			if(!adHandler.getAdsAreRemoved())
			{
				
				adapter.addSeparator(R.string.GDPR);
				
				gdpr_app = new
						PropListItemStringForwardClick(new OnItemClickListener() {
						        @Override
						        public void onItemClick(AdapterView<?> arg0, View arg1,
						                int arg2, long arg3) 
						        {
						        	Intent intent = new Intent(MoreActivity.this, GdprConsentActivity.class);
						        	// R.string.GDPR is the request code that onActivityResult uses
						        	// to either close this screen or refresh the consent label.
						        	startActivityForResult(intent,R.string.GDPR);	              
						        }
						    },0,getString(R.string.eu_consent_question),ad_preferance);
						
				adapter.addItem(gdpr_app);
			}
			else
			{
				AdsAreRemoved = true;
			}
		}
		adapter.addSeparator(R.string.Parking_SMS_Scheduler);
		
		PropListItemStringForwardClick manage_consent = new
				PropListItemStringForwardClick(new OnItemClickListener() {
				        @Override
				        public void onItemClick(AdapterView<?> arg0, View arg1,
				                int arg2, long arg3) 
				        {
							// Shows the consent SDK's privacy options form; the dismissal callback
							// is empty, so nothing in the list changes after the form closes.
							UserMessagingPlatform.showPrivacyOptionsForm( MoreActivity.this,
								        	new ConsentForm.OnConsentFormDismissedListener() 
				        					{
											    @Override
											    public void onConsentFormDismissed(FormError formError) 
											    {
											    }
											});
				        	};
				    },0,getString(R.string.privacy_policy),getString(R.string.consent_management));
				adapter.addItem(manage_consent);			
		
		// Ad-free users get an informational row whose click handler does nothing.
		if(AdsAreRemoved)
		{
			PropListItemStringForwardClick info_item = new
					PropListItemStringForwardClick(new OnItemClickListener() {
					        @Override
					        public void onItemClick(AdapterView<?> arg0, View arg1,
					                int arg2, long arg3) 
					        {}
					    },0,getString(R.string.ad_free_version),getString(R.string.thank_you));
				adapter.addItem(info_item);
		}	  
		
	  //Rate app
	  PropListItemStringForwardClick rate_app = new
				PropListItemStringForwardClick(new OnItemClickListener() {
				        @Override
				        public void onItemClick(AdapterView<?> arg0, View arg1,
				                int arg2, long arg3) 
				        {
				        	AppRater.RateApp(MoreActivity.this);
				        }
				    },0,getString(R.string.Rate_Parking_SMS_Scheduler),getString(R.string.Rate_app_text));
			adapter.addItem(rate_app);
			
		 PropListItemStringForwardClick beta_test = new
					PropListItemStringForwardClick(new OnItemClickListener() {
					        @Override
					        public void onItemClick(AdapterView<?> arg0, View arg1,
					                int arg2, long arg3) 
					        {
					        	// The builder comes from MySettings rather than being created
					        	// here; the OK button opens the app's store page and Cancel just
					        	// closes the dialog.
					        	AlertDialog.Builder builder = MySettings.AlertDialogBuilder(MoreActivity.this);
								builder.setTitle(R.string.Become_a_beta_tester);
					    	    builder.setMessage(R.string.Beta_tester_info);
					    	    
								builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
					    	    {
					    	        public void onClick(DialogInterface dialog, int which) 
					    	        {
					    	        	Intent intent = new Intent(Intent.ACTION_VIEW);
										// ACTION_VIEW with a web address lets the system choose an
										// app that can open the store listing.
										intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.prinotor.android.ParkingSMS"));
										
	                                    startActivity(intent);
	                                    
	            						dialog.dismiss();	
	            					}
	            				});			
								
								builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					    	    {
					    	        public void onClick(DialogInterface dialog, int which) 
					    	        {
	            						dialog.dismiss();	
	            					}
	            				});

					    	    // Create the AlertDialog
					    	    AlertDialog dialog = builder.create();	
					    	    dialog.show();
					        }
				    },0,getString(R.string.beta_testing),getString(R.string.Become_a_beta_tester));
				adapter.addItem(beta_test);
			
		        // The device ID is appended to the app info row's text, so the user can read it
		        // from this screen.
		        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
			    PropListItemStringForwardClick show_app_info = new
						PropListItemStringForwardClick(new OnItemClickListener() {
						        @Override
						        public void onItemClick(AdapterView<?> arg0, View arg1,
						                int arg2, long arg3) 
						        {
						        	CustomPermisionChecker.showAppSettings(MoreActivity.this);
						        }
						    },0,getString(R.string.show_app_info),getString(R.string.to_grant_permision_go_to_app_details) + "\nDevice ID: " + android_id);
					adapter.addItem(show_app_info);
					
		// A spinner used only to display a list: bJustDisplayList is set, the value text is
		// emptied, and each entry is wrapped in newlines. Entries are numbered newest first, from
		// 11 down to 0, and the constructor value 11 matches the topmost entry.
		PropListItemSpinner whats_new = new PropListItemSpinner(R.string.whats_new_title, 11);
		whats_new.value = "";
		whats_new.itemsPrefix = "\n";
		whats_new.itemsSufix = "\n";
		whats_new.bJustDisplayList = true;
		whats_new.addItem(new PropListItemSpinnerItem(11, R.string.whats_new_6_3));
		whats_new.addItem(new PropListItemSpinnerItem(10, R.string.whats_new_6_0_0));
		whats_new.addItem(new PropListItemSpinnerItem(9, R.string.whats_new_5_2));
		whats_new.addItem(new PropListItemSpinnerItem(8, R.string.whats_new_50));
		whats_new.addItem(new PropListItemSpinnerItem(7, R.string.whats_new_41));
		whats_new.addItem(new PropListItemSpinnerItem(6, R.string.whats_new_37));
		whats_new.addItem(new PropListItemSpinnerItem(5, R.string.whats_new_35));
		whats_new.addItem(new PropListItemSpinnerItem(4, R.string.whats_new_26));
		whats_new.addItem(new PropListItemSpinnerItem(3, R.string.whats_new_25));
		whats_new.addItem(new PropListItemSpinnerItem(2, R.string.whats_new_18));
		whats_new.addItem(new PropListItemSpinnerItem(1, R.string.whats_new_16));
		whats_new.addItem(new PropListItemSpinnerItem(0, R.string.whats_new_15));			
		adapter.addItem(whats_new);
		
		// Debug rows and the log-sending row always come last, after all user settings.
		prepareDebugOptions();
	}
	
	/**
	 * Maps the stored subscription state to a label: 1 is active, -1 invites the user to
	 * subscribe, and any other value, such as 0, is shown as unknown.
	 */
	private String getsCurrentSubscription()
	{
		String txtSubscription = getString(R.string.subscription_unknown);
		if(MySettings.getSubscriptionState() ==  1)txtSubscription = getString(R.string.subscription_active);
		else if(MySettings.getSubscriptionState() ==  -1)txtSubscription = getString(R.string.subscribe_to_remove_ads);
		
		return txtSubscription;
	}
	
	/**
	 * Builds the reward row's two columns from the current time. For example, an end two hours
	 * from now gives 7,200,000 ms left, which Utils.remainingTimeAsText turns into the first value
	 * line. Start and end date lines follow, each added only if that date is set, so both columns
	 * always have the same number of lines.
	 */
	private void prepareRewardText()
	{
		GregorianCalendar currentDate = new GregorianCalendar();
		
		long nMilisLeft = rewardEnd.getTimeInMillis() - currentDate.getTimeInMillis();
		
		rewardTextLeft = getString(R.string.remaining_time) + "\n";
		rewardTextRight = Utils.remainingTimeAsText(nMilisLeft) + "\n";			
		
		StringUtil spu = new StringUtil(this);
		
		if(rewardStart != null)
		{
			rewardTextLeft += getString(R.string.txt_start) + "\n";
			rewardTextRight += spu.getDateTimeString(rewardStart.getTime()) + "\n";
		}
		
		if(rewardEnd != null)
		{
			rewardTextLeft += getString(R.string.End);
			rewardTextRight += spu.getDateTimeString(rewardEnd.getTime());
		}
	}
	
	/**
	 * Debug rows are added only when MySettings.isGoranS21Device() returns true. Each click action
	 * is wrapped in a try with an empty catch, so a failing action does nothing visible.
	 */
	private void prepareDebugOptions()
	{
		 if(MySettings.isGoranS21Device())
		 {
		 
		 adapter.addSeparator(R.string.debug_mode);
		 
		 PropListItemStringForwardClick reset_detect_city = new
					PropListItemStringForwardClick(new OnItemClickListener() {
					        @Override
					        public void onItemClick(AdapterView<?> arg0, View arg1,
					                int arg2, long arg3) 
					        {
					            try {
					            	// Clears the stored time of the last SendSMSActivity resume,
					            	// so the next resume counts as one after a long inactivity.
					            	MySettings.resetSmsActivityResumedBefore();
					            	 
					            } catch (Exception e) {
					            }
					        }
					    },0,"Reset SendSMSActivity:onResume() last time","After 60 minutes of inactivity try to dettect current town");
				adapter.addItem(reset_detect_city);
				
				PropListItemStringForwardClick last_account = new
						PropListItemStringForwardClick(new OnItemClickListener() {
						        @Override
						        public void onItemClick(AdapterView<?> arg0, View arg1,
						                int arg2, long arg3) 
						        {
						            try {
						            	// Setting the last seen settings ID to 0 makes every
						            	// settings entry count as unseen again.
						            	MySettings.setLastSettingsSeenID(0);
						            } catch (Exception e) {
						            }
						        }
						    },0,"Reset new setting seen","Reset new setting seen ID to 0.");
					adapter.addItem(last_account);
				
				PropListItemStringForwardClick reset_reward = new
						PropListItemStringForwardClick(new OnItemClickListener() {
						        @Override
						        public void onItemClick(AdapterView<?> arg0, View arg1,
						                int arg2, long arg3) 
						        {
						            try {
						            	// -1 is passed as the number of days without ads to clear
						            	// the reward period.
						            	MySettings.setDaysWithoutAds(-1);
						            } catch (Exception e) {
						            }
						        }
						    },0,"Reset reward","Reset 30 days no ads reward period.");
					adapter.addItem(reset_reward);
					
					PropListItemStringForwardClick reward_ready = new
							PropListItemStringForwardClick(new OnItemClickListener() {
							        @Override
							        public void onItemClick(AdapterView<?> arg0, View arg1,
							                int arg2, long arg3) 
							        {
							            try {
							            	// Marks the reward as nearly complete, then raises the
							            	// sent SMS count one step at a time to at least 11; if
							            	// it is already 11 or more the loop does not run.
							            	MySettings.testRewardDone(15);
							            	while (MySettings.getSmsSentCount() < 11) {
							            		MySettings.incrementSmsSentCount();
											}
							            } catch (Exception e) {
							            }
							        }
							    },0,"Reward almost done","Set reward almost done.");
						adapter.addItem(reward_ready);
						
					PropListItemStringForwardClick reset_terms = new
							PropListItemStringForwardClick(new OnItemClickListener() {
							        @Override
							        public void onItemClick(AdapterView<?> arg0, View arg1,
							                int arg2, long arg3) 
							        {
							            try {
							            	MySettings.setTermsOfUseAccepted(false);
							            } catch (Exception e) {
							            }
							        }
							    },0,"Reset terms","Reset Terms of use.");
						adapter.addItem(reset_terms);
						
					PropListItemStringForwardClick reset_conset = new
							PropListItemStringForwardClick(new OnItemClickListener() {
							        @Override
							        public void onItemClick(AdapterView<?> arg0, View arg1,
							                int arg2, long arg3) 
							        {
							            try {
							            	ConsentInformation consentInformation =
							            			UserMessagingPlatform.getConsentInformation(MoreActivity.this);
							            	consentInformation.reset();
							            } catch (Exception e) {
							            }
							        }
							    },0,"Reset conset","Reset manage conset options.");
						adapter.addItem(reset_conset);
						
					PropListItemStringForwardClick reset_last_ungranted_permissions = new
							PropListItemStringForwardClick(new OnItemClickListener() {
							        @Override
							        public void onItemClick(AdapterView<?> arg0, View arg1,
							                int arg2, long arg3) 
							        {
							            try {
							            	MySettings.ResetAskedForUngrantedPermissions();
							            	MySettings.ResetAskedForAlarmUngrantedPermissions();
							            } catch (Exception e) {
							            }
							        }
							    },0,"Reset asked for permission","Reset last date asking for ungranted permission.");
						adapter.addItem(reset_last_ungranted_permissions);
						
		        PropListItemStringForwardClick reset_whats_new = new
								PropListItemStringForwardClick(new OnItemClickListener() {
								        @Override
								        public void onItemClick(AdapterView<?> arg0, View arg1,
								                int arg2, long arg3) 
								        {
								            try 
								            { 
								            	// A local editor that shadows the field; commit
								            	// writes synchronously, so the reset is stored
								            	// before the toast appears.
								            	SharedPreferences.Editor editor = prefs.edit();
								            	editor.putInt("whats_new_id", 0);
								            	editor.commit(); 
								            	
								            	Logger.NotifyTextInfo(ParkingSMSApplication.getContext(), "Reset whats new done.");
								            } catch (Exception e) {
								            }
								        }
								    },0,"Reset whats new","Reset whats new to not seen.");
							adapter.addItem(reset_whats_new);
							
			        PropListItemStringForwardClick reset_confirmation_checked = new
									PropListItemStringForwardClick(new OnItemClickListener() {
									        @Override
									        public void onItemClick(AdapterView<?> arg0, View arg1,
									                int arg2, long arg3) 
									        {
									            try 
									            { 
									            	SharedPreferences.Editor editor = prefs.edit();
									            	// Writes 0 under the key
									            	// conf_sms_timeout_set_to_ome, the flag named in
									            	// this row's description.
									            	editor.putInt("conf_sms_timeout_set_to_ome", 0);
									            	editor.commit(); 
									            	
									            	Logger.NotifyTextInfo(ParkingSMSApplication.getContext(), "Reset confirmation check done.");
									            } catch (Exception e) {
									            }
									        }
									    },0,"Reset confirmation check","Reset confrimation check to 0. To reset confirmation sms timeou from 5 to 1.");
								adapter.addItem(reset_confirmation_checked);
								
								
			        PropListItemStringForwardClick kill_app = new
									PropListItemStringForwardClick(new OnItemClickListener() {
									        @Override
									        public void onItemClick(AdapterView<?> arg0, View arg1,
									                int arg2, long arg3) 
									        {
									            try 
									            { 
									            	// Ends the whole process at once, so the next launch
									            	// starts from a cold state.
									            	System.exit(0);
									            } catch (Exception e) {
									            }
									        }
									    },0,"Kill app","Force exiting app here. For testing whats new and terms of use");
								adapter.addItem(kill_app);
								
								
								
			        PropListItemStringForwardClick reset_subscription = new
									PropListItemStringForwardClick(new OnItemClickListener() {
									        @Override
									        public void onItemClick(AdapterView<?> arg0, View arg1,
									                int arg2, long arg3) 
									        {
									            try 
									            {
									            	SharedPreferences.Editor editor = prefs.edit();
									            	// Writes -1 straight into preferences, then
									            	// recomputes the subscription row text through
									            	// getsCurrentSubscription and redraws the list.
									            	editor.putInt("Subsription_state", -1);
									            	editor.commit(); 
									            	
									            	subscription_activity_forward.value = getsCurrentSubscription();					            	
									            	adapter.notifyDataSetChanged();
									            	
									            	Logger.NotifyTextInfo(ParkingSMSApplication.getContext(), "Reset subscription done.");
									            } catch (Exception e) {
									            }
									        }
									    },0,"Reset subscription","Reset subscription setting to INACTIVE");
								adapter.addItem(reset_subscription);
		 }
								
				// The row is built on every device but added to the list only when the device ID
				// matches one of the two fixed values below.
				PropListItemStringForwardClick send_log = new
				        PropListItemStringForwardClick(new OnItemClickListener() {
				                @Override
				                public void onItemClick(AdapterView<?> arg0, View arg1,
				                        int arg2, long arg3) 
				                {
				                    try 
				                    {
				                    	String[] TO = {"support@devmail.example" };
				                        // ACTION_SENDTO with a mailto URI limits the choice to
				                        // email apps, and the chooser lets the user pick one.
				                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", TO[0], null));

				                        // Message body: a heading, a blank line, then the text
				                        // returned by MyLocation.getLog().
				                        String strLog = getString(R.string.LOCATION_DETECTION_LOG) + "\r\n\r\n" + MyLocation.getLog();
				                        
				                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.SEND_LOCATION_LOG));
				                        intent.putExtra(Intent.EXTRA_TEXT, strLog);
				                        		
				                        startActivity(Intent.createChooser(intent, getString(R.string.SEND_EMAIL)));
				                    } catch (Exception e) {
				                        // A failure is only printed to the log; the user gets no
				                        // message.
				                        e.printStackTrace();
				                    }

				                }
				            },0,getString(R.string.SEND_LOCATION_LOG),getString(R.string.SEND_LOCATION_LOG_INFO));
						
				
				
				// Compared ignoring case, so the stored IDs match whatever letter case the system
				// returns.
				String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
				//Developer devices only
				if(android_id.compareToIgnoreCase("864d41662017b1fc") == 0 ||
						android_id.compareToIgnoreCase("c99683d96d0fb0d3") == 0	)
				{
					adapter.addItem(send_log);
				}
	}
	
	@Override
	public void onResume() 
	{
		// The list is rebuilt on every resume, so settings changed on other screens or in child
		// activities show up on return.
		super.onResume();	
		
		adapter.Properties.clear();
		adapterInitData();
		
		if(rewardInfo != null)
		{
			// Any pending tick is removed before posting a new one, so a second resume cannot
			// start a second one-second chain; the first tick comes after 100 ms.
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, 100);
		}
		
		if(subscription_activity_forward != null)
		{
			// Refreshes the subscription label from the current state, in case it changed while a
			// child activity was open.
			subscription_activity_forward.value = getsCurrentSubscription();
		}
		
		// Tells the ListView that the rows were rebuilt, so it redraws them.
		adapter.notifyDataSetChanged();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// The countdown stops first, so no tick runs while the screen is not visible.
		mHandler.removeCallbacks(mUpdateTimeTask);
		
		// Every row's current value is copied to its preference key. The key names and int/long
		// types must match those read in adapterInitData, or the next rebuild will show defaults.
		editor.putLong("automatic_city", adapter.GetPropListItem(R.string.automatic_city_detection).getLong());
		editor.putLong("usual_parking_detection", adapter.GetPropListItem(R.string.discover_usual_parkings).getLong());
		editor.putLong("usual_parking_detection_vehicle", adapter.GetPropListItem(R.string.vehicle_proposal).getLong());
		editor.putLong("usual_parking_detection_duration", adapter.GetPropListItem(R.string.duration_proposal).getLong());
		editor.putLong("automatic_cities_update", adapter.GetPropListItem(R.string.automatic_city_update).getLong());			
		
		editor.putLong("allow_duplicate_vehicle_names", adapter.GetPropListItem(R.string.allow_duplicate_vehicle_names).getLong());			

		// Alarm rows exist only when notification permission was granted at build time; looking
		// them up otherwise would find no row.
		if(notifications_enabled) {
			editor.putInt("repeat_alarm_time", adapter.GetPropListItem(R.string.Repeat_alarm_time).getInt());
			editor.putLong("repeat_missed_alarm", adapter.GetPropListItem(R.string.Repeat_if_alarm_missed).getLong());
			// The alarm sound is saved as the chooser's string form of its ringtone URI.
			editor.putString("alarm_sound",adapter.GetPropListItem(R.string.Alarm_sound).getString());
		}

		
		editor.putLong("notifications", adapter.GetPropListItem(R.string.Notifications).getLong());	
		editor.putLong("black_theme_long", adapter.GetPropListItem(R.string.user_interface).getLong());
		
		editor.putLong("bonus_parking_time_use_custom_value", adapter.GetPropListItem(R.string.Bonus_parking_time_source).getLong());
		editor.putInt("bonus_parking_time_custom_value", adapter.GetPropListItem(R.string.Custom_bonus_time).getInt());
		editor.putLong("bonus_parking_time", adapter.GetPropListItem(R.string.Applaying_bonus_time).getLong());			
		
		editor.putLong("confirmation_sms_check", adapter.GetPropListItem(R.string.Check_confirmation_sms).getLong());
		editor.putInt("confirmation_sms_timeout", adapter.GetPropListItem(R.string.Confirmation_sms_timeout).getInt());
		editor.putLong("confirmation_sms_adjust_time", adapter.GetPropListItem(R.string.Synchronize_time_according_to_the_confirmation_SMS).getLong());
		editor.putInt("confirmation_sms_adjust_minutes", adapter.GetPropListItem(R.string.The_maximum_time_deviation).getInt());
		editor.putLong("confirmation_of_sending_sms", adapter.GetPropListItem(R.string.Confirmation_of_sending_sms).getLong());			
		
		// One commit at the end writes all values together and synchronously.
		editor.commit();
	}
	
	/**
	 * Set by adapterInitData each time the list is built: true when the alarm rows are in it.
	 */
	private boolean notifications_enabled = true;
	
	/**
	   * Is called after exiting external activity
	   */
	  protected void onActivityResult(int requestCode, int resultCode,
	      Intent data) 
	  {
		  // The request code is the string id R.string.Alarm_sound, which is what the alarm
		  // chooser row passes when it starts the ringtone picker.
		  if (requestCode == R.string.Alarm_sound && resultCode == RESULT_OK) 
		  {
			  // The picker returns the chosen ringtone as a URI extra, which the chooser row
			  // stores and turns into its string value.
			  Uri newSelectedRingtoneUri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI); 
			  alarm_chooser.setUri(newSelectedRingtoneUri);
			  // Saved at once, because onResume rebuilds the list from the stored sound.
			  editor.putString("alarm_sound", alarm_chooser.getString()).commit();
		  }
		 // Only reacts when the consent row was built, meaning ads were not removed when the list
		 // was made.
		 if (requestCode == R.string.GDPR && gdpr_app != null) 
		 { 
			 if(resultCode == GdprConsentActivity.RESULT_GDPR_STOP_USING_APP)
			 {
				 // Passes the stop-using-app result on to whichever screen opened this one, then
				 // closes this screen so that screen can act on it.
				 setResult(GdprConsentActivity.RESULT_GDPR_STOP_USING_APP);
				 finish();			 
			 }
			 else
			 {
					// Recomputes the consent label from the stored non-personalized ads
					// preference, using the same rule as when the row is built.
					String ad_preferance = getString(R.string.eu_consent_yes);
					if (CustomAdHandler.getShowNonPersonalizedAdsPrefs(this) == 1) 
						ad_preferance = getString(R.string.eu_consent_no);
				 gdpr_app.value = ad_preferance;
				 
				 adapter.notifyDataSetChanged();
			 }
		 }
	  }
	
}
