/*
 * Shows a cancelable loading spinner, requests an AdMob interstitial and displays it as soon as it
 * loads. When the ad is closed, an option code passed in the intent extras decides the next step.
 * Code 0 just finishes. Any other code is saved with its quantity through OpcionesStore, a
 * NOTIFICATION_LISTENER_OPCIONES broadcast with action 301 is sent, and codes 65, 370 and 520 get
 * a closing message. Cancelling the spinner, a failed load or leaving the app through the ad ends
 * the activity.
 */
package com.ralveren.watchdroidphone;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

// <editor-fold defaultstate="collapsed" desc="Cargador de interstitial.">
public class InterstitialAdActivity extends androidx.appcompat.app.AppCompatActivity {

    // <editor-fold defaultstate="collapsed" desc="Variables de la clase DebugLogger.">
    private DebugLogger debugLogger;
    /**
     * Passed as the first argument of every logError call so that entries from this screen can be
     * told apart.
     */
    private String screenTag = "PantAdMobInterstitial";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Variables.">
    private ProgressDialog loadingDialog;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * Option code read from the "mOpcionAgregar" extra. The default 0 means only show the ad and
     * finish, with nothing saved.
     */
    private int addOption = 0;
    /**
     * Count read from the "mCantidad" extra and saved as text next to the option code. The default
     * 3 survives only if reading the extras throws.
     */
    private int quantity = 3;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Basicos">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Debug.
        try {
            // Created before anything else so the catch blocks below have a logger to report to.
            debugLogger = new DebugLogger(getApplicationContext());
        } catch (Exception ex) {
            onMuestroToast("Error al crear debug." + ex.getMessage());
        }
        // Creo la interface de usuario.
        try {
            // Cargo el layout para esta pantalla.
            setContentView(R.layout.pant_cargar_interstitial);
            // Cargo la informacion del paquete.
            try {
                // If the intent has no extras at all, getExtras() returns null and the resulting
                // exception keeps both defaults. If extras exist but a key is absent, getInt
                // yields 0: for example, extras holding only mOpcionAgregar=65 give addOption 65
                // and quantity 0.
                addOption = getIntent().getExtras().getInt("mOpcionAgregar");
                quantity = getIntent().getExtras().getInt("mCantidad");
            } catch (Exception ex) {
                debugLogger.logError(screenTag, "onCreate-mOpcionAgregar", ex);
            }
            // **************************
            // ***** Interstitial *******
            // **************************
            // Muestro mensaje de cargando.
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            String mensaje = getString(R.string.txt_cargando) + "...";
            // The arguments give no title, an indeterminate spinner and a cancelable dialog. Back
            // cancels it and the listener finishes the activity, so the user can leave before the
            // ad arrives.
            loadingDialog = ProgressDialog.show(this, null, mensaje, true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
            // Creo el anuncio de interstitial.
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            // The ad unit id comes from string resources.
            interstitialAd.setAdUnitId(getString(R.string.id_admob_intersticial));
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            // The load runs asynchronously; its outcome reaches the listener set just below
            // through onAdLoaded or onAdFailedToLoad.
            interstitialAd.loadAd(adRequest);
            // Creo eventos.
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                // The spinner is dismissed before show() so it is not left on the screen behind
                // the ad.
                @Override
                public void onAdLoaded() {
                    // Elimino el mensaje de información y muestro el anuncio.
                    try {
                        // Cierro el dialogo.
                        loadingDialog.dismiss();
                        // Muestro el anuncio.
                        interstitialAd.show();
                    } catch (Exception ex) { debugLogger.logError(screenTag, "onAdLoaded", ex); }
                }
                @Override
                public void onAdClicked() { }
                @Override
                public void onAdOpened() { }
                // Closing the ad is where the option is granted, so it happens only after the ad
                // was actually shown.
                @Override
                public void onAdClosed() {
                    // Cierro la ventana actual y vuelvo al inicio.
                    try {
                        if (addOption == 0) {
                            finish();
                        } else {
                            // **************************
                            // *** Opcion comprada ******
                            // **************************
                            // Guardo la opción comprada.
                            OpcionesStore WDOpciones = new OpcionesStore(getApplicationContext());
                            // The quantity is stored as a string under the option code itself.
                            // Code 370 also writes the same value under 371 and 372, so three keys
                            // change in one step.
                            WDOpciones.saveOption(addOption, String.valueOf(quantity));
                            // Opción multimedia.
                            if (370 == addOption) {
                                // Según la opción comprada.
                                WDOpciones.saveOption(371, String.valueOf(quantity));
                                WDOpciones.saveOption(372, String.valueOf(quantity));
                            }
                            // Closed once every write is done, before other components are
                            // notified.
                            WDOpciones.closeDatabase();
                            // Aviso a los servicios que alteraron las opciones.
                            Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                            // Same broadcast and action code that ToolsActivity sends after
                            // changing options, so listeners handle both the same way.
                            intent.putExtra("NOTIFICACIONES_ACCION", 301);
                            sendBroadcast(intent);
                            String aux;
                            // Only 65, 370 and 520 get a message. Any other option finishes after
                            // saving, with no dialog shown.
                            switch (addOption) {
                                case 65:
                                    // The quantity is inserted as the format argument of the
                                    // localized text; for example, quantity 3 fills the
                                    // placeholder with "3".
                                    aux = getString(R.string.txt_probar_premium_mas_notif_premium, String.valueOf(quantity));
                                    break;
                                case 370:
                                    aux = getString(R.string.txt_probar_premium_mas_multimedia_ok, String.valueOf(quantity));
                                    break;
                                case 520:
                                    aux = getString(R.string.txt_probar_premium_mas_navegacion_ok, String.valueOf(quantity));
                                    break;
                                default:
                                    finish();
                                    return;
                            }
                            // The activity stays open until the user presses OK in this dialog.
                            onMuestroAlertCerrando(aux);
                        }
                    } catch ( Exception ex ) {
                        debugLogger.logError(screenTag, "onAdClosed", ex);
                    }
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    try {
                        // Cierro el dialogo.
                        loadingDialog.dismiss();
                        // Muestro mensaje de errer.
                        onMuestroAlertCerrando(getString(R.string.txt_admob_error_carga_aviso));
                    } catch (Exception ex) { debugLogger.logError(screenTag, "onAdFailedToLoad", ex); }
                }
                @Override
                public void onAdLeftApplication() {
                    try {
                        finish();
                    } catch (Exception ex) { debugLogger.logError(screenTag, "onAdLeftApplication", ex); }
                }
            });
            // **************************
            // **************************
            // **************************
        } catch (Exception ex) {
            debugLogger.logError(screenTag, "onCreate", ex);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Funciones">
    // <editor-fold defaultstate="collapsed" desc="onMuestroAlertCerrando.">
    private void onMuestroAlertCerrando(String parMensaje) {
        try {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage(parMensaje);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.show();
        } catch (Exception ex) {
            debugLogger.logError(screenTag, "onMuestroAlertCerrando", ex);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onMuestroToast.">
    private void onMuestroToast(String mensaje) {
        // Errors are dropped instead of logged, because this is also called when the logger itself
        // could not be created.
        try {
            Context context = getApplicationContext();
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, mensaje, duration);
            toast.show();
        } catch (Exception ex) {
        }
    }
    // </editor-fold>
    // </editor-fold>
}
// </editor-fold>
