/*
 * Runs the phone app's settings screen. Taps on its rows open other activities, web pages, a theme
 * picker or a support email, and the screen shows whether the notification listener service is
 * enabled and answering. Notification state lives in serviceState: refreshNotificationStatus sets
 * it on each resume, a one-second Handler timer may change it to inactive, and
 * mNotificacionesGenerales sets it back to active when the service replies to a status broadcast.
 * Premium state comes from two places: option 62 in OpcionesStore sets premiumActive before the
 * banner ad is considered, and a Play Billing query set up in onCreate fills premiumPurchased and
 * the order id text. onResume uses premiumActive to hide the premium row or show the premium
 * badge, and onDestroy undoes the receiver registration and billing connection made in onCreate.
 */
package com.ralveren.watchdroidphone;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Implements PurchasesUpdatedListener so the BillingClient built in onCreate can take this
 * activity as its listener. Purchases are actually read through queryPurchases once billing setup
 * finishes.
 */
public class OptionsActivity extends androidx.appcompat.app.AppCompatActivity implements com.android.billingclient.api.PurchasesUpdatedListener {

    private String logTag = "PantOpciones";
    private DebugLogger logger;
    /**
     * Notification service state read by onClick. 0 means the listener is enabled and has either
     * replied or is still being waited on. 1 means it is missing from the system's enabled
     * listener list. 2 means it is enabled but did not answer the status broadcast within one
     * second.
     */
    private int serviceState = 0;
    private FrameLayout adContainer;
    /**
     * Set from option 62 in onCreate. It gates the smartwatch language screen and the banner ad,
     * decides whether the premium row is hidden, and is sent as "S" or "N" in the support email
     * subject.
     */
    private boolean premiumActive = false;
    /**
     * Set only inside the billing setup callback, which runs asynchronously after startConnection,
     * so a support email sent before setup finishes reports "N" here.
     */
    private boolean premiumPurchased = false; //Premium in google play version
    /**
     * Non-null only while a one-second inactivity timer is pending. Every path that cancels or
     * fires the timer sets it back to null, so refreshNotificationStatus and the receiver can tell
     * whether one is outstanding.
     */
    private Handler handler;
    private AppHelper support;
    private com.android.billingclient.api.BillingClient billingClient;

    /**
     * Fires one second after refreshNotificationStatus found the listener enabled, unless
     * mNotificacionesGenerales received the service's reply first and removed it. Reaching this
     * code means no reply arrived, so the row switches to the yellow "inactive" warning and
     * serviceState becomes 2.
     */
    private final Runnable inactiveStatusUpdater = new Runnable() {
        @Override
        public void run() {
            try{
                serviceState = 2;
                final TextView textViewDesplegableNotificaciones = findViewById(R.id.textViewPantOpcionesServicioNotificaciones);
                final TextView textViewDesplegableNotificacionesExplicacion = findViewById(R.id.textViewPantOpcionesServicioNotificacionesExplicacion);
                textViewDesplegableNotificaciones.setTextColor(getResources().getColor(R.color.colorAmarilloAdvertencia));
                textViewDesplegableNotificaciones.setText(getString(R.string.txt_servicio_notificaciones, getString(R.string.txt_inactivo)));
                textViewDesplegableNotificacionesExplicacion.setTextColor(getResources().getColor(R.color.colorAmarilloAdvertencia));
                textViewDesplegableNotificacionesExplicacion.setText(R.string.txt_servicio_notificaciones_inactivo);

                // Dropping the reference marks that no timer is pending any more.
                handler.removeCallbacks(inactiveStatusUpdater);
                handler = null;

            } catch (final Exception ex) {
                // Error log.
                logger.logError(logTag, "mEscondoTextViewPantChatSeparadorFechaFlotante", ex);
            }

        }
    };

    /**
     * Handles clicks for the screen's rows, dispatched on view id. Each branch opens an outside
     * address, starts another activity in a new task, or shows a dialog. An exception escaping any
     * branch is logged by the outer catch instead of propagating.
     */
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.linearLayoutPantOpcionesTwitter:
                    // Tries the app's own URI scheme for the profile first. If no activity handles
                    // it, startActivity throws and the https address of the same profile is tried
                    // instead; a second failure is ignored.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=AppMaker")));
                    } catch (final Exception ex) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/AppMaker")));
                        } catch (final Exception ex2) {
                        }
                    }
                    break;
                case R.id.linearLayoutPantOpcionesTerminosCondiciones:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example/watch-droid/terms-and-conditions/")));
                    } catch (final Exception ex) {
                        logger.logError(logTag, "onClick-TerminosCondiciones", ex);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesPoliticaPrivacidad:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example/watch-droid/privacy-policy/")));
                    } catch (final Exception ex) {
                        logger.logError(logTag, "onClick-PoliticaPrivacidad", ex);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesRedesSociales:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example/social-media/")));
                    } catch (final Exception ex) {
                        logger.logError(logTag, "onClick-RedesSociales", ex);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesPreguntasFrecuentes:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example/watch-droid/frequent-questions/")));
                    } catch (final Exception ex) {
                        logger.logError(logTag, "onClick-TerminosCondiciones", ex);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesInformacion:
                    try {
                        final Intent intent = new Intent(getApplicationContext(), WDPIf.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (final Exception ex) {
                        logger.logError(logTag, "onClick-TerminosCondiciones", ex);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesAsistenteDeConfiguracion:
                    {
                        final Intent intent = new Intent(getApplicationContext(), WDPIC.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        final Bundle bundle = new Bundle();
                        // Passes mIndiAccionConsejo = 1 to the WDPIC activity, which decides what
                        // that value means.
                        bundle.putInt("mIndiAccionConsejo", 1);
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesWatchDroidPremium:
                    {
                        final Intent intent = new Intent(getApplicationContext(), WDPPr.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        final Bundle bundle = new Bundle();
                        // parametro_1 is false when the premium row itself is tapped and true when
                        // a non-premium user taps the smartwatch language row, so WDPPr receives
                        // which entry point opened it.
                        bundle.putBoolean("parametro_1", false);
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesLenguajeSmartwatch:
                    // Smartwatch language is gated on premium: with premiumActive false the tap
                    // opens WDPPr instead of WDPOLS.
                    if (premiumActive) {
                        final Intent intent = new Intent(getApplicationContext(), WDPOLS.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        final Intent intent = new Intent(getApplicationContext(), WDPPr.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        final Bundle bundle = new Bundle();
                        bundle.putBoolean("parametro_1", true);
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesPermisos:
                    {
                        final Intent intent = new Intent(getApplicationContext(), WDPPP.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesConexion:
                    {
                        final Intent intent = new Intent(getApplicationContext(), WDPOPC.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesLlamada:
                    {
                        final Intent intent = new Intent(getApplicationContext(), WDPOPL.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesTamTextos:
                    {
                        final Intent intent = new Intent(getApplicationContext(), WDPOPTT.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesEstiloBotones:
                    {
                        final Intent intent = new Intent(getApplicationContext(), WDPOPBE.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                case R.id.linearLayoutPantOpcionesTema:
                    {
                        //Displaying a AlertDialog
                        final String[] opcionesTema = {getString(R.string.txt_configuracion_tema_telefono_sistema), getString(R.string.txt_configuracion_tema_telefono_dia), getString(R.string.txt_configuracion_tema_telefono_noche)};
                        final androidx.appcompat.app.AlertDialog.Builder builder1 = new androidx.appcompat.app.AlertDialog.Builder(OptionsActivity.this);
                        // The dialog is not cancelable, so it closes only when one of the three
                        // items is picked.
                        builder1.setCancelable(false);
                        builder1.setTitle(getString(R.string.txt_configuracion_tema_telefono));

                        // selectedOption is the item index, 0 to 2. The same digit is the string
                        // stored in option 230, which onCreate matches to pick the row's icon and
                        // label.
                        builder1.setItems(opcionesTema, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int selectedOption) {
                                try {
                                    final OpcionesStore opcionesStoreOpt = new OpcionesStore(getApplicationContext());
                                    // Picking the theme already stored saves nothing, sends
                                    // nothing and changes nothing. For example, picking index 1
                                    // while option 230 holds "1" only closes the database.
                                    if (!opcionesStoreOpt.getOption(230).equals(String.valueOf(selectedOption))) {
                                        //Lo actualizo a las opciones:
                                        opcionesStoreOpt.saveOption(230, String.valueOf(selectedOption));

                                        // Sent only after the new value is saved, so a receiver of
                                        // this action that reads option 230 sees the new theme.
                                        final Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                                        intent.putExtra("NOTIFICACIONES_ACCION", 301);
                                        sendBroadcast(intent);

                                        final ImageView imageViewPantOpcionesTemaTelefono = findViewById(R.id.imageViewPantOpcionesTemaTelefono);
                                        final TextView textViewPantOpcionesTemaTelefono = findViewById(R.id.textViewPantOpcionesTemaTelefono);
                                        String nuevoTema = "";
                                        // Repeats onCreate's icon and label choice, so the row
                                        // shows the new theme without reopening the screen.
                                        switch (selectedOption) {
                                            case 0:
                                                imageViewPantOpcionesTemaTelefono.setImageResource(R.drawable.icono_opciones_tema_automatico);
                                                nuevoTema = getString(R.string.txt_configuracion_tema_telefono) + " - " + getString(R.string.txt_configuracion_tema_telefono_sistema);
                                                textViewPantOpcionesTemaTelefono.setText(nuevoTema);
                                                break;
                                            case 1:
                                                imageViewPantOpcionesTemaTelefono.setImageResource(R.drawable.icono_opciones_tema_dia);
                                                nuevoTema = getString(R.string.txt_configuracion_tema_telefono) + " - " + getString(R.string.txt_configuracion_tema_telefono_dia);
                                                textViewPantOpcionesTemaTelefono.setText(nuevoTema);
                                                break;
                                            case 2:
                                                imageViewPantOpcionesTemaTelefono.setImageResource(R.drawable.icono_opciones_tema_noche);
                                                nuevoTema = getString(R.string.txt_configuracion_tema_telefono) + " - " + getString(R.string.txt_configuracion_tema_telefono_noche);
                                                textViewPantOpcionesTemaTelefono.setText(nuevoTema);
                                                break;
                                        }
                                        // Index 0 cannot be passed straight through because the
                                        // system-following mode is -1. Indexes 1 and 2 equal
                                        // AppCompatDelegate MODE_NIGHT_NO and MODE_NIGHT_YES, so
                                        // picking night stores "2" and calls
                                        // setDefaultNightMode(2).
                                        if (selectedOption == 0) {
                                            // -1: follow the system theme
                                            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(-1);
                                        } else {
                                            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(selectedOption);
                                        }
                                    }
                                    // Reached on both the changed and unchanged paths. An
                                    // exception earlier in the block jumps to the log instead.
                                    opcionesStoreOpt.closeDatabase();
                                } catch (final Exception ex) {
                                    logger.logError(logTag, "onClick-Selecc-TemaTelefono", ex);
                                }
                            }
                        });
                        builder1.show();
                    }
                    break;
                case R.id.linearLayoutPantOpcionesServicioNotificaciones:
                    // In the enabled state (0), the notification listener settings open directly.
                    // States 1 and 2 first explain the problem in a dialog whose OK button opens
                    // the same settings.
                    switch (serviceState) {
                        case 0:
                            {
                                final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            break;
                        case 1:
                        case 2:
                            // Only states 1 and 2 reach this block, so both locals get a value:
                            // each state has its own help video and message.
                            String videoID = null;
                            String messageDialogo = null;
                            if (serviceState == 1) {
                                videoID = "9gyte--ojFo";
                                messageDialogo = getString(R.string.txt_servicio_notificaciones_deshabilitado_mensaje);
                            } else if (serviceState == 2) {
                                videoID = "ksPpod87YPs";
                                messageDialogo = getString(R.string.txt_servicio_notificaciones_inactivo_mensaje);

                                // If reading Build.MANUFACTURER throws, the empty string keeps the
                                // standard inactive message.
                                String mMarca = "";
                                try{
                                    mMarca = Build.MANUFACTURER;
                                } catch (final Exception ex) {
                                    logger.logError(logTag, "mMarca", ex);
                                }
                                // For two manufacturers the inactive message is replaced by one
                                // mentioning autostart. The match ignores case and surrounding
                                // spaces.
                                if (mMarca.trim().toUpperCase().contains("HUAWEI") || mMarca.trim().toUpperCase().contains("XIAOMI")) {
                                    messageDialogo = getString(R.string.txt_servicio_notificaciones_inactivo_mensaje_autostart);
                                }
                            }
                            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(OptionsActivity.this);
                            builder.setMessage(messageDialogo);
                            builder.setPositiveButton(getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            try {
                                                final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            } catch (final Exception ex) {
                                                logger.logError(logTag, "onClick-setPositiveButton", ex);
                                            }
                                        }
                                    }
                            );
                            // Copied into an effectively final local because the anonymous
                            // listener below cannot capture videoID, which is reassigned above.
                            final String finalVideoID = videoID;
                            builder.setNeutralButton(getString(R.string.txt_ver_como),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            try {
                                                support.openYoutubeVideo(finalVideoID);
                                            } catch (final Exception ex) {
                                                logger.logError(logTag, "onClick-setNeutralButton", ex);
                                            }
                                        }
                                    }
                            );
                            builder.setNegativeButton(getString(android.R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            // Canceled.
                                        }
                                    }
                            );
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.show();
                            break;
                    }
                    break;
                case R.id.linearLayoutPantOpcionesEmailSoporte:
                    {
                        // After the loop this holds the hashCode of the last signer in the array,
                        // since each pass overwrites it. It stays 0 if the package lookup throws.
                        int ultFirma = 0;
                        try {
                            // API 28 and above read signers through signingInfo with
                            // GET_SIGNING_CERTIFICATES. Older releases use the signatures field
                            // with GET_SIGNATURES.
                            if (Build.VERSION.SDK_INT >= 28) {
                                final Signature[] sigs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
                                for (final Signature sig : sigs) {
                                    ultFirma = sig.hashCode();
                                }
                            } else {
                                final Signature[] sigs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                                for (final Signature sig : sigs) {
                                    ultFirma = sig.hashCode();
                                }
                            }
                        } catch (final Exception ex) {
                            logger.logError(logTag, "onClick-onEnviarCorreo Fir", ex);
                        }

                        String version_t = "";
                        // Both flags default to "N" and become "S" only after the package lookup
                        // succeeds, so a lookup failure reports an empty version and "NN".
                        String premiumTemp = "N";
                        String premium_compr = "N";
                        try {
                            final PackageManager manager = getApplicationContext().getPackageManager();
                            final PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
                            version_t = info.versionName;
                            if (premiumActive) premiumTemp = "S";
                            if (premiumPurchased) premium_compr = "S";
                        } catch (Exception ex) {
                            logger.logError(logTag, "onClick-onEnviarCorreo PackageInfo", ex);
                        }
                        // Example: versionName "2.5", premiumActive true, premiumPurchased false
                        // and a last signer hash of 12345 give "Watch Droid2.5/", then the
                        // connected version, then "/12345SN". The two flags follow the hash with
                        // no separator.
                        final String subject = "Watch Droid" + version_t + "/" + support.getConnectedVersion() + "/" + ultFirma + premiumTemp + premium_compr;
                        support.sendEmail(new String[]{"support@appmaker.example"}, subject);
                        // The same subject string is also logged as selected content under
                        // "Sopor".
                        support.logContentSelected("Sopor", subject);
                    }
                    break;
                case R.id.imageViewPantOpcionesBotonVolver:
                    synchronized (OptionsActivity.this) {
                        finish();
                    }
                    break;
            }
        } catch (Exception ex) {
            logger.logError(logTag, "onClick", ex);
        }
    }

    /**
     * Builds the logger and helper, inflates the layout, registers the status receiver, fills in
     * the version and theme labels, reads premium state, loads the banner and starts the billing
     * connection. The options stage and the billing stage each have their own catch, so a failure
     * in one is logged without skipping the next. A failure earlier in the outer block skips
     * everything after it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //High priority object:
        try {
            // If either helper cannot be built, a toast shows the message and finish() is
            // requested. finish() does not return from onCreate, so the code below still runs.
            logger = new DebugLogger(getApplicationContext());
            support = new AppHelper(getApplicationContext());
        } catch (final Exception ex) {
            android.widget.Toast.makeText(getApplicationContext(), ex.getMessage(), android.widget.Toast.LENGTH_LONG).show();
            ex.printStackTrace();
            finish();
        }

        try{
            setContentView(R.layout.pant_opciones);

            // Registered here and unregistered in onDestroy. It receives the service's reply to
            // the status broadcast sent from refreshNotificationStatus.
            registerReceiver(mNotificacionesGenerales, new IntentFilter("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO_RESPUESTA"));

            final PackageManager manager = getApplicationContext().getPackageManager();
            final PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            final TextView textViewPantOpcionesVersion= findViewById(R.id.textViewPantOpcionesVersion);
            // Shows the version name and code together. For example, versionName "2.5" with
            // versionCode 41 reads "v2.5.41".
            textViewPantOpcionesVersion.setText("v" + info.versionName + "." + String.valueOf(info.versionCode));
            // A long press on the version text, or on the premium id text below, opens WDPDe.
            // Returning true consumes the press, so no ordinary click follows.
            textViewPantOpcionesVersion.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View arg0) {
                    try{
                        final Intent intent = new Intent(getApplicationContext(), WDPDe.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }catch(final Exception ex){
                        logger.logError(logTag, "onCreate-onLongClick", ex);
                    }
                    return true;
                }
            });
            final TextView textViewPantOpcionesIdPremium= findViewById(R.id.textViewPantOpcionesIdPremium);
            textViewPantOpcionesIdPremium.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View arg0) {
                    try{
                        final Intent intent = new Intent(getApplicationContext(), WDPDe.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }catch(final Exception ex){
                        logger.logError(logTag, "onCreate-onLongClick", ex);
                    }
                    return true;
                }
            });

            try{
                //Opciones:
                final OpcionesStore opcionesStoreOpt = new OpcionesStore(getApplicationContext());

                // parseBoolean is true only for "true" in any letter case, so a null or any other
                // value leaves premiumActive false. This must run before loadBannerAd, which skips
                // the ad when the flag is set.
                if(Boolean.parseBoolean(opcionesStoreOpt.getOption(62))){
                    premiumActive = true;
                }

                //AdMob Baner:
                adContainer = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantOpciones);

                //Load dynamically the banner.
                loadBannerAd();

                // The three checks are independent. A stored value other than "0", "1" or "2"
                // leaves the layout's default icon and text.
                final ImageView imageViewPantOpcionesTemaTelefono = findViewById(R.id.imageViewPantOpcionesTemaTelefono);
                final TextView textViewPantOpcionesTemaTelefono = findViewById(R.id.textViewPantOpcionesTemaTelefono);
                if(opcionesStoreOpt.getOption(230).equals("0")){
                    imageViewPantOpcionesTemaTelefono.setImageResource(R.drawable.icono_opciones_tema_automatico);
                    textViewPantOpcionesTemaTelefono.setText(getString(R.string.txt_configuracion_tema_telefono) +" - "+ getString(R.string.txt_configuracion_tema_telefono_sistema));
                }
                if(opcionesStoreOpt.getOption(230).equals("1")){
                    imageViewPantOpcionesTemaTelefono.setImageResource(R.drawable.icono_opciones_tema_dia);
                    textViewPantOpcionesTemaTelefono.setText(getString(R.string.txt_configuracion_tema_telefono) +" - "+ getString(R.string.txt_configuracion_tema_telefono_dia));
                }
                if(opcionesStoreOpt.getOption(230).equals("2")){
                    imageViewPantOpcionesTemaTelefono.setImageResource(R.drawable.icono_opciones_tema_noche);
                    textViewPantOpcionesTemaTelefono.setText(getString(R.string.txt_configuracion_tema_telefono) +" - "+ getString(R.string.txt_configuracion_tema_telefono_noche));
                }

                opcionesStoreOpt.closeDatabase();
            } catch (final Exception ex) {
                logger.logError(logTag, "onCreate CargarAds", ex);
            }

            try{
                // This activity is registered through setListener(this), so its onPurchasesUpdated() receives purchase
                // callbacks, which it ignores.
                final com.android.billingclient.api.BillingClient.Builder billingClientBuilder = com.android.billingclient.api.BillingClient.newBuilder(getApplicationContext());
                billingClientBuilder.setListener(this);
                billingClientBuilder.enablePendingPurchases();
                billingClient = billingClientBuilder.build();

                // The connection is asynchronous. The disconnect callback is empty, so a dropped
                // connection is not retried and the premium id text keeps what it last showed.
                billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                    @Override
                    public void onBillingSetupFinished(final com.android.billingclient.api.BillingResult billingResult) {
                        try{
                            // Purchases are read only when getResponseCode() is 0. Otherwise the premium id text
                            // keeps its layout default and premiumPurchased stays false.
                            if (billingResult.getResponseCode() == 0) {
                                // queryPurchases reads in-app purchases. A null list skips the
                                // loop and leaves the premium id text unchanged.
                                final List<com.android.billingclient.api.Purchase> inventory_premium = billingClient.queryPurchases("inapp").getPurchasesList();
                                if(inventory_premium!=null){
                                    for (final Purchase compras_hechas : inventory_premium) {
                                        // Only the "watch_droid_premium" product is considered.
                                        // premiumPurchased is set only when getPurchaseState() is 1; any other
                                        // getPurchaseState() shows "N/N".
                                        if(compras_hechas.getSku().trim().equals("watch_droid_premium")){
                                            // If several purchases match, the last one processed
                                            // decides the text. premiumPurchased, however, stays
                                            // true once any of them was in the purchased state.
                                            final TextView textViewTextoIDPremium = findViewById(R.id.textViewPantOpcionesIdPremium);

                                            if(compras_hechas.getPurchaseState()==1) {
                                                // With a non-empty getOrderId(), it is shown as the order
                                                // id.
                                                if(compras_hechas.getOrderId().trim().equals("")){
                                                    //No order make for promo code:
                                                    textViewTextoIDPremium.setText("Promo code: " + compras_hechas.getPurchaseTime());
                                                }else{
                                                    textViewTextoIDPremium.setText("Order Id: "+ compras_hechas.getOrderId());
                                                }
                                                premiumPurchased = true;
                                            }else{
                                                textViewTextoIDPremium.setText("Order Id: N/N");
                                            }
                                        }
                                    }
                                }
                            }
                        }catch(final Exception ex){
                            logger.logError(logTag, "onBgSetupFinished", ex);
                        }
                    }
                });
            }catch(final Exception ex){
                logger.logError(logTag, "OnCreate onVerP", ex);
            }
        }catch(final Exception ex){
            logger.logError(logTag, "onCreate", ex);
        }
    }

    /**
     * Required by the listener interface. Premium state comes only from the single query in
     * onCreate, not from purchase updates.
     */
    @Override
    public void onPurchasesUpdated(final com.android.billingclient.api.BillingResult billingResult, final List<com.android.billingclient.api.Purchase> list) {
        //Purchase event. Do nothing.
    }

    @Override
    public void onDestroy() {
        try{
            // Pairs with registerReceiver in onCreate. An exception here skips endConnection and
            // is logged; super.onDestroy runs either way.
            unregisterReceiver(mNotificacionesGenerales);

            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch(final Exception ex){
            logger.logError(logTag, "onDestroy", ex);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            refreshNotificationStatus();
            // Runs on every resume, but premiumActive is set only in onCreate, so the premium row
            // and badge reflect the value read when the activity was created.
            if(premiumActive){
                //Remove the option.
                final LinearLayout linearLayoutPantOpcionesWatchDroidPremium = findViewById(R.id.linearLayoutPantOpcionesWatchDroidPremium);
                linearLayoutPantOpcionesWatchDroidPremium.setVisibility(View.GONE);
            }else{
                final ImageView imageViewPantOpcionesLenguajeSmartwatchPremium = findViewById(R.id.imageViewPantOpcionesLenguajeSmartwatchPremium);
                imageViewPantOpcionesLenguajeSmartwatchPremium.setVisibility(View.VISIBLE);
            }
        }catch(final Exception ex){
            logger.logError(logTag, "onResume", ex);
        }
    }

    /**
     * Sets serviceState and the notification row's text from the system's list of enabled
     * listeners. For an enabled listener it also starts the one-second reply check. Because it
     * runs from onResume, coming back from the settings screen re-evaluates the state.
     */
    private void refreshNotificationStatus(){
        try{
            // Notification listener services exist from API 18 (JELLY_BEAN_MR2). On older releases
            // the whole row is hidden and serviceState keeps its last value, initially 0.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final TextView textViewDesplegableNotificaciones = findViewById(R.id.textViewPantOpcionesServicioNotificaciones);
                final TextView textViewDesplegableNotificacionesExplicacion = findViewById(R.id.textViewPantOpcionesServicioNotificacionesExplicacion);

                final ComponentName cn = new ComponentName(getApplicationContext(), WDSN.class);
                // This secure setting holds the flattened component names of the enabled
                // listeners. A substring test against WDSN's flattened name decides "enabled", and
                // a null setting counts as disabled.
                final String flat = Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners");
                if ((flat != null) && (flat.contains(cn.flattenToString()))) {
                    // Marked enabled at once. Whether the service is actually running is learned
                    // later, from its reply or from the timer.
                    serviceState = 0;
                    textViewDesplegableNotificaciones.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                    textViewDesplegableNotificaciones.setText(getString(R.string.txt_servicio_notificaciones, getString(R.string.txt_habilitado)));
                    textViewDesplegableNotificacionesExplicacion.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                    textViewDesplegableNotificacionesExplicacion.setText(R.string.txt_servicio_notificaciones_explicacion);

                    // Cancels any timer left from an earlier resume, so at most one is pending and
                    // it counts from this broadcast.
                    if (handler != null) {
                        handler.removeCallbacks(inactiveStatusUpdater);
                        handler = null;
                    }

                    handler = new Handler();
                    // Opens the one-second window for the reply. If mNotificacionesGenerales does
                    // not cancel the timer first, inactiveStatusUpdater marks the service
                    // inactive.
                    handler.postDelayed(inactiveStatusUpdater, 1000);

                    //Ask for the notifications service state:
                    final Intent intent = new Intent("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO");
                    sendBroadcast(intent);
                }else{
                    // Not in the list gives state 1, shown in the error colour, with no timer and
                    // no broadcast.
                    serviceState = 1;
                    textViewDesplegableNotificaciones.setTextColor(getResources().getColor(R.color.colorRojoError));
                    textViewDesplegableNotificaciones.setText(getString(R.string.txt_servicio_notificaciones, getString(R.string.txt_deshabilitado)));
                    textViewDesplegableNotificacionesExplicacion.setTextColor(getResources().getColor(R.color.colorRojoError));
                    textViewDesplegableNotificacionesExplicacion.setText(R.string.txt_servicio_notificaciones_deshabilitado);
                }
            }else{
                final LinearLayout linearLayoutPantOpcionesServicioNotificaciones = findViewById(R.id.linearLayoutPantOpcionesServicioNotificaciones);
                linearLayoutPantOpcionesServicioNotificaciones.setVisibility(View.GONE);
            }
        } catch(final Exception ex){
            logger.logError(logTag, "onVerificarPermisos", ex);
        }
    }

    /**
     * True from the moment an ad view is added until a load fails. It stops loadBannerAd from
     * adding a second view while one is in place.
     */
    private boolean adLoaded = false;
    private void loadBannerAd() {
        try{
            // adLoaded keeps a second call from adding another ad view to the container. Only onAdFailedToLoad()
            // resets it.
            if(!premiumActive && !adLoaded) {
                adLoaded = true;
                // The container is shown before the request is sent and hidden again only by
                // onAdFailedToLoad.
                adContainer.setVisibility(View.VISIBLE);

                // The initialization callback is empty, and the ad request below does not wait for
                // it.
                com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(final com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
                    }
                });
                final DisplayMetrics metrics = new DisplayMetrics();
                final com.google.android.gms.ads.AdView adViewLocal = new com.google.android.gms.ads.AdView(this);
                adViewLocal.setAdUnitId(getString(R.string.id_admob_banner));
                adContainer.addView(adViewLocal);
                final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

                // The adaptive banner size takes the width in dp, so the pixel width is divided by
                // density. For example, 1080 px at density 3.0 gives 360.
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                final com.google.android.gms.ads.AdSize adSize = com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (metrics.widthPixels / metrics.density));
                adViewLocal.setAdSize(adSize);
                adViewLocal.loadAd(adRequest);

                // Attached after loadAd. The only reactions are hiding the container when loading
                // fails and logging "Ads"/"BanOp" when a click takes the user out of the app.
                adViewLocal.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        //Do nothing
                    }

                    @Override
                    public void onAdFailedToLoad(final int errorCode) {
                        try {
                            // With the flag cleared, a later loadBannerAd call can add a view and
                            // try again. The container stays hidden in the meantime.
                            adLoaded = false;
                            adContainer.setVisibility(View.GONE);
                        } catch (final Exception ex) {
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        //Do nothing
                    }

                    @Override
                    public void onAdLeftApplication() {
                        try {
                            support.logContentSelected("Ads", "BanOp");
                        } catch (final Exception ex) {
                            logger.logError(logTag, "onAdLeftApplication", ex);
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        //Do nothing
                    }

                    @Override
                    public void onAdClicked() {
                        //Do nothing
                    }
                });
            }
        } catch(final Exception ex){
            logger.logError(logTag, "onVerificarPr", ex);
        }
    }

    /**
     * Receives the service's answer to the status broadcast from refreshNotificationStatus.
     * onCreate registers it for that single action.
     */
    private final BroadcastReceiver mNotificacionesGenerales = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try{
                if (intent.getAction().equals("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO_RESPUESTA")) {
                    final String parametro_1 = intent.getStringExtra("parametro_1");
                    // Only "ACTIVO_NOTIFICACIONES" is acted on. It cancels the pending inactivity
                    // timer before it fires and restores the enabled text, so serviceState does
                    // not reach 2. Any other value leaves the timer running, and the timer then
                    // marks the service inactive.
                    if(parametro_1.equals("ACTIVO_NOTIFICACIONES")){
                        serviceState = 0;
                        if (handler != null) {
                            handler.removeCallbacks(inactiveStatusUpdater);
                            handler = null;
                        }

                        final TextView textViewDesplegableNotificaciones = findViewById(R.id.textViewPantOpcionesServicioNotificaciones);
                        final TextView textViewDesplegableNotificacionesExplicacion = findViewById(R.id.textViewPantOpcionesServicioNotificacionesExplicacion);
                        textViewDesplegableNotificaciones.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                        textViewDesplegableNotificaciones.setText(getString(R.string.txt_servicio_notificaciones, getString(R.string.txt_habilitado)));
                        textViewDesplegableNotificacionesExplicacion.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                        textViewDesplegableNotificacionesExplicacion.setText(R.string.txt_servicio_notificaciones_explicacion);
                    }
                }
            } catch(final Exception ex){
                logger.logError(logTag, "mNotificacionesGenerales", ex);
            }
        }
    };
}
