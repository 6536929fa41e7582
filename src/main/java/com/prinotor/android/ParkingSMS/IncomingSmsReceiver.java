/*
 * Handles incoming SMS broadcasts to confirm started parking sessions, but only while the
 * confirmation setting in MySettings is on. It rebuilds the sender and the full text of the
 * message, then offers them to every started ParkingSession from the database. Each session that
 * accepts the message is written back, the alarms for started parkings are reset, and the session
 * is logged.
 */
package com.prinotor.android.ParkingSMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;

public class IncomingSmsReceiver extends BroadcastReceiver {
    final SmsManager sms = SmsManager.getDefault();

    /**
     * Runs once for each received SMS broadcast. Every exception is caught and logged, so none
     * escapes the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

    	// Retrieves a map of extended data from the intent.
    	final Bundle bundle = intent.getExtras();

    	try {
			if(!MySettings.getConfirmationMessageCheck())
				return;
			
    	    if (bundle != null) {

    	        // The pdus extra holds one raw PDU per part of a multipart message. If the extra
    	        // is missing, the value is null, and the resulting NullPointerException on length
    	        // is caught below.
    	        final Object[] pdusObj = (Object[]) bundle.get("pdus");

    	        if(pdusObj.length == 0)
    	        	return;
    	        
    	        String phoneNumber="";
    	        StringBuilder body = new StringBuilder();
    	        
    	        for (int i = 0; i < pdusObj.length; i++) {
    	        	
    	            SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
    	            Log.i("SMS_RECEIVER","PDU:"+i+" Phone: " + currentMessage.getDisplayOriginatingAddress() + " sms:" + currentMessage.getDisplayMessageBody());
    	            
    	            // The sender is taken from the first part only, while the body joins the text
    	            // of all parts in order.
    	            if(i==0) {
	    	            phoneNumber = currentMessage.getDisplayOriginatingAddress();
	                }
    	            
    	            body.append(currentMessage.getDisplayMessageBody());
    	        }	        
    	     
	    	    DbAdapter dbAdapter = new DbAdapter(context);
	    	    dbAdapter.open();
				
				// The started sessions are read once and the adapter is closed. It is reopened for
				// each confirmed session to store it.
				ParkingSession []startedSessions = dbAdapter.getStartedParkingSessions();
				dbAdapter.close();
				
				for(int j=0;j< startedSessions.length;j++)
				{
					ParkingSession ps = startedSessions[j];
					if(ps.CheckIsItConfirmed(phoneNumber, body.toString())) {
						//parking session successfully confirmed.
	    	    		dbAdapter.open();
	    	    		dbAdapter.update(ps);
						//renew alarm time if necessary
			    		dbAdapter.SetAlarmsForStartedParkings(context);
			    		dbAdapter.close();
			    		ps.log();
					}
				}					
				
    	    }
		} catch(Exception ex) {
			Log.e("SmsReceiver", "Exception smsReceiver" +ex);
		}
    }
}
