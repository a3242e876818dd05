/*
 * A debug screen that acts on a code typed into a text field when its OK button is pressed.
 * onCreate builds a billing client and connects it, and once setup succeeds the in-app purchases
 * it reports are kept in a field that onClick later reads. Entering "1292" resets several stored
 * options and asynchronously consumes each purchase whose SKU matches the premium product, opening
 * a mail app with the order id after each successful consume. Entering "1112" launches another
 * activity, and anything else shows a toast. onDestroy ends the billing connection.
 */
package com.ralveren.watchdroidphone;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class PantDebugActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Set only by the billing setup callback, so it stays null until setup finishes with an OK
     * response; onClick reports that case as "Error 1292".
     */
    private List<Purchase> purchases;
    private BillingClient billingClient;
    private String logTag = "PantDebug";
    private DebugLogger logger;
    private AppHelper alertHelper;


    /**
     * Uses ACTION_SENDTO with a bare mailto: URI so only mail apps match; the addresses go in
     * EXTRA_EMAIL and the given text becomes the subject.
     */
    private void sendEmail(String[] correosD, String textoD) {
        try{
            Intent emIntent = new Intent(Intent.ACTION_SENDTO);
            emIntent.setData(Uri.parse("mailto:"));
            emIntent.putExtra(Intent.EXTRA_EMAIL, correosD);
            emIntent.putExtra(Intent.EXTRA_SUBJECT, textoD);
            // If no installed app can handle the intent, nothing is started and the user sees
            // nothing.
            if (emIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(emIntent);
            }
        }catch(Exception eg){
            logger.logError(logTag, "onEnviarCorreo", eg);
        }
    }

    /**
     * The OK button finishes the whole activity, not just the dialog; any failure while building
     * or showing the dialog is swallowed silently.
     */
    private void showDialog(String message) {
        try {
            final AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
            dialogo1.setMessage(message);
            dialogo1.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                    finish();
                }
            });
            dialogo1.setIcon(android.R.drawable.ic_dialog_info);
            dialogo1.show();
        }catch(Exception e){}
    }

    /**
     * Purchase updates delivered to this listener are ignored; purchases are read only once, when
     * billing setup finishes.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList){}

    public void onClick(View v){try{
        // Only the OK button is handled; clicks from any other view fall through and do nothing.
        if (v.getId() == R.id.buttonPantDebugOK){
            EditText panttcode = findViewById(R.id.editTextPantDebugCode);
            String textpanttcode = panttcode.getText().toString() ;
            switch (textpanttcode) {
                case "1292":
                    // Reset setting and remove premium
                        OpcionesStore os = new OpcionesStore(getApplicationContext());
                        // Options are written as strings, and listeners are notified once, after
                        // all the writes.
                        os.saveOption(62,"false");
                        os.saveOption(450,"false");
                        os.saveOption(63,"false");
                        os.saveOption(64,"false");
                        os.saveOption(66,"false");
                        os.saveOption(1600,"false");
                        os.saveOption(1560,"5");
                        os.saveOption(1600,"false");
                        os.notifyOptionsChanged();
                        String textoD;
                        // Three outcomes: a null list shows "Error 1292", an empty list shows
                        // "Error !1292", and a non-empty list consumes the matches and returns
                        // without a dialog.
                        if (purchases != null) {
                            if(purchases.size() != 0) {
                                for (final Purchase purchase : purchases) {
                                    // The SKU is trimmed before comparing, so surrounding
                                    // whitespace does not prevent a match; each matching purchase
                                    // gets its own consume call and, on success, its own email.
                                    if (purchase.getSku().trim().equals("watch_droid_premium")) {
                                        ConsumeParams.Builder consumeParams =
                                                ConsumeParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken());
                                        ConsumeParams consumeParams2 = consumeParams.build();
                                        ConsumeResponseListener commandeRetour = new ConsumeResponseListener() {
                                            @Override
                                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                                try {
                                                    // Response code 0 is BillingResponseCode.OK; the
                                                    // email subject carries the order id of the purchase
                                                    // captured from the final loop variable.
                                                    if (billingResult.getResponseCode() == 0) {
                                                        PantDebugActivity.this.sendEmail(new String[]{"support@mail.example"}, purchase.getOrderId());
                                                    }
                                                } catch (Exception e) {
                                                    logger.logError(logTag, "onConsumeResponse", e);
                                                }

                                            }
                                        };
                                        billingClient.consumeAsync(consumeParams2, commandeRetour);
                                    }
                                }
                                // Returning here skips showDialog, so the activity stays open; if
                                // no purchase matched, nothing visible happens at all.
                                return;
                            }else{
                                textoD = "Error !1292";
                            }
                        } else {
                            textoD = "Error 1292";
                        }
                    showDialog(textoD);
                    break;
                case "1112":
                    Intent startWDPDEE = new Intent(getApplicationContext(), WDPDEL.class);
                    startWDPDEE.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startWDPDEE);
                    break;
                default:
                    alertHelper.showToast(
                            "Error");
                    break;
            }
        }
    }catch(Exception eg){
        logger.logError(logTag, "onClick", eg);
    }}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helpers are created in their own try block, so a failure here still lets the layout
        // and the billing setup run.
        try{
            logger = new DebugLogger(getApplicationContext());
            alertHelper = new AppHelper(getApplicationContext());
        }catch(Exception ex){
            ex.printStackTrace();
        }
        try{
            setContentView(R.layout.pant_debug);
            BillingClient.Builder builder = BillingClient.newBuilder(getApplicationContext());
            builder.setListener(this);
            builder.enablePendingPurchases();
            billingClient = builder.build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try{
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            // queryPurchases returns results synchronously here and covers only
                            // INAPP purchases, so subscriptions are never included in the list.
                            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                            purchases = purchasesResult.getPurchasesList();
                        }
                    }catch (Exception e){
                        logger.logError(logTag, "onBgSetupFinished", e);
                    }

                }

                @Override
                public void onBillingServiceDisconnected() {}
            });
        }catch(Exception eg){
            logger.logError(logTag, "onCreate", eg);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // The null check covers onCreate failing before the client was built.
            if (billingClient != null) {
                billingClient.endConnection();
            }
        }catch(Exception eg){
            logger.logError(logTag, "onDestroy", eg);
        }
    }
}
