// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves. It answers as for a user who has paid nothing: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list);
}
