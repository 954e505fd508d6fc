// Stand-in for Google Play Billing's QueryPurchasesParams: which product type ("inapp" or
// "subs") a purchase query asks about. The stand-in client answers every type alike (with no
// purchases), so the type is not kept.
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    public static final class Builder {

        private Builder() {
        }

        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }

    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
