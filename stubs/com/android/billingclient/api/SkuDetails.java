// Stand-in for Play Billing's com.android.billingclient.api.SkuDetails (billing 2.x/3.x API): the details of a
// product, made here plainly from the product id that querySkuDetailsAsync was asked for.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
