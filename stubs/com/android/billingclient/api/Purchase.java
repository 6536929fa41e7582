// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves. It answers as for a user who has paid nothing: see BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** A purchase of one product; the stand-in client never reports one. */
public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String packageName;
    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    public Purchase(String packageName, String productId, String purchaseToken, int purchaseState, boolean acknowledged) {
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public int getPurchaseState() { return purchaseState; }

    public boolean isAcknowledged() { return acknowledged; }

    public String getPurchaseToken() { return purchaseToken; }

    public String getPackageName() { return packageName; }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(productId);
        return skus;
    }

    public List<String> getProducts() { return getSkus(); }
}
