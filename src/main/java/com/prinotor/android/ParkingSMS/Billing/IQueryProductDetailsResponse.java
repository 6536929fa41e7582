/*
 * Result callback for product details: the ordered, non-empty list, or a response code and
 * message.
 */
package com.prinotor.android.ParkingSMS.Billing;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface IQueryProductDetailsResponse {
    void onQueryProductDetailsSucess(List<ProductDetails> productDetails);

    void onQueryProductDetailsError(int billingResponseCode, String errorStr);
}
