// Stand-in for Play Billing's com.android.billingclient.api.BillingClientStateListener (billing 2.x/3.x API):
// told when BillingClient.startConnection has set up, or when the service went away.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
