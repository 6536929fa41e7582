// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves. It answers as for a user who has paid nothing: see BillingClient.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) { this.responseCode = responseCode; }

    public int getResponseCode() { return responseCode; }
}
