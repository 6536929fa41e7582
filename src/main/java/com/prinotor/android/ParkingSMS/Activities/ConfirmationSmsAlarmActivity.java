/*
 * Shows a dialog-style alarm screen for one SMS of a parking session, describing whether and how
 * its confirmation SMS arrived, and plays a ringtone. onCreate loads the session by the extras
 * "session_id", "sms_index" and "snooze", fills the views, then starts a one-minute timer. If no
 * button is pressed, back is not pressed and the activity is not paused before then, the timer
 * reports a missed alarm and may schedule a snooze broadcast through snoozeAlarm. All user exits
 * clear the shared bSnoozeAlarm flag first, so the timer only closes the screen.
 */
package com.prinotor.android.ParkingSMS.Activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.AlarmBroadcastReceiver;
import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.ParkingSms;
import com.prinotor.android.ParkingSMS.Logger;
import com.prinotor.android.ParkingSMS.MyCompat;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.StringUtil;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class ConfirmationSmsAlarmActivity extends Activity {
	/**
	 * Ringtone picked from settings when the alarm is valid; it is stopped in onDestroy, so every
	 * finish path ends the sound.
	 */
	Ringtone playtone = null;
	/**
	 * Stays true until the user acts, presses back or the activity pauses; the timer thread reads
	 * it to decide whether to notify and snooze, and snoozeAlarm clears it after scheduling.
	 */
	boolean bSnoozeAlarm = true;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (playtone != null)
			playtone.stop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		
        Log.i("ParkingSMSAlarm", "ConfirmationSMS AlarmActivity started for alarm info");
        
        bSnoozeAlarm = true;
        
        try {
        	// get alarm_id
            Log.i("ParkingSMSAlarm", "Getting alarm_id");
            // A missing extras bundle or any later failure throws into the catch below, which only
            // logs and closes the screen.
            final long sessionId = getIntent().getExtras().getLong("session_id");
            final int smsIndex = getIntent().getExtras().getInt("sms_index");
            final int snooze = getIntent().getExtras().getInt("snooze");
            Log.i("ParkingSMSAlarm", String.format("Getting alarm: session id=%d, sms_num=%d", sessionId, smsIndex));
            
			DbAdapter db = new DbAdapter(this);
			db.open();
	    	// The database is closed right after the read, so ps is a detached snapshot; later
	    	// status checks in the timer see this copy, not fresh data.
	    	final ParkingSession ps = db.getParkingSession(sessionId);
	    	db.close();
	    	
	    	// Only a live session with an index in range is shown; for example, with 3 messages,
	    	// index 3 or -1 closes the screen.
	    	if ((ps != null) && (ps.getStatus() != ParkingSession.SESSION_ABORTED) && smsIndex >= 0 && (smsIndex < ps.getMessagesCount())) {
				// ok, alarm is valid
				playtone = MySettings.getRingtone();

				setContentView(R.layout.confirm_sms_show);
				
				final TextView txtTime = (TextView) findViewById(R.id.textConfirmationEndTime);
				final TextView txtCalculatedEnd = (TextView)findViewById(R.id.TextCalculatedEnd);
				final TextView txtInfo = (TextView)findViewById(R.id.textInfo);
				
				if(MySettings.IsBlackTheme(this, true))
				{
					LinearLayout linMain = (LinearLayout)findViewById(R.id.linMain);
					linMain.setBackgroundColor(Color.BLACK);
					((TextView)findViewById(R.id.textEnds)).setTextColor(Color.WHITE);
					((TextView)findViewById(R.id.textParkingEnds)).setTextColor(Color.WHITE);
					((TextView)findViewById(R.id.textUnsentMsg)).setTextColor(Color.WHITE);
					txtCalculatedEnd.setTextColor(Color.WHITE);
					txtTime.setTextColor(Color.WHITE);
					txtInfo.setTextColor(Color.WHITE);
				}
				
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				getWindow().setAttributes(params);
				
				int stScheduled = R.string.your_parking_ends;
				ParkingSms psms = ps.getMessage(smsIndex);
				if (psms.isEnded())
					stScheduled = R.string.parking_was_ended;
				
				final TextView txtEnds = (TextView)findViewById(R.id.textEnds);
				// The string holds an "n/n" placeholder: with one message it is removed, otherwise
				// it becomes position/count, e.g. index 1 of 3 gives "2/3".
				if(ps.getMessagesCount() <= 1)
					txtEnds.setText(getString(stScheduled).replace("n/n", ""));
				else
					txtEnds.setText(getString(stScheduled).replace("n/n", String.format("%d/%d", smsIndex + 1, ps.getMessagesCount())));
				
				// start alarm sound
				if (playtone != null) {
					playtone.play();
				}

				ParkingSms shownSms = ps.getMessage(smsIndex);
				
				// Falls back to the first message when the index yields null, so smsId and the
				// dates below still have a message to read.
				if(shownSms == null) shownSms = ps.getMessage(0);
				
				final long smsId = shownSms.getId();

				StringUtil stringUtil = new StringUtil(this);
				((TextView) findViewById(R.id.textParkingEnds)).setText(stringUtil.getDateTimeString(shownSms.getEndDate()));				
				((TextView) findViewById(R.id.textUnsentMsg)).setText(stringUtil.GetInfoMessagesLeft(ps.getUnsentMessagesCount()));				
				txtCalculatedEnd.setText(getString(R.string.calculated_end)+": "+stringUtil.getDateTimeString(shownSms.getEndDate()));

				int sourceString = R.string.Analyzed_end;
				
				// Each confirmation status picks its own texts; for a status not listed, the
				// layout defaults stay and txtInfo keeps its layout text.
				switch (shownSms.getConfirmStatus()) {
				case ParkingSms.CONFIRM_STATUS_NOT_RECEIVED:			// not received any confirmation sms
					txtTime.setVisibility(View.GONE);
					txtCalculatedEnd.setVisibility(View.GONE);
					sourceString = R.string.confirmation_sms_not_received;
					txtInfo.setText(getString(sourceString));
					break;
				case ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_NOT_PARSED:			// failed to analyze message
					txtInfo.setText(getString(R.string.Confirmation_sms));
					txtCalculatedEnd.setVisibility(View.GONE);
					txtTime.setText(getString(R.string.time_analysis_failed));
					break;
				case ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_PARSED_OK_WITH_NONE_OR_LOW_DIFF:			// analyzed message
					txtInfo.setText(getString(R.string.Confirmation_sms));
					txtTime.setText(stringUtil.getDateTimeString(shownSms.getConfirmDate()));
					break;
				case ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_PARSED_HIGH_DIFF:			// analyzed message - invalid time, do not adjust
					txtInfo.setText(getString(R.string.Confirmation_sms));
					txtTime.setText(getString(R.string.Analyzed_end)+": "+stringUtil.getDateTimeString(shownSms.getConfirmDate())+"\n"+getString(R.string.Time_deviate_too_much));
					break;
				}

				// Fires once after 60000 ms on the Timer's own thread, not the UI thread.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
                        Log.i("ParkingSMSAlarm", "Timer finishing activity");
						timer.cancel();
						if(bSnoozeAlarm)
						{
							Logger.NotifyAlarmMissed(ConfirmationSmsAlarmActivity.this,(String) txtInfo.getText(),"",sessionId);
	                        // The default of 1 means snoozing is on when the preference was never
	                        // saved.
	                        if (getSharedPreferences("Settings", Context.MODE_PRIVATE).getLong("repeat_missed_alarm", 1) == 1) {		// alarm snoozing
	                        	// Uses the status loaded in onCreate, so an ended or aborted
	                        	// session gets the missed-alarm notice but no snooze.
	                        	if(ps.getStatus() != ParkingSession.SESSION_ENDED && ps.getStatus() != ParkingSession.SESSION_ABORTED)
	                        	{
	                        		Log.i("ParkingSMSAlarm", "Snooze on");
	                        		// The snooze count grows by one on each repeat and travels in
	                        		// the broadcast extras.
	                        		snoozeAlarm(sessionId, smsId, snooze+1);
	                        	}
	                        }
						}
						
						finish();
					}
				}, 60000);

				final Button btnAdjustTime = (Button)findViewById(R.id.buttonAdjustTime);
				if(ps.canAdjustSmsTimes())
				{
					btnAdjustTime.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Clearing the flag before cancelling means a timer run that has
							// already started will not snooze either.
							bSnoozeAlarm = false;
							timer.cancel();
							
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
							        switch (which){
							        case DialogInterface.BUTTON_POSITIVE:
										DbAdapter db = new DbAdapter(ConfirmationSmsAlarmActivity.this);
								        db.open();
								        ParkingSession tmpPs = db.getParkingSession(sessionId);
								        // Reloads the session instead of using ps, so the
								        // adjustment works on current database data, then writes
								        // it back.
								        tmpPs.adjustSmsTimes(tmpPs.getMessage(smsId));
								        db.update(tmpPs);
								        
								        // Runs after the update so alarms are set from the
								        // adjusted times, and before close because it uses the
								        // open adapter.
								        db.SetAlarmsForStartedParkings(ConfirmationSmsAlarmActivity.this);
								        db.close();
								        
				                        // Only the positive answer closes the screen; "no" leaves
				                        // it open with the timer already cancelled.
				                        finish();
							            break;
	
							        case DialogInterface.BUTTON_NEGATIVE:
							            break;
	
							        }
							    }
							};
	
							AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmationSmsAlarmActivity.this);
							builder.setMessage(getText(R.string.adjust_time_to_confirmed_time)).setPositiveButton(getText(R.string.yes), dialogClickListener)
							    .setNegativeButton(getText(R.string.no), dialogClickListener).show();
	
						}
					});
				}
				else
					btnAdjustTime.setVisibility(View.GONE);

				Button btnOk = (Button)findViewById(R.id.buttonOK);
				btnOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                    	Log.i("ParkingSMSAlarm", "Button ok finishing activity");
						bSnoozeAlarm = false;
						timer.cancel();
                        finish();	// exit this activity, return back
					}
				});
				
				Button btnShowDet = (Button)findViewById(R.id.buttonShowDetails);
				btnShowDet.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						bSnoozeAlarm = false;
						timer.cancel();
						// The details screen opens for the same session id; this screen finishes
						// first, so it never receives the request-code-1 result.
						finish();
						Intent intent = new Intent(ConfirmationSmsAlarmActivity.this, ParkingHistoryDetailsActivity.class);
						Bundle bundle = new Bundle();
						bundle.putLong("session_id", sessionId);
						intent.putExtras(bundle);
						ConfirmationSmsAlarmActivity.this.startActivityForResult(intent, 1);
					}
				});
				
			} 
			else {
				// do nothing, just exit
	            Log.i("ParkingSMSAlarm", "Parking session unavailable");
	            finish();
			}
		} 
        catch (Exception e) {
            // something failed, do nothing, just exit
            Log.i("ParkingSMSAlarm", "Confirmation SMS message alarm error:"+e.getMessage());
            finish();
        }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back closes the screen, so the flag is cleared and a pending timer run only finishes.
		this.bSnoozeAlarm = false;
	}
	
	@Override
	protected void onPause() {
		// Pausing, e.g. when another screen comes to the front, disables the snooze; the timer
		// then just finishes.
		this.bSnoozeAlarm = false;
		super.onPause();
	}

    /**
     * Schedules one snooze broadcast per call; it returns at once if the flag was cleared, and
     * clears the flag itself, so a second call does nothing.
     */
    protected void snoozeAlarm(long session_id, long sms_id, int snooze) {
    	if(!bSnoozeAlarm)
    		return;
    	
         Calendar cal = new GregorianCalendar();
         int mins = getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("repeat_alarm_time", 2);
         
         // Values outside 1..20 become 3; for example, a stored 30 snoozes for 3 minutes, while a
         // missing value uses the default 2.
         if (mins < 1 || mins > 20)
        	 mins = 3;
       
         Log.i("ParkingSMSAlarm", String.format("Snooze alarm for %d minutes", mins));
         cal.add(Calendar.MINUTE, mins);
         
         Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
         // The type becomes part of the intent's identity, keeping this pending intent apart from
         // other alarm intents that might share the same request code.
         intent.setType("ParkingSMS/ConfirmSnooze");
         intent.putExtra("alarm_type", 'c');
         intent.putExtra("session_id", session_id);
         intent.putExtra("sms_id", sms_id);
         intent.putExtra("snooze", snooze);
         // The request code is the SMS id cast to int, so a newer snooze for the same SMS updates
         // the pending broadcast instead of adding another.
         PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) sms_id, intent, MyCompat.PendingIntentImmutableUpdateCurrentFlags());

         AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
         
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             Intent intent2 = new Intent(this, ParkingHistoryDetailsActivity.class);
             intent2.putExtra("session_id", session_id);
             // The show intent opens the session details when the user taps the system's
             // alarm-clock indicator; its request code is the session id.
             PendingIntent pendingIntent2 = PendingIntent.getActivity(this, (int) session_id, intent2, MyCompat.PendingIntentImmutableUpdateCurrentFlags());

             // without exact alarm permission nothing is scheduled
             if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || alarm.canScheduleExactAlarms()) {
                 AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), pendingIntent2);
                 alarm.setAlarmClock(info, pendingIntent);
             }
         } else {
            // Before Lollipop a plain RTC_WAKEUP alarm is used, which the system may deliver later
            // than asked.
            alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
         }
         
         // Cleared even when no alarm was set because exact alarms are not allowed.
         bSnoozeAlarm = false;
    }
}
