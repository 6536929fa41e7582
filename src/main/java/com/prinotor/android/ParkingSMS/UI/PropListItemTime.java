/*
 * Shows a time or duration property row and edits it with a PropListTimePickerDialog, which
 * reports back to this object through onTimeSet. hour and minute hold the value. isDuration turns
 * the row text into an hours-and-minutes amount and allows 24:00 to be stored. isNow makes the row
 * read "now" and makes the getters and the picker follow the current clock. onTimeSet stores the
 * picked time, clears isNow and redraws the list through parentAdapter when it is set.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.lib.ParkingSMS.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class PropListItemTime extends PropListItem implements TimePickerDialog.OnTimeSetListener {
	String Caption="";
	int resid_caption=0;
	int minute;
	int hour;
	boolean is24hours;
	public boolean isDuration=false;
	boolean isNow=false;

	public PropListItemTime(long selected_id, int resid_caption, int hour, int minute, boolean is24hours) {
		super(selected_id);
		this.resid_caption=resid_caption;
		this.hour=hour;
		this.minute=minute;
		this.is24hours=is24hours;
	}

	public PropListItemTime(long selected_id, String caption, int hour, int minute, boolean is24hours) {
		super(selected_id);
		this.Caption=caption;
		this.hour=hour;
		this.minute=minute;
		this.is24hours=is24hours;
	}

	public void setIsNow(boolean isNow) {
		this.isNow=isNow;
		if(isNow) {
			// Enabling takes a snapshot of the clock; disabling keeps whatever hour and minute
			// were last stored.
			this.hour=Calendar.getInstance().get(Calendar.HOUR_OF_DAY); //Calendar.HOUR for 12-hour clock
			this.minute=Calendar.getInstance().get(Calendar.MINUTE);			
		}
	}
	
	public boolean getIsNow() { return isNow; }

	@Override
	public int getLayoutId() {
		return R.layout.prop_item_text;
	}
	@Override
	public void updateView(ViewGroup view, ViewGroup parent) {
		updateNewSettingTextView(view, R.id.textNewSettings);

		TextView textCaption=(TextView)view.findViewById(R.id.textCaption);
		TextView textValue=(TextView)view.findViewById(R.id.textValue);

		//autodetect caption if not filled in
		if(Caption.length()==0) {
			if(resid_caption!=0) {
				Caption=parent.getContext().getString(resid_caption);
			}
		}
		
		Date d=new Date();
		// Only the hour and minute of today's date are replaced, so the text follows the device's
		// short time format, such as 14:05 or 2:05 PM.
		d.setHours(hour);
		d.setMinutes(minute);
		
		String sValue=DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
		
		//ako je trajanje, onda sve promijeni u trajanje
		if(isDuration) {
	        //formatiraj string
			if(hour>0 && minute>0) {
				// For example, 1 and 30 give "1", the hours word, "30" and the minutes word; 2 and
				// 0 show only hours; 0 and 0 fall through to "0" and the minutes word.
				sValue=String.format("%d %s %d %s", hour, parent.getResources().getString(R.string.hours), minute, parent.getResources().getString(R.string.minutes));
			}	else if(hour>0) {
				sValue=String.format("%d %s", hour, parent.getResources().getString(R.string.hours));
			} else {
				sValue=String.format("%d %s", minute, parent.getResources().getString(R.string.minutes));
			}
		} else if(isNow) {
			sValue=parent.getResources().getString(R.string.now);
		}

		//draw text
		textCaption.setText(Caption);
		textValue.setText(sValue);
	}
	@Override
	public void onClick(final BaseAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
		boolean is24=this.is24hours;

		//if it's a duration always show 24h format, since we're using only hours
		if(this.isDuration) is24=true;

		int hour=this.hour, minute=this.minute;
		//the picker cannot show 24:00, so it starts at 23:59
		if(hour>=24) {
			// Matches onTimeSet, which turns 23:59 back into 24:00 for durations. The stored
			// value is kept, so a cancelled picker leaves 24:00.
			hour=23; 
			minute=59;
		}

		if(this.isNow && !this.isDuration) {
			// The stored value is refreshed as well, so the row and the picker agree on the
			// current time.
			hour=this.hour=Calendar.getInstance().get(Calendar.HOUR_OF_DAY); //Calendar.HOUR for 12-hour clock
			minute=this.minute=Calendar.getInstance().get(Calendar.MINUTE);
		}
		
		int alertDialogTheme=MySettings.alertDialogTheme(parent.getContext());

		PropListTimePickerDialog dialog = new PropListTimePickerDialog(parent.getContext(), alertDialogTheme, this, hour, minute, is24);
		// Caption is passed so the dialog can set its title again whenever the time changes.
		dialog.Caption=Caption;
		dialog.setTitle(Caption);

		dialog.show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minutes) {
		this.isNow=false;
		this.hour=hour;
		this.minute=minutes;
		if(this.isDuration) {
			// A duration picked as 23:59 is stored as 24:00, the counterpart of the clamp in
			// onClick, so a 24-hour duration that is opened and confirmed unchanged stays 24:00.
			if(hour==23 && minutes==59) {
				this.hour=24;
				this.minute=0;
			}
		}
		if(this.parentAdapter!=null)
			this.parentAdapter.notifyDataSetChanged();
	}

	public int getHours() { 
		// For a plain time in now mode, the clock is read at each call instead of the stored
		// snapshot.
		if(this.isNow && !this.isDuration) {
			return Calendar.getInstance().get(Calendar.HOUR_OF_DAY); //Calendar.HOUR for 12-hour clock
		}

		return this.hour; 
	}
	public int getMinutes() { 
		if(this.isNow & !this.isDuration) {
			return Calendar.getInstance().get(Calendar.MINUTE);
		}

		return this.minute; 
	}

}
