// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (billing 2.x/3.x API, with
// queryPurchases and Purchase.getSku; the served billing 4.0.0 lacks them). It answers unpaid: setup succeeds,
// the user owns no purchase, querySkuDetailsAsync returns plain details made from the ids asked, and a purchase
// flow ends without buying (USER_CANCELED, no purchases). Only a test's call to testOwnPurchase gives the user a
// purchase, or to testPayInNextFlow has the user pay in the next flow. Callbacks run on the main thread, as the real library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** The purchases the user owns, shared by every client as the store's account is. */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static int testPurchaseCount = 0;
    /** The purchase the user pays for in the next flow that offers its product (testPayInNextFlow), or null. */
    private static Purchase testPurchaseInFlow = null;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    /**
     * Test-only: gives the user an in-app purchase of sku in the given Purchase.PurchaseState. Static: call
     * testClearPurchases after each test.
     */
    public static Purchase testOwnPurchase(String sku, int purchaseState, boolean acknowledged) {
        testPurchaseCount++;
        Purchase purchase = new Purchase("GPA.test-" + testPurchaseCount, sku,
                "token-" + sku + "-" + testPurchaseCount, System.currentTimeMillis(), purchaseState, acknowledged);
        synchronized (ownedPurchases) {
            ownedPurchases.add(purchase);
        }
        return purchase;
    }

    /**
     * Test-only: in the next purchase flow that offers sku, the user pays; the store then owns that new,
     * unacknowledged purchase (returned here) in the given Purchase.PurchaseState and reports it OK. Static: call
     * testClearPurchases after each test.
     */
    public static Purchase testPayInNextFlow(String sku, int purchaseState) {
        testPurchaseCount++;
        testPurchaseInFlow = new Purchase("GPA.test-" + testPurchaseCount, sku,
                "token-" + sku + "-" + testPurchaseCount, System.currentTimeMillis(), purchaseState, false);
        return testPurchaseInFlow;
    }

    /** Test-only: takes every purchase testOwnPurchase gave away again, and the one testPayInNextFlow promised. */
    public static void testClearPurchases() {
        synchronized (ownedPurchases) {
            ownedPurchases.clear();
        }
        testPurchaseInFlow = null;
    }

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (ownedPurchases) {
                purchases.addAll(ownedPurchases);
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final boolean connected = ready;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
                    return;
                }
                List<SkuDetails> details = new ArrayList<>();
                for (String sku : params.skusList) {
                    details.add(new SkuDetails(sku));
                }
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    /** The flow ends without buying (the user cancels, or already owns the product), unless testPayInNextFlow. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final List<Purchase> bought = new ArrayList<>();
        final int code;
        if (findOwned(params.skuDetails.sku, true) != null) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (testPurchaseInFlow != null && testPurchaseInFlow.getSku().equals(params.skuDetails.sku)) {
            bought.add(testPurchaseInFlow);
            testPurchaseInFlow = null;
            synchronized (ownedPurchases) {
                ownedPurchases.addAll(bought);
            }
            code = BillingResponseCode.OK;
        } else {
            code = BillingResponseCode.USER_CANCELED;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(result(code), bought.isEmpty() ? null : bought);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final boolean connected = ready;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.SERVICE_DISCONNECTED));
                    return;
                }
                Purchase purchase = findOwned(params.purchaseToken, false);
                if (purchase == null) {
                    listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED));
                    return;
                }
                purchase.acknowledged = true;
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final boolean connected = ready;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onConsumeResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), params.purchaseToken);
                    return;
                }
                Purchase purchase = findOwned(params.purchaseToken, false);
                if (purchase == null) {
                    listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
                    return;
                }
                synchronized (ownedPurchases) {
                    ownedPurchases.remove(purchase);
                }
                listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
            }
        });
    }

    /** The owned purchase with this product id (bySku) or purchase token, or null. */
    private static Purchase findOwned(String key, boolean bySku) {
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (key != null && key.equals(bySku ? purchase.getSku() : purchase.getPurchaseToken())) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled = false;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new BillingClient(listener);
        }
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }
}
