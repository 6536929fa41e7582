/*
 * Result callback for a purchase flow: purchases on success, or a code and message.
 */
package com.prinotor.android.ParkingSMS.Billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface ILaunchBillingFlowResponse {
    void onBillngFlowSucess(List<Purchase> list);

    void onBillingFlowError(int billingResponseCode, String errorStr);
}
