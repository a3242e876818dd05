// Stand-in for Play Billing's com.android.billingclient.api.AcknowledgePurchaseResponseListener (billing 2.x/3.x
// API): gets the outcome of acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
