/*
 * Shows a connection status screen that binds to the WDS service through a Messenger, asks it for
 * the current connection data, and redraws one status line and one action button from that data.
 * The service's reply lands in ReplyHandler, which copies the fields into this activity, may show
 * a one-time interstitial prompt or a text-size offer, and then calls refreshStatus. A background
 * thread started in onStart calls refreshStatus on the UI thread about once a second until onStop
 * interrupts it. A broadcast receiver keeps btEnabled in step with the Bluetooth adapter, and a QR
 * scan result stores a watch name and MAC in options 10 and 11. The bind, the receiver
 * registration and the timer are created in onStart and torn down in onStop, so they pair up over
 * each visible period.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Each route out toward WDPIC goes through openConfigActivity, which also finishes this activity.
 * Outside configuring mode the Previous button is hidden and Continue becomes Close, so the screen
 * can only be closed.
 */
public class ConnectStartActivity extends androidx.appcompat.app.AppCompatActivity {

    // LOG
    private String logTag = "PantInicioConectar";
    /**
     * Built first in onCreate. Nearly every catch block below logs through it, so an exception
     * thrown before it exists can only reach printStackTrace.
     */
    private DebugLogger errorLogger;
    /**
     * Used only for toasts and for opening a video from the "not found" dialog.
     */
    private com.ralveren.watchdroidphone.AppHelper notifier;

    // Conexion al servicio de conexiones
    private Messenger serviceMessenger = null;
    /**
     * Set from bindService's return in onStart and again in onServiceConnected. onStop sends the
     * unregister message and unbinds only while this is true, then clears it, so a failed bind is
     * never unbound.
     */
    private boolean serviceBound;

    // Datos del servicio de conexiones
    private Messenger replyMessenger = new Messenger(new ReplyHandler());
    /**
     * Starts true so that refreshStatus does not report the service as off before the first reply
     * has arrived.
     */
    private Boolean serviceEnabled = true;

    // Variables para el estado de la conexion
    private long lastStateChangeMillis = 0;
    /**
     * Seconds the service says it waits before auto-connecting. refreshStatus subtracts the
     * elapsed seconds from it to show a countdown.
     */
    private int waitSeconds = 0;
    /**
     * Starts at 0, which matches no case in refreshStatus's switch. Until a reply arrives, a
     * screen that passes the earlier checks shows an empty status and a hidden action button.
     */
    private int connectionState = 0;
    /**
     * Decoded from option 10 in onStart and updated by guardarMapNotificacionesNoEnviadas. An
     * empty value makes refreshStatus show the no-watch text (displayState 4).
     */
    private String connectedWatchName = "";
    /**
     * Read from option 14. When true, the disconnected state shows an auto-connect countdown and a
     * different action label.
     */
    private boolean autoConnect = false;
    /**
     * Shown under the connected message only when above zero, so a value of 0 hides the battery
     * line.
     */
    private int watchBattery = 0;
    /**
     * Together with qrAttempts, this picks the QR error text. In the disconnected state with
     * auto-connect on, three or more QR attempts replace the countdown with that error.
     */
    private boolean connectedByQr = false;
    private int qrAttempts = 0;
    /**
     * Defaults to "N/N" until a reply arrives. checkAmazfitParams compares the upper-cased brand
     * and model, so the defaults never pass its check.
     */
    private String deviceBrand = "N/N";
    private String deviceModel = "N/N";

    // Variables para Bluetooth
    private boolean btEnableRequested = false;
    /**
     * Read from the adapter in onCreate, then kept current by btStateReceiver. This is the first
     * check in refreshStatus.
     */
    private Boolean btEnabled = false;

    // Variables de la pantalla
    private boolean premiumUser = false;
    /**
     * Taken from the intent extra "mBanderaConfigurando". It decides whether Back, Previous and
     * Continue go to WDPIC or simply close this screen.
     */
    private boolean configuring = false;
    /**
     * Set by each refreshStatus pass and read by onClick. A value of 1 enables Bluetooth, 2 sends
     * message 201, 3 sends message 203, and 0 or 4 hide the action button.
     */
    private int displayState = 0;

    // Publicidad
    private boolean bannerLoading = false;
    /**
     * Created only by loadInterstitial. It is shown either from the first-connection prompt or
     * from onDestroy.
     */
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * Never reset in this class, so loadInterstitial creates and loads at most one interstitial
     * per activity instance.
     */
    private boolean interstitialLoading = false;
    /**
     * Set by the interstitial's onAdLoaded. It is cleared just before the prompt shows the ad, so
     * the prompt and onDestroy do not both show it.
     */
    private boolean interstitialReady = false;
    /**
     * Cleared when leaving to WDPIC with action 1, so onDestroy skips interstitialAd.show().
     */
    private boolean exitAllowed = true;
    /**
     * While true, replies skip checkAmazfitParams, so the text-size dialog cannot open over the ad
     * prompt or the ad. The prompt's OK without an ad, or the ad's click or close, clears it.
     */
    private boolean adPending = false;

    // TimerThread
    private Thread timerThread;

    /**
     * Handles only request 2308, which the Scan QR button starts. It expects the scanned text to
     * hold a Base64 device name and a Base64 MAC separated by ':'. Every path that saves the data
     * goes through guardarMapNotificacionesNoEnviadas.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2308)
        {
            if (resultCode == RESULT_OK)
            {
                try
                {
                    // A false or missing "mResultadoQREscaneado" ends handling silently, with no
                    // toast.
                    if (data.getBooleanExtra("mResultadoQREscaneado", false))
                    {
                        String mDatosQR = data.getStringExtra("mCodigoQREscaneado");

                        // The standard Base64 alphabet has no ':', so the separator cannot clash
                        // with the encoded fields. Fields after the second one are ignored.
                        String[] mDatosSeparados = mDatosQR.split(":");

                        if (mDatosSeparados.length > 1)
                        {
                            try
                            {
                                // If either field fails to decode, control jumps to the catch
                                // below, which still saves the raw fields unchanged.
                                byte[] mBytNombreDispositivo = android.util.Base64.decode(mDatosSeparados[0].getBytes(), android.util.Base64.DEFAULT);
                                String nombre_dispositivo = new String(mBytNombreDispositivo);

                                byte[] mBytMacDispositivo = android.util.Base64.decode(mDatosSeparados[1].getBytes(), android.util.Base64.DEFAULT);
                                String mac_dispositivo = new String(mBytMacDispositivo);

                                // For these MAC values, the address is treated as unusable and the
                                // watch is looked up among the bonded devices by its decoded name.
                                if (mac_dispositivo.equals("") || mac_dispositivo.equals("N/N") || mac_dispositivo.equals("02:00:00:00:00:00") || mac_dispositivo.equals("00:00:00:00:00:00"))
                                {
                                    boolean mBandMacEncontradaPorNombre = false;

                                    // Verifica que el Bluetooth este encendido
                                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                                    {
                                        // This lookup is possible only with Bluetooth on. When the
                                        // adapter is off or missing, the found flag stays false
                                        // and the error path below runs.
                                        Set<BluetoothDevice> mDispYaVinculados = mBluetoothAdapter.getBondedDevices();

                                        if (mDispYaVinculados.size() > 0)
                                        {
                                            // Busca el dispositivo vinculado con el nombre leido por el QR y guarda su nombre y MAC
                                            for (BluetoothDevice mDispositivoTemporal : mDispYaVinculados)
                                            {
                                                // Every bonded device whose name matches is saved in
                                                // turn, so with duplicate names the last match
                                                // iterated is the last one written.
                                                if (mDispositivoTemporal.getName().equals(nombre_dispositivo))
                                                {
                                                    // The name and address are re-encoded as UTF-8
                                                    // Base64 so that options 10 and 11 keep the same
                                                    // encoding as the QR fields.
                                                    guardarMapNotificacionesNoEnviadas(
                                                            Base64.encodeToString(mDispositivoTemporal.getName().getBytes("UTF-8"), Base64.DEFAULT),
                                                            Base64.encodeToString(mDispositivoTemporal.getAddress().getBytes("UTF-8"), Base64.DEFAULT));

                                                    mBandMacEncontradaPorNombre = true;
                                                }
                                            }
                                        }
                                    }

                                    // Si no encontro el nombre, vibra y muestra el mensaje de error
                                    if (!mBandMacEncontradaPorNombre)
                                    {
                                        // Vibra el celular
                                        Vibrator mVibrador = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                        // Vibrates for 500 ms to draw attention to the error
                                        // dialog that follows.
                                        mVibrador.vibrate(500);

                                        androidx.appcompat.app.AlertDialog.Builder mCrearDialogoError = new androidx.appcompat.app.AlertDialog.Builder(this);
                                        mCrearDialogoError.setMessage(getString(com.ralveren.watchdroidphone.R.string.txt_dispositivo_no_encontrado));

                                        // The neutral button asks notifier to open a video. Any
                                        // failure there is only logged.
                                        mCrearDialogoError.setNeutralButton(getString(com.ralveren.watchdroidphone.R.string.txt_ver_como), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                try
                                                {
                                                    notifier.openYoutubeVideo("q3nphERPzuA");
                                                }
                                                catch (Exception mException)
                                                {
                                                    errorLogger.logError(logTag, "onClick-setNeutralButton", mException);
                                                }
                                            }
                                        });

                                        // Cancel only dismisses the dialog.
                                        mCrearDialogoError.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                            }
                                        });

                                        mCrearDialogoError.show();

                                        // Even with no bonded match, the QR's own name and MAC
                                        // fields are saved unchanged, so the status line still
                                        // gets the scanned name.
                                        try
                                        {
                                            // Guarda el nombre y mac del QR encontrado
                                            guardarMapNotificacionesNoEnviadas(mDatosSeparados[0], mDatosSeparados[1]);
                                        }
                                        catch (Exception mException)
                                        {
                                        }
                                    }
                                }
                                else
                                {
                                    // A usable MAC in the QR is saved directly without checking
                                    // bonded devices.
                                    try
                                    {
                                        // Guarda el nombre y mac del QR encontrado
                                        guardarMapNotificacionesNoEnviadas(mDatosSeparados[0], mDatosSeparados[1]);
                                    }
                                    catch (Exception mException)
                                    {
                                        notifier.showToast("Error retrieving the QR");
                                    }
                                }
                            }
                            catch (Exception mExceptionInterno)
                            {
                                // Reached when decoding or the bonded-device lookup throws. The
                                // scanned fields are still stored as they are.
                                try
                                {
                                    // Guarda el nombre y mac del QR encontrado
                                    guardarMapNotificacionesNoEnviadas(mDatosSeparados[0], mDatosSeparados[1]);
                                }
                                catch (Exception mException)
                                {
                                    notifier.showToast("Error retrieving the QR");
                                }
                            }
                        }
                        else
                        {
                            // Text with no ':' gives a single field and ends here with the error
                            // toast.
                            notifier.showToast("Error retrieving the QR");
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Covers failures such as a null result Intent or a missing QR string, both of
                    // which throw before any split.
                    notifier.showToast("Error retrieving the QR");
                    errorLogger.logError(logTag, "onActivityResult", ex);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Two separate try blocks are used: the helpers are built first so that the second block's
        // catch can log through errorLogger.
        super.onCreate(savedInstanceState);

        try
        {
            errorLogger = new DebugLogger(getApplicationContext());
            notifier = new AppHelper(getApplicationContext());
        }
        catch (Exception ex)
        {
            if (errorLogger != null)
            {
                errorLogger.logError(logTag, "onCreate", ex);
            }
            else
            {
                ex.printStackTrace();
            }
        }

        try
        {
            setContentView(com.ralveren.watchdroidphone.R.layout.pant_inicio_conectar);

            Bundle mParametros = getIntent().getExtras();
            // With no extras, getExtras returns null. The next call then throws into the catch at
            // the end, and the rest of the setup is skipped.
            configuring = mParametros.getBoolean("mBanderaConfigurando");

            // Outside configuring mode, Previous is hidden and Continue is relabelled Close.
            // onClick then finishes instead of opening WDPIC.
            if (!configuring)
            {
                TextView mBotonAnterior = (TextView) findViewById(com.ralveren.watchdroidphone.R.id.textViewPantInicioConectarAnterior);
                mBotonAnterior.setVisibility(View.INVISIBLE);

                TextView mBotonContinuar = (TextView) findViewById(com.ralveren.watchdroidphone.R.id.textViewPantInicioConectarContinuar);
                mBotonContinuar.setText(com.ralveren.watchdroidphone.R.string.txt_cerrar);
            }

            // Obtiene el estado inicial del Bluetooth
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // On hardware without Bluetooth getDefaultAdapter returns null. The call throws, and
            // the premium and ad setup below are skipped.
            btEnabled = mBluetoothAdapter.isEnabled();

            // Obtiene las opciones de la base de datos
            OpcionesStore mOpcStore = new OpcionesStore(getApplicationContext());
            // Boolean.parseBoolean is true only for "true" in any case, so a missing or other
            // value treats the user as non-premium and shows ads.
            premiumUser = Boolean.parseBoolean(mOpcStore.getOption(62));

            // Verifica si la aplicacion es usuario premium
            if (premiumUser)
            {
                ImageView mFranjaSuperior = (ImageView) findViewById(com.ralveren.watchdroidphone.R.id.PantInicioConectar);
                // Premium users get a different header image and no banner or interstitial.
                mFranjaSuperior.setImageResource(com.ralveren.watchdroidphone.R.drawable.logo_apk_premium_hd);
            }
            else
            {
                try
                {
                    //  --- PUBLICIDAD ---
                    if (!bannerLoading)
                    {
                        //  Asigna el banner de publicidad
                        bannerLoading = true;

                        FrameLayout mFrameLayout = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantInicioConectar);
                        mFrameLayout.setVisibility(View.VISIBLE);

                        // Initialize the Mobile Ads SDK.
                        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
                            }
                        });

                        // The screen width is needed in dp for the adaptive banner. For example,
                        // 1080 px at density 2.625 gives (int) 411.4 = 411 dp.
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
                        adView.setAdUnitId(getString(com.ralveren.watchdroidphone.R.string.id_admob_banner));
                        mFrameLayout.addView(adView);

                        //  Creación de la publicidad
                        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                        adView.setAdSize(com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (displayMetrics.widthPixels / displayMetrics.density)));
                        // The listener is attached after loadAd is called. Its only effect is to
                        // clear bannerLoading when a load fails.
                        adView.loadAd(adRequest);

                        adView.setAdListener(new com.google.android.gms.ads.AdListener()
                        {
                            @Override
                            public void onAdLoaded()
                            {
                            }

                            @Override
                            public void onAdFailedToLoad(int i)
                            {
                                try
                                {
                                    bannerLoading = false;
                                }
                                catch (Exception mException)
                                {
                                }
                            }

                            @Override
                            public void onAdClosed()
                            {
                            }

                            @Override
                            public void onAdClicked()
                            {
                            }

                            @Override
                            public void onAdOpened()
                            {
                            }

                            @Override
                            public void onAdLeftApplication()
                            {
                            }
                        });
                    }

                    //  Carga el intersticial si aun no se mostro la publicidad de la primera conexion
                    SharedPreferences mSharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    // The interstitial is preloaded only until the first-connection prompt has
                    // been shown once. ReplyHandler sets this flag to true when it shows that
                    // prompt.
                    boolean mPublicidadPrimerConexion = mSharedPreferences.getBoolean("PUBLICIDAD_PRIMER_CONEXION", false);

                    if (!mPublicidadPrimerConexion)
                    {
                        loadInterstitial();
                    }
                }
                catch (Exception mExceptionMensajeAd)
                {
                    errorLogger.logError(logTag, "mAdView", mExceptionMensajeAd);
                }
            }

            mOpcStore.closeDatabase();
        }
        catch (Exception ex)
        {
            errorLogger.logError(logTag, "onCreate", ex);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            // An interstitial that is still ready here has not been shown from the prompt. It is
            // shown as the activity is destroyed, unless an action 1 exit cleared exitAllowed.
            if (interstitialReady && exitAllowed)
            {
                interstitialAd.show();
            }
        }
        catch (Exception mExceptionBanderaInterticialYaCargo)
        {
            errorLogger.logError(logTag, "onStop mInterstitialYaCargo", mExceptionBanderaInterticialYaCargo);
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // In configuring mode, Back behaves like Previous and goes to WDPIC with action 1.
            // Otherwise the default back handling runs.
            if (configuring)
            {
                exitAllowed = false;

                openConfigActivity(1);
            }
            else
            {
                super.onBackPressed();
            }
        }
        catch (Exception ex)
        {
            errorLogger.logError(logTag, "onBackPressed", ex);
        }
    }

    /**
     * Single click entry for the screen's text buttons, dispatched by view id. What the
     * status-action button does depends on displayState as last set by refreshStatus.
     */
    public void onClick(View view)
    {
        try
        {
            // Only the service cases fill this in. The message is sent once, after the switch,
            // from one place.
            Message mMensajeServicio = null;
            BluetoothAdapter mBluetoothAdapter = null;

            switch (view.getId())
            {
                case com.ralveren.watchdroidphone.R.id.textViewPantInicioConectarContinuar:
                    // 51 is the one connection state in which Continue leaves without asking. Any
                    // other state first shows a confirmation dialog.
                    if (connectionState == 51)
                    {
                        if (configuring)
                        {
                            openConfigActivity(2);
                        }
                        else
                        {
                            finish();
                        }
                    }
                    else
                    {
                        final androidx.appcompat.app.AlertDialog.Builder mCrearDialogoError = new androidx.appcompat.app.AlertDialog.Builder(this);
                        mCrearDialogoError.setMessage(getString(com.ralveren.watchdroidphone.R.string.txt_pant_inicio_conectar_sin_conectar));
                        // The dialog cannot be dismissed by tapping outside it, so the user must
                        // choose OK or Cancel.
                        mCrearDialogoError.setCancelable(false);

                        // OK leaves the same way as the connected path, even though no connection
                        // exists.
                        mCrearDialogoError.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                try
                                {
                                    if (configuring)
                                    {
                                        openConfigActivity(2);
                                    }
                                    else
                                    {
                                        finish();
                                    }
                                }
                                catch (Exception mExceptionIrWear)
                                {
                                    errorLogger.logError(logTag, "onClick mIntent", mExceptionIrWear);
                                }
                            }
                        });

                        mCrearDialogoError.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                            }
                        });

                        mCrearDialogoError.show();
                    }
                    break;

                // exitAllowed is cleared before leaving, so onDestroy does not call
                // interstitialAd.show().
                case com.ralveren.watchdroidphone.R.id.textViewPantInicioConectarAnterior:
                    exitAllowed = false;
                    openConfigActivity(1);
                    break;

                case com.ralveren.watchdroidphone.R.id.textViewPantInicioConectarEscanQR:
                    try
                    {
                        // The scanner's answer comes back to onActivityResult under the same
                        // request code 2308.
                        Intent mIntent = new Intent(ConnectStartActivity.this, WDPLCQR.class);
                        startActivityForResult(mIntent, 2308);
                    }
                    catch (Exception ex)
                    {
                        notifier.showToast("Zxing reader problem");
                    }
                    break;

                case com.ralveren.watchdroidphone.R.id.textViewPantInicioConectarSeleccionar:
                    Intent mIntent = new Intent(getApplicationContext(), WDPDi.class);
                    // The intent is started from the application context, which requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);
                    break;

                case com.ralveren.watchdroidphone.R.id.textViewPantInicioConectarEstadoAccion:
                    switch (displayState)
                    {
                        case 1:
                            ((TextView) findViewById(com.ralveren.watchdroidphone.R.id.textViewPantInicioConectarEstadoAccion)).setEnabled(false);

                            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())
                            {
                                try
                                {
                                    // enable() returns whether the turn-on was started. A true
                                    // result keeps the button disabled until btStateReceiver sees
                                    // STATE_ON and clears the flag.
                                    btEnableRequested = mBluetoothAdapter.enable();
                                }
                                catch (Exception ex)
                                {
                                    btEnableRequested = false;
                                }
                            }
                            break;

                        case 2:
                            // Sent when the service reported itself off (displayState 2).
                            mMensajeServicio = Message.obtain(null, 201, 0, 0);
                            break;

                        case 3:
                            // Sent when the connection is in state 50 or 54 (displayState 3).
                            mMensajeServicio = Message.obtain(null, 203, 0, 0);
                            break;
                    }
                    break;
            }

            try
            {
                // States 0 and 4 leave the message null, so nothing is sent. Before the service
                // connects, serviceMessenger is null, and the send failure is swallowed.
                if (mMensajeServicio != null)
                {
                    serviceMessenger.send(mMensajeServicio);
                }
            }
            catch (Exception ex)
            {
            }
        }
        catch (Exception ex)
        {
            errorLogger.logError(logTag, "onClick", ex);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        try
        {
            // Conecta con el servicio de conexiones
            Intent mIntent = new Intent(this, WDS.class);
            // bindService's return is kept so that onStop unbinds only a binding that was made.
            serviceBound = bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            // Registra el BroadcastReceiver para hacer seguimiento al estado del Bluetooth
            registerReceiver(btStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            // Obtiene las opciones de la base de datos
            OpcionesStore mOpcStore = new OpcionesStore(getApplicationContext());

            try
            {
                // Option 10 is reread on every start, so a watch saved elsewhere appears when the
                // user returns. A decoding failure keeps the previous name.
                byte[] mBytBuffer = android.util.Base64.decode(mOpcStore.getOption(10).getBytes(), android.util.Base64.DEFAULT);
                connectedWatchName = new String(mBytBuffer);
            }
            catch (Exception ex)
            {
                if (connectedWatchName == null)
                {
                    connectedWatchName = "";
                }
            }

            // Also reread on each start, like the watch name above.
            autoConnect = Boolean.parseBoolean(mOpcStore.getOption(14));

            mOpcStore.closeDatabase();

            // onStop sets timerThread back to null. Each start therefore builds a new thread,
            // because a Thread object can be started only once.
            if (timerThread == null)
            {
                //  Hilo para actualizar el estado cada segundo
                timerThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            while (!isInterrupted())
                            {
                                // The sleep comes first, so the first timer redraw happens about a
                                // second after start. Replies from the service redraw sooner.
                                Thread.sleep(1000);
                                // refreshStatus touches views, so it is posted to the UI thread.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        refreshStatus();
                                    }
                                });
                            }
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                };
            }

            timerThread.start();
        }
        catch (Exception ex)
        {
            errorLogger.logError(logTag, "onStart", ex);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        try
        {
            // Desregistra el BroadcastReceiver del estado del Bluetooth
            unregisterReceiver(btStateReceiver);

            if (serviceBound)
            {
                // Si es necesario, desregistra el ReplyHandler
                try
                {
                    if (serviceMessenger != null)
                    {
                        // Message 162 must go out before unbindService, while serviceMessenger
                        // still refers to the live binding.
                        Message msg = Message.obtain(null, 162, 0, 0);
                        serviceMessenger.send(msg);
                    }
                }
                catch (Exception ex)
                {
                }

                // Desconecta del servicio de conexiones
                unbindService(serviceConnection);
                // Cleared so that a second onStop without a new bind does not unbind again.
                serviceBound = false;
            }
        }
        catch (Exception ex)
        {
            errorLogger.logError(logTag, "onStop", ex);
        }

        try
        {
            if (timerThread != null)
            {
                // Interrupting ends the timer loop. Clearing the reference makes the next onStart
                // build a new thread.
                timerThread.interrupt();
                timerThread = null;
            }
        }
        catch (Exception mExceptionMensajeThreadHora)
        {
            errorLogger.logError(logTag, "onStop mThreadActTiempo", mExceptionMensajeThreadHora);
        }
    }

    //Conexion al servicio de conexiones
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Sends request 161 with arg1 and arg2 set to 1 and replyTo set to replyMessenger. The
        // service's answers then arrive in ReplyHandler as messages with what equal to 2.
        public void onServiceConnected(ComponentName className, IBinder serviceIBinder)
        {
            // Inicializa y empieza la conexion con servicio de conexiones
            serviceMessenger = new Messenger(serviceIBinder);
            serviceBound = true;

            // Se pregunta al servicio por el estado de esta pantalla
            Message mMensajeServicio = Message.obtain(null, 161, 1, 1);
            mMensajeServicio.replyTo = replyMessenger;

            try
            {
                serviceMessenger.send(mMensajeServicio);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Called when the service process goes away. Later sends from onClick then fail and are
        // swallowed, and onStop skips message 162 because the messenger is null.
        public void onServiceDisconnected(ComponentName className)
        {
            // Libera el servicio de conexiones
            serviceMessenger = null;
            serviceBound = false;
        }
    };

    /**
     * The inner Handler holds a reference to this activity. The lint warning about that is
     * suppressed.
     */
    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            try
            {
                // Only replies with what equal to 2 are handled. Any other message is ignored.
                switch (msg.what)
                {
                    // Atiende el mensaje para mostrar los datos
                    case 2:
                        // All connection fields are replaced together from the reply's Bundle, so
                        // refreshStatus always draws from a single reply.
                        serviceEnabled = msg.getData().getBoolean("mEstadoServicioConexiones");
                        connectionState = msg.getData().getInt("mUltimoEstadoConexion");
                        lastStateChangeMillis = msg.getData().getLong("mUltimoCambioEstado");
                        waitSeconds = msg.getData().getInt("mCantSegEspera");
                        watchBattery = msg.getData().getInt("mBateriaNivelSmartwatch");
                        connectedByQr = msg.getData().getBoolean("mBanderaConectoPorQR");
                        qrAttempts = msg.getData().getInt("mCantVecesIntentePorQR");
                        deviceBrand = msg.getData().getString("mMarcaDispConectado");
                        deviceModel = msg.getData().getString("mModeloDispConectado");

                        //  Verifica si la aplicacion es usuario premium
                        if (!premiumUser)
                        {
                            Activity mActivity = ConnectStartActivity.this;
                            SharedPreferences mSharedPreferences = mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);
                            boolean mPublicidadPrimerConexion = mSharedPreferences.getBoolean("PUBLICIDAD_PRIMER_CONEXION", false);
                            if (connectionState == 51)
                            {
                                if (!mPublicidadPrimerConexion)
                                {
                                    //  La banderita se actualiza inmediatamente para evitar que se vuelva a mostrar.
                                    mActivity = ConnectStartActivity.this;
                                    mSharedPreferences = mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);
                                    SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                                    mEditor.putBoolean("PUBLICIDAD_PRIMER_CONEXION", true);
                                    // Replies can keep arriving while the watch stays connected,
                                    // and each one passes through here. Saving the flag before the
                                    // dialog opens stops a second prompt.
                                    mEditor.apply();

                                    //  Muestra el mensaje de que la publicidad se está cargando y requerirá que el usuario la acepte.
                                    adPending = true;

                                    androidx.appcompat.app.AlertDialog.Builder mCrearDialogoMsgPublicidad = new androidx.appcompat.app.AlertDialog.Builder(ConnectStartActivity.this);
                                    mCrearDialogoMsgPublicidad.setMessage(getString(com.ralveren.watchdroidphone.R.string.txt_conexion_inicial_publicidad));

                                    mCrearDialogoMsgPublicidad.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            try
                                            {
                                                // If the ad has not loaded yet, OK shows no ad at
                                                // all. It ends the pending state and runs the
                                                // Amazfit check instead.
                                                if (interstitialReady)
                                                {
                                                    // Cleared before show() is called, so onDestroy does
                                                    // not call show() a second time on the same
                                                    // interstitialAd.
                                                    interstitialReady = false;
                                                    interstitialAd.show();
                                                }
                                                else
                                                {
                                                    adPending = false;
                                                    checkAmazfitParams();
                                                }
                                            }
                                            catch (Exception mException)
                                            {
                                                errorLogger.logError(logTag, "mInterstitialAd onClick", mException);
                                            }
                                        }
                                    });

                                    // Not cancelable, so adPending is cleared only through OK or
                                    // through the ad's click or close callbacks.
                                    mCrearDialogoMsgPublicidad.setCancelable(false);
                                    mCrearDialogoMsgPublicidad.show();
                                }
                                else
                                {
                                    // Connected, but the prompt was already shown earlier. The
                                    // Amazfit check runs once no ad is pending.
                                    if (!adPending)
                                    {
                                        checkAmazfitParams();
                                    }
                                }
                            }
                            else
                            {
                                if (!adPending)
                                {
                                    checkAmazfitParams();
                                }
                            }
                        }
                        else
                        {
                            checkAmazfitParams();
                        }

                        // Redraws right away rather than waiting for the next timer tick.
                        refreshStatus();
                        break;
                }
            }
            catch (Exception mExceptionHandlerReplyMsg)
            {
                errorLogger.logError(logTag, "HandlerReplyMsg", mExceptionHandlerReplyMsg);
            }
        }
    }

    /**
     * Priority order is Bluetooth off, then no saved watch, then service off, then connection
     * state. Each later check runs only while displayState is still 0. The no-watch case sets
     * displayState 4, which keeps its text and, like 0, offers no action.
     */
    private void refreshStatus()
    {
        try
        {
            // Obtiene la referencia al TextView
            TextView mEstadoTextView = (TextView) findViewById(R.id.textViewPantInicioConectarEstado);

            // Reinicia los textos y habilita el boton de accion
            mEstadoTextView.setText("");
            TextView mAccionTextView = (TextView) findViewById(R.id.textViewPantInicioConectarEstadoAccion);
            // Re-enabled on every pass, which undoes the disable from onClick unless a Bluetooth
            // enable request is still pending.
            mAccionTextView.setEnabled(true);

            displayState = 0;

            // Muestra primero el estado del Bluetooth
            if (!btEnabled)
            {
                if (btEnableRequested)
                {
                    // While an enable request is in flight, the button stays disabled, but its
                    // Bluetooth-off text is still set.
                    mAccionTextView.setEnabled(false);
                }

                mEstadoTextView.setText(getString(com.ralveren.watchdroidphone.R.string.txt_pant_inicio_bt_apagado));
                mAccionTextView.setText(getString(com.ralveren.watchdroidphone.R.string.txt_pant_inicio_bt_apagado_accion));

                displayState = 1;
            }

            // Muestra si no hay reloj como segundo estado
            if (displayState == 0 && connectedWatchName.equals(""))
            {
                // Only the status text changes here. The action text from an earlier pass stays,
                // but it is hidden because displayState is 4.
                mEstadoTextView.setText(getString(R.string.txt_pant_inicio_sin_reloj));

                displayState = 4;
            }

            // Muestra el estado del Servicio de Conexiones como tercer estado
            if (displayState == 0 && !serviceEnabled)
            {
                // Reached only with Bluetooth on and a saved watch, while the service reports
                // itself off.
                displayState = 2;

                mEstadoTextView.setText(getString(R.string.txt_pant_inicio_serv_conex_apagado));
                mAccionTextView.setText(getString(R.string.txt_pant_inicio_serv_conex_apagado_accion));
            }

            // Muestra el estado de la conexion si se ha superado los estados anteriores
            if (displayState == 0)
            {
                // Whole seconds since the service's last state change. For example, a change
                // 3,725,400 ms ago gives 3725.
                long mTiempoDesdeCambioEstado = (long) (Calendar.getInstance().getTimeInMillis() - lastStateChangeMillis) / 1000;
                TimeZone mZonaUtc = TimeZone.getTimeZone("UTC");
                SimpleDateFormat mFormatoTiempo = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                mFormatoTiempo.setTimeZone(mZonaUtc);
                // The seconds are formatted as a UTC time of day. For example, 3725 s gives
                // "01:02:05", and 90000 s wraps past a day to "01:00:00".
                String timeStringConexionActual = mFormatoTiempo.format(new Date(1000L * mTiempoDesdeCambioEstado));

                switch (connectionState)
                {
                    case 51:
                        // Formatea el mensaje
                        String mensajeConectado = getString(R.string.txt_pant_inicio_conectado, connectedWatchName, timeStringConexionActual);

                        // Muestra el porcentaje dela bateria si es mayor a cero
                        if (watchBattery > 0)
                        {
                            // The battery line is added only when the level is above zero. For
                            // example, 80 adds the battery text followed by " 80 %".
                            mensajeConectado = mensajeConectado + "\n" + getString(R.string.txt_informacion_bateria_reloj) + " " + String.valueOf(watchBattery) + " %";
                        }

                        mEstadoTextView.setText(mensajeConectado);
                        break;

                    case 55:
                        // For state 55, the QR error text is shown when the link was made by QR,
                        // otherwise the watch-not-found text.
                        if (connectedByQr)
                        {
                            mEstadoTextView.setText(getString(R.string.txt_pant_principal_error_conexion_qr));
                        }
                        else
                        {
                            mEstadoTextView.setText(getString(R.string.txt_pant_inicio_reloj_no_encontrado));
                        }
                        break;

                    case 53:
                        // State 53 shows the raw elapsed seconds, not the HH:mm:ss text.
                        String m3TxtEstado = getString(R.string.txt_pant_inicio_intentando_conectar, connectedWatchName, String.valueOf(mTiempoDesdeCambioEstado));
                        mEstadoTextView.setText(m3TxtEstado);
                        break;

                    case 50:
                    case 54:
                        // States 50 and 54 are the only ones that offer an action button while
                        // connection details are shown.
                        displayState = 3;

                        String sDesconectado = getString(R.string.txt_pant_inicio_desconectado);
                        String sAccion = getString(R.string.txt_pant_inicio_desconectado_accion);

                        if (autoConnect)
                        {
                            sAccion = getString(R.string.txt_pant_inicio_desconectado_autoconectar_accion);

                            if (connectedByQr && qrAttempts >= 3)
                            {
                                sDesconectado = getString(R.string.txt_pant_principal_error_conexion_qr);
                            }
                            else
                            {
                                // Remaining countdown. For example, with waitSeconds 30 and 12 s
                                // elapsed it shows 18, and with 40 s elapsed it shows -10, clamped
                                // to 0.
                                long tiempo = waitSeconds - mTiempoDesdeCambioEstado;

                                if (tiempo < 0)
                                {
                                    tiempo = 0;
                                }

                                sDesconectado = getString(R.string.txt_pant_inicio_desconectado_autoconectar, String.valueOf(tiempo));
                            }
                        }

                        mEstadoTextView.setText(sDesconectado);
                        mAccionTextView.setText(sAccion);
                        break;
                }
            }

            // Si no hay ningun posible accion, oculta el boton
            if (displayState == 0 || displayState == 4)
            {
                mAccionTextView.setVisibility(View.INVISIBLE);
            }
            else
            {
                mAccionTextView.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception mExceptionVerificaEstado)
        {
            errorLogger.logError(logTag, "VerificaEstado", mExceptionVerificaEstado);
        }
    }

    /**
     * Offers smaller text sizes only when connected to a device whose brand is HUAMI and whose
     * model contains AMAZFIT. Both checks are case-insensitive because of the upper-casing.
     */
    private void checkAmazfitParams()
    {
        try
        {
            //  Muestra un mensaje para ajustar los tamaños de texto en relojes Amazfit
            String mMarcaDispositivoAbrir = deviceBrand.toUpperCase();
            String mModeloDispositivoAbrir = deviceModel.toUpperCase();

            if (mMarcaDispositivoAbrir.equals("HUAMI") && mModeloDispositivoAbrir.contains("AMAZFIT"))
            {
                SharedPreferences mSharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                if (connectionState == 51)
                {
                    // Once the flag is set, the offer is never made again for this install.
                    if (!mSharedPreferences.getBoolean("PREGUNATA_AUTO_SIZE_AMAZFIT", false))
                    {
                        OpcionesStore mOpcionesStore = new OpcionesStore(getApplicationContext());

                        // The offer appears only while options 30 to 34 still hold exactly 20, 20,
                        // 25, 20 and 35. If any of them differs, the flag stays unset, and the
                        // check repeats on later replies.
                        if (mOpcionesStore.getOption(30).equals("20")
                                && mOpcionesStore.getOption(31).equals("20")
                                && mOpcionesStore.getOption(32).equals("25")
                                && mOpcionesStore.getOption(33).equals("20")
                                && mOpcionesStore.getOption(34).equals("35"))
                        {
                            //  Actualiza la banderita para que no vuelva a mostrar este mensaje si el usuario no hizo cambios
                            mSharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor mEditorPreferences = mSharedPreferences.edit();
                            // The flag is saved before the dialog opens, so it marks the offer as
                            // made whether the user picks OK or Cancel.
                            mEditorPreferences.putBoolean("PREGUNATA_AUTO_SIZE_AMAZFIT", true);
                            mEditorPreferences.apply();

                            //  Crea el cuadro de dialogo para ajustar el tamaño de los textos o lo deja con sus valores actuales.
                            androidx.appcompat.app.AlertDialog.Builder mCrearDialogoMensajeFuentes = new androidx.appcompat.app.AlertDialog.Builder(this);
                            mCrearDialogoMensajeFuentes.setMessage(getString(com.ralveren.watchdroidphone.R.string.txt_pant_inicio_conectar_amazfit_tam_textos));

                            mCrearDialogoMensajeFuentes.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    try
                                    {
                                        OpcionesStore mOpcionesStore = new OpcionesStore(getApplicationContext());
                                        // OK writes 15, 15, 15 and 20 to options 30, 31, 32 and
                                        // 34. Option 33 keeps its value.
                                        mOpcionesStore.saveOption(30, "15");
                                        mOpcionesStore.saveOption(31, "15");
                                        mOpcionesStore.saveOption(32, "15");
                                        mOpcionesStore.saveOption(34, "20");
                                        mOpcionesStore.closeDatabase();

                                        Intent mActualizaConfig = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                                        // Action 301 is broadcast so that the listener receiving
                                        // this intent reloads its options after the change.
                                        mActualizaConfig.putExtra("NOTIFICACIONES_ACCION", 301);
                                        sendBroadcast(mActualizaConfig);
                                    }
                                    catch (Exception mExceptionActualizaMensajeFuentes)
                                    {
                                        errorLogger.logError(logTag, "onVerificarParametrosAmazfit onClick", mExceptionActualizaMensajeFuentes);
                                    }
                                }
                            });

                            mCrearDialogoMensajeFuentes.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                }
                            });

                            mCrearDialogoMensajeFuentes.show();
                        }

                        // Reached whether or not the dialog was shown, so the store opened above
                        // is closed on both paths.
                        mOpcionesStore.closeDatabase();
                    }
                }
            }
        }
        catch (Exception mExceptionMensajeAmazfit)
        {
            errorLogger.logError(logTag, "onVerificarParametrosAmazfit", mExceptionMensajeAmazfit);
        }
    }

    private void loadInterstitial()
    {
        try
        {
            // Guarded by a flag that is never reset, so later calls on this instance do nothing.
            if (!interstitialLoading)
            {
                interstitialLoading = true;
                interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.id_admob_intersticial));
                // The ad starts loading before its listener is attached. The listener still drives
                // interstitialReady and the end of the pending state.
                interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());

                interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener()
                {
                    @Override
                    public void onAdLoaded()
                    {
                        try
                        {
                            // Once this is true, the prompt's OK shows the ad, or onDestroy does.
                            interstitialReady = true;
                        }
                        catch (Exception mExceptionInterticalCargado)
                        {
                            errorLogger.logError(logTag, "onAdLoaded", mExceptionInterticalCargado);
                        }
                    }

                    // A failed load leaves interstitialReady false, so the prompt's OK takes the
                    // no-ad branch.
                    @Override
                    public void onAdFailedToLoad(int i)
                    {
                    }

                    @Override
                    public void onAdClicked()
                    {
                        try
                        {
                            // onAdClicked() and onAdClosed() both end the pending state and let the Amazfit check
                            // run.
                            adPending = false;
                            // The Amazfit offer is deferred until the ad has been clicked or
                            // closed.
                            checkAmazfitParams();
                        }
                        catch (Exception mExceptionInterticialClic)
                        {
                            errorLogger.logError(logTag, "onCargarInterstitial-onAdClicked", mExceptionInterticialClic);
                        }
                    }

                    @Override
                    public void onAdClosed()
                    {
                        try
                        {
                            adPending = false;
                            checkAmazfitParams();
                        }
                        catch (Exception mExceptionInterticialCerrado)
                        {
                            errorLogger.logError(logTag, "onCargarInterstitial-onAdClosed", mExceptionInterticialCerrado);
                        }
                    }

                    @Override
                    public void onAdOpened()
                    {

                    }

                    @Override
                    public void onAdLeftApplication()
                    {

                    }
                });
            }
        }
        catch (Exception mExceptionCargarInterstitial)
        {
            errorLogger.logError(logTag, "onCargarInterstitial", mExceptionCargarInterstitial);
        }
    }

    /**
     * Stores the Base64 name in option 10 and the Base64 MAC in option 11, and announces the
     * change with action 306. It then decodes the name for the status line. Every exception is
     * caught and logged here, so callers never see one.
     */
    private void guardarMapNotificacionesNoEnviadas(String datos1, String datos2)
    {
        try
        {
            OpcionesStore mOpcStore = new OpcionesStore(getApplicationContext());
            mOpcStore.saveOption(10, datos1);
            mOpcStore.saveOption(11, datos2);

            //  Enviar mensaje al listener para que lea las opciones
            Intent mActualizaConfig = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
            // Action 306 tells the listener receiving this intent to reread the saved options.
            mActualizaConfig.putExtra("NOTIFICACIONES_ACCION", 306);
            sendBroadcast(mActualizaConfig);

            // onStart ran before this result, so the status line takes the new name from here.
            connectedWatchName = new String(android.util.Base64.decode(datos1.getBytes(), android.util.Base64.DEFAULT));
        }
        catch (Exception mExceptionGuardarMapNotificacionesNoEnviadas)
        {
            errorLogger.logError(logTag, "GuardarMapNotificacionesNoEnviadas", mExceptionGuardarMapNotificacionesNoEnviadas);
        }
    }

    /**
     * action 1 comes from back and Previous, action 2 from Continue. Only the action 1 callers
     * clear exitAllowed first, so onDestroy may still call interstitialAd.show() on the Continue
     * path.
     */
    private void openConfigActivity(int action)
    {
        try
        {
            // Accede a la actividad de configuracion
            Intent mIntent = new Intent(getApplicationContext(), WDPIC.class);
            // The intent is started from the application context, so FLAG_ACTIVITY_NEW_TASK is
            // required.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //  Indica la accion con la que se inicia la actividad
            Bundle mParametros = new Bundle();
            // WDPIC reads the action under "mIndiAccionConsejo".
            mParametros.putInt("mIndiAccionConsejo", action);
            mIntent.putExtras(mParametros);

            startActivity(mIntent);
            // Zero animations are set after both startActivity and finish, so neither the opening
            // nor the closing transition is animated.
            overridePendingTransition(0, 0);

            finish();
            overridePendingTransition(0, 0);
        }
        catch (Exception mExceptionIntentConfiguracion)
        {
            errorLogger.logError(logTag, "onIniciarActividadConfiguracion", mExceptionIntentConfiguracion);
        }
    }

    /**
     * Only the final STATE_OFF and STATE_ON are handled, so btEnabled changes only when a
     * transition completes. The next timer tick redraws the status.
     */
    private final BroadcastReceiver btStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            try
            {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    // A missing extra defaults to ERROR, which matches no case and leaves the
                    // flags unchanged.
                    final int estado = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    switch (estado)
                    {
                        case BluetoothAdapter.STATE_OFF:
                            btEnabled = false;
                            break;

                        case BluetoothAdapter.STATE_ON:
                            // Clearing the request flag lets refreshStatus enable the action
                            // button again.
                            btEnableRequested = false;
                            btEnabled = true;
                            break;
                    }
                }
            }
            catch (Exception ex)
            {
                errorLogger.logError(logTag, "mBTReceiver", ex);
            }
        }
    };
}
