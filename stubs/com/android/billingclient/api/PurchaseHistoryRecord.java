// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves. It answers as for a user who has paid nothing: see BillingClient.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
}
