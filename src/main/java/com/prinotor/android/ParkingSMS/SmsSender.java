/*
 * Sends one scheduled parking SMS for a session and records its progress in the database. Only a
 * message still in the not-sent state goes further: the SMS permission is checked, the message is
 * marked as sending and the session saved, and then the text goes to a subscription-specific
 * SmsManager or to CompatibilitySmsManager. The send result comes back later as a broadcast to
 * SmsReceiver carrying the session and message ids. A missing permission or an exception marks the
 * message as an error, saves the session and shows a toast.
 */
package com.prinotor.android.ParkingSMS;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.ParkingSms;
import com.prinotor.android.ParkingSMS.Database.SimInfo;
import com.prinotor.android.lib.ParkingSMS.R;

public class SmsSender {
    Context ctx;
    PendingIntent pendingIntent;
    
    public SmsSender(Context ctx){
        this.ctx = ctx;
    }
    
    /**
     * The destination number comes from the session's zone and the text from the session, so all
     * messages of one session carry the same text to the same number.
     */
    public void Send(ParkingSession ps, long MessageId){
    	Log.i("ParkingSMSScheduler",String.format("Trying to send message id: %d",MessageId));
        
        String smsDestinationNumber = ps.zone.getSmsNumber();
        String smsText = ps.getSmsText();
        ParkingSms psms = ps.getMessage(MessageId);
        
        // Any other status is only logged, so repeated calls for an id already past NOTSENT send
        // nothing.
        if (psms.getStatus() == ParkingSms.STATUS_NOTSENT){
        	
        	Log.i("ParkingSMSScheduler",String.format("Message NOT SENT. Send it. MsgId :%d",MessageId));

        	DbAdapter db = new DbAdapter(this.ctx);
            // Without the permission, the localized reason is stored as the confirmation message
            // and nothing is sent.
            if(!CustomPermisionChecker.isSendSmsPermisionGranted(this.ctx)){
            	psms.setStatus(ParkingSms.STATUS_ERROR);
            	psms.setConfirmationMessage(this.ctx.getString(R.string.send_sms_permision_not_granted));
            	db.open();
            	db.update(ps);
            	db.close();
            	Toast.makeText(this.ctx, R.string.send_sms_permision_not_granted, Toast.LENGTH_LONG).show(); 
                return;
            }

            // SENDING is saved before the hand-off, so a repeated Send for this id stops at the
            // NOTSENT check while the result is pending.
            psms.setStatus(ParkingSms.STATUS_SENDING);
            ps.UpdateStatus(this.ctx);  
            db.open();
            db.update(ps);
            db.close();

            Intent sentIntent = new Intent(this.ctx,SmsReceiver.class);
            sentIntent.putExtra("ps_id", ps.getId());
            sentIntent.putExtra("sms_id", MessageId);
                  
            // PendingIntents with equal intents and request codes are treated as one by the
            // system, and extras are not compared. The per-message code from getCombinedId keeps
            // each broadcast with its own ids.
            PendingIntent pi = PendingIntent.getBroadcast(this.ctx, (int)ps.getCombinedId(psms), sentIntent,MyCompat.PendingIntentImmutableUpdateCurrentFlags());
                       
            try {
            	Log.i("SmsSender",String.format("Trying to send SMS  MsgId:%s",MessageId));
            	boolean bDualSimSmsSent = false;
            	// SmsManager.getSmsManagerForSubscriptionId exists only from API 22.
            	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1){
            		int simIndex = ps.getSimIndex();
            		int subscriptionID = ps.getSimSubscriptionId();
            		
                	Log.i("SmsSender",String.format("Dual sim index: %d subscirptionID: %d",simIndex,subscriptionID));
                	//when neither sim index nor subscription ID is defined, fall back to the default manager
                	if(simIndex != SimInfo.UNDEFINED_SIM || subscriptionID != SimInfo.UNDEFINED_SUBSCRIPTION_ID){

                    	if(subscriptionID == SimInfo.UNDEFINED_SUBSCRIPTION_ID){
                        	//info for subscription ID does not exists. Try to get it from settings.
                    		subscriptionID = MySettings.getSubscriptionID(simIndex);
                    	}
                		
                		// A SIM index that settings cannot map to a subscription leaves
                		// bDualSimSmsSent false, so the default path below is used.
                		if(subscriptionID != SimInfo.UNDEFINED_SUBSCRIPTION_ID){
                        	Log.i("SmsSender",String.format("GetSmsManager for subscriptionID: %d",subscriptionID));
                			SmsManager smsMan = SmsManager.getSmsManagerForSubscriptionId(subscriptionID);
                			if(smsMan!=null){
                            	Log.i("SmsSender",String.format("GetSmsManager obtained for subscriptionID: %d",subscriptionID));
                    			// The null service-centre address means the default one is used;
                    			// only a sent intent is given, with no delivery intent.
                    			smsMan.sendTextMessage(smsDestinationNumber, null, smsText, pi, null);
                    			bDualSimSmsSent = true;
                			}
                		}
                	}
            	}
            	
            	// Reached below API 22, when no SIM is set, when no subscription ID resolves, or
            	// when the subscription manager is null.
            	if(!bDualSimSmsSent){
                	Log.i("SmsSender",String.format("Sendimg SMS using sompatitblity sms manager"));
                    CompatibilitySmsManager smsm = CompatibilitySmsManager.getDefault();
                    smsm.sendTextMessage(smsDestinationNumber, null, smsText, pi, null);
            	}

            } catch (Exception t) {
                //alert and ignore
                psms.setStatus(ParkingSms.STATUS_ERROR);
                ps.UpdateStatus(this.ctx);
                db.open();
                db.update(ps);
                db.close();
            	
        		Toast.makeText(this.ctx, t.getMessage(), Toast.LENGTH_LONG).show(); 
            }    
        }
        else
        	Log.i("ParkingSMSScheduler",String.format("Message is allready SENT. Skiping. MsgId:%d",MessageId));

    }
    
    
}
