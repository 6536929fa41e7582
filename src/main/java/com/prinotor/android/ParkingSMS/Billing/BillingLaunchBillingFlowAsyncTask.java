/*
 * Opens the purchase screen for one subscription product and offer, then waits up to 120 seconds
 * for the outcome. Once connected it launches the flow. The purchase result reaches the base
 * class's onPurchasesUpdated, which stores the purchases and records the response, and the
 * listener then gets those purchases or an error.
 */
package com.prinotor.android.ParkingSMS.Billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BillingLaunchBillingFlowAsyncTask extends BillingAsyncTask {

    /**
     * The activity is held weakly; launchBillingFlow needs a live one, so the request is skipped
     * once it is gone.
     */
    WeakReference<Activity> weak_activity;

    WeakReference<ILaunchBillingFlowResponse> weak_listener;

    ProductDetails productDetail;

    ProductDetails.SubscriptionOfferDetails offerDetail;

    public BillingLaunchBillingFlowAsyncTask(Activity activity, ProductDetails productDetail, ProductDetails.SubscriptionOfferDetails offerDetail, ILaunchBillingFlowResponse listener) {
        super(activity);

        weak_activity = new WeakReference<>(activity);
        weak_listener = new WeakReference<>(listener);

        this.productDetail = productDetail;
        this.offerDetail = offerDetail;
    }

    @Override
    protected void onExecuteBillingTask() {
        // If the activity is gone, nothing is launched or recorded, so the task runs until its
        // time limit and reports ERROR.
        if (weak_activity.get() == null) {
            return;
        }

        // offerDetail must not be null here; its token selects which subscription offer is bought.
        String offerToken = offerDetail.getOfferToken();

        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(productDetail)
                        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                        // for a list of offers that are available to the user
                        .setOfferToken(offerToken)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();


        // An OK result only means the flow was shown, and the outcome comes later through
        // onPurchasesUpdated. Only a failure to launch is recorded here, which ends the wait
        // early.
        BillingResult result = getBillingClient().launchBillingFlow(weak_activity.get(), billingFlowParams);
        int responseCode = result.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            SetResponse(responseCode);
        }
    }

    @Override
    protected void onBillingResultSucess() {
        if (weak_listener.get() != null){
            weak_listener.get().onBillngFlowSucess(purchases);
        }
    }

    @Override
    protected void onBillingResultError(int billingResponseCode, String errorStr) {
        if (weak_listener.get() != null){
            weak_listener.get().onBillingFlowError(billingResponseCode, errorStr);
        }
    }

    @Override
    protected int getMaxTaskDurationInSeconds() {
        // The long limit leaves the user time to finish the purchase dialog before the task
        // reports ERROR.
        return 120;
    }
}
