/*
 * Queries the user's current subscription purchases and lets the shared handlePurchases
 * acknowledge and record them. It then returns the stored list or an error to the listener,
 * waiting at most 10 seconds.
 */
package com.prinotor.android.ParkingSMS.Billing;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.prinotor.android.ParkingSMS.MySettings;

import java.lang.ref.WeakReference;
import java.util.List;

public class BillingQueryPurchasesAsyncTask extends BillingAsyncTask implements PurchasesResponseListener {

    WeakReference<IQueryPurchaseResponse> weak_listener;

    public BillingQueryPurchasesAsyncTask(Context context,IQueryPurchaseResponse listener) {
        super(context);
        weak_listener = new WeakReference<>(listener);
    }

    @Override
    protected void onExecuteBillingTask() {
        getBillingClient().queryPurchasesAsync(BillingClient.ProductType.SUBS, this);
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            // handlePurchases sets the purchases field, updates the subscription state and records
            // the response, possibly only after an acknowledgement round trip.
            handlePurchases(list);
        } else {
            // On failure a stored state of -1 is changed to 0, and any other value is kept.
            if (MySettings.getSubscriptionState() == -1){
                MySettings.setSubscriptionState(0);
            }
        }
    }

    @Override
    protected void onBillingResultSucess() {
        if (weak_listener.get() != null){
            // purchases is the list saved by handlePurchases.
            weak_listener.get().onQueryPurchaseSucess(purchases);
        }
    }

    @Override
    protected void onBillingResultError(int billingResponseCode, String errorStr) {
        if (weak_listener.get() != null){
            weak_listener.get().onQueryPurchaseError(billingResponseCode, errorStr);
        }
    }

    @Override
    protected int getMaxTaskDurationInSeconds() {
        return 10;
    }
}
