/*
 * Result callback for current subscription purchases: the stored list, or a code and message.
 */
package com.prinotor.android.ParkingSMS.Billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface IQueryPurchaseResponse {
    void onQueryPurchaseSucess(List<Purchase> list);

    void onQueryPurchaseError(int billingResponseCode, String errorStr);
}
