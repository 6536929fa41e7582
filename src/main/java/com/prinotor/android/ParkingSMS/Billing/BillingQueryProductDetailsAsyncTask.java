/*
 * Fetches details of three fixed subscription products and hands them to the listener in the order
 * they were requested. The constructor builds the request list once. After connecting,
 * onExecuteBillingTask sends it, onProductDetailsResponse reorders the answer and records the
 * code, and onPostExecute dispatches the result. An OK answer with no matching products is still
 * reported as an error.
 */
package com.prinotor.android.ParkingSMS.Billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.prinotor.android.lib.ParkingSMS.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BillingQueryProductDetailsAsyncTask extends BillingAsyncTask implements ProductDetailsResponseListener {

    WeakReference<IQueryProductDetailsResponse> weak_listener;

    /**
     * The order of this list is the order of the list given to the listener.
     */
    List<String> productIdListToRequest = new ArrayList<>();

    List<QueryProductDetailsParams.Product> productListToRequest = new ArrayList<>();

    List<ProductDetails> productDetails;

    public BillingQueryProductDetailsAsyncTask(Context context, IQueryProductDetailsResponse listener) {
        super(context);
        weak_listener = new WeakReference<>(listener);

        productIdListToRequest.add("smsparking.removeads.monthly");
        productIdListToRequest.add("smsparking.removeads.halfyearly");
        productIdListToRequest.add("smsparking.removeads.yearly");

        for(String sku : productIdListToRequest) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();

            productListToRequest.add(product);
        }
    }

    @Override
    protected void onExecuteBillingTask() {

        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(productListToRequest);

        getBillingClient().queryProductDetailsAsync(params.build(), this);
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {

        // order productDetails to match sku list
        productDetails = new ArrayList<>();
        // Example: a request for monthly, halfyearly and yearly with an answer holding yearly then
        // monthly becomes monthly, yearly. IDs match case-insensitively, only the first matching
        // detail per ID is kept, and IDs without details are left out.
        for(String productId : productIdListToRequest){
            for(ProductDetails details : list){
                if (productId.compareToIgnoreCase(details.getProductId()) == 0 ){
                    productDetails.add(details);
                    break;
                }
            }
        }

        // The code is recorded whatever it is, which ends the wait.
        SetResponse(billingResult.getResponseCode());
    }

    @Override
    protected void onBillingResultSucess() {
        if (weak_listener.get() == null) {
            return;
        }

        // Covers reaching OK without onProductDetailsResponse having run.
        if (productDetails == null){
            productDetails = new ArrayList<>();
        }

        // An empty result is turned into an ERROR code with the unknown-error text, so the
        // listener never gets an empty success list.
        if (productDetails.size() == 0){
            weak_listener.get().onQueryProductDetailsError(BillingClient.BillingResponseCode.ERROR, getResourceString(R.string.billing_unknown_error));
        } else {
            weak_listener.get().onQueryProductDetailsSucess(productDetails);
        }


    }

    @Override
    protected void onBillingResultError(int billingResponseCode, String errorStr) {
        if (weak_listener.get() == null) {
            return;
        }

        weak_listener.get().onQueryProductDetailsError(billingResponseCode, errorStr);
    }

    @Override
    protected int getMaxTaskDurationInSeconds() {
        // Ten seconds is 10000 ms, about 100 polls of 100 ms.
        return 10;
    }
}
