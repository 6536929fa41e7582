/*
 * Shows a list of parking SMS messages as rows of end time, total duration, day and info text.
 * Each row's duration is measured from the start of the first message in the array, so the rows
 * read as successive extensions of one parking session. setMessages swaps the array and redraws
 * the list.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Database.ParkingSms;
import com.prinotor.android.ParkingSMS.StringUtil;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.Date;

public class EndOfParkingSmsListAdapter extends BaseAdapter {

    ParkingSms[] messages;
    
    public EndOfParkingSmsListAdapter(ParkingSms[] messages) {
        super();
        this.messages  = messages;
    }
    
    public void setMessages(ParkingSms[] messages) {
    	this.messages = messages;
    	this.notifyDataSetChanged();
    }
    
    @Override
	public int getCount() {
		return messages.length;
	}

	@Override
	public Object getItem(int position) {
		return messages[position];
	}

	@Override
	public long getItemId(int position) {
		return messages[position].getId();
	}
	
	/**
	 * Reuses convertView only when its root id matches this row layout, logging each reuse;
	 * otherwise inflates a new row.
	 */
	public ViewGroup getViewGroup(int position, View convertView,
			ViewGroup parent) {
		if ((null != convertView) && (convertView instanceof ViewGroup)) {
			ViewGroup vg = (ViewGroup) convertView;
			if (R.id.sms_item_end_of_parking == vg.getId()) {
				Log.i("ParkingSMSScheduler", String.format(
						"SmsListAdapter reuse convertView: position=%d",
						position));
				return vg;
			}
		}
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		ViewGroup vg = (ViewGroup) inflater.inflate(
				R.layout.sms_item_end_of_parking, null);
		return vg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup vg = getViewGroup(position, convertView, parent);
		
		StringUtil su = new StringUtil(parent.getContext());
		
		ParkingSms sms = messages[position];
		Date end = sms.getEndDate();
		// Duration runs from the first message's start, not this message's, e.g. row 2 covers the
		// time from message 0's start to message 2's end.
		String strDuration = su.GetDurationText(messages[0].getStartDate(), end);
		String strInfo = strDuration;

		// Row text is the duration followed by " / " and the end time.
		strInfo += (" / " + su.getTimeString(end));
		TextView tv = (TextView) vg.findViewById(R.id.textEndDateTime);
		tv.setText(strInfo);
		tv = (TextView) vg.findViewById(R.id.textDate);
		strInfo = su.getDateStringAsTodayTomorrowYesterday(end);
		tv.setText(strInfo);
		
		// The 1-based position is passed, so the first row counts as message 1.
		strInfo = su.GetInfoMessagesAndPrice(position+1, sms.zone);
		tv = (TextView) vg.findViewById(R.id.textEndSmsInfo);
		tv.setText(strInfo);
			
		return vg;
	}
}
