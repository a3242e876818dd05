/*
 * Shows and edits the sync and record-maintenance options for the watch link: it loads stored
 * options into checkboxes and seek bars and writes each change back through OpcionesStore,
 * followed by notifyOptionsChanged. It also shows the record count, the database file size and how
 * many records the chosen retention period would delete. A billing query sets premiumUnlocked, and
 * each premium-only control rechecks that flag when it is used. The activity binds to the WDS
 * service through a Messenger, and ReplyHandler uses the service's replies to enable or disable
 * the resync button. onCreate must run first, because every handler depends on the helpers and
 * stores it creates.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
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
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Calendar;
import java.util.List;

@SuppressWarnings("ALL")
public class SyncOptionsActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private String logTag = "PantPrincipalDeporteOpcionesSincronizacion";
    private DebugLogger logger;
    private boolean serviceBound;
    /**
     * Holds the result of bindService. onDestroy only unregisters and unbinds when this is true.
     */
    private boolean bindRequested = false;
    /**
     * Outgoing channel to the service. It is set in onServiceConnected and cleared on disconnect,
     * so any send must check it for null first.
     */
    private Messenger serviceMessenger = null;
    /**
     * Inbound channel handed to the service as replyTo. The service's replies arrive on
     * ReplyHandler.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler());
    /**
     * Taken from option 62 in onCreate. When true, no banner is created.
     */
    private boolean adsDisabled = false;
    /**
     * Starts false and is only set to true inside the billing setup callback. It is not stored, so
     * every new instance waits for the purchase query again.
     */
    private boolean premiumUnlocked = false;
    /**
     * Stops a second banner load while one is pending. onAdFailedToLoad resets it.
     */
    private boolean adLoading = false;
    private AdView bannerView;
    private AppHelper deviceHelper;
    private OpcionesStore settings;
    private EventRecordStore eventDatabase;
    /**
     * Last connection state reported by the service in a what=2 reply. The resync button is only
     * enabled when this equals 51, so the default 0 keeps the button off until the service
     * reports.
     */
    private int connectionState = 0;


    /**
     * Bind callbacks. On connect, the binder is wrapped in a Messenger and a message is sent at
     * once whose replyTo carries replyMessenger. Without that message the service has no way to
     * send replies back to this screen.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                serviceMessenger = new Messenger(service);
                serviceBound = true;
                //Registrarse como cliente del servicio
                Message msg = Message.obtain(null, 5004, 1, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);

            } catch (Exception error) {
                logger.logError(logTag, "mConnection", error);
            }
        }

        // Only the local references are dropped here. The binding itself stays registered until
        // onDestroy calls unbindService.
        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
            serviceBound = false;

        }
    };
    private BillingClient billingClient;

    /**
     * Counts how many records fall outside the retention period picked on the retention seek bar,
     * then shows that count. The same count also enables or disables the delete-now button, so the
     * button is only active when there is something to remove. Progress values 0 to 2 choose a
     * cutoff, and 3 means nothing is counted. Any exception, such as a database error, is logged
     * and leaves the labels as they were.
     */
    private void updateDeleteCount(int progreso){
        try{
            TextView txtRegistrosEliminar=(TextView)findViewById(R.id.textViewPantPrincipalDeporteOpcionesSincronizacionDatosEliminar);
            long countRegistros=0;
            // Progress 3 skips the query. The count stays 0, so the delete button ends up
            // disabled.
            if(progreso==3){
                txtRegistrosEliminar.setText(getString(R.string.txt_registros_a_eliminar,"0"));
            }else{
                Calendar tiempoGuardarData=Calendar.getInstance();
                // Moves the cutoff back from now: 0 means 5 days, 1 means 10 and 2 means 30. A
                // value outside 0 to 2 matches no case, so the cutoff stays at the current
                // instant.
                switch(progreso){
                    case 0:
                        //5 días
                        tiempoGuardarData.add(Calendar.DATE,-5);
                        break;
                    case 1:
                        //10 días
                        tiempoGuardarData.add(Calendar.DATE,-10);
                        break;
                    case 2:
                        //30 días
                        tiempoGuardarData.add(Calendar.DATE,-30);
                        break;
                }
                AllSportEventsProperties eventFilter = new AllSportEventsProperties(getApplicationContext());
                // Appends the cutoff, as epoch milliseconds, to the shared event filter. For
                // example, progress 1 gives fecha_hora <= now minus 10 days in ms, so the query
                // counts only filtered records at or older than that instant.
                String query = eventFilter.getWhereClause()+" AND fecha_hora <= "+ tiempoGuardarData.getTime().getTime();
                countRegistros=eventDatabase.countBatteryEvents(query);
                txtRegistrosEliminar.setText(getString(R.string.txt_registros_a_eliminar,String.valueOf(countRegistros)));
            }
            //Habilitar o deshabilitar el botón Eliminar ahora
            TextView btnEliminarRegistrosAhora=(TextView)findViewById(R.id.textViewPantPrincipalDeporteOpcionesSincronizacionEliminarRegistrosAhora);
            // Enabled state and background drawable are always switched together, so the button
            // looks the way it behaves.
            if(countRegistros>0){
                btnEliminarRegistrosAhora.setEnabled(true);
                btnEliminarRegistrosAhora.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul));
            }else{
                btnEliminarRegistrosAhora.setEnabled(false);
                btnEliminarRegistrosAhora.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado));
            }
        }catch(Exception error){
            logger.logError(logTag,"onActualizarCantidadRegistros",error);
        }
    }
    /**
     * Refreshes the total record count, the database file size and the delete preview. It is
     * called at startup and again after records are deleted.
     */
    private void updateRecordStats(){
        try{
            TextView txtRegistros=(TextView)findViewById(R.id.textViewPantPrincipalDeporteOpcionesSincronizacionCantidadDeRegistros);
            AllSportEventsProperties eventFilter = new AllSportEventsProperties(getApplicationContext());
            txtRegistros.setText(getString(R.string.txt_datos_registrados,String.valueOf(eventDatabase.countBatteryEvents(eventFilter.getWhereClause()))));
            TextView txtDatosTamRegistros=(TextView)findViewById(R.id.textViewPantPrincipalDeporteOpcionesSincronizacionDatosEspacioDisco);
            // The size comes from File.length on the database path, which gives 0 if the file does
            // not exist yet.
            long tamanoBytes=getDatabasePath("RegEventos.LS").length();
            txtDatosTamRegistros.setText(getString(R.string.txt_tam_base_datos,deviceHelper.formatFileSize(tamanoBytes)));
            // The retention option must hold an integer string. A null or non-numeric value
            // throws, which is logged and skips the preview update.
            int progreso=Integer.parseInt(settings.getOption(1755));
            updateDeleteCount(progreso);
        }catch(Exception error){
            logger.logError(logTag,"onActualizarDatosRegistros",error);
        }
    }

    /**
     * Turns a speed seek bar position into the label text: a speed tier plus the number of records
     * per batch.
     */
    private void updateSpeedLabel(int progress){
        try{
            // Progress runs from 0 to 95 (max is set in onCreate), so the batch size runs from 10
            // to 200. For example, progress 30 gives (30+5)*2 = 70.
            int progreso=(progress+5)*2;
            TextView textViewDescVel=(TextView)findViewById(R.id.textViewPantPrincipalDeporteOpcionesSincronizacionVelocidadSincronizacion);
            String textoVelocidad;
            textoVelocidad=getString(R.string.txt_baja) + " - " + progreso + " " + getString(R.string.txt_registros_por_vez);
            // The checks run in order, so a larger value overrides the text. A batch size of 60 or
            // less stays low, 61 to 130 is medium and above 130 is high. For example, 70 is medium
            // and 140 is high.
            if (progreso>60)
                textoVelocidad=getString(R.string.txt_media) + " - " + progreso + " " + getString(R.string.txt_registros_por_vez);
            if (progreso>130)
                textoVelocidad=getString(R.string.txt_alta) + " - " + progreso + " " + getString(R.string.txt_registros_por_vez);
            textViewDescVel.setText(getString(R.string.txt_velocidad_sincronizacion,textoVelocidad));
        }catch(Exception error){
            logger.logError(logTag,"onActualizarTextoDescVelocidad",error);
        }
    }

    /**
     * Required by PurchasesUpdatedListener because this activity is the billing listener. New
     * purchases made while the screen is open are not acted on here, so premiumUnlocked only
     * changes from the query in onCreate.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingBaseResponse, List<Purchase> purchases) {
    }

    /**
     * Handles clicks on the option rows and buttons, choosing the action by view id. Each toggle
     * flips its checkbox, saves the new state under its option number and calls
     * notifyOptionsChanged. Any exception is logged and leaves the screen as it was.
     */
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.linearLayoutPantPrincipalDeporteRegistroVelocidad:
                    // For non-premium users, tapping this row opens WDPPr with parametro_1 set to
                    // false. Premium users get no action from this row.
                    if (!premiumUnlocked){
                        Intent principal = new Intent(getApplicationContext(), WDPPr.class);
                        principal.setFlags(268435456);
                        Bundle paquete = new Bundle();
                        paquete.putBoolean("parametro_1",false);
                        principal.putExtras(paquete);
                        startActivity(principal);
                    }
                    break;
                // The whole row acts as the checkbox. The flipped state is saved as option 1562.
                case R.id.linearLayoutPantPrincipalDeporteOpcionesSincronizacionDespertarProcesador:
                    CheckBox checkBoxEncenderPantalla = (CheckBox) findViewById(R.id.checkBoxPantPrincipalDeporteOpcionesSincronizacionDespertarProcesador);
                    checkBoxEncenderPantalla.setChecked(!checkBoxEncenderPantalla.isChecked());
                    settings.saveOption(1562, String.valueOf(checkBoxEncenderPantalla.isChecked()));
                    settings.notifyOptionsChanged();
                    break;
                // Unchecking is always allowed, but checking needs premium. Without premium the
                // WDPPr screen opens and the box stays unchecked.
                case R.id.linearLayoutPantPrincipalDeporteOpcionesSincronizacionMantenimientoAutomatico:
                    CheckBox chkBoxGuardarDatos = (CheckBox) findViewById(R.id.checkBoxPantPrincipalDeporteOpcionesSincronizacionMantenimientoAutomatico);

                    //Si está marcado
                    if (chkBoxGuardarDatos.isChecked()) {
                        chkBoxGuardarDatos.setChecked(false);
                    }else{
                        //Si no está marcado
                        if (premiumUnlocked){
                            chkBoxGuardarDatos.setChecked(true);
                        }else{
                            Intent principal = new Intent(getApplicationContext(), WDPPr.class);
                            principal.setFlags(268435456);
                            Bundle paquete = new Bundle();
                            paquete.putBoolean("parametro_1",false);
                            principal.putExtras(paquete);
                            startActivity(principal);
                        }
                    }
                    // Saves whatever state the box ended in. When a non-premium user is sent to
                    // WDPPr, false is written again.
                    settings.saveOption(1750, String.valueOf(chkBoxGuardarDatos.isChecked()));
                    settings.notifyOptionsChanged();
                    break;
                case R.id.linearLayoutPantPrincipalDeporteOpcionesSincronizacionSincronizacionAutomatica:
                    CheckBox checkBoxAutoSincronizacion = (CheckBox) findViewById(R.id.checkBoxPantPrincipalDeporteOpcionesSincronizacionSincronizacionAutomatica);
                    checkBoxAutoSincronizacion.setChecked(!checkBoxAutoSincronizacion.isChecked());
                    settings.saveOption(1550, String.valueOf(checkBoxAutoSincronizacion.isChecked()));
                    settings.notifyOptionsChanged();
                    break;
                case R.id.textViewPantPrincipalDeporteOpcionesSincronizacionResincronizar:
                    //Pedir la resincronización de los registros
                    deviceHelper.sendBluetoothMessage(String.valueOf(1150) + ":" + String.valueOf(1158));
                    break;
                case R.id.linearLayoutPantPrincipalDeporteOpcionesSincronizacionEliminarRegistrosSincronizados:
                    CheckBox checkBoxEliminarRegistrosSincronizados = (CheckBox) findViewById(R.id.checkBoxPantPrincipalDeporteOpcionesSincronizacionEliminarRegistrosSincronizados);

                    //Si está marcado
                    if (checkBoxEliminarRegistrosSincronizados.isChecked()) {
                        checkBoxEliminarRegistrosSincronizados.setChecked(false);
                        settings.saveOption(1760, String.valueOf(checkBoxEliminarRegistrosSincronizados.isChecked()));
                        settings.notifyOptionsChanged();
                        TextView btnResincronizar=(TextView)findViewById(R.id.textViewPantPrincipalDeporteOpcionesSincronizacionResincronizar);
                        if (connectionState==51) {
                            btnResincronizar.setEnabled(true);
                            btnResincronizar.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul));
                        }
                    }else{
                        // Turning the option on needs the user to confirm in a dialog that cannot
                        // be cancelled by tapping outside. The checkbox and option 1760 change
                        // only in the OK handler, so dismissing with Cancel leaves both untouched.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.txt_eliminar_datos_smartwatch_sincronizados_mensaje));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {
                                try {
                                    CheckBox checkBoxEliminarRegistrosSincronizado = (CheckBox) findViewById(R.id.checkBoxPantPrincipalDeporteOpcionesSincronizacionEliminarRegistrosSincronizados);
                                    // The checkbox is looked up again by id instead of using the
                                    // outer local. Option 1760 is then saved and resync is
                                    // disabled to match.
                                    checkBoxEliminarRegistrosSincronizado.setChecked(true);
                                    settings.saveOption(1760, String.valueOf(checkBoxEliminarRegistrosSincronizado.isChecked()));
                                    settings.notifyOptionsChanged();
                                    TextView btnResincronizar=(TextView)findViewById(R.id.textViewPantPrincipalDeporteOpcionesSincronizacionResincronizar);
                                    if (checkBoxEliminarRegistrosSincronizado.isChecked()) {
                                        btnResincronizar.setEnabled(false);
                                        btnResincronizar.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado));
                                    }else {
                                        if (connectionState==51) {
                                            btnResincronizar.setEnabled(true);
                                            btnResincronizar.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul));
                                        }
                                    }
                                }catch(Exception error){
                                    logger.logError(logTag,"onClick Eliminar registros",error);
                                }
                            }
                        });
                        // Cancel closes the dialog and leaves the option unchanged.
                        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {

                            }
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.show();
                    }
                    break;
                case R.id.textViewPantPrincipalDeporteOpcionesSincronizacionEliminarRegistrosAhora:
                    // Locks the activity while deleting so the delete and the refreshed stats run
                    // as one step. cleanOldEvents receives option number 1755, which holds the
                    // retention choice, together with the event filter. updateRecordStats then
                    // shows the new counts.
                    synchronized(this) {
                        AllSportEventsProperties eventFilter = new AllSportEventsProperties(getApplicationContext());
                        eventDatabase.cleanOldEvents(1755, eventFilter.getWhereClause());
                        updateRecordStats();
                    }
                    break;
            }
        }catch(Exception error){
            logger.logError(logTag,"onClick",error);
        }
    }

    /**
     * Builds the screen in separate try blocks: helpers, then layout, then controls from stored
     * options, then billing, then ads, then the service bind. A failure in one block is logged and
     * the later blocks still run.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logger, AppHelper and EventRecordStore are created before the layout because the stats
        // and handlers set up below use them.
        try{
            logger = new DebugLogger(getApplicationContext());
            deviceHelper=new AppHelper(getApplicationContext());
            eventDatabase=new EventRecordStore(getApplicationContext());
        }catch(Exception error){
            if(logger!=null)
                logger.logError(logTag,"onCreate",error);
            else
                error.printStackTrace();
        }
        try{
            // Back navigation in the toolbar simply finishes the activity.
            setContentView(R.layout.pant_principal_deporte_opciones_sincronizacion);
            Toolbar toolBar= (Toolbar)findViewById(R.id.toolbarPantPrincipalDeporteOpcionesSincronizacion);
            toolBar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    finish();
                }
            });
        }catch(Exception error){
            logger.logError(logTag,"onCreate",error);
        }
        try{
            settings = new OpcionesStore(getApplicationContext());
            // Boolean.parseBoolean returns false for null or any text other than "true", so a
            // missing option shows as unchecked or lets ads run.
            adsDisabled = Boolean.parseBoolean(settings.getOption(62));
            CheckBox mSincAutomatica=(CheckBox)findViewById(R.id.checkBoxPantPrincipalDeporteOpcionesSincronizacionSincronizacionAutomatica);
            mSincAutomatica.setChecked(Boolean.parseBoolean(settings.getOption(1550)));
            CheckBox mEncenderPantalla = (CheckBox) findViewById(R.id.checkBoxPantPrincipalDeporteOpcionesSincronizacionDespertarProcesador);
            mEncenderPantalla.setChecked(Boolean.parseBoolean(settings.getOption(1562)));
            SeekBar seekBarVelocidadSincronizacion = (SeekBar) findViewById(R.id.seekBarPantPrincipalDeporteOpcionesSincronizacionVelocidadSincronizacion);
            // The stored speed (option 1560) is kept 5 above the bar position. For example, a
            // stored 35 sets progress 30, and the label then reads 70 records per batch. A
            // non-numeric value throws here and skips the rest of this block.
            seekBarVelocidadSincronizacion.setMax(95);
            int velProgress = Integer.parseInt(settings.getOption(1560));
            seekBarVelocidadSincronizacion.setProgress(velProgress-5);
            updateSpeedLabel(seekBarVelocidadSincronizacion.getProgress());
            // At this point premiumUnlocked is still false, because it is only set in the billing
            // callback registered further down. So the listener is installed, and it checks the
            // flag again on every touch.
            if (!premiumUnlocked) {
                seekBarVelocidadSincronizacion.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            int action = event.getActionMasked();
                            if (action == MotionEvent.ACTION_DOWN) {
                                if (premiumUnlocked == false) {
                                    //Quitar el progreso
                                    SeekBar seekBarVelocidadSincronizacion = (SeekBar) findViewById(R.id.seekBarPantPrincipalDeporteOpcionesSincronizacionVelocidadSincronizacion);
                                    seekBarVelocidadSincronizacion.setProgress(0);

                                    Intent principal = new Intent(getApplicationContext(), WDPPr.class);
                                    principal.setFlags(268435456);
                                    Bundle paquete = new Bundle();
                                    paquete.putBoolean("parametro_1",false);
                                    principal.putExtras(paquete);
                                    startActivity(principal);

                                }
                            }
                        } catch (Exception error) {
                            logger.logError(logTag, "mSeekBar-onTouch", error);
                        }
                        // Returning false lets the SeekBar still handle the touch. Non-premium
                        // users are held at 0 by the change listener below.
                        return false;
                    }
                });
            }
            // Only premium users can move the speed bar. For others, each change snaps back to 0.
            // The new speed is saved (position + 5) only when the drag ends, not on every step.
            seekBarVelocidadSincronizacion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                    try {
                        if (premiumUnlocked==false){
                            seekBar.setProgress(0);
                        }else{
                            updateSpeedLabel(seekBar.getProgress());
                        }
                    } catch (Exception error) {
                        logger.logError(logTag, "onProgressChanged", error);
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar){
                }
                public void onStopTrackingTouch(SeekBar seekBar){
                    try{
                        if (premiumUnlocked==false){
                            seekBar.setProgress(0);
                        }else{
                            updateSpeedLabel(seekBar.getProgress());
                            settings.saveOption(1560, String.valueOf(seekBar.getProgress()+5));
                            settings.notifyOptionsChanged();
                        }
                    } catch (Exception error) {
                        logger.logError(logTag, "onStopTrackingTouch", error);
                    }
                }
            });
            CheckBox checkBoxMantAutomatico=(CheckBox)findViewById(R.id.checkBoxPantPrincipalDeporteOpcionesSincronizacionMantenimientoAutomatico);
            checkBoxMantAutomatico.setChecked(Boolean.parseBoolean(settings.getOption(1750)));
            SeekBar seekBarTiempoConservarDatos=(SeekBar)findViewById(R.id.seekBarPantPrincipalDeporteOpcionesSincronizacionTiempoConservarDatos);
            // Retention positions 0 to 3 match the cases in updateDeleteCount. The stored value
            // must parse as an int.
            seekBarTiempoConservarDatos.setMax(3);
            seekBarTiempoConservarDatos.setProgress(Integer.parseInt(settings.getOption(1755)));
            seekBarTiempoConservarDatos.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                    try{
                        updateDeleteCount(seekBar.getProgress());
                    }catch(Exception e){
                        logger.logError(logTag,"onProgressChanged",e);}
                }
                public void onStartTrackingTouch(SeekBar seekBar){
                }
                // The retention choice is saved only when the drag ends. During the drag,
                // onProgressChanged just refreshes the delete preview.
                public void onStopTrackingTouch(SeekBar seekBar){
                    try{
                        settings.saveOption(1755, String.valueOf(seekBar.getProgress()));
                        settings.notifyOptionsChanged();
                        updateDeleteCount(seekBar.getProgress());
                    }catch(Exception error){
                        logger.logError(logTag,"onStopTrackingTouch",error);
                    }
                }
            });
            // Called after the retention bar has its stored position, so the preview uses the
            // saved period.
            updateRecordStats();
            //mEliminarRegistrosSincronizados
            CheckBox mEliminarRegistrosSincronizados = (CheckBox) findViewById(R.id.checkBoxPantPrincipalDeporteOpcionesSincronizacionEliminarRegistrosSincronizados);
            mEliminarRegistrosSincronizados.setChecked(Boolean.parseBoolean(settings.getOption(1760)));
            TextView btnResincronizar=(TextView)findViewById(R.id.textViewPantPrincipalDeporteOpcionesSincronizacionResincronizar);
            // When synced records are being deleted, resync starts off disabled. Otherwise it
            // starts enabled and ReplyHandler adjusts it once the connection state arrives.
            if (mEliminarRegistrosSincronizados.isChecked()) {
                btnResincronizar.setEnabled(false);
                btnResincronizar.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado));
            }else {
                btnResincronizar.setEnabled(true);
                btnResincronizar.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul));
            }
        }catch(Exception error){
            logger.logError(logTag,"onCreate Opciones",error);
        }
        //Comprobar la compra premium
        try {
            // Connects to Play Billing to find out whether premium is owned. This activity
            // receives purchase updates, and pending purchases are enabled before build.
            BillingClient.Builder builder = BillingClient.newBuilder(getApplicationContext());
            //Conecta con Google Play Store Billing Service

            builder.setListener( this);
            builder.enablePendingPurchases();
            billingClient= builder.build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The billing client is ready. You can query purchases here.
                            Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
                            List<Purchase> purchases = result.getPurchasesList();
                            if (purchases!=null) {
                                for (Purchase purchase : purchases) {
                                    // Only a purchase with SKU "watch_droid_premium" in state
                                    // PURCHASED unlocks premium. A pending purchase leaves the
                                    // flag false.
                                    if (purchase.getSku().trim().equals("watch_droid_premium")) {
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            premiumUnlocked = true;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception error) {
                        logger.logError(logTag, "onBgSetupFinished", error);
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });

        }catch(Exception error){
            logger.logError(logTag,"OnCreate onVerP",error);
        }
        try{
            FrameLayout adViewPrincipalSalud = (FrameLayout)findViewById(R.id.frameLayoutAdViewPantPrincipalDeporteOpcionesSincronizacion);
            // The banner is built only when ads are not disabled and no load is already in
            // progress.
            if (!adsDisabled) {
                try{
                    if (!adLoading){
                        adLoading = true;
                        adViewPrincipalSalud.setVisibility(View.VISIBLE);
                        MobileAds.initialize(this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        AdView mAdView = new AdView(this);
                        bannerView = mAdView;
                        mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                        adViewPrincipalSalud.addView(mAdView);
                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        // The adaptive banner needs the screen width in dp. For example, 1080 px
                        // at density 2.75 gives 392 dp.
                        int adWidth = (int)(displayMetrics.widthPixels / displayMetrics.density);
                        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
                        mAdView.setAdSize(adSize);
                        mAdView.loadAd(adRequest);
                        mAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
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

                            // Clears adLoading when a load fails, so the guard no longer blocks a
                            // later load.
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                try{
                                    adLoading = false;
                                }catch(Exception error)
                                {}
                            }

                            @Override
                            public void onAdClicked() {
                            }
                        });
                    }
                }catch(Exception error){
                    logger.logError(logTag,"mAdView", error);
                }

            }
        }catch(Exception error){
            logger.logError(logTag,"onCreate CargarAds",error);
        }
        //Conectarse con el servicio
        try {
            // BIND_AUTO_CREATE starts WDS if needed. The connection callback then registers this
            // screen with the service.
            bindRequested = bindService(new Intent(this, WDS.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }catch(Exception error){
            logger.logError(this.logTag, "onCreate bindService",error);
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed and the reference cleared before the activity is torn down.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
        //Desconectar con el servicio
        try {
            // The 5005 notice is sent before unbinding, while the messenger is still valid. A send
            // failure is ignored so that unbinding and closing the settings store still happen.
            if (bindRequested) {
                //Decirle al servicio que este cliente se ha desconectado
                try {
                    if (serviceMessenger != null) {
                        Message msg = Message.obtain(null, 5005, 0, 0);
                        serviceMessenger.send(msg);
                    }
                }catch (Exception error){}

                //Desconectarse del servicio
                unbindService(serviceConnection);
                bindRequested = false;
                serviceBound = false;
            }
            // Closes the options store opened in onCreate or onRestart.
            settings.closeDatabase();
        } catch (Exception error) {
            logger.logError(logTag, "onDestroy", error);
        }
    }

    /**
     * Replaces the options store with a fresh one and re-reads the automatic-maintenance option,
     * so a value changed elsewhere while the screen was stopped is shown. Other controls keep
     * their current on-screen state.
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        try{
            settings.closeDatabase();
            settings = new OpcionesStore(getApplicationContext());
            CheckBox checkBoxMantAutomatico=(CheckBox)findViewById(R.id.checkBoxPantPrincipalDeporteOpcionesSincronizacionMantenimientoAutomatico);
            checkBoxMantAutomatico.setChecked(Boolean.parseBoolean(settings.getOption(1750)));
        }catch(Exception error){
            logger.logError(logTag,"onRestart", error);
        }
    }

    /**
     * Runs replies from the service on the looper of the thread that creates the activity, so
     * views can be updated directly. Unknown what codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    // Every state other than 51 disables resync. With state 51, resync is enabled
                    // only while the delete-synced option is off, matching the rule in onCreate
                    // and onClick.
                    case 2: //Estado de la conexión
                        TextView btnResincronizar=(TextView)findViewById(R.id.textViewPantPrincipalDeporteOpcionesSincronizacionResincronizar);
                        // Stored in the field so that later clicks on the delete-synced option can
                        // apply the same state-51 check.
                        connectionState =msg.getData().getInt("mUltimoEstadoConexion");
                        if (connectionState ==51) {
                            CheckBox mEliminarRegistrosSincronizados = (CheckBox) findViewById(R.id.checkBoxPantPrincipalDeporteOpcionesSincronizacionEliminarRegistrosSincronizados);
                            if (mEliminarRegistrosSincronizados.isChecked()) {
                                btnResincronizar.setEnabled(false);
                                btnResincronizar.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado));

                            }else {
                                btnResincronizar.setEnabled(true);
                                btnResincronizar.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul));
                            }

                        }else{
                            btnResincronizar.setEnabled(false);
                            btnResincronizar.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado));
                        }
                        break;
                    // Reply to the resync request sent from onClick. It shows an informational
                    // dialog whose OK button only closes it.
                    case 1159:
                        AlertDialog.Builder builder = new AlertDialog.Builder(SyncOptionsActivity.this);
                        builder.setMessage(getString(R.string.txt_resincronizar_todos_registros_mensaje));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.show();
                        break;
                }
            }catch(Exception error){
                logger.logError(logTag,"HandlerReplyMsg",error);
            }
        }
    }

}
