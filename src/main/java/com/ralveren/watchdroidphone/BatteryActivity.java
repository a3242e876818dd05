/*
 * Displays the paired smartwatch's battery state and charts stored battery readings together with
 * user-selected event types over a chosen time window. A bound service is reached through
 * Messengers. The activity sends it a subscription message and synchronization requests, and
 * BatteryReplyHandler receives status, progress and completion replies that update labels, the
 * toolbar and, after a sync, the chart and counts. The window is held in mRangoInicial and
 * mRangoFinal. applyPeriod, the date-range picker and the "analyze this area" button rewrite it,
 * and each rewrite is followed by drawChart and loadEventList, which query the event store for
 * that same window. Panel flags are restored from SharedPreferences in onCreate and written back
 * in onDestroy, while the chosen period is saved as soon as it is picked.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BatteryActivity extends androidx.appcompat.app.AppCompatActivity {

    DebugLogger logger;
    /**
     * Tag passed with every logger.logError call in this class. Each call also passes a second
     * label naming the method or listener that failed, so both values are needed to locate an
     * error.
     */
    String logTag = "PantPrincipalBateria";

    private AppHelper uiHelper;

    /**
     * Option store read by numeric key. onResume closes it and creates a new one so that values
     * changed on another screen are read again, and onDestroy closes it for good.
     */
    private OpcionesStore settings;
    /**
     * Event store used for chart entries, per-type counts, the first event time and the last full
     * charge. onDestroy closes it inside synchronized(this), the same monitor that the
     * synchronized loadEventList holds, so the two cannot overlap.
     */
    private EventRecordStore eventDatabase;
    /**
     * Per-event-type state (selection, color, description, quantity) shared by the chart, the
     * adapter rows and the SQL clauses sent for synchronization. onDestroy persists it with
     * saveObjects.
     */
    EventSettings eventSelection;

    private Toolbar toolbar;
    private EventListAdapter eventsAdapter;

    //mensajeros para comunicarse con el service
    private Messenger serviceMessenger = null;
    /**
     * The handler is created with no Looper argument, so it uses the Looper of the thread that
     * builds the activity and its replies are handled there. This messenger reaches the service
     * only as msg.replyTo in onServiceConnected; without that message no reply ever arrives.
     */
    private Messenger replyMessenger = new Messenger(new BatteryReplyHandler());

    /**
     * serviceBound decides whether onDestroy must unbind. syncAutoTriggered limits the automatic
     * sync driven by status messages to once per activity instance. syncWarningShown limits the
     * warning toast to once. pendingReload records that progress was seen, so the finished message
     * redraws. syncingEvents mirrors the service's flag, and while it is true requestSync sends
     * nothing.
     */
    private boolean serviceBound, syncAutoTriggered = false, syncWarningShown = false, pendingReload = false, syncingEvents = false;

    /**
     * Dispatches service replies on msg.what: 2 carries connection and battery status, 1152 sync
     * progress, 1156 sync finished, 1157 a warning toast, 1160 only the syncing flag, and 1162 the
     * number of unsynced events in the current window. An exception in any branch is logged and
     * the rest of that message is skipped.
     */
    @SuppressLint("HandlerLeak")
    private class BatteryReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                switch (msg.what) {
                    case 2: //estado de la conexión y de la batería del smartwatch
                        int estadoActualConexion = msg.getData().getInt("mUltimoEstadoConexion");
                        syncingEvents = msg.getData().getBoolean("mSincronizandoEventos");
                        // The offset is stored as an absolute value and later added to every range
                        // end that applyPeriod computes. The window is therefore pushed forward by
                        // that many milliseconds whichever clock is ahead; for example, -90000 and
                        // 90000 both give 90000.
                        timeOffset = msg.getData().getLong("mDiferenciaTiempoTelefonoMenosSmartwatch");

                        if (timeOffset < 0)
                            timeOffset = timeOffset * -1;

                        // For any status other than 51 the branch resets the overlay, the status
                        // text and the toolbar color, disables the second menu item and stops. No
                        // battery fields are updated and no automatic sync starts until a later
                        // connected status arrives.
                        if (estadoActualConexion != 51) { //no está conectado
                            syncOverlay.setVisibility(View.GONE);
                            textViewPantPrincipalBateriaEstadoRegistros.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                            textViewPantPrincipalBateriaEstadoRegistros.setText(getString(R.string.txt_conecte_smartwatch_datos_recientes));
                            toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));
                            toolbar.getMenu().getItem(1).setEnabled(false);
                            break;
                        }

                        int bateriaScala = msg.getData().getInt("mBateriaEscalaSmartwatch");
                        int bateriaNivel = msg.getData().getInt("mBateriaNivelSmartwatch");
                        int enchufado = msg.getData().getInt("mBateriaEstadoEnchufadoSmartwatch");

                        String resultadoCargaDescarga = "";

                        // Only plugged state 10 takes the not-charging branch. Every other value,
                        // including unknown ones, is treated as charging. A level equal to the
                        // scale shows the fully-charged text and computes no estimate.
                        if (enchufado != 10) {//está cargándose
                            if (bateriaScala == bateriaNivel) {
                                resultadoCargaDescarga = getString(R.string.txt_cargado_totalmente);
                            } else {
                                float tiempoPromedioCarga = msg.getData().getFloat("mTiempoPromedioCargaPorcentualHistorico");
                                if (tiempoPromedioCarga > 0) {
                                    // The average is multiplied by the units still missing and
                                    // divided by 1000 to give seconds. For example, an average of
                                    // 90000, scale 100 and level 50 gives 4500 s, which is 75
                                    // minutes, shown as 1 h 15 min. Below 60 seconds, minutes keep
                                    // their starting value of 1 and hours 0, so the text never
                                    // shows 0 minutes. An average of 0 or less shows the
                                    // "determining" text instead.
                                    long segundosCarga = (long) (tiempoPromedioCarga * (bateriaScala - bateriaNivel) / 1000);
                                    long minutosCarga = 1, horasCarga = 0;

                                    if (segundosCarga >= 60) {
                                        minutosCarga = segundosCarga / 60;
                                        if (minutosCarga >= 60) {
                                            horasCarga = minutosCarga / 60;
                                            minutosCarga -= (horasCarga * 60);
                                        }
                                    }
                                    resultadoCargaDescarga = getString(R.string.txt_carga_completa, String.valueOf(horasCarga), String.valueOf(minutosCarga));
                                } else {
                                    resultadoCargaDescarga = getString(R.string.txt_determinando_tiempo_carga);
                                }
                            }
                        } else {
                            float tiempoPromedioDescarga = msg.getData().getFloat("mTiempoPromedioDescargaPorcentualHistorico");
                            if (tiempoPromedioDescarga > 0) {
                                // Discharge uses the current level rather than the missing units.
                                // For example, an average of 36000 and level 20 gives 720 s, shown
                                // as 0 h 12 min; under 60 seconds it shows 0 h 1 min.
                                long segundosDescarga = (long) (tiempoPromedioDescarga * bateriaNivel / 1000);
                                long minutosDescarga = 1, horasDescarga = 0;

                                if (segundosDescarga >= 60) {
                                    minutosDescarga = segundosDescarga / 60;
                                    if (minutosDescarga >= 60) {
                                        horasDescarga = minutosDescarga / 60;
                                        minutosDescarga -= (horasDescarga * 60);
                                    }
                                }
                                resultadoCargaDescarga = getString(R.string.txt_descarga_total, String.valueOf(horasDescarga), String.valueOf(minutosDescarga));
                            } else {
                                resultadoCargaDescarga = getString(R.string.txt_determinando_tiempo_descarga);
                            }
                        }
                        ((TextView) findViewById(R.id.textViewPantPrincipalBateriaTiempoCargaDescarga)).setText(resultadoCargaDescarga);

                        //actualizo nivel de bateria
                        updateBatteryLevel(bateriaScala, bateriaNivel, enchufado);

                        String texto = "";
                        TextView labelDatoEstadoEnchufado = (TextView) findViewById(R.id.textViewPantPrincipalBateriaDatoEstadoEnchufado);

                        // Codes 11, 12 and 14 select the AC charger, USB port and wireless texts,
                        // 10 selects the in-use text, and any other value selects the
                        // indeterminate text. This switch reuses the texto variable for the health
                        // label further down.
                        switch (enchufado) {
                            case 10:
                                texto = getString(R.string.txt_en_uso);
                                break;
                            case 11:
                                texto = getString(R.string.txt_cargando_mediante, getString(R.string.txt_cargador_ac));
                                break;
                            case 12:
                                texto = getString(R.string.txt_cargando_mediante, getString(R.string.txt_puerto_usb));
                                break;
                            case 14:
                                texto = getString(R.string.txt_cargando_mediante, getString(R.string.txt_wireless));
                                break;
                            default:
                                texto = getString(R.string.txt_estado_indeterminado);
                                break;
                        }
                        labelDatoEstadoEnchufado.setText(texto);

                        TextView labelDatoTecnología = (TextView) findViewById(R.id.textViewPantPrincipalBateriaDatoTecnologia);
                        // The label is written in two steps: first the technology string and a
                        // state label, then, after the health switch, the health text is appended.
                        // The result reads technology - state health. Health values use
                        // BatteryManager's constants, and any unlisted value shows the
                        // unknown-failure text.
                        labelDatoTecnología.setText(msg.getData().getString("mBateriaTecnologiaSmartwatch") + " - " + getString(R.string.txt_estado) + " ");
                        switch (msg.getData().getInt("mBateriaEstadoSmartwatch")) {
                            case BatteryManager.BATTERY_HEALTH_COLD:
                                texto = getString(R.string.txt_fria);
                                break;
                            case BatteryManager.BATTERY_HEALTH_DEAD:
                                texto = getString(R.string.txt_con_problemas);
                                break;
                            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                                texto = getString(R.string.txt_sobrecalentada);
                                break;
                            case BatteryManager.BATTERY_HEALTH_GOOD:
                                texto = getString(R.string.txt_bueno);
                                break;
                            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                                texto = getString(R.string.txt_sobrevoltaje);
                                break;
                            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                                texto = getString(R.string.txt_desconocido);
                                break;
                            default:
                                texto = getString(R.string.txt_fallo_desconocido);
                        }
                        labelDatoTecnología.setText(labelDatoTecnología.getText().toString() + texto);

                        // The integer is read as tenths of a degree Celsius. For example, 315
                        // becomes 31.5 ºC, and 9 × 31.5 / 5 + 32 gives 88.70 ºF. Celsius is
                        // printed with one decimal and Fahrenheit with two, both using the default
                        // locale's number format.
                        float bateriaTemperatura = (msg.getData().getInt("mBateriaTemperaturaSmartwatch") / 10.0f);
                        //convierto a Farenheit
                        float bateriaTemperaturaFarenheit = (9.0f * bateriaTemperatura / 5.0f) + 32.0f;
                        ((TextView) findViewById(R.id.textViewPantPrincipalBateriaDatoTemperatura)).setText(String.format("%.1f", bateriaTemperatura) + "ºC / " + String.format("%.2f", bateriaTemperaturaFarenheit) + "ºF");

                        ((TextView) findViewById(R.id.textViewPantPrincipalBateriaDatoVoltaje)).setText(String.valueOf(msg.getData().getInt("mBateriaVoltajeSmartwatch") + " mV"));
                        // This line is reached only for a connected status, so the second menu
                        // item is enabled only after a complete status has been shown.
                        toolbar.getMenu().getItem(1).setEnabled(true);

                        // While the service reports that it is syncing, syncAutoTriggered is set
                        // without sending a request, so the running sync counts as the one
                        // automatic sync. Otherwise, the first connected status that finds option
                        // 1550 parsing as true calls requestSync, and later status messages do
                        // not.
                        if (!syncingEvents) {
                            if ((!syncAutoTriggered) && (Boolean.parseBoolean(settings.getOption(1550)))) {
                                syncAutoTriggered = true;
                                requestSync();
                            }
                        } else {
                            syncAutoTriggered = true;
                        }
                        break;
                    case 1152: //sincronización en curso
                        // Setting pendingReload here is what makes the next finished message
                        // redraw the chart and reload counts. The second menu item stays disabled
                        // until a finished message, a 1157 message or a connected status enables
                        // it again.
                        pendingReload = true;
                        toolbar.getMenu().getItem(1).setEnabled(false);
                        // The percentage is computed only when the initial count is positive and
                        // at least as large as mCantidadFaltaSincronizar. This avoids division by
                        // zero and keeps the result between 0 and 100. For example, an initial
                        // count of 200 and 50 in mCantidadFaltaSincronizar gives (50 × 100) / 200
                        // = 25. Both status labels get the same text.
                        if ((msg.getData().getLong("mCantindadInicialEventosSinSincronizar") > 0) && (msg.getData().getLong("mCantindadInicialEventosSinSincronizar") >= msg.getData().getLong("mCantidadFaltaSincronizar"))) { //si hay algún evento a sincronizar
                            long porcentajeSincronizacion = (msg.getData().getLong("mCantidadFaltaSincronizar") * 100) / msg.getData().getLong("mCantindadInicialEventosSinSincronizar");
                            textViewPantPrincipalBateriaEstadoRegistros.setText(getString(R.string.txt_sincronizando_porcentaje, String.valueOf(porcentajeSincronizacion)) + " %");
                            ((TextView) findViewById(R.id.textViewPantPrincipalBateriaLineChartSincronizando)).setText(getString(R.string.txt_sincronizando_porcentaje, String.valueOf(porcentajeSincronizacion)) + " %");
                        }
                        break;
                    case 1156: //sincronización finalizada
                        syncOverlay.setVisibility(View.GONE);
                        toolbar.getMenu().getItem(1).setEnabled(true);
                        textViewPantPrincipalBateriaEstadoRegistros.setText(getString(R.string.txt_datos_sincronizados));
                        textViewPantPrincipalBateriaEstadoRegistros.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                        toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));

                        // Nothing is redrawn unless a progress message came first. With period 9,
                        // the start is recomputed from the first stored event before drawing, so
                        // the all-records window begins at the earliest event the store holds
                        // after the sync.
                        if (pendingReload) {
                            if (periodIndex == 9) { //periodo todos los registros
                                mRangoInicial = eventDatabase.getFirstEventTime(deviceId, eventSelection.getEventsSql());
                            }
                            drawChart(false);
                            loadEventList();
                            pendingReload = false;
                        }

                        // The last-full-charge line is refreshed on every finished message, even
                        // when pendingReload was false.
                        updateLastFullCharge();
                        break;
                    case 1157:
                        toolbar.getMenu().getItem(1).setEnabled(true);
                        // The toast appears at most once per activity instance, while the second
                        // menu item is re-enabled on every 1157 message.
                        if (!syncWarningShown) {
                            syncWarningShown = true;
                            uiHelper.showToast(getString(R.string.txt_puede_haber_problemas));
                        }
                        break;
                    case 1160:
                        syncingEvents = msg.getData().getBoolean("mSincronizandoEventos");
                        break;
                    case 1162: //cantidad de eventos sin sincronizar en el rango
                        // A positive count is shown in red in both labels. When option 1550 parses
                        // as true, a sync is requested each time this message arrives; requestSync
                        // only recolors the toolbar while syncingEvents is true. A count of zero
                        // or less hides the overlay and shows the synced text.
                        int mCantindadEventosSinSincronizarRangoFecha = msg.getData().getInt("mCantindadEventosSinSincronizarRangoFecha");

                        if (mCantindadEventosSinSincronizarRangoFecha > 0) {
                            if (Boolean.parseBoolean(settings.getOption(1550))) {
                                requestSync();
                            }
                            textViewPantPrincipalBateriaEstadoRegistros.setText(getString(R.string.txt_hay_registros_a_sincronizar, String.valueOf(mCantindadEventosSinSincronizarRangoFecha)));
                            ((TextView) findViewById(R.id.textViewPantPrincipalBateriaLineChartSincronizando)).setText(getString(R.string.txt_hay_registros_a_sincronizar, String.valueOf(mCantindadEventosSinSincronizarRangoFecha)));
                            textViewPantPrincipalBateriaEstadoRegistros.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
                        } else {
                            syncOverlay.setVisibility(View.GONE);
                            textViewPantPrincipalBateriaEstadoRegistros.setText(getString(R.string.txt_datos_sincronizados));
                            textViewPantPrincipalBateriaEstadoRegistros.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                            toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));
                        }
                        break;
                }
            } catch (Exception e) {
                logger.logError(logTag, "HandlerReplyMsg", e);
            }
        }
    }

    private LineChart chart;
    /**
     * The status label is written by the handler, requestSync and the overlay logic. The start and
     * end labels are written by the X-axis formatter whenever the chart formats labels.
     */
    private TextView textViewPantPrincipalBateriaEstadoRegistros, textViewPantPrincipalBateriaPeriodoInicio, textViewPantPrincipalBateriaPeriodoFinal;
    /**
     * Formatters shared by the axis formatter, the selection listener and applyPeriod. Each uses
     * the default locale and the device time zone, so the same instant can print differently after
     * a time zone change.
     */
    private final SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
            mostrarHora = new SimpleDateFormat("HH", Locale.getDefault()),
            mostrarHoraMinutos = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()),
            mostrarSoloHoraMinutos = new SimpleDateFormat("HH:mm", Locale.getDefault()),
            mostrarSoloHoraMinutosSegundos = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * The current window as epoch milliseconds. Both ends go into SQL BETWEEN clauses, which
     * include their bounds, and drawChart draws a vertical line at each end.
     */
    private long mRangoInicial, mRangoFinal;
    /**
     * Holds the Handler that has enableZoomRunnable pending. onChartTranslate cancels the previous
     * one and creates a new one on each accepted gesture, so only the latest delay re-enables the
     * button.
     */
    private Handler handler;

    /**
     * Decoded from option 11 in onCreate and used to filter every store query. It stays empty if
     * onCreate fails before the decode.
     */
    private String deviceId = "";

    /**
     * These defaults apply only until onCreate reads SharedPreferences. There the touch flag
     * defaults to false rather than true, and the other defaults match these. onDestroy writes all
     * four back.
     */
    private boolean mostrarLayoutDatosBateria = true,
            mostrarLayoutEventosDetalle = false,
            mostrarLayoutEventosBloqueado = false,
            mostrarLayoutTocarEventos = true;

    //texto del evento seleccionado y texto por defecto con la cantidad de eventos en el grafico
    private String textoSeleccionado = "", textoPorDefecto = "";

    //para deshabilitar el botón de analizar el área visible mientras se mueve el grafico
    private long lastGestureTime = 0;

    /**
     * The same view handled in onClick, so tapping the overlay hides it without cancelling
     * anything in the service.
     */
    private LinearLayout syncOverlay;

    /**
     * Stays 0 until the first status message arrives. The period applied in onCreate runs before
     * the asynchronous bind delivers onServiceConnected, so that first window uses no offset.
     */
    private long timeOffset = 0;

    /**
     * On connect, message 193 with replyTo set is the only message that gives the service this
     * activity's reply messenger; without it the handler receives nothing. onServiceDisconnected
     * clears serviceMessenger, so a later requestSync fails at send, and its catch hides the
     * overlay again.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                serviceMessenger = new Messenger(service);
                serviceBound = true;
                Message msg = Message.obtain(null, 193, 1, 1);
                msg.replyTo = replyMessenger;

                serviceMessenger.send(msg);
            } catch (Exception e) {
                logger.logError(logTag, "mConnection", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceMessenger = null;
        }
    };

    private TextView selectedEventText;

    /**
     * Index into the period list built in onClick: 0 is custom, 1 to 8 are fixed windows and 9 is
     * all records. Indices 0 and 9 change how the SQL clauses are built in the handler,
     * applyPeriod and requestSync.
     */
    private int periodIndex = 2; // 6 hours by default

    /**
     * Normalizes the level to a percentage only when scale is positive, not already 100 and at
     * least the level. For example, scale 200 and level 150 give 75, while level 120 with scale
     * 100 stays 120. The drawable is high above 45, medium above 15 and low otherwise, so 45 is
     * medium and 15 is low. Plugged states other than 10 and 19 get the charging icon set.
     */
    private void updateBatteryLevel(int scale, int level, int pluggedState) {
        try {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarPantPrincipalBateria);

            progressBar.setVisibility(View.VISIBLE);

            if ((scale > 0) && (scale != 100) && (scale >= level))
                level = (level * 100) / scale;

            // The maximum is fixed at 100 because the level has already been converted to a
            // percentage when the scale allows it.
            progressBar.setMax(100);

            if (level > 45) {
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.estilo_barra_progreso_bateria_carga_alta));
            } else if (level > 15) {
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.estilo_barra_progreso_bateria_carga_media));
            } else {
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.estilo_barra_progreso_bateria_carga_baja));
            }

            progressBar.setProgress(level);
            ((TextView) findViewById(R.id.textViewPantPrincipalBateriaPorcentaje)).setText(String.valueOf(level) + "%");

            ImageView bCargando = (ImageView) findViewById(R.id.imageViewPantPrincipalBateriaDatoEstadoEnchufado);
            if ((pluggedState != 10) && (pluggedState != 19)) {
                bCargando.setImageDrawable(eventSelection.getBatteryChargingIcon(level));
            } else {
                bCargando.setImageDrawable(eventSelection.getBatteryDischargingIcon(level));
            }
        } catch (Exception e) {
            logger.logError(logTag, "onVerificarPorcentajeBateria", e);
        }
    }

    /**
     * Tints the touch-events toggle with the normal or the disabled color according to
     * mostrarLayoutTocarEventos. It runs from updateVisibility at startup and after each toggle in
     * onClick.
     */
    private void updateTouchIcon() {
        try {
            ImageView imageViewTocarEventos = (ImageView) findViewById(R.id.imageViewPantPrincipalBateriaGraficoTocarEventos);
            if (mostrarLayoutTocarEventos) {
                imageViewTocarEventos.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedio));
            } else {
                imageViewTocarEventos.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedioDeshabilitado));
            }
        } catch (Exception e) {
            logger.logError(logTag, "onVerificarTocarEvnetos", e);
        }
    }

    /**
     * Finds the newest fecha_hora for this device with tipo_evento 12 and valor 100, then shows it
     * as a medium date plus HH:mm. A result of 0 or less shows the no-data text. It runs at
     * startup and after each finished sync.
     */
    private void updateLastFullCharge() {
        try {
            //busco fecha de la última carga completa
            long fechaHoraUltimaCargaCompleta = eventDatabase.queryLong("SELECT MAX(fecha_hora) AS fecha_hora FROM RegistrosDeEventos WHERE dispositivo = '" + deviceId.replace("'", "''") + "' AND tipo_evento = 12 AND valor = 100");

            TextView textUltimaCargaCompleta = (TextView) findViewById(R.id.textViewPantPrincipalBateriaDatoUltimaCargaCompleta);
            if (fechaHoraUltimaCargaCompleta > 0) {
                // This local formatter hides the field of the same name, which prints only hours;
                // here hours and minutes are needed.
                SimpleDateFormat mostrarHora = new SimpleDateFormat("HH:mm", Locale.getDefault());

                textUltimaCargaCompleta.setText(getString(R.string.txt_ultima_carga_completa, DateFormat.getDateInstance(DateFormat.MEDIUM).format(fechaHoraUltimaCargaCompleta) + " - "
                        + getString(R.string.txt_hora) + ": " + mostrarHora.format(fechaHoraUltimaCargaCompleta)));
            } else {
                textUltimaCargaCompleta.setText(getString(R.string.txt_ultima_carga_completa, getString(R.string.txt_sin_datos)));
            }
        } catch (Exception e) {
            logger.logError(logTag, "onVerificarUltimaCargaCompleta", e);
        }
    }

    /**
     * Shows the closed or the open padlock from mostrarLayoutEventosBloqueado. When the lock is
     * closed, a chart selection does not expand the detail panel.
     */
    private void updateLockIcon() {
        try {
            ((ImageView) findViewById(R.id.imageViewPantPrincipalBateriaEventosBloquear)).setImageDrawable((mostrarLayoutEventosBloqueado ? getResources().getDrawable(R.drawable.icono_candado_cerrado) : getResources().getDrawable(R.drawable.icono_candado_abierto)));
        } catch (Exception e) {
            logger.logError(logTag, "onVerificarLayoutEventosBloqueado", e);
        }
    }

    /**
     * Applies the restored flags to both panels and then refreshes the lock and touch icons. The
     * data arrow is set to the down icon only when that panel is hidden, and the detail arrow to
     * the up icon only when that panel is shown. The other state keeps the layout's icon, which
     * onClick later rotates by 180 degrees.
     */
    private void updateVisibility() {
        try {
            LinearLayout layoutDatosBateria = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalBateriaDatos);

            if (mostrarLayoutDatosBateria) {
                layoutDatosBateria.setVisibility(View.VISIBLE);
            } else {
                ((ImageView) findViewById(R.id.imageViewPantPrincipalBateriaDatosCerrar)).setImageDrawable(getResources().getDrawable(R.drawable.icono_flecha_abajo));
                layoutDatosBateria.setVisibility(View.GONE);
            }

            LinearLayout layoutEventosDetalle = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalBateriaEventoSeleccionado);
            if (mostrarLayoutEventosDetalle) {
                ((ImageView) findViewById(R.id.imageViewPantPrincipalBateriaEventosCerrar)).setImageDrawable(getResources().getDrawable(R.drawable.icono_flecha_arriba));
                layoutEventosDetalle.setVisibility(View.VISIBLE);
            } else {
                layoutEventosDetalle.setVisibility(View.GONE);
            }

            updateLockIcon();
            updateTouchIcon();
        } catch (Exception e) {
            logger.logError(logTag, "onVerificarVisivilidadLayout", e);
        }
    }

    /**
     * Rows are a copy of the event type ids taken at construction, so new types need a new
     * adapter. Every value shown in a row is read from eventSelection at bind time, so changing
     * eventSelection and calling notifyDataSetChanged is enough to refresh the list.
     */
    class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {
        final BatteryActivity mActividadPrincipal = BatteryActivity.this;
        final List<Integer> items = new ArrayList<Integer>();

        public EventListAdapter(ArrayList<Integer> eventTypes) {
            try {
                items.addAll(eventTypes);
            } catch (Exception e) {
                logger.logError(logTag, "RecyclerListAdapter", e);
            }
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EventViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pant_principal_bateria_evento_item, parent, false));
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            try {
                // The checkbox only reflects the stored selection. Selection is toggled by the row
                // click listener below, not by the checkbox itself.
                holder.checkBox.setChecked(eventSelection.isSelected(items.get(position)));

                // Type 5 rows show only the description, with no quantity, and drawChart plots
                // that type as a line of levels rather than as counted events.
                if (items.get(position) == 5) { //si es el evento batería
                    holder.descriptionText.setText(eventSelection.getDescription(items.get(position)));
                } else {
                    // The quantity comes from eventSelection. loadEventList passes eventSelection
                    // to the store for this device and window and then rebinds every row.
                    holder.descriptionText.setText(eventSelection.getDescription(items.get(position)) + " - " + eventSelection.getQuantity(items.get(position)));
                }

                holder.colorView.setBackground(new ColorSwatchDrawable(eventSelection.getColor(items.get(position))));

                holder.colorView.setOnClickListener(new com.ralveren.watchdroidphone.ColorPickerClickListener(this, holder));

                // getAdapterPosition is read at click time, so the toggle targets the row's
                // current position even if the list has changed since this holder was bound.
                // notifyItemChanged rebinds the checkbox, and drawChart(false) redraws without
                // fitScreen.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            eventSelection.setSelected(items.get(holder.getAdapterPosition()), !eventSelection.isSelected(items.get(holder.getAdapterPosition())));
                            notifyItemChanged(holder.getAdapterPosition());
                            //dibuja grafico
                            drawChart(false);
                        } catch (Exception e) {
                            logger.logError(logTag, "onBindViewHolder-onItemClick", e);
                        }
                    }
                });
            } catch (Exception e) {
                logger.logError(logTag, "onBindViewHolder", e);
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Looks up the three row views once per holder, so binding does not repeat the
         * findViewById calls.
         */
        public class EventViewHolder extends RecyclerView.ViewHolder {
            public final TextView descriptionText;
            public final View colorView;
            public final CheckBox checkBox;

            public EventViewHolder(View view) {
                super(view);

                checkBox = (CheckBox) view.findViewById(R.id.checkboxPantPrincipalBateriaEventoItemSeleccionado);
                descriptionText = (TextView) view.findViewById(R.id.textViewPantPrincipalBateriaEventoItemDescripcion);
                colorView = (View) view.findViewById(R.id.viewPantPrincipalBateriaEventoItemColor);
            }
        }

        class ColorPickerClickListener implements View.OnClickListener {
            private final EventListAdapter dialogAdapter;
            private final EventListAdapter.EventViewHolder dialogHolder;

            ColorPickerClickListener(EventListAdapter adapter, EventListAdapter.EventViewHolder holder) {
                dialogAdapter = adapter;
                dialogHolder = holder;
            }

            @Override
            public void onClick(View view) {
            }
        }
    }

    /**
     * mPantallaFinalizoDeCargarAnuncios prevents the banner from being built twice and is cleared
     * when the banner fails to load. mAdAdmobYaApareció becomes true only after the interstitial
     * has loaded, and every show call checks it.
     */
    private boolean mPantallaFinalizoDeCargarAnuncios = false, mAdAdmobYaApareció = false;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;

    private void loadAds() {
        try {
            //inicializo los ads si no están deshabilitados
            Boolean comprado = Boolean.parseBoolean(settings.getOption(62));
            if (!comprado) {
                //anuncio Interstitial
                loadInterstitial();

                //banner
                FrameLayout adViewLayout = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantPrincipalBateria);
                try {
                    if (!mPantallaFinalizoDeCargarAnuncios) {
                        mPantallaFinalizoDeCargarAnuncios = true;
                        adViewLayout.setVisibility(View.VISIBLE);

                        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
                            }
                        });

                        // The banner width is passed in density-independent pixels, computed as
                        // widthPixels / density. For example, 1080 / 2.625 gives 411.
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        final com.google.android.gms.ads.AdView mAdView = new com.google.android.gms.ads.AdView(this);
                        mAdView.setAdUnitId(getString(R.string.id_admob_banner));

                        adViewLayout.addView(mAdView);
                        com.google.android.gms.ads.AdRequest adRequestAdmob = new com.google.android.gms.ads.AdRequest.Builder().build();

                        com.google.android.gms.ads.AdSize adSize = com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (displayMetrics.widthPixels / displayMetrics.density));
                        // Size and unit id are both set before loadAd, which needs them to request
                        // an ad.
                        mAdView.setAdSize(adSize);

                        mAdView.loadAd(adRequestAdmob);

                        mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdClosed() {
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                try {
                                    // Failure clears the guard, so another loadAds call would
                                    // build a banner again.
                                    mPantallaFinalizoDeCargarAnuncios = false;
                                } catch (Exception e) {
                                }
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

                            @Override
                            public void onAdClicked() {
                            }
                        });
                    }
                } catch (Exception e) {
                    logger.logError(logTag, "mAdView", e);
                }
            }
        } catch (Exception e) {
            logger.logError(logTag, "onCargarAds", e);
        }
    }

    private boolean mInterstitialIniciadoCorrectamente = false;

    /**
     * Runs only when uiHelper.checkAdsActive() returns true, and only once per activity because of
     * mInterstitialIniciadoCorrectamente. The load is asynchronous, so the flag set in onAdLoaded
     * is what later lets back and navigation show the ad.
     */
    private void loadInterstitial() {
        try {
            if (uiHelper.checkAdsActive()) {
                if (!mInterstitialIniciadoCorrectamente) {
                    mInterstitialIniciadoCorrectamente = true;
                    mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
                    mInterstitialAd.setAdUnitId(getString(R.string.id_admob_intersticial));

                    com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);

                    mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdClosed() {
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                        }

                        @Override
                        public void onAdLeftApplication() {
                        }

                        @Override
                        public void onAdLoaded() {
                            try {//anuncio se cargó correctamente
                                // Only a successful load sets this flag. A failed load leaves it
                                // false, so no show call is made.
                                mAdAdmobYaApareció = true;
                            } catch (Exception e) {
                                logger.logError(logTag, "onAdLoaded", e);
                            }
                        }

                        @Override
                        public void onAdOpened() {
                        }

                        @Override
                        public void onAdClicked() {
                        }
                    });
                }
            }
        } catch (Exception e) {
            logger.logError(logTag, "onCargarInterstitial", e);
        }
    }

    //para cargar los eventos de acuerdo con la selección del usuario
    private synchronized void loadEventList() {
        // Builds the inclusive date clause from the current window and passes it with deviceId and
        // eventSelection to the store, then rebinds every row. The method is synchronized on the
        // activity, so it cannot run while onDestroy closes the store.
        try {
            String condicionFecha = " AND (fecha_hora BETWEEN " + mRangoInicial + " AND " + mRangoFinal + ")";
            eventDatabase.loadBatteryEventCounts(deviceId, condicionFecha, eventSelection);
            eventsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            logger.logError(logTag, "onCargarListadoEventos", e);
        }
    }

    //para mostrar los datos en el grafico
    final void drawChart(boolean analizarTodosLosDatosVisibles) {
        // Rebuilds the chart from scratch for the current window. Entry x values are epoch
        // milliseconds minus eventDatabase.getTimeBase(). The selection listener, the axis
        // formatter and the analyze button add the base back to get real times.
        try {
            this.chart.clear(); //borro todos los datos

            ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSetsList = new ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet>(); //obtengo todos los datos y los agrego a la lista

            String condicionFecha = " AND (fecha_hora BETWEEN " + mRangoInicial + " AND " + mRangoFinal + ")";

            // The battery line's label is "5". onValueSelected checks that label to show a
            // percentage instead of an event description, and other data sets carry their own
            // labels, which it parses as type ids.
            if (eventSelection.isSelected(5)) {
                //obtengo datos de eventos de batería
                com.github.mikephil.charting.data.LineDataSet mDataSetBateria = new com.github.mikephil.charting.data.LineDataSet(this.eventDatabase.getBatteryEntries(deviceId, condicionFecha, mRangoInicial, mRangoFinal), "5");
                mDataSetBateria.setColor(eventSelection.getColor(5));
                mDataSetBateria.setDrawCircles(true);
                mDataSetBateria.setCircleColor(eventSelection.getColor(5));
                mDataSetBateria.setDrawValues(false);
                mDataSetBateria.setDrawHighlightIndicators(true);
                mDataSetBateria.setLineWidth(3);
                dataSetsList.add(mDataSetBateria);
            }

            //obtengo resto de los eventos selccionados
            ArrayList<com.github.mikephil.charting.data.LineDataSet> mDataSets = this.eventDatabase.getEventDataSets(deviceId, condicionFecha, mRangoInicial, eventSelection);

            //marcas en el inicio y el final del rango
            dataSetsList.add(this.eventDatabase.createVerticalLine(mRangoInicial - this.eventDatabase.getTimeBase(), 0, 100, Color.rgb(0, 0, 0), "0"));
            // Together with the previous line this adds black vertical lines at both window ends,
            // spanning the 0 to 100 Y range set in onCreate. Both are added before the event data
            // sets.
            dataSetsList.add(this.eventDatabase.createVerticalLine(mRangoFinal - this.eventDatabase.getTimeBase(), 0, 100, Color.rgb(0, 0, 0), "1"));

            //agrego a la lista todos los anotados
            dataSetsList.addAll(mDataSets);

            //lo paso como ILineDataSet al objeto LineData
            com.github.mikephil.charting.data.LineData data = new com.github.mikephil.charting.data.LineData(dataSetsList);

            //lo paso a LineData
            this.chart.setData(data);

            // Only callers passing true reset zoom and pan. The item toggles, menu actions and
            // sync reload pass false.
            if (analizarTodosLosDatosVisibles) {
                this.chart.fitScreen();
            }

            //actualizo el grafico
            this.chart.invalidate();

            // Rebuilds the default summary text from eventSelection.getPosition(). The summary
            // label is overwritten only while the detail panel is visible and the label is not
            // showing the "touch an event" prompt.
            textoPorDefecto = getString(R.string.txt_eventos_en_el_grafico, String.valueOf(eventSelection.getPosition()));

            //si la vista de información de eventos selecccionados está visible
            if (((LinearLayout) findViewById(R.id.linearLayoutPantPrincipalBateriaEventoSeleccionado)).getVisibility() == View.VISIBLE && (!selectedEventText.getText().toString().equals(getString(R.string.txt_toque_evento_en_el_grafico)))) {
                selectedEventText.setText(textoPorDefecto);
            }
        } catch (Exception e) {
            logger.logError(logTag, "onCrearGrafico", e);
        }
    }

    //determina el rango según el periodo seleccionado, actualiza el grafico y envía la condición al smartwatch
    private void applyPeriod(int selectedPeriod, boolean updateRange) {
        // Each fixed period subtracts its length from now for the start and sets the end to now
        // plus timeOffset; for example, period 2 at 12:00 gives 06:00 to 12:00 plus the offset.
        // applyPeriod receives 0 only from the stored preference in onCreate, because the dialog
        // handles 0 itself. In that case it writes 2 back and uses a 48-hour window. An unknown
        // index leaves the window as it is, but the chart is still redrawn and the clause still
        // sent.
        try {
            this.periodIndex = selectedPeriod;
            Calendar calendario = Calendar.getInstance();
            TextView tViewPeriodo = (TextView) findViewById(R.id.textViewPantPrincipalBateriaPeriodo);

            switch (selectedPeriod) {
                case 0: //personalizado
                    //guardo esta configuración
                    SharedPreferences mPreferenciaPeriodoBateria = (SharedPreferences) getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    SharedPreferences.Editor editorPeriodoBateria = mPreferenciaPeriodoBateria.edit();
                    editorPeriodoBateria.putInt("PERIODO_SELECCIONADO_BATERIA", 2);
                    editorPeriodoBateria.apply();

                    //vuelvo a las últimas 48 horas
                    tViewPeriodo.setText(getString(R.string.txt_periodo_ultimas_48_hora));
                    calendario.add(Calendar.DAY_OF_MONTH, -2);
                    mRangoInicial = calendario.getTime().getTime();
                    mRangoFinal = Calendar.getInstance().getTime().getTime() + timeOffset;

                    break;
                case 1: //última hora
                    tViewPeriodo.setText(getString(R.string.txt_periodo_ultima_hora));
                    calendario.add(Calendar.HOUR_OF_DAY, -1);
                    mRangoInicial = calendario.getTime().getTime();
                    mRangoFinal = Calendar.getInstance().getTime().getTime() + timeOffset;
                    break;
                case 2: // últimas 6 horas
                    tViewPeriodo.setText(getString(R.string.txt_periodo_ultimas_6_hora));
                    calendario.add(Calendar.HOUR_OF_DAY, -6);
                    mRangoInicial = calendario.getTime().getTime();
                    mRangoFinal = Calendar.getInstance().getTime().getTime() + timeOffset;
                    break;
                case 3: //últimas 12 horas
                    tViewPeriodo.setText(getString(R.string.txt_periodo_ultimas_12_hora));
                    calendario.add(Calendar.HOUR_OF_DAY, -12);
                    mRangoInicial = calendario.getTime().getTime();
                    mRangoFinal = Calendar.getInstance().getTime().getTime() + timeOffset;
                    break;
                case 4: //últimas 24 horas
                    tViewPeriodo.setText(getString(R.string.txt_periodo_ultimas_24_hora));
                    calendario.add(Calendar.DAY_OF_MONTH, -1);
                    mRangoInicial = calendario.getTime().getTime();
                    mRangoFinal = Calendar.getInstance().getTime().getTime() + timeOffset;
                    break;
                case 5: //últimas 48 horas
                    tViewPeriodo.setText(getString(R.string.txt_periodo_ultimas_48_hora));
                    calendario.add(Calendar.DAY_OF_MONTH, -2);
                    mRangoInicial = calendario.getTime().getTime();
                    mRangoFinal = Calendar.getInstance().getTime().getTime() + timeOffset;
                    break;
                case 6: //últimos 7 dias
                    tViewPeriodo.setText(getString(R.string.txt_periodo_ultimos_7_dias));
                    calendario.add(Calendar.DAY_OF_MONTH, -7);
                    mRangoInicial = calendario.getTime().getTime();
                    mRangoFinal = Calendar.getInstance().getTime().getTime() + timeOffset;
                    break;
                case 7: //últimos 14 dias
                    tViewPeriodo.setText(getString(R.string.txt_periodo_ultimos_14_dias));
                    calendario.add(Calendar.DAY_OF_MONTH, -14);
                    mRangoInicial = calendario.getTime().getTime();
                    mRangoFinal = Calendar.getInstance().getTime().getTime() + timeOffset;
                    break;
                case 8: // últimos 30 días
                    tViewPeriodo.setText(getString(R.string.txt_periodo_ultimos_30_dias));
                    calendario.add(Calendar.DAY_OF_MONTH, -30);
                    mRangoInicial = calendario.getTime().getTime();
                    mRangoFinal = Calendar.getInstance().getTime().getTime() + timeOffset;
                    break;
                case 9: //todos los registros
                    tViewPeriodo.setText(getString(R.string.txt_periodo_todos_los_registros));
                    mRangoInicial = eventDatabase.getFirstEventTime(deviceId, eventSelection.getEventsSql());
                    mRangoFinal = Calendar.getInstance().getTime().getTime() + timeOffset;
                    break;
                default:
            }

            // The chart and the counts are refreshed before the clause is sent, so the screen
            // reflects the new window even if sending fails.
            drawChart(updateRange);
            loadEventList();

            //aplico la selección del usuario en el smartwatch para obtener solo los eventos seleccionados de forma correcta
            String condicionFecha = "";
            // For all records, the sent clause uses 0 as the lower bound instead of mRangoInicial.
            // Every other period sends the explicit window, and both forms append the
            // selected-events clause.
            if (periodIndex == 9) { //9: TODOS LOS REGISTROS
                condicionFecha = " AND (fecha_hora BETWEEN 0 AND " + mRangoFinal + ") AND " + eventSelection.getEventsSql();
            } else {
                condicionFecha = " AND (fecha_hora BETWEEN " + mRangoInicial + " AND " + mRangoFinal + ") AND " + eventSelection.getEventsSql();
            }

            // Sent as "1150:1161:" followed by the Base64 of the UTF-8 clause. Base64.DEFAULT
            // inserts line breaks every 76 characters and ends with a newline, and these are part
            // of the text sent.
            uiHelper.sendBluetoothMessage(String.valueOf(1150) + ":" + String.valueOf(1161) + ":" + Base64.encodeToString(condicionFecha.getBytes("UTF-8"), Base64.DEFAULT));
            //fin de la configuración de condición de eventos

            TextView tViewEventoSeleccionadoFecha = (TextView) findViewById(R.id.textViewPantPrincipalBateriaEventoSeleccionadoFecha);
            TextView tViewEventoSeleccionadoHora = (TextView) findViewById(R.id.textViewPantPrincipalBateriaEventoSeleccionadoHora);

            // After a period change, the selected-event date and time labels show the window end
            // rather than a chart entry.
            tViewEventoSeleccionadoFecha.setText(formatoFecha.format(new Date(mRangoFinal)));
            tViewEventoSeleccionadoHora.setText(mostrarSoloHoraMinutosSegundos.format(new Date(mRangoFinal)));
        } catch (Exception e) {
            logger.logError(logTag, "onDeterminarRangoSegunSeleccion", e);
        }
    }

    /**
     * Dispatches on the clicked view's id. Each panel toggle collapses or expands its panel, flips
     * the flag saved in onDestroy and rotates the arrow by 180 degrees in the matching direction.
     */
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.linearLayoutPantPrincipalBateriaDatosCerrar:
                    LinearLayout layoutDatos = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalBateriaDatos);
                    ImageView ivCerrarDatos = (ImageView) findViewById(R.id.imageViewPantPrincipalBateriaDatosCerrar);
                    if (layoutDatos.getVisibility() == View.VISIBLE) {
                        uiHelper.collapseView(layoutDatos);
                        mostrarLayoutDatosBateria = false;
                        ivCerrarDatos.animate().rotationBy(-180);
                    } else {
                        uiHelper.expandView(layoutDatos);
                        mostrarLayoutDatosBateria = true;
                        ivCerrarDatos.animate().rotationBy(180);
                    }
                    break;
                case R.id.linearLayoutPantPrincipalBateriaPeriodo:
                    // The array order matches periodIndex: position 0 is custom and positions 1 to
                    // 9 are the cases of applyPeriod.
                    final String[] itemsPeriodos = {getString(R.string.txt_periodo_personalizado), getString(R.string.txt_periodo_ultima_hora), getString(R.string.txt_periodo_ultimas_6_hora), getString(R.string.txt_periodo_ultimas_12_hora), getString(R.string.txt_periodo_ultimas_24_hora), getString(R.string.txt_periodo_ultimas_48_hora), getString(R.string.txt_periodo_ultimos_7_dias), getString(R.string.txt_periodo_ultimos_14_dias), getString(R.string.txt_periodo_ultimos_30_dias), getString(R.string.txt_periodo_todos_los_registros)};

                    //muestro todas las opciones:
                    SharedPreferences mPreferenciaPeriodoBateria = (SharedPreferences) getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    androidx.appcompat.app.AlertDialog.Builder mSeleccionarPeriodoBateria = new androidx.appcompat.app.AlertDialog.Builder(this);

                    mSeleccionarPeriodoBateria.setCancelable(true);
                    mSeleccionarPeriodoBateria.setTitle(getString(R.string.txt_periodo));
                    // The checked item comes from the saved preference, defaulting to 2, so it can
                    // differ from periodIndex after the analyze button has changed the window.
                    mSeleccionarPeriodoBateria.setSingleChoiceItems(itemsPeriodos, mPreferenciaPeriodoBateria.getInt("PERIODO_SELECCIONADO_BATERIA", 2), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            try {
                                if (which == 0) { //opción del usuario: personalizado
                                    TextView tViewPeriodo = (TextView) findViewById(R.id.textViewPantPrincipalBateriaPeriodo);
                                    tViewPeriodo.setText(getString(R.string.txt_periodo_personalizado));

                                    //abro el cuadro de dialogo de Material Calendar
                                    final com.google.android.material.datepicker.MaterialDatePicker.Builder builder = com.google.android.material.datepicker.MaterialDatePicker.Builder.dateRangePicker();

                                    //el inicio no puede ser anterior a 60 días atrás ni el final posterior al momento actual
                                    Calendar calendarioDosMesesAtras = Calendar.getInstance();
                                    calendarioDosMesesAtras.add(Calendar.DAY_OF_MONTH, -60);

                                    // The picker's initial selection is clamped to the last 60
                                    // days and to now. For example, a window starting 90 days ago
                                    // opens at 60 days ago, and a window ending after now, because
                                    // of timeOffset, opens at now.
                                    long dstart = calendarioDosMesesAtras.getTime().getTime() > mRangoInicial ? calendarioDosMesesAtras.getTime().getTime() : mRangoInicial; //cojo el rango según sea mayor
                                    long dend = Calendar.getInstance().getTime().getTime() < mRangoFinal ? Calendar.getInstance().getTime().getTime() : mRangoFinal; //cojo el rango según sea menor

                                    //resto la diferencia de la zona horaria local
                                    int offset = TimeZone.getDefault().getOffset(dstart);

                                    dstart -= offset;
                                    dend -= TimeZone.getDefault().getOffset(dend);

                                    builder.setSelection(new androidx.core.util.Pair<>(Long.valueOf(dstart), Long.valueOf(dend)));

                                    builder.setCalendarConstraints(new com.google.android.material.datepicker.CalendarConstraints.Builder().build());
                                    builder.setTitleText(getString(R.string.txt_seleccione_un_rango_de_fechas));

                                    //estilo del diálogo
                                    builder.setTheme(R.style.EstiloSeleccionRangoFechasDialogo);
                                    final com.google.android.material.datepicker.MaterialDatePicker picker = builder.build();

                                    // The picker is shown before its listener is added, which is
                                    // enough because the listener fires only when the positive
                                    // button is pressed later.
                                    picker.show(getSupportFragmentManager(), picker.toString());

                                    picker.addOnPositiveButtonClickListener(new com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener<androidx.core.util.Pair<Long, Long>>() {
                                        @Override
                                        public void onPositiveButtonClick(androidx.core.util.Pair<Long, Long> selection) {
                                            try {
                                                //corrección de la zona horaria local
                                                int offset = TimeZone.getDefault().getOffset(selection.first);

                                                // periodIndex becomes 0, so later clauses in the
                                                // handler and requestSync use this explicit window
                                                // instead of the all-records form.
                                                mRangoInicial = selection.first - offset;
                                                periodIndex = 0;

                                                //genero la hora final: es el día que seleccionó a las 23:59:59.000
                                                Calendar calendario = Calendar.getInstance();
                                                // The end becomes 23:59:59.000 of the chosen last
                                                // day in local time. For example, picking the 10th
                                                // to the 12th ends the window at the 12th, 23:59:59.
                                                calendario.setTime(new Date(selection.second - TimeZone.getDefault().getOffset(selection.second)));
                                                calendario.set(Calendar.HOUR_OF_DAY, 23);
                                                calendario.set(Calendar.MINUTE, 59);
                                                calendario.set(Calendar.SECOND, 59);
                                                calendario.set(Calendar.MILLISECOND, 0);

                                                mRangoFinal = calendario.getTime().getTime();
                                                // The end is capped at now with no timeOffset added,
                                                // unlike the fixed periods in applyPeriod.
                                                if (mRangoFinal > Calendar.getInstance().getTime().getTime())
                                                    mRangoFinal = Calendar.getInstance().getTime().getTime();

                                                drawChart(true);
                                                loadEventList();

                                                // The custom window always sends explicit bounds,
                                                // with no all-records special case.
                                                String condicionFecha = " AND (fecha_hora BETWEEN " + mRangoInicial + " AND " + mRangoFinal + ") AND " + eventSelection.getEventsSql();

                                                //aplico selección por Smartwatch
                                                uiHelper.sendBluetoothMessage(String.valueOf(1150) + ":" + String.valueOf(1161) + ":" + Base64.encodeToString(condicionFecha.getBytes("UTF-8"), Base64.DEFAULT));
                                            } catch (Exception e) {
                                                logger.logError(logTag, "onPositiveButtonClick MaterialDatePicker", e);
                                            }
                                        }
                                    });
                                } else {
                                    applyPeriod(which, true);
                                }

                                //guardo esta configuración
                                SharedPreferences mPreferenciaPeriodoBateria = (SharedPreferences) getSharedPreferences(getPackageName(), MODE_PRIVATE);
                                SharedPreferences.Editor editorPeriodoBateria = mPreferenciaPeriodoBateria.edit();
                                editorPeriodoBateria.putInt("PERIODO_SELECCIONADO_BATERIA", which);
                                editorPeriodoBateria.apply();
                                dialog.dismiss();
                            } catch (Exception e) {
                                logger.logError(logTag, "onClick-Selecc-TemaTelefono", e);
                            }
                        }
                    });
                    mSeleccionarPeriodoBateria.show();
                    break;
                // Hiding the overlay does not stop the sync. The handler keeps updating the
                // labels, and a finished message hides the overlay again.
                case R.id.linearLayoutPantPrincipalBateriaLineChartSincronizando:
                    syncOverlay.setVisibility(View.GONE);
                    break;
                case R.id.imageViewPantPrincipalBateriaEventosBloquear:
                    // Only the flag and the icon change here. onValueSelected reads the flag the
                    // next time an entry is tapped.
                    mostrarLayoutEventosBloqueado = (mostrarLayoutEventosBloqueado ? false : true);
                    updateLockIcon();
                    break;
                case R.id.imageViewPantPrincipalBateriaGraficoTocarEventos:
                    // Only affects touches that start after the toggle, since the chart's touch
                    // listener checks the flag on each ACTION_DOWN.
                    mostrarLayoutTocarEventos = (mostrarLayoutTocarEventos ? false : true);

                    if (mostrarLayoutTocarEventos) {
                        uiHelper.showToast(getString(R.string.txt_seleccion_eventos_activado));
                    } else {
                        uiHelper.showToast(getString(R.string.txt_seleccion_eventos_desactivado));
                    }

                    updateTouchIcon();
                    break;
                case R.id.imageViewPantPrincipalBateriaGraficoAnalizarEstaArea:
                    // Converts the visible x span back to epoch milliseconds by adding the time
                    // base. periodIndex is unchanged and no Bluetooth clause is sent, so only the
                    // chart and the counts follow the new window.
                    mRangoInicial = (long) this.chart.getLowestVisibleX() + this.eventDatabase.getTimeBase();
                    mRangoFinal = (long) this.chart.getHighestVisibleX() + this.eventDatabase.getTimeBase();

                    drawChart(true);
                    loadEventList();

                    uiHelper.showToast(getString(R.string.txt_se_cargaron_eventos_solo_area_visible));
                    break;
                case R.id.imageViewPantPrincipalBateriaEventosCerrar:
                    LinearLayout layoutEventosDetallados = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalBateriaEventoSeleccionado);
                    ImageView ivCerrarEventosSelecionado = (ImageView) findViewById(R.id.imageViewPantPrincipalBateriaEventosCerrar);
                    if (layoutEventosDetallados.getVisibility() == View.VISIBLE) {
                        uiHelper.collapseView(layoutEventosDetallados);
                        // When the panel collapses, the summary line shows the last selected
                        // entry; when it expands, it shows the default count text. The "touch an
                        // event" prompt is left as it is in both cases.
                        if (!selectedEventText.getText().toString().equals(getString(R.string.txt_toque_evento_en_el_grafico)))
                            selectedEventText.setText(textoSeleccionado);
                        mostrarLayoutEventosDetalle = false;
                        ivCerrarEventosSelecionado.animate().rotationBy(-180);
                    } else {
                        uiHelper.expandView(layoutEventosDetallados);
                        if (!selectedEventText.getText().toString().equals(getString(R.string.txt_toque_evento_en_el_grafico)))
                            selectedEventText.setText(textoPorDefecto);
                        mostrarLayoutEventosDetalle = true;
                        ivCerrarEventosSelecionado.animate().rotationBy(180);
                    }
                    break;
            }
        } catch (Exception e) {
            logger.logError(logTag, "onClick", e);
        }
    }

    /**
     * Shows the interstitial only if it has loaded. super.onBackPressed runs after the try, so
     * back navigation happens even if showing the ad throws.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mAdAdmobYaApareció)
                mInterstitialAd.show();

        } catch (Exception e) {
            logger.logError(logTag, "onBackPressed", e);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helpers are created in their own try, and a failure is printed rather than logged
        // because logger may still be null at that point.
        try {
            logger = new DebugLogger(getApplicationContext());
            uiHelper = new AppHelper(getApplicationContext());
            settings = new OpcionesStore(getApplicationContext());
            eventDatabase = new EventRecordStore(getApplicationContext());
            eventSelection = new EventSettings(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            setContentView(R.layout.pant_principal_bateria);
            // Options 11 and 10 are Base64-decoded into the device id and the display name.
            deviceId = new String(Base64.decode(settings.getOption(11), Base64.DEFAULT));
            String myName = new String(Base64.decode(settings.getOption(10), Base64.DEFAULT));

            toolbar = (Toolbar) findViewById(R.id.toolbarPantPrincipalBateria);
            // The name is appended to the title only when it is not blank after trimming;
            // otherwise the title from the layout stays.
            if (!myName.trim().equals("")) {
                toolbar.setTitle(getString(R.string.txt_bateria) + "-" + myName);
            }
            // The interstitial is shown only if it has loaded. finish runs in every case, after
            // any exception from showing it has been logged.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (mAdAdmobYaApareció) {
                            mInterstitialAd.show();
                        }
                    } catch (Exception e) {
                        logger.logError(logTag, "onClick mToolbar", e);
                    }

                    finish();
                }
            });

            // Items are addressed by id here, but the handler and requestSync reach one item by
            // index 1, so the order of items in the menu resource matters.
            toolbar.inflateMenu(R.menu.pant_principal_bateria_menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        switch (item.getItemId()) {
                            case R.id.menu_bateria_seleccionar_todos_eventos:
                                // Type 5 is left as it is, so selecting or clearing all never
                                // changes whether the battery line is drawn.
                                for (int id : eventSelection.getEventTypes()) {
                                    if (id != 5) //excepto el evento batería
                                        eventSelection.setSelected(id, true);
                                }
                                eventsAdapter.notifyDataSetChanged();
                                drawChart(false);
                                break;
                            case R.id.menu_bateria_no_seleccionar_ningun_evento:
                                for (int id : eventSelection.getEventTypes()) {
                                    if (id != 5) //excepto el evento batería
                                        eventSelection.setSelected(id, false);
                                }
                                eventsAdapter.notifyDataSetChanged();
                                drawChart(false);
                                break;
                            case R.id.menu_bateria_sincronizar:
                                requestSync();
                                break;
                            case R.id.menu_bateria_restaurar_colores:
                                // Colors are restored and the list and chart are refreshed inside
                                // a synchronized block on the menu listener object.
                                synchronized (this) {
                                    eventSelection.restoreDefaultColors();
                                    eventsAdapter.notifyDataSetChanged();
                                    drawChart(false);
                                }
                                break;
                            case R.id.menu_bateria_opciones:
                                // Starts the options screen in a new task. onResume recreates the
                                // option store when this activity returns to the foreground.
                                Intent mOpciones = new Intent(getApplicationContext(), WDPPBO.class);
                                mOpciones.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mOpciones);
                                break;
                            case R.id.menu_bateria_ayuda:
                                uiHelper.openYoutubeVideo("sxMNQpfjYKk");
                                break;
                        }
                    } catch (Exception e) {
                        logger.logError(logTag, "onMenuItemClick", e);
                    }
                    // Returning false after every item leaves the menu event unconsumed.
                    return false;
                }
            });

            selectedEventText = ((TextView) findViewById(R.id.textViewPantPrincipalBateriaDatoSeleccionado));

            syncOverlay = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalBateriaLineChartSincronizando);

            textViewPantPrincipalBateriaEstadoRegistros = ((TextView) findViewById(R.id.textViewPantPrincipalBateriaEstadoRegistros));
            textViewPantPrincipalBateriaPeriodoInicio = ((TextView) findViewById(R.id.textViewPantPrincipalBateriaPeriodoInicio));
            textViewPantPrincipalBateriaPeriodoFinal = ((TextView) findViewById(R.id.textViewPantPrincipalBateriaPeriodoFinal));

            // Setup from here to the gesture listener configures the chart before applyPeriod
            // first fills it with data near the end of onCreate.
            chart = (LineChart) findViewById(R.id.lineChartPantPrincipalBateria);

            //apagar linea de descripcion
            chart.getDescription().setEnabled(false);

            //desactivar leyenda
            chart.getLegend().setEnabled(false);

            //zoom de pellizco desactivado
            chart.setPinchZoom(false);

            // pone un evento OnSelect a todos los elementos del grafico
            chart.setOnChartValueSelectedListener(new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(com.github.mikephil.charting.data.Entry entry, com.github.mikephil.charting.highlight.Highlight h) {
                    // Shows the date and time of the tapped entry by adding the time base back to
                    // x. The data set label identifies the type: "5" is battery, whose y value is
                    // shown as a percentage with a discharging icon. Any other label is parsed as
                    // an event type id for its description and icon.
                    try {
                        //muestro fecha y hora del evento
                        textoSeleccionado = getString(R.string.txt_fecha_valor, formatoFecha.format(new Date((long) entry.getX() + eventDatabase.getTimeBase())), mostrarSoloHoraMinutosSegundos.format(new Date((long) entry.getX() + eventDatabase.getTimeBase())));

                        LinearLayout layoutEventosDetallados = (LinearLayout) findViewById(R.id.linearLayoutPantPrincipalBateriaEventoSeleccionado);

                        ((TextView) findViewById(R.id.textViewPantPrincipalBateriaEventoSeleccionadoFecha)).setText(formatoFecha.format(new Date((long) entry.getX() + eventDatabase.getTimeBase())));
                        ((TextView) findViewById(R.id.textViewPantPrincipalBateriaEventoSeleccionadoHora)).setText(mostrarSoloHoraMinutosSegundos.format(new Date((long) entry.getX() + eventDatabase.getTimeBase())));

                        TextView tvTextoEventoSelecionado = (TextView) findViewById(R.id.imageViewPantPrincipalBateriaEventoSeleccionadoTexto);
                        ImageView imageViewPantPrincipalEventoSeleccionadoIcono = (ImageView) findViewById(R.id.imageViewPantPrincipalBateriaEventoSeleccionadoIcono);

                        String tipoEventoString = ((com.github.mikephil.charting.interfaces.datasets.ILineDataSet) chart.getData().getDataSets().get(h.getDataSetIndex())).getLabel();

                        if (!tipoEventoString.equals("5")) {
                            int tipoEvento = Integer.parseInt(((com.github.mikephil.charting.interfaces.datasets.ILineDataSet) chart.getData().getDataSets().get(h.getDataSetIndex())).getLabel());
                            tvTextoEventoSelecionado.setText(eventSelection.getDescription(tipoEvento));
                            imageViewPantPrincipalEventoSeleccionadoIcono.setImageDrawable(eventSelection.getEventIcon(tipoEvento));
                        } else { //evento batería
                            int nivelBateria = (int) entry.getY();
                            tvTextoEventoSelecionado.setText(String.valueOf(nivelBateria) + "%");
                            imageViewPantPrincipalEventoSeleccionadoIcono.setImageDrawable(eventSelection.getBatteryDischargingIcon(nivelBateria));
                        }

                        // If the detail panel is hidden and not locked, it expands and the summary
                        // shows the default text. If it is hidden and locked, the summary shows
                        // the selected entry instead. If it is already visible, the summary keeps
                        // the default text, since the panel itself shows the details.
                        if (!(layoutEventosDetallados.getVisibility() == View.VISIBLE) && !mostrarLayoutEventosBloqueado) {
                            uiHelper.expandView(layoutEventosDetallados);
                            selectedEventText.setText(textoPorDefecto);
                            ((ImageView) findViewById(R.id.imageViewPantPrincipalBateriaEventosCerrar)).animate().rotationBy(180);
                            mostrarLayoutEventosDetalle = true;
                        } else {
                            if (!(layoutEventosDetallados.getVisibility() == View.VISIBLE)) {
                                selectedEventText.setText(textoSeleccionado);
                            } else {
                                selectedEventText.setText(textoPorDefecto);
                            }
                        }
                    } catch (Exception e) {
                        logger.logError(logTag, "onValueSelected", e);
                    }
                }

                @Override
                public void onNothingSelected() {
                    try {
                        // Clearing the selection restores the default count text regardless of the
                        // panel's state.
                        selectedEventText.setText(textoPorDefecto);
                    } catch (Exception e) {
                        logger.logError(logTag, "onNothingSelected", e);
                    }
                }
            });

            //eje X del grafico de eventos
            final com.github.mikephil.charting.components.XAxis xl = chart.getXAxis();
            // The axis is configured once here, but the label count is changed again by the
            // formatter below each time labels are formatted.
            xl.setDrawGridLines(false);
            xl.setGranularityEnabled(true);
            xl.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
            xl.setLabelCount(5);
            xl.setTextSize(10f);
            xl.setDrawAxisLine(true);
            xl.setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));

            // formatea los valores del eje X según el rango visible
            xl.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    String mostrarMilisegundos = "";
                    try {
                        // The time base cancels out in the span, so only the visible width in
                        // minutes counts. For example, 3 days shows dates with 3 labels, 8 hours
                        // shows HH with 8 labels, 2 minutes shows HH:mm:ss with 3 labels, 30
                        // minutes shows HH:mm with 5, and 3 hours shows HH:mm with 5. Spans of 5
                        // days or more stay at 5 labels.
                        long millis = eventDatabase.getTimeBase() + (long) (value);
                        //diferencia en minutos entre el máximo y el mínimo visible

                        long cantidadMinutosVisibles = (((eventDatabase.getTimeBase() + (long) (BatteryActivity.this.chart.getHighestVisibleX())) - (eventDatabase.getTimeBase() + (long) (BatteryActivity.this.chart.getLowestVisibleX()))) / 1000) / 60;
                        long cantidadHorasVisibles = cantidadMinutosVisibles / 60;
                        long cantidadDiasVisibles = cantidadHorasVisibles / 24;

                        if (cantidadDiasVisibles >= 1) { //uno o más días visibles
                            mostrarMilisegundos = formatoFecha.format(new Date(millis));

                            if (cantidadDiasVisibles < 5) {
                                xl.setLabelCount((int) cantidadDiasVisibles);
                            } else {
                                xl.setLabelCount(5);
                            }
                        } else if (cantidadHorasVisibles >= 5) { //5 horas o más
                            mostrarMilisegundos = mostrarHora.format(new Date(millis));
                            xl.setLabelCount((int) cantidadHorasVisibles);
                        } else {
                            if (cantidadHorasVisibles == 0) { //menos de 1 hora
                                if (cantidadMinutosVisibles <= 2) {
                                    //muestro segundos
                                    mostrarMilisegundos = mostrarSoloHoraMinutosSegundos.format(new Date(millis));

                                    xl.setLabelCount(3);
                                } else {
                                    mostrarMilisegundos = mostrarSoloHoraMinutos.format(new Date(millis));

                                    xl.setLabelCount(5);
                                }
                            } else {
                                mostrarMilisegundos = mostrarSoloHoraMinutos.format(new Date(millis));

                                xl.setLabelCount(5);
                            }
                        }

                        // As a side effect of formatting, the start and end labels above the chart
                        // track the visible range while the user pans or zooms.
                        textViewPantPrincipalBateriaPeriodoInicio.setText(mostrarHoraMinutos.format(new Date((long) (chart.getLowestVisibleX()) + eventDatabase.getTimeBase())));
                        textViewPantPrincipalBateriaPeriodoFinal.setText(mostrarHoraMinutos.format(new Date((long) (chart.getHighestVisibleX()) + eventDatabase.getTimeBase())));
                    } catch (Exception e) {
                        // The fallback formats the raw value without the time base, so labels
                        // shown after an error do not match the real event times.
                        mostrarMilisegundos = formatoFecha.format(new Date((long) (value)));
                        logger.logError(logTag, "getFormattedValue", e);
                    }

                    return mostrarMilisegundos;
                }
            });

            //eje Y derecho
            com.github.mikephil.charting.components.YAxis rightAxis = chart.getAxisRight();
            rightAxis.setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
            // Both Y axes are fixed at 0 to 100, matching the battery percentage and the boundary
            // lines drawn by drawChart. The left axis is hidden but keeps its grid lines.
            rightAxis.setAxisMinimum(0f);
            rightAxis.setAxisMaximum(100f); //máximo del eje Y

            //eje Y izquierdo
            com.github.mikephil.charting.components.YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setDrawGridLines(true);
            leftAxis.setAxisMinimum(0f);
            leftAxis.setAxisMaximum(100f);
            leftAxis.setEnabled(false); //no mostrar eje izquierdo

            //escucho si movió el grafico para volver a habilitar el botón "Analizar esta área"
            chart.setOnChartGestureListener(new com.github.mikephil.charting.listener.OnChartGestureListener() {
                @Override
                public void onChartLongPressed(MotionEvent me) {
                }

                @Override
                public void onChartDoubleTapped(MotionEvent me) {
                }

                @Override
                public void onChartTranslate(MotionEvent me, float dX, float dY) {
                    try {
                        // Accepted translate events are at least 200 ms apart. Each one disables
                        // the analyze button, cancels any pending re-enable and schedules a new
                        // one after 250 ms, so the button comes back 250 ms after the last
                        // accepted translate.
                        if (Calendar.getInstance().getTime().getTime() - lastGestureTime > 200) { //como mínimo cada 0,2 segundos
                            ImageView mImageViewAreaVisible = (ImageView) findViewById(R.id.imageViewPantPrincipalBateriaGraficoAnalizarEstaArea);
                            mImageViewAreaVisible.setEnabled(false);
                            mImageViewAreaVisible.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedioDeshabilitado));

                            // Removing the callbacks from the old Handler keeps an earlier delay
                            // from re-enabling the button while a newer one is pending.
                            if (handler != null) {
                                handler.removeCallbacks(enableZoomRunnable);
                                handler = null;
                            }

                            handler = new Handler();
                            handler.postDelayed(enableZoomRunnable, 250);
                            lastGestureTime = Calendar.getInstance().getTime().getTime();
                        }
                    } catch (Exception e) {
                        logger.logError(logTag, "onChartTranslate", e);
                    }
                }

                @Override
                public void onChartSingleTapped(MotionEvent me) {
                }

                @Override
                public void onChartGestureEnd(MotionEvent me, com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture lastPerformedGesture) {
                }

                @Override
                public void onChartGestureStart(MotionEvent me, com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture lastPerformedGesture) {
                }

                @Override
                public void onChartScale(MotionEvent me, float velocityX, float velocityY) {
                }

                @Override
                public void onChartFling(MotionEvent me, MotionEvent me2, float velocityX, float velocityY) {
                }
            });

            // Restores the four panel flags before updateVisibility applies them. The touch flag's
            // default here is false, which replaces the field default of true.
            SharedPreferences mConfiguracion = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            mostrarLayoutDatosBateria = mConfiguracion.getBoolean("LAYOUT_DATOS_BATERIA_VISIBLE", true);
            mostrarLayoutEventosDetalle = mConfiguracion.getBoolean("LAYOUT_EVENTOS_DETALLE_BATERIA_VISIBLE", false);
            mostrarLayoutEventosBloqueado = mConfiguracion.getBoolean("LAYOUT_EVENTOS_DETALLE_BATERIA_BLOQUEADO", false);
            mostrarLayoutTocarEventos = mConfiguracion.getBoolean("TOCAR_EVENTOS_BATERIA_HABILITADO", false);
            updateVisibility();

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewPantPrincipalBateriaEventos);
            // Built after eventSelection exists, from its list of event type ids.
            eventsAdapter = new EventListAdapter(eventSelection.getEventTypes());
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // With nested scrolling off, the list scrolls with the outer NestedScrollView instead
            // of on its own.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setAdapter(eventsAdapter);

            //si está habilitado tocar eventos, el scroll principal no intercepta los toques sobre el grafico
            findViewById(R.id.viewPantPrincipalBateriaLineChart).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        // When touch selection is on, an ACTION_DOWN on the chart area asks the
                        // outer scroll view not to intercept the gesture, so horizontal drags and
                        // taps reach the chart.
                        if (motionEvent.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                            if (mostrarLayoutTocarEventos)
                                ((NestedScrollView) findViewById(R.id.scrollViewPantPrincipalBateria)).requestDisallowInterceptTouchEvent(true);
                        }
                    } catch (Exception e) {
                        logger.logError(logTag, "onTouch mView", e);
                    }
                    // Returning false lets the touch continue to the view's other handlers.
                    return false;
                }
            });

            // Applies the saved period, default 2, which draws the chart, loads the counts and
            // sends the clause before the service is bound.
            applyPeriod(mConfiguracion.getInt("PERIODO_SELECCIONADO_BATERIA", 2), true);

            updateLastFullCharge();
        } catch (Exception e) {
            logger.logError(logTag, "onCreate", e);
        }

        //inicializa el service
        try {
            Intent mServicio = new Intent(BatteryActivity.this, WDS.class);
            // serviceBound starts as bindService's result and is set again when the connection
            // arrives. onDestroy relies on it to decide whether to unbind.
            serviceBound = bindService(mServicio, mConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            logger.logError(logTag, "onCreate bindService", e);
        }

        try {
            // Ads load last, after the content and the service bind, and any failure is logged
            // separately.
            loadAds(); //carga anuncios
        } catch (Exception e) {
            logger.logError(logTag, "onCreate onCargarAds", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //apago el mensajero
        try {
            // The messenger is guarded separately from the bind flag because it stays null until
            // onServiceConnected and after a disconnect. Message 194 is sent with no replyTo
            // before unbinding.
            if (serviceBound) {
                try {
                    if (serviceMessenger != null) {
                        Message msg = Message.obtain(null, 194, 0, 0);
                        serviceMessenger.send(msg);
                    }
                } catch (Exception e) {
                }

                // Unbinding runs even if sending 194 failed, since that exception is swallowed by
                // the inner catch.
                unbindService(mConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
            logger.logError(logTag, "onDestroy", e);
        }

        //vuelvo a guardar la configuración
        try {
            // Saves the four panel flags that onCreate restores on the next start, then persists
            // eventSelection.
            SharedPreferences mConfiguracion = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor editorMostrarConfiguracion = mConfiguracion.edit();
            editorMostrarConfiguracion.putBoolean("LAYOUT_DATOS_BATERIA_VISIBLE", mostrarLayoutDatosBateria);
            editorMostrarConfiguracion.putBoolean("LAYOUT_EVENTOS_DETALLE_BATERIA_VISIBLE", mostrarLayoutEventosDetalle);
            editorMostrarConfiguracion.putBoolean("LAYOUT_EVENTOS_DETALLE_BATERIA_BLOQUEADO", mostrarLayoutEventosBloqueado);
            editorMostrarConfiguracion.putBoolean("TOCAR_EVENTOS_BATERIA_HABILITADO", mostrarLayoutTocarEventos);
            editorMostrarConfiguracion.apply();

            eventSelection.saveObjects();
        } catch (Exception e) {
            logger.logError(logTag, "onDestroy Guardar", e);
        }

        try { //cierra la base de datos
            synchronized (this) {
                // Option 1565, when it parses as true, makes the store run cleanOldEvents with
                // 1570 and the events clause from a newly created EventSettings, before the store
                // is closed.
                if (Boolean.parseBoolean(settings.getOption(1565))) { //borrar eventos al salir
                    EventSettings eventSettings = new EventSettings(getApplicationContext());
                    eventDatabase.cleanOldEvents(1570, eventSettings.getEventsSql());
                }

                // Both stores are closed under the activity's monitor, so a running loadEventList
                // finishes first.
                eventDatabase.close();
                settings.closeDatabase();
            }
        } catch (Exception e) {
            logger.logError(logTag, "onDestoy mRegistrosDeEventos", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Closing first means only one option store is open at a time. The new instance is
            // then read by requestSync, the handler and loadAds.
            settings.closeDatabase();
            settings = new OpcionesStore(getApplicationContext()); //recargo la clase para que tome la última configuración
        } catch (Exception e) {
            logger.logError(logTag, "onResume", e);
        }
    }

    /**
     * Turns the toolbar yellow first, whether or not a request follows. Nothing is sent while
     * syncingEvents is true, so the yellow bar then waits for a later status or finished message
     * to reset it.
     */
    private void requestSync() {
        try {
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperiorAmarillo));

            if (!syncingEvents) {
                String condicionFecha = " AND (fecha_hora BETWEEN " + mRangoInicial + " AND " + mRangoFinal + ") AND " + eventSelection.getEventsSql();
                // The second clause matches rows whose fecha_hora equals the newest fecha_hora
                // before the window start among unsynced rows matching the battery-events clause.
                // For all records this clause is replaced by the literal "S/C".
                String condicionInicial = " (fecha_hora = (SELECT MAX(fecha_hora) FROM RegistrosDeEventos WHERE ((fecha_hora < " + mRangoInicial + ") AND ((sincronizado = 0) AND (" + eventSelection.getBatteryEventsSql() + ")))))";

                if (periodIndex == 9) { //9: TODOS LOS REGISTROS
                    condicionFecha = " AND (fecha_hora BETWEEN 0 AND " + mRangoFinal + ") AND " + eventSelection.getEventsSql();
                    condicionInicial = "S/C";
                }

                // The overlay stays visible until a finished message, a zero-pending count, a
                // disconnect, a failed send or a tap hides it.
                syncOverlay.setVisibility(View.VISIBLE);

                // Message 1151 carries both clauses as Base64 of their UTF-8 bytes, under the keys
                // mCondicionBase64 and mCondicionInicialBase64.
                Message msg = Message.obtain(null, 1151, 0, 0);

                Bundle bundle = new Bundle();
                bundle.putString("mCondicionBase64", Base64.encodeToString(condicionFecha.getBytes("UTF-8"), Base64.DEFAULT));
                bundle.putString("mCondicionInicialBase64", Base64.encodeToString(condicionInicial.getBytes("UTF-8"), Base64.DEFAULT));
                msg.setData(bundle);

                try {
                    serviceMessenger.send(msg);
                } catch (Exception e) {
                    logger.logError(logTag, "onEnviarSincronizar send", e);
                    syncOverlay.setVisibility(View.GONE);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));
                    return;
                }

                // Runs only after a successful send: it disables the second menu item and switches
                // both labels to the syncing text in red until progress or finished messages
                // replace it.
                toolbar.getMenu().getItem(1).setEnabled(false);
                textViewPantPrincipalBateriaEstadoRegistros.setText(getString(R.string.txt_sincronizando));
                textViewPantPrincipalBateriaEstadoRegistros.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));

                ((TextView) findViewById(R.id.textViewPantPrincipalBateriaLineChartSincronizando)).setText(getString(R.string.txt_sincronizando));
            }
        } catch (Exception e) {
            logger.logError(logTag, "onEnviarSincronizar", e);
        }
    }

    /**
     * Re-enables the analyze button and restores its normal tint. It runs only through the delay
     * that onChartTranslate posts.
     */
    private final Runnable enableZoomRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ImageView mImageViewAreaVisible = (ImageView) findViewById(R.id.imageViewPantPrincipalBateriaGraficoAnalizarEstaArea);
                mImageViewAreaVisible.setEnabled(true);
                mImageViewAreaVisible.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedio));
            } catch (Exception e) {
                logger.logError(logTag, "mActivarZoom", e);
            }
        }
    };
}
