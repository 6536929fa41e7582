// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves. It answers as for a user who has paid nothing: see BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A product as the stand-in client knows it: named by its id, with one offer of one phase. */
public class ProductDetails {

    public static class PricingPhase {
        public String getFormattedPrice() { return "-"; }
    }

    public static class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() { return Collections.singletonList(new PricingPhase()); }
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) { this.offerToken = offerToken; }

        public String getOfferToken() { return offerToken; }

        public PricingPhases getPricingPhases() { return new PricingPhases(); }
    }

    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() { return productId; }

    public String getTitle() { return productId; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return Collections.singletonList(new SubscriptionOfferDetails(productId));
    }
}
