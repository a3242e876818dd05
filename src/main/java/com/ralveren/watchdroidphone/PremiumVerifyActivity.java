/*
 * A short-lived screen that checks Google Play Billing for an owned premium product and records it
 * in OpcionesStore. onCreate builds a BillingClient with this activity as the purchase listener
 * and starts the connection. Once setup reports response code 0, it queries in-app purchases and
 * passes them to onVerificarCom. A Handler closes the activity after 3000 ms whatever the billing
 * outcome, and onDestroy ends the billing connection.
 */
package com.ralveren.watchdroidphone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class PremiumVerifyActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Set in onCreate and stays null if building the client fails, which onDestroy checks for.
     */
    private BillingClient billingClient;

    private OpcionesStore store;

    private DebugLogger debugLog;
    private String logTag = "WDActivityVerificoPr";

    private void showToast(String str) {
        try {
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
        } catch (Exception e) {

        }
    }

    /**
     * For each purchase with SKU "watch_droid_premium", purchase state 1 and acknowledged, writes
     * option 450 and broadcasts action 301 to the options listener. Options 62, 63, 64, 65, 1560
     * and 1600 are written only while option 62 is not "true", so a repeat check leaves those
     * values alone. finish() runs after the loop whether or not anything matched.
     */
    private void onVerificarCom(List<Purchase> purchases) {
        try {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().trim().equals("watch_droid_premium")) {
                    if (purchase.getPurchaseState() == 1) {
                        if (purchase.isAcknowledged()) {
                            // parseBoolean treats null or any text other than "true" (ignoring
                            // case) as false, so an unset option 62 counts as not yet enabled.
                            if (!Boolean.parseBoolean(store.getOption(62))) {
                                store.saveOption(62, "true");
                                store.saveOption(63, "true");
                                store.saveOption(64, "true");
                                store.saveOption(65, "0");
                                store.saveOption(1560, "70");
                                store.saveOption(1600, "true");
                            }

                            store.saveOption(450, "true");

                            Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                            intent.putExtra("NOTIFICACIONES_ACCION", 301);
                            sendBroadcast(intent);
                        }
                    }
                }
            }

            finish();
        } catch (Exception e) {
            debugLog.logError(logTag, "onVerificarCom", e);
        }
    }

    /**
     * Needed as the builder's listener; purchase updates are not handled here, and only the query
     * in onBillingSetupFinished is checked.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //region Obtenemos instancia de debug

        try {
            debugLog = new DebugLogger(getApplicationContext());
        } catch (Exception e) {
            showToast("Error al crear debug." + e.getMessage());
        }

        //endregion

        try {
            store = new OpcionesStore(getApplicationContext());

            BillingClient.Builder builder = BillingClient.newBuilder(getApplicationContext());

            builder.setListener(this);

            builder.enablePendingPurchases();

            this.billingClient = builder.build();

            this.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        if (billingResult.getResponseCode() == 0) {//BillingResponseCodes.OK
                            List<Purchase> purchases = billingClient.queryPurchases("inapp").getPurchasesList();
                            onVerificarCom(purchases);
                        }
                    } catch (Exception ex) {
                        debugLog.logError(logTag, "onBgSetupFinished", ex);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception async_ex) {
            debugLog.logError(logTag, "onCreate BSF", async_ex);
        }

        try {
            // Closes the screen after 3000 ms even if billing never answers; if onVerificarCom
            // already called finish, this is a second call on an activity that is already
            // finishing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 3000);
        } catch (Exception ex) {
            debugLog.logError(logTag, "onCreate Terminar", ex);
        }
    }

    /**
     * Ends the billing connection when the activity goes away, whether it closed after
     * verification or on the timeout.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if(billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception e) {
            debugLog.logError(logTag, "onDestroy", e);
        }
    }

}
