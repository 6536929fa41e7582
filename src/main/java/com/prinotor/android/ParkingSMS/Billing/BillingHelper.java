/*
 * Thin entry point that starts each billing operation as a new task, so every call gets its own
 * BillingClient connection and time limit. Results arrive later through the given listener, not as
 * return values.
 */
package com.prinotor.android.ParkingSMS.Billing;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;

public class BillingHelper {


    public void QueryProductDetailsAsync(Activity activity, IQueryProductDetailsResponse listener) {
        // A fresh task is built per call because an AsyncTask can be executed only once.
        BillingQueryProductDetailsAsyncTask billingSkuDetailsAsyncTask = new BillingQueryProductDetailsAsyncTask(activity, listener);
        billingSkuDetailsAsyncTask.execute();
    }

    public void launchBillingFlow(Activity activity, ProductDetails productDetail, ProductDetails.SubscriptionOfferDetails offerDetail, ILaunchBillingFlowResponse listener){
        // The offer passed with the product decides which offer token the purchase flow uses.
        BillingLaunchBillingFlowAsyncTask billingLaunchBillingFlowAsyncTask = new BillingLaunchBillingFlowAsyncTask(activity, productDetail, offerDetail, listener);
        billingLaunchBillingFlowAsyncTask.execute();
    }

    public void QueryPurchases(Activity activity, IQueryPurchaseResponse listener){
        BillingQueryPurchasesAsyncTask billingQueryPurchasesAsyncTask = new BillingQueryPurchasesAsyncTask(activity, listener);
        billingQueryPurchasesAsyncTask.execute();
    }

    public void queryPurchaseHistory(Activity activity, IQueryPurchaseHistoryResponse listener){
        BillingQueryPurchaseHistoryAsyncTask billingQueryPurchaseHistoryAsyncTask = new BillingQueryPurchaseHistoryAsyncTask(activity, listener);
        billingQueryPurchaseHistoryAsyncTask.execute();
    }
}
