/*
 * Picks status icons for parking sessions and sets text or images on an Activity's views by
 * resource id. Every view lookup goes through the Activity. When the helper was built from a plain
 * Context, or an id is not found, a short toast reports it if ShowMessages is on. The setter then
 * returns without acting while NoExceptions is true.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.lib.ParkingSMS.R;

public class UserInterfaceHelper
{
	Activity act = null;
	Context ctx = null;
	
	/**
	 * Controls whether lookup problems are shown as toasts; only the three-argument constructor
	 * can turn it off.
	 */
	boolean ShowMessages = true;
	boolean NoExceptions = true;
	
	public UserInterfaceHelper(Context c)
	{
		ctx = c;
	}
	
	public UserInterfaceHelper(Activity a)
	{
		act = a;
		ctx = a;
	}

	public UserInterfaceHelper(Activity a, boolean showmsg)
	{
		act = a;
		ctx = a;
		ShowMessages = showmsg;
	}

	/**
	 * Returns 0, meaning no icon, for prepared and ended sessions and for any status not listed;
	 * error and aborted sessions share the red notification icon.
	 */
	public int GetParkingSessionIcon(ParkingSession session)
	{
    	int ret = 0;

    	switch(session.getStatus())
    	{
    	case ParkingSession.SESSION_PREPARE:
    		ret = 0;
    		break;

    	case ParkingSession.SESSION_ERROR:
    		ret = R.drawable.ic_stat_notify_parking_red;
    		break;
    		
    	// A started session shows the scheduled icon until at least one message has been sent.
    	case ParkingSession.SESSION_STARTED:
    		if (session.getSentMessagesCount() == 0)
    		{
    			ret = R.drawable.ic_history_scheduled;
    		}
    		else
    			ret = R.drawable.ic_history_started;    			
    		break;

    	case ParkingSession.SESSION_ENDED:
    		ret = 0;    		
    		break;

    	case ParkingSession.SESSION_ABORTED:
    		ret = R.drawable.ic_stat_notify_parking_red;    		    		
    		break;
    	}
    	
    	return ret;
	}
	
	public void setText(int id, CharSequence text)
	{
		View v = findViewById(id);
		
		// With NoExceptions false a missing view is not skipped, so the call fails with a
		// NullPointerException; a view that is not a TextView fails the cast either way.
		if (v == null && NoExceptions)
			return;
		
		((TextView)v).setText(text);
	}
	
	public void SetImage(int id, int resId)
	{
		View v = findViewById(id);
		
		if (v == null && NoExceptions)
			return;
		
		((ImageView)v).setImageResource(resId);		
	}
	
	private View findViewById(int id)
	{
		View v = null;
		
		// When built from a Context only, act is null, so every lookup toasts and returns null.
		if (!ActivityInstanceSet())
			return null;

		v = act.findViewById(id);
		
		if (v == null)
			ShowMsg(String.format("There is no View with id: %d", id));
		
		return v;
	}

	private boolean ActivityInstanceSet()
	{
		if (act != null)
			return true;

		ShowMsg("Activity variable not set to an instance of object !");

		return false;		
	}
	
	private void ShowMsg(String msg)
	{
		// Uses ctx, which every constructor sets, so toasts work even without an Activity.
		if (ShowMessages)
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();		
	}
	
}
