package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class FileUpdateSendScreen extends AppCompatActivity {

    private DebugLogger debugLog;
    private String tag = "PantArchivoEnviarActualizacion";
    private AppHelper alertHelper;

    private Messenger replyMessenger = new Messenger(new ReplyHandler());
    //Objeto conexion configuracion
    private Messenger serviceMessenger = null;
    private boolean serviceBound;

    private boolean bannerRequested = false;
    private boolean interstitialRequested = false;
    private boolean interstitialLoaded = false;

    //Objeto ad
    private com.google.android.gms.ads.InterstitialAd interstitialAd;

    private void loadInterstitial()
    {
        //Carga del ad
        try {
            if (!interstitialRequested) {
                interstitialRequested = true;
                // Create the interstitial.
                interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
                interstitialAd.setAdUnitId(this.getString(R.string.id_admob_intersticial));
                com.google.android.gms.ads.AdRequest interstitialRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                // Load the interstitial ad.
                interstitialAd.loadAd(interstitialRequest);

                // Set the AdListener.
                interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        try {
                            interstitialLoaded = true;
                        }
                        catch(Exception e) {
                            debugLog.logError(tag,"onAdLoaded",e);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdOpened() {
                    }
                });

                //Fin del ad
            }
        }
        catch(Exception e) {
            debugLog.logError(tag,"onCargarInterstitial",e);
        }
    }

    private void showAlertAndExit(String msg)
    {
        try{
            OpcionesStore opciones = new OpcionesStore(getApplicationContext());
            boolean donateEnabled = Boolean.parseBoolean(opciones.getOption(62));
            opciones.closeDatabase();
            if(!donateEnabled)
            {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(FileUpdateSendScreen.this);
                builder.setMessage(msg);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try{
                            if(interstitialLoaded) {
                                interstitialAd.show();
                            }
                            finish();
                        }
                        catch(Exception e) {
                            debugLog.logError(tag,"onMuestroAviso-onClick",e);
                        }
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
            else
            {
                alertHelper.showToast(msg);
                finish();
            }
        }
        catch(Exception e){
            debugLog.logError(tag,"onMuestroAviso",e);
        }
    }

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try {

                //Indica el avance del archivo
                TextView textViewPorcentajeActualizacion = (TextView)findViewById(R.id.textViewPantArchivoEnviarPorcentajeActualizacion);
                //mensaje de espera apara reconexion
                TextView textViewTiempoEsperaActualizacion = (TextView)findViewById(R.id.textViewPantArchivoEnviarTiempoEsperaActualizacion);
                //Progress bar
                ProgressBar progressBarActualizacion = (ProgressBar) findViewById(R.id.progressBarPantArchivoEnviarActualizacion);
                //Switch segun mensaje
                switch(msg.what)
                {
                    //Estado de conexion
                    case 2:
                    {
                        if (msg.getData().getInt("mUltimoEstadoConexion") != 51)
                        {
                            showAlertAndExit(getString(R.string.txt_archivo_no_enviado));
                        }
                        break;
                    }
                    case 353:
                    {
                        progressBarActualizacion.setProgress(msg.getData().getInt("parametro_1"));
                        textViewPorcentajeActualizacion.setText(String.valueOf(msg.getData().getInt("parametro_1"))+" %");
                        if(!msg.getData().getString("parametro_2").trim().equals(""))
                        {
                            //Muestro tiempo restante
                            String TemwaitTime = msg.getData().getString("parametro_2");
                            textViewTiempoEsperaActualizacion.setText(getString(R.string.txt_tiempo_enviando,TemwaitTime));
                        }
                        break;
                    }
                    case 352:
                    {
                        //Muestro mensaje que se canceló el envio
                        showAlertAndExit(getString(R.string.txt_archivo_no_enviado));
                        break;
                    }
                    case 357:
                    {
                        //Muestro mensaje que se falló el envio
                        showAlertAndExit(getString(R.string.txt_archivo_no_enviado));
                        break;
                    }
                    case 355:
                    {
                        //Muestro mensaje que se envió
                        showAlertAndExit(getString(R.string.txt_archivo_enviado));
                        break;
                    }
                    case 358:
                    {
                        //Muestro mensaje de partes faltantes
                        showAlertAndExit(getString(R.string.txt_archivo_enviado_partes_faltantes));
                        break;
                    }
                }

            } catch (Exception e) {
                debugLog.logError(tag, "HandlerReplyMsg", e);
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service) {

            try {
                // Objeto conexión con el IPC
                serviceMessenger = new Messenger(service);
                serviceBound = true;
                Message msg = Message.obtain(null, 149, 1, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
            catch(Exception e){
                debugLog.logError(tag,"mConnection",e);
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceMessenger = null;
        }
    };

    public void onClick(View view){

        try {
            Bundle data = new Bundle();
            switch (view.getId()) {
                case R.id.textViewPantArchivoEnviarCancelarActualizacion:
                {
                    Message msg = Message.obtain(null, 350, 0, 0);
                    data.putInt("parametro_1", 352);
                    msg.setData(data);
                    try {
                        //envio comando de control
                        serviceMessenger.send(msg);
                    }
                    catch(Exception ea){
                        //No hace nada
                    }
                    break;
                }
            }
        }
        catch(Exception e){
            debugLog.logError(tag,"onClick",e);
        }

    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Creo el debugLog
        try {
            debugLog = new DebugLogger(getApplicationContext());
            alertHelper = new AppHelper(getApplicationContext());
        }
        catch(Exception e){
            if(debugLog != null)
            {
                debugLog.logError(tag,"onCreate",e);
            }
            else
            {
                e.printStackTrace();
            }

        }

        try{
            //Inicializar layout
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pant_archivo_enviar_actualizacion);

            //Objeto indicador de avance
            ProgressBar progressBarActualizacion = (ProgressBar) findViewById(R.id.progressBarPantArchivoEnviarActualizacion);
            progressBarActualizacion.setMax(100);

            //inicializo conexion con el servicio
            serviceBound = bindService(new Intent(this, WDS.class), mConnection, BIND_AUTO_CREATE);

            //Obtengo la configuracion
            OpcionesStore opcionesAdHide = new OpcionesStore(getApplicationContext());
            //Muestro los ads si la configuracion lo indica
            if(!Boolean.parseBoolean(opcionesAdHide.getOption(62)))
            {
                //Carga del ad
                try
                {
                    if(!bannerRequested)
                    {
                        bannerRequested = true;
                        FrameLayout layout = (FrameLayout)findViewById(R.id.frameLayoutAdViewPantArchivoEnviarActualizacion);
                        layout.setVisibility(View.VISIBLE);
                        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus status) {
                            }

                        });
                        //Configuro el tamaño del ad segun el ancho de pantalla
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        int dpWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);

                        com.google.android.gms.ads.AdView mAdView = new com.google.android.gms.ads.AdView(this);
                        mAdView.setAdUnitId(this.getString(R.string.id_admob_banner));
                        layout.addView(mAdView);
                        com.google.android.gms.ads.AdRequest bannerRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                        mAdView.setAdSize(com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, dpWidth));
                        mAdView.loadAd(bannerRequest);

                        mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdClicked() {
                            }

                            @Override
                            public void onAdLeftApplication() {
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                try {
                                    bannerRequested = false;
                                } catch (Exception e) {

                                    //No hace nada
                                }
                            }

                            @Override
                            public void onAdClosed() {
                            }

                            @Override
                            public void onAdOpened() {
                            }
                        });

                    }
                    //Fin del ad
                    loadInterstitial();

                } catch(Exception e)
                {
                    debugLog.logError(tag,"mAdView",e);
                }
                //Fin del se muestra el ad

            }
            opcionesAdHide.closeDatabase();
        }
        catch(Exception e) {
            debugLog.logError(tag,"onCreate",e);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Cierro el servicio
        try {
            if (serviceBound) {
                //Aviso al servicio
                try {
                    if (serviceMessenger != null) {
                        Message msg = Message.obtain(null, 150, 0, 0);
                        serviceMessenger.send(msg);
                    }
                }
                catch(Exception ex) {
                    //No hago nada
                }
                //Cierro la conexion
                unbindService(mConnection);
                serviceBound = false;
            }
        }
        catch(Exception e) {
            debugLog.logError(tag,"onDestroy",e);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        try {
            if (serviceMessenger != null) {
                Message msg = Message.obtain(null, 179, 0, 0);
                serviceMessenger.send(msg);
            }
        }
        catch(Exception e) {
            debugLog.logError(tag,"onStart",e);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        try {
            if (serviceMessenger != null) {
                Message msg = Message.obtain(null, 180, 0, 0);
                serviceMessenger.send(msg);
            }
        }
        catch(Exception e) {
            debugLog.logError(tag,"onStop",e);
        }
    }

}
