/*
 * Shows heart-rate records for a chosen time window as a chart and a list, and keeps them in step
 * with a bound background service. onCreate sets up the toolbar, list, chart and two segmented
 * selectors. applyPeriod then turns a period index into rangeStart/rangeEnd, redraws through
 * refreshChartByDataType and sends a Base64 range filter through notifier. Once connected, the
 * service answers on replyMessenger: ReplyHandler tracks connection state and sync progress and
 * updates the status text, while requestSync sends the sync request. Data-type position 0 charts
 * every entry in the range with drawPulseChart; position 1 lists groups, and drawRangeChart charts
 * a tapped one.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.github.mikephil.charting.charts.LineChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Silences warnings for deprecated calls used below, such as Resources.getColor(int) and
 * Display.getMetrics.
 */
@SuppressWarnings("deprecation")
public class PulseSportScreen extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * The sync overlay: requestSync shows it, and it is hidden by a tap on it, a failed send, a
     * connection state other than 51, reply 1156, or reply 1162 reporting nothing left to sync.
     */
    private LinearLayout syncLayout;
    private TextView statusText;
    /**
     * Rewritten by the x-axis formatter whenever labels are formatted, so both texts follow the
     * visible part of the chart rather than rangeStart/rangeEnd.
     */
    private TextView periodStartText;
    private TextView periodEndText;
    private LineChart lineChart;

    /**
     * Created once in onCreate and used by every callback for logging, toasts, alerts, view
     * animation and Bluetooth messages.
     */
    private DebugLogger logger;
    private AppHelper notifier;
    /**
     * Replaced with a new OpcionesStore on every onResume; onDestroy closes whichever instance is
     * current.
     */
    private OpcionesStore config;
    private EventRecordStore dataStore;

    private Toolbar toolbar;

    // Para mensajes al servicio.
    private Messenger messenger = null;
    /**
     * Wraps ReplyHandler; it goes out as replyTo with message 5000 on connect, so the service's
     * answers reach handleMessage on the looper where the activity was constructed.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler());
    /**
     * Taken from bindService's result in onCreate and set again on connect; onDestroy only sends
     * 5001 and unbinds while it is true.
     */
    private boolean bound;

    /**
     * Tag passed with each logError call in this class.
     */
    private String strClass = "PantPrincipalDeportePulso";
    /**
     * Key of the list group last tapped, taken from getTotalTime; a value above 0 makes a
     * position-1 refresh redraw that group, and a position-0 refresh resets it to 0.
     */
    private long selectedEventTime = 0L;
    /**
     * true selects HORIZONTAL_BEZIER and false STEPPED for every data set; read from and written
     * to TIPO_GRAFICO_ES_LINEAL_PULSO.
     */
    private boolean linearGraph = true;
    /**
     * Kept so a chart drag can cancel the pending zoomEnableTask before posting a new one.
     */
    private Handler handler;

    /**
     * Replaced by a fresh empty adapter whenever the data-type selector changes; draws fill it
     * through setEvents.
     */
    private PulseEventAdapter adapter; //Adaptador de datos de la lista
    private RecyclerView recyclerView;
    /**
     * The draw methods read it right after each load: getTotalCount feeds the txt_maxima label and
     * the y maximum, getMaxPulse the txt_minima label and the y minimum.
     */
    private HeartRateEventProperties stats;
    /**
     * Decoded from option 11 in onCreate and passed as the first argument of each dataStore load
     * here.
     */
    private String baseCondition = "";

    //Rangos de busqueda
    private long rangeStart = 0L;
    /**
     * With rangeStart, bounds every load and every filter clause in milliseconds since the epoch;
     * applyPeriod, the picker callback and the analyse-area button set both.
     */
    private long rangeEnd = 0L;
    /**
     * Set by progress reply 1152 and cleared by completion reply 1156, so 1156 redraws only after
     * a sync that reported progress.
     */
    private boolean rangeChangeSinceSync = false;
    /**
     * Mirrors the service flag from replies 2 and 1160; while it is true requestSync sends nothing
     * and only recolours the toolbar.
     */
    private boolean syncingEvents = false;
    /**
     * Limits the option-1550 sync on reply 2 to one per screen instance; it is also set when a
     * sync is already running, so none is started on top of it.
     */
    private boolean autoSyncRequested = false;
    /**
     * Keeps the txt_puede_haber_problemas toast from reply 1157 to once per instance.
     */
    private boolean toolbarWarned = false;
    /**
     * Absolute phone-minus-watch difference from reply 2; applyPeriod adds it to rangeEnd. A
     * difference of -90000 becomes 90000, so rangeEnd lands 90 seconds after the phone's current
     * time.
     */
    private long timeOffset = 0L;

    /**
     * All five formatters use the default locale and time zone; the x-axis formatter picks among
     * them by visible span, while list rows and the period labels use dateTime.
     */
    private final SimpleDateFormat dateOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat hourOnly = new SimpleDateFormat("HH", Locale.getDefault());
    private final SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private final SimpleDateFormat hourMinute = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat hourMinuteSecond = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * When true, a touch-down on the chart's view stops the NestedScrollView from intercepting, so
     * a drag pans the chart instead of scrolling the page; loaded in onCreate, saved in onDestroy.
     */
    private boolean activeGraphTouchEvents = true;
    /**
     * Index from the period dialog: 0 custom, 1 to 8 the fixed windows, 9 all records; applyPeriod
     * sets it before each computation.
     */
    private int lastSelectedPeriod = 2;
    /**
     * Time of the last drag that was handled; onChartTranslate skips drags arriving within 200 ms
     * of it.
     */
    private long lastRefresh = 0L;
    /**
     * Set when the measurement screen is opened; the next onResume clears it and reloads when
     * data-type position 1 is showing.
     */
    private boolean awaitingMeasurement = false;
    /**
     * false until the first onResume, so the selector listeners only toast for changes made after
     * the screen is shown.
     */
    private boolean startResume = false;
    /**
     * Keeps loadAds from creating a second banner; a failed banner load clears it so another
     * request can be made.
     */
    private boolean mBannerVideoAdsRequeted = false;
    /**
     * Set once an interstitial is requested, so loadInterstitial requests at most one per
     * instance.
     */
    private boolean isVideoInterstitialRequeted = false;
    /**
     * Set only in onAdLoaded; back press and toolbar navigation call show only when it is true.
     */
    private boolean isVideoInterstitialReady = false;
    /**
     * Starts at 0 and is updated only by reply 2; the measurement actions and toolbar menu items 1
     * and 2 depend on it being 51.
     */
    private int lastConnectionState;

    // AdMob
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;

    // Conexion al Servicio
    private ServiceConnection mConnection = new ServiceConnection()
    {
        // Until this runs, messenger is null, and a send from requestSync fails into its catch.
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                messenger = new Messenger(service);
                bound = true;
                // Message 5000 with arg1 and arg2 of 1; replyTo gives the service a channel for
                // the replies that ReplyHandler handles.
                Message msg = Message.obtain(null, 5000, 1, 1);
                msg.replyTo = replyMessenger;
                messenger.send(msg); //Envia el mensaje.
            }
            catch (Exception e)
            {
                logger.logError(strClass, "mConnection", e);
            }
        }

        // Only messenger is dropped; bound stays true, so onDestroy still unbinds but skips
        // message 5001.
        public void onServiceDisconnected(ComponentName className)
        {
            messenger = null;
        }
    };

    /**
     * The interstitial is shown when loaded, and back handling then carries on in every case.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            if (isVideoInterstitialReady)
            {
                mInterstitialAd.show();
            }
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onBackPressed", ex);
        }
        // Outside the try, so the screen is left even if showing the ad throws.
        super.onBackPressed();
    }

    /**
     * Dispatches clicks by view id; an exception in any branch is logged and that click has no
     * further effect.
     */
    public void onClick(View view)
    {
        try
        {
            switch (view.getId())
            {
                case R.id.linearLayoutPantPrincipalDeportePulsoPeriodo:
                {
                    // Read only to pick the dialog's initially checked item.
                    SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                    // The order here must match applyPeriod's switch, since the chosen index is
                    // passed to it and stored under PERIODO_SELECCIONADO_PULSO.
                    final String[] periodTextArray = {
                            getString(R.string.txt_periodo_personalizado),
                            getString(R.string.txt_periodo_ultima_hora),
                            getString(R.string.txt_periodo_ultimas_6_hora),
                            getString(R.string.txt_periodo_ultimas_12_hora),
                            getString(R.string.txt_periodo_ultimas_24_hora),
                            getString(R.string.txt_periodo_ultimas_48_hora),
                            getString(R.string.txt_periodo_ultimos_7_dias),
                            getString(R.string.txt_periodo_ultimos_14_dias),
                            getString(R.string.txt_periodo_ultimos_30_dias),
                            getString(R.string.txt_periodo_todos_los_registros)
                    };

                    int defaultSelectedPeriod = 2;

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.txt_periodo));
                    // The stored index, or 2 when nothing is stored, is the item shown checked.
                    builder.setSingleChoiceItems(periodTextArray, preferences.getInt("PERIODO_SELECCIONADO_PULSO", defaultSelectedPeriod), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                // Index 0 opens a date-range picker instead of calling
                                // applyPeriod; the range is applied only when the user confirms
                                // it.
                                if (which == 0)
                                {
                                    ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoPeriodo)).setText(getString(R.string.txt_periodo_personalizado));

                                    //Selector de fecha segun material desing
                                    final com.google.android.material.datepicker.MaterialDatePicker.Builder builder = com.google.android.material.datepicker.MaterialDatePicker.Builder.dateRangePicker();

                                    //Inicio de rango dateRange
                                    final Calendar initialCalendar = Calendar.getInstance();
                                    // Lower bound for the picker's initial selection: 60 calendar
                                    // days before now.
                                    initialCalendar.add(Calendar.DATE, -60);
                                    long ic = initialCalendar.getTime().getTime();
                                    // The initial start is the later of rangeStart and that bound.
                                    // With rangeStart ten days back it stays rangeStart; with
                                    // rangeStart at 0 the 60-days-back time is used.
                                    long begin = rangeStart > ic ? rangeStart : ic;

                                    //Final del rango de fecha
                                    long final_date = Calendar.getInstance().getTime().getTime();
                                    // rangeEnd can lie timeOffset past now, so the initial end is
                                    // capped at the current time.
                                    long end = rangeEnd < final_date ? rangeEnd : final_date;

                                    // Diferencia horaria de la zona local
                                    long delta = TimeZone.getDefault().getOffset(begin);

                                    //Tamaño del rango seleccionado dateRange atravez de un array
                                    long[] dateRange = {begin - delta, end - TimeZone.getDefault().getOffset(end)};
                                    // The range is shifted by the local offset (raw plus any DST
                                    // in effect) before it reaches the picker, and the selection is
                                    // shifted back by the same amount in the callback. With UTC-3,
                                    // delta is -10800000, so each bound moves three hours later
                                    // here.
                                    builder.setSelection(new androidx.core.util.Pair<Long, Long>(dateRange[0], dateRange[1]));
                                    // Default constraints leave every date selectable; after
                                    // confirmation the only limit applied is the cap of rangeEnd
                                    // at now.
                                    builder.setCalendarConstraints(new com.google.android.material.datepicker.CalendarConstraints.Builder().build());
                                    builder.setTitleText(getString(R.string.txt_seleccione_un_rango_de_fechas));
                                    builder.setTheme(R.style.EstiloSeleccionRangoFechasDialogo);

                                    final com.google.android.material.datepicker.MaterialDatePicker<androidx.core.util.Pair<Long, Long>> picker = builder.build();
                                    // The confirm listener is added right after show; it fires
                                    // only on a later confirm click.
                                    picker.show(getSupportFragmentManager(), picker.toString());
                                    picker.addOnPositiveButtonClickListener(new com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener<androidx.core.util.Pair<Long, Long>>()
                                    {
                                        @Override
                                        public void onPositiveButtonClick(androidx.core.util.Pair<Long, Long> selection)
                                        {
                                            try
                                            {
                                                // Diferencia horaria de la zona local
                                                int delta = TimeZone.getDefault().getOffset(selection.first);

                                                // MaterialDatePicker returns midnight UTC of the
                                                // chosen day, and subtracting the local offset gives
                                                // local midnight. In UTC-3 the offset is -10800000,
                                                // so rangeStart lands three hours after the returned
                                                // value.
                                                rangeStart = selection.first - delta;
                                                // Any later applyPeriod with this index takes its
                                                // fallback case, as happens on the next onResume
                                                // when option 1400 is on.
                                                lastSelectedPeriod = 0;
                                                Calendar date = Calendar.getInstance();
                                                // The last day is brought to local midnight the same
                                                // way, then moved to 23:59:59.000 so the whole day
                                                // falls in the range.
                                                date.setTime(new Date(selection.second - TimeZone.getDefault().getOffset(selection.second)));
                                                date.set(Calendar.HOUR_OF_DAY, 23);
                                                date.set(Calendar.MINUTE, 59);
                                                date.set(Calendar.SECOND, 59);
                                                date.set(Calendar.MILLISECOND, 0);
                                                rangeEnd = date.getTime().getTime();

                                                // A range that ends today would reach past the
                                                // current time, so it is cut back to now.
                                                if (rangeEnd > Calendar.getInstance().getTime().getTime())
                                                {
                                                    rangeEnd = Calendar.getInstance().getTime().getTime();
                                                }

                                                // Draws with fitScreen before the filter is sent,
                                                // the same order applyPeriod uses.
                                                refreshChartByDataType(true);

                                                // Clause handed on as text: fecha_hora BETWEEN the
                                                // two millisecond bounds, ANDed with the condition
                                                // from stats.
                                                String filterConditon = " AND (fecha_hora BETWEEN " + rangeStart + " AND " + rangeEnd + ")" + " AND " + stats.getSqlCondition();

                                                // Payload is 1150, 1161 and the Base64 clause joined
                                                // by colons; Base64.DEFAULT wraps at 76 characters
                                                // and ends with a newline.
                                                notifier.sendBluetoothMessage(String.valueOf(1150) + ":" + String.valueOf(1161) + ":" + Base64.encodeToString(filterConditon.getBytes("UTF-8"), Base64.DEFAULT));
                                            }
                                            catch (Exception ex)
                                            {
                                                logger.logError(strClass, "onPositiveButtonClick MaterialDatePicker", ex);
                                            }
                                        }
                                    });
                                }
                                else
                                {
                                    // Every other index recomputes the window from now.
                                    applyPeriod(which, true);
                                }
                                // The index is stored in both branches, including 0 before the
                                // picker is confirmed, so a new onCreate with 0 stored lands in
                                // applyPeriod's fallback case.
                                SharedPreferences preferences = PulseSportScreen.this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("PERIODO_SELECCIONADO_PULSO", which);
                                editor.apply();
                                // Single-choice items leave the dialog open, so it is closed here
                                // after each choice.
                                dialog.dismiss();
                            }
                            catch (Exception ex)
                            {
                                logger.logError(strClass, "onClick-Selecc-TemaTelefono", ex);
                            }
                        }
                    });
                    builder.show();
                }
                break;
                case R.id.linearLayoutPantPrincipalDeportePulsoDatosCerrar:
                {
                    LinearLayout dataLayout = findViewById(R.id.linearLayoutPantPrincipalDeportePulsoDatosPromedios);
                    ImageView imageViewUpDown = findViewById(R.id.imageViewPantPrincipalDeportePulsoDatosCerrar);

                    // The panel's visibility decides the direction; the arrow turns by 180 degrees
                    // relative to its current angle on each toggle.
                    if (dataLayout.getVisibility() == View.VISIBLE)
                    {
                        notifier.collapseView(dataLayout);
                        imageViewUpDown.animate().rotationBy(-180);
                    }
                    else
                    {
                        notifier.expandView(dataLayout);
                        imageViewUpDown.animate().rotationBy(+180);
                    }
                }
                break;
                case R.id.linearLayoutPantPrincipalDeportePulsoUltimoPulsoTomado:
                {
                    // Opening WDPPDPuA requires state 51; awaitingMeasurement makes the next
                    // onResume reload the position-1 list.
                    if (lastConnectionState == 51)
                    {
                        awaitingMeasurement = true;
                        Intent intent = new Intent(getApplicationContext(), WDPPDPuA.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    else
                    {
                        notifier.showToast(getString(R.string.txt_conecte_smartwatch));
                    }
                }
                break;
                case R.id.linearLayoutPantPrincipalDeportePulsoLineChartSincronizando:
                {
                    // The overlay is only hidden; a sync already requested keeps running, and
                    // later replies update the status text.
                    syncLayout.setVisibility(View.GONE);
                }
                break;
                case R.id.imageViewPantPrincipalDeportePulsoGraficoTocarEventos:
                {
                    // Only the field and icon change here; the new value reaches preferences in
                    // onDestroy.
                    activeGraphTouchEvents = !activeGraphTouchEvents;
                    if (activeGraphTouchEvents)
                    {
                        notifier.showToast(getString(R.string.txt_seleccion_eventos_activado));
                    }
                    else
                    {
                        notifier.showToast(getString(R.string.txt_seleccion_eventos_desactivado));
                    }
                    updateTouchEventsIcon();
                }
                break;
                case R.id.imageViewPantPrincipalDeportePulsoGraficoAnalizarEstaArea:
                {
                    // Position 0 turns the visible x span into the new query window. Chart x
                    // values are offsets from getTimeBase, so the base is added back: with base
                    // 1000000 and visible 0 to 3600000, the range becomes 1000000 to 4600000.
                    if (((SegmentedButtonGroup) findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePulsoTipoDatos)).getPosition() == 0)
                    {
                        rangeStart = (long) lineChart.getLowestVisibleX() + dataStore.getTimeBase();
                        rangeEnd = (long) lineChart.getHighestVisibleX() + dataStore.getTimeBase();

                        // drawPulseChart(true) calls fitScreen, so the zoom resets to show the
                        // whole new window.
                        drawPulseChart(true);
                        notifier.showToast(getString(R.string.txt_se_cargaron_eventos_solo_area_visible));
                    }
                    else
                    {
                        // Position 1 keeps rangeStart/rangeEnd and draws only the selected group
                        // inside the visible span, provided hasRangeEntries finds entries there;
                        // otherwise a toast says the selection is too small.
                        if (dataStore.hasRangeEntries(baseCondition, selectedEventTime, (long) lineChart.getLowestVisibleX() + dataStore.getTimeBase(), (long) lineChart.getHighestVisibleX() + dataStore.getTimeBase(), stats))
                        {
                            drawRangeChart(selectedEventTime, (long) lineChart.getLowestVisibleX() + dataStore.getTimeBase(), (long) lineChart.getHighestVisibleX() + dataStore.getTimeBase());
                            notifier.showToast(getString(R.string.txt_se_cargaron_eventos_solo_area_visible));
                        }
                        else
                        {
                            notifier.showToast(getString(R.string.txt_seleccion_muy_chica_para_area_seleccionada));
                        }
                    }
                }
                break;
            }
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onClick", ex);
        }
    }

    // Creada por primera vez
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Helpers are built in their own try so that a failure here is printed and setup below
            // still runs.
            logger = new DebugLogger(getApplicationContext());
            notifier = new AppHelper(getApplicationContext());
            config = new OpcionesStore(getApplicationContext());
            dataStore = new EventRecordStore(getApplicationContext());
            stats = new HeartRateEventProperties(getApplicationContext());
        }
        catch (Exception ex)
        {
	        ex.printStackTrace();
        }

        try
        {
            // Every findViewById below depends on this layout being set first.
            setContentView(R.layout.pant_principal_deporte_pulso); // Asigno el layout
            startResume = false;

            // Option 11 holds Base64 text; decoded once here and reused for each load.
            baseCondition = new String(Base64.decode(config.getOption(11), Base64.DEFAULT));
            new String(Base64.decode(config.getOption(10), Base64.DEFAULT));

            // Desarrollo del Toolbar
            // Cargando la barra superior(toolbar) con el icono de ir atras y su título
            toolbar = findViewById(R.id.toolbarPantPrincipalDeportePulso);
            // Navigation shows a loaded interstitial and then finishes, the same behaviour as
            // onBackPressed.
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if (isVideoInterstitialReady)
                        {
                            mInterstitialAd.show();
                        }
                    }
                    catch (Exception ex)
                    {
                        logger.logError(strClass, "onClick mToolbar", ex);
                    }
                    finish();
                }
            }); // Ir atras.
            // ReplyHandler and requestSync toggle items by index 1 and 2, so the item order in
            // this menu resource matters.
            toolbar.inflateMenu(R.menu.pant_principal_pulso_menu); //Asignando el menu creado en XML
            // The sync item uses the current range, the measure item needs state 51, and the
            // options item opens WDPPDPuO.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
            {
                @Override public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        Intent intent;
                        switch (item.getItemId())
                        {
                            case R.id.menu_pulso_sincronizar:
                            {
                                requestSync("");
                            }
                            break;
                            case R.id.menu_tomar_pulso_ahora:
                            {
                                if (lastConnectionState == 51)
                                {
                                    awaitingMeasurement = true;
                                    intent = new Intent(getApplicationContext(), WDPPDPuA.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                                else
                                {
                                    notifier.showToast(getString(R.string.txt_conecte_smartwatch));
                                }
                            }
                            break;
                            case R.id.menu_pulso_opciones:
                            {
                                intent = new Intent(getApplicationContext(), WDPPDPuO.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            break;
                            case R.id.menu_pulso_ayuda:
                            {
                                notifier.openYoutubeVideo("2v5U8gOQLTM");
                            }
                            break;
                        }
                    }
                    catch (Exception ex)
                    {
                        logger.logError(strClass, "onMenuItemClick", ex);
                    }

                    // Returns false in every case, so the toolbar reports the click as not
                    // consumed.
                    return false;
                }
            });

            //Cargando el recycler
            adapter = new PulseEventAdapter(new ArrayList<NotificationStats>());
            // Reverse layout with stack-from-end shows the list's last element at the top.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setReverseLayout(true);
            linearLayoutManager.setStackFromEnd(true);
            recyclerView = findViewById(R.id.recyclerViewPantPrincipalDeportePulso);
            recyclerView.setFocusable(false); //Para que no tenga foco y pueda hacer scroll
            recyclerView.setLayoutManager(linearLayoutManager); //Establece el layout deajustado
            recyclerView.setAdapter(adapter);

            // Vistas del estado de sincronizacion
            syncLayout = findViewById(R.id.linearLayoutPantPrincipalDeportePulsoLineChartSincronizando);

            statusText = findViewById(R.id.textViewPantPrincipalDeportePulsoEstadoRegistros);
            periodStartText = findViewById(R.id.textViewPantPrincipalDeportePulsoPeriodoInicio);
            periodEndText = findViewById(R.id.textViewPantPrincipalDeportePulsoPeriodoFinal);

            // Desarrollando gráfico.
            lineChart = findViewById(R.id.lineChartPantPrincipalDeportePulso);
            // Description and legend are off; the range lines carry the labels "0" and "1", and
            // the series is labelled "5" or has none.
            lineChart.getDescription().setEnabled(false);
            lineChart.getLegend().setEnabled(false);

            // Deshabilita el zoom con pellizco.
            lineChart.setPinchZoom(false);

            // Controles de los ejes x, y.
            final com.github.mikephil.charting.components.XAxis xAxis = lineChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setGranularityEnabled(true);
            xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
            // Starting label count only; the formatter resets it on every call to suit the visible
            // span.
            xAxis.setLabelCount(5);
            xAxis.setTextSize(10f);
            xAxis.setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
            xAxis.setDrawAxisLine(true);
            // Chart x values are offsets from dataStore.getTimeBase(), so each label adds the base
            // back. The call also changes the label count and rewrites both period texts, side
            // effects that run each time the chart formats labels.
            xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter()
            {
                @Override public String getFormattedValue(float value)
                {
                    long itemTime = (long) value;
                    String dateFormat;

                    try
                    {
                        // Absolute time of this label, in milliseconds since the epoch.
                        long itemDate = dataStore.getTimeBase() + itemTime;
                        // Tiempo que abarca la vista
                        long limit = (((long) lineChart.getHighestVisibleX() + dataStore.getTimeBase()) - ((long) lineChart.getLowestVisibleX() + dataStore.getTimeBase()));
                        // Spans are cut down by integer division: 3 days gives dates with 3
                        // labels, 10 days dates with 5, 8 hours hours only with 8, 90 minutes
                        // HH:mm with 5, and 2 minutes HH:mm:ss with 3.
                        long timeSpanMinutes = limit / 1000 / 60;
                        long timeSpanHours = timeSpanMinutes / 60;
                        long timeSpanDays = timeSpanHours / 24;
                        // Whole days take precedence; from 1 up to 4 days the label count equals
                        // the day count, and from 5 days on it is capped at 5.
                        if (timeSpanDays >= 1)
                        {
                            dateFormat = dateOnly.format(new Date(itemDate));
                            if (timeSpanDays < 5)
                            {
                                xAxis.setLabelCount((int) timeSpanDays);
                            }
                            else
                            {
                                xAxis.setLabelCount(5);
                            }
                        }
                        else if (timeSpanHours >= 5)
                        {
                            dateFormat = hourOnly.format(new Date(itemDate));
                            xAxis.setLabelCount((int) timeSpanHours);
                        }
                        else if (timeSpanHours == 0)
                        {
                            if (timeSpanMinutes <= 2)
                            {
                                dateFormat = hourMinuteSecond.format(new Date(itemDate));
                                xAxis.setLabelCount(3);
                            }
                            else
                            {
                                dateFormat = hourMinute.format(new Date(itemDate));
                                xAxis.setLabelCount(5);
                            }
                        }
                        else
                        {
                            dateFormat = hourMinute.format(new Date(itemDate));
                            xAxis.setLabelCount(5);
                        }

                        // Both texts show the edges of the visible part, so they change as the
                        // user pans or zooms.
                        periodStartText.setText(dateTime.format(new Date((long) lineChart.getLowestVisibleX() + dataStore.getTimeBase())));
                        periodEndText.setText(dateTime.format(new Date((long) lineChart.getHighestVisibleX() + dataStore.getTimeBase())));
                    }
                    catch (Exception ex)
                    {
                        // On failure the raw offset is formatted as though it were an absolute
                        // time, so the label still shows something.
                        dateFormat = dateOnly.format(new Date(itemTime));

                        logger.logError(strClass, "getFormattedValue", ex);
                    }
                    return dateFormat;
                }
            });

            lineChart.setOnChartGestureListener(new com.github.mikephil.charting.listener.OnChartGestureListener()
            {
                @Override public void onChartGestureEnd(MotionEvent me, com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture lastPerformedGesture) { }

                @Override public void onChartLongPressed(MotionEvent me) { }

                // While the chart is dragged, the analyse-area button is disabled and greyed, and
                // it comes back 250 ms after the last handled drag, so it is used on a still view.
                @Override public void onChartTranslate(MotionEvent me, float dX, float dY)
                {
                    try
                    {
                        // Drags arriving within 200 ms of the last handled one are skipped, which
                        // limits how often the button state and timer are reset.
                        if ((Calendar.getInstance().getTime().getTime() - lastRefresh) > 200)
                        {
                            // Se deshabilita hasta que se deje de mover en el chart
                            ImageView imageViewAnalizarEstaArea = (ImageView) findViewById(R.id.imageViewPantPrincipalDeportePulsoGraficoAnalizarEstaArea);
                            imageViewAnalizarEstaArea.setEnabled(false);
                            imageViewAnalizarEstaArea.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedioDeshabilitado));

                            if (handler != null)
                            {
                                // The pending re-enable is cancelled before a new Handler posts
                                // another, so only the newest delay counts.
                                handler.removeCallbacks(zoomEnableTask);
                                handler = null;
                            }
                            handler = new Handler();
                            // A Handler created here posts to the looper of the thread running
                            // this callback.
                            handler.postDelayed(zoomEnableTask, 250);

                            lastRefresh = Calendar.getInstance().getTime().getTime();
                        }
                    }
                    catch (Exception ex)
                    {
                        logger.logError(strClass, "onChartTranslate", ex);
                    }
                }

                @Override public void onChartSingleTapped(MotionEvent me) { }

                @Override public void onChartScale(MotionEvent me, float scale, float velocity) { }

                @Override public void onChartDoubleTapped(MotionEvent me) { }

                @Override public void onChartGestureStart(MotionEvent me, com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture lastPerformedGesture) { }

                @Override public void onChartFling(MotionEvent me1, MotionEvent me2, float distance, float distance1) { }
            });

            SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // Defaults: touch capture off, linear chart.
            activeGraphTouchEvents = preferences.getBoolean("TOCAR_EVENTOS_PULSO_HABILITADO", false);
            linearGraph = preferences.getBoolean("TIPO_GRAFICO_ES_LINEAL_PULSO", true);
            updateTouchEventsIcon();

            View viewLineChart = findViewById(R.id.viewPantPrincipalDeportePulsoLineChart);
            // Only ACTION_DOWN is acted on; the disallow request lasts for the current gesture,
            // because ViewGroup clears it when the next gesture starts.
            viewLineChart.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    try
                    {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            if (activeGraphTouchEvents)
                            {
                                NestedScrollView nestedScrollView = findViewById(R.id.scrollViewPantPrincipalDeportePulso);
                                nestedScrollView.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        logger.logError(strClass, "onTouch mView", ex);
                    }
                    // Returning false leaves the event to the views below.
                    return false;
                }
            });

            SegmentedButtonGroup segmentedButtonGroupTipoGrafico = findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePulsoTipoGrafico);
            // Stepped mode is restored before the listener is attached, so the restore neither
            // toasts nor writes preferences.
            if(!linearGraph)
            {
                segmentedButtonGroupTipoGrafico.setPosition(1, false);
            }
            segmentedButtonGroupTipoGrafico.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener()
            {
                @Override
                public void onPositionChanged(int position)
                {
                    try
                    {
                        // The flag is set first so that it matches the mode applied to the data
                        // sets below.
                        linearGraph = position == 0;

                        if (startResume)
                        {
                            if (position == 0)
                            {
                                notifier.showShortToast(getString(R.string.txt_tipo_grafico_lineal));
                            }
                            else
                            {
                                notifier.showShortToast(getString(R.string.txt_tipo_grafico_escalonado));
                            }
                        }

                        // Updates the data sets already on the chart in place, range lines
                        // included, and invalidates; no reload is needed.
                        if (lineChart.getData().getDataSets() != null)
                        {
                            for (com.github.mikephil.charting.interfaces.datasets.ILineDataSet i : lineChart.getData().getDataSets())
                            {
                                com.github.mikephil.charting.data.LineDataSet dataSet = (com.github.mikephil.charting.data.LineDataSet) i;
                                dataSet.setMode(position == 0 ? com.github.mikephil.charting.data.LineDataSet.Mode.HORIZONTAL_BEZIER : com.github.mikephil.charting.data.LineDataSet.Mode.STEPPED);
                            }
                            lineChart.invalidate();
                        }

                        // Saved at once as well as in onDestroy.
                        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("TIPO_GRAFICO_ES_LINEAL_PULSO", linearGraph);
                        editor.apply();
                    }
                    catch (Exception ex)
                    {
                        logger.logError(strClass, "onPositionChanged", ex);
                    }
                }
            });

            SegmentedButtonGroup segmentedButtonGroupTipoDatos = findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePulsoTipoDatos);
            segmentedButtonGroupTipoDatos.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener()
            {
                @Override
                public void onPositionChanged(final int position)
                {
                    try
                    {
                        // Toasts only after the first onResume; a change during setup stays
                        // silent.
                        if (startResume)
                        {
                            if (position == 0)
                            {
                                notifier.showShortToast(getString(R.string.txt_tipo_datos_automaticos));
                            }
                            else
                            {
                                notifier.showShortToast(getString(R.string.txt_tipo_datos_manual));
                            }
                        }

                        // A fresh empty adapter drops the other type's rows before the reload
                        // fills it.
                        adapter = new PulseEventAdapter(new ArrayList<NotificationStats>());

                        recyclerView.setAdapter(adapter);

                        ((TextView) (findViewById(R.id.textViewPantPrincipalDeportePulsoEventoGraficados))).setText(getString(R.string.txt_registros_cant, "0"));

                        // Reruns the current period so refreshChartByDataType takes the path for
                        // the new position.
                        applyPeriod(lastSelectedPeriod, true);
                    }
                    catch (Exception ex)
                    {
                        logger.logError(strClass, "onPositionChanged", ex);
                    }
                }
            });
            // Applies the stored period, default 2; a stored 0 takes applyPeriod's fallback case.
            applyPeriod(preferences.getInt("PERIODO_SELECCIONADO_PULSO", 2), true);
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onCreate", ex);
        }
	
	    try
	    {
	        // bound reflects only whether the bind request was accepted; messenger stays null
	        // until onServiceConnected.
	        bound = bindService(new Intent(this, WDS.class), mConnection, BIND_AUTO_CREATE); // Para conectarme al servicio WDS que corre en segundo plano. Primero declaro en que transportador transporto (intent intent) y la variable que atendera el servicio (ServiceConnection mConnection) y en fleg que quiero que me conecte o lo cree en caso de que no exista (BIND_AUTO_CREATE).
		}
	    catch (Exception ex)
	    {
	        logger.logError(strClass, "onCreate bindService", ex);
	    }
	    
        try
        {
            // Ad setup comes after binding, so a failure in it cannot stop the connection from
            // being made.
            loadAds();

			// Without extras getExtras returns null and the exception lands in the catch below;
			// loadAds has already run by then.
			if (getIntent().getExtras().getBoolean("mFueRecompensado"))
	        {
		        notifier.showAlert(getString(R.string.txt_opcion_recompensada_tiempo, String.valueOf(48L)), false, this);
	        }
        }
        catch (Exception ex)
        {
	        logger.logError(strClass, "onCreate onCargarAds", ex);
        }
    }

    // Destruir el objeto (cuando hago finish).
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Message 5001 goes out before the unbind, only while a messenger exists; a failed
            // send is ignored so the unbind still happens.
            if (bound)
            {
                try
                {
                    if (messenger != null)
                    {
                        Message msg = Message.obtain(null, 5001, 0, 0);
                        messenger.send(msg);
                    }
                }
                catch (Exception ignored)
                {
                }

                // bound is cleared so no second unbind is attempted.
                unbindService(mConnection);
                bound = false;
            }
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onDestroy", ex);
        }

        try
        {
            // Guardar preferencias al cerrar la pantalla.
            SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // The touch setting and chart type are saved here; the period index is saved when it
            // is chosen.
            editor.putBoolean("TOCAR_EVENTOS_PULSO_HABILITADO", activeGraphTouchEvents);
            editor.putBoolean("TIPO_GRAFICO_ES_LINEAL_PULSO", linearGraph);
            editor.apply();
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onDestroy Guardar", ex);
        }

        try
        {
            // Holds the same monitor as the synchronized drawPulseChart, so the stores are not
            // closed while a draw holds it.
            synchronized (this)
            {
                // When option 1750 is true, sport events older than option 1755 allows are purged
                // here. This must happen before dataStore.close() below.
                if (Boolean.parseBoolean(config.getOption(1750)))
                {
                    AllSportEventsProperties eventProperties = new AllSportEventsProperties(getApplicationContext());
                    dataStore.cleanOldEvents(1755, eventProperties.getWhereClause());
                }
                // Both stores are closed last; no load may run after this point.
                dataStore.close();
                config.closeDatabase();
            }
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onDestoy mRegistrosDeEventos", ex);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Obtiene las opciones
            config.closeDatabase();
            // A new OpcionesStore is made on every resume, and the option checks below and in
            // ReplyHandler use it.
            config = new OpcionesStore(getApplicationContext());

            // Cleared first so that a single return from the measurement screen triggers only one
            // extra reload.
            if (awaitingMeasurement)
            {
                awaitingMeasurement = false;

                // Only position 1 reloads here, with fitScreen.
                if (((SegmentedButtonGroup) findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePulsoTipoDatos)).getPosition() == 1)
                {
                    applyPeriod(lastSelectedPeriod, true);
                } // Tipo datos manuales
            }

            // From now on the selector listeners toast on changes.
            startResume = true;

            // With option 1400 on, the period is recomputed from now without fitScreen, so the
            // current zoom stays; with it off, the red status text and an alert come up on every
            // resume.
            if (Boolean.parseBoolean(config.getOption(1400)))
            {
                statusText.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                applyPeriod(lastSelectedPeriod, false);
            }
            else
            {
                // Nothing is redrawn in this case; the chart keeps what it last showed.
                statusText.setText(getString(R.string.txt_registro_pulso_deshabilitados));
                statusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
                notifier.showAlert(getString(R.string.txt_registro_pulso_deshabilitados), false, this);
            }
        }
        catch (Exception e)
        {
            logger.logError(strClass, "onResume", e);
        }
    }

    private void loadAds()
    {
        try
        {
            // Option 62 set to true turns ads off; both the interstitial and the banner are
            // skipped.
            boolean habilitarPublicidad = !Boolean.parseBoolean(config.getOption(62)); // Habilita o no la publicidad
            if (habilitarPublicidad)
            {
                // Requested before the banner; its own checks decide whether a request goes out.
                loadInterstitial();
                final FrameLayout mAdViewFrameLayout = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantPrincipalDeportePulso);
                try
                {
                    // The banner frame is made visible only when a banner request is about to be
                    // made.
                    if (!mBannerVideoAdsRequeted)
                    {
                        mBannerVideoAdsRequeted = true;
                        mAdViewFrameLayout.setVisibility(View.VISIBLE);
                        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener()
                        {
                            @Override
                            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) { }
                        });

                        // Width for the adaptive banner in dp: screen pixels divided by density,
                        // for example 1080 px at density 3.0 gives 360.
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        float adWidthPixels = displayMetrics.widthPixels;
                        float density = displayMetrics.density;
                        int adWidth = (int) (adWidthPixels / density);

                        final com.google.android.gms.ads.AdView mAdView = new com.google.android.gms.ads.AdView(PulseSportScreen.this);
                        mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                        mAdViewFrameLayout.addView(mAdView);

                        // Request for Ads
                        final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                        // Obtenemos el tamaño de anucio y lo asignamos.
                        com.google.android.gms.ads.AdSize adSize = com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
                        // Call load ad and request ad to be loaded.
                        mAdView.setAdSize(adSize);
                        // Unit id and size are set before loadAd; the listener is attached after
                        // the request is made.
                        mAdView.loadAd(adRequest);

                        // Inicializo
                        mAdView.setAdListener(new com.google.android.gms.ads.AdListener()
                        {
                            @Override
                            public void onAdClosed()
                            {
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode)
                            {
                                try
                                {
                                    // A failed load clears the guard, allowing another banner
                                    // request.
                                    mBannerVideoAdsRequeted = false;
                                }
                                catch (Exception ignored)
                                {
                                }
                            }

                            @Override
                            public void onAdLeftApplication()
                            {
                            }

                            @Override
                            public void onAdLoaded()
                            {
                            }

                            @Override
                            public void onAdOpened()
                            {
                            }

                            @Override
                            public void onAdClicked()
                            {
                            }
                        });
                    }
                }
                catch (Exception ex)
                {
                    logger.logError(strClass, "mAdView", ex);
                }
            }
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onCargarAds", ex);
        }
    }

    private void loadInterstitial() // Método corto de cargar publicidad intersticial
    {
        try
        {
            // A request needs notifier.checkAdsRefresh() to allow it and no earlier request in
            // this instance.
            if (notifier.checkAdsRefresh() && !isVideoInterstitialRequeted)
            {
                // Inicializo
                isVideoInterstitialRequeted = true;
                // Interstitial from the older Mobile Ads API, shown later only after onAdLoaded
                // has set the ready flag.
                mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
                mInterstitialAd.setAdUnitId(getString(R.string.id_admob_intersticial));

                com.google.android.gms.ads.AdRequest interstitialAdRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                mInterstitialAd.loadAd(interstitialAdRequest);
                mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener()
                {
                    @Override
                    public void onAdClosed() { }

                    @Override
                    public void onAdFailedToLoad(int errorCode) { }

                    @Override
                    public void onAdLeftApplication() { }

                    @Override
                    public void onAdLoaded()
                    {
                        try
                        {
                            // Marks the ad as ready for back press and toolbar navigation.
                            isVideoInterstitialReady = true;
                        }
                        catch (Exception ex)
                        {
                            logger.logError(strClass, "onAdLoaded", ex);
                        }
                    }

                    @Override
                    public void onAdOpened() { }

                    @Override
                    public void onAdClicked() { }
                });
            }
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onCargarInterstitial", ex);
        }
    }

    /**
     * Handles the service's replies, reading values from each message's Bundle by key; what values
     * without a case are ignored.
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
                switch (msg.what)
                {
                    case 2: // Estado de conexion del servicio
                    {
                        // Reply 2 carries the connection state, the sync flag and the
                        // phone-minus-watch time difference.
                        lastConnectionState = msg.getData().getInt("mUltimoEstadoConexion");
                        syncingEvents = msg.getData().getBoolean("mSincronizandoEventos");
                        timeOffset = msg.getData().getLong("mDiferenciaTiempoTelefonoMenosSmartwatch");
                        // Only the magnitude is kept, so applyPeriod always moves rangeEnd
                        // forward.
                        if (timeOffset < 0)
                        {
                            timeOffset = (timeOffset * -1);
                        }

                        // State 51 re-enables menu items 1 and 2 and may start one automatic sync;
                        // any other state hides the overlay, resets the toolbar colour and
                        // disables both items.
                        if (lastConnectionState == 51)
                        {
                            if (syncingEvents)
                            {
                                // A sync already running counts as the automatic one.
                                autoSyncRequested = true;
                            }
                            else
                            {
                                if (!autoSyncRequested)
                                {
                                    // Option 1550 enables the automatic sync.
                                    if (Boolean.parseBoolean(config.getOption(1550)))
                                    {
                                        autoSyncRequested = true;
                                        requestSync("");
                                    }
                                }
                            }
                            toolbar.getMenu().getItem(1).setEnabled(true);
                            toolbar.getMenu().getItem(2).setEnabled(true);
                        }
                        else
                        {
                            syncLayout.setVisibility(View.GONE);
                            statusText.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                            statusText.setText(getString(R.string.txt_conecte_smartwatch_datos_recientes));
                            toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));
                            toolbar.getMenu().getItem(1).setEnabled(false);
                            toolbar.getMenu().getItem(2).setEnabled(false);
                        }
                    }
                    break;
                    case 1160:
                    {
                        // Reply 1160 updates only the sync flag.
                        syncingEvents = msg.getData().getBoolean("mSincronizandoEventos");
                    }
                    break;
                    case 1157:
                    {
                        // Reply 1157 re-enables the sync item and warns once per instance.
                        toolbar.getMenu().getItem(1).setEnabled(true);

                        if (!toolbarWarned)
                        {
                            toolbarWarned = true;
                            notifier.showToast(getString(R.string.txt_puede_haber_problemas));
                        }
                    }
                    break;
                    case 1162:
                    {
                        // Reply 1162 reports how many records in the date range are still
                        // unsynced.
                        int totalNonSynced = msg.getData().getInt("mCantindadEventosSinSincronizarRangoFecha");
                        if (totalNonSynced > 0)
                        {
                            // With option 1550 on, a pending count starts a sync; while one runs,
                            // requestSync only recolours the toolbar.
                            if (Boolean.parseBoolean(config.getOption(1550)))
                            {
                                requestSync("");
                            }
                            statusText.setText(getString(R.string.txt_hay_registros_a_sincronizar, String.valueOf(totalNonSynced)));
                            TextView textViewSincronizando = findViewById(R.id.textViewPantPrincipalDeportePulsoLineChartSincronizando);
                            statusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
                            textViewSincronizando.setText(getString(R.string.txt_hay_registros_a_sincronizar, String.valueOf(totalNonSynced)));
                        }
                        else
                        {
                            // Nothing pending: the overlay goes and the status shows synced or,
                            // with option 1400 off, disabled.
                            syncLayout.setVisibility(View.GONE);
                            if (Boolean.parseBoolean(config.getOption(1400)))
                            {
                                statusText.setText(getString(R.string.txt_datos_sincronizados));
                                statusText.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                            }
                            else
                            {
                                statusText.setText(getString(R.string.txt_registro_pulso_deshabilitados));
                                statusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
                            }
                            toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));
                        }
                    }
                    break;
                    case 1156:
                    {
                        // Reply 1156: the sync finished, so the overlay goes, the sync item comes
                        // back and the toolbar returns to its normal colour.
                        syncLayout.setVisibility(View.GONE);
                        toolbar.getMenu().getItem(1).setEnabled(true);
                        if (Boolean.parseBoolean(config.getOption(1400)))
                        {
                            statusText.setText(getString(R.string.txt_datos_sincronizados));
                            statusText.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                        }
                        else
                        {
                            statusText.setText(getString(R.string.txt_registro_pulso_deshabilitados));
                            statusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
                        }
                        toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));

                        // The chart is redrawn only if progress was reported since the last
                        // completion.
                        if (rangeChangeSinceSync)
                        {
                            // For period 9 the start is recomputed, because the sync may have
                            // added earlier records.
                            if (lastSelectedPeriod == 9)
                            {
                                if (((SegmentedButtonGroup) findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePulsoTipoDatos)).getPosition() == 0)
                                {
                                    rangeStart = dataStore.getFirstEventTime(baseCondition, stats.getAutomaticSqlCondition() + " AND valor > 0");
                                }
                                else
                                {
                                    rangeStart = dataStore.getFirstEventTime(baseCondition, "(tipo_evento = 505)");
                                }
                            }
                            // Redraws without fitScreen, so the user's zoom survives the refresh.
                            refreshChartByDataType(false);
                            rangeChangeSinceSync = false;
                        }
                    }
                    break;
                    case 1152:
                    {
                        // Reply 1152 carries progress; it also marks that a redraw is due at
                        // completion.
                        rangeChangeSinceSync = true;

                        toolbar.getMenu().getItem(1).setEnabled(false);

                        // The text updates only when the remaining count does not exceed the
                        // initial count.
                        if (msg.getData().getLong("mCantindadInicialEventosSinSincronizar") >= msg.getData().getLong("mCantidadFaltaSincronizar"))
                        {
                            // Remaining times 100, divided by the initial count with integer
                            // division: 50 left of 200 gives 25, shown as the
                            // txt_sincronizando_porcentaje text followed by " %".
                            long percent = (msg.getData().getLong("mCantidadFaltaSincronizar") * 100) / msg.getData().getLong("mCantindadInicialEventosSinSincronizar");
                            statusText.setText(getString(R.string.txt_sincronizando_porcentaje, String.valueOf(percent)) + " %");
                            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoLineChartSincronizando)).setText(getString(R.string.txt_sincronizando_porcentaje, String.valueOf(percent)) + " %");
                        }
                    }
                    break;
                }
            }
            catch (Exception ex)
            {
                logger.logError(strClass, "HandlerReplyMsg", ex);
            }
        }
    }

    /**
     * Position-1 refresh: the chart is emptied and the list refilled with groups from
     * loadManualPulseList; the chart stays empty until a group is drawn.
     */
    private void loadManualPulseData()
    {
        try
        {
            lineChart.clear();
            // Resets any zoom left from the previous chart.
            lineChart.fitScreen();
            lineChart.invalidate();

            // setEvents keeps this list itself rather than copying it.
            List<NotificationStats> pulseEvents = dataStore.loadManualPulseList(baseCondition, stats);
            adapter.setEvents(pulseEvents);
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onCargarTomasPulsoManual", ex);
        }
    }

    /**
     * Turns a period index into rangeStart/rangeEnd, updates the period label, redraws, then sends
     * the filter through notifier. Each fixed window starts at now minus its length and ends at
     * now plus timeOffset: index 2 at 12:00 with offset 0 gives 06:00 to 12:00.
     */
    private void applyPeriod(int defaultSelectedPeriod, boolean refreshWithAnimation)
    {
        try
        {
            lastSelectedPeriod = defaultSelectedPeriod;

            // Ajustar rango
            Calendar calendar = Calendar.getInstance();

            TextView textViewPeriodo = (TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoPeriodo);

            // An index outside 0 to 9 leaves the range unchanged but still redraws and sends the
            // filter.
            switch (lastSelectedPeriod)
            {
                case 1:
                {
                    textViewPeriodo.setText(getString(R.string.txt_periodo_ultima_hora));
                    calendar.add(Calendar.HOUR_OF_DAY, -1);
                    rangeStart = calendar.getTime().getTime();
                    rangeEnd = Calendar.getInstance().getTime().getTime() + timeOffset;
                }
                break;
                case 2:
                {
                    textViewPeriodo.setText(getString(R.string.txt_periodo_ultimas_6_hora));
                    calendar.add(Calendar.HOUR_OF_DAY, -6);
                    rangeStart = calendar.getTime().getTime();
                    rangeEnd = Calendar.getInstance().getTime().getTime() + timeOffset;
                }
                break;
                case 3:
                {
                    textViewPeriodo.setText(getString(R.string.txt_periodo_ultimas_12_hora));
                    calendar.add(Calendar.HOUR_OF_DAY, -12);
                    rangeStart = calendar.getTime().getTime();
                    rangeEnd = Calendar.getInstance().getTime().getTime() + timeOffset;
                }
                break;
                case 4:
                {
                    textViewPeriodo.setText(getString(R.string.txt_periodo_ultimas_24_hora));
                    // Calendar.DATE steps by calendar days, so across a daylight-saving change
                    // this window is 23 or 25 hours long.
                    calendar.add(Calendar.DATE, -1);
                    rangeStart = calendar.getTime().getTime();
                    rangeEnd = Calendar.getInstance().getTime().getTime() + timeOffset;
                }
                break;
                case 5:
                {
                    textViewPeriodo.setText(getString(R.string.txt_periodo_ultimas_48_hora));
                    calendar.add(Calendar.DATE, -2);
                    rangeStart = calendar.getTime().getTime();
                    rangeEnd = Calendar.getInstance().getTime().getTime() + timeOffset;
                }
                break;
                case 6:
                {
                    textViewPeriodo.setText(getString(R.string.txt_periodo_ultimos_7_dias));
                    calendar.add(Calendar.DATE, -7);
                    rangeStart = calendar.getTime().getTime();
                    rangeEnd = Calendar.getInstance().getTime().getTime() + timeOffset;
                }
                break;
                case 7:
                {
                    textViewPeriodo.setText(getString(R.string.txt_periodo_ultimos_14_dias));
                    calendar.add(Calendar.DATE, -14);
                    rangeStart = calendar.getTime().getTime();
                    rangeEnd = Calendar.getInstance().getTime().getTime() + timeOffset;
                }
                break;
                case 8:
                {
                    textViewPeriodo.setText(getString(R.string.txt_periodo_ultimos_30_dias));
                    calendar.add(Calendar.DATE, -30);
                    rangeStart = calendar.getTime().getTime();
                    rangeEnd = Calendar.getInstance().getTime().getTime() + timeOffset;
                }
                break;
                case 9:
                {
                    textViewPeriodo.setText(getString(R.string.txt_periodo_todos_los_registros));

                    int defaultSelectedDataType = 0;

                    // The start is the first stored event: for position 0, entries matching the
                    // automatic condition with valor above 0; for position 1, events of type 505.
                    if (((SegmentedButtonGroup) findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePulsoTipoDatos)).getPosition() == defaultSelectedDataType)
                    {
                        rangeStart = dataStore.getFirstEventTime(baseCondition, stats.getAutomaticSqlCondition() + " AND valor > 0");
                    }
                    else
                    {
                        rangeStart = dataStore.getFirstEventTime(baseCondition, "(tipo_evento = 505)");
                    }
                    rangeEnd = Calendar.getInstance().getTime().getTime() + timeOffset;
                }
                break;
                // This case is reached with a stored index of 0, or on a later refresh after a
                // picked range, because the dialog handles 0 itself. It falls back to a two-day
                // window and overwrites the stored index with 2.
                case 0: // Fecha personalizada.
                {
                    SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("PERIODO_SELECCIONADO_PULSO", 2);
                    editor.apply();
                    textViewPeriodo.setText(getString(R.string.txt_periodo_ultimas_48_hora));
                    calendar.add(Calendar.DATE, -2);
                    rangeStart = calendar.getTime().getTime();
                    rangeEnd = Calendar.getInstance().getTime().getTime() + timeOffset;
                }
                break;
            }

            // Drawing comes before the filter is sent, so the screen shows local data at once.
            refreshChartByDataType(refreshWithAnimation);

            String filterCondition;
            // Period 9 sends 0 as the lower bound instead of rangeStart, covering all records up
            // to rangeEnd.
            if (lastSelectedPeriod == 9)
            {
                filterCondition = " AND (fecha_hora BETWEEN 0" + " AND " + rangeEnd + ")" + " AND " + stats.getSqlCondition();
            }
            else
            {
                filterCondition = " AND (fecha_hora BETWEEN " + rangeStart + " AND " + rangeEnd + ")" + " AND " + stats.getSqlCondition();
            }
            // Same payload layout as in the picker callback: 1150:1161: followed by the Base64
            // clause.
            notifier.sendBluetoothMessage(String.valueOf(1150) + ":" + String.valueOf(1161) + ":" + Base64.encodeToString(filterCondition.getBytes("UTF-8"), Base64.DEFAULT));
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onDeterminarRangoSegunSeleccion", ex);
        }
    }

    /**
     * Picks the draw path from the data-type position; it is shared by applyPeriod, the picker
     * callback and reply 1156.
     */
    private void refreshChartByDataType(boolean refreshWithAnimation)
    {
        try
        {
            if (((SegmentedButtonGroup) findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePulsoTipoDatos)).getPosition() == 0)
            {
                drawPulseChart(refreshWithAnimation);
                // Position 0 has no selected group, so any earlier selection is dropped.
                selectedEventTime = 0;
            }
            else
            {
                loadManualPulseData();
                // A group tapped earlier is drawn again over its whole span, since 0, 0 are passed
                // as bounds.
                if (selectedEventTime > 0)
                {
                    drawRangeChart(selectedEventTime, 0, 0);
                }
            }
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onDeterminarTipoDeDatosGrafico", ex);
        }
    }

    /**
     * Re-enables the analyse-area button and restores its colour after a drag pause.
     */
    private final Runnable zoomEnableTask = new Runnable()
    {
        public void run()
        {
            try
            {
                ImageView imageViewAnalizarEstaArea = findViewById(R.id.imageViewPantPrincipalDeportePulsoGraficoAnalizarEstaArea);
                imageViewAnalizarEstaArea.setEnabled(true);
                imageViewAnalizarEstaArea.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedio));
            }
            catch (Exception ex)
            {
                logger.logError(strClass, "mActivarZoom", ex);
            }
        }
    };

    /**
     * Binds NotificationStats rows using getters under the names they have: getErrorCount as the
     * shown value and icon key, getCount as a type code, getLastTime as the row time.
     */
    private class PulseEventAdapter extends RecyclerView.Adapter<PulseEventAdapter.PulseEventViewHolder>
    {
        /**
         * Replaced wholesale by setEvents; never modified item by item.
         */
        private List<NotificationStats> events;

        public class PulseEventViewHolder extends RecyclerView.ViewHolder
        {
            public final LinearLayout itemLayout;
            public final ImageView icon;
            public final TextView dateText;
            public final TextView valueText;

            public PulseEventViewHolder(final View view)
            {
                super(view);

                itemLayout = view.findViewById(R.id.linearLayoutPantPrincipalDeportePulsoEventoItem);
                icon = view.findViewById(R.id.imageViewPantPrincipalDeportePulsoEventoItem);
                dateText = view.findViewById(R.id.textViewPantPrincipalDeportePulsoEventoItemFecha);
                valueText = view.findViewById(R.id.textViewPantPrincipalDeportePulsoEventoItemValor);
            }
        }

        public PulseEventAdapter(List<NotificationStats> items)
        {
            // addAll copies the references into a new list, so later changes to the caller's list
            // do not show.
            events = new ArrayList<>();

            try
            {
                events.addAll(items);
            }
            catch (Exception ex)
            {
                logger.logError(strClass, "RecyclerListAdapter", ex);
            }
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onBindViewHolder(final PulseEventViewHolder holder, final int position)
        {
            try
            {
                // Icon and value both come from getErrorCount.
                holder.icon.setImageDrawable(stats.getPulseIcon(events.get(position).getErrorCount()));
                holder.valueText.setText(String.valueOf(events.get(position).getErrorCount()));

                // Only rows with getCount 510 get a group label and a click handler; the others
                // show only the time and have itemLayout disabled.
                if (events.get(holder.getAdapterPosition()).getCount() == 510)
                {
                    if (events.get(position).getEndTime() > 0)
                    {
                        // Duration is end minus start in whole seconds, split into minutes and
                        // seconds: 135000 ms gives 135 s, shown as 02:15.
                        long duration_sec = ((events.get(position).getEndTime() - events.get(position).getLastTime()) / 1000); // Segundos de duracion
                        long duration_min = 0;
                        if (duration_sec >= 60)
                        {
                            duration_min = duration_sec / 60;
                            duration_sec = duration_sec - (duration_min * 60);
                        }
                        holder.dateText.setText(dateTime.format(new Date(events.get(position).getLastTime())) + " (" + getString(R.string.txt_duracion) + " " + String.format("%02d", duration_min) + ":" + String.format("%02d", duration_sec) + ")");
                    }
                    else
                    {
                        // With no end time, the label shows getStartTime through
                        // txt_cant_registros.
                        holder.dateText.setText(dateTime.format(new Date(events.get(position).getLastTime())) + "  (" + getString(R.string.txt_cant_registros, String.valueOf(events.get(position).getStartTime())) + ")");
                    }

                    holder.itemView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try
                            {
                                // The group key comes from getTotalTime; a group with no end time
                                // first asks the service to sync rows whose extras match the key,
                                // then whatever is stored locally is drawn at once.
                                selectedEventTime = events.get(holder.getAdapterPosition()).getTotalTime();
                                if(events.get(holder.getAdapterPosition()).getEndTime() == 0)
                                {
                                    // This filter replaces the range clause in the sync request.
                                    requestSync(" AND extras = '" + selectedEventTime + "'");
                                }
                                drawRangeChart(selectedEventTime, 0, 0);
                            }
                            catch (Exception ex)
                            {
                                logger.logError(strClass, "onBindViewHolder-onItemClick", ex);
                            }
                        }
                    });
                    holder.itemLayout.setEnabled(true);
                }
                else
                {
                    holder.dateText.setText(dateTime.format(new Date(events.get(position).getLastTime())));
                    // Rows other than 510 stay disabled.
                    holder.itemLayout.setEnabled(false);
                }
            }
            catch (Exception ex)
            {
                logger.logError(strClass, "onBindViewHolder", ex);
            }
        }

        @Override
        public PulseEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
            return new PulseEventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pant_principal_deporte_pulso_item, parent, false));
        }

        public void setEvents(List<NotificationStats> pulseEvents)
        {
            try
            {
                // notifyDataSetChanged rebinds every row, since no finer change events are
                // tracked.
                events = pulseEvents;
                notifyDataSetChanged();
            }
            catch (Exception ex)
            {
                logger.logError(strClass, "onSetDatos", ex);
            }
         }

        @Override
        public int getItemCount()
        {
            // A null list counts as empty.
            return events == null ? 0 : events.size();
        }
    }

    /**
     * Draws every entry in rangeStart..rangeEnd for position 0, fills the list and refreshes the
     * summary labels; synchronized on the activity, as is onDestroy's cleanup.
     */
    private synchronized void drawPulseChart(boolean refreshAnimation)
    {
        try
        {
            // Passed empty to loadPulseEntries and then to the adapter, so the list shows whatever
            // the load adds to it.
            List<NotificationStats> events = new ArrayList<>();

            lineChart.clear();

            List<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> chartDataSets;
            // Entries come from dataStore with x as an offset from getTimeBase.
            com.github.mikephil.charting.data.LineDataSet pulseDataSet = new com.github.mikephil.charting.data.LineDataSet(dataStore.loadPulseEntries(baseCondition, rangeStart, rangeEnd, stats, events), "5");

            adapter.setEvents(events);

            // Minimum is getMaxPulse minus 20, held within 0 to 20: 55 gives 35, capped to 20; 12
            // gives -8, raised to 0; 30 gives 10, kept.
            float yMin = stats.getMaxPulse() - 20;
            if (yMin < 0)
            {
                yMin = 0;
            }
            if (yMin > 20)
            {
                yMin = 20;
            }

            // Maximum is getTotalCount plus 10, so 150 gives 160; a count of 0 yields exactly 10,
            // which is replaced by 120.
            float yMax = stats.getTotalCount() + 10;
            if (yMax == 10)
            {
                yMax = 120;
            }

            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoUltimoPulso)).setText(String.valueOf(stats.getLastPulse()));
            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoUltimoPulsoFechaHora)).setText(((stats.getLastTimestamp() > 0) ? dateTime.format(new Date(stats.getLastTimestamp())) : ""));

            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoMaximo)).setText(
                    getString(R.string.txt_maxima, String.valueOf(stats.getTotalCount())) + " " + getString(R.string.txt_ppm)
            );

            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoPromedio)).setText(
                    getString(R.string.txt_promedio, String.valueOf(stats.getAveragePulse())) + " " + getString(R.string.txt_ppm)
            );

            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoMinimo)).setText(
                    getString(R.string.txt_minima, String.valueOf(stats.getMaxPulse())) + " " + getString(R.string.txt_ppm)
            );

            ((TextView) (findViewById(R.id.textViewPantPrincipalDeportePulsoEventoGraficados))).setText(
                    getString(R.string.txt_registros_cant, String.valueOf(pulseDataSet.getValues().size()))
            );

            // Tooltip
            com.github.mikephil.charting.components.MarkerView chartTooltip = new ChartTooltipView(this, dataStore.getTimeBase(), true," " + getString(R.string.txt_ppm));
            // The tooltip gets the time base so it can show absolute times.
            chartTooltip.setChartView(lineChart);
            lineChart.setMarker(chartTooltip);

            // Control del eje Y
            com.github.mikephil.charting.components.YAxis r = lineChart.getAxisRight();
            r.setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
            r.setAxisMinimum(yMin);
            r.setAxisMaximum(yMax);

            // Data sets use the left axis by default, so its limits set the scale even though it
            // is hidden; the right axis gets the same limits so its labels match.
            com.github.mikephil.charting.components.YAxis l = lineChart.getAxisLeft();
            l.setDrawGridLines(true);
            l.setAxisMinimum(yMin);
            l.setAxisMaximum(yMax);
            l.setEnabled(false);

            // Estilo de la serie
            pulseDataSet.setColor(Color.parseColor("#FF8A80"));
            // Mode follows the chart-type selector's current position.
            pulseDataSet.setMode(((SegmentedButtonGroup) findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePulsoTipoGrafico)).getPosition() == 0 ? com.github.mikephil.charting.data.LineDataSet.Mode.HORIZONTAL_BEZIER : com.github.mikephil.charting.data.LineDataSet.Mode.STEPPED);
            pulseDataSet.setCubicIntensity(.5f); //Se aplica si esta en Linear.
            pulseDataSet.setDrawCircles(false);
            pulseDataSet.setDrawValues(false);
            pulseDataSet.setDrawHighlightIndicators(false);
            pulseDataSet.setLineWidth(1f);

            // Relleno degradado bajo la linea desde Android 4.3.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                // Gradient fill below the series.
                pulseDataSet.setFillDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.estilo_llenado_grafico_pulso));
                pulseDataSet.setDrawFilled(true);
            }

            chartDataSets = new ArrayList<>();
            // Fewer than two points leave only the range lines on the chart.
            if (pulseDataSet.getValues().size() > 1)
            {
                chartDataSets.add(pulseDataSet);
            }

            // Lineas al comienzo y al final del rango.
            chartDataSets.add(dataStore.createVerticalLine(rangeStart - dataStore.getTimeBase(), 400, 401, Color.rgb(0, 0, 0), "0"));
            // Together with the previous line, adds vertical markers at rangeStart and rangeEnd in
            // chart units, so the whole window shows even where data is sparse.
            chartDataSets.add(dataStore.createVerticalLine(rangeEnd - dataStore.getTimeBase(), 400, 401, Color.rgb(0, 0, 0), "1"));

            lineChart.setData(new com.github.mikephil.charting.data.LineData(chartDataSets));

            // fitScreen only on request; refreshes from onResume and reply 1156 keep the current
            // zoom.
            if (refreshAnimation)
            {
                lineChart.fitScreen();
            }
            lineChart.invalidate();
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onCrearGrafico", ex);
        }
    }

    /**
     * Draws one group for position 1, given its key and either 0, 0 for the whole group or the
     * visible bounds from the analyse-area button; unlike drawPulseChart it adds no range lines,
     * leaves the list alone and always fits the screen.
     */
    private void drawRangeChart(long dateGroup, long start, long end)
    {
        try
        {
            List<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> chartDataSets;
            lineChart.clear();

            // Loads the group's points, with start and end as passed in.
            com.github.mikephil.charting.data.LineDataSet pulseDataSet = new com.github.mikephil.charting.data.LineDataSet(dataStore.loadManualPulseChart(baseCondition, dateGroup, start, end, stats), "");

            // Same axis limits as drawPulseChart: getMaxPulse minus 20 held within 0 to 20, and
            // getTotalCount plus 10, or 120.
            float yMin = stats.getMaxPulse() - 20;
            if (yMin < 0)
            {
                yMin = 0;
            }
            if (yMin > 20)
            {
                yMin = 20;
            }

            float yMax = stats.getTotalCount() + 10;
            if (yMax == 10)
            {
                yMax = 120;
            }

            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoMaximo)).setText(getString(R.string.txt_maxima, String.valueOf(stats.getTotalCount())) + " " + getString(R.string.txt_ppm));
            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoPromedio)).setText(getString(R.string.txt_promedio, String.valueOf(stats.getAveragePulse())) + " " + getString(R.string.txt_ppm));
            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoMinimo)).setText(getString(R.string.txt_minima, String.valueOf(stats.getMaxPulse())) + " " + getString(R.string.txt_ppm));
            ((TextView) (findViewById(R.id.textViewPantPrincipalDeportePulsoEventoGraficados))).setText(getString(R.string.txt_registros_cant, String.valueOf(pulseDataSet.getValues().size())));

            // Tooltip
            com.github.mikephil.charting.components.MarkerView chartTooltip = new ChartTooltipView(this, dataStore.getTimeBase(), true," " + getString(R.string.txt_ppm));
            chartTooltip.setChartView(lineChart);
            lineChart.setMarker(chartTooltip);

            // Control del eje Y
            com.github.mikephil.charting.components.YAxis r = lineChart.getAxisRight();
            r.setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
            r.setAxisMinimum(yMin);
            r.setAxisMaximum(yMax);

            com.github.mikephil.charting.components.YAxis l = lineChart.getAxisLeft();
            l.setDrawGridLines(true);
            l.setAxisMinimum(yMin);
            l.setAxisMaximum(yMax);
            l.setEnabled(false);

            // Estilo de la serie
            pulseDataSet.setColor(Color.parseColor("#FF8A80"));
            pulseDataSet.setMode(((SegmentedButtonGroup) findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePulsoTipoGrafico)).getPosition() == 0 ? com.github.mikephil.charting.data.LineDataSet.Mode.HORIZONTAL_BEZIER : com.github.mikephil.charting.data.LineDataSet.Mode.STEPPED);
            pulseDataSet.setCubicIntensity(.5f); // Se aplica si esta en Linear.
            pulseDataSet.setDrawCircles(false);
            pulseDataSet.setDrawValues(false);
            pulseDataSet.setDrawHighlightIndicators(false);
            pulseDataSet.setLineWidth(1f);

            // Relleno degradado bajo la linea desde Android 4.3.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                pulseDataSet.setFillDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.estilo_llenado_grafico_pulso));
                pulseDataSet.setDrawFilled(true);
            }

            chartDataSets = new ArrayList<>();
            // A single point is not plotted; a toast explains it instead.
            if (pulseDataSet.getValues().size() > 1)
            {
                chartDataSets.add(pulseDataSet);
            }
            else
            {
                notifier.showToast(getString(R.string.txt_un_solo_valor_graficado));
            }

            lineChart.setData(new com.github.mikephil.charting.data.LineData(chartDataSets));
            // Always resets the zoom to the new data.
            lineChart.fitScreen();
            lineChart.invalidate();
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onCrearGrafico", ex);
        }
    }

    /**
     * Asks the service to sync via message 1151, whose Bundle holds two Base64 strings:
     * mCondicionBase64, which is the given filter or, when that is blank, the current range
     * clause, and mCondicionInicialBase64, always the Base64 of the text S/C.
     */
    private void requestSync(String filter)
    {
        try
        {
            // Recoloured first, even when a sync is already running and nothing is sent.
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperiorAmarillo));

            // While the service reports a sync in progress, no second request goes out.
            if (!syncingEvents)
            {
                String filterCondition;
                String initialFilterCondition;
                filterCondition = " AND (fecha_hora BETWEEN " + rangeStart + " AND " + rangeEnd + ")" + " AND " + stats.getSqlCondition();
                // Period 9 uses 0 as the lower bound, matching applyPeriod.
                if (lastSelectedPeriod == 9)
                {
                    filterCondition = " AND (fecha_hora BETWEEN 0 AND " + rangeEnd + ")" + " AND " + stats.getSqlCondition();
                }

                syncLayout.setVisibility(View.VISIBLE);

                final Message msg = Message.obtain(null, 1151, 0, 0);
                Bundle bundle = new Bundle();

                // A filter of only whitespace counts as blank.
                if (filter.trim().equals(""))
                {
                    bundle.putString("mCondicionBase64", Base64.encodeToString(filterCondition.getBytes("UTF-8"), Base64.DEFAULT));
                    // Both branches send the same initial condition.
                    initialFilterCondition = Base64.encodeToString("S/C".getBytes("UTF-8"), Base64.DEFAULT);
                }
                else
                {
                    bundle.putString("mCondicionBase64", Base64.encodeToString(filter.getBytes("UTF-8"), Base64.DEFAULT));
                    initialFilterCondition = Base64.encodeToString("S/C".getBytes("UTF-8"), Base64.DEFAULT);
                }
                bundle.putString("mCondicionInicialBase64", initialFilterCondition);
                msg.setData(bundle);

                try
                {
                    // A failed send hides the overlay again and leaves the status as it was.
                    messenger.send(msg);
                }
                catch (Exception ignore)
                {
                    syncLayout.setVisibility(View.GONE);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));
                    return;
                }
                // The sync item stays disabled until reply 1156 or 1157 re-enables it.
                toolbar.getMenu().getItem(1).setEnabled(false);
                statusText.setText(getString(R.string.txt_sincronizando));
                statusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoLineChartSincronizando)).setText(getString(R.string.txt_sincronizando));
            }
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onEnviarSincronizar", ex);
        }
    }

    // Actualiza el color del icono segun si se pueden tocar los eventos del grafico
    private void updateTouchEventsIcon()
    {
        // Colour shows whether chart touch capture is on.
        try
        {
            ((ImageView) findViewById(R.id.imageViewPantPrincipalDeportePulsoGraficoTocarEventos)).setColorFilter(activeGraphTouchEvents ? getResources().getColor(R.color.colorContrasteAlFondoMedio) : getResources().getColor(R.color.colorContrasteAlFondoMedioDeshabilitado));
        }
        catch (Exception ex)
        {
            logger.logError(strClass, "onVerificarTocarEvnetos", ex);
        }
    }
}
