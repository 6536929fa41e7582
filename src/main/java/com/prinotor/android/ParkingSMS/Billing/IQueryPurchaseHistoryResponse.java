/*
 * Result callback for the subscription purchase history: its records on success, or a response
 * code and message.
 */
package com.prinotor.android.ParkingSMS.Billing;

import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

public interface IQueryPurchaseHistoryResponse {
    void onQueryPurchaseHistorySucess(List<PurchaseHistoryRecord> purchaseHistoryRecords);
    void onQueryPurchaseHistoryError(int billingResponseCode, String errorStr);
}
