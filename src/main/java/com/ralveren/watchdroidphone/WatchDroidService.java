/*
 * Runs a bound, sticky Android service that keeps one Bluetooth link to the watch and relays
 * colon-separated text frames between the watch and the app's own screens and listeners. A screen
 * registers by sending one of the registration codes, and its replyTo Messenger is then stored;
 * every later response and state update goes to the stored Messengers. Broadcasts from the
 * listeners are turned into frames and written to the link, while frames read from the watch are
 * parsed by onTrama into Bundles or broadcasts. Connecting starts in conectar, finishes in
 * onConectado after message 3, and ends in onPerdida or cerrarEnlace, after which a retry may be
 * scheduled. All fields change on the main looper through handler; only enlace, envio and
 * cancelado are also read by the file-sending thread.
 */
package com.ralveren.watchdroidphone;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Servicio de comunicación con el reloj (registrado como WDS). Mantiene el enlace RFCOMM
 * (BluetoothConnectThread y luego ConnectionThread), atiende a las pantallas por un Messenger (un
 * cliente por cada par registro/baja: 111/112, 139/140, ... 5012/5013), reenvía los comandos entre
 * pantallas, escuchas de notificaciones y música, y el reloj, y guarda en RegEventos.LS los eventos
 * que el reloj sincroniza.
 *
 * Cada trama del enlace es un String "código:subcódigo:campo:...". El teléfono envía al reloj las
 * tramas que ya escriben las pantallas y escuchas (500:501:..., 1150:1161:..., 1500:1540:..., ...) y
 * además: 20:25 (pide versión y batería al conectar), 20:26, 300:301:&lt;serializeOptions()&gt;,
 * 500:509, 500:&lt;acción&gt;:&lt;B64 parametro_1&gt; (respuestas de la escucha), 600:620:&lt;play&gt;:&lt;B64
 * artista&gt;:&lt;B64 álbum&gt;:&lt;B64 título&gt;, 700:701, 700:707:&lt;on&gt;:&lt;modo&gt;, 900:901,
 * 1150:1151:&lt;B64 condición&gt;:&lt;B64 condición inicial&gt;, 1150:1154:&lt;id&gt; (fila guardada), 370:371,
 * 370:373|375:&lt;B64 ruta&gt;, y el envío de archivos 350:351:&lt;B64 destino&gt;:&lt;bytes&gt;:&lt;partes&gt;,
 * 350:353:&lt;n.º parte&gt;:&lt;B64 datos&gt; (partes de 16 KB), 350:355:&lt;partes&gt; (fin) o 350:352 (cancelado).
 *
 * Tramas del reloj (formato elegido aquí, al estilo de las anteriores; B64 = Base64 UTF-8 del texto):
 * 20:25:&lt;B64 versionName&gt;:&lt;versionCode&gt;:&lt;versión APK&gt;:&lt;API Android&gt;:&lt;sobre otras apps&gt;:&lt;B64
 * marca&gt;:&lt;B64 modelo&gt;:&lt;hora del reloj ms&gt;; 20:26:&lt;API&gt;:&lt;sobre otras apps&gt;;
 * 400:401:&lt;nivel&gt;:&lt;escala&gt;:&lt;enchufado 10-14&gt;:&lt;salud&gt;:&lt;B64 tecnología&gt;:&lt;décimas °C&gt;:&lt;mV&gt;:&lt;ms
 * por % carga&gt;:&lt;ms por % descarga&gt;; 500:501, 500:503:&lt;B64 id respuesta&gt;:&lt;B64 texto&gt;,
 * 500:510:&lt;B64 clave&gt;, 500:518|1000:1002|1100:1110:&lt;B64 id&gt;, 1100:1113 (a la escucha);
 * 600:620..623 (a la escucha de música); 700:702 (buscar el teléfono); 900:902..905 (cámara);
 * 350:356 (recibido), 350:357 (falló), 350:358:&lt;faltantes&gt;; 370:372:&lt;B64 ruta&gt;:&lt;bytes libres&gt;:&lt;B64
 * separador&gt;, 370:374:&lt;B64 listado&gt;, 370:376:&lt;B64 ruta&gt;:&lt;B64 listado&gt;;
 * 1150:1152:&lt;inicial&gt;:&lt;faltan&gt;, 1150:1153:&lt;id&gt;:&lt;fecha_hora&gt;:&lt;tipo&gt;:&lt;valor&gt;:&lt;B64 extras&gt;,
 * 1150:1156, 1150:1157, 1150:1159, 1150:1162:&lt;cantidad&gt;; 1500:510:&lt;pulso&gt;:&lt;fecha&gt;, 1500:610:&lt;pasos&gt;,
 * 1500:1510..1513|1520|1530:&lt;true/false&gt;, 1500:1542:&lt;pulso&gt;, 1500:1550,
 * 1500:1551:&lt;estado&gt;:&lt;id sesión&gt;, 1500:1557:&lt;id sesión&gt;. Cada una llega a los clientes con el
 * mismo número en what (370 lleva el subcódigo en parametro_1) y los campos bajo las claves que leen.
 */
public class WatchDroidService extends Service {

    /**
     * Prefix shared by the broadcast actions and the component class names; onDifusion strips its
     * length from the action before switching, so every registered action must start with it.
     */
    private static final String ACCION = "com.ralveren.watchdroidphone.";
    /**
     * Registration codes; each one's unregister code is the next integer (111 registers, 112
     * unregisters), which onMensaje checks with esRegistro(w - 1).
     */
    private static final int[] REGISTROS = {111, 139, 149, 151, 161, 165, 169, 171, 175, 191, 193, 195, 5000, 5002, 5004, 5006, 5010, 5012};
    /**
     * Seconds between reconnection attempts; also reported to clients as mCantSegEspera.
     */
    private static final int ESPERA_SEG = 30;
    /**
     * Bytes per file part: a 40000-byte file gives (40000 + 16383) / 16384 = 3 parts of 16384,
     * 16384 and 7232 bytes.
     */
    private static final int PARTE = 16384;
    /**
     * Template for frame 20:25: each word is a type letter plus a Bundle key, matched in order to
     * p[2]..p[8], so the watch time in p[9] is read separately in onTrama.
     */
    private static final String RELOJ = "SmVersionNameConectado ImVersionCodeConectado ImVersionAPKConectado ImVersionAndroidConectado ZmPermitidoSobreOtrasAplicacionesConectado SmMarcaDispConectado SmModeloDispConectado";
    /**
     * Template for frame 400:401: nine keys read from p[2]..p[10]; the two F entries are parsed as
     * floats.
     */
    private static final String BATERIA = "ImBateriaNivelSmartwatch ImBateriaEscalaSmartwatch ImBateriaEstadoEnchufadoSmartwatch ImBateriaEstadoSmartwatch SmBateriaTecnologiaSmartwatch ImBateriaTemperaturaSmartwatch ImBateriaVoltajeSmartwatch FmTiempoPromedioCargaPorcentualHistorico FmTiempoPromedioDescargaPorcentualHistorico";
    // Respuestas del reloj que pasan a los clientes tal cual: subcódigo -> claves (tipo + nombre)
    private static final Map<Integer, String> RESPUESTAS = new HashMap<>();
    static {
        // Alternating subcode and template; an empty template still forwards the code, with an
        // empty Bundle. Keys are subcodes only, and 500:510 never reaches this table because
        // family 500 returns earlier in onTrama.
        String[] r = {"26", "ImVersionAndroidConectado ZmPermitidoSobreOtrasAplicacionesConectado",
                "372", "Sparametro_2 Jparametro_3 SmFileSeparator", "374", "Sparametro_2", "376", "Sparametro_2 Sparametro_3",
                "510", "ImValorSensorPulso JmFechaHora", "610", "ImValorSensorPulso", "902", "", "903", "", "904", "", "905", "",
                "1152", "JmCantindadInicialEventosSinSincronizar JmCantidadFaltaSincronizar", "1159", "",
                "1162", "ImCantindadEventosSinSincronizarRangoFecha", "1510", "ZmResultadoPermisos", "1512", "ZmResultadoPermisos",
                "1511", "ZmResultadoSolicitudPermisos", "1513", "ZmResultadoSolicitudPermisos", "1520", "ZmResultadoSensorPasos",
                "1530", "ZmResultadoSensorPulso", "1542", "ImValorSensorPulso", "1550", "",
                "1551", "JmEstadoServicioTomarPulso JmIdSecion", "1557", "JmIdSecion"};
        // Steps by two, so the array must keep an even length.
        for (int i = 0; i < r.length; i += 2) {
            RESPUESTAS.put(Integer.parseInt(r[i]), r[i + 1]);
        }
    }

    private final String logTag = "WatchDroidService";
    private DebugLogger logger;
    private OpcionesStore opciones;
    /**
     * Registered clients keyed by registration code; registering again with the same code replaces
     * the earlier Messenger, and insertion order fixes the order in which responses go out.
     */
    private final Map<Integer, Messenger> clientes = new LinkedHashMap<>();
    /**
     * Whether client 149 gets state updates from enviarEstado; cleared by 180, set again by 179 or
     * by a new 149 registration.
     */
    private boolean estadoAl149 = true;

    /**
     * Runs on the main looper, so client messages and thread messages 3 to 7 are handled one at a
     * time on the same thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMensaje(msg);
        }
    };
    private final Messenger messenger = new Messenger(handler);
    /**
     * Posted by programarReconexion; conectar removes it first, so at most one retry is pending.
     */
    private final Runnable reconexion = new Runnable() {
        public void run() {
            conectar();
        }
    };

    /**
     * Non-null while a connection attempt runs; conectar refuses to start while either this or
     * enlace is set.
     */
    private BluetoothConnectThread conectando;
    /**
     * Volatile because escribir reads it from the file-sending thread.
     */
    private volatile ConnectionThread enlace;
    /**
     * encendido is cleared by code 200 and blocks conectar and retries; porQR marks an attempt
     * started by code 306; actualizacionPendiente holds code 21 until client 149 registers.
     */
    private boolean encendido = true, porQR, sincronizando, actualizacionPendiente;
    /**
     * estado starts at 50 and is 51 only while linked; estadoVersion is 0 when versions match, 1
     * when the watch's versionCode is lower, 2 when it is higher.
     */
    private int estado = 50, intentosQR, estadoVersion;
    /**
     * diferenciaTiempo is phone time minus watch time in ms, taken from frame 20:25.
     */
    private long cambioEstado = System.currentTimeMillis(), diferenciaTiempo;
    /**
     * reloj accumulates fields from 20:25 and 20:26, starting with "N/N" as version name; bateria
     * is replaced whole by each 400:401.
     */
    private Bundle reloj = new Bundle(), bateria = new Bundle();
    private volatile Thread envio;
    /**
     * Partial wake lock; mantenerDespierto keeps it held only while linked with option 311 on.
     */
    private PowerManager.WakeLock despierto;
    /**
     * Set by a 352 cancel on the main thread and polled by the sending loop.
     */
    private volatile boolean cancelado;

    private final BroadcastReceiver receptor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDifusion(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        logger = new DebugLogger(this);
        try {
            opciones = new OpcionesStore(this);
            reloj.putString("mVersionNameConectado", "N/N");
            despierto = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WDS:conexion");
            IntentFilter filtro = new IntentFilter();
            for (String a : new String[]{"FILTER_DE_ENVIO_MENSAJE_BLUETOOTH", "NOTIFICATION_LISTENER", "NOTIFICATION_LISTENER_RESPUESTA",
                    "NOTIFICATION_LISTENER_ERROR", "NOTIFICATION_LISTENER_OPCIONES", "NOTIFICATION_LISTENER_SERVICE_MUSICA_CAMBIOS_REPRODUCTOR_MUSICA"}) {
                filtro.addAction(ACCION + a);
            }
            // Android 13 and later needs an export flag; older versions restrict senders with a
            // permission instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receptor, filtro, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receptor, filtro, "com.ralveren.watchdroidphone.permission.INTERNAL_BROADCASTS", null);
            }
            armarVigilante();
            conectar();
        } catch (Exception e) {
            logger.logError(logTag, "onCreate", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(receptor);
        } catch (Exception e) {
            logger.logError(logTag, "onDestroy", e);
        }
        // Drops a pending retry and queued messages first, so nothing reconnects after the link is
        // closed.
        handler.removeCallbacksAndMessages(null);
        cerrarEnlace();
        if (despierto.isHeld()) {
            despierto.release();
        }
        super.onDestroy();
    }

    // ---- Mensajes: hilos del enlace (3-7) y clientes ----

    private void onMensaje(Message msg) {
        try {
            int w = msg.what;
            Bundle d = msg.getData();
            // On registration the client gets the current state at once as message 2.
            if (esRegistro(w)) {
                clientes.put(w, msg.replyTo);
                if (w == 149) {
                    estadoAl149 = true;
                }
                enviar(msg.replyTo, 2, estadoActual());
                // A pending watch update starts only when the progress screen (149) registers.
                if (w == 149 && actualizacionPendiente) {
                    actualizacionPendiente = false;
                    enviarArchivo(getApplicationInfo().sourceDir, "actualizacion.apk");
                }
            } else if (esRegistro(w - 1)) {
                clientes.remove(w - 1);
            } else {
                switch (w) {
                    case 3:
                        onConectado();
                        break;
                    // A loss report is ignored when no link is open, for example after
                    // cerrarEnlace already ran.
                    case 4:
                        if (enlace != null) {
                            onPerdida();
                        }
                        break;
                    // A failed attempt is ignored if it was already cleared; otherwise the QR
                    // counter grows, estado becomes 54 and a retry is scheduled.
                    case 5:
                        if (conectando != null) {
                            conectando = null;
                            if (porQR) {
                                intentosQR++;
                            }
                            cambiarEstado(54);
                            programarReconexion();
                        }
                        break;
                    case 6:
                        logger.writeLog(logTag, "toast", d.getString("toast"));
                        break;
                    case 7:
                        onTrama(d.getString("mensaje"));
                        break;
                    // 179 turns updates for 149 back on and sends the state right away; enviar
                    // skips a null Messenger when 149 is not registered.
                    case 179:
                        estadoAl149 = true;
                        enviar(clientes.get(149), 2, estadoActual());
                        break;
                    case 180:
                        estadoAl149 = false;
                        break;
                    // 200 switches connections off: no retry, link closed, estado 50.
                    case 200:
                        encendido = false;
                        handler.removeCallbacks(reconexion);
                        cerrarEnlace();
                        cambiarEstado(50);
                        break;
                    case 201:
                        encendido = true;
                        conectar();
                        break;
                    case 203:
                        conectar();
                        break;
                    case 21:
                        onActualizarReloj();
                        break;
                    case 26:
                        escribir("20:26");
                        break;
                    case 350:
                        onArchivo(d);
                        break;
                    case 370:
                        // 371 goes without a path; other subcodes append parametro_2 as the client
                        // gave it.
                        escribir(d.getInt("parametro_1") == 371 ? "370:371" : "370:" + d.getInt("parametro_1") + ":" + d.getString("parametro_2"));
                        break;
                    case 509:
                        escribir("500:509");
                        break;
                    case 700:
                        escribir("700:" + d.getInt("parametro_1"));
                        break;
                    case 707:
                        // Both values come from the message's arg fields, not from the Bundle.
                        escribir("700:707:" + msg.arg1 + ":" + msg.arg2);
                        break;
                    case 900:
                        escribir("900:" + d.getString("parametro_1"));
                        break;
                    case 1151:
                        onSincronizar(d);
                        break;
                }
            }
        } catch (Exception e) {
            logger.logError(logTag, "handleMessage " + msg.what, e);
        }
    }

    /**
     * Linear scan over the registration codes.
     */
    private static boolean esRegistro(int w) {
        for (int r : REGISTROS) {
            if (r == w) {
                return true;
            }
        }
        return false;
    }

    // ---- Enlace con el reloj ----

    private void conectar() {
        try {
            // Removing the pending retry first means a manual call replaces any scheduled one.
            handler.removeCallbacks(reconexion);
            if (!encendido || enlace != null || conectando != null) {
                return;
            }
            // Option 11 holds the watch MAC in Base64; an undecodable value becomes "" and fails
            // the address check, giving estado 55 with no retry.
            String mac = texto(opciones.getOption(11));
            BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
            if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
                cambiarEstado(55);
            } else if (adaptador == null || !adaptador.isEnabled()) {
                cambiarEstado(54);
                programarReconexion();
            } else {
                cambiarEstado(53);
                // The connect thread reports back through handler with message 3 on success or 5
                // on failure.
                conectando = new BluetoothConnectThread(handler, adaptador.getRemoteDevice(mac));
                conectando.start();
            }
        } catch (Exception e) {
            logger.logError(logTag, "conectar", e);
        }
    }

    /**
     * ConnectionThread espera la cabecera del reloj al construirse, así que se crea fuera del hilo
     * principal; el mismo hilo que la crea (y leyó la cabecera) sigue leyendo las tramas con run().
     */
    private void onConectado() {
        // The attempt is captured so the posted block can tell whether it was cancelled or
        // replaced while the header was being read.
        final BluetoothConnectThread hilo = conectando;
        if (hilo == null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // The constructor blocks until the watch header arrives, which is why this runs on
                // a new thread.
                final ConnectionThread nuevo = new ConnectionThread(hilo.mBluetoothSocket, handler);
                // State changes are posted back to the main looper; a link whose attempt is no
                // longer current is closed instead of kept.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (conectando != hilo) {
                                nuevo.closeStreams();
                                return;
                            }
                            conectando = null;
                            enlace = nuevo;
                            porQR = false;
                            intentosQR = 0;
                            cambiarEstado(51);
                            // After linking, version and battery are requested, the options are
                            // pushed, and option 81 also sends 707 with the mode in option 82.
                            escribir("20:25");
                            escribir("300:301:" + opciones.serializeOptions());
                            if (Boolean.parseBoolean(opciones.getOption(81))) {
                                escribir("700:707:1:" + opciones.getOption(82));
                            }
                        } catch (Exception e) {
                            logger.logError(logTag, "onConectado", e);
                        }
                    }
                });
                // The same worker thread then keeps reading frames until the stream ends.
                nuevo.run();
            }
        }).start();
    }

    private void onPerdida() {
        // Read before cambiarEstado(50) so the screen for 705 (option 80) opens only when a live
        // link was lost, not after a failed attempt.
        boolean estabaConectado = estado == 51;
        cerrarEnlace();
        cambiarEstado(50);
        if (estabaConectado && Boolean.parseBoolean(opciones.getOption(80))) {
            startActivity(pantalla("WDPMP").putExtra("parametro_1", 705));
        }
        programarReconexion();
    }

    /** Cierra el enlace (o el intento); una sincronización, un envío o una actualización en curso o pendiente quedan sin terminar. */
    private void cerrarEnlace() {
        // Closes the link if there is one, otherwise cancels the running attempt.
        if (enlace != null) {
            enlace.closeStreams();
        } else if (conectando != null) {
            conectando.cancel();
        }
        enlace = null;
        conectando = null;
        actualizacionPendiente = false;
        // An interrupted sync tells clients 1157 and then 1160 with the flag now false.
        if (sincronizando) {
            sincronizando = false;
            responder(1157, null);
            responder(1160, bundleSincronizando());
        }
        // Does nothing when no file is being sent.
        finEnvio(357);
    }

    private void programarReconexion() {
        // Option 14 enables automatic retries, 30 * 1000 = 30000 ms later.
        if (encendido && Boolean.parseBoolean(opciones.getOption(14))) {
            handler.postDelayed(reconexion, ESPERA_SEG * 1000L);
        }
    }

    /**
     * Returns false when there is no link or the write fails; callers use it as success.
     */
    private boolean escribir(String trama) {
        // A local copy keeps the check and the write on the same object if the field is cleared
        // meanwhile.
        ConnectionThread e = enlace;
        return e != null && e.writeObject(trama);
    }

    private void cambiarEstado(int nuevo) {
        int anterior = estado;
        estado = nuevo;
        cambioEstado = System.currentTimeMillis();
        // Vibration (option 15) and toast (option 20) fire only when crossing into or out of 51:
        // 53 to 54 gives none, 53 to 51 gives both.
        if ((nuevo == 51) != (anterior == 51)) {
            if (Boolean.parseBoolean(opciones.getOption(15))) {
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
            }
            if (Boolean.parseBoolean(opciones.getOption(20))) {
                Toast.makeText(this, getString(nuevo == 51 ? R.string.txt_estado_conectado : R.string.txt_estado_desconectado), Toast.LENGTH_SHORT).show();
            }
        }
        // Every change re-checks the wake lock and pushes the state to clients.
        mantenerDespierto();
        enviarEstado();
    }

    /** Opción 311: el teléfono no se duerme mientras está conectado al reloj. */
    private void mantenerDespierto() {
        if (estado == 51 && Boolean.parseBoolean(opciones.getOption(311))) {
            if (!despierto.isHeld()) {
                despierto.acquire();
            }
        } else if (despierto.isHeld()) {
            despierto.release();
        }
    }

    private void enviarEstado() {
        for (Map.Entry<Integer, Messenger> c : clientes.entrySet()) {
            // Every client gets the state, except 149 while its updates are off.
            if (c.getKey() != 149 || estadoAl149) {
                enviar(c.getValue(), 2, estadoActual());
            }
        }
    }

    private Bundle estadoActual() {
        // Builds the message-2 snapshot: watch info, battery fields, then the service's own
        // fields.
        Bundle b = new Bundle(reloj);
        b.putAll(bateria);
        b.putInt("mUltimoEstadoConexion", estado);
        b.putBoolean("mEstadoServicioConexiones", encendido);
        b.putLong("mUltimoCambioEstado", cambioEstado);
        b.putInt("mCantSegEspera", ESPERA_SEG);
        b.putBoolean("mBanderaConectoPorQR", porQR);
        b.putInt("mCantVecesIntentePorQR", intentosQR);
        b.putInt("mEstadoVersion", estadoVersion);
        b.putBoolean("mSincronizandoEventos", sincronizando);
        b.putLong("mDiferenciaTiempoTelefonoMenosSmartwatch", diferenciaTiempo);
        return b;
    }

    // ---- Tramas del reloj ----

    private void onTrama(String trama) {
        try {
            // The -1 limit keeps trailing empty fields, so "500:518:" gives three parts with p[2]
            // equal to "".
            String[] p = trama.split(":", -1);
            int familia = Integer.parseInt(p[0]), sub = Integer.parseInt(p[1]);
            // Notification families become a broadcast to the listener, with the subcode as
            // NOTIFICACIONES_ACCION.
            if (familia == 500 || familia == 1000 || familia == 1100) {
                Intent i = new Intent(ACCION + "NOTIFICATION_LISTENER_SERVICE").putExtra("NOTIFICACIONES_ACCION", sub).setPackage(getPackageName());
                if (sub == 503) {
                    // For 503 the reply id stays Base64 while the reply text is decoded.
                    i.putExtra("NOTIFICACIONES_ID_RESPUESTA", p[2]).putExtra("NOTIFICACIONES_TEXTO_RESPUESTA", texto(p[3]));
                } else if (sub == 510) {
                    i.putExtra("NOTIFICACIONES_ID_DESCARTAR", texto(p[2]));
                } else if (p.length > 2) {
                    // Other subcodes pass the id still encoded, when present.
                    i.putExtra("NOTIFICACIONES_ID", p[2]);
                }
                sendBroadcast(i);
                return;
            }
            if (familia == 600) {
                // Music frames forward only the subcode.
                sendBroadcast(new Intent(ACCION + "NOTIFICATION_LISTENER_SERVICE_MUSICA").putExtra("NOTIFICACIONES_ACCION", sub));
                return;
            }
            // Remaining families are told apart by subcode alone.
            switch (sub) {
                case 25:
                    reloj.putAll(leer(RELOJ, p));
                    // The watch clock sits in p[9]; phone 1000500 against watch 1000000 gives 500.
                    diferenciaTiempo = System.currentTimeMillis() - Long.parseLong(p[9]);
                    int miVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    int suVersion = reloj.getInt("mVersionCodeConectado");
                    // Watch versionCode 10 against phone 12 gives 1; 14 gives 2.
                    estadoVersion = suVersion < miVersion ? 1 : (suVersion > miVersion ? 2 : 0);
                    enviarEstado();
                    return;
                case 401:
                    bateria = leer(BATERIA, p);
                    enviarEstado();
                    return;
                case 702:
                    startActivity(pantalla("WDPMP").putExtra("parametro_1", 702));
                    return;
                case 1153:
                    // Each event is stored under the MAC from option 11, the store is closed, and
                    // the id is acknowledged with 1154.
                    EventRecordStore eventos = new EventRecordStore(this);
                    eventos.registerEvent(Long.parseLong(p[2]), texto(opciones.getOption(11)), Long.parseLong(p[3]),
                            Integer.parseInt(p[4]), Integer.parseInt(p[5]), texto(p[6]));
                    eventos.close();
                    escribir("1150:1154:" + p[2]);
                    return;
                case 1156:
                case 1157:
                    // 1156 and 1157 end a sync; clients get the code, then 1160 with the flag
                    // false.
                    sincronizando = false;
                    responder(sub, null);
                    responder(1160, bundleSincronizando());
                    return;
                case 356:
                case 357:
                case 358:
                    // Receipt, failure or missing-parts reports end the send, unless it was
                    // already ended.
                    finEnvio(sub);
                    return;
            }
            // Subcodes with no template are dropped silently.
            String claves = RESPUESTAS.get(sub);
            if (claves == null) {
                return;
            }
            Bundle b = leer(claves, p);
            if (sub == 26) {
                // 26 also updates reloj, so later snapshots include the API level and the overlay
                // flag.
                reloj.putAll(b);
            }
            if (familia == 370) {
                b.putInt("parametro_1", sub);
            }
            // The 370 family goes out as what 370 with the subcode in parametro_1; all others use
            // the subcode as what.
            responder(familia == 370 ? 370 : sub, b);
        } catch (Exception e) {
            logger.logError(logTag, "onTrama " + trama, e);
        }
    }

    /** Lee los campos p[2..] según las claves: Z boolean, I int, J long, F float, S texto en Base64. */
    private static Bundle leer(String claves, String[] p) {
        // The first letter picks the type and the rest is the key: "SmMarcaDispConectado" stores
        // decoded p[i+2] under "mMarcaDispConectado". Parsing stops at the shorter of keys and
        // fields, and a parse error drops the whole frame in onTrama.
        Bundle b = new Bundle();
        String[] c = claves.isEmpty() ? new String[0] : claves.split(" ");
        for (int i = 0; i < c.length && i + 2 < p.length; i++) {
            String clave = c[i].substring(1), v = p[i + 2];
            switch (c[i].charAt(0)) {
                case 'Z':
                    b.putBoolean(clave, Boolean.parseBoolean(v));
                    break;
                case 'I':
                    b.putInt(clave, Integer.parseInt(v));
                    break;
                case 'J':
                    b.putLong(clave, Long.parseLong(v));
                    break;
                case 'F':
                    b.putFloat(clave, Float.parseFloat(v));
                    break;
                default:
                    b.putString(clave, texto(v));
            }
        }
        return b;
    }

    // ---- Difusiones de las escuchas y pantallas ----

    private void onDifusion(Intent intent) {
        try {
            // Removes the prefix so the switch sees only the action suffix.
            String accion = intent.getAction().substring(ACCION.length());
            int codigo = intent.getIntExtra("NOTIFICACIONES_ACCION", 0);
            switch (accion) {
                case "FILTER_DE_ENVIO_MENSAJE_BLUETOOTH":
                    escribir(intent.getStringExtra("mMensaje"));
                    break;
                case "NOTIFICATION_LISTENER":
                    escribir(intent.getStringExtra("NOTIFICACIONES_NOTIFICACION_A_ENVIAR"));
                    break;
                case "NOTIFICATION_LISTENER_RESPUESTA":
                    // 514 (clave) y 519 (id) ya llegan en Base64; los textos de las demás, no.
                    String parametro = intent.getStringExtra("parametro_1");
                    // For 512 with "hola", the frame is "500:512:aG9sYQ=="; for 514 the parameter
                    // is sent as received.
                    escribir("500:" + codigo + ":" + (codigo == 514 || codigo == 519 ? parametro : b64(parametro)));
                    break;
                case "NOTIFICATION_LISTENER_ERROR":
                    logger.writeLog(logTag, "NOTIFICATION_LISTENER_ERROR", intent.getStringExtra("NOTIFICACIONES_TEXTO_ERROR"));
                    break;
                case "NOTIFICATION_LISTENER_SERVICE_MUSICA_CAMBIOS_REPRODUCTOR_MUSICA":
                    // The play flag is written as true or false; a null artist, album or title
                    // encodes as an empty field.
                    escribir("600:620:" + intent.getBooleanExtra("REPRODUCTOR_MUSICA_ESTADO_PLAY", false) + ":" + b64(intent.getStringExtra("REPRODUCTOR_MUSICA_ARTISTA"))
                            + ":" + b64(intent.getStringExtra("REPRODUCTOR_MUSICA_ALBUN")) + ":" + b64(intent.getStringExtra("REPRODUCTOR_MUSICA_TITULO")));
                    break;
                case "NOTIFICATION_LISTENER_OPCIONES":
                    // The store is reopened so values changed elsewhere are read fresh.
                    opciones.closeDatabase();
                    opciones = new OpcionesStore(this);
                    if (codigo == 301) {
                        // 301 re-sends the options and tells the listener with 302.
                        escribir("300:301:" + opciones.serializeOptions());
                        sendBroadcast(new Intent(ACCION + "NOTIFICATION_LISTENER_SERVICE").putExtra("NOTIFICACIONES_ACCION", 302));
                    } else if (codigo == 306 || codigo == 307) {
                        // 306 and 307 drop the link and reconnect at once; only 306 marks the
                        // attempt as by QR.
                        porQR = codigo == 306;
                        intentosQR = 0;
                        cerrarEnlace();
                        conectar();
                    } else if (codigo == 308) {
                        // 308 re-applies the watchdog and wake-lock options.
                        armarVigilante();
                        mantenerDespierto();
                    }
                    break;
            }
        } catch (Exception e) {
            logger.logError(logTag, "onReceive", e);
        }
    }

    /** Opción 313: una pasada de WDVS revisa los servicios y arma su propia alarma de cada minuto. */
    private void armarVigilante() {
        // Option 313 wakes the WDVS receiver by explicit component.
        if (Boolean.parseBoolean(opciones.getOption(313))) {
            sendBroadcast(new Intent().setClassName(this, ACCION + "WDVS"));
        }
    }

    // ---- Sincronización de eventos ----

    private void onSincronizar(Bundle d) {
        // A sync starts only when linked and not already syncing, and counts as running only if
        // the request frame was written; 1160 reports the flag either way.
        if (estado == 51 && !sincronizando) {
            sincronizando = escribir("1150:1151:" + d.getString("mCondicionBase64") + ":" + d.getString("mCondicionInicialBase64"));
        }
        responder(1160, bundleSincronizando());
    }

    private Bundle bundleSincronizando() {
        Bundle b = new Bundle();
        b.putBoolean("mSincronizandoEventos", sincronizando);
        return b;
    }

    // ---- Envío de archivos ----

    private void onArchivo(Bundle d) {
        // Cancel: the flag stops the sending loop, and clearing envio makes later progreso and
        // finEnvio calls return early.
        if (d.getInt("parametro_1") == 352) {
            cancelado = true;
            envio = null;
            escribir("350:352");
            responder(352, null);
        } else if (estado != 51) {
            responder(357, null);
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Without storage permission the permission screen opens and clients get 357.
            startActivity(pantalla("PermissionRequestActivity"));
            responder(357, null);
        } else {
            enviarArchivo(d.getString("parametro_2"), d.getString("parametro_3"));
        }
    }

    /** 21: la actualización de la app del reloj es este mismo paquete; el envío empieza cuando WDPAEA, que muestra el avance, se registra (149). */
    private void onActualizarReloj() {
        Bundle b = new Bundle();
        // parametro_1 is true when the update is refused: not linked, or a send already running.
        b.putBoolean("parametro_1", estado != 51 || envio != null);
        if (!b.getBoolean("parametro_1")) {
            actualizacionPendiente = true;
            startActivity(pantalla("WDPAEA"));
        }
        responder(21, b);
    }

    private void enviarArchivo(String origen, final String destino) {
        // A null source becomes an empty path, which is not a file, so clients get 357.
        final File archivo = new File(origen == null ? "" : origen);
        // Only one send runs at a time.
        if (envio != null || !archivo.isFile()) {
            responder(357, null);
            return;
        }
        cancelado = false;
        final long inicio = System.currentTimeMillis();
        envio = new Thread(new Runnable() {
            public void run() {
                boolean ok;
                try (DataInputStream entrada = new DataInputStream(new FileInputStream(archivo))) {
                    long tam = archivo.length();
                    // Ceiling division: 16385 bytes give 2 parts.
                    final int partes = (int) ((tam + PARTE - 1) / PARTE);
                    ok = escribir("350:351:" + b64(destino) + ":" + tam + ":" + partes);
                    byte[] datos = new byte[PARTE];
                    // Stops at the first failed write or on cancel.
                    for (int i = 0; ok && !cancelado && i < partes; i++) {
                        // The last part takes the remainder, e.g. 7232 bytes of a 40000-byte file.
                        int n = (int) Math.min(PARTE, tam - (long) i * PARTE);
                        entrada.readFully(datos, 0, n);
                        ok = escribir("350:353:" + i + ":" + Base64.encodeToString(datos, 0, n, Base64.NO_WRAP));
                        // With 3 parts the progress goes 33, 66, 100.
                        final int porcentaje = (int) ((i + 1) * 100L / partes);
                        handler.post(new Runnable() {
                            public void run() {
                                progreso(porcentaje, inicio);
                            }
                        });
                    }
                    // The end frame is written only when no cancel happened.
                    ok = ok && (cancelado || escribir("350:355:" + partes));
                } catch (Exception e) {
                    logger.logError(logTag, "enviarArchivo", e);
                    ok = false;
                }
                // A failure without cancel is reported on the main looper as 357.
                if (!ok && !cancelado) {
                    handler.post(new Runnable() {
                        public void run() {
                            finEnvio(357);
                        }
                    });
                }
            }
        });
        envio.start();
    }

    private void progreso(int porcentaje, long inicio) {
        // Progress arriving after the send ended is dropped.
        if (envio == null) {
            return;
        }
        // Elapsed time formatted in UTC as a duration: 75000 ms gives "00:01:15".
        SimpleDateFormat formato = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        Bundle b = new Bundle();
        b.putInt("parametro_1", porcentaje);
        b.putString("parametro_2", formato.format(new Date(System.currentTimeMillis() - inicio)));
        responder(353, b);
    }

    /** 356 va seguido de 355: WDPAE muestra el aviso con 356 y WDPAEA cierra con 355. */
    private void finEnvio(int codigo) {
        // Repeated calls after the send ended do nothing.
        if (envio == null) {
            return;
        }
        envio = null;
        responder(codigo, null);
        if (codigo == 356) {
            responder(355, null);
        }
    }

    // ---- Utilidades ----

    private Intent pantalla(String nombre) {
        // An explicit component with NEW_TASK, since it is started from a service.
        return new Intent().setClassName(this, ACCION + nombre).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Todas las respuestas van a todos los clientes: cada pantalla ignora los códigos que no atiende. */
    private void responder(int what, Bundle datos) {
        for (Messenger c : clientes.values()) {
            enviar(c, what, datos);
        }
    }

    /**
     * A null client is skipped; each message gets its own Bundle copy, and a failed send is logged
     * without stopping the others.
     */
    private void enviar(Messenger cliente, int what, Bundle datos) {
        if (cliente == null) {
            return;
        }
        try {
            Message m = Message.obtain(null, what);
            if (datos != null) {
                m.setData(new Bundle(datos));
            }
            cliente.send(m);
        } catch (Exception e) {
            logger.logError(logTag, "enviar " + what, e);
        }
    }

    private static String texto(String base64) {
        try {
            // Input that fails to decode gives "".
            return new String(Base64.decode(base64, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String b64(String texto) {
        try {
            // Null encodes as ""; NO_WRAP keeps newlines out, and Base64 has no colon, so encoded
            // fields never split a frame.
            return Base64.encodeToString((texto == null ? "" : texto).getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
