// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing), which no registry here serves.
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails details) { params.skuDetails = details; return this; }

        public BillingFlowParams build() { return params; }
    }
}
