/*
 * Shows a screen of notification settings for a connected watch and talks to the WDS service
 * through a pair of Messengers. onStart binds to WDS, and once connected the activity sends code
 * 169 with its own Messenger as replyTo. The service's what == 2 replies update
 * mUltimoEstadoConexion, which sets the delete-notifications icon and decides whether that row
 * opens a confirmation dialog. onCreate reads option 62 into mValidate, which picks the screen the
 * actions row opens. onStop sends code 170 and unbinds, so the service link lasts only while the
 * activity is visible.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SocialNotificationsActivity extends AppCompatActivity {

    /**
     * Created first in onCreate; every catch block in this class logs through it.
     */
    private DebugLogger oDebug;
    private String TagClase = "PantPrincipalNotificacionesSociales";
    /**
     * Set from the bindService result in onStart and again on connection; onStop unbinds only
     * while it is true and then clears it.
     */
    private boolean bIsBound;
    /**
     * Last state reported by the service, starting at 0. Until a reply arrives it differs from 51,
     * so the icon shows the _de variant and the delete row only shows a toast.
     */
    private int mUltimoEstadoConexion;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onStop checks it, and
     * the dialog's send relies on its catch.
     */
    private android.os.Messenger mServicioMessenger = null;
    /**
     * Passed as replyTo so the service's answers reach HandlerReplyMsg on the thread that created
     * the activity, where views can be touched.
     */
    private Messenger mMiMessenger = new Messenger(new SocialNotificationsActivity.HandlerReplyMsg());
    /**
     * True only when option 62 reads as true in onCreate; it routes the actions row to WDPOPA
     * instead of WDPPr.
     */
    private boolean mValidate = false;

    /**
     * Uses the application context and swallows any failure, so calls from dialogs and catch
     * blocks cannot throw again.
     */
    private void showToast(String mensaje){

        try{

            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();

        }catch (Exception e){

            //Ignore...

        }

    }

    /**
     * Chooses one of two icons for the delete row. For example, a reply carrying 51 selects
     * icono_pp_eliminar_notif_ha, and any other value selects icono_pp_eliminar_notif_de.
     */
    private void onVerificarEstadoBotones(){

        try{

            if(51 == mUltimoEstadoConexion) {

                ((ImageView)findViewById(R.id.imageViewPantPrincipalNotificacionesSocialesEliminarNotif)).setImageResource(R.mipmap.icono_pp_eliminar_notif_ha);

            }else {

                ((ImageView)findViewById(R.id.imageViewPantPrincipalNotificacionesSocialesEliminarNotif)).setImageResource(R.mipmap.icono_pp_eliminar_notif_de);

            }

        } catch (Exception e) {

            oDebug.logError(TagClase, "onVerificarEstadoBotones", e);

        }

    }

    @SuppressLint("HandlerLeak")
    private class HandlerReplyMsg extends Handler {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            try {

                // Only what == 2 is handled and other codes are ignored. Bundle.getInt returns 0
                // when the key is missing, which counts as not 51.
                if(2 == msg.what){

                    //Verifica que estado se notifica
                    Bundle oDatos = msg.getData();
                    mUltimoEstadoConexion = oDatos.getInt("mUltimoEstadoConexion");

                    onVerificarEstadoBotones();
                }

            } catch (Exception e) {

                oDebug.logError(TagClase, "HandlerReplyMsg", e);

            }

        }

    }

    //Configura la conección con el service
    private ServiceConnection mConexionService = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            try{

                // Wraps the binder so messages can be posted to the service.
                mServicioMessenger = new Messenger(service);
                // bIsBound is also set in onStart from the bindService result. onStop only unbinds
                // once it is true.
                bIsBound = true;

                // Code 169 with arg1 and arg2 set to 1, carrying replyTo, is what lets the service
                // send state updates back to this activity.
                Message msg = Message.obtain(null, 169, 1, 1);
                msg.replyTo = mMiMessenger;
                mServicioMessenger.send(msg);

            }catch (Exception e){
                oDebug.logError(TagClase, "mConnection", e);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the messenger is cleared; bIsBound stays set, so onStop still unbinds the
            // connection.
            mServicioMessenger = null;

        }

    };

    /**
     * Tries the vnd.youtube: scheme first. If startActivity throws, for example because no app
     * handles that scheme, it retries with the web watch URL. If that also fails, it only logs.
     */
    private void OpenYoutubeVideo(String idVideo) {

        try {

            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + idVideo));
            startActivity(appIntent);

        } catch (Exception ex) {

            try {

                String androidWebYouTubeLink = "http://www.youtube.com/watch?v=";
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(androidWebYouTubeLink + idVideo));
                startActivity(webIntent);

            }catch (Exception e) {

                oDebug.logError(TagClase, "onYoutubeVideo", e);
            }
        }
    }

    /**
     * Dispatches on the clicked view id. Each row builds an intent with FLAG_ACTIVITY_NEW_TASK,
     * and some rows first check the API level or the connection state. Any exception is logged,
     * not thrown.
     */
    public void onClick(View view) {

        int iApiActual = Build.VERSION.SDK_INT;

        try {

            Intent intent = null;
            Bundle parametros = null;

            switch (view.getId()) {

                case R.id.linearLayoutPantPrincipalNotificacionesNotifFiltradas:

                    // Opens the filtered-notifications list with an empty filter string, unlike
                    // the social row below, which passes a prefix.
                    intent = new Intent(getApplicationContext(), WDPOPNF.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    parametros = new Bundle();
                    parametros.putString("mTipoFiltro", "");
                    intent.putExtras(parametros);
                    startActivity(intent);

                    break;

                case R.id.linearLayoutPantPrincipalNotificacionesSocialesAcciones:

                    // The actions row opens WDPOPA when mValidate is true. Otherwise it opens
                    // WDPPr with parametro_1 set to true.
                    if(mValidate){

                        intent = new Intent(getApplicationContext(), WDPOPA.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }else{

                        intent = new Intent(getApplicationContext(), WDPPr.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        parametros = new Bundle();
                        parametros.putBoolean("parametro_1", true);
                        intent.putExtras(parametros);
                        startActivity(intent);

                    }

                    break;

                case R.id.linearLayoutPantPrincipalNotificacionesSocialesComportamiento:

                    intent = new Intent(getApplicationContext(), WDPOPN.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    break;

                case R.id.linearLayoutPantPrincipalNotificacionesSocialesSelAplic:

                    // App selection and the filter screen need API 18, and quick replies need API
                    // 20. On API 17 the message is formatted with "17" and "18", and nothing is
                    // launched.
                    if (iApiActual < 18) {

                        String mensaje = getString(R.string.txt_pant_opciones_error_version_android_habilitar_opcion, String.valueOf(iApiActual), "18");
                        showToast(mensaje);

                    } else {

                        intent = new Intent(getApplicationContext(), WDPOAS.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }

                    break;

                case R.id.linearLayoutPantPrincipalNotificacionesSocialesNotifFiltradas:

                    intent = new Intent(getApplicationContext(), WDPOPNF.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    parametros = new Bundle();
                    // The filter string is built as "500:", so WDPOPNF receives that exact text in
                    // mTipoFiltro.
                    parametros.putString("mTipoFiltro", String.valueOf(500) + ":");
                    intent.putExtras(parametros);
                    startActivity(intent);

                    break;

                case R.id.linearLayoutPantPrincipalNotificacionesSocialesFiltro:

                    //Verifica que el dispositivo sea compatible con la opcion
                    if (iApiActual < 18) {

                        String mensaje = getString(R.string.txt_pant_opciones_error_version_android_habilitar_opcion, String.valueOf(iApiActual), "18");
                        showToast(mensaje);

                    } else {

                        intent = new Intent(getApplicationContext(), WDPOASF.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }

                    break;

                case R.id.linearLayoutPantPrincipalNotificacionesSocialesRespRapidas:

                    //Verifica que el dispositivo sea compatible con la opcion
                    if (iApiActual < 20) {

                        String mensaje = getString(R.string.txt_pant_opciones_error_version_android_habilitar_opcion, String.valueOf(iApiActual), "20");
                        showToast(mensaje);

                    } else {

                        intent = new Intent(getApplicationContext(), WDPORR.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }

                    break;

                case R.id.linearLayoutPantPrincipalNotificacionesSocialesEliminarNotif:

                    // The confirmation dialog is offered only when the last reported state is 51.
                    // Any other state, including before the first reply, shows the connect-watch
                    // toast.
                    if (51 == mUltimoEstadoConexion) {

                        AlertDialog.Builder oConstructor = new AlertDialog.Builder(this);
                        oConstructor.setTitle(getString(R.string.txt_menu_opcion_limpiar_notificaciones_reloj));
                        oConstructor.setMessage(getString(R.string.txt_menu_opcion_limpiar_notificaciones_reloj_mensaje));
                        // OK sends code 509 with zero args to the service. A failed send logs the
                        // error and asks the user to connect the watch.
                        oConstructor.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                try {

                                    //Eliminar notificaciones del reloj
                                    Message mensaje = Message.obtain(null, 509, 0, 0);
                                    // If the service has disconnected, mServicioMessenger is null
                                    // and this throws. The catch keeps the dialog from
                                    // crashing.
                                    mServicioMessenger.send(mensaje);

                                }catch (Exception e){

                                    oDebug.logError(TagClase, "onClickEliminarNotif", e);
                                    showToast(getString(R.string.txt_conecte_smartwatch));

                                }

                            }

                        });

                        // Cancel does nothing beyond the default dismissal of the dialog.
                        oConstructor.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener(){

                            public void onClick(DialogInterface dialog, int which) {

                                //Ignore...

                            }

                        });

                        oConstructor.setIcon(android.R.drawable.ic_dialog_alert);
                        oConstructor.show();

                    } else {

                        String mensaje = getString(R.string.txt_conecte_smartwatch);
                        showToast(mensaje);

                    }

                    break;

                case R.id.imageViewPantPrincipalNotificacionesSocialesAccionesAyuda:

                    // The help icon always opens the same fixed video id.
                    OpenYoutubeVideo("TKsDlOfXk08");

                    break;

                // Clicks from any other view are ignored.
                default:

                    break;

            }

        } catch (Exception e) {

            oDebug.logError(TagClase, "onClick", e);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            // Created before any other setup so that later catch blocks have a logger. If the
            // constructor throws, the error text is shown as a toast.
            oDebug = new DebugLogger(getApplicationContext());

        } catch (Exception e) {

            showToast("Error al crear debug." + e.getMessage());

        }

        try {

            // The toolbar's navigation button closes the screen.
            setContentView(R.layout.pant_principal_notificaciones_sociales);
            Toolbar toolbar = findViewById(R.id.toolbarPantPrincipalNotificacionesSociales);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            //Carga el valor de la opciones
            OpcionesStore oDatos = new OpcionesStore(getApplicationContext());

            // Boolean.parseBoolean is true only for "true" in any case. A null, empty or other
            // value leaves mValidate false and keeps the default logo.
            String opcion = oDatos.getOption(62);
            if (Boolean.parseBoolean(opcion)) {

                //Cargar imagen premium
                ((ImageView)findViewById(R.id.imageViewPantPrincipalNotificacionesSociales)).setImageResource(R.drawable.logo_apk_premium_hd);
                mValidate = true;

            }

            //Cierra el almacén de opciones
            oDatos.closeDatabase();

        } catch (Exception e) {

            oDebug.logError(TagClase, "onCreate", e);

        }

    }

    @Override
    protected void onStart() {

        super.onStart();

        try{

            // Binding in onStart pairs with unbinding in onStop. BIND_AUTO_CREATE starts WDS if it
            // is not already running.
            Intent oIntent = new Intent(this, WDS.class);
            bIsBound = bindService(oIntent, mConexionService, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {

            oDebug.logError(TagClase, "onStart", e);

        }

    }

    @Override
    protected void onStop() {

        super.onStop();

        try {

            // Skips the whole teardown when the bind never succeeded.
            if (bIsBound) {

                try {

                    if (null != mServicioMessenger) {

                        // Code 170 is sent before unbinding. Its failure is ignored so that
                        // unbindService still runs.
                        Message oMsg = Message.obtain(null, 170, 0, 0);
                        mServicioMessenger.send(oMsg);

                    }

                } catch (Exception e) {

                    //Ignore...

                }

                unbindService(mConexionService);
                // Cleared so a later onStop without a new onStart will not unbind twice.
                bIsBound = false;

            }

        } catch (Exception e) {

            oDebug.logError(TagClase, "onStop", e);

        }

    }

}
