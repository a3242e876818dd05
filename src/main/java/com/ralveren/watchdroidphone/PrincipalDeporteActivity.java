/*
 * Runs a menu screen with four entries: two that open WDPPDPa and WDPPDPu behind a premium,
 * freemium or rewarded-video gate, and two that open unconditionally. On first launch a terms
 * panel replaces the menu until the user taps continue, which stores the SharedPreferences key
 * "1101" and may offer the WDPPDPC wizard. onCreate starts a billing connection whose callback
 * sets mIsPremium and, for non-premium users, requests the rewarded video and possibly an
 * interstitial. The banner is requested without waiting for billing. The listener callbacks share
 * state only through the boolean and string fields, so their order of arrival decides what each
 * tap does.
 */
package com.ralveren.watchdroidphone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Calendar;
import java.util.List;

/**
 * Registers itself as the billing purchases listener and as the rewarded video listener. Both
 * registrations happen in onCreate, the second only inside the billing setup callback.
 */
public class PrincipalDeporteActivity extends AppCompatActivity implements PurchasesUpdatedListener, RewardedVideoAdListener {
    /**
     * Stays false until onBillingSetupFinished finds a matching purchase, so taps made before that
     * callback go through the freemium path.
     */
    private boolean mIsPremium = false;
    /**
     * Remains null when billing reports premium, or when both gated options already pass
     * checkFreemiumOption. The lifecycle methods therefore check it for null first.
     */
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Set only by onRewardedVideoAdLoaded, which runs on the rewarded ad's listener. While false,
     * onPreguntarRecompensado shows an error alert instead of calling mRewardedVideoAd, which may
     * still be null.
     */
    private boolean mCargoRecompensado = false;
    /**
     * Cleared before each prompt and set by onRewarded; onRewardedVideoAdClosed unlocks an option only when it is true.
     */
    private boolean mFueRecompensado = false;
    /**
     * Option id chosen in the prompt. onRewardedVideoAdClosed opens WDPPDPa for "WDPPDPa" and WDPPDPu for any other
     * value.
     */
    private String mQueRecompensa = "";
    /**
     * Set before the banner is requested so that onCargarAds adds at most one banner while a
     * request is live. A failed load clears it again.
     */
    private boolean mCargoAdView = false;
    /**
     * Kept only so that onDestroy can destroy the banner.
     */
    private AdView bannerView;
    /**
     * onCargarInterstitial can be reached both from the terms continue tap and from the billing
     * callback. This flag limits it to one request per activity instance.
     */
    private boolean mPidioInterstitial = false;
    private InterstitialAd mInterstitialAd;
    /**
     * Set by the interstitial's onAdLoaded. The toolbar navigation and onBackPressed show the ad
     * only when it is true.
     */
    private boolean mInterstitialCargo = false;
    /**
     * getOption(62) is parsed as a boolean in several places. When it is "true", banners and
     * interstitials are skipped and the premium logos are used.
     */
    private OpcionesStore mOpcionesStore;
    private BillingClient mBillingClient;
    /**
     * Passed as the first argument of every logError call in this class.
     */
    private String mTag = "PantPrincipalDeporte";
    private AppHelper mGlobals;
    private DebugLogger mDebugLogger;

    /**
     * Adds one adaptive anchored banner to the frame container, unless option 62 parses as true.
     * The outer try logs failures of the option read. The inner try logs failures in building the
     * view.
     */
    private void onCargarAds() {
        try {
            // Boolean.parseBoolean returns true only for "true", ignoring case, so a null or any
            // other stored value leaves ads enabled.
            if (!Boolean.parseBoolean(mOpcionesStore.getOption(62))) {
                FrameLayout vContenedora = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantPrincipalDeporte);
                try {
                    if (!mCargoAdView) {
                        mCargoAdView = true;
                        vContenedora.setVisibility(View.VISIBLE);
                        MobileAds.initialize(this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });

                        // The banner width is given in dp. For example, widthPixels 1080 at
                        // density 2.75 gives 392.7, which the int cast truncates to 392.
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        AdView mAdView = new AdView(this);
                        bannerView = mAdView;
                        mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                        vContenedora.addView(mAdView);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (displayMetrics.widthPixels / displayMetrics.density));
                        mAdView.setAdSize(adSize);
                        mAdView.loadAd(adRequest);
                        mAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                try {
                                    // Clearing the flag lets a later onCargarAds call request a
                                    // banner again. Nothing in this class retries on its own.
                                    mCargoAdView = false;
                                } catch (Exception ignored) {
                                }
                            }

                            @Override
                            public void onAdLeftApplication() {
                            }

                            @Override
                            public void onAdClicked() {
                            }

                            @Override
                            public void onAdClosed() {
                            }

                            @Override
                            public void onAdOpened() {
                            }
                        });
                    }
                } catch (Exception e) {
                    mDebugLogger.logError(mTag, "mAdView", e);
                }
            }
        } catch (Exception e) {
            mDebugLogger.logError(mTag, "onCargarAds", e);
        }
    }

    /**
     * Requests one interstitial per activity instance. The ad is never shown here; it is shown
     * later, on toolbar navigation or back press, once mInterstitialCargo is true.
     */
    private void onCargarInterstitial() {
        try {
            if (!mPidioInterstitial) {
                mPidioInterstitial = true;
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId(getString(R.string.id_admob_intersticial));
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        try {
                            // Until this runs, leaving the screen simply finishes without an ad.
                            mInterstitialCargo = true;
                        } catch (Exception e) {
                            mDebugLogger.logError(mTag, "onAdLoaded", e);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdOpened() {
                    }
                });
            }
        } catch (Exception e) {
            mDebugLogger.logError(mTag, "onCargarInterstitial", e);
        }
    }

    /**
     * Shows a non-cancelable explanation dialog with a single OK button, so back or an outside tap
     * cannot dismiss it. Pressing OK either plays the rewarded video for queOpcion or shows a
     * load-error alert.
     */
    private void onPreguntarRecompensado(String queOpcion) {
        try {
            // Clears any reward from an earlier video, so only a reward earned after this prompt
            // unlocks the option.
            mFueRecompensado = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.txt_opcion_recompensada_tiempo_explicacion));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Stored before showing the video so that onRewardedVideoAdClosed knows which screen to
                                // open.
                                mQueRecompensa = queOpcion;
                                // True only between onRewardedVideoAdLoaded and the next
                                // onRewardedVideoAdClosed. A user who taps again right after
                                // closing a video therefore gets the error alert until the reload
                                // finishes.
                                if (mCargoRecompensado) {
                                    mRewardedVideoAd.show();
                                } else {
                                    mGlobals.showAlert(getString(R.string.txt_admob_error_carga_aviso), false, PrincipalDeporteActivity.this);
                                }
                            } catch (Exception e) {
                                mDebugLogger.logError(mTag, "onClick-mRewardedVideoAd", e);
                            }
                        }
                    });
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.show();
        } catch (Exception e) {
            mDebugLogger.logError(mTag, "onPreguntarRecompensado", e);
        }
    }

    /**
     * Dispatches on the id of the tapped view. The premium and freemium paths pass
     * mFueRecompensado as false; only onRewardedVideoAdClosed passes true.
     */
    public void onClick(View view) {
        try {
            Intent intent;
            Bundle b;
            // Only the four menu entries and the terms continue text are handled. Any other view
            // id falls through without action.
            switch (view.getId()) {
                case R.id.linearLayoutPantPrincipalDeportePasos:
                    // Checks in order: premium, then checkFreemiumOption, then the prompt. For
                    // example, a non-premium user for whom checkFreemiumOption("WDPPDPa") is false
                    // gets onPreguntarRecompensado("WDPPDPa") and no screen opens.
                    if (mIsPremium) {
                        intent = new Intent(getApplicationContext(), WDPPDPa.class);
                        // The intent is started from the application context rather than the
                        // activity, which is why FLAG_ACTIVITY_NEW_TASK is set on every launch
                        // here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        b = new Bundle();
                        b.putBoolean("mFueRecompensado", false);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else if (mGlobals.checkFreemiumOption("WDPPDPa")) {
                        intent = new Intent(getApplicationContext(), WDPPDPa.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        b = new Bundle();
                        b.putBoolean("mFueRecompensado", false);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else onPreguntarRecompensado("WDPPDPa");
                    break;

                case R.id.linearLayoutPantPrincipalDeportePulso:
                    if (mIsPremium) {
                        intent = new Intent(getApplicationContext(), WDPPDPu.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        b = new Bundle();
                        b.putBoolean("mFueRecompensado", false);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else if (mGlobals.checkFreemiumOption("WDPPDPu")) {
                        intent = new Intent(getApplicationContext(), WDPPDPu.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        b = new Bundle();
                        b.putBoolean("mFueRecompensado", false);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else onPreguntarRecompensado("WDPPDPu");
                    break;

                // The configuration wizard and the sync options are not gated by premium, freemium
                // or rewards.
                case R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracion:
                    intent = new Intent(getApplicationContext(), WDPPDPC.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;

                case R.id.linearLayoutPantPrincipalDeporteOpcionesSincronizacion:
                    intent = new Intent(getApplicationContext(), WDPPDPOS.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;

                // Persists acceptance, swaps the terms panel for the menu, and then runs the same
                // version check as onCreate. Here the check is followed by the wizard offer.
                case R.id.textViewPantPrincipalDeporteTerminosCondicionesContinuar:
                    SharedPreferences preferences = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // onCreate reads this key with a default of false. Once it is true, later
                    // launches go straight to the menu.
                    editor.putBoolean("1101", true);
                    editor.apply();

                    LinearLayout vVentana = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalDeporteTerminosCondiciones);
                    vVentana.setVisibility(LinearLayout.GONE);
                    vVentana = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalDeporte);
                    vVentana.setVisibility(LinearLayout.VISIBLE);

                    // A blank connected version, after trimming, skips both the version alert and
                    // the wizard offer.
                    if (!mGlobals.getConnectedVersion().trim().equals("")) {
                        // An incompatible version gets only the alert; the wizard dialog is
                        // offered only when isCompatibleVersion("15.10") is true.
                        if (!mGlobals.isCompatibleVersion("15.10")) {
                            mGlobals.showAlert(getString(R.string.txt_version_minima,"15.10"), false, this);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getString(R.string.txt_abrir_asistente_configuracion_deporte));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                Intent intent = new Intent(getApplicationContext(), WDPPDPC.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                mDebugLogger.logError(mTag, "onMuestroAlert-cerrar", e);
                                            }
                                        }
                                    });
                            // Cancel only dismisses the dialog; the user stays on the menu.
                            builder.setNegativeButton(getString(android.R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            builder.show();
                        }
                    }
                    // The billing callback requests the interstitial only when "1101" was already
                    // true. This call covers users who accept the terms during this visit.
                    // mPidioInterstitial keeps the two paths from loading twice.
                    if (!mGlobals.hasConnectedBefore() && !Boolean.parseBoolean(mOpcionesStore.getOption(62)))
                        onCargarInterstitial();
                    break;

            }
        } catch (Exception e) {
            mDebugLogger.logError(mTag, "onClick", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Created first because the later stages log through mDebugLogger and query mGlobals
            // and mOpcionesStore.
            mDebugLogger = new DebugLogger(getApplicationContext());
            mGlobals = new AppHelper(getApplicationContext());
            mOpcionesStore = new OpcionesStore(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            setContentView(R.layout.pant_principal_deporte);
            Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbarPantPrincipalDeporte);
            // Shows the interstitial if one has loaded, then always finishes, even when showing
            // throws.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          try {
                                                              if (mInterstitialCargo) mInterstitialAd.show();
                                                          } catch (Exception e) {
                                                              mDebugLogger.logError(mTag, "onClick mToolbar", e);
                                                          }
                                                          finish();
                                                      }
                                                  }
            );

            // This local store only chooses the logos and is closed right after. The field created
            // above is the one onCargarAds and onClick read.
            final OpcionesStore mOpcionesStore = new OpcionesStore(getApplicationContext());
            if (Boolean.parseBoolean(mOpcionesStore.getOption(62))) {
                ((ImageView) findViewById(R.id.imageViewPantPrincipalDeporteAceptar)).setImageResource(R.drawable.logo_apk_premium_hd);
                ((ImageView) findViewById(R.id.imageViewPantPrincipalDeporte)).setImageResource(R.drawable.logo_apk_premium_hd);
            }
            mOpcionesStore.closeDatabase();
            SharedPreferences preferences = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
            // The default of false means a fresh install shows the terms panel and hides the menu.
            boolean TerminosyCondicion = preferences.getBoolean("1101", false);
            if (!TerminosyCondicion) {
                LinearLayout vVentana = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalDeporteTerminosCondiciones);
                vVentana.setVisibility(LinearLayout.VISIBLE);
                vVentana = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalDeporte);
                vVentana.setVisibility(LinearLayout.GONE);
                try {
                    // LinkMovementMethod makes any links in this text respond to taps.
                    TextView mTextViewPantInicioConsejo = (TextView) findViewById(R.id.textViewPantPrincipalDeporteTerminosCondicionesPropias);
                    mTextViewPantInicioConsejo.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (Exception e) {
                    mDebugLogger.logError(mTag, "onCreate-mTextViewPantInicioConsejo", e);
                }
            } else {
                // A returning user who accepted earlier gets only the minimum-version alert, with
                // no wizard offer.
                if (!mGlobals.getConnectedVersion().trim().equals("")) {
                    if (!mGlobals.isCompatibleVersion("15.10")) {
                        mGlobals.showAlert(getString(R.string.txt_version_minima,"15.10"), false, this);
                    }
                }
            }
        } catch (Exception e) {
            mDebugLogger.logError(mTag, "onCreate", e);
        }
        try {
            BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(getApplicationContext());
            // This activity receives purchase updates. onPurchasesUpdated is empty, so premium
            // status comes only from the query in the setup callback below.
            billingClientBuilder.setListener(this);
            billingClientBuilder.enablePendingPurchases();
            mBillingClient = billingClientBuilder.build();

            // startConnection returns immediately. Everything that depends on mIsPremium,
            // including the rewarded and interstitial loads, happens in this callback when it
            // arrives.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Any in-app purchase whose trimmed SKU equals "watch_droid_premium"
                            // with purchase state 1 sets premium. A null list or a non-OK response
                            // code leaves mIsPremium false.
                            List<Purchase> productos = mBillingClient.queryPurchases("inapp").getPurchasesList();
                            if (productos != null) {
                                for (Purchase producto : productos) {
                                    if ((producto.getSku().trim().equals("watch_droid_premium")) && producto.getPurchaseState() == 1) {
                                        mIsPremium = true;
                                    }
                                }
                            }
                        }
                        if (!mIsPremium) {
                            // The video is loaded if at least one option fails the check. For
                            // example, WDPPDPa passing but WDPPDPu failing still loads it.
                            if (!mGlobals.checkFreemiumOption("WDPPDPa") || !mGlobals.checkFreemiumOption("WDPPDPu")) {
                                // The app is initialized with its id before the shared rewarded
                                // instance is fetched. The activity is registered as listener
                                // before loadAd, so the loaded callback is not missed.
                                MobileAds.initialize(PrincipalDeporteActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
                                mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(PrincipalDeporteActivity.this);
                                mRewardedVideoAd.setRewardedVideoAdListener(PrincipalDeporteActivity.this);
                                mRewardedVideoAd.loadAd(getString(R.string.id_admob_recompensado), new AdRequest.Builder().build());
                            }
                            SharedPreferences preferences = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
                            boolean tycAcep = preferences.getBoolean("1101", false);
                            // Requires both that mGlobals reports no earlier connection and that
                            // the terms were accepted. Otherwise the interstitial is left to the
                            // continue tap in onClick.
                            if (!mGlobals.hasConnectedBefore() && tycAcep) {
                                onCargarInterstitial();
                            }

                        }
                    } catch (Exception e) {
                        mDebugLogger.logError(mTag, "onBgSetupFinished", e);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
            try {
                // Requested right after startConnection, without waiting for billing. The banner's
                // only gate is option 62, not mIsPremium.
                onCargarAds();
            } catch (Exception e) {
                mDebugLogger.logError(mTag, "onCreate onCargarAds", e);
            }
        } catch (Exception e) {
            mDebugLogger.logError(mTag, "OnCreate onVerP", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
        try {
            if (mRewardedVideoAd != null) {
                mRewardedVideoAd.destroy(this);
            }
        } catch (Exception e) {
            mDebugLogger.logError(mTag, "onDestroy mRewardedVideoAd", e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (mInterstitialCargo) mInterstitialAd.show();
        } catch (Exception e) {
            mDebugLogger.logError(mTag, "onBackPressed", e);
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        try {
            if (mRewardedVideoAd != null) {
                mRewardedVideoAd.pause(this);
            }
            super.onPause();
        } catch (Exception e) {
            mDebugLogger.logError(mTag, "onPause", e);
        }
    }

    @Override
    protected void onResume() {
        try {
            if (mRewardedVideoAd != null) {
                mRewardedVideoAd.resume(this);
            }

        } catch (Exception e) {
            mDebugLogger.logError(mTag, "onResume", e);
        }
        super.onResume();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        try {
            mCargoRecompensado = true;
        } catch (Exception e) {
            mDebugLogger.logError(mTag, "onRewardedVideoAdLoaded", e);
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        try {
            // The expiry is the current epoch milliseconds plus 172800000. For example, a current
            // time of 1,000,000 stores 173,800,000 for mQueRecompensa.
            if (mFueRecompensado) {
                // Unlock the option for 48 hours
                mGlobals.saveFreemiumTime(mQueRecompensa, (Calendar.getInstance().getTime().getTime() + 172800000L));
                // Called after the freemium expiry is saved, then the unlocked screen opens with
                // mFueRecompensado true in its extras.
                mGlobals.saveAdsTime();
                if (mQueRecompensa.trim().equals("WDPPDPa")) {
                    Intent intent = new Intent(getApplicationContext(), WDPPDPa.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle b = new Bundle();
                    b.putBoolean("mFueRecompensado", true);
                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), WDPPDPu.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle b = new Bundle();
                    b.putBoolean("mFueRecompensado", true);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            } else {
                // Closing before the reward saves nothing; the user is told the option stays
                // locked.
                mGlobals.showAlert(getString(R.string.txt_opcion_recompensada_tiempo_cerrado), false, this);
            }
            // Cleared before reloading, so the prompt shows the error alert until
            // onRewardedVideoAdLoaded fires again.
            mCargoRecompensado = false;
            mRewardedVideoAd.loadAd(getString(R.string.id_admob_recompensado), new AdRequest.Builder().build());

        } catch (Exception e) {
            mDebugLogger.logError(mTag, "onRewardedVideoAdClosed", e);
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int error) {
    }

    @Override
    public void onRewarded(RewardItem reward) {
        try {
            mFueRecompensado = true;
        } catch (Exception e) {
            mDebugLogger.logError(mTag, "onDestroy", e);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }
}
