/*
 * Runs one Play Billing operation as a one-shot task and reports its outcome through abstract
 * success and error callbacks. onPreExecute builds a BillingClient and starts connecting. When
 * setup succeeds, the subclass's onExecuteBillingTask sends its request, and the listener
 * callbacks record a response code through SetResponse. Meanwhile doInBackground polls every 100
 * ms until a response is recorded, the task is cancelled or the subclass's time limit passes.
 * onPostExecute then closes the connection and dispatches success for OK, or otherwise an error
 * with a localized description; purchase handling also writes a subscription state to MySettings.
 */
package com.prinotor.android.ParkingSMS.Billing;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.lib.ParkingSMS.R;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class BillingAsyncTask extends AsyncTask<Void, Void, Void> implements PurchasesUpdatedListener, BillingClientStateListener, AcknowledgePurchaseResponseListener {

    /**
     * Created anew in each onPreExecute and closed in onPostExecute; subclasses reach it through
     * getBillingClient.
     */
    private BillingClient billingClient;

    /**
     * Held weakly so the task does not keep the context alive; every use checks it for null.
     */
    private WeakReference<Context> weak_context;

    /**
     * Set only by SetResponse, and it ends the polling loop. If nothing is recorded, the code
     * stays ERROR, so a timeout or a lost context is reported as an error.
     */
    private boolean haveBillingClientResponse = false;
    private int billingResponseCode = BillingClient.BillingResponseCode.ERROR; // initially set to error

    /**
     * Filled by handlePurchases and read by subclasses in their success callbacks; it stays null
     * until then.
     */
    protected List<Purchase> purchases = null;


    public BillingAsyncTask(Context context) {
        super();
        weak_context = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Registering this task as listener routes purchase updates to onPurchasesUpdated.
        // startConnection returns at once and reports through onBillingSetupFinished or
        // onBillingServiceDisconnected.
        billingClient = BillingClient.newBuilder(weak_context.get()).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    @Override
    protected Void doInBackground(Void... params) {

        // With the context gone the wait is skipped, and onPostExecute reports whatever code is
        // recorded, normally the initial ERROR.
        if (weak_context.get() == null) {
            return  null;
        }

        long taskStartTime = System.currentTimeMillis();
        // Example: a 10-second limit allows 10000 ms, about 100 sleeps of 100 ms, before the loop
        // gives up and the current code is reported.
        while (!isCancelled() && ((System.currentTimeMillis() - taskStartTime) <= (getMaxTaskDurationInSeconds() * 1000))) {
            if (haveBillingClientResponse){
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("BillingQuerySkuTask","Wating for response....");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // The connection is ended before dispatching, so the success and error callbacks must not
        // use billingClient.
        billingClient.endConnection();

        if (billingResponseCode == BillingClient.BillingResponseCode.OK ){
            onBillingResultSucess();
        } else {
            String errorStr = getResourceString(R.string.error) + ": " + getErrorBillingDescription(billingResponseCode);
            onBillingResultError(billingResponseCode, errorStr);
        }
    }

    /**
     * Subclasses supply the time limit and start their request once connected. Every path must end
     * with SetResponse, or the task waits out the limit.
     */
    protected abstract int getMaxTaskDurationInSeconds();
    protected abstract void onExecuteBillingTask();
    protected abstract void onBillingResultSucess();
    protected abstract void onBillingResultError(int billingResponseCode, String errorStr);




    // BillingClientStateListener, PurchasesUpdatedListener functions

    @Override
    public void onBillingServiceDisconnected() {
        // A lost connection counts as a response and ends the wait.
        SetResponse(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
            // The billing client isn't ready.
            SetResponse(billingResult.getResponseCode());
            return;
        }

        // Querying Google Play is safe to do here as the connection has been successful.
        if (weak_context.get() != null) {
            // The subclass request is only sent when setup succeeded and the context still exists.
            onExecuteBillingTask();
        }
    }

    protected void SetResponse(int responseCode) {
        // The code is stored before the flag, so the polling loop cannot end before the code is in
        // place.
        billingResponseCode = responseCode;
        haveBillingClientResponse = true;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        // Any other outcome, including a cancel by the user, just records its code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            SetResponse(billingResult.getResponseCode());
        } else {
            // Handle any other error codes.
            SetResponse(billingResult.getResponseCode());
        }
    }

    protected void handlePurchases(List<Purchase> purchases) {
        this.purchases = purchases;

        if (purchases != null && (purchases.size() > 0)) {
            // Only the first purchase decides the stored subscription state.
            Purchase purchase = purchases.get(0);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // An unacknowledged purchase is acknowledged first. Its response is recorded later
                // in onAcknowledgePurchaseResponse, so this path returns without one.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    getBillingClient().acknowledgePurchase(acknowledgePurchaseParams, this);
                    return;
                }
                // The state is 1 for an acknowledged purchase, and -1 for any other purchase state
                // or for an empty or null list; each of these paths records OK.
                MySettings.setSubscriptionState(1);
            } else {
                MySettings.setSubscriptionState(-1);
            }

            SetResponse(BillingClient.BillingResponseCode.OK);
        } else {
            MySettings.setSubscriptionState(-1);
        }

        SetResponse(BillingClient.BillingResponseCode.OK);
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // The state follows the acknowledgement result, and its code becomes the task's response.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            MySettings.setSubscriptionState(1);
        } else {
            MySettings.setSubscriptionState(-1);
        }
        SetResponse(billingResult.getResponseCode());
    }

    protected BillingClient getBillingClient(){
        return billingClient;
    }

    protected String getResourceString(int resourceId) {

        if (weak_context.get() != null){
            return weak_context.get().getString(resourceId);
        }
        // Fallback text used when the context has been collected.
        return "Can't get error description (context = null)";
    }

    public String getErrorBillingDescription(int responseCode){

        switch (responseCode){
            // OK is the only code with fixed text instead of a resource.
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return getResourceString(R.string.developer_error);
            case BillingClient.BillingResponseCode.ERROR: return getResourceString(R.string.billing_error);
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return getResourceString(R.string.feature_not_suported);
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return getResourceString(R.string.service_unavailable);
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return getResourceString(R.string.item_unavailable);
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return getResourceString(R.string.item_already_owned);
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return getResourceString(R.string.item_not_owned);
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return getResourceString(R.string.billing_unavailable);
            case BillingClient.BillingResponseCode.USER_CANCELED: return getResourceString(R.string.user_canceled);
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: return getResourceString(R.string.service_timeout);
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return getResourceString(R.string.service_disconected);
        }

        // Codes not listed above get the generic unknown-error text.
        return getResourceString(R.string.billing_unknown_error);
    }
}
