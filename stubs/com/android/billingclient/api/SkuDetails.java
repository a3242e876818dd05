// Stand-in for Play Billing's com.android.billingclient.api.SkuDetails (billing 2.x/3.x API): the details of a
// product, made here plainly from the product id and type that querySkuDetailsAsync was asked for.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }
}
