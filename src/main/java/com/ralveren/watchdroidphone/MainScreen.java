/*
 * Main screen of the phone companion app. It binds to the WDS service in onStart and hands it a
 * reply Messenger, so the service pushes status bundles to ReplyHandler; those values land in
 * fields that verifyStatus turns into a status line and a single action link. A background thread
 * re-runs verifyStatus on the UI thread once a second between onStart and onStop, so the
 * elapsed-time and countdown texts keep moving. Dismissible notice panels read "true" flags from
 * the savedData map, which is kept in a private file, and onClick routes tapped views by id to
 * activities, system settings or service messages.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MainScreen extends AppCompatActivity {

    /**
     * Tag passed to every logger.logError call in this class.
     */
    private String logTag = "PantPrincipal";
    private DebugLogger logger;
    private AppHelper uiHelper;
    /**
     * Null until onServiceConnected and again after a lost connection; the onClick paths mostly
     * send through it inside try blocks, so a null messenger there just drops the message.
     */
    private Messenger serviceMessenger = null;
    private boolean serviceBound;
    /**
     * Result of bindService in onStart; onStop unbinds only while this is true.
     */
    private boolean bindRequested = false;
    /**
     * The no-argument Handler constructor ties ReplyHandler to the looper of the thread building
     * the activity, the main thread, so handleMessage may touch views directly.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler());
    /**
     * Boxed Boolean; the comparisons with true auto-unbox it, so it must never be set to null.
     */
    private Boolean serviceEnabled = true;
    /**
     * Epoch milliseconds of the last connection-state change. onCreate sets it to now, so elapsed
     * time starts at zero before the first service report.
     */
    private long lastStateChangeTime = 0;
    /**
     * Seconds the service waits before an automatic reconnect; verifyStatus subtracts the elapsed
     * seconds from it to show a countdown.
     */
    private int waitSeconds = 0;
    private TextView bluetoothStatusText;
    private Boolean bluetoothEnabled = false;
    /**
     * Connection code from the service. verifyStatus and ReplyHandler react to 50, 51, 53, 54 and
     * 55; the initial 0 matches none, so no connection text is drawn until a report arrives.
     */
    private int connectionState = 0;
    private Thread refreshThread;
    /**
     * Decoded from option 10 in onResume; an empty name makes verifyStatus report that no watch is
     * saved (status code 2).
     */
    private String watchName = "";
    private boolean autoConnect = false;
    /**
     * 0 hides the incompatible-version panel; 1 and 2 show it with different texts and also pick
     * what the update button does in onClick.
     */
    private int versionState = 0;
    /**
     * Set when the action link turns the adapter on; while it is true and Bluetooth is still off,
     * verifyStatus keeps the link disabled. STATE_ON in bluetoothReceiver clears it.
     */
    private boolean bluetoothTurningOn = false;
    /**
     * Only values above 0 add the battery line to the connected text.
     */
    private int watchBattery = 0;
    private boolean connectedByQr = false;
    /**
     * Together with connectedByQr, three or more attempts replace the reconnect countdown with the
     * QR connection error text.
     */
    private int qrAttempts = 0;
    private int androidVersion = 0;
    private boolean overlayAllowed = false;
    /**
     * Integer keys map to string flags, restored by loadMapSavedData. Keys 5, 9, 15 and 19 hold
     * the dismissal of notice panels and key 1 marks that the first-run flow has been launched.
     */
    private Map<Integer, String> savedData = new HashMap<Integer, String>();
    /**
     * Chosen by each verifyStatus run, from 0 (all fine, action hidden) to 5. onClick on the
     * action link switches on it, so a tap performs the action matching the text on screen.
     */
    private int statusCode = 0;
    /**
     * Keeps onResume from adding a second AdView each time; the load-failure callback resets it so
     * the next loadAdBanner tries again.
     */
    private boolean adLoading = false;
    private AdView bannerView;
    /**
     * Starts as the "N/N" placeholder, so the first real version name the service reports is
     * always saved.
     */
    private String lastVersionName = "N/N";

    /**
     * Holds the service's Messenger while bound. onServiceDisconnected clears it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Wraps the service binder so messages can be sent to its handler; the replyTo set
                // below tells the service where to answer.
                serviceMessenger = new Messenger(service);
                serviceBound = true;

                // Register our reply messenger with the service.
                Message message = Message.obtain(null, 111, 1, 1);
                message.replyTo = replyMessenger;
                serviceMessenger.send(message);
            } catch (Exception e) {
                logger.logError(logTag, "mConnection", e);
            }
        }

        // The system calls this only when the connection is lost, not after unbindService, which
        // is why onStop resets serviceBound itself.
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            serviceBound = false;
        }
    };

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                switch (msg.what) {
                    case 2: {
                        // Each key is read from the bundle; a missing key yields false or 0, which
                        // hides the version panel and shows the service as off.
                        serviceEnabled = msg.getData().getBoolean("mEstadoServicioConexiones");
                        connectionState = msg.getData().getInt("mUltimoEstadoConexion");
                        lastStateChangeTime = msg.getData().getLong("mUltimoCambioEstado");
                        waitSeconds = msg.getData().getInt("mCantSegEspera");

                        // Check firmware compatibility
                        versionState = msg.getData().getInt("mEstadoVersion");
                        watchBattery = msg.getData().getInt("mBateriaNivelSmartwatch");

                        connectedByQr = msg.getData().getBoolean("mBanderaConectoPorQR");
                        qrAttempts = msg.getData().getInt("mCantVecesIntentePorQR");

                        androidVersion = msg.getData().getInt("mVersionAndroidConectado");
                        overlayAllowed = msg.getData().getBoolean("mPermitidoSobreOtrasAplicacionesConectado");

                        LinearLayout noticeFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalVersionIncompatible);
                        TextView noticeText = (TextView) findViewById(R.id.textViewPantPrincipalVersionIncompatible);
                        // Values other than 0, 1 and 2 leave the panel as it was.
                        switch (versionState) {
                            case 0: {
                                noticeFilter.setVisibility(View.GONE);
                                break;
                            }
                            case 1: {
                                noticeFilter.setVisibility(View.VISIBLE);
                                String message = getString(R.string.txt_pant_inicio_version_no_compatible_mas_nueva_telefono);
                                noticeText.setText(message);
                                break;
                            }
                            case 2: {
                                noticeFilter.setVisibility(View.VISIBLE);
                                String message = getString(R.string.txt_pant_inicio_version_no_compatible_mas_nueva_reloj);
                                noticeText.setText(message);
                                break;
                            }
                        }

                        ImageView imageButtonToggleService = (ImageView) findViewById(R.id.imageViewPantPrincipalEncApagServConex);

                        // The toggle icon shows the action a tap would take: the stop icon while
                        // the service runs, the start icon while it is off.
                        if (serviceEnabled == true) {
                            imageButtonToggleService.setImageResource(R.mipmap.icono_serv_terminar);
                        } else {
                            imageButtonToggleService.setImageResource(R.mipmap.icono_serv_iniciar);
                        }

                        if (serviceEnabled == true) {
                            if (bluetoothEnabled == true) {
                                // States other than the five listed leave the previous bar text in
                                // place.
                                switch (connectionState) {
                                    case 55: {
                                        bluetoothStatusText.setText(getString(R.string.txt_estado_no_encontro_disp));
                                        break;
                                    }
                                    case 51: {
                                        bluetoothStatusText.setText(getString(R.string.txt_estado_conectado));
                                        break;
                                    }
                                    case 54: {
                                        bluetoothStatusText.setText(getString(R.string.txt_estado_no_pudo_conectar));
                                        break;
                                    }
                                    case 50: {
                                        bluetoothStatusText.setText(getString(R.string.txt_estado_desconectado));
                                        break;
                                    }
                                    case 53: {
                                        bluetoothStatusText.setText(getString(R.string.txt_estado_intentando_conectar));
                                        break;
                                    }
                                }
                            } else {
                                bluetoothStatusText.setText(getString(R.string.txt_estado_bt_apagado));
                            }
                        } else {
                            bluetoothStatusText.setText(getString(R.string.txt_estado_serv_apagado));
                        }

                        // Redraws the main status at once instead of waiting for the next
                        // one-second tick.
                        verifyStatus();

                        // Saves only a real name (not the "N/N" placeholder) that differs from the
                        // last one seen, comparing trimmed strings, so repeated snapshots with the
                        // same name write nothing.
                        String newVersionName = msg.getData().getString("mVersionNameConectado");
                        if (newVersionName.trim().equals("N/N") == false
                                && lastVersionName.trim().equals(newVersionName.trim()) == false) {
                            uiHelper.saveConnectedVersion(newVersionName);
                        }
                        // Updated even to "N/N", so a sequence "1.2", "N/N", "1.2" saves "1.2"
                        // twice.
                        lastVersionName = newVersionName;
                        break;
                    }
                    case 21: {
                        TextView buttonToUpdate = (TextView) findViewById(R.id.textViewPantPrincipalVersionIncompatibleBotonActualizar);
                        // The service's answer to message 21 decides whether the update button,
                        // disabled in onClick, becomes usable again.
                        boolean isAllowed = msg.getData().getBoolean("parametro_1");
                        buttonToUpdate.setEnabled(isAllowed);
                        break;
                    }
                    case 26: {
                        androidVersion = msg.getData().getInt("mVersionAndroidConectado");
                        overlayAllowed = msg.getData().getBoolean("mPermitidoSobreOtrasAplicacionesConectado");

                        String allowed = "";
                        // Refreshes the panels first so the Android 10 panel reflects the new
                        // overlay flag before the dialog appears.
                        updateNoticeVisibility();

                        // Only a watch on API level 29 or higher gets a dialog; for older versions
                        // the reply just updates the panels.
                        if (androidVersion >= 29) {
                            if (overlayAllowed == true) {
                                allowed = getString(R.string.txt_verificar_permisos_otorgados);
                            } else {
                                allowed = getString(R.string.txt_verificar_permisos_no_otorgados_android10);
                            }
                            AlertDialog.Builder builder
                                    = new AlertDialog.Builder(MainScreen.this);
                            builder.setMessage(allowed);
                            builder.setPositiveButton(getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        // Empty handler: the button only dismisses the dialog.
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            builder.show();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                logger.logError(logTag, "HandlerReplyMsg", e);
            }
        }
    }

    private BroadcastReceiver filteredNotifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Fired by the broadcast registered in onStart, so the filtered-notification panel
                // updates while the screen is visible.
                updateFilteredNotifCount();
            } catch (Exception e) {
                logger.logError(logTag, "mNotificacionesFiltrada", e);
            }
        }
    };

    /**
     * Overwrites the whole file with the current map. A failure is logged and the in-memory map
     * stays as it is, so a dismissed panel stays hidden until the screen reloads the file.
     */
    private void saveMapSavedData() {
        try (FileOutputStream outputStream = openFileOutput("WDDatosGuar.ppg", Context.MODE_PRIVATE);
             ObjectOutputStream outStream = new ObjectOutputStream(outputStream)) {
            outStream.writeObject(savedData);
            outStream.close();
            outputStream.close();
        } catch (Exception e) {
            logger.logError(logTag, "onGuardarMapDatosGuardados", e);
        }
    }

    /**
     * Tries the store app scheme first; when no activity can handle it, ActivityNotFoundException
     * switches to the web page for the same package name.
     */
    private void openRatingPage() {
        final String appPackageName = getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            startActivity(intent);
        }
    }

    /**
     * A missing or unreadable file is silently ignored and savedData keeps its current contents,
     * so the very first run starts with an empty map and every panel shown.
     */
    private void loadMapSavedData() {
        try (FileInputStream inputStream = openFileInput("WDDatosGuar.ppg");
             ObjectInputStream inStream = new ObjectInputStream(inputStream)) {
            // Unchecked cast: the file is trusted to hold the Map<Integer, String> written by
            // saveMapSavedData.
            Map<Integer, String> readMap = (Map<Integer, String>) inStream.readObject();
            inStream.close();
            inputStream.close();
            if (readMap != null) {
                savedData = readMap;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the checks in priority order: each later check needs statusCode still 0, so the first
     * problem found wins. Bluetooth off gives 1, no saved watch 2, device not found 3, service off
     * 4, and disconnected or failed connection 5. Only a connected or connecting state leaves 0,
     * which hides the action link.
     */
    @SuppressLint("SetTextI18n")
    private void verifyStatus() {
        try {
            TextView statusText = (TextView) findViewById(R.id.textViewPantPrincipalEstado);
            // Cleared first so a connection state none of the branches handles leaves an empty
            // line, not stale text.
            statusText.setText("");
            TextView actionStatusText = (TextView) findViewById(R.id.textViewPantPrincipalEstadoAccion);
            // Re-enabled on every run; only the Bluetooth-off branch below disables it again,
            // while the adapter is being switched on.
            actionStatusText.setEnabled(true);

            statusCode = 0;
            // Check Bluetooth
            if (bluetoothEnabled == false) {
                if (bluetoothTurningOn == true) {
                    actionStatusText.setEnabled(false);
                }
                String bluetoothOffText = getString(R.string.txt_pant_inicio_bt_apagado);
                statusText.setText(bluetoothOffText);
                bluetoothOffText = getString(R.string.txt_pant_inicio_bt_apagado_accion);
                actionStatusText.setText(bluetoothOffText);
                statusCode = 1;
            }
            // Check if no watch saved
            if (statusCode == 0 && watchName.equals("")) {
                String bluetoothOffText = getString(R.string.txt_pant_inicio_sin_reloj);
                statusText.setText(bluetoothOffText);
                bluetoothOffText = getString(R.string.txt_pant_inicio_sin_reloj_accion);
                actionStatusText.setText(bluetoothOffText);
                statusCode = 2;
            }
            // Check if connect to device not found
            if (statusCode == 0 && connectionState == 55) {
                String bluetoothOffText;
                if (connectedByQr == true) {
                    bluetoothOffText = getString(R.string.txt_pant_principal_error_conexion_qr);
                } else {
                    bluetoothOffText = getString(R.string.txt_pant_inicio_reloj_no_encontrado);
                }
                statusText.setText(bluetoothOffText);
                bluetoothOffText = getString(R.string.txt_pant_inicio_reloj_no_encontrado_accion);
                actionStatusText.setText(bluetoothOffText);
                statusCode = 3;
            }
            // Check if app service is inactive
            if (statusCode == 0 && serviceEnabled == false) {
                statusCode = 4;
                String bluetoothOffText = getString(R.string.txt_pant_inicio_serv_conex_apagado);
                statusText.setText(bluetoothOffText);
                bluetoothOffText = getString(R.string.txt_pant_inicio_serv_conex_apagado_accion);
                actionStatusText.setText(bluetoothOffText);
            }
            // Check connection status
            if (statusCode == 0) {
                String bluetoothOffText;
                // Seconds since the last state change. Example: lastStateChangeTime 95 000 ms ago
                // gives difference 95.
                long difference = (Calendar.getInstance().getTimeInMillis() - lastStateChangeTime) / 1000;
                String time = "";
                // Formatting the duration as a UTC instant after the epoch turns it into HH:mm:ss:
                // 95 s becomes "00:01:35". Durations of 24 hours or more wrap back to 00.
                TimeZone tz = TimeZone.getTimeZone("UTC");
                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                df.setTimeZone(tz);
                time = df.format(new Date(difference * 1000));

                switch (connectionState) {
                    case 51: {
                        // Example: battery 80 adds a second line ending in "80 %"; a battery of 0
                        // shows only the connected line.
                        if (watchBattery > 0) {
                            bluetoothOffText = getString(R.string.txt_pant_inicio_conectado, watchName, time) + "\n" +
                                    getString(R.string.txt_informacion_bateria_reloj) + " " + String.valueOf(watchBattery) + " %";
                        } else {
                            bluetoothOffText = getString(R.string.txt_pant_inicio_conectado, watchName, time);
                        }
                        statusText.setText(bluetoothOffText);
                        break;
                    }
                    case 50:
                    case 54: {
                        statusCode = 5;
                        if (autoConnect == true) {
                            // After three or more failed QR attempts the countdown is replaced by
                            // the QR error text.
                            if (connectedByQr == true && qrAttempts >= 3) {
                                bluetoothOffText = getString(R.string.txt_pant_principal_error_conexion_qr);
                            } else {
                                // Remaining seconds before the reconnect. Example: waitSeconds 30
                                // and 12 s elapsed gives 18; 40 s elapsed gives -10, which is
                                // clamped to 0.
                                difference = waitSeconds - difference;
                                if (difference < 0) {
                                    difference = 0;
                                }
                                bluetoothOffText = getString(R.string.txt_pant_inicio_desconectado_autoconectar, String.valueOf(difference));
                            }
                            statusText.setText(bluetoothOffText);
                            bluetoothOffText = getString(R.string.txt_pant_inicio_desconectado_autoconectar_accion);
                        } else {
                            bluetoothOffText = getString(R.string.txt_pant_inicio_desconectado);
                            statusText.setText(bluetoothOffText);
                            bluetoothOffText = getString(R.string.txt_pant_inicio_desconectado_accion);
                        }
                        actionStatusText.setText(bluetoothOffText);
                        break;
                    }
                    case 53: {
                        // Shows the raw elapsed seconds, not the HH:mm:ss text used for the
                        // connected state.
                        bluetoothOffText = getString(R.string.txt_pant_inicio_intentando_conectar, watchName, String.valueOf(difference));
                        statusText.setText(bluetoothOffText);
                        break;
                    }
                }
            }
            if (statusCode == 0) {
                actionStatusText.setVisibility(View.INVISIBLE);
            } else {
                actionStatusText.setVisibility(View.VISIBLE);
            }

            // Panels depend on connectionState too, so they are refreshed on every tick along with
            // the status text.
            updateNoticeVisibility();
        } catch (Exception e) {
            logger.logError(logTag, "VerificaEstado", e);
        }
    }

    /**
     * Sums the per-key counts in a private file: the screen-on key goes to the first count and
     * every other key to the second. Example: {screen-on: 3, a: 2, b: 4} shows 3 and 6. A missing
     * file gives an empty map, both counts 0, and hides the panel.
     */
    private void updateFilteredNotifCount() {
        try {
            Map<String, Integer> notifFilteredMap = new HashMap<String, Integer>();
            try (FileInputStream inputStream = openFileInput("WDCuentaNotFilt.ppg");
                 ObjectInputStream inStream = new ObjectInputStream(inputStream)) {
                Map<String, Integer> readMap = (Map<String, Integer>) inStream.readObject();
                inStream.close();
                inputStream.close();
                if (readMap != null) {
                    notifFilteredMap = readMap;
                }
            } catch (Exception e) {
            }

            int cantActive = 0;
            int cantInactive = 0;
            // Raw entry types; the casts assume String keys and Integer values, and any other
            // content throws into the outer catch, which hides the panel.
            for (Object anotherObject : notifFilteredMap.entrySet()) {
                Map.Entry mapEntry = (Map.Entry) anotherObject;
                if (((String) mapEntry.getKey()).equals("com.ralveren.watchdroidphone.WD_PANTALLA_ENCENDIDA") == true) {
                    cantActive += (Integer) mapEntry.getValue();
                } else {
                    cantInactive += (Integer) mapEntry.getValue();
                }
            }
            LinearLayout filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalNotifFiltradas);
            if (cantActive == 0 && cantInactive == 0) {
                filterFilter.setVisibility(View.GONE);
            } else {
                filterFilter.setVisibility(View.VISIBLE);
                TextView textViewdesc = (TextView) findViewById(R.id.textViewPantPrincipalNotifFiltradas);
                String notif = getString(R.string.txt_pant_principal_filtro_desc, String.valueOf(cantActive), String.valueOf(cantInactive));
                textViewdesc.setText(notif);
            }
        } catch (Exception e) {
            // On any failure the panel is hidden rather than showing stale or partial counts.
            LinearLayout filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalNotifFiltradas);
            filterFilter.setVisibility(View.GONE);
            logger.logError(logTag, "onVerificarCantidadNotificacionesFiltradas", e);
        }
    }

    /**
     * Each panel with a flag in savedData is shown unless its flag reads "true".
     * Boolean.parseBoolean returns false for a null value, so a flag never saved leaves the panel
     * visible.
     */
    private void updateNoticeVisibility() {
        try {
            boolean showBanner = true;
            try {
                showBanner = !Boolean.parseBoolean(savedData.get(5));
            } catch (Exception e2) {
            }
            try {
                LinearLayout filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalNoSeConecta);
                if (showBanner == true) {
                    // The connection-help panel hides for good the first time a connection (state
                    // 51) is seen while it is shown: key 5 becomes "true" and is saved, exactly as
                    // if the user had dismissed it.
                    if (connectionState == 51) {
                        filterFilter.setVisibility(View.GONE);
                        savedData.put(5, "true");
                        saveMapSavedData();
                    } else {
                        filterFilter.setVisibility(View.VISIBLE);
                    }
                } else {
                    filterFilter.setVisibility(View.GONE);
                }

                showBanner = true;
                try {
                    showBanner = !Boolean.parseBoolean(savedData.get(19));
                } catch (Exception e2) {
                }
                filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalCosasNuevas);
                if (showBanner == true) {
                    filterFilter.setVisibility(View.VISIBLE);
                } else {
                    filterFilter.setVisibility(View.GONE);
                }

                showBanner = true;
                try {
                    showBanner = !Boolean.parseBoolean(savedData.get(15));
                } catch (Exception e2) {
                }
                filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalMultimedia);
                if (showBanner == true) {
                    filterFilter.setVisibility(View.VISIBLE);
                } else {
                    filterFilter.setVisibility(View.GONE);
                }

                showBanner = true;
                try {
                    showBanner = !Boolean.parseBoolean(savedData.get(9));
                } catch (Exception e2) {
                }
                filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalTwitter);
                if (showBanner == true) {
                    filterFilter.setVisibility(View.VISIBLE);
                } else {
                    filterFilter.setVisibility(View.GONE);
                }

                // Notification listeners exist from API 18, so older devices never get a verdict
                // on this panel and it keeps its layout visibility.
                if (Build.VERSION.SDK_INT >= 18) {
                    filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalServicioNotificaciones);
                    try {
                        ComponentName cn = new ComponentName(getApplicationContext(), WDSN.class);
                        // The secure setting lists the enabled listeners as flattened component
                        // names separated by colons; the substring test checks whether WDSN is one
                        // of them. A null setting counts as not enabled and shows the panel.
                        String flat = Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners");
                        showBanner = flat != null && flat.contains(cn.flattenToString());

                        if (showBanner == true) {
                            filterFilter.setVisibility(View.GONE);
                        } else {
                            filterFilter.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e2) {
                        logger.logError(logTag, "onVerificarEstadoCarteles-onVerificarNotificaciones", e2);
                    }
                }

                filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalSmartwatchAndroid10);
                // Shown only when the watch reports API 29 or higher and overlay permission not
                // granted, values that ReplyHandler updates from reply 2 and reply 26.
                if (androidVersion >= 29 && overlayAllowed == false) {
                    filterFilter.setVisibility(View.VISIBLE);
                } else {
                    filterFilter.setVisibility(View.GONE);
                }
            } catch (Exception e2) {
                logger.logError(logTag, "onVerificarEstadoCarteles", e2);
            }
        } catch (Exception e) {
            logger.logError(logTag, "onVerificarEstadoCarteles", e);
        }
    }

    // Check if the app is expired
    private boolean isPastExpiryDate() {
        boolean isExpired = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            int date = Integer.parseInt(sdf.format(calendar.getTime()));
            if (date > 20230801) {
                isExpired = true;
            }
        } catch (Exception e) {
            logger.logError(logTag, "onVerificarFechaMaxima", e);
        }

        return isExpired;
    }

    /**
     * Before API 23 there is no battery optimization, so isOk stays true and the panel is hidden;
     * a failing PowerManager query also counts as fine.
     */
    private void updateBatteryOptimizationBanner() {
        try {
            LinearLayout filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalOptimizacionBateria);
            boolean isOk = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    isOk = pm.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName());
                } catch (Exception e) {
                }
            }

            if (isOk == true) {
                filterFilter.setVisibility(View.GONE);
            } else {
                filterFilter.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            logger.logError(logTag, "onVerificarOptimizacionBateria", e);
        }
    }

    /**
     * Option 62 parsed as a boolean selects the premium layout: swapped logo, premium entries
     * hidden, and no ad frame. Otherwise one adaptive banner is created and loaded, guarded by
     * adLoading so repeated onResume calls add no further views.
     */
    private void loadAdBanner() {
        try {
            OpcionesStore appDatabase = new OpcionesStore(getApplicationContext());
            FrameLayout adFrameLayout = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantPrincipal);
            boolean isUserPremium = Boolean.parseBoolean(appDatabase.getOption(62));
            if (isUserPremium) {
                ImageView mImageView = (ImageView) findViewById(R.id.imageViewPantPrincipal);
                mImageView.setImageResource(R.drawable.logo_apk_premium_hd);
                View separatorView = findViewById(R.id.viewPantPrincipalPremium);
                separatorView.setVisibility(View.GONE);
                LinearLayout menuOption = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalPremium);
                menuOption.setVisibility(View.GONE);
                adFrameLayout.setVisibility(View.GONE);
                ImageView buttonPremium = (ImageView) findViewById(R.id.imageViewPantPrincipalBarraBotonPremium);
                buttonPremium.setVisibility(View.GONE);
            } else {
                try {
                    if (adLoading == false) {
                        adLoading = true;
                        adFrameLayout.setVisibility(View.VISIBLE);

                        // The listener is empty; the banner is built right after without waiting
                        // for initialization to finish.
                        MobileAds.initialize(this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });
                        DisplayMetrics DM = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(DM);

                        AdView AV = new AdView(MainScreen.this);
                        bannerView = AV;
                        AV.setAdUnitId(getString(R.string.id_admob_banner));
                        adFrameLayout.addView(AV);
                        AdRequest ARB = new AdRequest.Builder().build();
                        // Width in density-independent pixels. Example: 1080 px at density 2.625
                        // gives 411 dp.
                        AV.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (DM.widthPixels / DM.density)));
                        AV.loadAd(ARB);
                        AV.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int i) {
                                // Removes and destroys the failed view and clears adLoading, so
                                // the next onResume builds a fresh banner.
                                try {
                                    adLoading = false;
                                    adFrameLayout.removeView(AV);
                                    AV.destroy();
                                    // bannerView is cleared only if it still points at this view,
                                    // so a newer banner is kept for onDestroy.
                                    if (bannerView == AV) {
                                        bannerView = null;
                                    }
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onAdClosed() {
                            }

                            @Override
                            public void onAdOpened() {
                            }

                            @Override
                            public void onAdClicked() {
                            }

                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdLeftApplication() {
                            }
                        });
                    }
                } catch (Exception e) {
                    logger.logError(logTag, "mAdView", e);
                }
            }
            // Closed in both branches; an exception before it skips the close and goes to the
            // outer log.
            appDatabase.closeDatabase();
        } catch (Exception e) {
            logger.logError(logTag, "onVerificarPr", e);
        }
    }

    /**
     * savedData key 1 tells whether the first-run flow was already launched. If not, it launches
     * WDPIC with action 1, sets the key and starts the version and rating records. If so, it
     * reports the saved watch data once, then either launches WDPIC because the app version
     * changed or, when due, offers the rating dialog. Needs savedData loaded first.
     */
    private void checkVersionAndFirstRun() {
        try {
            synchronized (this) {
                boolean wasConnected = false;
                try {
                    if (savedData.get(1) != null) {
                        wasConnected = Boolean.parseBoolean(savedData.get(1));
                    }
                } catch (Exception e) {
                    wasConnected = false;
                }

                int appVersionCode = 0;
                try {
                    PackageInfo pInfo = getApplicationContext().getPackageManager()
                            .getPackageInfo(getApplicationContext().getPackageName(), 0);
                    // versionCode stays 0 if the package lookup fails, which makes the comparison
                    // below treat it as a new version.
                    appVersionCode = pInfo.versionCode;
                } catch (Exception e) {
                }

                if (wasConnected == true) {
                    String readLine = null;
                    // The file holds one String of colon-separated fields: Base64 brand, Base64
                    // model and an optional third field. Any read failure leaves readLine null.
                    try (FileInputStream inputStream = openFileInput("WDMarcaModelo.ppg");
                         ObjectInputStream inStream = new ObjectInputStream(inputStream)) {
                        readLine = (String) inStream.readObject();
                        inStream.close();
                        inputStream.close();
                    } catch (Exception e) {
                    }

                    // Report the saved watch brand and model once
                    boolean hasRunToday = false;
                    if (readLine != null) {
                        try {
                            String[] dataLine = readLine.split(":");
                            // hasRunToday becomes true whenever the file has at least two fields,
                            // whether or not the data was already reported.
                            if (dataLine.length >= 2) {
                                hasRunToday = true;

                                try {
                                    OpcionesStore appDatabase = new OpcionesStore(getApplicationContext());
                                    // Option 1000001 makes the four events below go out only once;
                                    // it is saved before logging, so a later failure does not
                                    // repeat them.
                                    boolean yaGuardoDatosReloj = Boolean.parseBoolean(appDatabase.getOption(1000001));
                                    if (yaGuardoDatosReloj == false) {
                                        appDatabase.saveOption(1000001, "true");

                                        String brand = new String(Base64.decode(dataLine[0], Base64.DEFAULT));
                                        String model = new String(Base64.decode(dataLine[1], Base64.DEFAULT));
                                        String flavour = "normal";
                                        try {
                                            if (dataLine.length >= 3) {
                                                flavour = dataLine[2];
                                            }
                                        } catch (Exception e) {
                                            flavour = "normal";
                                        }
                                        int hashValue = 0;
                                        try {
                                            // Below API 28 the older signatures flag is used, from
                                            // 28 on the signing info. Each loop keeps the hashCode
                                            // of the last signer; it stays 0 if there is none or
                                            // the lookup fails.
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                @SuppressLint("PackageManagerGetSignatures")
                                                Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(),
                                                        PackageManager.GET_SIGNATURES).signatures;

                                                for (Signature signature : signatures) {
                                                    hashValue = signature.hashCode();
                                                }
                                            } else {
                                                SigningInfo signInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                                                Signature[] signatures = signInfo.getApkContentsSigners();
                                                for (Signature signature : signatures) {
                                                    hashValue = signature.hashCode();
                                                }
                                            }
                                        } catch (Exception e) {
                                            logger.logError(logTag, "onVerificarVersionPantallaInicioConfiguracion Fir", e);
                                        }

                                        uiHelper.logContentSelected("MaDCn", brand);
                                        uiHelper.logContentSelected("MoDCn", model);
                                        uiHelper.logContentSelected("FlDCn", flavour);
                                        uiHelper.logContentSelected("Fir", String.valueOf(hashValue));

                                    }
                                    appDatabase.closeDatabase();
                                } catch (Exception e) {
                                    logger.logError(logTag, "onVerificarVersionPantallaInicioConfiguracion mBanderaHaConectado", e);
                                }
                            }
                        } catch (Exception e) {
                            logger.logError(logTag, "onVerificarVersionPantallaInicioConfiguracion mBanderaHaConectado", e);
                        }
                    }

                    // Check if app version changed
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    int versionShown = prefs.getInt("VERSION_APK_MOSTRADA", 0);
                    // The stored version defaults to 0, so a missing preference also counts as
                    // changed.
                    if (versionShown != appVersionCode) {
                        Intent intent = new Intent(getApplicationContext(), WDPIC.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                        // Action 8 when watch data exists, otherwise 1, which also restarts the
                        // two-day rating timer.
                        if (hasRunToday == true) {
                            bundle.putInt("mIndiAccionConsejo", 8);
                        } else {
                            bundle.putInt("mIndiAccionConsejo", 1);

                            editor.putLong("TIME_PREGUNTA_CALIFICO", System.currentTimeMillis());
                        }
                        intent.putExtras(bundle);
                        startActivity(intent);

                        // Stored after launching, so the flow runs once per version code.
                        editor.putInt("VERSION_APK_MOSTRADA", appVersionCode);
                        editor.apply();
                    } else {
                        if (hasRunToday == true) {
                            int rateCalled = prefs.getInt("CANT_VECES_PREGUNTE_CALIFICA", 0);
                            boolean rated = prefs.getBoolean("YA_CALIFICO", false);
                            // Asks at most four times, never after a rating or a "no thanks", and
                            // only two days (172 800 000 ms) after the last ask. Example: count 3
                            // shows the dialog and stores 4, so it is never shown again.
                            if (rated == false && rateCalled < 4) {
                                long rateTime = prefs.getLong("TIME_PREGUNTA_CALIFICO", 0);
                                long currentTime = System.currentTimeMillis();
                                if (currentTime >= rateTime + 172800000) {
                                    // Count and timer are saved before the dialog shows, so
                                    // closing it without a choice still uses up one of the four
                                    // asks.
                                    SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                                    editor.putInt("CANT_VECES_PREGUNTE_CALIFICA", rateCalled + 1);
                                    editor.putLong("TIME_PREGUNTA_CALIFICO", System.currentTimeMillis());
                                    editor.apply();

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.this);
                                    builder.setMessage(getString(R.string.txt_pant_inicio_calificar));
                                    builder.setPositiveButton(getString(R.string.txt_pant_inicio_calificar_accion),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    try {
                                                        // Open store
                                                        openRatingPage();
                                                        SharedPreferences.Editor editor =
                                                                getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                                                        editor.putBoolean("YA_CALIFICO", true);
                                                        editor.apply();
                                                    } catch (Exception e) {
                                                        logger.logError(logTag, "onClick Calificar", e);
                                                    }
                                                }
                                            });
                                    // "Later" changes no preference, so the dialog may come back
                                    // after another two days.
                                    builder.setNeutralButton(getString(R.string.txt_mas_tarde),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                                    // "No thanks" sets the same flag as rating, which stops all
                                    // further asks.
                                    builder.setNegativeButton(getString(R.string.txt_pant_inicio_cons_no_gracias),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    try {
                                                        SharedPreferences.Editor editor =
                                                                getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                                                        editor.putBoolean("YA_CALIFICO", true);
                                                        editor.apply();
                                                    } catch (Exception e) {
                                                        logger.logError(logTag, "onClick NoGracias", e);
                                                    }
                                                }
                                            });
                                    builder.setIcon(android.R.drawable.ic_dialog_info);
                                    builder.show();
                                }
                            }
                        }
                    }
                } else {
                    // First launch after setup: opens WDPIC with action 1, marks key 1 and records
                    // the version so the version-change branch does not fire again for it.
                    Intent intent = new Intent(getApplicationContext(), WDPIC.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putInt("mIndiAccionConsejo", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    savedData.put(1, "true");
                    saveMapSavedData();
                    SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                    editor.putInt("VERSION_APK_MOSTRADA", appVersionCode);
                    editor.putLong("TIME_PREGUNTA_CALIFICO", System.currentTimeMillis());
                    editor.apply();
                }
            }
        } catch (Exception e) {
            logger.logError(logTag, "onVerificarVersionPantallaInicioConfiguracion", e);
        }
    }

    /**
     * Dispatches by view id. Each branch either starts an activity, opens a settings screen or
     * video, or sends a service message; any exception is logged. Messages go through
     * serviceMessenger, so they are lost while the service is not bound.
     */
    public void onClick(View v) {
        try {
            Message message = null;
            switch (v.getId()) {
                case R.id.linearLayoutPantPrincipalNotificaciones: {
                    Intent intent = new Intent(getApplicationContext(), WDPPN.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
                case R.id.linearLayoutPantPrincipalHerramientas: {
                    Intent intent = new Intent(getApplicationContext(), WDPPH.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
                case R.id.linearLayoutPantPrincipalDeporte: {
                    Intent intent = new Intent(getApplicationContext(), WDPPD.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
                case R.id.linearLayoutPantPrincipalBateria: {
                    Intent intent = new Intent(getApplicationContext(), WDPPB.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
                // Sends 200 while the service is on and 201 while it is off. The icon and status
                // change only when the next status snapshot arrives.
                case R.id.imageViewPantPrincipalEncApagServConex: {
                    if (serviceEnabled == true) {
                        message = Message.obtain(null, 200, 0, 0);
                    } else {
                        message = Message.obtain(null, 201, 0, 0);
                    }
                    try {
                        serviceMessenger.send(message);
                    } catch (Exception e) {
                    }
                    break;
                }
                case R.id.textViewPantPrincipalOptimizacionBateriaAbrir: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);
                    }
                    break;
                }
                case R.id.linearLayoutPantPrincipalOpcionesAsistenteConfiguracion: {
                    Intent intent = new Intent(getApplicationContext(), WDPIC.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putInt("mIndiAccionConsejo", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                }
                case R.id.imageViewPantPrincipalBotonConfiguracion: {
                    Intent intent = new Intent(getApplicationContext(), WDPO.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
                case R.id.textViewPantPrincipalOptimizacionBateriaMostrar: {
                    uiHelper.openYoutubeVideo("xxzfQBl_dUw");
                    break;
                }
                // Acts on statusCode from the most recent verifyStatus run, matching the action
                // text on screen.
                case R.id.textViewPantPrincipalEstadoAccion: {
                    switch (statusCode) {
                        // The link is disabled at once; verifyStatus keeps it disabled while
                        // bluetoothTurningOn is set, until bluetoothReceiver sees STATE_ON.
                        case 1: {
                            TextView actionStatusText = (TextView) findViewById(R.id.textViewPantPrincipalEstadoAccion);
                            actionStatusText.setEnabled(false);
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (mBluetoothAdapter != null) {
                                if (!mBluetoothAdapter.isEnabled()) {
                                    try {
                                        bluetoothTurningOn = true;
                                        mBluetoothAdapter.enable();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            Intent intentSettings = new Intent(getApplicationContext(), WDPICo.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("mBanderaConfigurando", false);
                            intentSettings.putExtras(bundle);
                            intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentSettings);
                            break;
                        }
                        // Same 201 message the toggle icon sends to start the service.
                        case 4: {
                            message = Message.obtain(null, 201, 0, 0);
                            break;
                        }
                        case 5: {
                            message = Message.obtain(null, 203, 0, 0);
                            break;
                        }
                    }
                    try {
                        serviceMessenger.send(message);
                    } catch (Exception e) {
                    }
                    break;
                }
                // For state 1 the button is disabled and message 21 is sent; ReplyHandler enables
                // it again per the service's answer. For state 2 the store page opens.
                case R.id.textViewPantPrincipalVersionIncompatibleBotonActualizar: {
                    switch (versionState) {
                        case 1: {
                            TextView buttonToUpdate = (TextView) findViewById(R.id.textViewPantPrincipalVersionIncompatibleBotonActualizar);
                            buttonToUpdate.setEnabled(false);
                            message = Message.obtain(null, 21, 0, 0);
                            try {
                                serviceMessenger.send(message);
                            } catch (Exception e) {
                            }
                            break;
                        }
                        case 2: {
                            openRatingPage();
                            break;
                        }
                    }
                    break;
                }
                // Rewrites the count file with only the screen-on key at 0, so both sums become 0
                // and the panel hides on the refresh below.
                case R.id.textViewPantPrincipalNotifFiltradasReiniciar: {
                    try {
                        Map<String, Integer> notifFilteredMap = new HashMap<String, Integer>();
                        notifFilteredMap.put("com.ralveren.watchdroidphone.WD_PANTALLA_ENCENDIDA", 0);
                        try (FileOutputStream outputStream = openFileOutput("WDCuentaNotFilt.ppg", Context.MODE_PRIVATE);
                             ObjectOutputStream outStream = new ObjectOutputStream(outputStream)) {
                            outStream.writeObject(notifFilteredMap);
                        }
                    } catch (Exception e) {
                    }

                    try {
                        updateFilteredNotifCount();
                    } catch (Exception e) {
                        logger.logError(logTag, "onClick", e);
                    }

                    break;
                }
                case R.id.textViewPantPrincipalMultimediaConfigurar: {
                    Intent intentSettings = new Intent(getApplicationContext(), WDPOPNM.class);
                    intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentSettings);
                    break;
                }
                case R.id.linearLayoutPantPrincipalPremium:
                case R.id.imageViewPantPrincipalBarraBotonPremium: {
                    Intent intentPremium = new Intent(getApplicationContext(), WDPPr.class);
                    intentPremium.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("parametro_1", false);
                    intentPremium.putExtras(bundle);
                    startActivity(intentPremium);
                    break;
                }
                case R.id.imageViewPantPrincipalBarraBotonSeleccionarSmartwatch: {
                    Intent intentSettings = new Intent(getApplicationContext(), WDPICo.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("mBanderaConfigurando", false);
                    intentSettings.putExtras(bundle);
                    intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentSettings);
                    break;
                }
                case R.id.imageViewPantPrincipalWimLow: {
                    try {
                        String packageName = "com.ralveren.wimlow";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("market://details?id=" + packageName));
                        startActivity(intent);
                    } catch (Exception en) {
                        String packageName = "com.ralveren.wimlow";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                        startActivity(intent);
                    }
                    break;
                }
                case R.id.textViewPantPrincipalCosasNuevasMostrar: {
                    uiHelper.openYoutubeVideo("sOmMP4jf_oM");
                    break;
                }
                // The four dismiss links below store keys 5, 19, 15 and 9, the same keys
                // updateNoticeVisibility reads, so each panel stays hidden across restarts.
                case R.id.textViewPantPrincipalNoSeConectaNoMostrar: {
                    LinearLayout filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalNoSeConecta);
                    filterFilter.setVisibility(View.GONE);
                    savedData.put(5, "true");
                    saveMapSavedData();
                    break;
                }
                case R.id.textViewPantPrincipalCosasNuevasNoMostrar: {
                    LinearLayout filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalCosasNuevas);
                    filterFilter.setVisibility(View.GONE);
                    savedData.put(19, "true");
                    saveMapSavedData();
                    break;
                }
                case R.id.textViewPantPrincipalMultimediaNoMostrar: {
                    LinearLayout filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalMultimedia);
                    filterFilter.setVisibility(View.GONE);
                    savedData.put(15, "true");
                    saveMapSavedData();
                    break;
                }
                case R.id.textViewPantPrincipalTwitterNoMostrar: {
                    LinearLayout filterFilter = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalTwitter);
                    filterFilter.setVisibility(View.GONE);
                    savedData.put(9, "true");
                    saveMapSavedData();
                    break;
                }
                case R.id.textViewPantPrincipalServicioNotificacionesActivar: {
                    Intent intentSettings = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentSettings);
                    break;
                }
                case R.id.textViewPantPrincipalServicioNotificacionesVerComo: {
                    uiHelper.openYoutubeVideo("_JTm_o4X76U");
                    break;
                }
                case R.id.textViewPantPrincipalSmartwatchAndroid10VerificarPermisos: {
                    message = Message.obtain(null, 26, 0, 0);
                    // The answer arrives in ReplyHandler as what 26 and shows the permission
                    // dialog.
                    serviceMessenger.send(message);
                    break;
                }
                case R.id.textViewPantPrincipalVersionIncompatibleBotonInformacion: {
                    Intent intentSettings = new Intent(getApplicationContext(), WDPIf.class);
                    intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentSettings);
                    break;
                }

                // Tries the profile in the social app's own scheme first, then the web page; if
                // both fail, nothing happens.
                case R.id.textViewPantPrincipalTwitter:
                case R.id.textViewPantPrincipalTwitterSeguir:
                case R.id.imageViewPantPrincipalTwitter:
                case R.id.imageViewPantPrincipalTwitterAbrir: {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleApps")));
                    } catch (Exception e) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleApps")));
                        } catch (Exception e2) {
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            logger.logError(logTag, "onClick", e);
        }
    }

    /**
     * Mirrors adapter state into bluetoothEnabled and the status bar. The main status follows on
     * the next one-second verifyStatus tick.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            try {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra yields ERROR, which matches no case and changes nothing.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF: {
                            bluetoothEnabled = false;
                            bluetoothStatusText.setText(getString(R.string.txt_estado_bt_apagado));
                            break;
                        }
                        case BluetoothAdapter.STATE_TURNING_OFF: {
                            break;
                        }
                        case BluetoothAdapter.STATE_ON: {
                            // Clearing the turning-on flag lets verifyStatus enable the action
                            // link again.
                            bluetoothTurningOn = false;
                            bluetoothEnabled = true;
                            bluetoothStatusText.setText("  ");
                            break;
                        }
                        case BluetoothAdapter.STATE_TURNING_ON: {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                logger.logError(logTag, "mBTReceiver", e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Created first because every catch block below logs through logger.
            logger = new DebugLogger(getApplicationContext());
            uiHelper = new AppHelper(getApplicationContext());
        } catch (Exception e) {
            if (logger != null) {
                logger.logError(logTag, "onCreate WDIS", e);
            } else {
                e.printStackTrace();
            }
        }
        try {
            WDIS receiver = new WDIS();
            receiver.onReceive(getApplicationContext(), null);
        } catch (Exception ex) {
            logger.logError(logTag, "onCreate WDIS", ex);
        }

        try {
            // Check if app expired
            if (isPastExpiryDate() == true) {
                // The eight-digit yyyyMMdd constant is split 4, 2 and 2 into "yyyy/MM/dd" for the
                // toast.
                String strExpiryDate = String.valueOf(20230801);
                strExpiryDate = strExpiryDate.substring(0, 4) + "/" + strExpiryDate.substring(4, 6) + "/" + strExpiryDate.substring(6, 8);
                uiHelper.showToast(getString(R.string.txt_fecha_maxima, strExpiryDate));
            }

            SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // While preference "1000" is false, WDPITC is launched and this activity finishes.
            // Calling finish in onCreate makes the system skip onStart and onResume, so the layout
            // is never inflated in that case.
            boolean hasBeenOpened = prefs.getBoolean("1000", false);
            if (hasBeenOpened == false) {
                Intent intent = new Intent(getApplicationContext(), WDPITC.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                synchronized (this) {
                    // The map must be loaded before checkVersionAndFirstRun, which reads key 1
                    // from it.
                    loadMapSavedData();
                    checkVersionAndFirstRun();
                }

                setContentView(R.layout.pant_principal);

                // Kept in a field because ReplyHandler and bluetoothReceiver write the bar text
                // without looking it up again.
                bluetoothStatusText = (TextView) findViewById(R.id.textViewPantPrincipalTextoBarra);
                loadAdBanner();

                lastStateChangeTime = Calendar.getInstance().getTimeInMillis();
            }
            OpcionesStore appDatabase = new OpcionesStore(getApplicationContext());
            // Option 230 value "1" forces light mode and "2" dark mode; any other value leaves the
            // default night mode.
            String userStyle = appDatabase.getOption(230);
            if (userStyle.equals("1")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            if (userStyle.equals("2")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            appDatabase.closeDatabase();

        } catch (Exception e) {
            logger.logError(logTag, "onCreate", e);
        }
    }

    /**
     * Reloads everything another screen may have changed: saved flags, filtered counts, premium
     * state, the saved watch name and the auto-connect option.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            synchronized (this) {
                loadMapSavedData();

                updateFilteredNotifCount();

                loadAdBanner();

                OpcionesStore appDatabase = new OpcionesStore(getApplicationContext());
                watchName = "";
                // A blank option 10 leaves the name empty; otherwise it is Base64-decoded.
                if (appDatabase.getOption(10).trim().equals("") == false) {
                    watchName = new String(Base64.decode(appDatabase.getOption(10), Base64.DEFAULT));
                }
                autoConnect = Boolean.parseBoolean(appDatabase.getOption(14));
                appDatabase.closeDatabase();
            }
        } catch (Exception e) {
            logger.logError(logTag, "onResume", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                // Without an adapter bluetoothEnabled keeps its last value, false on a fresh
                // start.
                bluetoothEnabled = mBluetoothAdapter.isEnabled();
            }

            Intent intent = new Intent(this, WDS.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the Messenger arrives
            // later in onServiceConnected.
            bindRequested = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            registerReceiver(bluetoothReceiver, new IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED));
            registerReceiver(filteredNotifReceiver, new IntentFilter("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_FILTRADA"));

            updateBatteryOptimizationBanner();

            if (refreshThread == null) {
                refreshThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            while (!isInterrupted()) {
                                // Sleeps before each redraw; the interrupt from onStop ends the
                                // sleep with InterruptedException and the loop exits.
                                Thread.sleep(1000);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        verifyStatus();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                };
            }
            refreshThread.start();
        } catch (Exception e) {
            logger.logError(logTag, "onStart", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiver(bluetoothReceiver);
            unregisterReceiver(filteredNotifReceiver);

            // Dropping the reference lets onStart build a new thread next time.
            refreshThread.interrupt();
            refreshThread = null;

            // unbindService throws for a connection that is not bound, hence the bindRequested
            // check.
            if (bindRequested == true) {
                try {
                    if (serviceMessenger != null) {
                        // Message 112 is sent before unbinding, and only if a messenger was ever
                        // received.
                        Message msg = Message.obtain(null, 112, 0, 0);
                        serviceMessenger.send(msg);
                    }
                } catch (Exception e) {
                }
                unbindService(serviceConnection);
                bindRequested = false;
                serviceBound = false;
            }

        } catch (Exception e) {
            logger.logError(logTag, "onStop", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys the banner that is still shown; a failed one was already destroyed in its
        // listener.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
    }

}
