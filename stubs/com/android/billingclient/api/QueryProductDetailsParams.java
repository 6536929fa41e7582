// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves. It answers as for a user who has paid nothing: see BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetailsParams {

    public static class Product {
        final String productId;

        Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            private String productId;

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            /**
             * The product type is dropped here, so products of any type are queried alike, while
             * the real builder keeps it for the query.
             */
            public Builder setProductType(String productType) {
                return this;
            }

            public Product build() { return new Product(productId); }
        }
    }

    public static class Builder {
        private final List<Product> products = new ArrayList<>();

        public Builder setProductList(List<Product> products) {
            this.products.clear();
            this.products.addAll(products);
            return this;
        }

        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = new ArrayList<>(products); }

    public static Builder newBuilder() { return new Builder(); }
}
