/*
 * Asks for the subscription purchase history and passes the records or an error to a weakly held
 * listener, waiting at most 10 seconds.
 */
package com.prinotor.android.ParkingSMS.Billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class BillingQueryPurchaseHistoryAsyncTask extends BillingAsyncTask implements PurchaseHistoryResponseListener {

    WeakReference<IQueryPurchaseHistoryResponse> weak_listener;

    /**
     * Set only by an OK response; otherwise it stays null.
     */
    List<PurchaseHistoryRecord> purchaseHistoryRecords;


    public BillingQueryPurchaseHistoryAsyncTask(Context context, IQueryPurchaseHistoryResponse listener) {
        super(context);
        weak_listener = new WeakReference<>(listener);
    }

    @Override
    protected void onExecuteBillingTask() {
        getBillingClient().queryPurchaseHistoryAsync(BillingClient.ProductType.SUBS,  this);
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
        // The records are stored before SetResponse, because the OK code ends the wait and
        // onPostExecute then hands them out.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            purchaseHistoryRecords = list;
            SetResponse(BillingClient.BillingResponseCode.OK);
        } else {
            SetResponse(billingResult.getResponseCode());
        }
    }

    @Override
    protected void onBillingResultSucess() {
        // If the listener has been collected, nothing is delivered and the result is dropped.
        if (weak_listener.get() != null) {
            weak_listener.get().onQueryPurchaseHistorySucess(purchaseHistoryRecords);
        }
    }

    @Override
    protected void onBillingResultError(int billingResponseCode, String errorStr) {
        if (weak_listener.get() != null) {
            weak_listener.get().onQueryPurchaseHistoryError(billingResponseCode, errorStr);
        }
    }

    @Override
    protected int getMaxTaskDurationInSeconds() {
        // If no answer arrives within 10 seconds, the task reports the initial ERROR code.
        return 10;
    }
}
