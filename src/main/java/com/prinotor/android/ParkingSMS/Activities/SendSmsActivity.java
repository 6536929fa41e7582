/*
 * Collects a parking session (vehicle, town, zone, start time, duration, alarm and SIM) from a
 * fixed list and then either sends the first parking SMS at once or schedules it. onCreate loads
 * the stored selection through DbAdapter, or through WidgetPrefs when launched for a widget, and
 * onPause writes it back. onResume decides between a background city detection and reusing the
 * last obtained location with the usual-parking history. Picker dialogs route their clicks back
 * through onItemClick, told apart by list id. A send click passes a double-click guard, a
 * SIM-country check, an optional confirmation and the SMS permission before
 * startParkingWithCheckedPermission stores the session and finishes.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.prinotor.android.ParkingSMS.CustomAdHandler;
import com.prinotor.android.ParkingSMS.CustomPermisionChecker;
import com.prinotor.android.ParkingSMS.Database.Countries;
import com.prinotor.android.ParkingSMS.Database.CurrentParkingSettings;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingHistoryInfo;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.SimInfo;
import com.prinotor.android.ParkingSMS.Database.Town;
import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.ParkingSMS.Database.Zone;
import com.prinotor.android.ParkingSMS.Logger;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.ParkingSMSApplication;
import com.prinotor.android.ParkingSMS.SmsSender;
import com.prinotor.android.ParkingSMS.StringUtil;
import com.prinotor.android.ParkingSMS.UI.EndOfParkingSmsListAdapter;
import com.prinotor.android.ParkingSMS.UI.MyLocation;
import com.prinotor.android.ParkingSMS.UI.NumberPicker;
import com.prinotor.android.ParkingSMS.UI.PropListAdapter;
import com.prinotor.android.ParkingSMS.UI.PropListItemDate;
import com.prinotor.android.ParkingSMS.UI.PropListItemTime;
import com.prinotor.android.ParkingSMS.UI.SendSmsListAdapter;
import com.prinotor.android.ParkingSMS.UI.ThemedDialog;
import com.prinotor.android.ParkingSMS.UI.TownListAdapter;
import com.prinotor.android.ParkingSMS.UI.TwoLinesListAdapter;
import com.prinotor.android.ParkingSMS.UI.TwoLinesListItem;
import com.prinotor.android.ParkingSMS.UI.VehiclesListAdapter;
import com.prinotor.android.ParkingSMS.UI.ZonesAdapter;
import com.prinotor.android.ParkingSMS.UsualParkingChecker;
import com.prinotor.android.ParkingSMS.Utils;
import com.prinotor.android.ParkingSMS.WidgetPrefs;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * One OnItemClickListener serves the main list and most picker dialog lists, so every list that
 * uses it must have a distinct id checked in onItemClick; the OnCancelListener method is empty.
 */
public class SendSmsActivity extends Activity implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener{
	//views
	SendSmsListAdapter sendSmsListAdapter;
	/**
	 * Duration list adapter, kept so the per-minute refresh can rebuild its messages while that
	 * dialog is open; cleared whenever a new zone is picked, because it was built for the old
	 * zone.
	 */
	EndOfParkingSmsListAdapter eopAdapter;
	ListView sendSmsListView;
	Button btnSendSMS;
	/**
	 * A single field is reused for whichever picker dialog is open; onItemClick dismisses it
	 * before handling a click, so every picker list routed there must have been shown through this
	 * field.
	 */
	Dialog dialog = null;
	private ProgressDialog progress;
	/**
	 * Most recent city detection task; onPause and the back button cancel it through this
	 * reference.
	 */
	private DetectCityAsyncTask detectCityAsyncTask;

	/**
	 * Banner shown after a town was taken from usual-parking history; it may be absent from the
	 * layout, so every use is null-checked.
	 */
	View viewUsualParking;
	//data
	Countries countries;
	/**
	 * Working copy of the user's choices; the adapters read it directly, so each change is
	 * followed by notifyDataSetChanged.
	 */
	ParkingSession session = new ParkingSession();
	/**
	 * Replaced in onCreate by the copy read from the database, and written back in onPause and
	 * whenever a detected or usual town is applied.
	 */
	CurrentParkingSettings currentParkingSettings = new CurrentParkingSettings();
	Vehicle vehicle;
	String txtPhoneNo;
	String txtMessage;
	/**
	 * Becomes true once onTownClicked finds the located town among stored towns; it then stops the
	 * located name from being offered as a download row or extra.
	 */
	boolean bLocatedTownExist = false;
	/**
	 * True until checkLocation first handles a located town, so only the first detection may
	 * replace an already selected town without the ThereWasNoTownSelected flag.
	 */
	boolean bTryToFindTownOnInitActivity = true;
	/**
	 * Static so the detection task and this activity share it; cleared on every resume and at the
	 * end of checkLocation, so each detected name is applied at most once.
	 */
	public static String located_town="";
	MyLocation myLocation = new MyLocation();
	/**
	 * Elapsed-realtime of the last accepted send click, compared against the 700 ms window below.
	 */
	private long mLastClickTime = 0;	
	private long mLastClickTimePeriod = 700;

	/**
	 * Taken from the "widget" extra; any value above zero marks a widget launch, which switches
	 * the theme and skips the interstitial ad.
	 */
	int widget_type =0;
	/**
	 * Above zero, onCreate overrides the selection from WidgetPrefs, and onResume never starts
	 * city detection.
	 */
	int widget_id =0;
	CustomAdHandler adHandler = null;

	ImageView imgLocate = null;

	/**
	 * Location callback used by myLocation; it stores the fix and its town name, then clears
	 * bLocationInProgress, which is what ends the polling loop in
	 * DetectCityAsyncTask.doInBackground.
	 */
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			this.location = location;
			locatedTown = MyLocation.getTownName(SendSmsActivity.this, location);
			// Clearing the static flag here is the only success signal the background loop waits
			// for; if this callback never runs, the loop runs on until bError is set.
			SendSmsActivity.bLocationInProgress = false;
			MyLocation.Log(String.format("Thread:%d location %s  city: %s ",
					Long.valueOf(Thread.currentThread().getId()), location, locatedTown));
			Log.i("ParkingSMSScheduler",
					String.format("MyLocation.LocationResult gotLocation()  Tread:%d location %s",
					Long.valueOf(Thread.currentThread().getId()), locatedTown));
		}
	};

	/**
	 * Forces the locate icon visible; called when detection finishes so a blink never leaves it
	 * hidden.
	 */
	public void showImageLocate() 
	{		
		if (imgLocate==null)
			return;
		imgLocate.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Toggled on every progress tick with value 1, which arrives about every 500 ms, so the icon
	 * blinks while a fix is awaited.
	 */
	public void switchImageLocateVisibility()
	{
		if (imgLocate==null)
			return;

		int vis = imgLocate.getVisibility();
		if (vis==View.VISIBLE)
			imgLocate.setVisibility(View.INVISIBLE);
		else
			imgLocate.setVisibility(View.VISIBLE);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i("ParkingSMSScheduler", "SensSmsActivty.onCreate");
		MyLocation.Log("SendSmsActivity:onCreate, checkin last known location fast");
		// Started before the theme and content view are set, so location lookup begins as early as
		// possible.
		MyLocation.checkLastKnowLocationFast(this, 15);

		Intent intent = getIntent();
		widget_type=intent.getIntExtra("widget",0);
		widget_id=getIntent().getIntExtra("widget_id", 0);

		boolean is_widget=false;
		if(widget_type>0)
		{
			is_widget=true;
			Log.i("WIDGET","SendSmsActivity called for widget type: "+widget_type+" widget id: "+widget_id);
		}								
		// The theme must be chosen before super.onCreate and setContentView, otherwise the layout
		// would inflate with the default theme.
		MySettings.setTheme(this, is_widget);
				
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.send_sms);
		
		// Widget configuration and ad-free users get a fresh CustomAdHandler of their own;
		// otherwise the application-wide handler is shared.
		if (!isWidgetConfig())
		{
			if (!MySettings.canShowAdds(this))
				adHandler = new CustomAdHandler();
			else
				adHandler = ((ParkingSMSApplication)getApplication()).getAdHandler();
		}
		else
			adHandler = new CustomAdHandler();

		if (adHandler!=null)
		{
			adHandler.setLayout(this, (LinearLayout) findViewById(R.id.adLayoutSendSms), true);
			adHandler.loadAd();

			// The interstitial is prepared only for a regular launch, matching the same
			// widget_type check before showAdHandler is asked to show it after sending.
			if (widget_type == 0) //if app regular work
				adHandler.prepareInterstitialAd(this);
		}

		countries = new Countries(this);
		sendSmsListAdapter = new SendSmsListAdapter(session);
		sendSmsListAdapter.setWidgetConfig(isWidgetConfig());

		sendSmsListView = (ListView) findViewById(R.id.listViewSendSms);
		sendSmsListView.setAdapter(sendSmsListAdapter);
		sendSmsListView.setOnItemClickListener(this);

		viewUsualParking = findViewById(R.id.usual_parking_info);
		if (viewUsualParking!=null)
		{
			viewUsualParking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					displayUsualParkingInformations();
				}
			});
		}
		
		ImageView imgHelp = (ImageView) findViewById(R.id.imageViewUsualParkinHelp);
		if (imgHelp!=null)
		{
			imgHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					displayUsualParkingInformations();
				}
			});
		}
		
		btnSendSMS = (Button) findViewById(R.id.buttonSendSms);
		
		btnSendSMS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {         	
            	onSendSmsClicked();
            }
        });
		
		imgLocate = (ImageView) findViewById(R.id.imageLocate);
		// The locate icon hides the usual-parking banner and starts a full detection unless one is
		// running; setting ThereWasNoTownSelected lets checkLocation replace a town the user had
		// already chosen.
		imgLocate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	usualParkingSetVisibility(View.GONE);
            	if (!bLocationInProgress)
            	{
            		StartLocationDetection(false);
            		currentParkingSettings.ThereWasNoTownSelected=true; //reset that flag
            	}
            }
        });
		
		// The database supplies the saved selection and default start settings; these seed the
		// session before any widget override or saved instance state is applied.
		DbAdapter adapter = new DbAdapter(this);
		adapter.open();
		adapter.updateZagreb();
		currentParkingSettings = adapter.getCurrentParkingSettings();
		session.town = currentParkingSettings.getSelectedTown();
		session.setVehicle(currentParkingSettings.getSelectedVehicle(), true);
		session.zone = currentParkingSettings.getSelectedZone();
		session.setStartFlag(currentParkingSettings.DefaultStartParkingTimeType);
		session.setStartInMinutes(currentParkingSettings.DefaultStartParkingTimeMinutes);
		session.alarm.LoadSharedPrefs(this);
		
		// A widget launch replaces vehicle, town and zone with the widget's stored values; if any
		// of them no longer exists the user is told and the activity finishes.
		if (widget_id>0)
		{
			WidgetPrefs pref = new WidgetPrefs();
			pref.load(this, widget_id);
			session.setVehicle(adapter.getVehicle(pref.mCarId), true);
			if (session.getVehicle()==null) {
				Toast.makeText(this, R.string.vehicle_deleted, Toast.LENGTH_LONG).show();
				adapter.close();
				finish();
				return;
			}
				
			session.town = adapter.getTown(pref.mPlaceId);
			if (session.town==null) {
				Toast.makeText(this, R.string.town_not_found, Toast.LENGTH_LONG).show();
				adapter.close();
				finish();
				return;
			}

			// The zone is looked up by id first, then by a case-insensitive SMS number match among
			// the town's zones, so a widget still finds its zone when only the number matches.
			session.zone = session.town.getZoneByID(pref.mZoneId);
			if (session.zone==null && session.town.Zones.length>0) {
				for(Zone z : session.town.Zones) {
					if (z.getSmsNumber().equalsIgnoreCase(pref.mZoneSmsNumber)) {
						session.zone=z;
						break;
					}
				}
			}
			
			if (session.zone==null) {
				Toast.makeText(this, R.string.zone_not_found, Toast.LENGTH_LONG).show();
				adapter.close();
				finish();
				return;
			}
			
			// Start flag, delay, message count and alarm settings also come from the widget,
			// replacing the database defaults loaded above.
			session.setStartFlag(pref.mStartFlag);
			session.setStartInMinutes(pref.mStartInMinutes);
			session.setMessagesCount(pref.mMessagesCount);
			session.alarm.IsOn = pref.mAlarmIsOn;
			session.alarm.OnlyForLastParking = pref.mAlarmOnlyForLastParking;
			session.alarm.MinutesBefore = pref.mAlarmMinutesBefore;
		}
		
		adapter.close();
	}
	
	/**
	 * Ignores a click arriving within 700 ms of the last accepted one; e.g. clicks at 10000 and
	 * 10500 ms keep only the first, while one at 10800 ms is accepted. Only accepted clicks move
	 * mLastClickTime.
	 */
	private void onSendSmsClicked() 
	{
    	if (SystemClock.elapsedRealtime() - mLastClickTime < mLastClickTimePeriod)
    	{ 
        	Log.i("ParkingSMSScheduler", "Double click prevented.");    		
        	return;
    	}
    	
    	mLastClickTime = SystemClock.elapsedRealtime();        	
  	
		// Vehicle and zone are required; the town is read below without a null check, so a zone is
		// only expected together with a town.
		if (session.getVehicle()==null) 
		{
			Toast.makeText(getBaseContext(), R.string.please_select_vehicle_for_parking, Toast.LENGTH_SHORT).show();
			return;
		}
		else if (session.zone==null)
		{
			Toast.makeText(getBaseContext(), R.string.parking_zone_not_defined, Toast.LENGTH_SHORT).show();
			return;
		}
		
		String simCardCountryIso = Logger.getSimCardCountryIso(this);
		Log.i("ParkingSMSScheduler"  ,"SimCardCountryIso:"+simCardCountryIso);
		// Asks first only when the SIM code and the town code are both two letters, the town code
		// is not "00", and they differ ignoring case; e.g. SIM "HR" with town "si" asks, while SIM
		// "HR" with town "hr" proceeds directly.
		if (simCardCountryIso.length() == 2 &&
			session.town.getIso2().length() == 2 && 
		    session.town.getIso2().compareToIgnoreCase("00") != 0 && 
			session.town.getIso2().compareToIgnoreCase(simCardCountryIso) != 0)
		{
			askForSelectedCityNotInYourCountry();
		}
		else
			start_parking_with_or_without_message();
	}
	
	/**
	 * A confirmation setting of 1 or more shows the details dialog before starting; 0 starts
	 * parking at once.
	 */
	private void start_parking_with_or_without_message() 
	{
		long nConfirmation = MySettings.getConfirmationOfSendingSMS();
		if (nConfirmation>=1)
			askForStartParkingWithDetails();
		else
			startParking();
	}
	
	/**
	 * Help dialog for the usual-parking banner, offering Reset, Turn off and OK; Reset and Turn
	 * off each open their own yes/no confirmation.
	 */
	private void displayUsualParkingInformations()
	{
		AlertDialog.Builder builder = MySettings.AlertDialogBuilder(this);
		builder.setTitle(R.string.usual_parking);
        builder.setMessage(R.string.usual_parking_help);
        builder.setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				resetUsualParkings();
			}
		});  
 
        builder.setNeutralButton(R.string.turn_off,new DialogInterface.OnClickListener() {
           @Override
			public void onClick(DialogInterface dialog, int which) {
        	   dialog.cancel();
        	   turnOffUsualParkings();
           }
       });
 
        // Setting Positive "OK" Button
        builder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
           @Override
			public void onClick(DialogInterface dialog,int which) {
        	   dialog.cancel();
           }
         });
 
        // Showing Alert Dialog
         Dialog alrt = builder.create();
         alrt.show();		
	}
	
	/**
	 * Confirming hides the banner and turns detection off in settings, so onResume and the
	 * detection task stop calling setUsualLocation.
	 */
	private void turnOffUsualParkings()
	{
		AlertDialog.Builder builder = MySettings.AlertDialogBuilder(this);
		builder.setTitle(R.string.usual_parking);
        builder.setMessage(R.string.turnoff_usual_parkings);
        // Setting Positive "Yes" Button
        builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog,int which) {
        	   usualParkingSetVisibility(View.GONE);
        	   MySettings.setUsualParkingDetection(false);
        	   dialog.dismiss();
           }
        });

        // Setting Negative "No" Button
        builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog,int which) {
        	   dialog.dismiss();
           }
        });
        // Showing Alert Dialog
        Dialog alrt = builder.create();
        alrt.show();
	}
	
	/**
	 * Confirming deletes the remembered parkings that UsualParkingChecker finds for the last
	 * location and hides the banner; the current selection stays as it is.
	 */
	private void resetUsualParkings()
	{
		AlertDialog.Builder builder = MySettings.AlertDialogBuilder(this);
		builder.setTitle(R.string.usual_parking);
        builder.setMessage(R.string.reset_usual_parkings);
        // Setting Positive "Yes" Button
        builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog,int which) {
        	   UsualParkingChecker.deleteParkingsLocationsForLastLocation(SendSmsActivity.this);
        	   usualParkingSetVisibility(View.GONE);
        	   dialog.dismiss();
           }
        });

        // Setting Negative "No" Button
        builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog,int which) {
        	   dialog.dismiss();
           }
        });
        // Showing Alert Dialog
        Dialog alrt = builder.create();
        alrt.show();	
	}

	/**
	 * Null-safe because the usual-parking view is optional in the layout.
	 */
	private void usualParkingSetVisibility(final int i) {
		if (viewUsualParking==null)
			return;
		viewUsualParking.setVisibility(i);
	}

	/**
	 * Only start flag, start minutes and start date go into the bundle; the alarm goes to shared
	 * preferences, and vehicle, town and zone rely on the database write in onPause.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.i("ParkingSMSScheduler", "onSaveInstanceState");
		
		outState.putInt("StartFlag", session.getStartFlag());
		outState.putInt("StartInMinutes", session.getStartInMinutes());		
		outState.putLong("StartDate", session.getStartDate().getTime());

		session.alarm.SaveSharedPrefs(this);
	}
		
	/**
	 * Runs after onCreate, so restored start values override the database defaults; each key is
	 * checked separately, so a bundle with only some keys still works.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Log.i("ParkingSMSScheduler", "onRestoreInstanceState");
		if(savedInstanceState==null)
			return;
	
		if(savedInstanceState.containsKey("StartFlag"))
			session.setStartFlag(savedInstanceState.getInt("StartFlag"));

		if(savedInstanceState.containsKey("StartInMinutes"))
			session.setStartInMinutes(savedInstanceState.getInt("StartInMinutes"));

		if(savedInstanceState.containsKey("StartDate"))
			session.StartDate.setTime(savedInstanceState.getLong("StartDate"));
		
		session.alarm.LoadSharedPrefs(this);
	}
	
	/**
	 * Detection is cancelled and the minute refresh stopped before the selection is saved, so
	 * neither runs against a paused activity.
	 */
	@Override
	public void onPause()
	{
		Log.i("ParkingSMSScheduler", "onPause");
		super.onPause();
		dismissCityDetection();
		mHandler.removeCallbacks(mUpdateTimeTask);
		
		currentParkingSettings.setSelectedTown(session.town);
		currentParkingSettings.setSelectedVehicle(session.getVehicle());
		currentParkingSettings.setSelectedZone(session.zone);
		// start flag 3: in specific minutes, 1: now
		if (session.getStartFlag()==ParkingSession.START_IN_MINUTES || session.getStartFlag()==ParkingSession.START_NOW) 
		{
			currentParkingSettings.DefaultStartParkingTimeType=session.getStartFlag();
			currentParkingSettings.DefaultStartParkingTimeMinutes=session.getStartInMinutes();			
		}
		
		DbAdapter adapter = new DbAdapter(this);
		adapter.open();
		adapter.update(currentParkingSettings);
		
		// The vehicle's SIM is saved only when one was explicitly chosen, so an undefined SIM
		// never overwrites a stored one.
		if (session.getVehicle()!=null && session.getSimIndex()!=SimInfo.UNDEFINED_SIM) {
			session.getVehicle().setSimId(session.getSimIndex());
	     	adapter.update(session.getVehicle());		
		}
		adapter.close();
		session.alarm.SaveSharedPrefs(this);
	}

	/**
	 * Refreshes ads, restarts the minute refresh, then either starts city detection or tries usual
	 * parking and the last known city, and finally clamps the start settings when exact alarms are
	 * unavailable.
	 */
	@Override
	public void onResume()
	{
		Log.i("ParkingSMSScheduler", "onResume");
		MyLocation.Log("SendSmsActivity:onResume");
		
		super.onResume();

		usualParkingSetVisibility(View.GONE);
		if (adHandler!=null)
		{		
			// When ads may no longer be shown and have not been removed yet, a fresh handler
			// replaces the shared one and the ad area is hidden.
			if(!isWidgetConfig() && !MySettings.canShowAdds(this)  && !adHandler.getAdsAreRemoved())
			{
				adHandler = new CustomAdHandler();
				findViewById(R.id.adLayoutSendSms).setVisibility(View.GONE);
			}
	
			adHandler.loadAd();
		}
	
        // Removing before posting keeps exactly one refresh chain alive; the first tick comes
        // after 100 ms.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
        
        // Cleared so a name from an earlier resume or detection is not applied again by
        // checkLocation.
        located_town="";
        SharedPreferences sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        boolean bDetectCity = false;
        // With automatic city on (value 1), detection runs only on the first resume after it was
        // enabled; the automatic_city_invoked flag suppresses it afterwards.
        long nAutomaticCity = sp.getLong("automatic_city", 0);
        
        if(nAutomaticCity==1)
        {
        	MyLocation.Log("Automatic location ENABLED");
        	
        	bDetectCity = true;

        	//only first time when switch on automatic city
			Boolean bInvoked = sp.getBoolean("automatic_city_invoked", false);
			if (!bInvoked)
			{
				SharedPreferences.Editor e = sp.edit();
				e.putBoolean("automatic_city_invoked", true);
				e.commit();
			}
			else
				bDetectCity = false;
        }
        else
			MyLocation.Log("Automatic location DISABLED");

        
		//allways first time 
		Boolean bFirstTime = sp.getBoolean("first_time_start", false);
		// A pending first-start flag forces detection once and is cleared immediately, so it never
		// triggers twice.
		if(bFirstTime)
		{
			Log.i("ParkingSMSScheduler", "First time city detection");
			bDetectCity = true;
			SharedPreferences.Editor e = sp.edit();
			e.putBoolean("first_time_start", false);
			e.commit();
		}
		
		// With no town chosen yet, detection runs until checkLocation has handled one located
		// town.
		if (session.town==null && bTryToFindTownOnInitActivity)
		{
			bDetectCity = true;
		}

		// Widget launches always skip detection, since their town came from WidgetPrefs.
		if(widget_id>0 )
			bDetectCity = false;

		MyLocation.Log("SendSmsActivity:onResume  locateCity: "+bDetectCity);
        // With a known town outside the first start, only the last known location is checked;
        // otherwise a full location request is made.
        if (bDetectCity )
        {
        	//do not check last known location if you do not know the city while first time configuration
        	if (session.town!=null && bFirstTime==false)
        	  StartLocationDetection(true);
        	else
        		StartLocationDetection(false);
        }
        else
        {
			MyLocation.Log("SendSmsActivity:onResume  locateCity: "+bDetectCity+" just checking last usual parking detection");
			
        	Log.i("ParkingSMSScheduler", "Location flag off.Resume just checking last");
        	boolean bUsualTownSet = false;

        	// Applies only to normal launches: usual-parking history is tried first, and only if
        	// it sets nothing is the last known city taken as located_town.
        	if(widget_id==0) //if not (widget and widget config)
        	{
	    		if (MySettings.getUsualParkingDetection())
	    		{
	    			MyLocation.Log("SendSmsActivity:onResume, Detecting usual location");
	    			logLocationInfo("\nDetecting usual");
	    			logLocationInfo("Last obtained: "+MyLocation.getLastLocationObtained());
	    			try {
						// Any exception is treated as no usual town, so the city fallback below
						// still runs.
						bUsualTownSet = setUsualLocation(MyLocation.getLastLocationObtained());
					} catch (Exception e) {
						bUsualTownSet = false;
					}	
	    		}
	    		
	    		if (!bUsualTownSet)
	    		{
	    			located_town = MyLocation.getLastKnowCity(this,60);
	    			MyLocation.Log("SendSmsActivity:onResume, locate_town: "+located_town);
	    			logLocationInfo("located_town: "+located_town);
	    		}
        	}
        	
    		// Passing false means a city missing from the database is never offered for download
    		// from here.
    		checkLocation(false);    		
        }
		
        MySettings.setSmsActivityResumed();	
        
        // Without exact-alarm permission the session is forced to start now with one message,
        // matching the start-time and duration pickers, which are refused without it.
        if (!MySettings.canScheduleExactAlarms()) {
        	session.setStartFlag(ParkingSession.START_NOW);
        	session.setMessagesCount(1);        	
        }
        
		update_text_on_start_parking_button();
	}

	/**
	 * Returns true only when history for the location names a stored town; it then applies that
	 * town, optionally the vehicle, the best-matching zone and the duration, saves the settings
	 * and shows the banner. Null, a (0,0) fix or any exception yields false.
	 */
	private boolean setUsualLocation(Location location) {
		MyLocation.Log("setUsualLocation");
		if (location==null)
			return false;
		
		MyLocation.Log("setUsualLocation: "+location);
		
		boolean bUsualTownSet = false;  
        
        try {
			Log.d("ParkingSMSScheduler", "Checking usual location current:"+location.toString());
	    	
		    	if (location.getLatitude()!=0 || location.getLongitude()!=0)
		    	{
		    		Log.d("ParkingSMSScheduler", "Checking usual location");
		        	DbAdapter adapter = new DbAdapter(this);
		        	adapter.open();
		        	ParkingHistoryInfo ph = adapter.getUsualLocation(location);
		        	// An empty town_uuid means there is no history for this location.
		        	if(!ph.town_uuid.equals(""))
		        	{
		        		Town town = adapter.getTown(ph.town_uuid);
		        		if(town!=null)
		        		{   	 
		        			boolean bVehicleChanged = false;
		        			boolean bTownChanged = false;
		        			boolean	bZoneChanged = false;
		        			
		        			// The vehicle is replaced only when the propose-vehicle setting is on
		        			// and the registration still exists; the changed flags below are used
		        			// only for logging.
		        			if(MySettings.getUsualParkingProposeVehicle())
		        			{
		        				Vehicle vehicle = adapter.getVehicle(ph.vehicle_registration);
		        				if(vehicle!=null)
		        				{
		        					bVehicleChanged = 
		        							session.getVehicle() == null || 
		        							session.getVehicle().getRegistration().compareToIgnoreCase(vehicle.getRegistration())!=0;
		        					
		        					session.setVehicle(vehicle, true);
		        					currentParkingSettings.setSelectedVehicle(vehicle);
		        				}
		        			}
		        			 
		        			bTownChanged =  session.town == null || 
		        					        session.town.getId() != town.getId();
		        			
		        			currentParkingSettings.setSelectedTown(town);
		        			session.town=town;
		        			Zone[] zones = town.getZones();
		        			
		        			// The zone defaults to the town's first zone and is replaced by the
		        			// first one whose SMS number, suffix and prefix all equal the history
		        			// entry ignoring case; e.g. history number "Y" with zones X and Y
		        			// selects Y, and no match keeps X.
		        			if (zones.length>0)
		        			{
		        				long zoneId = -1;
		        				if(session.zone!=null)
		        					zoneId=session.zone.getId();
		        				
		        				session.zone = zones[0];
		        				for (Zone z : zones)
		        				{
		        					if(z.getSmsNumber()
		        						.compareToIgnoreCase(ph.zone_smsnumber)==0)
		        					if(z.getSufiks()
		        						.compareToIgnoreCase(ph.zone_sufiks)==0)
		        					if(z.getPrefiks()
		        						.compareToIgnoreCase(ph.zone_prefiks)==0)
		        					{
		        						session.zone = z;
		        						break;
		        					}
		        				}
		        				// zoneId is -1 when no zone was selected, so any chosen zone
		        				// counts as changed.
		        				bZoneChanged = zoneId != session.zone.getId();
		        				currentParkingSettings.setSelectedZone(session.zone);   
		        			}
		        			else
		        				session.zone = null;
		        			  
		        			// Duration resets to one message and takes the remembered count only
		        			// when it is above one and the propose-duration setting is on.
		        			session.setMessagesCount(1);  
		        			if(ph.sms_count>1 && MySettings.getUsualParkingProposeDuration())
		        				session.setMessagesCount(ph.sms_count);
		        				
		        			bUsualTownSet = true;
		        			MyLocation.Log("SendSmsActivity:setUsualLocation  bUsualTownSet: true  bVehicleChanged: "+bVehicleChanged+" bTownChanged "+bTownChanged+" bZoneChanged:"+bZoneChanged+"  parkingHistoryInfo.sms_count: "+ph.sms_count);
		        			
		        			adapter.update(currentParkingSettings);
		        			usualParkingSetVisibility(View.VISIBLE);        		
		        			sendSmsListAdapter.notifyDataSetChanged();
		        			bUsualTownSet=true;
		        		}
		        	}
		        	adapter.close();
		        }
	        }
        catch (Exception e)
        {
        	Log.d("ParkingSMSScheduler", "Checking usual location exception:"+e.getMessage());
        	MyLocation.Log("SendSmsActivity:setUsualLocation exception:"+e.getMessage());
        }

		MyLocation.Log("SendSmsActivity:setUsualLocation  bUsualTownSet: "+bUsualTownSet);

        return bUsualTownSet;
	}

	/**
	 * The flag tells myLocation whether to use only the last known location; the task then shows
	 * progress and waits for the callback.
	 */
	private void StartLocationDetection(boolean bCheckLastKnownOnly) {
		MyLocation.Log("StartLocationDetection  bCheckLastKnownOnly:"+bCheckLastKnownOnly);
		Log.i("ParkingSMSScheduler", "Starting location detecton");

		myLocation.JustCheckLastLocation = bCheckLastKnownOnly;
		detectCityAsyncTask =  new DetectCityAsyncTask(this);
		detectCityAsyncTask.execute();
	}
	
  	/**
  	 * Created when the activity is constructed, so refresh callbacks run on the main thread, which
  	 * the adapters need.
  	 */
  	private Handler mHandler = new Handler();
  	
  	/**
  	 * Refreshes the list shortly after each minute boundary; at 12:30:45 the delay is
  	 * (60-45)*1000+100 = 15100 ms, so the next run is at 12:31:00.1.
  	 */
  	private Runnable mUpdateTimeTask = new Runnable()
  	{
  		public void run()
  		{
            Log.i("RunnableUpdateTimeTask", "Updating dataset");
	    	sendSmsListAdapter.notifyDataSetChanged();
	    	// The duration list is rebuilt only while its adapter exists and a zone is set, so its
	    	// entries follow the current time.
	    	if (eopAdapter != null && session !=null && session.zone!=null) 
	    	{
	            Log.i("RunnableUpdateTimeTask", "Refreshing eop sms list");
	    		eopAdapter.setMessages(
	    				session.createSmsList(
	    						session.getMaxMessages(), false));
	    	}
        
	    	Calendar  calendar = Calendar.getInstance();
            Date time = calendar.getTime();
    		int seconds = time.getSeconds();
    		
    		//schedule next refresh
    		long nResUntilNextMinute = 60-seconds;
    		mHandler.postDelayed(this, nResUntilNextMinute*1000+100);

  		}
  	};
  	
  	/**
  	 * Applies located_town to the session if it names a stored town, and otherwise may offer a
  	 * download; it acts only when located_town is set.
  	 */
  	protected void checkLocation(boolean bCanDownload)
	{
		MyLocation.Log("SendSmsActivity.checkLocation  bCanDownload: "+bCanDownload+" located_town: "+located_town);
		
    	if(located_town.length()!=0)
    	{		
    		// Returns without clearing located_town, so the same name is checked again on the next
    		// call.
    		if (session.town!=null && session.town.getName().compareToIgnoreCase(located_town)==0) 
    			return; //nothing to do
    		
    		// A town change is forced when no town is selected, or on the first call when the
    		// located name differs from the current town.
    		boolean bTownChanged = session.town == null;
    		//do it only on fist resume
    		if (bTryToFindTownOnInitActivity)
    		{
    			bTryToFindTownOnInitActivity=false;
    			if (session.town == null ||
    				session.town.getName().compareToIgnoreCase(located_town)!=0) 
    				bTownChanged = true;
    		}
    		
    		// Towns are matched by name ignoring case; the first match becomes the selection with
    		// its first zone, or no zone if it has none, and the settings are saved.
    		if(currentParkingSettings.ThereWasNoTownSelected || bTownChanged)
    		{
    			currentParkingSettings.ThereWasNoTownSelected=false;
				DbAdapter adapter = new DbAdapter(this);
				adapter.open();
				Town towns[] = adapter.getTownsArray(false);
			    	    	
				if(towns != null)
				for(int index=0; index<towns.length; index++)    				
					if(towns[index].getName().compareToIgnoreCase(located_town)==0)
    				{
    					currentParkingSettings.setSelectedTown(towns[index]);
    					adapter.update(currentParkingSettings);
    					session.town=towns[index];
    					if (session.town.getZones().length>0)
    					{
    						session.zone = session.town.getZones()[0];
    					}
    					else
    						session.zone = null;
    					sendSmsListAdapter.notifyDataSetChanged();
    					break;
    				}
				adapter.close();
			}
    		// Still no match: a download is offered only when the caller allows it and the SIM
    		// country is among the supported ISO2 codes.
    		if (session.town==null || session.town.getName().compareToIgnoreCase(located_town)!=0)
    		{
				if (bCanDownload)
    			if (SimInfo.is_Iso2_In_supportedIso2Codes(Logger.getSimCardCountryIso(this).toUpperCase()))
    			{
    				final String search_town = located_town;
    				
					DialogInterface.OnClickListener lstnr = new DialogInterface.OnClickListener() 
							{
	    				    @Override
	    				    public void onClick(DialogInterface dialog, int which) 
	    				    {
	    				        switch (which)
	    				        {
	    				            case DialogInterface.BUTTON_POSITIVE:
	    				                //Yes button clicked                				                
	    				            	Intent i = new Intent(SendSmsActivity.this, DownloadPlacesActivity.class);
	    				            	i.putExtra("town", search_town);
	    				            	i.putExtra("from_send", true);
	    			        			// Request code 2 is handled in onActivityResult as a newly
	    			        			// downloaded town.
	    			        			startActivityForResult(i, 2);
	    				                dialog.dismiss();

	    				            break;
	    				            	
	    				            case DialogInterface.BUTTON_NEGATIVE:
	    				                dialog.cancel();
	    				        //no button clicked 
	    				            break;
	    				        }
	    				    }
    				};
	
    				String txt = getString(R.string.city_not_found).replace("city_name", located_town);
				  
		    					AlertDialog.Builder builder = MySettings.AlertDialogBuilder(this);
		    					builder.setMessage(txt).setPositiveButton(R.string.yes, lstnr).setNegativeButton(R.string.no, lstnr).show();
				}
    		}
    		
    		// Cleared so each detected name is handled once, except after the early return above.
    		located_town="";
    	}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The main list has fixed rows 0 to 5; the SIM and widget-name rows come from the adapter
		// because they may be absent.
		if (parent.getId()==R.id.listViewSendSms)
		{
			// fixed list positions: vehicle, place, zone, start time, duration, alarm
			if(position==0)
				onVehicleClicked();
			else if(position==1)
				onTownClicked();
			else if(position==2)
				onZoneClicked();
			else if(position==3)
				onStartParkingTimeClicked();
			else if(position==4)
				onEndParkingClicked();
			else if(position==5)
				onAlarmClicked();
			else if(position==sendSmsListAdapter.Pos_SimInfo())
				onSimCardClicked();
			else if(position==sendSmsListAdapter.Pos_WidgetName())
				onWidgetNameClicked();
		}
		else if (parent.getId()==R.id.listVehicles)
		{
			// Id -1 is the add-new row built in onVehicleClicked; it opens the editor with vehicle
			// id 0 under request code 1, and any other id is loaded from the database.
			dialog.dismiss();
			if (id==-1)
			{
				Intent intent = new Intent(this, EditVehicleActivity2.class);
				intent.putExtra("vehicle_id", (long) 0);
				startActivityForResult(intent, 1);
			}
			else
			{
				DbAdapter adapter = new DbAdapter(this);
				adapter.open();
				session.setVehicle(adapter.getVehicle(id), true);
				adapter.close();
				sendSmsListAdapter.notifyDataSetChanged();
			}
		}
		else if (parent.getId()==R.id.listTowns)
		{
			// Rows with id -1, built in onTownClicked, open DownloadPlacesActivity under request
			// code 2; the located name is passed only when it is not among the stored towns.
			dialog.dismiss();
			usualParkingSetVisibility(View.GONE);
			if (id==-1)
			{
				Intent intent = new Intent(this, DownloadPlacesActivity.class);
				if (!bLocatedTownExist && located_town.length()>0)
					intent.putExtra("town", located_town);
				intent.putExtra("from_send", true);
			
				startActivityForResult(intent, 2);
			}
			else
			{
				// Re-picking the current town does nothing, so its zone is not reset to the first
				// one.
				if (session.town==null || session.town.getId() != id)
				{
					DbAdapter adapter = new DbAdapter(this);
					adapter.open();
					session.town = adapter.getTown(id);	
					if (session.town.getZones().length>0)
					{					
						session.zone = session.town.getZones()[0];
						Log.i("SendSmaActivity", String.format("Setting zone to: %s",session.zone.getSmsNumber()));
					}
					else
						session.zone = null;
					adapter.close();				
					sendSmsListAdapter.notifyDataSetChanged();
					// With a located town still pending, this may offer to download it when it
					// differs from the picked town.
					checkLocation(true);					
				}
			}
		}
		else if (parent.getId()==R.id.listZones)
		{
			dialog.dismiss();
			usualParkingSetVisibility(View.GONE);
			// The old duration adapter belongs to the previous zone, so it is dropped before the
			// zone changes.
			eopAdapter = null;
			session.zone=session.town.getZoneByID(id);
			session.checkMaxMessageCount();
			if(isWidgetConfig()) {
				sendSmsListAdapter.widgetName = WidgetPrefs.makeName(session.zone.getName());
			}
			sendSmsListAdapter.notifyDataSetChanged();
		}
		else if (parent.getId()==R.id.listSMS)
		{
			dialog.dismiss();
			usualParkingSetVisibility(View.GONE);
			// Row position 0 means one message, so the count is position + 1.
			session.setMessagesCount(position+1);
			sendSmsListAdapter.notifyDataSetChanged();
		}
		else if (parent.getId()==R.id.list)
		{
			dialog.dismiss();
			usualParkingSetVisibility(View.GONE);
			if (position==0)
			{
				session.setStartFlag(ParkingSession.START_NOW);				
				update_text_on_start_parking_button();
			}
			else if(position==1)
			{
				selectStartParkingInMinutes();		
			}
			else
			{
				dialog = new ThemedDialog(this);
				dialog.setContentView(R.layout.select_date_time);
				dialog.setTitle(R.string.start_of_parking);
				boolean isNow = session.getStartFlag()== ParkingSession.START_NOW;			
				
				ListView lv = (ListView)dialog.findViewById(R.id.listProp);		
				PropListAdapter adapter = new PropListAdapter();
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(adapter);
				
				// Date counts years from 1900, so 1900 is added here and subtracted again when Set
				// builds the new date.
				PropListItemDate prop_date = new PropListItemDate(R.string.date, R.string.date, session.getStartDate().getDate(), session.getStartDate().getMonth(), session.getStartDate().getYear()+1900);
				prop_date.setIsNow(isNow);
				prop_date.setDependentTimeId(R.string.time);				
				adapter.Properties.add(prop_date);
				
				PropListItemTime prop_time = new PropListItemTime(R.string.time, R.string.time, session.getStartDate().getHours(), session.getStartDate().getMinutes(), DateFormat.is24HourFormat(this));
				prop_time.setIsNow(isNow);
				adapter.Properties.add(prop_time);								
	
				Button btnSet = (Button)dialog.findViewById(R.id.buttonSet);
				btnSet.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						// Keeping both fields at now selects flag 1; otherwise flag 2 with the
						// chosen day and time, seconds set to zero.
						if(prop_date.getIsNow() && prop_time.getIsNow())
						{
							session.setStartFlag(ParkingSession.START_NOW);
						}
						else
						{
							session.setStartFlag(ParkingSession.START_LATER);
							Date newDate = new Date(prop_date.getYear()-1900, prop_date.getMonth(), prop_date.getDay());
							newDate.setDate(prop_date.getDay());
							newDate.setMonth(prop_date.getMonth());
							newDate.setYear(prop_date.getYear()-1900);
							newDate.setHours(prop_time.getHours());
							newDate.setMinutes(prop_time.getMinutes());
							newDate.setSeconds(0);
							session.setStartDate(newDate);
						}
						sendSmsListAdapter.notifyDataSetChanged();
						update_text_on_start_parking_button();
						dialog.dismiss();
					}
				});
	
				// This is the Now button: it resets both fields to now without closing the dialog,
				// so Set still has to be pressed.
				Button btnCancel = (Button)dialog.findViewById(R.id.buttonNow);
				btnCancel.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						prop_date.setIsNow(true);
						prop_time.setIsNow(true);
						adapter.notifyDataSetChanged();
					}
				});
	
				btnCancel = (Button)dialog.findViewById(R.id.buttonCancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	
				dialog.show();
			}
			sendSmsListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The button reads Start or Schedule depending on whether the session starts now; widget
	 * configuration leaves its text alone.
	 */
	private void update_text_on_start_parking_button() {
		
		if(!isWidgetConfig())
		{
			if (session.shouldStartNow())
				btnSendSMS.setText(R.string.Start_parking);
			else
				btnSendSMS.setText(R.string.Schedule_parking);
		}
	}
 	
	/**
	 * Needs exact-alarm permission and the alarm pop-up permission; the alarm dialog's title
	 * colours come from theme attributes.
	 */
	private void onAlarmClicked() {
		if (!MySettings.canScheduleExactAlarms())
		{
			MySettings.displayAlarmPermissionNotGranted(this);
			return;
		}		
		
		if (!CustomPermisionChecker.isAlarmPopUpAllowed(this, "Alarms"))
		{
			CustomPermisionChecker.showAppSettings(this);
			return;
		}
		
		dialog = new Dialog(this);
		// The title view and its parent may be missing, so the background colour is applied only
		// when both exist.
		View title = dialog.getWindow().findViewById(android.R.id.title);
		if (title!=null)
		{
			ViewParent v = title.getParent();
			if (v!=null && v instanceof View)
			{
				View parent = (View)v;
		
				{
				    TypedValue color = new TypedValue();
				    int res= R.attr.wb_backDialogTitleColor; 
				    getTheme().resolveAttribute(res, color, true);
				    parent.setBackgroundColor(color.data);
				}
			}
		}
		{
		    TypedValue color = new TypedValue();
		    int res= R.attr.wb_textDialogTitleColor; 
		    getTheme().resolveAttribute(res, color, true);
		    dialog.getWindow().setTitleColor(color.data);
		}
		
		dialog.setContentView(R.layout.alarm_dlg);
		dialog.setTitle(R.string.Alarm_settings);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);
			
		final Spinner spiner =(Spinner)dialog.findViewById(R.id.spinner1);
		spiner.setSelection(session.alarm.GetAlarmsArrayTextPos());
		final CheckBox checkAlarm = (CheckBox)dialog.findViewById(R.id.checkAlarmOnOff);
		checkAlarm.setChecked(session.alarm.IsOn);

		final TextView txtAlarmIsOff = (TextView)dialog.findViewById(R.id.textAlarmIsOff);

		final CheckBox check = (CheckBox)dialog.findViewById(R.id.checkBox1);
		check.setChecked(session.alarm.OnlyForLastParking);
			
		Button btnSet = (Button)dialog.findViewById(R.id.buttonOK);
		btnSet.setOnClickListener(new View.OnClickListener() {					
			public void onClick(View v) {
				int pos = spiner.getSelectedItemPosition();
				// Values reach the session only on OK; the spinner position is stored as
				// MinutesBefore as it is, and Cancel discards changes.
				session.alarm.IsOn = checkAlarm.isChecked(); 			
				session.alarm.MinutesBefore = pos;
				session.alarm.OnlyForLastParking = check.isChecked();
				dialog.dismiss();
				sendSmsListAdapter.notifyDataSetChanged();
			}
		});

		Button btnCancel = (Button)dialog.findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {					
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
			
		// Initial visibility follows the checkbox, and the listener keeps spinner, last-parking
		// option and off notice in step with it.
		spiner.setVisibility(checkAlarm.isChecked() ? View.VISIBLE : View.GONE);		
		check.setVisibility(checkAlarm.isChecked() ? View.VISIBLE : View.GONE);
		txtAlarmIsOff.setVisibility(checkAlarm.isChecked() ? View.GONE : View.VISIBLE);

		checkAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
				spiner.setVisibility(checkAlarm.isChecked() ? View.VISIBLE : View.GONE);
				check.setVisibility(checkAlarm.isChecked() ? View.VISIBLE : View.GONE);
				txtAlarmIsOff.setVisibility(checkAlarm.isChecked() ? View.GONE : View.VISIBLE);
			}
		});
		
		dialog.show();				
	}
	
	/**
	 * Nothing happens when no SIM is known; this list uses its own listener, not onItemClick.
	 */
	protected void onSimCardClicked()
	{
		int count = MySettings.simSize();
		if (count<=0) return;
		
		StringUtil su = new StringUtil(SendSmsActivity.this);
		dialog = new ThemedDialog(this);
		dialog.setContentView(R.layout.two_lines_list);
		dialog.setTitle(R.string.sim_card);
		ListView lv = (ListView)dialog.findViewById(R.id.list);	
		TwoLinesListItem[] items = new TwoLinesListItem[count];
		for(int index=0; index<count; index++ )
		{			
			items[index] = new TwoLinesListItem();
			items[index].Caption = MySettings.simInfo(index);
		}
		
		TwoLinesListAdapter adapter = new TwoLinesListAdapter(items);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{			
			// The int parameter named id is the clicked row position, which is used directly as
			// the SIM index.
			public void onItemClick(AdapterView<?> param, View view, int id, long pos)
			{
				dialog.dismiss();

				session.setSimIndex(id);
				session.setSimSubscriptionId(MySettings.getSubscriptionID(id));
				session.SimSubscriptionDisplayName = MySettings.simInfo(id);

				// Only the in-memory vehicle gets the SIM here; onPause saves it to the database.
				if(session.getVehicle()!=null && session.getSimIndex()!=SimInfo.UNDEFINED_SIM) 
					session.getVehicle().setSimId(session.getSimIndex());
				sendSmsListAdapter.notifyDataSetChanged();
			}
		});
		dialog.show();				
	}

	/**
	 * Needs a zone and exact-alarm permission; the adapter is kept in eopAdapter so the minute
	 * refresh can rebuild it, and clicks land in the listSMS branch.
	 */
	protected void onEndParkingClicked() {
		if (session.zone!=null)
		{
			if (!MySettings.canScheduleExactAlarms())
			{
				MySettings.displayAlarmPermissionNotGranted(this);
				return;
			}			
			
			dialog = new ThemedDialog(this);
			dialog.setContentView(R.layout.sms_list);
			dialog.setTitle(R.string.Duration);
			ListView lv = (ListView)dialog.findViewById(R.id.listSMS);
			eopAdapter = new EndOfParkingSmsListAdapter(session.createSmsList(session.getMaxMessages(), false));
			lv.setAdapter(eopAdapter);
			lv.setOnItemClickListener(this);
			dialog.show();	
		}		
	}

	protected void onStartParkingTimeClicked()
	{
		if (!MySettings.canScheduleExactAlarms())
		{
			MySettings.displayAlarmPermissionNotGranted(this);
			return;
		}			
		
		StringUtil su = new StringUtil(SendSmsActivity.this);
		dialog = new ThemedDialog(this);
		dialog.setContentView(R.layout.two_lines_list);
		dialog.setTitle(R.string.start_of_parking);
		ListView lv = (ListView)dialog.findViewById(R.id.list);		
		// Widget configuration gets only two rows, since a specific date cannot be kept for a
		// widget.
		TwoLinesListItem[] items = new TwoLinesListItem[isWidgetConfig() ? 2 : 3];
		items[0] = new TwoLinesListItem();
		items[0].Caption = getString(R.string.now);
		
		items[1] = new TwoLinesListItem();
		items[1].Caption = su.GetInfoIn_N_Minutes(session.getStartInMinutes());

		if (!isWidgetConfig()) 
		{
			items[2] = new TwoLinesListItem();
			items[2].Caption = getString(R.string.at_specific_date_and_time);
		}
		
		TwoLinesListAdapter adapter = new TwoLinesListAdapter(items);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		dialog.show();		
	}

	/**
	 * Nothing is shown when there is no town or the town has no zones.
	 */
	protected void onZoneClicked() {
		if (session.town != null)
			if (session.town.getZones().length>0)
			{
				dialog = new ThemedDialog(this);
				dialog.setContentView(R.layout.zones_list);
				dialog.setTitle(R.string.Choose_parking_zone);
				ListView lv = (ListView)dialog.findViewById(R.id.listZones);
				ZonesAdapter adapter = new ZonesAdapter();
				adapter.setZones(session.town.getZones()); 
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(this);
				dialog.show();
			}
	}

	/**
	 * With no town selected the download screen opens directly; otherwise a searchable list is
	 * built with the located town first, section headers and one extra id -1 row.
	 */
	protected void onTownClicked() {
		if (session.town == null)
		{
			Intent intent = new Intent(this, DownloadPlacesActivity.class);
			intent.putExtra("town", located_town);
			intent.putExtra("from_send", true);
			startActivityForResult(intent, 2);
		}
		else
		{
			dialog = new ThemedDialog(this);        	
			dialog.setContentView(R.layout.towns_list);
			dialog.setTitle(R.string.Choose_city);	
			EditText text = (EditText)dialog.findViewById(R.id.etSearch);
			ListView lv = (ListView)dialog.findViewById(R.id.listTowns);		
			DbAdapter adapter = new DbAdapter(this);
			adapter.open();
			
			Town[] towns = adapter.getTownsArray(false, true);
			
			//sort array to have a located_town first
			if (located_town.length()>0)
			{
				int pos=0;
				for (int index=0; index<towns.length; index++)
				{
					if (towns[index].getName().compareToIgnoreCase(located_town)==0)
					{
						bLocatedTownExist = true;
						if (index>pos)
						{
							Town t = towns[pos];
							towns[pos]=towns[index];
							towns[index]=t;
						}
						pos++;
					}
				}
			}
			
			{				
				// The extra row gets id -1: "LOC" with the located name when that town is not
				// stored, placed first; otherwise "DNLOAD", placed last.
				Town t = new Town();
				t.setId(-1);				

				if (!bLocatedTownExist && located_town.length()>0)
				{
				  t.Tag = "LOC";
				  t.setName(located_town);
				}
				else
				{
					t.Tag="DNLOAD";
					t.setName(getText(R.string.Download_cities).toString());
				}

				t.setZonesDescription(getText(R.string.tap_to_download).toString());								
				ArrayList<Town> townsInclAdd = new ArrayList<Town>();
				if (t.Tag.compareToIgnoreCase("LOC")==0)
					townsInclAdd.add(t);
				
				// The most-visited header comes before the first town with a use count, and the
				// other-cities header before the next town with none; the headers come out right
				// only when visited towns come first in the array.
				boolean bMostVisitedShown = false;
				boolean bOtherCitiesShown = false;

				//regular cities
				for(int index=0; index<towns.length; index++)
				{
					//most visited cities shown
					if(towns[index].getUseCounter()>0)
						if (!bMostVisitedShown)
						{
							Town sep = new Town();
							sep.setId(-1);
							sep.Tag = "SEPARATOR";
							sep.setName(getString(R.string.most_visited));
							townsInclAdd.add(sep);
							bMostVisitedShown=true;
						}						

					//if much visited cities shown than i need to show others
					if(bMostVisitedShown && !bOtherCitiesShown)
						if (towns[index].getUseCounter()==0)
						{
							Town sep = new Town();
							sep.setId(-1);
							sep.Tag = "SEPARATOR";
							sep.setName(getString(R.string.other_cities));
							townsInclAdd.add(sep);							
							bOtherCitiesShown=true;
						}
					townsInclAdd.add(towns[index]);
				}
				
				if (t.Tag.compareToIgnoreCase("LOC")!=0)
					townsInclAdd.add(t);  //add t at the end if not LOC
				
				Town[] townsInclAddArray = new Town[townsInclAdd.size()];				
				townsInclAdd.toArray(townsInclAddArray);
				
				// The search box is hidden for five or fewer rows, headers and the extra row
				// included.
				if(townsInclAdd.size()<=5)
					text.setVisibility(View.GONE);
				
				TownListAdapter adapter2 = new TownListAdapter(townsInclAddArray, countries);
			    lv.setAdapter(adapter2);
				lv.setOnItemClickListener(this);
				// The database is closed before showing the dialog; the list adapter already holds
				// the loaded array.
				adapter.close();
			    //Set up the text that references the TextWatcher
			    //the TextView
				final TownListAdapter adapter_ = adapter2;
			    text.addTextChangedListener(new TextWatcher() {			 
			        @Override
			        public void beforeTextChanged(CharSequence s, int start,	int count, int after) {
			        }
			 
			        @Override
			        public void onTextChanged(CharSequence s, int start, int before,int count) {
			            adapter_.setFilter(s);
			        }
			 
			        @Override
			        public void afterTextChanged(Editable s) {
			        }
			    });
			}			
			dialog.show();
		}
	}

	/**
	 * With no vehicle the editor opens directly; otherwise the array gets one extra slot, index 0
	 * is set to an id -1 add-new row, and the list becomes searchable.
	 */
	protected void onVehicleClicked()
	{
		if (session.getVehicle()==null)
		{
			Intent intent = new Intent(this, EditVehicleActivity2.class);
			intent.putExtra("vehicle_id", (long) 0);
			startActivityForResult(intent, 1);			
		}
		else
		{
			dialog = new ThemedDialog(this);        	
			dialog.setContentView(R.layout.vehicles_list);
			dialog.setTitle(R.string.Choose_vehicle);			
			
		
			EditText text = (EditText)dialog.findViewById(R.id.etSearch);
			ListView lv = (ListView)dialog.findViewById(R.id.listVehicles);		
			DbAdapter adapter = new DbAdapter(this);
			adapter.open();
			
			Vehicle[] vehicles = adapter.getVehiclesArray();
		    Vehicle add_new = new Vehicle();
		    add_new.setDescription(getString(R.string.Add_new_vehicle));
		    add_new.setId(-1);

		    Vehicle[] vehicles2 = (Vehicle[]) Utils.resizeArray(vehicles, vehicles.length+1, 1);
		    
		    vehicles2[0]=add_new;		    	
		    
			// The search box is hidden for five or fewer rows, the add-new row included.
			if(vehicles2.length<=5)
				text.setVisibility(View.GONE);
			
			VehiclesListAdapter adapter2 = new VehiclesListAdapter(vehicles2);
		    lv.setAdapter(adapter2);
			lv.setOnItemClickListener(this);
			adapter.close();
			//Set up the text that references the TextWatcher
		    //the TextView
			final VehiclesListAdapter adapter_ = adapter2;  
		    text.addTextChangedListener(new TextWatcher() {			 
		        @Override
		        public void beforeTextChanged(CharSequence s, int start,	int count, int after) {
		        }
		 
		        @Override
		        public void onTextChanged(CharSequence s, int start, int before,int count) {
		            adapter_.setFilter(s);
		        }
		 
		        @Override
		        public void afterTextChanged(Editable s) {
		        }
		    });

			dialog.show();			
		}
	}
	
	/**
	 * Offers 1 to 60 minutes starting from the current value; OK sets flag 3 with the picked
	 * minutes, and Cancel changes nothing.
	 */
	private void selectStartParkingInMinutes() {
		dialog = new ThemedDialog(this);
		dialog.setContentView(R.layout.number_picker_dlg);
		dialog.setTitle(R.string.start_of_parking);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);		
		
		final NumberPicker picker =(NumberPicker)dialog.findViewById(R.id.numberPicker1);
		picker.setRange(1, 60);		
		picker.setCurrent(session.getStartInMinutes());
		
		Button btnSet = (Button)dialog.findViewById(R.id.buttonOK);
		btnSet.setOnClickListener(new View.OnClickListener() {					
			public void onClick(View v) {
				dialog.dismiss();
				session.setStartFlag(ParkingSession.START_IN_MINUTES);
				session.setStartInMinutes(picker.getCurrent());
				sendSmsListAdapter.notifyDataSetChanged();
				update_text_on_start_parking_button();
			}
		});

		Button btnCancel = (Button)dialog.findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {					
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();		
	}

	/**
	 * Request 1 returns an edited vehicle and request 2 a town; both RESULT_OK and result code 2
	 * are accepted, and the chosen item is saved to settings before it enters the session.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  
    {
    	super.onActivityResult(requestCode, resultCode, data);     
        if (requestCode==1)
        {
        	if (resultCode == RESULT_OK || resultCode == 2)
        	{        		
        		long id = data.getLongExtra("vehicle_id", 0);
        		
        		DbAdapter adapter = new DbAdapter(this);
        		adapter.open();	
         		currentParkingSettings.setSelectedVehicle(adapter.getVehicle(id));
         		adapter.update(currentParkingSettings);
         		adapter.close();
         		session.setVehicle(currentParkingSettings.getSelectedVehicle(), true);
         		sendSmsListAdapter.notifyDataSetChanged();
         	}
        }
        
        if (requestCode==2)
        {
        	if (resultCode == RESULT_OK || resultCode == 2)
        	{        		
        		long id = data.getLongExtra("town_id", 0);
        		DbAdapter adapter = new DbAdapter(this);
        		adapter.open();	
         		currentParkingSettings.setSelectedTown(adapter.getTown(id));
         		adapter.update(currentParkingSettings);
         		adapter.close();
         		session.town = currentParkingSettings.getSelectedTown();	
				// A returned town with zones selects its first zone; a town without zones leaves
				// the zone as it was.
				if (session.town.getZones().length>0)
					session.zone = session.town.getZones()[0];
				
         		sendSmsListAdapter.notifyDataSetChanged();
         	}
        }
     }
	
	/**
	 * Yes continues with the normal start path, including the optional confirmation; No just
	 * closes. The dialog ignores touches outside it, and the method always returns false.
	 */
	protected boolean askForSelectedCityNotInYourCountry()
	{			
		DialogInterface.OnClickListener lstnr = new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		                //Yes button clicked
		        		start_parking_with_or_without_message();
		            break;
		
		            case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked 
		            break;
		        }
		    }
		};
		
		MySettings set = new MySettings();
		
		AlertDialog.Builder builder = MySettings.AlertDialogBuilder(this);
			builder.setMessage(getText(R.string.selected_city_not_in_your_country)).setPositiveButton(getText(R.string.yes), lstnr).setNegativeButton(getText(R.string.no), lstnr);
	
		AlertDialog dialog =builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		return false;
	}
	
	/**
	 * Shows vehicle, place, start, duration and, for dual-SIM sessions, the SIM before starting;
	 * Yes calls startParking and No only closes the dialog.
	 */
	protected void askForStartParkingWithDetails()
	{		
		final long nConfirmation = MySettings.getConfirmationOfSendingSMS();
		View layout;

		layout = View.inflate(this, R.layout.start_parking_dialog, null);				

		if (!session.shouldStartNow()) {
			TextView txt = (TextView)layout.findViewById(R.id.textViewAreYouSure); 
			txt.setText(R.string.Are_you_sure_you_want_to_schedule_parking);
		}
			
		final TextView txtVehicle = (TextView)layout.findViewById(R.id.txtVehicle);		 
		txtVehicle.setText(session.getVehicle().getDescription()+", "+session.getVehicle().getRegistration());
		final TextView txtZone = (TextView)layout.findViewById(R.id.txtZone);
		txtZone.setText(session.town.getName()+", "+session.zone.getName());
		final TextView txtStart = (TextView)layout.findViewById(R.id.txtStart);
		txtStart.setText(session.getFriendlyStartText());		
		final TextView txtDuration = (TextView)layout.findViewById(R.id.txtDuration);
		txtDuration.setText(session.getFriendlyDurationText());	
		
		final TextView txtSim = (TextView)layout.findViewById(R.id.txtSim);
		txtSim.setText(MySettings.simInfo(session.getSimIndex()));

		if (!session.IsDualSimSession())
			txtSim.setVisibility(View.GONE);		
				
		int theme= MySettings.alertDialogTheme(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
		builder.setView(layout);
		
		builder.setCancelable(true);
		
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
		        startParking();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	
		final AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
			
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		    	// A confirmation setting of 2 hides the buttons and reveals the rows one by one,
		    	// so the user sees each detail before being able to confirm; other values make the
		    	// rows bold at once.
		    	if(nConfirmation==2)
		    	{
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
					alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);							    		
					TextView[] textViews = new TextView[5];
					textViews[0]=txtVehicle;
					textViews[1]=txtZone;
					textViews[2]=txtStart;
					textViews[3]=txtDuration;
					textViews[4]=txtSim;
					
					blinkText(textViews, 0, alertDialog);
		    	}
		    	else
		    	{
					txtVehicle.setTypeface(null, Typeface.BOLD_ITALIC);
					txtZone.setTypeface(null, Typeface.BOLD_ITALIC);
					txtStart.setTypeface(null, Typeface.BOLD_ITALIC);
					txtDuration.setTypeface(null, Typeface.BOLD_ITALIC);
					txtSim.setTypeface(null, Typeface.BOLD_ITALIC);					
		    	}
		    }
		});
		
		alertDialog.show();	
	}

	/**
	 * Runs as a chain: each row fades in and back out over 400 ms twice (about 800 ms), then
	 * recurses to the next; reaching the end, or a row that is not visible such as a hidden SIM
	 * row, shows the buttons again.
	 */
	private void blinkText(final TextView[] textViews, final int position, final AlertDialog	 dlg) 
	{
		if (position>=textViews.length)
		{
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
			dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);							    		

			return;
		}
		
		if (textViews[position].getVisibility()!=View.VISIBLE)
		{
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
			dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);							    		
			return; 			
		}
		
		final Animation animation = new AlphaAnimation(0f, 1.0f); // Change alpha from invisible to fully visible
        animation.setDuration(400); // duration 400 milliseconds
        animation.setStartOffset(0);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1); // fade in once and back out once
        
        animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Visibility and bold are set only after the animation ends, then the next row
				// starts, so the rows play strictly one after another.
				textViews[position].setVisibility(View.VISIBLE);
				textViews[position].setTypeface(null, Typeface.BOLD_ITALIC);
				//start next
				blinkText(textViews, position + 1, dlg);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {				
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}        	
        });        
        
        textViews[position].startAnimation(animation);	
	}
	
	/**
	 * Grows the text from 10 to 18 over 500 ms after the given delay, and makes it bold when the
	 * animated value reaches exactly 18.
	 */
	private void setTvZoomInOutAnimation(final TextView tv, final long end_delay)
	{
		ValueAnimator animation = ValueAnimator.ofFloat(10f, 18f);
		animation.setDuration(500);//duration 500ms
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    @Override
		    public void onAnimationUpdate(ValueAnimator valueAnimator) {
		        float value = (Float)(valueAnimator.getAnimatedValue());
		        tv.setTextSize(value); //set animated text size
		        if (value==18)
		        	tv.setTypeface(null, Typeface.BOLD_ITALIC);
		    }
		});
		animation.setRepeatCount(0);		
		animation.setStartDelay(end_delay);
		animation.start();
	}
	
	/**
	 * Request code that onRequestPermissionsResult checks before resuming the start.
	 */
	private int REQUEST_SMS_SEND_ON_START_PARKING = 1;

	/**
	 * Without SEND_SMS the start is handed to the permission callback; otherwise it proceeds at
	 * once.
	 */
	protected void startParking() 
	{
		if(!CustomPermisionChecker.isSendSmsPermisionGranted(this))
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, REQUEST_SMS_SEND_ON_START_PARKING);
		}
		else
		{
			startParkingWithCheckedPermission();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == REQUEST_SMS_SEND_ON_START_PARKING)
		{
			// An empty result array, seen when the request is interrupted, is ignored; a denial
			// shows a toast when the system would show a rationale, and otherwise points the user
			// to the permission screen.
			if (grantResults.length > 0)
			{
				int grantResult = grantResults[0];
				if (grantResult == PackageManager.PERMISSION_GRANTED)
				{
					startParkingWithCheckedPermission();
				}
				else if (grantResult == PackageManager.PERMISSION_DENIED)
				{
					if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS))
					{
						Toast.makeText(this, getString(R.string.send_sms_permision_not_granted), Toast.LENGTH_LONG).show();
					}
					else
					{
						CustomPermisionChecker.showNeedSendSmsPermission(this);
					}
				}
			}
		}
	}
	
	/**
	 * Needs a non-empty SMS text and zone number; it builds the message list, checks the start
	 * time, stores the session, then sends or schedules, and finishes only on success.
	 */
	protected void startParkingWithCheckedPermission() 
	{		
	 	txtPhoneNo = session.zone.getSmsNumber();
    	txtMessage = session.getSmsText();
   
		if (txtMessage.length()>0 && txtPhoneNo.length()>0)
    	{
    		// The list is built for the chosen message count; an empty list stops here with an
    		// error toast and nothing stored.
    		session.setSmsList(session.createSmsList(session.getMessagesCount(), true));
    		//simple double check that sms list was created
    		if (session.getSmsList().length==0)
    		{
    			String errorMessage=String.format("%s\n" + getString(R.string.sms_messages_to_be_sent) , getString(R.string.error), 0);		
				Toast.makeText(getBaseContext(),  errorMessage,	Toast.LENGTH_LONG).show();
				return;				
    		}

        	// A start that is not "now" and is already in the past is rejected, matching the toast
        	// that says the start cannot be earlier than the current time.
        	int nDateCompareRes = session.compareCurrentTimeToStartParkingTime();
    		if (session.getStartFlag() != ParkingSession.START_NOW && nDateCompareRes>0)
    		{
    			Toast.makeText(getBaseContext(), R.string.parking_start_time_cannot_be_lower_then_current_time,	Toast.LENGTH_SHORT).show();  
    			return;
    		}
    		
    		session.alarm.SaveSharedPrefs(this);
    		
    		// The last obtained location and the started status are set before the insert, so the
    		// stored row carries them.
    		session.setLocation(MyLocation.getLastLocationObtained(15));
    		session.setStatus(ParkingSession.SESSION_STARTED);
    		DbAdapter adapter = new DbAdapter(this);
    		adapter.open();
    		adapter.insert(session);
    		adapter.close();

    		if (session.shouldStartNow())
    		{
    			Log.i("SendSmsActivity" , "Sending SMS right now");
    			if (session.getSmsList().length==0)
    			{
    				String errorMessage=String.format("%s\n" + getString(R.string.sms_messages_to_be_sent) , getString(R.string.error), 0);
					Toast.makeText(getBaseContext(),  errorMessage,	Toast.LENGTH_LONG).show();
    				return;				
    			}
    			
    			SmsSender ss = new SmsSender(this);
    			// Only the first entry's id is sent here; the alarm is scheduled after it.
    			ss.Send(session, session.getSmsList()[0].getId() );    		
    			session.ScheduleAlarm(this);
    		}
    		else
    		{
    			Log.i("SendSmsActivity", "Scheduling SMS to future");    			
        		// A future start schedules the first message from offset 0 and tells the user the
        		// day and time it goes out.
        		session.ScheduleNextMessage(this, 0L);    		
        		session.ScheduleAlarm(this);
        		
	    		StringUtil su = new StringUtil(SendSmsActivity.this);
    			String infoMsg=String.format("%s %s %s" , 
       					getString(R.string.sms_message_is_scheduled_to_be_sent),
       					su.getDateStringAsTodayTomorrowYesterday(session.getFirstMessageStartDate()),
       					su.getTimeString(session.getFirstMessageStartDate()));    					
    			Toast.makeText(getBaseContext(), infoMsg, Toast.LENGTH_LONG).show();    			
    		}
    		
    		MySettings.incrementSmsSentCount();    		
    		// The interstitial is shown only for a regular launch and only when ads are allowed.
    		if (adHandler!=null)
    			if (widget_type==0)
	    			if (MySettings.canShowAdds(this))
	    				adHandler.showInterstitialAd(this, true);
    		
    		finish();
    	}
    	else
    		if (txtMessage.length()==0)
    			Toast.makeText(getBaseContext(), R.string.vehicle_registration_plate_is_invalid, Toast.LENGTH_SHORT).show();
    		else
    			Toast.makeText(getBaseContext(), R.string.phone_number_is_invalid, Toast.LENGTH_SHORT).show();
    }

	/**
	 * bError is set before cancelling so the background wait loop exits on its next check;
	 * exceptions during cancelling are ignored.
	 */
	private void dismissCityDetection() 
	{
		try {
			if(detectCityAsyncTask!=null)
			{
				Log.i(getClass().getName(), "Dismissing detect city task");
				detectCityAsyncTask.bError = true;
				detectCityAsyncTask.cancel(true);
			}
		}
		catch (Exception e)
		{}
	}
	
	@Override
    public void onBackPressed()
    {					
		// Sets the task's error flag and cancels it before the activity closes, so its wait loop
		// ends.
		if(detectCityAsyncTask!=null)
			detectCityAsyncTask.cancelTask();		
		super.onBackPressed();
	}	
	
	/**
	 * Shared by the location callback, the task and the locate icon; it is true while a fix is
	 * awaited, and the icon will not start a second detection meanwhile.
	 */
	static boolean bLocationInProgress = false; 

	/**
	 * onPreExecute shows a cancellable progress dialog and raises the flag; doInBackground starts
	 * the request and polls every 500 ms; onPostExecute applies the town on the main thread.
	 */
	private class DetectCityAsyncTask extends AsyncTask<Void, Integer, MyLocation.LocationResult> {
        private Context context;
        private boolean bError = false;
        
        public void cancelTask() {
        	bError = true;
        	this.cancel(true);
		}

		public DetectCityAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        	SendSmsActivity.this.progress = new ProgressDialog(context);
        	SendSmsActivity.this.progress.setMessage(context.getString(R.string.detecting_city));        	
        	SendSmsActivity.this.progress.setCancelable(true);
        	SendSmsActivity.this.progress.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface arg0) {
					cancelTask();
				}
			});
        	SendSmsActivity.this.progress.show();
        	
        	SendSmsActivity.bLocationInProgress=true;
			Log.i("ParkingSMSScheduler", "Location detecton:onPreExecute");
			Log.i("ParkingSMSScheduler", "Location detecton:exiting onPreExecute");
        }

        @Override
        protected MyLocation.LocationResult doInBackground(Void... params) 
        {
        	// Cleared at the start of background work, so cancellation is seen only when it is set
        	// after this point.
        	bError=false;
			Log.i("ParkingSMSScheduler", "Location detecton:doInBackground");
        	try
        	{

        		// False means no usable provider was found, which ends the task with a null result
        		// and lets the failure dialog appear.
        		boolean bGotLocation = myLocation.getLocation(SendSmsActivity.this, locationResult);
        		if (!bGotLocation)
        		{
					SendSmsActivity.bLocationInProgress=false;
					bError=true;
	    			Log.i("ParkingSMSScheduler", "Cant't find enabed provider for GetLocation");					
					return null;        			
        		}
        		
        		Thread.sleep(500);
        		// Each 500 ms tick publishes 1 to blink the icon until the callback clears the
        		// flag or the task is stopped.
        		while (SendSmsActivity.bLocationInProgress && !bError) 
        		{
						publishProgress(1);
						Log.i("ParkingSMSScheduler", "Waiting for location...");
						Thread.sleep(500);
        		}
        		
        		// A found town publishes 0 and pauses 500 ms, so its name stays visible in the
        		// progress dialog before it closes.
        		if (!bError)
        		if(locationResult.locatedTown != null)
        		if(locationResult.locatedTown.length() > 0) 
        		{
        			publishProgress(0);
        			Thread.sleep(500);
    			}
        		
        	}
        	catch (Exception e)
        	{
				bError = true;
        		Log.i("ParkingSMSScheduler", "Error doInBacground:"+e.getMessage());
				SendSmsActivity.bLocationInProgress=false;
        		return null;        		        		
        	}
			SendSmsActivity.bLocationInProgress=false;
			return locationResult;
        }
        @Override
        protected void onProgressUpdate(Integer... values) 
        {        	
        	// Once a town and location are known, the progress message shows the town with its
        	// provider in parentheses.
        	if (locationResult!=null)        		
        		if(locationResult.locatedTown!=null)
        			if (locationResult.locatedTown.length()>0)
        				if (locationResult.location!=null)
        					progress.setMessage(locationResult.locatedTown+"("+locationResult.location.getProvider()+")");
        	
        	
        	// Value 1 blinks the locate icon and returns; value 0 makes it visible.
        	if (values[0]==1)
        	{
				switchImageLocateVisibility();
        		return;
        	}
        	else if (values[0]==0)
        	{
        		showImageLocate();
        	}
        	
        	if (values[0]==1)
        		showImageLocate();
			
        }
		@Override
        protected void onPostExecute(MyLocation.LocationResult result) {
        	
        	// The progress dialog is dismissed and the icon restored even when cancelled; after a
        	// cancel nothing else happens.
        	if (SendSmsActivity.this.progress != null) {
            	SendSmsActivity.this.progress.dismiss();
        	}
			Log.i("ParkingSMSScheduler", String.format("onPostExecute resutl:%s, error:%b", result, bError));
			SendSmsActivity.this.showImageLocate();
			if (isCancelled())
				return;
			if (!bError && result!=null && result.locatedTown != null && result.locatedTown.length() > 0)
			{		
        		MyLocation.Log("DetectCityAsyncTask.onPostExecute: result.locatedTown: "+result.locatedTown);
		        	
				boolean bActionSet=false;
					
		    	// Usual-parking history takes precedence; only when it sets nothing is the
		    	// detected name applied through checkLocation, which may offer a download.
		    	if (MySettings.getUsualParkingDetection())
		    	{
		    		bActionSet = setUsualLocation(result.location);
		    	}

		    	//if action not set then set town
	    		if (!bActionSet)
	    		{
	    			MyLocation.Log("DetectCityAsyncTask.onPostExecute: usual location not set, set town");

	    			SendSmsActivity.located_town = result.locatedTown;
	                checkLocation(true);
	    		}
			}
			else if(!isCancelled())
	        	if (SendSmsActivity.located_town.length()==0)
	        	{
	    			String msg = getString(R.string.city_cant_be_detected);
	    			if (SendSmsActivity.this.locationResult.errorMessage.length()>0) 	    				
	    				msg+="\n"+SendSmsActivity.this.locationResult.errorMessage;	    			
		    		AlertDialog.Builder builder = MySettings.AlertDialogBuilder(SendSmsActivity.this);
		            builder.setMessage(msg).setCancelable(false).setPositiveButton(getText(R.string.OK),new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) {
		               }
		            });
		           /* Creating dialog box */
		            AlertDialog  alert = builder.create();
		            alert.show();         	            	 
	            }
				
        	
        }

        /**
         * Dismisses the progress dialog and sets bError so a still-running wait loop ends.
         */
        @Override
        protected void onCancelled() 
        {        	
			super.onCancelled();
			if (progress != null) {
	        	progress.dismiss();
	    	}
			bError=true;
			Log.i("ParkingSMSScheduler", String.format("onLocation onLCancelled"));
		}
	}
    
     /**
      * Empty implementation required by DialogInterface.OnCancelListener.
      */
     @Override
	   public void onCancel(DialogInterface dialog) {
	}
     
    /**
     * Always false here; it controls the ad handler choice, the start-time rows, the widget-name
     * update and the start button text.
     */
    protected boolean isWidgetConfig() {
		return false;
	}
    
    /**
     * Empty here; reached only when the clicked position equals the adapter's widget-name row.
     */
    public void onWidgetNameClicked() {
	}
    
    /**
     * Has an empty body, so the calls in onResume have no effect.
     */
    private void logLocationInfo(String format)
    {
    }   
}
