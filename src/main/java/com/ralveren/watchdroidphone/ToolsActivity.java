/*
 * Tools screen that reads saved options at creation, binds to the WDS service while visible, and
 * routes taps on its rows. onCreate reads options 62, 80 and 81 into the premium, anti-lost and
 * do-not-disturb flags and sets their icons. onStart binds; once connected, message 171 carries
 * replyMessenger, and ReplyHandler stores each reported connection state and refreshes the
 * watch-dependent icons. onStop sends 172 and unbinds. In onClick, camera, send-file and
 * find-watch work only when the stored state is 51. Anti-lost and do-not-disturb send non-premium
 * users to WDPPr; for premium users they persist through OpcionesStore and send broadcast action
 * 301. Music control needs API 19.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

// <editor-fold defaultstate="collapsed" desc="Pantalla de herramientas.">
public class ToolsActivity extends androidx.appcompat.app.AppCompatActivity {

    // <editor-fold defaultstate="collapsed" desc="Variables de la clase DebugLogger.">
    private DebugLogger debugLogger;
    /**
     * Passed as the first argument of every logError call in this screen.
     */
    private final String screenTag = "PantPrincipalHerramientas";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Variables del servicio WDS.">
    private boolean serviceBound;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. The sends that use
     * it sit inside try blocks that drop their exceptions.
     */
    private Messenger serviceMessenger = null;
    /**
     * Sent as replyTo with message 171 so the service's replies reach ReplyHandler.
     */
    private final Messenger replyMessenger = new Messenger(new ReplyHandler());
    /**
     * Last state reported by the service. It stays 0 until the first reply, so until then the
     * watch-dependent rows act as disconnected.
     */
    private int connectionState = 0;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Configuracion.">
    private boolean premium = false;
    /**
     * Mirrors option 80; onCreate loads it and the anti-lost row toggles it.
     */
    private boolean antiLostMode = false;
    /**
     * Mirrors option 81; onCreate loads it and the do-not-disturb row flips it.
     */
    private boolean doNotDisturb = false;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Basicos">
    // <editor-fold defaultstate="collapsed" desc="Constructor.">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Debug.
        try {
            // Created first so the catch blocks that follow can log through it.
            debugLogger = new DebugLogger(getApplicationContext());
        } catch (Exception ex) {
            onMuestroToast("Error al crear debug." + ex.getMessage());
        }
        // Creo la interface de usuario.
        try {
            // Cargo el layout para esta pantalla.
            setContentView(R.layout.pant_principal_herramientas);
            // Creo el comportamiento de la barra.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPantPrincipalHerramientas);
            // The toolbar's navigation icon simply closes this screen.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Cargo la configuraciones guardadas.
            OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
            // Ver si es premium.
            String esPremium = opcionesStore.getOption(62);
            // parseBoolean returns true only for "true" in any letter case; null or any other text
            // gives false, so a missing option means not premium.
            if (Boolean.parseBoolean(esPremium)) {
                ImageView logo = (ImageView) findViewById(R.id.imageViewPantPrincipalHerramientasLogo);
                logo.setImageResource(R.drawable.logo_apk_premium_hd);
                premium = true;
            }
            // Funcion anti-lost.
            String valorguardado = opcionesStore.getOption(80);
            // Same parsing rule. The "_ha" icon shows the option on and "_de" shows it off.
            antiLostMode = Boolean.parseBoolean(valorguardado);
            ImageView imageViewOpcion = (ImageView) findViewById(R.id.imageViewPantPrincipalHerramientasAntiolvido);
            if (antiLostMode) {
                imageViewOpcion.setImageResource(R.mipmap.icono_pp_antiolvido_ha);
            } else {
                imageViewOpcion.setImageResource(R.mipmap.icono_pp_antiolvido_de);
            }
            // No molestar al conectarse.
            valorguardado = opcionesStore.getOption(81);
            // Loaded the same way as option 80, with the matching on or off icon.
            doNotDisturb = Boolean.parseBoolean(valorguardado);
            imageViewOpcion = (ImageView) findViewById(R.id.imageViewPantPrincipalHerramientasNoMolestarAlConectar);
            if (doNotDisturb) {
                imageViewOpcion.setImageResource(R.mipmap.icono_activar_no_molestar_ha);
            } else {
                imageViewOpcion.setImageResource(R.mipmap.icono_activar_no_molestar_de);
            }
            // Deshabilito la opcion si no es version correcta del sistema.
            if (android.os.Build.VERSION.SDK_INT < 23) {
                // Hidden below API 23, matching the onClick check that ignores taps on this row on
                // older versions.
                LinearLayout linearLayout = findViewById(R.id.linearLayoutPantPrincipalHerramientasNoMolestarAlConectar);
                linearLayout.setVisibility(View.GONE);
            }
            // Libero la clase.
            opcionesStore.closeDatabase();
        } catch (Exception ex) {
            // Any failure while building the screen is only logged, which can leave the screen
            // partly set up.
            debugLogger.logError(screenTag, "onCreate", ex);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Inicio.">
    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Me conecto con el servicio.
            Intent intent = new Intent(this, WDS.class);
            // Runs each time the screen becomes visible. BIND_AUTO_CREATE starts the service if
            // needed. The returned flag records whether the bind was accepted, so onStop unbinds
            // only then.
            serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } catch (Exception ex) {
            debugLogger.logError(screenTag, "onStart", ex);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Fin.">
    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Me desconecto del servicio.
            if (serviceBound) {
                try {
                    if (null != serviceMessenger) {
                        Message msg = Message.obtain(null, 172, 0, 0);
                        serviceMessenger.send(msg);
                    }
                } catch (Exception ex) {
                }
                unbindService(serviceConnection);
                // Cleared so a second onStop without a new bind does not unbind twice.
                serviceBound = false;
            }
        } catch (Exception ex) {
            debugLogger.logError(screenTag, "onStop", ex);
        }
    }
    // </editor-fold>
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Funciones.">
    // <editor-fold defaultstate="collapsed" desc="onMuestroToast">
    private void onMuestroToast(String parMensaje) {
        // Exceptions are dropped silently, since this is also used when the logger could not be
        // created.
        try {
            Context context = getApplicationContext();
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, parMensaje, duration);
            toast.show();
        } catch (Exception ex) {
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onVerificarEstadoBotones">
    // Pre: ---
    // Post: Cambio los botones dependiendo del estado.
    private void onVerificarEstadoBotones() {
        // Sets the camera, send-file and find-watch icons to their "_ha" variants when the state
        // is 51 and to "_de" for any other value. ReplyHandler calls it after every state update.
        try {
            if(51 == connectionState) {
                ImageView imageView = (ImageView) findViewById(R.id.imageViewPantPrincipalHerramientasCamara);
                imageView.setImageResource(R.mipmap.icono_pp_camara_ha);
                imageView = (ImageView) findViewById(R.id.imageViewPantPrincipalHerramientasEnviarArchivo);
                imageView.setImageResource(R.mipmap.icono_pp_enviar_archivo_ha);
                imageView = (ImageView) findViewById(R.id.imageViewPantPrincipalHerramientasBuscarReloj);
                imageView.setImageResource(R.mipmap.icono_pp_encuentra_reloj_ha);
            } else {
                ImageView imageView = (ImageView) findViewById(R.id.imageViewPantPrincipalHerramientasCamara);
                imageView.setImageResource(R.mipmap.icono_pp_camara_de);
                imageView = (ImageView) findViewById(R.id.imageViewPantPrincipalHerramientasEnviarArchivo);
                imageView.setImageResource(R.mipmap.icono_pp_enviar_archivo_de);
                imageView = (ImageView) findViewById(R.id.imageViewPantPrincipalHerramientasBuscarReloj);
                imageView.setImageResource(R.mipmap.icono_pp_encuentra_reloj_de);
            }
        } catch ( Exception ex ) {
            debugLogger.logError(screenTag, "onVerificarEstadoBotones", ex);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onVerificarPermisoBarraNotificaciones">
    // Pre: ---
    // Post: Verifica si esta habilitado el reconocimiento de notificaciones.
    private boolean onVerificarPermisosBarraNotificaciones() {
        // Starts false and stays false below API 18, where the secure setting is not checked at
        // all.
        boolean resultado = false;
        try {
            // This secure setting holds the enabled listener components as flattened names; it can
            // be null when none are enabled, hence the null checks. A plain substring match on the
            // WDSCM name or the WDSN name is enough for true.
            String notificationListeners = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), "enabled_notification_listeners");
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                ComponentName cn = new ComponentName(this.getApplicationContext(), WDSCM.class);
                if (notificationListeners != null && notificationListeners.contains(cn.flattenToString())) {
                    resultado = true;
                }
                // Alcanza con que alguno de los dos servicios este habilitado.
                if (!resultado) {
                    cn = new ComponentName(this.getApplicationContext(), WDSN.class);
                    if (notificationListeners != null && notificationListeners.contains(cn.flattenToString())) {
                        resultado = true;
                    }
                }
            }
        } catch ( Exception ex ) {
            debugLogger.logError(screenTag, "onVerificarPermisosBarraNotificaciones", ex);
        }
        return resultado;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onVerificarPermisosEjecutarActivityDesdeServicio">
    // Pre: ---
    // Post: Verifica si tiene permiso para sobrecargar la vista. Necesario para Anti-Olvidado.
    private boolean onVerificarPermisosEjecutarActivityDesdeServicio() {
        // Starts true, so below Android Q this returns true without any prompt.
        boolean resultado = true;
        try {
            // Android 10 o superior.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Without overlay permission it returns false at once after opening an explanation
                // dialog; it does not wait for the user's choice, so the row must be tapped again
                // after the permission is granted.
                if (!Settings.canDrawOverlays(this)) {
                    resultado = false;
                    // Aviso que vamos a pedir el permiso.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.txt_permisos_ejec_acti_service_explicacion));
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Opens the overlay settings page for this package only,
                                // identified by the "package:" URI.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(intent, 2308);
                            } catch (Exception ex) {
                                debugLogger.logError(screenTag, "onClick-onVerificarPermisosEjecutarActivityDesdeServicio", ex);
                            }
                        }
                    });
                    // Cancel only closes the dialog and leaves the permission unchanged.
                    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.show();
                }
            }
        } catch ( Exception ex ) {
            debugLogger.logError(screenTag, "onVerificarPermisosEjecutarActivityDesdeServicio", ex);
        }
        return resultado;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onVerVideoYoutube">
    // Pre: ---
    // Post: Abre el video en Youtube.
    private void onVerVideoYoutube(String parIdVideo) {
        // Tries the YouTube app scheme first. If no app handles it, startActivity throws and the
        // catch retries with the web watch URL; only a failure of that second attempt is logged.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("vnd.youtube:" + parIdVideo)));
        } catch (Exception ex) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + parIdVideo)));
            } catch (Exception exin) {
                debugLogger.logError(screenTag, "onYoutubeVideo", exin);
            }
        }
    }
    // </editor-fold>
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Eventos.">
    public void onClick(View v) {
        // Dispatches on the tapped view's id. Cases that act in place return; cases that open a
        // screen break with intent set, and the shared startActivity after the switch launches it.
        // The default returns so an unknown id never reaches that call.
        Intent intent;
        androidx.appcompat.app.AlertDialog.Builder builder;
        final int SDK_INT = android.os.Build.VERSION.SDK_INT;
        try {
            switch (v.getId()) {
                // <editor-fold defaultstate="collapsed" desc="Video de ayuda">
                case R.id.imageViewPantPrincipalHerramientasControlMusicaAyuda:
                    // A fixed video id handed to onVerVideoYoutube.
                    onVerVideoYoutube("sLp-aidD8J8");
                    return;
                // </editor-fold>
                // <editor-fold defaultstate="collapsed" desc="Cambiar a la pantalla de buscar reloj.">
                case R.id.linearLayoutPantPrincipalHerramientasBuscarReloj: {
                    // Verifico el estado del reloj.
                    if(51 == connectionState) {
                        // Only with state 51: after OK, message 700 goes to the service with
                        // parametro_1=701 in its bundle. Any other state shows the
                        // connect-smartwatch toast instead.
                        builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.txt_explicacion_encuentra_reloj));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Message msg = null;
                                try {
                                    msg = Message.obtain(null, 700, 0, 0);
                                    Bundle datos = new Bundle();
                                    datos.putInt("parametro_1", 701);
                                    msg.setData(datos);
                                } catch (Exception ex) {
                                    debugLogger.logError(screenTag, "onClick BuscarReloj", ex);
                                    return;
                                }
                                try {
                                    // If the service is not connected, serviceMessenger is null
                                    // here and the resulting exception is swallowed, so nothing
                                    // reaches the watch.
                                    serviceMessenger.send(msg);
                                } catch (Exception ex) {
                                }
                            }
                        });
                        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.show();
                    } else {
                        String mensajeDevolver = getString(R.string.txt_conecte_smartwatch);
                        onMuestroToast(mensajeDevolver);
                    }
                } return;
                // </editor-fold>

                // <editor-fold defaultstate="collapsed" desc="Cambiar a la pantalla de camara.">
                case R.id.linearLayoutPantPrincipalHerramientasCamara: {
                    // Verifico el estado del reloj.
                    if(51 == connectionState) {
                        // Opened directly instead of through the shared startActivity. This screen
                        // then finishes, so Back does not return here.
                        intent = new Intent(getApplicationContext(), WDPC.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        String mensajeDevolver = getString(R.string.txt_conecte_smartwatch);
                        onMuestroToast(mensajeDevolver);
                    }
                } return;
                // </editor-fold>

                // <editor-fold defaultstate="collapsed" desc="Cambiar a la pantalla de control de musica.">
                case R.id.linearLayoutPantPrincipalHerramientasControlMusica:
                    // Esta funcion no anda por debajo de Android 4.4 para ello aviso solamente.
                    if (SDK_INT >= 19) {
                        // Example: on SDK 18 the toast gets "18" and "19" as its format arguments
                        // and nothing opens. From 19 on, premium users get WDPOCM; others get
                        // WDPPr with parametro_1=true.
                        if (premium) {
                            intent = new Intent(getApplicationContext(), WDPOCM.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            intent = new Intent(getApplicationContext(), WDPPr.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Bundle b = new Bundle();
                            b.putBoolean("parametro_1", true);
                            intent.putExtras(b);
                        }
                    } else {
                        String aux = String.valueOf(SDK_INT);
                        String mensajeDevolver = getString(R.string.txt_pant_opciones_error_version_android_habilitar_opcion, aux, "19");
                        onMuestroToast(mensajeDevolver);
                        return;
                    }
                    // Falls through to the shared startActivity with the chosen intent.
                    break;
                // </editor-fold>

                // <editor-fold defaultstate="collapsed" desc="Cambiar a la pantalla de enviar archivo.">
                case R.id.linearLayoutPantPrincipalHerramientasEnviarArchivo: {
                    // Verifico el estado del reloj.
                    if(51 == connectionState) {
                        // Needs state 51 like the camera row, but the screen is started by the
                        // shared call and this activity stays open.
                        intent = new Intent(getApplicationContext(), WDPAE.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        String mensajeDevolver = getString(R.string.txt_conecte_smartwatch);
                        onMuestroToast(mensajeDevolver);
                        return;
                    }
                } break;
                // </editor-fold>

                // <editor-fold defaultstate="collapsed" desc="Anti-Olvido.">
                case R.id.linearLayoutPantPrincipalHerramientasAntiolvido: {
                    // Premium users toggle in place and return. Turning it on needs the overlay
                    // check plus an OK confirmation, while turning it off is immediate.
                    // Non-premium users get WDPPr with parametro_1=true.
                    if (premium) {
                        if (antiLostMode == false) {
                            // A false result already showed its own permission dialog, so nothing
                            // more is done here.
                            if(onVerificarPermisosEjecutarActivityDesdeServicio()) {
                                builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                                builder.setMessage(getString(R.string.txt_antiolvido_explicacion));
                                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Activo el modo Anti-olvido.
                                            antiLostMode = true;
                                            // Flag, icon and stored value change only on OK;
                                            // Cancel leaves the mode off.
                                            ImageView imageViewOpcion = (ImageView) findViewById(R.id.imageViewPantPrincipalHerramientasAntiolvido);
                                            imageViewOpcion.setImageResource(R.mipmap.icono_pp_antiolvido_ha);
                                            // Guardo la configuracion.
                                            OpcionesStore opciones = new OpcionesStore(getApplicationContext());
                                            Boolean valorgrabar = antiLostMode;
                                            // Stored as the text "true" or "false", which the
                                            // parseBoolean in onCreate reads back.
                                            opciones.saveOption(80, String.valueOf(valorgrabar));
                                            opciones.closeDatabase();
                                            // Aviso a las clases que estan activas que fue alterada la opcion.
                                            Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                                            intent.putExtra("NOTIFICACIONES_ACCION", 301);
                                            // Tells running components that options changed, using
                                            // the same broadcast as InterstitialAdActivity.
                                            sendBroadcast(intent);
                                        } catch (Exception ex) {
                                            debugLogger.logError(screenTag, "onClick-Antiolvido", ex);
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {}});
                                builder.setIcon(android.R.drawable.ic_dialog_info);
                                builder.show();
                            }
                        } else {
                            // Desactivo el modo Anti-olvido.
                            antiLostMode = false;
                            ImageView imageViewOpcion = (ImageView) findViewById(R.id.imageViewPantPrincipalHerramientasAntiolvido);
                            imageViewOpcion.setImageResource(R.mipmap.icono_pp_antiolvido_de);
                            // Guardo la configuracion.
                            OpcionesStore opciones = new OpcionesStore(getApplicationContext());
                            Boolean valorgrabar = antiLostMode;
                            opciones.saveOption(80, String.valueOf(valorgrabar));
                            opciones.closeDatabase();
                            // Aviso a las clases que estan activas que fue alterada la opcion.
                            intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                            intent.putExtra("NOTIFICACIONES_ACCION", 301);
                            sendBroadcast(intent);
                        }
                        // Returns because both toggles act in place and there is no screen to
                        // start.
                        return;
                    } else {
                        intent = new Intent(getApplicationContext(), WDPPr.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle b = new Bundle();
                        b.putBoolean("parametro_1", true);
                        intent.putExtras(b);
                    }
                } break;
                // </editor-fold>

                // <editor-fold defaultstate="collapsed" desc="No molestar.">
                case R.id.linearLayoutPantPrincipalHerramientasNoMolestarAlConectar: {
                    // Below API 23 a premium tap does nothing. Without notification listener
                    // access (WDSCM or WDSN) only the settings prompt appears and the flag is left
                    // unchanged.
                    if (premium) {
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            Boolean permitido = onVerificarPermisosBarraNotificaciones();
                            if (!permitido) {
                                builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                                builder.setMessage(getString(R.string.txt_permisos_no_molestar_explicacion));
                                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        } catch (Exception ex) {
                                            debugLogger.logError(screenTag, "onClick-Permisos-Silenciar", ex);
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {}});
                                builder.setIcon(android.R.drawable.ic_dialog_info);
                                builder.show();
                            }
                            if (permitido) {
                                // Example of turning it on: picking the second item stores "1"
                                // under option 82 and sends message 707 with arg1=1, arg2=1.
                                // Turning it off sends 707 with 0 and 0.
                                doNotDisturb = !doNotDisturb;
                                ImageView imageViewOpcion = findViewById(R.id.imageViewPantPrincipalHerramientasNoMolestarAlConectar);
                                if (doNotDisturb == true) {
                                    imageViewOpcion.setImageResource(R.mipmap.icono_activar_no_molestar_ha);
                                    String[] tipos = {
                                            getString(R.string.txt_configuracion_no_molestar_total),
                                            getString(R.string.txt_configuracion_no_molestar_alarmas),
                                            getString(R.string.txt_configuracion_no_molestar_prioritario)
                                    };
                                    builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                                    // Not cancelable and with no buttons, so a mode must be picked
                                    // to close the dialog.
                                    builder.setCancelable(false);
                                    builder.setTitle(getString(R.string.txt_configuracion_no_molestar));
                                    builder.setItems(tipos, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            try {
                                                // Guardo la opcion seleccionada.
                                                OpcionesStore opciones = new OpcionesStore(getApplicationContext());
                                                // The index 0, 1 or 2 follows the order of the tipos
                                                // array.
                                                opciones.saveOption(82, String.valueOf(item));
                                                opciones.closeDatabase();
                                                // Aviso a los servicios que alteraron las opciones.
                                                Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                                                intent.putExtra("NOTIFICACIONES_ACCION", 301);
                                                sendBroadcast(intent);
                                            } catch (Exception ex) {
                                                debugLogger.logError(screenTag, "onClick-Selecc-NoMol", ex);
                                                // If saving fails, the method returns before message
                                                // 707, so the watch is not told.
                                                return;
                                            }
                                            // Solicito al reloj que active el modo no molestar.
                                            Message msg = null;
                                            try {
                                                msg = Message.obtain(null, 707, 1, item);
                                                serviceMessenger.send(msg);
                                            } catch (Exception ex) {
                                            }
                                        }
                                    });
                                    builder.show();
                                } else {
                                    imageViewOpcion.setImageResource(R.mipmap.icono_activar_no_molestar_de);
                                    // Solicito al reloj que desactive el modo no molestar.
                                    Message msg = null;
                                    try {
                                        msg = Message.obtain(null, 707, 0, 0);
                                        serviceMessenger.send(msg);
                                    } catch (Exception ex) {
                                    }
                                }
                                // Guardo la configuracion.
                                OpcionesStore opciones = new OpcionesStore(getApplicationContext());
                                Boolean valorgrabar = doNotDisturb;
                                // Saved right away, while the mode list may still be open, so
                                // option 81 changes even before a mode is chosen.
                                opciones.saveOption(81, String.valueOf(valorgrabar));
                                opciones.closeDatabase();
                                // Aviso a las clases que estan activas que fue alterada la opcion.
                                intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                                intent.putExtra("NOTIFICACIONES_ACCION", 301);
                                sendBroadcast(intent);
                            }
                        }
                        // Returns because there is no screen to start for premium users.
                        return;
                    } else {
                        intent = new Intent(getApplicationContext(), WDPPr.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle b = new Bundle();
                        b.putBoolean("parametro_1", true);
                        intent.putExtras(b);
                    }
                } break;
                // </editor-fold>

                default:
                    // Any other id leaves without reaching startActivity with an unassigned
                    // intent.
                    return;
            }
            // Inicio la siguiente ventana.
            startActivity(intent);
        } catch (Exception ex) {
            debugLogger.logError(screenTag, "onClick", ex);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Servicio Android y control.">
    // <editor-fold defaultstate="collapsed" desc="Conexión servicio.">
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Wraps the binder in a Messenger and marks the bind. It then sends 171 with arg1=arg2=1
        // and replyTo set, so the service can report its connection state back to ReplyHandler.
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                serviceMessenger = new Messenger(service);
                serviceBound = true;
                Message msg = Message.obtain(null, 171, 1, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (Exception ex ) {
                debugLogger.logError(screenTag, "mConnection", ex);
            }
        }
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the connection is lost. Clearing the messenger keeps onStop from
            // sending on a dead connection; the binding stays until onStop unbinds it.
            serviceMessenger = null;
        }
    };
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Gestor respuesta.">
    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        /**
         * Declared without a Looper, so it uses the thread that creates the activity. It handles
         * only what==2 and ignores every other code.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try{
                // --------------
                // Estado del servicio.
                // --------------
                if (2 == msg.what) {
                    // getInt returns 0 when the key is absent, which the icons show as not
                    // connected.
                    connectionState = msg.getData().getInt("mUltimoEstadoConexion");
                    onVerificarEstadoBotones();
                }
            }catch (Exception ex){
                debugLogger.logError(screenTag, "HandlerReplyMsg", ex);
            }
        }
    }
    // </editor-fold>
    // </editor-fold>
}
// </editor-fold>
