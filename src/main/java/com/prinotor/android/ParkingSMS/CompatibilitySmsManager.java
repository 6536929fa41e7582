/*
 * Wraps the platform's default SmsManager behind a private constructor reachable only through
 * getDefault; sendTextMessage forwards all five arguments unchanged, so the sent and delivery
 * PendingIntents fire as the platform fires them.
 */
package com.prinotor.android.ParkingSMS;

import android.app.PendingIntent;
import android.telephony.SmsManager;

/**
 * Sends through the default SmsManager when no SIM subscription applies.
 */
public class CompatibilitySmsManager {

	private final SmsManager smsManager;

	private CompatibilitySmsManager(SmsManager smsManager) {
		this.smsManager = smsManager;
	}

	public static CompatibilitySmsManager getDefault() {
		return new CompatibilitySmsManager(SmsManager.getDefault());
	}

	public void sendTextMessage(String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent) {
		smsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
	}
}
