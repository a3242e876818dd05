/*
 * Lets the user pick a source file and a destination folder, then asks a bound background service
 * (WDS) to send the file, showing progress, results and free space. It talks to the service only
 * through Messenger messages: onServiceConnected registers this activity's own Messenger, onClick
 * and onEnviarArchivo send requests, and HandlerReplyMsg applies each reply to the buttons,
 * progress bar and labels. The chosen paths are read from private files in
 * onRecuperoDatosSeleccionados, which runs on every onStart and after a finished send. The
 * estadoEnviando flag, shared by the click path and the reply handler, stops connection-state
 * replies from re-enabling the buttons while a send is running. Non-premium users also get a
 * banner and an interstitial ad.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Lifecycle order matters here: onCreate binds the service, onStart reloads the saved paths and
 * asks for the connection state, onStop stops that request, and onDestroy unregisters and unbinds.
 */
public class FileSendActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Null until onServiceConnected runs, and set back to null when the connection is lost; every
     * send through it sits in a try, so a send made while it is null is dropped.
     */
    private Messenger miServicio = null;
    /**
     * True between onServiceConnected and onDestroy or a lost connection; onDestroy uses it to
     * decide whether to send the unregister message.
     */
    private boolean conectado;
    private DebugLogger miDebugLogger;
    private AppHelper miAppHelper;
    private String logTag = "PantArchivoEnviar";
    /**
     * Full path of the file to send, loaded by onRecuperoDatosSeleccionados; when nothing is saved
     * it holds the storage root plus a separator, which fails the isFile check in onClick.
     */
    private String rutaArchivoSeleccionado2 = "";
    /**
     * Sent as replyTo in the registration message so the service can post its replies to
     * HandlerReplyMsg.
     */
    private Messenger mensajero = new Messenger(new  HandlerReplyMsg());
    /**
     * Destination folder; onEnviarArchivo appends the file name to it directly, so it is expected
     * to end with a separator.
     */
    private String rutaCarpetaDestino2 = "";
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    private boolean premium2 = false;
    /**
     * Set true by onEnviarArchivo and cleared by every reply that ends a send (352, 355, 356, 357,
     * 358), so case 2 leaves the buttons alone during a transfer.
     */
    private boolean estadoEnviando = false;
    /**
     * Last free-space value reported in a 370/372 reply; it stays 0 until that reply arrives, so
     * any non-empty file triggers the space warning before then.
     */
    private long espacioDisponibleOrigen = 0;
    /**
     * Keeps the banner from being set up twice; it is cleared only when the banner fails to load.
     */
    private boolean mAdviewLoading2 = false;
    /**
     * Loading marks an interstitial request in flight, Cargado2 marks one ready to show, and
     * Showed2 records that one was shown after a finished send.
     */
    private boolean mInterstitialLoading2 = false;
    private boolean mInterstitialCargado2 = false;
    private boolean mInterstitialShowed2 = false;

    //------------------------------------------------------------------------
    private ServiceConnection mConexion = new ServiceConnection() {
        // Keeps the service Messenger and registers this client with message 149, with replyTo set
        // so replies reach HandlerReplyMsg.
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                miServicio = new Messenger(service);
                conectado = true;
                // Registro este cliente en el servicio
                Message msg = Message.obtain(null, 149, 1, 1);
                msg.replyTo = mensajero;
                miServicio.send(msg);
            } catch (Exception e) {
                miDebugLogger.logError(logTag, "mConnection", e);
            }
        }
        // The platform calls this when the connection is lost, not on unbindService, so onDestroy
        // clears conectado itself.
        public void onServiceDisconnected(ComponentName className) {
            miServicio = null;
            conectado = false;
        }
    };

    //------------------------------------------------------------------------

    @SuppressLint("HandlerLeak")
    private class  HandlerReplyMsg extends Handler {
        /**
         * Created as a field on the thread that builds the activity, so replies run on the main
         * thread and can touch views directly; every view is looked up again for each message, and
         * any exception is logged instead of being thrown.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Message msgs;
            Bundle datos;
            ProgressBar progressBar;
            TextView botonCancelar;
            TextView botonRutaArchivo;
            TextView botonRutaCarpetaDestino;
            TextView botonAcepta;
            TextView textViewPorcentaje;
            TextView textViewTiempoTranscurrido;

            try {
                botonCancelar = findViewById(R.id.buttonPantArchivoEnviarCancelar);
                botonAcepta = findViewById(R.id.buttonPantArchivoEnviarAceptar);
                botonRutaArchivo = findViewById(R.id.buttonPantArchivoEnviarRutaArchivoOrig);
                botonRutaCarpetaDestino = findViewById(R.id.buttonPantArchivoEnviarRutaCarpDestino);
                textViewPorcentaje = findViewById(R.id.textViewPantArchivoEnviarPorcentaje);
                textViewTiempoTranscurrido = findViewById(R.id.textViewPantArchivoEnviarTiempoEspera);
                progressBar = findViewById(R.id.progressBarPantArchivoEnviar);

                switch (msg.what) {
                    // Estado de la conexion
                    case 2:
                        // Only when the reported state equals 51 are the controls enabled (unless
                        // a send is running) and free space requested; any other state disables
                        // all four buttons.
                        if (msg.getData().getInt("mUltimoEstadoConexion") == 51) {
                            if(!estadoEnviando){
                                botonRutaArchivo.setEnabled(true);
                                botonRutaCarpetaDestino.setEnabled(true);
                                botonAcepta.setEnabled(true);
                                botonCancelar.setEnabled(false);
                            }

                            // Pido el espacio disponible
                            msgs = Message.obtain(null, 370, 0, 0);
                            // Asks the service for free space with message 370 and parametro_1
                            // 371; the answer comes back to case 370 tagged 372.
                            datos = new Bundle();
                            datos.putInt("parametro_1", 371);
                            msgs.setData(datos);
                            try {
                                miServicio.send(msgs);
                            } catch (Exception ignorar) {}
                        } else {
                            botonRutaArchivo.setEnabled(false);
                            botonRutaCarpetaDestino.setEnabled(false);
                            botonAcepta.setEnabled(false);
                            botonCancelar.setEnabled(false);
                        }
                        break;

                    // Progreso del envio
                    case 353:
                        // The first progress message of a send finds Aceptar still enabled and
                        // locks the selection buttons, leaving only Cancel active; later progress
                        // messages skip this block.
                        if (botonAcepta.isEnabled()) {
                            botonRutaArchivo.setEnabled(false);
                            botonRutaCarpetaDestino.setEnabled(false);
                            botonAcepta.setEnabled(false);
                            botonCancelar.setEnabled(true);
                        }
                        // parametro_1 is a whole percentage matching the progress bar maximum of
                        // 100 set in onCreate, for example 42 gives the bar at 42 and the label
                        // "42 %".
                        progressBar.setProgress(msg.getData().getInt("parametro_1"));
                        textViewPorcentaje.setText(msg.getData().getInt("parametro_1") + " %");

                        // A blank elapsed-time string keeps whatever time text was shown before.
                        if (!msg.getData().getString("parametro_2").trim().equals("")) {
                            textViewTiempoTranscurrido.setText(getString(R.string.txt_tiempo_enviando, msg.getData().getString("parametro_2")));
                        }
                        break;

                    // Unlocks the controls and clears the sending flag without touching progress
                    // or showing any message.
                    case 355:
                        estadoEnviando = false;
                        botonRutaArchivo.setEnabled(true);
                        botonRutaCarpetaDestino.setEnabled(true);
                        botonAcepta.setEnabled(true);
                        botonCancelar.setEnabled(false);
                        break;

                    // Envio terminado
                    case 356:
                        // A successful send fills the bar and shows a dialog; the buttons are
                        // re-enabled and the selections reloaded right away, not when the dialog
                        // closes.
                        progressBar.setProgress(100);
                        textViewPorcentaje.setText("100 %");
                        textViewTiempoTranscurrido.setText("");

                        androidx.appcompat.app.AlertDialog.Builder d2 = new androidx.appcompat.app.AlertDialog.Builder(FileSendActivity.this);
                        d2.setMessage(FileSendActivity.this.getString(R.string.txt_archivo_enviado));
                        d2.setPositiveButton(FileSendActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // The interstitial shows only for non-premium users when one
                                    // has loaded; the flags are reset so that onCargarInterstitial
                                    // will make a new request.
                                    if (!premium2 && mInterstitialCargado2) {
                                        mInterstitialAd.show();
                                        mInterstitialShowed2 = true;
                                        mInterstitialLoading2 = false;
                                        mInterstitialCargado2 = false;
                                        // Schedules the next interstitial load 2000 ms after this
                                        // one is shown, on the main thread's Handler.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    onCargarInterstitial();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, 2000);
                                    }
                                } catch (Exception e) {
                                    miDebugLogger.logError(logTag, "handleMessage-COMANDO_ENVIAR_ARCHIVO_ENVIO_OK", e);
                                }
                            }
                        });
                        // Not cancelable, so the OK button is the only way out and the ad step
                        // above always gets its chance.
                        d2.setCancelable(false);
                        d2.show();

                        botonRutaArchivo.setEnabled(true);
                        botonRutaCarpetaDestino.setEnabled(true);
                        botonAcepta.setEnabled(true);
                        botonCancelar.setEnabled(false);

                        try {
                            // Re-reads the saved paths and the file size label; a failure there
                            // must not stop the sending flag from being cleared below.
                            onRecuperoDatosSeleccionados();
                        } catch (Exception ignored) {}

                        estadoEnviando = false;

                        break;

                    // Envio terminado con partes faltantes
                    case 358:
                        // Same reset as case 356, but the result is reported with a toast, no
                        // dialog and no ad.
                        progressBar.setProgress(100);
                        textViewPorcentaje.setText("100 %");
                        textViewTiempoTranscurrido.setText("");

                        miAppHelper.showToast(getString(R.string.txt_archivo_enviado_partes_faltantes));

                        botonRutaArchivo.setEnabled(true);
                        botonRutaCarpetaDestino.setEnabled(true);
                        botonAcepta.setEnabled(true);
                        botonCancelar.setEnabled(false);

                        try {
                            onRecuperoDatosSeleccionados();
                        } catch (Exception ignored) {}

                        estadoEnviando = false;
                        break;

                    // Archivo no enviado
                    case 357:
                        // A failed send clears the progress and labels back to empty and shows a
                        // toast.
                        estadoEnviando = false;
                        progressBar.setProgress(0);
                        textViewPorcentaje.setText("");
                        textViewTiempoTranscurrido.setText("");
                        miAppHelper.showToast(getString(R.string.txt_archivo_no_enviado));
                        botonRutaArchivo.setEnabled(true);
                        botonRutaCarpetaDestino.setEnabled(true);
                        botonAcepta.setEnabled(true);
                        botonCancelar.setEnabled(false);
                        break;

                    // Envio cancelado
                    case 352:
                        // Reply to the cancel request sent from onClick; it resets the display
                        // like a failed send but shows no toast.
                        estadoEnviando = false;
                        progressBar.setProgress(0);
                        textViewPorcentaje.setText("");
                        textViewTiempoTranscurrido.setText("");
                        botonRutaArchivo.setEnabled(true);
                        botonRutaCarpetaDestino.setEnabled(true);
                        botonAcepta.setEnabled(true);
                        botonCancelar.setEnabled(false);
                        break;

                    // Espacio disponible en el destino
                    case 370:
                        // Replies to other free-space requests are ignored; return leaves the
                        // handler without touching the labels.
                        if (msg.getData().getInt("parametro_1") != 372) {
                            return;
                        }
                        // Kept for the comparison with the file size in onClick, for example 2 GB
                        // free against a 3 GB file triggers the warning dialog.
                        espacioDisponibleOrigen = msg.getData().getLong("parametro_3");
                        TextView texViewEspacioDisponible = findViewById(R.id.textViewPantArchivoEnviarEspacioDisponible);
                        texViewEspacioDisponible.setText(onFormateoEspacio(msg.getData().getLong("parametro_3")));

                        TextView textViewRutaArchiDestino = findViewById(R.id.textViewPantArchivoEnviarRutaCarpDestino);

                        // The destination folder from the reply is used and saved only while no
                        // folder has been saved yet. The saved file is the same
                        // WDRutaSelDirectorio.ppg that onRecuperoDatosSeleccionados reads back, so
                        // a saved path is never overwritten here.
                        if (!new File(getFilesDir(), "WDRutaSelDirectorio.ppg").exists()) {
                            rutaCarpetaDestino2 = msg.getData().getString("parametro_2");
                            textViewRutaArchiDestino.setText(rutaCarpetaDestino2);

                            // The folder path is saved as a serialized String, the same form
                            // onRecuperoDatosSeleccionados reads with readObject.
                            try (FileOutputStream fileOutputStream = openFileOutput("WDRutaSelDirectorio.ppg", Context.MODE_PRIVATE);
                                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
                                objectOutputStream.writeObject(rutaCarpetaDestino2);
                                objectOutputStream.close();
                                fileOutputStream.close();
                            } catch (Exception ignorar) {}
                        }
                        break;
                }
            } catch (Exception e) {
                miDebugLogger.logError(logTag, "HandlerReplyMsg", e);
            }
        }
    }

    //------------------------------------------------------------------------

    private void onCargarInterstitial() {
        try{
            // Only one interstitial request runs at a time; the flag is cleared only after the ad
            // is shown in the case 356 dialog.
            if(!mInterstitialLoading2){
                mInterstitialLoading2 = true;
                // Each load makes a fresh InterstitialAd, replacing the one that was shown.
                mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
                mInterstitialAd.setAdUnitId(getString(R.string.id_admob_intersticial));
                mInterstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());

                mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        try{
                            // Marks the ad as ready; case 356, onBackPressed and the toolbar check
                            // this before calling show.
                            mInterstitialCargado2 = true;
                        } catch (Exception e) {
                            miDebugLogger.logError(logTag, "onAdLoaded", e);
                        }
                    }

                    @Override
                    public void onAdLeftApplication() {}

                    @Override
                    public void onAdClosed() {}

                    @Override
                    public void onAdFailedToLoad(int i) {}

                    @Override
                    public void onAdOpened() {}

                    @Override
                    public void onAdClicked() {}
                });
            }
        } catch (Exception e) {
            miDebugLogger.logError(logTag, "onCargarInterstitial", e);
        }
    }

    //------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        try{
            // On leaving, a loaded interstitial is shown for non-premium users unless one was
            // already shown after a send; the screen then closes as usual.
            if(!premium2){
                if(mInterstitialCargado2 && !mInterstitialShowed2){
                    mInterstitialAd.show();
                }
            }
        } catch (Exception e) {
            miDebugLogger.logError(logTag, "onBackPressed", e);
        }
        super.onBackPressed();
    }

    //------------------------------------------------------------------------

    public void onClick(View v) {
        Bundle datos;
        Message msgs;
        try {
            datos = new Bundle();
            // Handles the four buttons by view id; the try around each service send makes a
            // missing connection silent.
            switch (v.getId()) {
                case R.id.buttonPantArchivoEnviarCancelar:
                    // Cancel sends message 350 with parametro_1 352; the service's 352 reply then
                    // resets the screen.
                    msgs = Message.obtain(null, 350, 0, 0);
                    datos.putInt("parametro_1", 352);
                    msgs.setData(datos);

                    try {
                        miServicio.send(msgs);
                    } catch (Exception ignored) {}
                    break;

                case R.id.buttonPantArchivoEnviarAceptar:
                    final File archivoSeleccionado;
                    final String nombreArchivo;
                    // The saved path is checked with isFile, so the root-folder fallback or a
                    // deleted file leads to the "not selected" toast.
                    archivoSeleccionado = new File(rutaArchivoSeleccionado2);

                    if (archivoSeleccionado.isFile()) {
                        nombreArchivo = archivoSeleccionado.getName();

                        // A file bigger than the last reported free space gets a warning, for
                        // example a 1.50 GB file with 500.00 MB free; OK still sends it, Cancel
                        // does nothing.
                        if (espacioDisponibleOrigen < archivoSeleccionado.length()) {
                            androidx.appcompat.app.AlertDialog.Builder dialogoAlerta2 = new androidx.appcompat.app.AlertDialog.Builder(this);
                            dialogoAlerta2.setTitle(getString(R.string.txt_precaucion));
                            dialogoAlerta2.setMessage(FileSendActivity.this.getString(R.string.txt_notificacion_enviando_archivo_error_espacio, onFormateoEspacio(archivoSeleccionado.length()), onFormateoEspacio(espacioDisponibleOrigen)));

                            dialogoAlerta2.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    onEnviarArchivo(nombreArchivo);
                                }
                            });
                            dialogoAlerta2.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) { }
                            });
                            dialogoAlerta2.setIcon(android.R.drawable.ic_dialog_alert);

                            dialogoAlerta2.show();

                            return;
                        }

                        // Enough space: send at once using the source file's own name at the
                        // destination.
                        onEnviarArchivo(nombreArchivo);
                    } else {
                        miAppHelper.showToast(getString(R.string.txt_error_enviar_archivo_no_seleccionado));
                    }

                    break;

                case R.id.buttonPantArchivoEnviarRutaCarpDestino:
                    // Opens the WDPAESR screen; on return onStart reloads the saved paths so the
                    // new choice appears.
                    Intent intent = new Intent(getApplicationContext(), WDPAESR.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;

                case R.id.buttonPantArchivoEnviarRutaArchivoOrig:
                    // Opens the WDPAEST screen; the chosen file is read back from
                    // WDRutaSelArchivo.ppg on the next onStart.
                    intent = new Intent(getApplicationContext(), WDPAEST.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
            }
        } catch (Exception e) {
            miDebugLogger.logError(logTag, "onClick", e);
        }
    }

    //========================================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The helpers are built first so the later blocks can log; if building fails the stack
            // trace is printed instead.
            miDebugLogger = new DebugLogger(getApplicationContext());
            miAppHelper = new AppHelper(getApplicationContext());
        } catch (Exception e) {
            if (miDebugLogger != null) {
                miDebugLogger.logError(logTag, "onCreate", e);
            } else {
                e.printStackTrace();
            }
        }

        try {
            // requestWindowFeature must come before setContentView, or the framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pant_archivo_enviar);

            Toolbar toolbar = findViewById(R.id.toolbarPantArchivoEnviar);
            // Toolbar back applies the same interstitial rule as onBackPressed, then finishes the
            // activity.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        if(!premium2){
                            if(mInterstitialCargado2 && !mInterstitialShowed2){
                                mInterstitialAd.show();
                            }
                        }
                        finish();
                    } catch (Exception ignorar) {}

                }
            });

            // Verifico permisos
            onVerificarPermisos();

            // Maximum 100 so the percentage values from case 353 map straight onto the bar.
            ProgressBar progressBar = findViewById(R.id.progressBarPantArchivoEnviar);
            progressBar.setMax(100);

            Intent servicio = new Intent(this, WDS.class);
            // BIND_AUTO_CREATE starts the service if it is not running. The binding is released in
            // onDestroy.
            bindService(servicio, mConexion, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            miDebugLogger.logError(logTag, "onCreate", e);
        }

        try{
            // DESACTIVO O ACTIVO ADMOB
            OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
            // Option 62 is parsed with Boolean.parseBoolean, so a null or any value other than
            // "true" (any case) counts as non-premium and ads are set up.
            String premium = opcionesStore.getOption(62);
            if(Boolean.parseBoolean(premium)){
                ImageView img = this.findViewById(R.id.imageViewIconoPantArchivoEnviar);
                img.setImageResource(R.drawable.logo_apk_premium_hd);
                premium2 = true;
            } else {
                try{
                    // Shows the banner frame and starts Mobile Ads, then builds an adaptive banner
                    // sized to the screen width.
                    if(!mAdviewLoading2){
                        mAdviewLoading2 = true;

                        FrameLayout frameLayout = (FrameLayout) this.findViewById(R.id.frameLayoutAdViewPantArchivoEnviar);
                        frameLayout.setVisibility(View.VISIBLE);

                        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
                                // NADA
                            }
                        });

                        Display display = getWindowManager().getDefaultDisplay();
                        DisplayMetrics outMetrics = new DisplayMetrics ();
                        display.getMetrics(outMetrics);

                        com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
                        adView.setAdUnitId(getString(R.string.id_admob_banner));
                        frameLayout.addView(adView);

                        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

                        float densityDpi = outMetrics.density;
                        float adWidthPixels = outMetrics.widthPixels;

                        // The banner width in dp is pixels divided by density, for example 1080 px
                        // at density 3.0 gives 360.
                        int adWidth = (int) (adWidthPixels / densityDpi);
                        com.google.android.gms.ads.AdSize adSize = com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(FileSendActivity.this, adWidth);
                        adView.setAdSize(adSize);

                        adView.loadAd(adRequest);
                        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdLoaded() {
                                // NADA
                            }

                            @Override
                            public void onAdLeftApplication() {
                                // NADA
                            }

                            @Override
                            public void onAdClosed() {
                                // NADA
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                try {
                                    // Clearing the flag lets another banner setup happen, though
                                    // onCreate runs only once per activity.
                                    mAdviewLoading2 = false;
                                } catch (Exception ignorar) {}
                            }

                            @Override
                            public void onAdOpened() {
                                // NADA
                            }

                            @Override
                            public void onAdClicked() {
                                // NADA
                            }
                        });
                    }
                    // The interstitial is requested right after the banner so it may be ready by
                    // the first finished send or back press.
                    onCargarInterstitial();
                } catch (Exception e) {
                    miDebugLogger.logError(logTag, "mAdView", e);
                }
            }
            // Closes the options store once the premium check and ad setup are done.
            opcionesStore.closeDatabase();
        } catch (Exception e ){
            miDebugLogger.logError(logTag, "onCreate-mAdView", e);
        }
    }

    //------------------------------------------------------------------------

    // Verifico permisos de escritura
    private void onVerificarPermisos(){
        try{
            // Runtime permissions exist only from API 23 (M); older versions grant storage access
            // at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if((androidx.core.content.ContextCompat.checkSelfPermission(FileSendActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        ){
                    androidx.core.app.ActivityCompat.requestPermissions(FileSendActivity.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1411);
                }
            }
        } catch (Exception e) {
            miDebugLogger.logError(logTag, "onVerificarPermisos", e);
        }
    }

    //------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1411 matches the request code used in onVerificarPermisos; other results are ignored.
        if (requestCode == 1411) {
            try {
                // Re-checks the permission itself rather than reading grantResults; without write
                // access the screen shows a toast and closes.
                if ( (androidx.core.content.ContextCompat.checkSelfPermission(FileSendActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        ) {
                    miAppHelper.showToast(getString(R.string.txt_mensaje_sin_permisos_lectura_escritura));
                    finish();
                } else {
                    // Once permission is granted, broadcasts the action 301 to the
                    // notification-options receiver.
                    Intent i = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
                    i.putExtra("NOTIFICACIONES_ACCION", 301);
                    sendBroadcast(i);
                }
            } catch (Exception e) {
                miDebugLogger.logError(logTag, "onRequestPermissionsResult", e);
            }
        }
    }

    //------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {

            // unbindService throws on a connection that is not bound; the catch below logs it.
            // Message 150 undoes the 149 registration sent in onServiceConnected.
            if (conectado) {
                try {
                    if (miServicio != null) {
                        // Desregistro este cliente del servicio
                        Message msg = Message.obtain(null, 150, 0, 0);
                        miServicio.send(msg);
                    }
                } catch (Exception ignorar) {}

                conectado = false;
            }
            this.unbindService(mConexion);
        } catch (Exception e) {
            miDebugLogger.logError(logTag, "onDestroy", e);
        }
    }

    //------------------------------------------------------------------------
    // Envio los datos de seleccion de archivos
    private void onEnviarArchivo(String nombreArchivoDestino) {
        try {
            Message msgs;
            Bundle datos;
            // Set before the request goes out so a connection-state reply arriving meanwhile
            // cannot re-enable the selection buttons.
            estadoEnviando = true;
            msgs = Message.obtain(null, 350, 0, 0);
            datos = new Bundle();
            datos.putInt("parametro_1", 351);
            datos.putString("parametro_2", rutaArchivoSeleccionado2);
            // Destination is folder plus name, for example "/storage/emulated/0/" and "foto.jpg"
            // gives "/storage/emulated/0/foto.jpg".
            datos.putString("parametro_3", rutaCarpetaDestino2 + nombreArchivoDestino);
            msgs.setData(datos);

            try {
                miServicio.send(msgs);
            } catch (Exception ignorar) {}

        } catch (Exception e) {
            miDebugLogger.logError(logTag, "onVerificarPermisos", e);
        }
    }

    //------------------------------------------------------------------------
    // Obtengo los datos de seleccion de archivos
    private void onRecuperoDatosSeleccionados() {
        //OBTENGO LOS DATOS ALMACENADOS UL SELECCIONAR ARCHIVO
        try (FileInputStream fis = openFileInput("WDRutaSelArchivo.ppg");
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // The source path is stored as a serialized String; a missing or unreadable file drops
            // into the fallback below.
            rutaArchivoSeleccionado2 = (String) ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception ex){
            // Fallback is the external storage root plus a separator, a folder rather than a file,
            // so the size label stays empty and Aceptar refuses to send.
            String carpetaRaiz2 = Environment.getExternalStorageDirectory().getAbsolutePath();
            carpetaRaiz2 = carpetaRaiz2 + File.separator;
            rutaArchivoSeleccionado2 = carpetaRaiz2;
        }
        try{
            TextView tamArchi = findViewById(R.id.textViewPantArchivoEnviarTamArchivo);
            try{
                File archivo = new File(rutaArchivoSeleccionado2);
                // The size label is filled only for an existing regular file, formatted by
                // onFormateoEspacio.
                if (archivo.isFile()) {
                    tamArchi.setText(onFormateoEspacio(archivo.length()));
                } else {
                    tamArchi.setText("");
                }
            } catch (Exception e) {
                tamArchi.setText("");
                miDebugLogger.logError(logTag, "onRecuperoDatosSeleccionados", e);
            }

            TextView botonRutaArchiOrig = findViewById(R.id.textViewPantArchivoEnviarRutaArchivoOrig);
            botonRutaArchiOrig.setText(rutaArchivoSeleccionado2);
        } catch (Exception ex){
            miDebugLogger.logError(logTag, "onStart Arch", ex);
        }

        //OBTENGO LOS DATOS ALMACENADOS UL SELECCIONAR CARPETA DESTINO
        try (FileInputStream fis = openFileInput("WDRutaSelDirectorio.ppg");
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // Same read for the destination folder, from the file that case 370 writes when none
            // exists.
            rutaCarpetaDestino2 = (String) ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception ex){
            // With no saved folder the storage root plus a separator is used, so appending a file
            // name still yields a valid path.
            String carpetaRaiz2 = Environment.getExternalStorageDirectory().getAbsolutePath();
            carpetaRaiz2 = carpetaRaiz2 + File.separator;
            rutaCarpetaDestino2 = carpetaRaiz2;
        }
        try{
            TextView textViewRutaCarpetaDestino = findViewById(R.id.textViewPantArchivoEnviarRutaCarpDestino);
            textViewRutaCarpetaDestino.setText(rutaCarpetaDestino2);
        } catch (Exception ex){
            miDebugLogger.logError(logTag, "onStart Dir", ex);
        }
    }

    //------------------------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
        Message msg;
        try {
            // Runs on every start, including a return from the two selector screens, so the labels
            // show the latest saved choices.
            onRecuperoDatosSeleccionados();

            // Service callbacks come later than the first onStart, so on the first start the state
            // request is skipped.
            if(miServicio != null){
                // Pido el estado de la conexion
                msg = Message.obtain(null, 179, 0, 0);
                miServicio.send(msg);
            }
        } catch (Exception e) {
            miDebugLogger.logError(logTag, "onStart", e);
        }
    }

    protected void onStop() {
        super.onStop();
        Message msg;
        try {
            // Message 180 ends the connection-state requests started in onStart, keeping them to
            // the time the screen is visible.
            if(miServicio != null){
                // Dejo de pedir el estado de la conexion
                msg = Message.obtain(null, 180, 0, 0);
                miServicio.send(msg);
            }
        } catch (Exception e) {
            miDebugLogger.logError(logTag, "onStop", e);
        }
    }
    //------------------------------------------------------------------------

    private String onFormateoEspacio(long bytes) {
        // Returns an empty string if formatting fails, so callers always get text for their
        // labels.
        String toret = "";

        try {
            String[] esesTaman = new String[]{ "B", "KB", "MB", "GB", "TB" };
            double taman = bytes;
            int ese = 0;

            // Divides by 1024 while the value is strictly above 1024, capped at TB; 1536 gives 1.5
            // KB, while exactly 1024 stays 1024 B.
            while (taman > 1024 && ese < esesTaman.length-1) {
                taman = taman / 1024d;
                ese++;
            }
            // String.format uses the default locale, so the decimal separator may be a comma, for
            // example "1,50 KB".
            toret = String.format("%.2f", taman) + " " + esesTaman[ese];
        } catch (Exception e) {
            miDebugLogger.logError(logTag, "onFormateoEspacio", e);
        }

        return toret;
    }

    //------------------------------------------------------------------------
}
