/*
 * Shows and edits the battery-log and watch-sync settings, saving each change to OpcionesStore as
 * a string under a numeric key and calling notifyOptionsChanged after each save. onCreate builds
 * the helpers, loads the layout, fills the checkboxes and two seek bars from stored options, asks
 * Google Play Billing whether the premium item is owned, may add an AdMob banner, and binds to
 * WDS. onClick then handles taps on the option rows. While isPremium is false, options reserved
 * for premium open a dialog or another screen instead of turning on. WDS reports its connection
 * state through ReplyHandler, and that state together with the delete-synced option decides
 * whether the resync button is enabled.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;

import java.util.Calendar;
import java.util.List;

@SuppressLint("UseCompatLoadingForDrawables")
public class BatteryOptionsActivity extends androidx.appcompat.app.AppCompatActivity implements com.android.billingclient.api.PurchasesUpdatedListener {
    private DebugLogger logger;
    /**
     * Passed as the tag to every logError call in this class.
     */
    private String logTag = "PantOpcionesPersNotificaciones";
    //Opciones Settings
    private OpcionesStore settings;
    //Ayuda
    private AppHelper watchSync;
    //Datos Registros
    private EventRecordStore recordRepository;
    //WDS
    private Messenger serviceMessenger = null;
    //Messenger para recibir mensajes del Service
    private Messenger replyMessenger = new Messenger(new ReplyHandler());
    //Servicio
    private boolean isBound;
    //Billing
    private com.android.billingclient.api.BillingClient billingClient;
    //Permitir ocultar todo lo de adMob
    private boolean hideAds = false;
    /**
     * Starts false and is set to true only in the billing setup callback. Nothing in this class
     * sets it back to false.
     */
    private boolean isPremium = false;
    /**
     * Guards the banner setup in onCreate so that a second AdView is not added while this flag is
     * set.
     */
    private boolean adLoading = false;
    //Variables servicio
    private int lastConnectionState = 0;

    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.imageViewPrincipalBateriaOpcionesAyuda:
                    watchSync.openYoutubeVideo("sxMNQpfjYKk");
                    break;
                case R.id.linearLayoutPantPrincipalBateriaRegistroEventosSistema:
                    CheckBox mMostrarRegistroEventosSistema = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesRegistroEventosSistema);
                    // Toggles first and then reads isChecked for the save, so the value written is
                    // the state after the tap.
                    mMostrarRegistroEventosSistema.setChecked(!mMostrarRegistroEventosSistema.isChecked());
                    settings.saveOption(1520, String.valueOf(mMostrarRegistroEventosSistema.isChecked()));
                    settings.notifyOptionsChanged();
                    break;
                case R.id.linearLayoutPantPrincipalBateriaRegistroEventosNotificaciones:
                    CheckBox mMostrarRegistroEventosNotificaciones = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesRegistroEventosNotificaciones);
                    // Turning the option off is always allowed. Turning it on needs isPremium;
                    // otherwise a non-cancelable dialog leads to the WDPAMR screen.
                    if(mMostrarRegistroEventosNotificaciones.isChecked()) {
                        mMostrarRegistroEventosNotificaciones.setChecked(false);
                        settings.saveOption(1530, String.valueOf(mMostrarRegistroEventosNotificaciones.isChecked()));
                        settings.notifyOptionsChanged();
                    } else {
                        if (isPremium) {
                            mMostrarRegistroEventosNotificaciones.setChecked(true);
                            settings.saveOption(1530, String.valueOf(mMostrarRegistroEventosNotificaciones.isChecked()));
                            settings.notifyOptionsChanged();
                        } else {
                            androidx.appcompat.app.AlertDialog.Builder mAviso = new androidx.appcompat.app.AlertDialog.Builder(this);
                            mAviso.setMessage(getString(R.string.txt_esta_opcion_se_puede_activar_recompensa));
                            mAviso.setCancelable(false);
                            mAviso.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // WDPAMR gets option key 1530 and the string "true" in the
                                        // extras mOpcionActivar and mValorOpcion.
                                        // FLAG_ACTIVITY_NEW_TASK is needed because the Intent is
                                        // started from the application context.
                                        Intent mIntent = new Intent(getApplicationContext(), WDPAMR.class);
                                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Bundle mBundle = new Bundle();
                                        mBundle.putInt("mOpcionActivar", 1530);
                                        mBundle.putString("mValorOpcion", "true");
                                        mIntent.putExtras(mBundle);
                                        startActivity(mIntent);
                                    } catch (Exception e) {
                                        logger.logError(logTag,"onClick-WDPAMR", e);
                                    }
                                }
                            });
                            mAviso.setIcon(android.R.drawable.ic_dialog_info);
                            mAviso.show();
                        }
                    }
                    break;
                case R.id.linearLayoutPantPrincipalBateriaRegistroEventosDeportePulso:
                    CheckBox mMostrarRegistroEventosDeportePulso = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesRegistroEventosDeportePulso);
                    // Same pattern as the 1530 row, applied to option 1540.
                    if(mMostrarRegistroEventosDeportePulso.isChecked()) {
                        mMostrarRegistroEventosDeportePulso.setChecked(false);
                        settings.saveOption(1540, String.valueOf(mMostrarRegistroEventosDeportePulso.isChecked()));
                        settings.notifyOptionsChanged();
                    } else {
                        if (isPremium) {
                            mMostrarRegistroEventosDeportePulso.setChecked(true);
                            settings.saveOption(1540, String.valueOf(mMostrarRegistroEventosDeportePulso.isChecked()));
                            settings.notifyOptionsChanged();
                        } else {
                            androidx.appcompat.app.AlertDialog.Builder mAviso = new androidx.appcompat.app.AlertDialog.Builder(this);
                            mAviso.setMessage(getString(R.string.txt_esta_opcion_se_puede_activar_recompensa));
                            mAviso.setCancelable(false);
                            mAviso.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent mIntent = new Intent(getApplicationContext(), WDPAMR.class);
                                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Bundle mBundle = new Bundle();
                                        mBundle.putInt("mOpcionActivar", 1540);
                                        mBundle.putString("mValorOpcion", "true");
                                        mIntent.putExtras(mBundle);
                                        startActivity(mIntent);
                                    } catch (Exception e) {
                                        logger.logError(logTag,"onClick-WDPAMR", e);
                                    }
                                }
                            });
                            mAviso.setIcon(android.R.drawable.ic_dialog_info);
                            mAviso.show();
                        }
                    }
                    break;
                case R.id.linearLayoutPantPrincipalBateriaOpcionesSincronizacionAutomatica:
                    CheckBox mActivarSincronizacionAutomatica = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesSincronizacionAutomatica);
                    mActivarSincronizacionAutomatica.setChecked(!mActivarSincronizacionAutomatica.isChecked());
                    settings.saveOption(1550, String.valueOf(mActivarSincronizacionAutomatica.isChecked()));
                    settings.notifyOptionsChanged();
                    break;
                case R.id.linearLayoutPantPrincipalBateriaOpcionesMantenimientoAutomatico:
                    CheckBox mMantenimientoAutomatico = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesMantenimientoAutomatico);
                    // Unlike the 1530 and 1540 rows, a non-premium user goes straight to WDPPr
                    // with no dialog. The box stays unchecked in that case.
                    if(mMantenimientoAutomatico.isChecked()) {
                        mMantenimientoAutomatico.setChecked(false);
                    } else {
                        if (isPremium) {
                            mMantenimientoAutomatico.setChecked(true);
                        } else {
                            Intent myIntent = new Intent(getApplicationContext(), WDPPr.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("parametro_1", false);
                            myIntent.putExtras(bundle);
                            startActivity(myIntent);
                        }
                    }
                    // Runs after every branch above, so it stores whatever state the checkbox ends
                    // in. On the non-premium path that state is false.
                    settings.saveOption(1565, String.valueOf(mMantenimientoAutomatico.isChecked()));
                    settings.notifyOptionsChanged();
                    break;
                case R.id.linearLayoutPantPrincipalBateriaOpcionesDespertarProcesadorSincronizar:
                    CheckBox mDespertarProcesadorSincronizar = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesDespertarProcesadorSincronizar);
                    mDespertarProcesadorSincronizar.setChecked(!mDespertarProcesadorSincronizar.isChecked());
                    settings.saveOption(1562, String.valueOf(mDespertarProcesadorSincronizar.isChecked()));
                    settings.notifyOptionsChanged();
                    break;
                case R.id.linearLayoutPantPrincipalBateriaRegistroVelocidad:
                    // The speed row only reacts for non-premium users. Premium users change the
                    // speed through the seek bar itself.
                    if (!isPremium) {
                        Intent myIntent = new Intent(getApplicationContext(), WDPPr.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("parametro_1", false);
                        myIntent.putExtras(bundle);
                        startActivity(myIntent);
                    }
                    break;
                case R.id.linearLayoutPantPrincipalBateriaOpcionesAvisoBateriaCompleta:
                    CheckBox mAvisoBateriaCompleta = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesAvisoBateriaCompleta);
                    // Same gating as option 1565: turning off is always allowed, and turning on
                    // without premium opens WDPPr.
                    if (mAvisoBateriaCompleta.isChecked()) {
                        mAvisoBateriaCompleta.setChecked(false);
                    } else {
                        if (isPremium) {
                            mAvisoBateriaCompleta.setChecked(true);
                        } else {
                            Intent myIntent = new Intent(getApplicationContext(), WDPPr.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("parametro_1", false);
                            myIntent.putExtras(bundle);
                            startActivity(myIntent);
                        }
                    }
                    settings.saveOption(1600, String.valueOf(mAvisoBateriaCompleta.isChecked()));
                    settings.notifyOptionsChanged();
                    break;
                case R.id.textViewPantPrincipalBateriaOpcionesEliminarRegistrosAhora:
                    // Deletes events through recordRepository, passing retention key 1570 and the
                    // event filter SQL from EventSettings. It then refreshes the total count, the
                    // database size and the deletable count, all while holding the activity's
                    // monitor.
                    synchronized (this) {
                        EventSettings Eventos = new EventSettings(getApplicationContext());
                        recordRepository.cleanOldEvents(1570, Eventos.getEventsSql());
                        actualizarDatosRegistros();
                    }
                    break;
                case R.id.linearLayoutPantPrincipalBateriaOpcionesEliminarRegistrosBateriaSincronizados:
                    CheckBox mEliminarRegistrosBateriaSincronizados = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesEliminarRegistrosBateriaSincronizados);
                    // Enabling this option first asks for confirmation in a cancelable-by-button
                    // dialog. Disabling it takes effect at once.
                    if(!mEliminarRegistrosBateriaSincronizados.isChecked()) {
                        androidx.appcompat.app.AlertDialog.Builder mAviso = new androidx.appcompat.app.AlertDialog.Builder(this);
                        mAviso.setMessage(getString(R.string.txt_eliminar_datos_smartwatch_sincronizados_mensaje));
                        mAviso.setCancelable(false);
                        mAviso.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    CheckBox mEliminarRegistrosBateriaSincronizados = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesEliminarRegistrosBateriaSincronizados);
                                    // After the confirmation the box is checked and saved as true,
                                    // and the resync button is disabled and greyed out.
                                    mEliminarRegistrosBateriaSincronizados.setChecked(true);
                                    settings.saveOption(1575, String.valueOf(mEliminarRegistrosBateriaSincronizados.isChecked()));
                                    settings.notifyOptionsChanged();
                                    Drawable mBotonColor;
                                    TextView mBoton = findViewById(R.id.textViewPantPrincipalBateriaOpcionesResincronizar);
                                    if (mEliminarRegistrosBateriaSincronizados.isChecked()) {
                                        mBoton.setEnabled(false);
                                        mBotonColor = getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado);
                                    } else {
                                        if(lastConnectionState != 51) {
                                            return;
                                        }
                                        mBoton.setEnabled(true);
                                        mBotonColor = getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul);
                                    }
                                    mBoton.setBackgroundDrawable(mBotonColor);
                                } catch (Exception e) {
                                    logger.logError(logTag,"onClick Eliminar registros", e);
                                }
                            }
                        });
                        mAviso.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        mAviso.setIcon(android.R.drawable.ic_dialog_alert);
                        mAviso.show();
                    } else {
                        // When the option is disabled, the resync button is re-enabled only if the
                        // last reported connection state is 51. Otherwise the button keeps its
                        // current look.
                        mEliminarRegistrosBateriaSincronizados.setChecked(false);
                        settings.saveOption(1575, String.valueOf(mEliminarRegistrosBateriaSincronizados.isChecked()));
                        settings.notifyOptionsChanged();
                        Drawable mBotonColor;
                        TextView mBoton = findViewById(R.id.textViewPantPrincipalBateriaOpcionesResincronizar);
                        if(lastConnectionState == 51) {
                            mBoton.setEnabled(true);
                            mBotonColor = getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul);
                            mBoton.setBackgroundDrawable(mBotonColor);
                        }
                    }
                    break;
                case R.id.textViewPantPrincipalBateriaOpcionesResincronizar:
                    // The text sent is "1150:1158". The button's enabled state is set by onCreate,
                    // by the 1575 row and by ReplyHandler.
                    watchSync.sendBluetoothMessage(String.valueOf(1150) + ":" + String.valueOf(1158));
                    break;
            }
        } catch (Exception e) {
            logger.logError(logTag,"onClick", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup runs in stages: helpers, layout, options, billing, ads and then the service bind.
        // Each stage has its own try, so a failure in one stage still lets the later stages run.
        // onClick and the seek bar listeners use the settings object created in the options stage.
        super.onCreate(savedInstanceState);
        //Clases y variables
        try {
            logger = new DebugLogger(getApplicationContext());
            watchSync = new AppHelper(getApplicationContext());
            recordRepository = new EventRecordStore(getApplicationContext());
        } catch (Exception e) {
            // logger is null here if its own constructor threw, so the stack trace is printed
            // instead.
            if(logger != null) {
                logger.logError(logTag, "onCreate", e);
            } else {
                //No hay nada mas que hacer
                e.printStackTrace();
            }
        }
        //Cargar Layout
        try {
            setContentView(R.layout.pant_principal_bateria_opciones);
            Toolbar mToolbar = findViewById(R.id.toolbarPantPrincipalBateriaOpciones);
            // The toolbar's navigation icon closes this screen.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            logger.logError(logTag,"onCreate", e);
        }
        //Cargar opciones
        try {
            settings = new OpcionesStore(getApplicationContext());
            // Boolean.parseBoolean gives false for null and for any text other than "true"
            // (ignoring case), so ads are shown unless option 62 reads true.
            hideAds = Boolean.parseBoolean(settings.getOption(62));
            //Eventos
            CheckBox mMostrarRegistroEventosSistema = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesRegistroEventosSistema);
            mMostrarRegistroEventosSistema.setChecked(Boolean.parseBoolean(settings.getOption(1520)));
            CheckBox mMostrarRegistroEventosNotificaciones = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesRegistroEventosNotificaciones);
            mMostrarRegistroEventosNotificaciones.setChecked(Boolean.parseBoolean(settings.getOption(1530)));
            CheckBox mMostrarRegistroEventosDeportePulso = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesRegistroEventosDeportePulso);
            mMostrarRegistroEventosDeportePulso.setChecked(Boolean.parseBoolean(settings.getOption(1540)));
            CheckBox mAvisoBateriaCompleta = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesAvisoBateriaCompleta);
            mAvisoBateriaCompleta.setChecked(Boolean.parseBoolean(settings.getOption(1600)));
            //Sincronizacion
            CheckBox mActivarSincronizacionAutomatica = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesSincronizacionAutomatica);
            mActivarSincronizacionAutomatica.setChecked(Boolean.parseBoolean(settings.getOption(1550)));
            CheckBox mDespertarProcesadorSincronizar = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesDespertarProcesadorSincronizar);
            mDespertarProcesadorSincronizar.setChecked(Boolean.parseBoolean(settings.getOption(1562)));
            SeekBar mVelocidadSincronizacion = findViewById(R.id.seekBarPantPrincipalBateriaOpcionesVelocidadSincronizacion);
            // Positions 0..95 map to stored values 5..100 through progress = stored - 5. For
            // example, stored 30 gives progress 25, which is labelled 60 records per pass. If
            // option 1560 is missing or not numeric, Integer.parseInt throws and the rest of this
            // block is skipped into the catch at the end.
            mVelocidadSincronizacion.setMax(95);
            mVelocidadSincronizacion.setProgress(Integer.parseInt(settings.getOption(1560)) - 5);
            actualizarTextoDescVelocidad(mVelocidadSincronizacion.getProgress());
            // isPremium still holds its initial false here, because the billing query further down
            // has not run yet, so this touch listener is installed. Its handler checks isPremium
            // again on each touch.
            if (!isPremium) {
                mVelocidadSincronizacion.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            SeekBar mVelocidadSincronizacion = findViewById(R.id.seekBarPantPrincipalBateriaOpcionesVelocidadSincronizacion);
                            // On ACTION_DOWN for a non-premium user, the bar snaps to 0 and WDPPr
                            // opens. Returning false still lets the SeekBar process the touch
                            // itself.
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN:
                                    if (!isPremium) {
                                        mVelocidadSincronizacion.setProgress(0);
                                        final Intent myIntent = new Intent(getApplicationContext(), WDPPr.class);
                                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("parametro_1", false);
                                        myIntent.putExtras(bundle);
                                        startActivity(myIntent);
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            logger.logError(logTag, "mSeekBar-onTouch", e);
                        }
                        return false;
                    }
                });
            }
            mVelocidadSincronizacion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        // For a non-premium user, any movement is forced back to 0. The nested
                        // callback that setProgress(0) causes sees the same value, so SeekBar
                        // reports no further change and the loop ends.
                        if (!isPremium) {
                            seekBar.setProgress(0);
                        } else {
                            actualizarTextoDescVelocidad(seekBar.getProgress());
                        }
                    } catch (Exception e) {
                        logger.logError(logTag,"onProgressChanged", e);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        if (!isPremium) {
                            seekBar.setProgress(0);
                        } else {
                            actualizarTextoDescVelocidad(seekBar.getProgress());
                            // Saves progress + 5, the inverse of the load above, and only when the
                            // finger is lifted. Dragging alone only updates the label.
                            settings.saveOption(1560, String.valueOf(seekBar.getProgress() + 5));
                            settings.notifyOptionsChanged();
                        }
                    } catch (Exception e) {
                        logger.logError(logTag,"onStopTrackingTouch", e);
                    }
                }
            });
            CheckBox mMantenimientoAutomatico = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesMantenimientoAutomatico);
            mMantenimientoAutomatico.setChecked(Boolean.parseBoolean(settings.getOption(1565)));
            SeekBar mTiempoConservarDatosBateria = findViewById(R.id.seekBarPantPrincipalBateriaOpcionesTiempoConservarDatosBateria);
            // Four positions, 0..3, are stored directly under option 1570 with no offset.
            // actualizarCantidadRegistros turns them into a cut-off date.
            mTiempoConservarDatosBateria.setMax(3);
            mTiempoConservarDatosBateria.setProgress(Integer.parseInt(settings.getOption(1570)));
            mTiempoConservarDatosBateria.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        // While dragging, this only previews how many records would be deleted;
                        // nothing is saved until onStopTrackingTouch.
                        actualizarCantidadRegistros(seekBar.getProgress());
                    } catch (Exception e) {
                        logger.logError(logTag, "onProgressChanged", e);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        settings.saveOption(1570, String.valueOf(seekBar.getProgress()));
                        settings.notifyOptionsChanged();
                        actualizarCantidadRegistros(seekBar.getProgress());
                    } catch (Exception e) {
                        logger.logError(logTag, "onStopTrackingTouch", e);
                    }
                }
            });
            // actualizarDatosRegistros reads option 1570 from settings again, so the deletable
            // count reflects the stored retention.
            actualizarDatosRegistros();
            CheckBox mEliminarRegistrosBateriaSincronizados = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesEliminarRegistrosBateriaSincronizados);
            mEliminarRegistrosBateriaSincronizados.setChecked(Boolean.parseBoolean(settings.getOption(1575)));
            Drawable mBotonColor;
            TextView mBoton = findViewById(R.id.textViewPantPrincipalBateriaOpcionesResincronizar);
            // At this point the button state depends only on the checkbox, because
            // lastConnectionState is still 0. ReplyHandler corrects it once the service reports.
            if(mEliminarRegistrosBateriaSincronizados.isChecked()) {
                mBoton.setEnabled(false);
                mBotonColor = getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado);
            } else {
                mBoton.setEnabled(true);
                mBotonColor = getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul);
            }
            mBoton.setBackgroundDrawable(mBotonColor);
        } catch (Exception e) {
            logger.logError(logTag,"onCreate Opciones", e);
        }
        //BillingClient
        try {
            // Builds the billing client with this activity as its PurchasesUpdatedListener and
            // then connects asynchronously. isPremium is only set inside the setup callback.
            com.android.billingclient.api.BillingClient.Builder mBuilder = com.android.billingclient.api.BillingClient.newBuilder(getApplicationContext());
            mBuilder.setListener(this);
            mBuilder.enablePendingPurchases();
            billingClient = mBuilder.build();
            billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                    try {
                        // Response code 0 is BillingResponseCode.OK and purchase state 1 is
                        // PurchaseState.PURCHASED. Only a purchased item with SKU
                        // watch_droid_premium, after trimming, sets isPremium. Widgets already
                        // drawn are not refreshed; only later taps see the new value.
                        if (billingResult.getResponseCode() == 0) {
                            // queryPurchases reads the in-app purchases without waiting on a
                            // callback. A null list is skipped, leaving isPremium false.
                            List<Purchase> mResultadoCompras = billingClient.queryPurchases("inapp").getPurchasesList();
                            if (mResultadoCompras != null) {
                                for(Purchase item : mResultadoCompras) {
                                    if(item.getSku().trim().equals("watch_droid_premium")) {
                                        if (item.getPurchaseState() == 1) {
                                            isPremium = true;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.logError(logTag, "onBgSetupFinished", e);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        } catch (Exception e) {
            logger.logError(logTag,"OnCreate onVerP", e);
        }
        try {
            FrameLayout mAdViewPlaceHolder = findViewById(R.id.frameLayoutAdViewPantPrincipalBateriaOpciones);
            // Ads are skipped entirely when option 62 parsed as true.
            if (!hideAds) {
                try {
                    // adLoading keeps a second banner from being added, and it is cleared only in
                    // onAdFailedToLoad(int).
                    if (!adLoading) {
                        adLoading = true;
                        mAdViewPlaceHolder.setVisibility(View.VISIBLE);
                        // The completion callback is empty, and the banner is created and loaded
                        // without waiting for initialization to finish.
                        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {

                            }
                        });
                        // The banner width in dp is widthPixels / density. For example, 1080 px at
                        // density 2.625 gives 411 dp, which is passed to the anchored adaptive
                        // size.
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        final com.google.android.gms.ads.AdView mAdView = new com.google.android.gms.ads.AdView(this);
                        mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                        mAdViewPlaceHolder.addView(mAdView);
                        com.google.android.gms.ads.AdRequest mAdRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                        mAdView.setAdSize(com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (displayMetrics.widthPixels / displayMetrics.density)));
                        mAdView.loadAd(mAdRequest);
                        // The listener is attached after loadAd. Every callback except
                        // onAdFailedToLoad is empty.
                        mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdFailedToLoad(int i) {
                                try {
                                    adLoading = false;
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onAdClosed() {

                            }

                            @Override
                            public void onAdLeftApplication() {

                            }

                            @Override
                            public void onAdClicked() {

                            }

                            @Override
                            public void onAdLoaded() {

                            }

                            @Override
                            public void onAdOpened() {

                            }
                        });
                    }
                } catch (Exception e) {
                    logger.logError(logTag, "mAdView", e);
                }
            }
        } catch (Exception e) {
            logger.logError(logTag,"onCreate CargarAds", e);
        }
        //Bind servicio
        try {
            // BIND_AUTO_CREATE starts WDS if it is not running. isBound records whether
            // bindService returned true, and onServiceConnected sets it to true again when the
            // connection arrives.
            isBound = bindService(new Intent(this, WDS.class), mConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            logger.logError(logTag,"onCreate bindService", e);
        }

    }

    @Override
    protected void onDestroy() {
        // Before unbinding, message 196 is sent if the messenger still exists. Errors from that
        // send are swallowed so that unbindService still runs. The options database is closed
        // last; if settings is null, the resulting exception is logged.
        super.onDestroy();
        try {
            //Desvincular servicio
            if (isBound) {
                try {
                    if (serviceMessenger != null) {
                        Message msg = Message.obtain(null, 196, 0, 0);
                        serviceMessenger.send(msg);
                    }
                } catch (Exception e) { }
                unbindService(mConnection);
                isBound = false;
            }
            settings.closeDatabase();
        } catch (Exception e) {
            logger.logError(logTag,"onDestroy", e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // Closes the store and opens a new one, then re-reads only options 1530, 1540 and 1565
            // into their checkboxes. The other widgets keep the values they already show.
            settings.closeDatabase();
            settings = new OpcionesStore(getApplicationContext());
            CheckBox mMostrarRegistroEventosNotificaciones = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesRegistroEventosNotificaciones);
            mMostrarRegistroEventosNotificaciones.setChecked(Boolean.parseBoolean(settings.getOption(1530)));
            CheckBox mMostrarRegistroEventosDeportePulso = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesRegistroEventosDeportePulso);
            mMostrarRegistroEventosDeportePulso.setChecked(Boolean.parseBoolean(settings.getOption(1540)));
            CheckBox mMantenimientoAutomatico = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesMantenimientoAutomatico);
            mMantenimientoAutomatico.setChecked(Boolean.parseBoolean(settings.getOption(1565)));
        } catch (Exception e) {
            logger.logError(logTag,"onRestart", e);
        }
    }

    //COSAS DE DATOS BATERIA
    private void actualizarCantidadRegistros(int mProgreso) {
        // Turns the retention position into a cut-off date and counts the battery events at or
        // before it. Position 0 means 5 days ago, 1 means 10 days and 2 means 30 days; for
        // example, position 1 counts events older than now minus 10 days. Position 3 skips the
        // query and shows 0. Any other value leaves the cut-off at now, so every matching event is
        // counted.
        try {
            TextView mTextDatosEliminar = findViewById(R.id.textViewPantPrincipalBateriaOpcionesDatosEliminar);
            long totalRegistros;
            if(mProgreso == 3) {
                totalRegistros = 0;
                mTextDatosEliminar.setText(getString(R.string.txt_registros_a_eliminar, "0"));
            } else {
                Calendar mFecha = Calendar.getInstance();
                switch (mProgreso) {
                    case 2:
                        mFecha.add(Calendar.DAY_OF_MONTH, -30);
                        break;
                    case 1:
                        mFecha.add(Calendar.DAY_OF_MONTH, -10);
                        break;
                    case 0:
                        mFecha.add(Calendar.DAY_OF_MONTH, -5);
                        break;
                }
                EventSettings Eventos = new EventSettings(getApplicationContext());
                // The cut-off is epoch milliseconds, appended as " AND fecha_hora <= ..." to the
                // filter from EventSettings.getEventsSql.
                totalRegistros = recordRepository.countBatteryEvents(Eventos.getEventsSql() + " AND fecha_hora <= " + mFecha.getTime().getTime());
                mTextDatosEliminar.setText(getString(R.string.txt_registros_a_eliminar, String.valueOf(totalRegistros)));
            }
            TextView mTextEliminarRegistros = findViewById(R.id.textViewPantPrincipalBateriaOpcionesEliminarRegistrosAhora);
            Drawable mBotonColor;
            // The delete-now button is enabled only when at least one record would be deleted.
            if(totalRegistros > 0) {
                mTextEliminarRegistros.setEnabled(true);
                mBotonColor = getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul);
            } else {
                mTextEliminarRegistros.setEnabled(false);
                mBotonColor = getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado);
            }
            mTextEliminarRegistros.setBackgroundDrawable(mBotonColor);
        } catch (Exception e) {
            logger.logError(logTag,"onActualizarCantidadRegistros", e);
        }
    }

    /**
     * Shows the total number of events matching the filter and the size of the database file
     * RegEventos.LS, formatted by AppHelper. It then recomputes the deletable count from the
     * stored option 1570. It is called from onCreate and after a delete.
     */
    private void actualizarDatosRegistros() {
        try {
            TextView mTextCantidadRegistros = findViewById(R.id.textViewPantPrincipalBateriaOpcionesCantidadDeRegistros);
            EventSettings Eventos = new EventSettings(getApplicationContext());
            mTextCantidadRegistros.setText(getString(R.string.txt_datos_registrados, String.valueOf(recordRepository.countBatteryEvents(Eventos.getEventsSql()))));
            TextView mEspacioDisco = findViewById(R.id.textViewPantPrincipalBateriaOpcionesDatosEspacioDisco);
            mEspacioDisco.setText(getString(R.string.txt_tam_base_datos, watchSync.formatFileSize(getDatabasePath("RegEventos.LS").length())));
            int mOpcion = Integer.parseInt(settings.getOption(1570));
            actualizarCantidadRegistros(mOpcion);
        } catch (Exception e) {
            logger.logError(logTag, "onActualizarDatosRegistros", e);
        }
    }

    private void actualizarTextoDescVelocidad(int mVelocidad) {
        // Converts the slider position to records per pass as (position + 5) * 2, giving a range
        // of 10..200. Up to 60 is labelled low, 61..130 medium, and above 130 high. For example,
        // 25 gives 60 (low), 26 gives 62 (medium), 60 gives 130 (medium) and 61 gives 132 (high).
        int mProgreso = (mVelocidad + 5) * 2;
        try {
            TextView mVelocidadTexto = findViewById(R.id.textViewPantPrincipalBateriaOpcionesVelocidadSincronizacion);
            String mTextoFinal = getString(R.string.txt_baja) + " - " + mProgreso + " " + getString(R.string.txt_registros_por_vez);
            if (mProgreso > 60) {
                mTextoFinal = getString(R.string.txt_media) + " - " + mProgreso + " " + getString(R.string.txt_registros_por_vez);
            }
            if (mProgreso > 130) {
                mTextoFinal = getString(R.string.txt_alta) + " - " + mProgreso + " " + getString(R.string.txt_registros_por_vez);
            }
            mVelocidadTexto.setText(getString(R.string.txt_velocidad_sincronizacion, mTextoFinal));
        } catch (Exception e) {
            logger.logError(logTag,"onActualizarTextoDescVelocidad", e);
        }
    }

    //COSAS DE SERVICIO - WDS
    //Handler para recibir mensajes del WDS
    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        /**
         * Handles messages from WDS. A message with what 2 carries the connection state and sets
         * the resync button; 1159 shows a notice whose OK button does nothing beyond closing it.
         * Other codes are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 2:
                        TextView mBoton = findViewById(R.id.textViewPantPrincipalBateriaOpcionesResincronizar);
                        Drawable mBotonColor;
                        // Bundle.getInt returns 0 when mUltimoEstadoConexion is missing, which is
                        // treated like any other state that is not 51.
                        lastConnectionState = msg.getData().getInt("mUltimoEstadoConexion");
                        // The button is enabled only when the state is 51 and the delete-synced
                        // option is unchecked. Every other combination disables it.
                        if (lastConnectionState == 51) {
                            CheckBox mEliminarRegistrosBateriaSincronizados = findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesEliminarRegistrosBateriaSincronizados);
                            if (mEliminarRegistrosBateriaSincronizados.isChecked()) {
                                mBoton.setEnabled(false);
                                mBotonColor = getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado);
                            } else {
                                mBoton.setEnabled(true);
                                mBotonColor = getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul);
                            }
                        } else {
                            mBoton.setEnabled(false);
                            mBotonColor = getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado);
                        }
                        mBoton.setBackgroundDrawable(mBotonColor);
                        break;
                    case 1159:
                        // Uses BatteryOptionsActivity.this because the dialog needs the activity
                        // as its context, not the handler.
                        androidx.appcompat.app.AlertDialog.Builder mAviso = new androidx.appcompat.app.AlertDialog.Builder(BatteryOptionsActivity.this);
                        mAviso.setMessage(getString(R.string.txt_resincronizar_todos_registros_mensaje));
                        mAviso.setCancelable(false);
                        mAviso.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        mAviso.setIcon(android.R.drawable.ic_dialog_alert);
                        mAviso.show();
                        break;
                }
            } catch (Exception e) {
                logger.logError(logTag,"HandlerReplyMsg", e);
            }
        }
    }

    /**
     * On connection, the activity wraps the binder in a Messenger and registers by sending what
     * 195 with arg1 and arg2 set to 1 and replyTo set to replyMessenger. The service's replies
     * then reach ReplyHandler.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                serviceMessenger = new Messenger(service);
                isBound = true;
                //register client
                Message msg = Message.obtain(null, 195, 1, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (Exception e) {
                logger.logError(logTag,"mConnection", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the messenger so onDestroy skips message 196. isBound stays true, so
            // onDestroy still calls unbindService.
            serviceMessenger = null;
        }
    };

    /**
     * Left empty: premium status is read only from the purchase query in the billing setup
     * callback.
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> list) {
    }
}
