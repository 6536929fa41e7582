/*
 * Shows a lock-screen alarm for one parking session, built from the AlarmInfo in the launching
 * intent and the session that DbAdapter loads for it. onCreate fills in the screen, starts a
 * 60-second timer and wires up the two sliders and three buttons. The alarmSeenTimer field marks
 * the alarm as still unanswered: the snooze, OK and Details paths each cancel it and set it to
 * null. Once it is null, any later focus-loss, leave-hint or key callback does nothing in
 * snoozeAlarmAndFinishAndRemoveTask. nSnoozeInMinutes is read from settings in onCreate and
 * changed by the plus and minus buttons before the snooze slider uses it.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.AlarmInfo;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.ParkingSms;
import com.prinotor.android.ParkingSMS.Services.AlarmNotificationService;
import com.prinotor.android.ParkingSMS.StringUtil;
import com.prinotor.android.lib.ParkingSMS.R;
import com.ncorti.slidetoact.SlideToActView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen alarm for a parking session. Every way of leaving it (focus loss, home, volume keys,
 * the 60-second timer) snoozes the alarm; the OK slider dismisses it, and Details dismisses it
 * through the details screen.
 */
public class AlarmActivity extends Activity {

	/**
	 * Non-null only while no exit path has run yet; snoozeAlarmAndFinishAndRemoveTask checks it,
	 * so nulling it here is what makes the later calls do nothing.
	 */
	Timer alarmSeenTimer = new Timer();

	/**
	 * Only the snooze slider uses this value; onCreate replaces the initial 1 with the stored
	 * setting, and the plus and minus buttons keep it within 1..20.
	 */
	int nSnoozeInMinutes = 1;

    SlideToActView btnSnooze;

    AlarmInfo alarmInfo;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Log.d("ParkingSMSAlarm", "FOCUS = " + hasFocus );

        // Gaining focus is ignored; only a loss snoozes, which also covers another window being
        // shown over the alarm.
        if (!hasFocus) {
            snoozeAlarmAndFinishAndRemoveTask();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d("ParkingSMSAlarm", "onUserLeaveHint - Home button pressed?");
        super.onUserLeaveHint();

        snoozeAlarmAndFinishAndRemoveTask();
    }

    // Volume or home key pressed while alarm notification is shown
    // (then we snooze the alarm and close the activity)
        @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The method returns true for every key, so all key presses are reported as handled, not
        // just these three.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_HOME )
        {
            Log.i("ParkingSMSAlarm", "Key code: " + event.toString());
            snoozeAlarmAndFinishAndRemoveTask();
        }

        return true;
    }

    private void snoozeAlarmAndFinishAndRemoveTask() {
        // Passes 0 minutes, unlike the snooze slider, which passes the user's chosen
        // nSnoozeInMinutes.
        snoozeAlarmAndFinishAndRemoveTask(0);
    }

    private void snoozeAlarmAndFinishAndRemoveTask(int minutes) {

        // Makes the snooze run at most once: finishAndRemoveTask can itself cause a focus loss
        // that calls back in, and by then the timer is null.
        if ( alarmSeenTimer != null ) {
            Log.i("ParkingSMSAlarm", "Finishihg activity with snooze");
            alarmSeenTimer.cancel();
            alarmSeenTimer = null;

            AlarmNotificationService.SnoozeAlarmNotification( this, alarmInfo, false, minutes );

            finishAndRemoveTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i("ParkingSMSAlarm", "Activity destroyed");

        // alarm is still active, cancel its timer
        if ( alarmSeenTimer != null )
        {
            Log.i("ParkingSMSAlarm", "Alarm is still active - killing it");
            // A live timer here means no exit path ran before destruction; cancelling it stops the
            // pending TimerTask from calling back into a finished activity, and the notification
            // is neither snoozed nor dismissed.
            alarmSeenTimer.cancel();
            alarmSeenTimer = null;
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
  		// Runs before super.onCreate so the lock-screen and screen-on settings are applied before
  		// any content is set.
  		showWhenLockedAndTurnScreenOn();
  		
  		// Every handler below reuses this object, and the Details button copies it into the next
  		// intent.
  		alarmInfo = new AlarmInfo( getIntent() );
  		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_notification);

		Log.i("ParkingSMSAlarm", "AlarmActivity started for alarm info" );
		
		try {
			SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
			// The default is 2 when nothing is stored, and stored values outside 1..20 fall back
			// to 5, e.g. 0 or 30 both become 5.
			nSnoozeInMinutes = settings.getInt("repeat_alarm_time", 2);
			if ( nSnoozeInMinutes < 1 || nSnoozeInMinutes > 20 ) nSnoozeInMinutes = 5;

			// display parking information
			
			Log.i("ParkingSMSAlarm", alarmInfo.toString());	

			DbAdapter dbAdapter = new DbAdapter(this);
			dbAdapter.open();
			ParkingSession mySession = dbAdapter.getParkingSession(alarmInfo.getSessionId());
			dbAdapter.close();	
			// With no session found, the text views keep whatever the layout defines.
			if ( mySession != null ) {
				updateUiWithParkingInformations(alarmInfo, mySession);				
			}

            // After 60 seconds without user action the alarm snoozes itself. The Timer's thread
            // hands this to the UI thread, where the buttons and focus changes also run.
            alarmSeenTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i("ParkingSMSAlarm", "Timer finishing activity");
                    runOnUiThread(() -> snoozeAlarmAndFinishAndRemoveTask());
                }
                },
                1000 * 60); // 60 sekundi

	        SlideToActView btnOK = (SlideToActView) findViewById(R.id.buttonOK);
            btnOK.setOnSlideCompleteListener(slideView -> {
                Log.i("ParkingSMSAlarm", "Button ok finishing activity");
                // Nulling the timer before finishAndRemoveTask keeps the focus loss that follows
                // from snoozing an alarm that was just dismissed.
                alarmSeenTimer.cancel();
                alarmSeenTimer = null;
                AlarmNotificationService.DismissAlarmNotifications(this, alarmInfo);
                finishAndRemoveTask();
            });

			btnSnooze = (SlideToActView) findViewById(R.id.btnSnooze);
            btnSnooze.setOnSlideCompleteListener(slideView -> {
                Log.i("ParkingSMSAlarm", "Button snoze finishing activity");
                snoozeAlarmAndFinishAndRemoveTask(nSnoozeInMinutes);
            });
			
			// Must run after btnSnooze is assigned, since UpdateSnoozeText writes into it.
			UpdateSnoozeText();
			Button btnMinus = (Button) findViewById(R.id.buttonMinus);
            btnMinus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Steps by one down to a floor of 1; the plus button stops at 20, matching the
					// range applied to the stored setting.
					if ( nSnoozeInMinutes > 1) {
						nSnoozeInMinutes--;
						UpdateSnoozeText();
					}
				}
			}
	        );
			Button btnPlus = (Button) findViewById(R.id.buttonPlus);
            btnPlus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( nSnoozeInMinutes < 20) {
						nSnoozeInMinutes++;
						UpdateSnoozeText();
					}
				}
			}
	        );
			Button btnShowDetails = (Button) findViewById(R.id.buttonShowDetails);
            btnShowDetails.setOnClickListener(v -> {
                Log.i("ParkingSMSAlarm", "Button details finishing activity");
                // The timer is cleared before the details screen opens, so the focus loss this
                // causes does not snooze the alarm.
                alarmSeenTimer.cancel();
                alarmSeenTimer = null;
                Intent details = new Intent(this, ParkingHistoryDetailsActivity.class);
                details.setAction("ALARM_DISPLAY_DETAILS");
                alarmInfo.saveToIntent(details);
                startActivity(details);
                finishAndRemoveTask();
            });
			
		} catch (Exception e) {
			// If setup failed before the timer was scheduled, alarmSeenTimer is still non-null, so
			// leaving the screen still goes through the snooze path.
			Log.i("ParkingSMSAlarm", "Alarm error:" + e.getMessage());
			
			View btnShowDetails = findViewById(R.id.buttonShowDetails);
            btnShowDetails.setVisibility(View.GONE);
		}
				
    	Log.i("ParkingSMSAlarm", "Activity created");
    }

    private void UpdateSnoozeText() {
    	// Replaces the {n} placeholder in the Postpone_in text with the minutes, e.g. 3 turns
    	// "{n}" into "3".
    	String szn =  String.format("%d", nSnoozeInMinutes);
        String szPostpone = getString(R.string.Postpone_in);
        btnSnooze.setText(szPostpone.replace("{n}", szn));
    }

	/**
	 * Expiration alarms show the end time and the count of unsent messages; other alarms show
	 * either the error or the confirmation state of the SMS. The vehicle, SMS number, zone colours
	 * and zone name are filled in for both kinds.
	 */
	private void updateUiWithParkingInformations(AlarmInfo alarmInfo, ParkingSession mySession) {
        if ( mySession == null ) return;
        
		String szTmp = "";

        TextView txtParkingEnds = (TextView)findViewById(R.id.textParkingEnds);
        TextView txtUnsentMsg = (TextView)findViewById(R.id.textUnsentMsg);

        if ( alarmInfo.isForParkingExpiration() ) {
            int nText = R.string.parking_ends_at;
            ParkingSms alarmSms = mySession.getMessage( alarmInfo.getSmsID() );
            if ( alarmSms != null && alarmSms.isEnded() ) nText = R.string.parking_was_ended_at;
            // With one message or none, the "n/n" marker is removed; otherwise it becomes
            // index/count, e.g. the second of three messages gives "2/3".
            szTmp = mySession.getMessagesCount() <= 1 ? getString(nText).replace("n/n", "") :
                    getString(nText).replace("n/n", String.format("%d/%d", mySession.getMessageOneBasedIndex(alarmInfo.getSmsID()), mySession.getMessagesCount() ) );

            ParkingSms lastMsg = mySession.getLastSentMessage( );
            if(lastMsg == null){
                lastMsg = mySession.getMessage(0); // Ako je greska pri poslu u prvom smsu, nemamo lastMsg
            }

            // If neither lookup finds a message, both text views keep their layout text.
            if(lastMsg != null ) {
                szTmp += " " + lastMsg.getParkingEndTimeString();
                StringUtil stringUtil = new StringUtil( this );

                txtParkingEnds.setText( szTmp);
                txtUnsentMsg.setText( stringUtil.GetInfoMessagesLeft( mySession.getUnsentMessagesCount() ));
            }
        } else {
            ParkingSms sms = mySession.getMessage( alarmInfo.getSmsID());
            if(sms == null) {
                sms = mySession.getMessage(0); // Ako je greska pri poslu u prvom smsu, kad treba poslati
            }
            if(sms != null) {
                String od = "";
                // The prefix is added only for multi-message sessions, e.g. the Parking string,
                // then " 2/3" and a newline.
                if (mySession.getMessagesCount() > 1)
                {
                    od = getString(R.string.Parking) + " " +
                            String.format(" %d/%d", mySession.getMessageOneBasedIndex(alarmInfo.getSmsID()), mySession.getMessagesCount()) +
                            "\n";
                }

                // An error session is shown in large, bold red text, with the message's own error
                // text below it.
                if(mySession.getStatus() == ParkingSession.SESSION_ERROR) {
                    txtParkingEnds.setText(od +getString(R.string.error));
                    txtParkingEnds.setTextColor(Color.RED);
                    txtParkingEnds.setTypeface(null, Typeface.BOLD);
                    txtParkingEnds.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
                    txtUnsentMsg.setText( sms.getErrorMessage(this) );
                } else {
                    txtParkingEnds.setText(od + getString(R.string.Confirmation_sms));
                    txtUnsentMsg.setText(sms.getConfirmationStatusText(this));
                }
            } else {
                txtParkingEnds.setText( getString(R.string.error));
                txtUnsentMsg.setText( R.string.Parking_not_found);
            }
        }


        TextView txtVehicle = (TextView)findViewById(R.id.textVehicle);
        txtVehicle.setText( mySession.getVehicle().getDescription() + "\n" + mySession.getVehicle().getRegistration() );

        

        TextView txtSmsNumber = (TextView)findViewById(R.id.textSmsNumber);
        txtSmsNumber.setText( mySession.zone.getSmsNumber() );
        txtSmsNumber.setBackgroundColor( mySession.zone.getBojaPozadine());
        // The zone's text colour is also used as the background of tableRow1.
        int nBoja = mySession.zone.getBoja() ;
        txtSmsNumber.setTextColor( nBoja );

		TableRow tableRow = (TableRow)findViewById(R.id.tableRow1);
		tableRow.setBackgroundColor(nBoja);
        
        TextView textNaziv = (TextView)findViewById(R.id.textNaziv);
        textNaziv.setText( mySession.zone.getNameUntilParenthesis());
	}

    private void showWhenLockedAndTurnScreenOn() {
    	
    	// From API 27 the activity methods are used; older versions set window flags, and only
    	// that branch adds FLAG_KEEP_SCREEN_ON.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }
    
    /**
     * Only logs; any snoozing on the way out is done by the focus and leave-hint callbacks.
     */
    @Override
    public void onBackPressed() {
    	Log.i("ParkingSMSAlarm", "Activity back pressed");
    	super.onBackPressed();
    }
    
	@Override
	protected void onPause() {
		Log.i("ParkingSMSAlarm", "Activity paused"); 
		super.onPause();
	}

}
