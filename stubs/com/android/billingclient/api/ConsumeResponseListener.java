// Stand-in for Play Billing's com.android.billingclient.api.ConsumeResponseListener (billing 2.x/3.x API): gets the
// outcome of consumeAsync and the token it was asked to consume.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
