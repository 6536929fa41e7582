/*
 * Pairs a billing Purchase with a display title, and exposes the purchase's first SKU and package
 * name for listing.
 */
package com.prinotor.android.ParkingSMS.Billing;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

public class PurchaseEx  {
    public Purchase purchase;
    protected String title;

    public PurchaseEx(Purchase purchase, String title) {
        this.purchase = purchase;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSku() {
        ArrayList<String> skuList = purchase.getSkus();
        // With several SKUs only the first is returned; with none, an empty string is returned.
        if (skuList.size() > 0){
            return skuList.get(0); // only the first sku is used
        }
        return "";
    }

    public String getPackageName() {
        return purchase.getPackageName();
    }
}
