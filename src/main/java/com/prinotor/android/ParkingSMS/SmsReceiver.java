/*
 * Handles the sent-result broadcast for one parking SMS. It loads the session named by the ps_id
 * extra and finds the message by sms_id. Only while the session is still started and the message
 * unresolved does it record success or failure from the broadcast result code and store the
 * session. On success it shows a toast, schedules the next message and posts notifications; on
 * failure it stores the code, shows the error text and schedules an alarm for that message. Any
 * exception is printed and dropped.
 */
package com.prinotor.android.ParkingSMS;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.prinotor.android.ParkingSMS.Database.DbAdapter;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.ParkingSms;
import com.prinotor.android.lib.ParkingSMS.R;

public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent in) {

        try{
            // Both IDs default to 0 when the extra is missing.
            long nParkingSessionId = in.getLongExtra("ps_id", 0);
            long nParkingMessageId = in.getLongExtra("sms_id", 0);
            DbAdapter dbAdapter = new DbAdapter(c);
            dbAdapter.open();
            ParkingSession ps = dbAdapter.getParkingSession(nParkingSessionId);
            // The database is closed right after loading and reopened only around each update, so
            // it is not held open while the result is processed.
            dbAdapter.close();

            if (ps != null && ps.getStatus() == ParkingSession.SESSION_STARTED){
                ParkingSms pmSent = ps.getMessage(nParkingMessageId);
                if (pmSent == null){
                    // message no longer exists, nothing to do
                    return;
                }


                // Only a message still pending is updated; a result for a message already marked
                // sent or failed is ignored, so a repeated broadcast cannot change its status.
                if (pmSent.getStatus() == ParkingSms.STATUS_NOTSENT ||
                        pmSent.getStatus() == ParkingSms.STATUS_SENDING){
                    switch (getResultCode())
                    {
                        // RESULT_OK is the only success code; every other result code takes the
                        // default branch.
                        case Activity.RESULT_OK:
                            pmSent.setStatus(ParkingSms.STATUS_SENT);

                            //does this message changes status of  parking session
                            ps.UpdateStatus(c);

                            // The session is stored only after UpdateStatus has recomputed its
                            // status from the message just marked sent.
                            dbAdapter.open();
                            dbAdapter.update(ps);
                            dbAdapter.close();
                            // The format string joins three resources and is filled with the
                            // session's SMS text and the zone's SMS number, in that order.
                            Toast.makeText(c, String.format(c.getString(R.string.parking_message_sent) + "\n"
                                            + c.getString(R.string.Message_text_s) + "\n" + c.getString(R.string.Phone_number_s),
                                    ps.getSmsText(), ps.zone.getSmsNumber()), Toast.LENGTH_LONG).show();

                            // Scheduling of the following message is keyed by the ID of the
                            // message just sent.
                            ps.ScheduleNextMessage(c, nParkingMessageId);
                            //notify user that message has been sent
                            Logger.NotifySmsIsSent(c, ps, pmSent);
                            pmSent.scheduleSmsSentAndConfirmNotification(c, ps.getId());
                            break;
                        default:
                            //sms is failed
                            pmSent.setStatus(ParkingSms.STATUS_ERROR);
                            // The raw result code is kept on the message before the error text
                            // below is built from that message.
                            pmSent.SmsSendingResultCode = getResultCode();
                            ps.UpdateStatus(c);

                            dbAdapter.open();
                            dbAdapter.update(ps);
                            dbAdapter.close();
                            String sMessage = pmSent.getErrorMessage(c);
                            Log.e("SmsReceiver", "Error while sending sms. Code: " + getResultCode() + " Message: " + sMessage);
                            //toast failed message
                            Toast.makeText(c, sMessage, Toast.LENGTH_LONG).show();

                            // Uses the application context saved at startup rather than the
                            // receiver's context.
                            AlarmBroadcastReceiver.ScheduleAlarmSmsStatusReceived(ParkingSMSApplication.getContext(), ps.getId(), pmSent.getId());


                            break;
                    }

                }

            }
        }

        catch (Exception ex){ ex.printStackTrace(); }
    }
}
