/*
 * Sells a single premium in-app product through the Play Billing client, unlocks premium settings
 * once a purchase is confirmed, and shows ads on the screen. When the screen is created it
 * connects billing and checks for purchases the account already owns. Tapping the buy control
 * queries the product details and opens the Play purchase flow; results come back through
 * onPurchasesUpdated and pass to processPurchases. processPurchases acknowledges the purchase if
 * needed and then calls grantPremium, which writes the options and broadcasts the change. The
 * billingService field is shared by these steps and can be replaced by connectBilling, which
 * retries a lost connection once per activity instance.
 */
package com.ralveren.watchdroidphone;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registered as the billing client's PurchasesUpdatedListener, so every purchase-flow result for
 * either client built here arrives in onPurchasesUpdated on this activity.
 */
public class PremiumPurchaseActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Tag passed with every errorReporter.logError call in this class, together with a short label
     * for the failing method.
     */
    private String logTag = "PantCompraPr";

    private DebugLogger errorReporter;
    private OpcionesStore options;
    /**
     * Created in onCreate and possibly rebuilt by connectBilling; SKU queries, the purchase flow
     * and acknowledgements all use whichever instance is current.
     */
    private BillingClient billingService;

    private AppHelper appHelper;

    /**
     * Set before the banner loads and cleared again if it fails to load.
     */
    private boolean isBannerAdShown = false;
    private AdView bannerView;
    private InterstitialAd interstitialAd;
    /**
     * Makes loadInterstitialAd build at most one interstitial for each activity instance, even if
     * it is called again.
     */
    private boolean isInterstitialLoadRequested = false;
    /**
     * Set only by the interstitial's onAdLoaded callback and never cleared, so both back
     * navigation and the toolbar show the ad only after it has finished loading.
     */
    private boolean isInterstitialLoaded = false;

    /**
     * Never reset, so a disconnected SKU query leads to at most one reconnect; the next disconnect
     * shows an error dialog.
     */
    private boolean hasRetriedBillingConnection = false;

    /**
     * Tells other components that options changed, by sending a broadcast with action code 301;
     * grantPremium calls it after writing the premium options.
     */
    private void broadcastOptionsUpdate() {
        try {
            Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
            intent.putExtra("NOTIFICACIONES_ACCION", 301);
            sendBroadcast(intent);
        } catch (Exception e) {
            errorReporter.logError(logTag, "onActualizarOpciones", e);
        }
    }

    /**
     * Starts the interstitial request first, then builds the banner only once; the flag is set
     * before the asynchronous load so a second call does not add a second banner while the first
     * is pending.
     */
    private void loadAds() {
        try {
            loadInterstitialAd();

            if (!isBannerAdShown) {
                isBannerAdShown = true;
                FrameLayout adsLayout = findViewById(R.id.frameLayoutAdViewPantCompraPr);
                adsLayout.setVisibility(View.VISIBLE);

                // The completion callback is empty; the banner request below does not wait for
                // initialization to finish.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                AdView adViewAll = new AdView(this);
                bannerView = adViewAll;
                adViewAll.setAdUnitId(getString(R.string.id_admob_banner));
                adsLayout.addView(adViewAll);
                AdRequest adRequestAll = new AdRequest.Builder().build();
                // Converts the screen width from pixels to density-independent units for the
                // adaptive banner. For example, 1080 px at density 2.75 gives 392.7, which is
                // truncated to 392.
                int adWidthAll = (int) (displayMetrics.widthPixels / displayMetrics.density);
                // Requests an anchored adaptive banner whose height fits that width in the current
                // orientation.
                AdSize adSizeAll = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthAll);
                adViewAll.setAdSize(adSizeAll);
                adViewAll.loadAd(adRequestAll);

                // The listener is attached after loadAd; the load callbacks arrive later on the
                // main thread.
                adViewAll.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        try {
                            // Clearing the flag on failure means loadAds will treat the banner as
                            // not shown.
                            isBannerAdShown = false;
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClicked() {
                    }
                });
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onCargarAds", e);
        }
    }

    private void loadInterstitialAd() {
        try {
            // Guards against creating and loading a second interstitial ad object.
            if (!isInterstitialLoadRequested) {
                isInterstitialLoadRequested = true;
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.id_admob_intersticial));
                AdRequest adRequestFull = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequestFull);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdLoaded() {
                        try {
                            isInterstitialLoaded = true;
                        } catch (Exception e) {
                            errorReporter.logError(logTag, "onAdLoaded", e);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                    }
                });
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onCargarInterstitial", e);
        }
    }

    /**
     * Queries details for the one premium SKU and starts the Play purchase flow from the first
     * result. The query runs asynchronously, and the outcome of the flow is delivered to
     * onPurchasesUpdated rather than to this method.
     */
    private void launchPurchase() {
        try {
            List<String> list = new ArrayList<>();
            list.add("watch_droid_premium");
            // "inapp" selects one-time products rather than subscriptions.
            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(list).setType("inapp");
            billingService.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult skuDetailsResponse, List<SkuDetails> list) {
                    try {
                        if (skuDetailsResponse != null) {
                            int response = skuDetailsResponse.getResponseCode();
                            String msg = skuDetailsResponse.getDebugMessage();
                            // Play Billing response codes: -1 service disconnected, 0 OK, 1 user
                            // canceled; the others fall through to a generic error dialog with the
                            // code and debug message.
                            switch (response) {
                                // When the reconnect succeeds and no purchases exist,
                                // connectBilling calls launchPurchase again. A second -1 then
                                // finds the flag set and shows the dialog, so the loop stops.
                                case -1:
                                    // Reconnect once before reporting the disconnection
                                    if (!hasRetriedBillingConnection) {
                                        hasRetriedBillingConnection = true;
                                        connectBilling();
                                    } else {
                                        appHelper.logContentSelected("PantCom", "FBA_ERROR_BILLING_-10");
                                        showMessageDialog("Service disconnected, check Google Play Service updated and active. " + response + msg, false);
                                    }
                                    break;
                                // An OK response with an empty list launches nothing and shows no
                                // message.
                                case 0:
                                    if (list != null) {
                                        // Only the first returned SKU is offered
                                        for (SkuDetails item : list) {
                                            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                                            flowParams.setSkuDetails(item);
                                            BillingFlowParams billingFlowParams = flowParams.build();
                                            billingService.launchBillingFlow(PremiumPurchaseActivity.this, billingFlowParams);
                                            break;
                                        }
                                    } else {
                                        appHelper.logContentSelected("PantCom", "FBA_ERROR_LIST_SKU_DETAILS_NULL");
                                        showMessageDialog("Problem: null mListDetails DetailsResponse", false);
                                    }
                                    break;
                                // A user cancellation ends quietly with no dialog.
                                case 1:
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 8:
                                default:
                                    appHelper.logContentSelected("PantCom", "FBA_ERROR_BILLING_" + response);
                                    showMessageDialog("Problem: " + response + msg, false);
                            }
                        } else {
                            // A null result is treated as an error, with its own analytics event
                            // and dialog.
                            appHelper.logContentSelected("PantCom", "FBA_ERROR_RESULT_NULL_SKUDETAILS_RESPONSE");
                            showMessageDialog("Problem: null DetailsResponse", false);
                        }
                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onSDResponse", e);
                    }
                }
            });

        } catch (Exception e) {
            errorReporter.logError(logTag, "onIntentoDeCompra", e);
        }
    }

    /**
     * Shows a modal message with one OK button; when finish is true, pressing OK also closes this
     * activity.
     */
    private void showMessageDialog(String message, final boolean finish) {
        try {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setMessage(message);
            // Not cancelable, so back or an outside tap cannot dismiss it; only OK closes it,
            // which makes sure the finish choice is applied.
            errorDialog.setCancelable(false);
            errorDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (finish) {
                            finish();
                        }
                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onMuestroAlert-cerrar", e);
                    }
                }
            });
            errorDialog.setIcon(android.R.drawable.ic_dialog_info);
            errorDialog.show();
        } catch (Exception e) {
            errorReporter.logError(logTag, "onMuestroAlert", e);
        }
    }

    /**
     * Drops the current billing client and builds a new one with the same listener and
     * pending-purchase support. Once connected, it checks owned purchases before retrying the
     * purchase.
     */
    private void connectBilling() {
        try {

            // The old client's connection is ended before the field is replaced, so only one
            // client stays connected.
            if (billingService != null)
                billingService.endConnection();
            billingService = null;
            BillingClient.Builder builder = BillingClient.newBuilder(getApplicationContext());
            builder.setListener(this);
            builder.enablePendingPurchases();
            billingService = builder.build();
            billingService.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        // Unlike the setup in onCreate, a successful connection here moves the
                        // user on: if nothing is owned it reopens the purchase flow, otherwise it
                        // processes what is owned.
                        if (billingResult.getResponseCode() == 0) {
                            Purchase.PurchasesResult r = billingService.queryPurchases("inapp");
                            List<Purchase> list = r.getPurchasesList();
                            if (list != null) {
                                if (list.size() == 0)
                                    launchPurchase();
                                else
                                    processPurchases(list);
                            } else {
                                // A null purchase list is handled like an empty one, and an
                                // analytics event is also logged.
                                launchPurchase();
                                appHelper.logContentSelected("PantCom", "SegInt");
                            }
                        } else {
                            // Any non-OK setup code only shows a dialog and does not trigger
                            // another reconnect.
                            String msg = "Service disconnected, check Google Play Service updated and active. " + billingResult.getResponseCode();
                            showMessageDialog(msg, false);
                        }
                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onReconectarServicio", e);
                    }
                }

                // Empty, so a later disconnect is only noticed when a SKU query returns -1.
                @Override
                public void onBillingServiceDisconnected() {

                }
            });

        } catch (Exception e) {
            errorReporter.logError(logTag, "onReconectarServicio", e);
        }
    }

    /**
     * Handles only entries whose trimmed SKU is the premium product and ignores all other SKUs.
     * Each matching entry is handled by its state. An entry that is already acknowledged and
     * purchased grants premium at once. An unacknowledged one is acknowledged first, because Play
     * Billing requires this for completed purchases, and premium is granted only when the
     * acknowledgement succeeds.
     */
    private void processPurchases(List<Purchase> purchases) {
        try {
            Purchase purchase;
            for (Iterator<Purchase> iterator = purchases.iterator(); iterator.hasNext(); ) {
                purchase = iterator.next();
                // Trimming means a SKU with leading or trailing spaces still matches.
                String priceShortName = purchase.getSku().trim();
                if (priceShortName.equals("watch_droid_premium")) {
                    int purchaseState = purchase.getPurchaseState();

                    switch (purchaseState) {
                        // A pending purchase (for example, one waiting on a delayed payment
                        // method) does not grant premium; the dialog closes the activity once OK
                        // is pressed.
                        case Purchase.PurchaseState.PENDING:
                            appHelper.logContentSelected("PantCom", "FBA_ERROR_VERIFICO_ESTADO_PENDIENTE");
                            showMessageDialog(getString(R.string.txt_compra_con_estado_pendiente), true);
                            break;
                        case Purchase.PurchaseState.PURCHASED:
                            // If the same SKU appears twice, the second grantPremium call finds
                            // the premium option already true and does nothing.
                            if (purchase.isAcknowledged()) {
                                grantPremium();
                            } else {
                                AcknowledgePurchaseParams.Builder ac = AcknowledgePurchaseParams.newBuilder();
                                ac.setPurchaseToken(purchase.getPurchaseToken());
                                AcknowledgePurchaseParams acknowledgePurchaseParams = ac.build();
                                billingService.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        try {
                                            // The acknowledgement callback is asynchronous; a
                                            // failed acknowledgement logs its code and shows the
                                            // debug message, and premium stays locked.
                                            if (billingResult.getResponseCode() == 0) {
                                                grantPremium();
                                            } else {
                                                appHelper.logContentSelected("PantCom", "FBA_ERROR_VERIFICACION_" + String.valueOf(billingResult.getResponseCode()));
                                                showMessageDialog("Problem validation : " + billingResult.getDebugMessage(), false);
                                            }
                                        } catch (Exception e) {
                                            errorReporter.logError(logTag, "onAPR", e);
                                        }
                                    }
                                });
                            }
                            break;
                        // States not listed in this switch are ignored without a message.
                        case Purchase.PurchaseState.UNSPECIFIED_STATE:
                            appHelper.logContentSelected("PantCom", "FBA_ERROR_UNSPECIFIED_STATE");
                            showMessageDialog("Problem: UNSPECIFIED_STATE", false);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onRC", e);
        }
    }

    /**
     * Writes the premium option set once, broadcasts the change and shows a success dialog that
     * closes the activity when dismissed.
     */
    protected void grantPremium() {
        try {
            // Boolean.parseBoolean returns true only for "true", ignoring case; a null or any
            // other value counts as not premium, so the writes below happen.
            boolean isPremium = Boolean.parseBoolean(options.getOption(62));
            if (!isPremium) {
                // Option 62 is written first among these keys and is the one checked above, so
                // later calls skip all of these writes and the dialog.
                options.saveOption(62, "true");
                options.saveOption(63, "true");
                options.saveOption(64, "true");
                options.saveOption(65, "0");
                options.saveOption(450, "true");
                options.saveOption(1560, "70");

                // Sent only after all the writes, so receivers that react to it can read the new
                // values.
                broadcastOptionsUpdate();

                String msg = getString(R.string.txt_pasar_premium_ok) + ". " + getString(R.string.txt_pasar_premium_activar);
                showMessageDialog(msg, true);
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onCOkR", e);
        }
    }

    /**
     * Receives the result of the purchase flow that launchPurchase starts. Only OK, developer
     * error (5) and item already owned (7) are handled; any other code, including user cancel,
     * does nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        try {
            int billingResponseCode = billingResult.getResponseCode();
            switch (billingResponseCode) {
                // A successful flow goes through the same SKU and state checks as purchases found
                // at startup.
                case 0:
                    if (purchases != null) {
                        processPurchases(purchases);
                    } else {
                        appHelper.logContentSelected("PantCom", "FBA_ERROR_RESULT_LIST_NULL");
                        showMessageDialog("Problem: null list", false);
                    }
                    break;
                case 5:
                    appHelper.logContentSelected("PantCom", "FBA_TIPO_ERROR_DEVELOP");
                    showMessageDialog("Problem: Developer error", false);
                    break;
                // An already-owned item only gets a dialog here; the ownership itself is picked up
                // by the purchase query when billing connects.
                case 7:
                    appHelper.logContentSelected("PantCom", "FBA_TIPO_ERROR_DOBLE_CPR");
                    showMessageDialog("Problem: The user already owns this item", false);
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onPU", e);
        }
    }

    /**
     * Shows the interstitial if it has loaded, then lets the default back handling close the
     * activity.
     */
    @Override
    public void onBackPressed() {
        try {
            if (isInterstitialLoaded) {
                interstitialAd.show();
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onBackPressed", e);
        }

        super.onBackPressed();
    }

    /**
     * Dispatches taps by view id: the help control opens a video through appHelper, the buy
     * control starts launchPurchase, and the try control shows a notice before switching screens.
     * Any other id does nothing.
     */
    public void onClick(View v) {
        try {
            int id = v.getId();

            switch (id) {
                case R.id.linearLayoutPantCompraPrAyuda:
                    appHelper.openYoutubeVideo("8rO2zJOzKnQ");
                    break;
                case R.id.textViewPantCompraPrComprar:
                    launchPurchase();
                    break;
                // Shows a non-cancelable notice; pressing OK opens WDPAMR and finishes this
                // screen.
                case R.id.textViewPantCompraPrProbar:
                    AlertDialog.Builder errorDialog;
                    try {
                        errorDialog = new AlertDialog.Builder(this);
                        errorDialog.setMessage(getString(R.string.txt_admob_aviso_recompensado));
                        errorDialog.setCancelable(false);
                        errorDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The intent is built from the application context, and
                                    // FLAG_ACTIVITY_NEW_TASK is set on it.
                                    Intent screenOptionsIntent = new Intent(getApplicationContext(), WDPAMR.class);
                                    screenOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Bundle opcionesEnviadasBundle = new Bundle();
                                    // Passes 0 under "mOpcionActivar" and an empty string under
                                    // "mValorOpcion" to WDPAMR.
                                    opcionesEnviadasBundle.putInt("mOpcionActivar", 0);
                                    opcionesEnviadasBundle.putString("mValorOpcion", "");
                                    screenOptionsIntent.putExtras(opcionesEnviadasBundle);
                                    startActivity(screenOptionsIntent);
                                    finish();
                                } catch (Exception e) {
                                    errorReporter.logError(logTag, "onClick-WDPAMR", e);
                                }
                            }
                        });
                        errorDialog.setIcon(android.R.drawable.ic_dialog_info);
                        errorDialog.show();

                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onClick-textViewPantComprarPr", e);
                    }
                    break;
            }
        } catch (Exception e) {
            errorReporter.logError(logTag, "onClick", e);
        }
    }

    /**
     * Sets up helpers, the layout and toolbar, the options store, a billing connection and the
     * ads. Each group has its own try block so that one failure is logged without stopping the
     * others.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs apart from the layout setup, so a failure building these helpers is only printed to
        // the stack trace and the screen still loads.
        try {
            errorReporter = new DebugLogger(getApplicationContext());
            appHelper = new AppHelper(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            setContentView(R.layout.pant_compra_pr);
            Toolbar toolBar = findViewById(R.id.toolbarPantCompraPr);
            // Toolbar navigation mirrors back: show the loaded interstitial, then finish.
            toolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (isInterstitialLoaded) {
                            interstitialAd.show();
                        }
                        finish();

                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onCreate-onClick", e);
                    }
                }
            });

            // Must exist before any billing callback reaches grantPremium, which reads and writes
            // it; onDestroy also closes its database.
            options = new OpcionesStore(getApplicationContext());

            TextView fragmentPantCompraPrTextViewPantCompraPr = findViewById(R.id.textViewPantCompraPr);
            fragmentPantCompraPrTextViewPantCompraPr.setText(getString(R.string.txt_explicacion_premium) + ".\n" + getString(R.string.txt_explicacion_premium_extra));

            BillingClient.Builder builder = BillingClient.newBuilder(getApplicationContext());
            builder.setListener(this);
            builder.enablePendingPurchases();
            billingService = builder.build();
            // At startup, purchases the account already owns are processed so premium can be
            // restored. If nothing is owned, nothing happens and the user must tap buy.
            billingService.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        if (billingResult.getResponseCode() == 0) {
                            Purchase.PurchasesResult r = billingService.queryPurchases("inapp");
                            List<Purchase> list = r.getPurchasesList();
                            if (list != null) {
                                processPurchases(list);
                            }
                        }
                    } catch (Exception e) {
                        errorReporter.logError(logTag, "onBSF", e);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });

            try {
                // When the intent has no extras, this lookup throws and the error is logged, so
                // the try controls stay visible.
                Bundle extras = getIntent().getExtras();
                boolean loadedFromOutside = extras.getBoolean("parametro_1");
                // If "parametro_1" is true, both the try row and its text view are made invisible;
                // they still keep their layout space.
                if (loadedFromOutside) {
                    LinearLayout linearTry = findViewById(R.id.linearLayoutTextViewPantCompraPrProbar);
                    linearTry.setVisibility(View.INVISIBLE);

                    TextView textViewPantCompraPrProbar = findViewById(R.id.textViewPantCompraPrProbar);
                    textViewPantCompraPrProbar.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                errorReporter.logError(logTag, "onCreate Par1", e);
            }

            // Called last so the ad containers are set up only after the layout has been inflated.
            loadAds();
        } catch (Exception e) {
            errorReporter.logError(logTag, "onCreate", e);
        }
    }

    /**
     * Destroys the banner before the superclass teardown, then ends the current billing connection
     * and closes the options database.
     */
    @Override
    public void onDestroy() {
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
        try {
            if (billingService != null) {
                billingService.endConnection();
            }
            // If options was never created, this throws and the error is logged by the catch
            // below.
            options.closeDatabase();
        } catch (Exception e) {
            errorReporter.logError(logTag, "onDestroy", e);
        }
    }
}
