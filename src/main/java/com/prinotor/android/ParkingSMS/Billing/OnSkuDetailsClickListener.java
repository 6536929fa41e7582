/*
 * Callback for a tap on a product row, with the offer chosen for that row.
 */
package com.prinotor.android.ParkingSMS.Billing;

import com.android.billingclient.api.ProductDetails;

public interface OnSkuDetailsClickListener {
    void OnSkuItemClicked(ProductDetails productDetail, ProductDetails.SubscriptionOfferDetails offer);

}
