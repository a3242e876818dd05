/*
 * Shows a live heart-rate screen that binds to the WDS service through two Messengers, sends watch
 * commands through AppHelper.sendBluetoothMessage, and turns the service's replies into chart
 * points, list rows, statistics and status texts. Each pulse is an Entry whose X is milliseconds
 * after the EventRecordStore time base and whose Y is the pulse value. The same events list backs
 * the LineChart data set and the EventAdapter, so each reassignment of events is followed by
 * updateChart and replaceItems. HandlerReplyMsg changes shared flags such as connectionState,
 * sessionId and measuring, which onClick and the animation loop then read. A floating button opens
 * a five-row menu that starts an open-ended or timed measurement, with timed rows gated by a
 * billing query, rewarded ads or a separate screen.
 */
package com.ralveren.watchdroidphone;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity is registered as the billing client's purchases listener and as the rewarded video
 * listener. onRewarded and onRewardedVideoAdClosed together decide whether a timed measurement
 * starts after an ad.
 */
@SuppressLint("UseCompatLoadingForDrawables")
public class HeartRateLiveActivity extends androidx.appcompat.app.AppCompatActivity implements com.android.billingclient.api.PurchasesUpdatedListener,
        com.google.android.gms.ads.reward.RewardedVideoAdListener {

    //-----------------------------------------------------------------------------------------
    private DebugLogger logger; //Clase manejadora de registros de actividad y errores.
    /**
     * Sends commands to the watch as colon-separated strings, each beginning with 1500 in this
     * class, and shows the toasts and alerts used here.
     */
    private AppHelper watchLink;
    /**
     * Read by option number. onResume closes and recreates it, and onDestroy closes it.
     */
    private OpcionesStore settings;
    /**
     * Holds the time base that every chart X value is relative to, and loads the stored pulses of
     * a session.
     */
    private EventRecordStore eventRepository;
    private Toolbar toolbar;
    private RecyclerView eventList;
    private LinearLayoutManager eventLayoutManager;
    /**
     * Its tint follows connectionState and its icon follows measuring. A click does anything only
     * when connectionState is 51.
     */
    private FloatingActionButton actionButton;
    /**
     * Menu rows 1 to 5 are shown and hidden together by showActionMenu and hideActionMenu. Row 1
     * has no icon field, so only its label fades.
     */
    private LinearLayout actionLayout1;
    private LinearLayout actionLayout2;
    private LinearLayout actionLayout3;
    private LinearLayout actionLayout4;
    private LinearLayout actionLayout5;
    private TextView actionLabel1;
    private TextView actionLabel2;
    private TextView actionLabel3;
    private TextView actionLabel4;
    private TextView actionLabel5;
    private ImageView actionIcon2;
    private ImageView actionIcon3;
    private ImageView actionIcon4;
    private ImageView actionIcon5;
    /**
     * Full-screen view shown behind the open menu. A click on it closes the menu through onClick.
     */
    private View actionsOverlay;
    /**
     * Shows the newest pulse, taken either from a live message or from the last entry of a loaded
     * session.
     */
    private TextView lastPulseText;
    /**
     * Written by connection, sync-count, progress and sync-done messages alike, so whichever reply
     * arrives last decides its text and color.
     */
    private TextView syncStatusText;
    /**
     * Both period texts are rewritten by the X axis formatter with the chart's lowest and highest
     * visible time, in full date and time.
     */
    private TextView periodStartText;
    private TextView periodEndText;
    private LineChart chart;
    //-----------------------------------------------------------------------------------------
    //Variables de manejo.
    private String logTag="PantPrincipalDeportePulsoActual";
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. requestSync sends
     * through it inside its own try, so a null messenger only skips the send.
     */
    private Messenger serviceMessenger = null;
    /**
     * Handed to the service as replyTo in the bind confirmation. The service's answers therefore
     * arrive in HandlerReplyMsg.
     */
    private Messenger replyMessenger = new Messenger(new HandlerReplyMsg());
    /**
     * Read in onDestroy to decide whether the 5003 message is sent before unbinding.
     */
    private boolean serviceBound;
    /**
     * True while the action menu is open. Back and toolbar navigation close the menu instead of
     * leaving while it is true.
     */
    private boolean actionsVisible =false;
    /**
     * Entries in arrival or load order, X in ms after the time base. The same list object is given
     * to the adapter and to the chart's first data set.
     */
    private ArrayList<com.github.mikephil.charting.data.Entry> events;
    private EventAdapter eventAdapter;
    /**
     * Running high, low and average filled by recalculateStats. Menu starts replace it with a new
     * object so earlier extremes do not carry into the new measurement.
     */
    private HeartRateEventProperties heartRateStats;
    //-----------------------------------------------------------------------------------------
    private String deviceId="";
    /**
     * Label formats for the X axis, picked by the visible span in the axis formatter.
     * dateTimeFormat also formats list rows and the period texts.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Changed only through updateMeasuringState. While true, the action button asks for
     * confirmation instead of opening the menu, and animatePulse keeps rescheduling itself.
     */
    private boolean measuring =false;
    /**
     * Decides which of the two scale animations animatePulse plays next. It is flipped each time
     * the loop reschedules.
     */
    private boolean beatExpanded =false;
    /**
     * Loaded from SharedPreferences in onCreate. True draws the line as HORIZONTAL_BEZIER, false
     * as STEPPED, but only when updateChart builds a new data set.
     */
    private boolean linearChart =true;
    /**
     * Toggled by the chart icon. While true, a touch on the chart stops the NestedScrollView from
     * taking the gesture.
     */
    private boolean selectEventsEnabled =false;
    /**
     * Session id from message 1551. At 0, live 1542 values are plotted locally and a reconnect
     * skips the resync. Above 0, the session is reloaded from the repository.
     */
    private long sessionId=0;
    /**
     * Set only by menu row 1 and cleared by startMeasurementForMinutes. If it is still set when
     * the screen is destroyed, onDestroy sends 1500:1545 to the watch.
     */
    private boolean measurementStarted =false;
    /**
     * Kept true while the last list position is visible, so new rows scroll into view only if the
     * user is already looking at the end.
     */
    private boolean autoScroll=true;
    /**
     * Set by the first 1152 progress message and cleared after 1156 reloads the session. The
     * reload therefore runs only after this screen has seen a sync in progress.
     */
    private boolean syncStarted=false;
    /**
     * Makes the 1157 warning toast appear at most once per screen.
     */
    private boolean problemWarningShown=false;
    /**
     * Reported by the service in messages 2 and 1160. requestSync sends nothing while it is true,
     * and a reconnect does not start a new sync while it is true.
     */
    private boolean syncingEvents=false;
    /**
     * Starts false, so the first connected report after opening triggers no re-query or resync.
     * Only a connected report that follows a non-connected one does.
     */
    private boolean wasDisconnected=false;
    /**
     * Last connection state from message 2. The value 51 is the one the screen treats as
     * connected, both for status text and for accepting action button clicks.
     */
    private int connectionState=0;
    /**
     * Set while a banner is being requested. See the comment inside loadAds for when it clears.
     */
    private boolean adLoading=false;
    /**
     * Together with interstitialLoaded, limits the interstitial to one request per screen and
     * allows it to show only after its onAdLoaded callback.
     */
    private boolean interstitialRequested=false;
    private boolean interstitialLoaded=false;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * Set asynchronously by the billing query. Until the query answers, menu rows 2 to 5 take the
     * non-premium path.
     */
    private boolean premiumUnlocked =false;
    private com.android.billingclient.api.BillingClient billingClient;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedVideoAd;
    /**
     * Set by onRewardedVideoAdLoaded and cleared when the ad closes. The reward dialog shows the
     * ad only while it is true.
     */
    private boolean rewardedLoaded =false;
    /**
     * Cleared each time the reward dialog opens and set by onRewarded. When true, the ad's close
     * starts the measurement and the interstitial is not shown on leaving.
     */
    private boolean rewardEarned =false;
    /**
     * Minutes saved by the reward dialog's OK button. onRewardedVideoAdClosed uses them to start
     * the timed measurement.
     */
    private int rewardMinutes=5;

    //-----------------------------------------------------------------------------------------
    //Clases para la conección con el servicio en segundo plano.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Wraps the binder in a Messenger and immediately sends code 5002 with replyTo set, so the
        // service can answer through replyMessenger from then on.
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                //Obtenemos el mensajero que usaremos para enviar mensajes.
                serviceMessenger = new Messenger(service);
                serviceBound=true;
                //Enviamos un mensaje indicando que nos confirmamos el vinculo.
                Message msg = Message.obtain(null, 5002, 1, 1);
                msg.replyTo = replyMessenger; //Le informamos al servicio que mensajero es el usado para la respuesta.
                serviceMessenger.send(msg);
            }catch (Exception e){
                // A failed send is only logged. serviceBound stays true, because it is set before
                // the send.
                logger.logError(logTag, "mConnection",e);
            }
        }

        // Clears the messenger so requestSync and onDestroy stop sending. onDestroy still calls
        // unbindService, because unbinding does not depend on serviceBound.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected
            // process crashed.
            serviceMessenger = null;
            serviceBound=false;
        }
    };
    //-----------------------------------------------------------------------------------------
    @SuppressLint("HandlerLeak")
    private class HandlerReplyMsg extends Handler {

        /**
         * The Handler is created while the activity is constructed, so it uses that thread's
         * Looper, the UI thread. That is why views can be changed here directly. Codes not listed
         * fall through unchanged, and any exception is logged so later messages are still handled.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    // Connection report. It updates connectionState and syncingEvents first,
                    // because the branches below and later clicks read both.
                    case 2: {
                        //Obtenemos el estado de conexion y si hay eventos sincronizandose.
                        connectionState=msg.getData().getInt("mUltimoEstadoConexion");
                        syncingEvents=msg.getData().getBoolean("mSincronizandoEventos");
                        // On 51, a return from a non-connected state re-queries the watch with
                        // 1500:1551, which leads to a 1551 reply that refreshes measuring and
                        // sessionId.
                        if(connectionState == 51){
                            //El dispositivo se conecto con exito.
                            if(wasDisconnected){
                                //Consultamos nuevamente el estado de la medición en curso.
                                watchLink.sendBluetoothMessage(
                                        String.valueOf(1500) + ":" +
                                                String.valueOf(1551));
                            }
                            // Resyncs only the current session by adding an extras filter. For
                            // example, sessionId 42 gives the condition " AND extras = '42'". No
                            // sync is requested while one is already running.
                            if(wasDisconnected && !syncingEvents && sessionId >0 ){
                                //Iniciamos la sincronizacion.
                                requestSync(" AND extras = '" + sessionId+ "'");
                            }
                            // Cleared after both checks above have read it, so the re-query and
                            // resync run once per reconnection.
                            wasDisconnected=false;
                            actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                            syncStatusText.setText(getString(R.string.txt_estado_conectado));
                            syncStatusText.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                        }else{
                            // Any state other than 51 marks a disconnection, greys the button and
                            // asks for the watch to be connected.
                            wasDisconnected=true;
                            actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorGrisDeshabilitado)));
                            syncStatusText.setText(getString(R.string.txt_conecte_smartwatch_datos_recientes));
                            syncStatusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
                        }
                    }
                    break;
                    // Count of unsynchronized records in a date range. Zero or a negative count
                    // shows the synced text and restores the normal toolbar color that requestSync
                    // had changed.
                    case 1162:{
                        //Obtenemos la cantidad de registros sin sincronizar.
                        int registros= msg.getData().getInt("mCantindadEventosSinSincronizarRangoFecha");
                        // A count of 3, for example, shows txt_hay_registros_a_sincronizar with
                        // "3" in red. The toolbar color is left as it is in that branch.
                        if(registros <= 0){
                            syncStatusText.setText(getString(R.string.txt_datos_sincronizados));
                            syncStatusText.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                            toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));
                        }else{
                            syncStatusText.setText(getString(R.string.txt_hay_registros_a_sincronizar,
                                    String.valueOf(registros)));
                            syncStatusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
                        }
                    }
                    break;
                    // Sync finished. The status and toolbar reset on every such message, but the
                    // session reload runs only if a 1152 progress message was seen first.
                    case 1156:{
                        //Los datos quedaron sincronizados.
                        syncStatusText.setText(getString(R.string.txt_datos_sincronizados));
                        syncStatusText.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                        toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));
                        // Reloads the whole session from the repository instead of merging, then
                        // points the chart and adapter at the new list.
                        if(syncStarted){
                            //Ahora que no se sincronizan mas eventos, actualizamos los eventos visibles.
                            if(sessionId > 0){
                                //Actualizamos los ultimos valores capturados desde el comando actual.
                                events = eventRepository.loadManualPulseChart(deviceId, sessionId, 0, 0, heartRateStats);
                                //Obtenemos el ultimo valor de pulso almacenado.
                                if (events.size()>0 ) {
                                    // Shows the last loaded entry's Y cast to int, so 87.0 is
                                    // shown as 87. It is skipped when the session has no stored
                                    // entries.
                                    lastPulseText.setText(String.valueOf((int) events.get(events.size()-1).getY()));
                                }
                                // updateChart first sets the chart's data set to the new list and
                                // recalculates stats. replaceItems then hands the same list to the
                                // adapter, so both views stay on one list.
                                updateChart();
                                animatePulse();
                                eventAdapter.replaceItems(events);
                            }
                            syncStarted=false;
                        }
                    }
                    break;
                    // Sync progress. Only the first such message sets syncStarted, which lets 1156
                    // reload the session afterward.
                    case 1152:{
                        //La sincronizacion se informa y cuantos quedan por incorporar.
                        if(!syncStarted){
                            syncStarted=true;
                        }
                        // The percentage is computed only while the remaining count is not above
                        // the initial count, which keeps the shown value at 100 or below.
                        if(msg.getData().getLong("mCantindadInicialEventosSinSincronizar")
                                >= msg.getData().getLong("mCantidadFaltaSincronizar"))
                        {
                            // The value is the remaining share of the initial count, using integer
                            // division. For example, 50 remaining of 200 gives 50 * 100 / 200 =
                            // 25, shown as "25 %".
                            long registros= (msg.getData().getLong("mCantidadFaltaSincronizar") * 100)
                                    / msg.getData().getLong("mCantindadInicialEventosSinSincronizar");
                            syncStatusText.setText(getString(R.string.txt_sincronizando_porcentaje, String.valueOf(registros)) + " %");
                        }
                    }
                    break;
                    // Only updates syncingEvents, which requestSync and the reconnect branch read.
                    case 1160:{
                        syncingEvents=msg.getData().getBoolean("mSincronizandoEventos");
                    }
                    break;
                    // A stored event arrives with its absolute time in mFechaHora. Subtracting the
                    // time base turns it into the chart's X offset before addPulseEvent appends it
                    // to the list and chart.
                    case 510:{
                        //Actualizamos el grafico con el nuevo registro de eventos.
                        lastPulseText.setText(String.valueOf(msg.getData().getInt("mValorSensorPulso")));
                        //Agregamos el evento.
                        addPulseEvent(msg.getData().getLong("mFechaHora") - eventRepository.getTimeBase(), msg.getData().getInt("mValorSensorPulso"));
                    }
                    break;
                    // The flag prevents the same toast from showing again on later 1157 messages.
                    case 1157:{
                        //Avisamos una sola vez que puede haber problemas.
                        if(!problemWarningShown){
                            problemWarningShown=true;
                            watchLink.showToast(getString(R.string.txt_puede_haber_problemas));
                        }
                    }
                    break;
                    // Sets measuring to false, which swaps the button icon and stops animatePulse
                    // from rescheduling after its current cycle.
                    case 1550:{
                        updateMeasuringState(false);
                    }
                    break;
                    // The toast text is followed directly by the mIdSecion value from the message.
                    case 1557:{
                        //Informamos que se esta tomando pulso en forma continua.
                        watchLink.showToast(getString(R.string.txt_en_este_momento_medicion_continua_pulso) + msg.getData().getLong("mIdSecion"));
                    }
                    break;
                    // Live value while measuring. The text always updates, but the value is
                    // appended to the chart only when no session id is known.
                    case 1542:{
                        //La medición continua en proceso, mostramos el último resultado.
                        lastPulseText.setText(String.valueOf(msg.getData().getInt("mValorSensorPulso")));

                        if(sessionId==0){
                            //Agregamos el valor recibido al grafico.
                            Date dateTime = Calendar.getInstance().getTime();
                            // With no session id, the point is timed by the phone clock when the
                            // message is handled, not by a time from the watch.
                            addPulseEvent(dateTime.getTime() - eventRepository.getTimeBase(), msg.getData().getInt("mValorSensorPulso"));
                        }
                    }
                    break;
                    // Measuring is true only when mEstadoServicioTomarPulso equals 1557. Any other
                    // value turns the measuring state off.
                    case 1551:{
                        //La medición continua en proceso, mostramos la sesión que se esta procesando y registrando.
                        updateMeasuringState(msg.getData().getLong("mEstadoServicioTomarPulso") == 1557L);
                        // Replaces sessionId even with 0. At 0, the reload below is skipped and
                        // later 1542 values are plotted locally.
                        sessionId =  msg.getData().getLong("mIdSecion");
                        // Unlike 1156, this reload does not restart the heart animation.
                        if(sessionId >0){
                            //Actualizamos los ultimos valores capturados desde el comando actual.
                            events = eventRepository.loadManualPulseChart(deviceId, sessionId, 0, 0, heartRateStats);
                            if (events.size()>0) {
                                //Actualizamos el ultimo registro mostrado.
                                lastPulseText.setText(String.valueOf((int) events.get(events.size()-1).getY()));
                            }
                            updateChart();
                            eventAdapter.replaceItems(events);
                        }
                    }
                    break;
                }
            }catch (Exception e){
                logger.logError(logTag, "HandlerReplyMsg",e);
            }
        }
    }
    //-----------------------------------------------------------------------------------------
    private void requestSync(String baseCondition){
        // Asks the service to synchronize the events that match baseCondition. The toolbar color
        // changes even when nothing is sent. The normal toolbar color returns only with a 1156
        // message or a 1162 message whose count is zero or less.
        try{
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperiorAmarillo));
            // While the service reports a sync in progress, no second request is sent and the
            // status text is left as it is.
            if(!syncingEvents){
                Message msg = Message.obtain(null,1151, 0, 0);
                Bundle bundle = new Bundle();
                // Both conditions travel as Base64 of their UTF-8 bytes. The initial condition is
                // always the fixed text "S/C".
                bundle.putString("mCondicionBase64",Base64.encodeToString(baseCondition.getBytes("UTF-8"), Base64.DEFAULT));
                bundle.putString("mCondicionInicialBase64",Base64.encodeToString("S/C".getBytes("UTF-8"), Base64.DEFAULT));
                msg.setData(bundle);
                try {
                    // A failed or null-messenger send is ignored silently, but the status below
                    // still switches to the syncing text.
                    serviceMessenger.send(msg);
                }catch (Exception e){}
                syncStatusText.setText(getString(R.string.txt_sincronizando));
                syncStatusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
            }
        }catch (Exception e){
            logger.logError(logTag, "onEnviarSincronizar",e);
        }
    }
    //-----------------------------------------------------------------------------------------
    private class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

        /**
         * Starts as the constructor's list, shared. After replaceItems it is the caller's own
         * list.
         */
        private List<com.github.mikephil.charting.data.Entry> items = new ArrayList<com.github.mikephil.charting.data.Entry>();

        /**
         * Keeps the given list itself, not a copy. Later additions to that list become visible
         * once the adapter is notified.
         */
        public EventAdapter(List<com.github.mikephil.charting.data.Entry> items) {
            try {
                this.items = items;
            }catch (Exception e){
                logger.logError(logTag, "RecyclerListAdapter",e);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(EventViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            try {
                // Row icon and value come from the entry's Y cast to int. The time shown is X plus
                // the current time base, formatted with dateTimeFormat.
                holder.pulseIcon.setImageDrawable(heartRateStats.getPulseIcon((int)items.get(position).getY()));
                holder.dateText.setText(dateTimeFormat.format(new Date((long)items.get(position).getX() + eventRepository.getTimeBase())));
                holder.valueText.setText(String.valueOf((int)items.get(position).getY()));
            }catch (Exception e){
                logger.logError(logTag, "onBindViewHolder",e);
            }
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates a fresh row without attaching it. The RecyclerView attaches it.
            return new EventViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pant_principal_deporte_pulso_item, parent, false));
        }

        /**
         * Does not append the item itself. It reports that the shared list's last position was
         * inserted, so the entry must already be in that list, as addPulseEvent ensures.
         */
        public void addItem(com.github.mikephil.charting.data.Entry item){
            try {
                // The index is size minus one. For example, after the 6th entry is added, position
                // 5 is reported.
                notifyItemInserted(items.size()-1);
                // Scrolls to the newest entry only when the user was already at the end, as
                // tracked by the scroll listener.
                if(autoScroll){
                    eventList.smoothScrollToPosition(items.size()-1);
                }
            }catch (Exception e){
                logger.logError(logTag, "onSetDatos",e);
            }
        }

        /**
         * Swaps in the caller's list and redraws every row. Callers pass events, which keeps the
         * adapter and chart on the same list.
         */
        public void replaceItems(List<com.github.mikephil.charting.data.Entry> items){
            try {
                this.items=items;
                notifyDataSetChanged();
            }catch (Exception e){
                logger.logError(logTag, "onSetDatos",e);
            }
        }

        /**
         * A null list counts as empty instead of failing.
         */
        @Override
        public int getItemCount() { return items == null ? 0 : items.size(); }


        /**
         * Holds the three views of a row so onBindViewHolder does not look them up again.
         */
        public class EventViewHolder extends RecyclerView.ViewHolder {
            public final ImageView pulseIcon;
            public final TextView dateText;
            public final TextView valueText;

            public EventViewHolder(View itemView) {
                super(itemView);
                LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.linearLayoutPantPrincipalDeportePulsoEventoItem);
                pulseIcon = (ImageView) itemView.findViewById(R.id.imageViewPantPrincipalDeportePulsoEventoItem);
                dateText = (TextView) itemView.findViewById(R.id.textViewPantPrincipalDeportePulsoEventoItemFecha);
                valueText = (TextView) itemView.findViewById(R.id.textViewPantPrincipalDeportePulsoEventoItemValor);

            }

        }
    }
    //-----------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before setContentView and the findViewById calls below.
        super.onCreate(savedInstanceState);

        // The helpers are built in their own try. A failure here goes to printStackTrace, because
        // logger may be the object that failed to build.
        try {
            logger = new DebugLogger(getApplicationContext());
            watchLink = new AppHelper(getApplicationContext());
            settings = new OpcionesStore(getApplicationContext());
            eventRepository = new EventRecordStore(getApplicationContext());
            heartRateStats = new HeartRateEventProperties(getApplicationContext());
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // Each later step in this block depends on the layout set here. An exception stops the
            // rest of the block but still lets the binding, ads and billing steps after it run.
            setContentView(R.layout.pant_principal_deporte_pulso_actual);
            //-----------------------------------------------------------------------------------------
            toolbar = (Toolbar) findViewById(R.id.toolbarPantPrincipalDeportePulsoActual);
            toolbar.setTitle(getString(R.string.txt_registro_actual_pulso));
            // Toolbar navigation behaves like onBackPressed. It closes an open menu first.
            // Otherwise it shows a loaded interstitial unless a reward was earned, then finishes.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        if(actionsVisible){
                            hideActionMenu();
                        }else {
                            if(interstitialLoaded && !rewardEarned){
                                interstitialAd.show();
                            }
                            finish();
                        }
                    }catch (Exception e) {
                        logger.logError(logTag,"onClick mToolbar", e);
                    }
                }
            });
            //-----------------------------------------------------------------------------------------
            //Datos.
            events = new ArrayList<>();
            // Fixes the time base at the moment the screen opens. Every X value, list time and
            // axis label is an offset from it, so it must be set before any entry is created.
            eventRepository.setBaseTime(Calendar.getInstance().getTime().getTime());
            // Option 11 is stored in Base64 and decoded with the platform default charset.
            deviceId = new String(Base64.decode(settings.getOption(11),Base64.DEFAULT));
            //-----------------------------------------------------------------------------------------
            //Lista de Eventos.
            eventLayoutManager = new LinearLayoutManager(this);
            // The reversed layout orders rows opposite to list order. Together with stackFromEnd,
            // this sets where the newest entry sits.
            eventLayoutManager.setReverseLayout(true);
            eventLayoutManager.setStackFromEnd(true);
            // The adapter and events start as one list object.
            eventAdapter = new EventAdapter(events);
            eventList = (RecyclerView) findViewById(R.id.recyclerViewPantPrincipalDeportePulsoActual);
            eventList.setFocusable(false);
            eventList.setLayoutManager(eventLayoutManager);
            eventList.setAdapter(eventAdapter);
            // Removing the item animator makes inserts and full refreshes appear without change
            // animations.
            eventList.setItemAnimator(null);
            eventList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    try {
                        // The check is an exact match with the last index. For example, with 20
                        // rows, only a last visible position of 19 keeps autoScroll on.
                        autoScroll = eventLayoutManager.findLastVisibleItemPosition() == (eventAdapter.items.size() - 1);
                    } catch (Exception e) {
                        logger.logError(logTag, "onScrolled", e);
                    }
                }
            });
            //-----------------------------------------------------------------------------------------
            //Botón de accion.
            actionButton = (FloatingActionButton) findViewById(R.id.floatingActionButtonPantPrincipalDeportePulsoActual);
            //-----------------------------------------------------------------------------------------
            actionLayout1 = (LinearLayout) findViewById(R.id.linearLayoutPantPulsoActualAccion1);
            actionLayout2 = (LinearLayout) findViewById(R.id.linearLayoutPantPulsoActualAccion2);
            actionLayout3 = (LinearLayout) findViewById(R.id.linearLayoutPantPulsoActualAccion3);
            actionLayout4 = (LinearLayout) findViewById(R.id.linearLayoutPantPulsoActualAccion4);
            actionLayout5 = (LinearLayout) findViewById(R.id.linearLayoutPantPulsoActualAccion5);
            actionLabel1 = (TextView) findViewById(R.id.textViewPantPulsoActualAccion1);
            actionLabel2 = (TextView) findViewById(R.id.textViewPantPulsoActualAccion2);
            actionLabel3 = (TextView) findViewById(R.id.textViewPantPulsoActualAccion3);
            actionLabel4 = (TextView) findViewById(R.id.textViewPantPulsoActualAccion4);
            actionLabel5 = (TextView) findViewById(R.id.textViewPantPulsoActualAccion5);
            actionIcon2 = (ImageView) findViewById(R.id.imageViewLayoutPantPulsoActualAccion2);
            actionIcon3 = (ImageView) findViewById(R.id.imageViewLayoutPantPulsoActualAccion3);
            actionIcon4 = (ImageView) findViewById(R.id.imageViewLayoutPantPulsoActualAccion4);
            actionIcon5 = (ImageView) findViewById(R.id.imageViewLayoutPantPulsoActualAccion5);
            actionsOverlay = (View) findViewById(R.id.viewPantPulsoActualFondoPantallaBotonesAcciones);
            //-----------------------------------------------------------------------------------------
            lastPulseText = (TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoUltimoPulsoActual);
            syncStatusText = (TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoActualEstadoRegistros);
            periodStartText = (TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoActualPeriodoInicio);
            periodEndText = (TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoActualPeriodoFinal);
            // The chart has no description or legend. Its X axis is drawn at the bottom with about
            // five labels, until the formatter changes the count.
            chart = (LineChart) findViewById(R.id.lineChartPantPrincipalDeportePulsoActual);
            chart.getDescription().setEnabled(false);
            chart.getLegend().setEnabled(false);
            com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setGranularityEnabled(true);
            xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
            xAxis.setLabelCount(5);
            xAxis.setTextSize(10);
            xAxis.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
            xAxis.setDrawAxisLine(true);
            // Picks the label format from the visible span and, as a side effect, resets the label
            // count and the period texts on each label it formats.
            xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Kept for the fallback in the catch below.
                    long valueL=(long)value;
                    String retValue="";
                    try {
                        // The label's absolute time is the axis value plus the time base.
                        long dateHour=(long)value + eventRepository.getTimeBase();
                        // The time base is added to both ends and cancels out, so timeTotal is the
                        // visible span in ms.
                        long timeTotal=((long)chart.getHighestVisibleX() + eventRepository.getTimeBase()) -
                                ((long)chart.getLowestVisibleX() + eventRepository.getTimeBase());
                        long timeSeconds = timeTotal / 1000;
                        long timeMinutes = timeSeconds / 60;
                        long timeHours = timeMinutes / 60;
                        long timeDays = timeHours / 24;

                        // At a day or more, labels are dates. A span of 2 days sets 2 labels, and
                        // 5 days or more set 5.
                        if (timeDays >= 1) {
                            //Mostramos da/mes/ano.
                            retValue=dateFormat.format(new Date(dateHour));
                            // For a span of exactly one day, the label count becomes 1.
                            if(timeDays < 5){
                                xAxis.setLabelCount((int) timeDays);
                            }else{
                                xAxis.setLabelCount(5);
                            }
                        }else if(timeHours >= 5){
                            retValue=hourFormat.format(new Date(dateHour));
                            xAxis.setLabelCount((int) timeHours);
                        }else if(timeHours == 0){
                            if(timeMinutes <= 2){
                                retValue=timeFormat.format(new Date(dateHour));
                                xAxis.setLabelCount(3);
                            }else{
                                retValue=hourMinuteFormat.format(new Date(dateHour));
                                xAxis.setLabelCount(5);
                            }
                        }else{
                            //Mostramos hora:minuto.
                            retValue=hourMinuteFormat.format(new Date(dateHour));
                            xAxis.setLabelCount(5);
                        }
                        //Mostramos el rango de fecha vigente.
                        periodStartText.setText(dateTimeFormat.format(new Date((long) chart.getLowestVisibleX() + eventRepository.getTimeBase())));
                        periodEndText.setText(dateTimeFormat.format(new Date((long) chart.getHighestVisibleX() + eventRepository.getTimeBase())));
                    }catch (Exception e){
                        // If anything above fails, the raw axis value is formatted as a date
                        // without the time base, and the error is logged.
                        retValue=dateFormat.format(new Date(valueL));
                        logger.logError(logTag,"getFormattedValue", e);
                    }
                    return retValue;
                }
            });

            //-----------------------------------------------------------------------------------------
            //Obtenemos el tipo de grafico recordado.
            SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // Defaults to true when the key has never been stored.
            linearChart =sp.getBoolean("TIPO_GRAFICO_ES_LINEAL_PULSO", true);
            //-----------------------------------------------------------------------------------------
            //Manejo de eventos
            findViewById(R.id.viewPantPrincipalDeportePulsoActualLineChart).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try{
                        // Only ACTION_DOWN is checked. Asking the scroll view not to intercept
                        // lets the chart receive the rest of the drag while event selection is on.
                        if (event.getAction() == MotionEvent.ACTION_DOWN){
                            if(selectEventsEnabled){
                                //Permitimos mover los registros sin mover todo el contenido de la ventana.
                                ((NestedScrollView) findViewById(R.id.scrollViewPantPrincipalDeportePulsoActual)).requestDisallowInterceptTouchEvent(true);
                            }
                        }
                    }catch (Exception e){
                        logger.logError(logTag, "onTouch mView",e);
                    }

                    // Returning false leaves the touch unconsumed, so it still reaches the views
                    // that handle it.
                    return false;
                }
            });
            //-----------------------------------------------------------------------------------------
            updateSelectEventsIcon();
            //-----------------------------------------------------------------------------------------
            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoActualMaximo))
                    .setText(getString(R.string.txt_maxima, getString(R.string.txt_sin_datos)));
            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoActualPromedio))
                    .setText(getString(R.string.txt_promedio, getString(R.string.txt_sin_datos)));
            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoActualMinimo))
                    .setText(getString(R.string.txt_minima, getString(R.string.txt_sin_datos)));
            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoActualEventoGraficados))
                    .setText(getString(R.string.txt_registros_cant, String.valueOf("0")));
        }catch (Exception e){
            logger.logError(logTag, "onCreate",e);
        }
        //-----------------------------------------------------------------------------------------
        try {
            // BIND_AUTO_CREATE starts WDS if it is not running. onServiceConnected then sends the
            // 5002 confirmation.
            Intent intent = new Intent(this, WDS.class);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }catch (Exception e){
            logger.logError(logTag,"onCreate bindService", e);
        }
        //-----------------------------------------------------------------------------------------
        try {
            // Banner and interstitial loading here runs before the billing result below is known
            // and does not wait for it.
            loadAds();
        }catch (Exception e){
            logger.logError(logTag,"onCreate onCargarAds", e);
        }
        //-----------------------------------------------------------------------------------------
        try {
            //Verificamos si el usuario posee la versión premium de este software.
            com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(this.getApplicationContext());
            // enablePendingPurchases is called before build.
            builder.setListener(this);
            builder.enablePendingPurchases();
            // This activity is passed to setListener() as the listener, so it receives onPurchasesUpdated(...) calls, which
            // this class leaves empty.
            billingClient = builder.build();
            // The connection is asynchronous. premiumUnlocked and the rewarded ad are set up only
            // when onBillingSetupFinished runs.
            billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(com.android.billingclient.api.BillingResult resultCode) {
                    try {
                        // Purchases are read only when getResponseCode() returns 0. If that check fails, premium
                        // stays false and ads are loaded.
                        if(resultCode.getResponseCode() == 0){
                            // Only purchases of type "inapp" are read.
                            List<Purchase> purchases = billingClient.queryPurchases("inapp").getPurchasesList();
                            if(purchases != null){
                                for (Purchase purchase : purchases) {
                                    // Premium requires the product id to match, ignoring
                                    // surrounding spaces, and getPurchaseState() to be 1.
                                    if(purchase.getSku().trim().equals("watch_droid_premium") &&
                                            purchase.getPurchaseState() == 1){
                                        //El usuario ya pago este producto.
                                        premiumUnlocked =true;
                                    }
                                }
                            }
                        }

                        // Premium users never get a rewarded ad instance. rewardedVideoAd then
                        // stays null, which onPause, onResume and onDestroy check for.
                        if(!premiumUnlocked){
                            //Cargamos los anuncios recompensados.
                            com.google.android.gms.ads.MobileAds.initialize(HeartRateLiveActivity.this, "ca-app-pub-0000000000000000~0000000000");
                            // The activity is both the ad's context and its listener, so
                            // onRewarded and the other callbacks below receive its events.
                            rewardedVideoAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(HeartRateLiveActivity.this);
                            rewardedVideoAd.setRewardedVideoAdListener(HeartRateLiveActivity.this);
                            rewardedVideoAd.loadAd(getString(R.string.id_admob_recompensado),
                                    new com.google.android.gms.ads.AdRequest.Builder().build());
                        }
                    }catch (Exception e){
                        logger.logError(logTag,"onBgSetupFinished", e);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }catch (Exception e){
            logger.logError(logTag,"OnCreate onVerP", e);
        }

    }
    //-----------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Order matches the toolbar navigation: an open menu is closed and the screen stays.
        // Otherwise a loaded interstitial is shown unless a reward was earned, and the activity
        // leaves.
        try {
            if(actionsVisible){
                hideActionMenu();
            }else{
                try {
                    // The inner try lets the back navigation still happen when showing the
                    // interstitial throws.
                    if(interstitialLoaded && !rewardEarned){
                        interstitialAd.show();
                    }
                }catch (Exception e){
                    logger.logError(logTag,"onBackPressed", e);
                }
                super.onBackPressed();
            }
        }catch (Exception e){
            logger.logError(logTag,"onBackPressed", e);
        }
    }
    //-----------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // After super.onDestroy, each cleanup step has its own try, so one failure does not skip
        // the others.
        super.onDestroy();
        try {
            // Sends 5003 only while bound and with a messenger. A failed send is ignored, and
            // unbinding still follows.
            if(serviceBound){
                try {
                    if(serviceMessenger !=null){
                        Message msg = Message.obtain(null, 5003,0,0);
                        serviceMessenger.send(msg);
                    }
                }catch (Exception e){}
            }
            // Called even if the service had disconnected on its own. serviceBound is cleared
            // afterward.
            unbindService(serviceConnection);
            serviceBound=false;
        }catch (Exception e){
            logger.logError(logTag,"onDestroy", e);
        }
        try {
            try {
                // Removes the pending animation callback so animatePulse does not run after the
                // screen is gone.
                if (pulseAnimationHandler != null) {
                    pulseAnimationHandler.removeCallbacks(pulseAnimationRunnable);
                    pulseAnimationHandler =null;
                }
            }catch (Exception e){
                logger.logError(logTag,"onDestroy mHandlerAnimacionPulso", e);
            }
            // Only an open-ended start from menu row 1 leaves measurementStarted set, so only that
            // case sends 1500:1545 here.
            if(measurementStarted){
                watchLink.sendBluetoothMessage(String.valueOf(1500)+":"+
                        (String.valueOf(1545)));
            }
            // Closes the option store that onResume last reopened.
            settings.closeDatabase();
        }catch (Exception e){
            logger.logError(logTag,"onDestoy mRegistrosDeEventos", e);
        }
        try {
            // Null for premium users, who never build a rewarded ad.
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy(this);
            }
        }catch (Exception e){
            logger.logError(logTag,"onDestroy mRewardedVideoAd", e);
        }
    }
    //-----------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        // The ad is paused before super.onPause.
        try {
            if (rewardedVideoAd != null) {
                rewardedVideoAd.pause(this);
            }
            super.onPause();
        }catch (Exception e){
            logger.logError(logTag,"onPause", e);
        }
    }
    //-----------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        try {
            // Closes and rebuilds the option store on every resume, including the first one after
            // onCreate.
            settings.closeDatabase();
            settings = new OpcionesStore(getApplicationContext());
            if (rewardedVideoAd != null) {
                rewardedVideoAd.resume(this);
            }
        }catch (Exception e){
            logger.logError(logTag,"onResume", e);
        }
        super.onResume();
    }
    //-----------------------------------------------------------------------------------------
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Each case reads connectionState, measuring,
        // actionsVisible or premiumUnlocked as they stand at the time of the click.
        try{
            switch (v.getId()){
                case R.id.floatingActionButtonPantPrincipalDeportePulsoActual:{
                    // Until the service reports state 51, every button press only shows a toast.
                    if(connectionState != 51){
                        watchLink.showToast(getString(R.string.txt_conecte_smartwatch));
                    }else{
                        // While measuring, the button acts only through the confirmation dialog.
                        // The menu cannot be opened until measuring becomes false.
                        if(measuring) {
                            //Mostramos dialogo de confirmacion.
                            androidx.appcompat.app.AlertDialog.Builder dialogoMensaje = new androidx.appcompat.app.AlertDialog.Builder(HeartRateLiveActivity.this);
                            dialogoMensaje.setMessage(getString(R.string.txt_esta_seguro_quiere_detener_medicion));
                            dialogoMensaje.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogo, int id) {
                                    try {
                                        // Only confirming sends 1500:1545. The screen's state
                                        // changes later, when the service reports back, for
                                        // example through 1550.
                                        watchLink.sendBluetoothMessage(String.valueOf(1500) + ":" +
                                                (String.valueOf(1545)));
                                    }catch (Exception e){
                                        logger.logError(logTag,"onClick-floatingActionButtonPantPrincipalDeportePulsoActual", e);
                                    }
                                }
                            });
                            //Opcion negativa.
                            dialogoMensaje.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogo, int id) {
                                    //Operacion cancelada.
                                }
                            });
                            dialogoMensaje.setIcon(android.R.drawable.ic_dialog_info);
                            dialogoMensaje.show();

                        }else {
                            // When not measuring, the button toggles the menu.
                            if (!actionsVisible) {
                                showActionMenu();
                            } else {
                                hideActionMenu();
                            }
                        }
                    }
                }
                break;
                // Tapping the dimmed overlay closes the menu.
                case R.id.viewPantPulsoActualFondoPantallaBotonesAcciones: {
                    hideActionMenu();
                }
                break;
                // Open-ended measurement. It sends 1500:1540:0:10, clears the session and stats,
                // and starts the heart animation.
                case R.id.linearLayoutPantPulsoActualAccion1: {
                    hideActionMenu();
                    //Reiniciamos el acumulador.
                    sessionId=0;
                    // Marks the start so that onDestroy sends 1500:1545 if the screen closes.
                    measurementStarted =true;
                    //Registramos pulso.
                    watchLink.sendBluetoothMessage(String.valueOf(1500)+':'+
                            (String.valueOf(1540))+':'+
                            0+':'+
                            10L);
                    // Sets measuring before animatePulse runs, so the animation keeps rescheduling
                    // itself.
                    updateMeasuringState(true);
                    //Reiniciamos los eventos.
                    events = new ArrayList<>();
                    // A fresh stats object, then updateChart and replaceItems, make the chart,
                    // totals and list start empty together.
                    heartRateStats = new HeartRateEventProperties(getApplicationContext());
                    updateChart();
                    eventAdapter.replaceItems(events);
                    // Only this start path calls animatePulse. startMeasurementForMinutes does
                    // not.
                    animatePulse();
                }
                break;
                case R.id.linearLayoutPantPulsoActualAccion2: {
                    // Rows 2 and 3 start at once for premium users. Otherwise they go through the
                    // reward dialog with 5 or 15 minutes.
                    if(premiumUnlocked){
                        startMeasurementForMinutes(5);
                    }else{
                        offerRewardedMeasurement(5);
                    }
                }
                break;
                case R.id.linearLayoutPantPulsoActualAccion3:{
                    if(premiumUnlocked){
                        startMeasurementForMinutes(15);
                    }else{
                        offerRewardedMeasurement(15);
                    }
                }
                break;
                case R.id.linearLayoutPantPulsoActualAccion4:{
                    if(premiumUnlocked){
                        startMeasurementForMinutes(30);
                    }else{
                        // Rows 4 and 5 have no reward path. Without premium they open WDPPr in a
                        // new task with parametro_1 set to true.
                        Intent intent = new Intent(getApplicationContext(), WDPPr.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle params = new Bundle();
                        params.putBoolean("parametro_1",true);
                        intent.putExtras(params);
                        startActivity(intent);
                    }
                }
                break;
                case R.id.linearLayoutPantPulsoActualAccion5:{
                    if(premiumUnlocked){
                        startMeasurementForMinutes(60);
                    }else{
                        Intent intent = new Intent(getApplicationContext(), WDPPr.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle params = new Bundle();
                        params.putBoolean("parametro_1",true);
                        intent.putExtras(params);
                        startActivity(intent);
                    }
                }
                break;
                // Flips the flag, shows a toast for the new state, then re-tints the icon to
                // match.
                case R.id.imageViewPantPrincipalDeportePulsoActualGraficoTocarEventos: {
                    selectEventsEnabled =!selectEventsEnabled;
                    if(selectEventsEnabled){
                        watchLink.showToast(getString(R.string.txt_seleccion_eventos_activado));
                    }else{
                        watchLink.showToast(getString(R.string.txt_seleccion_eventos_desactivado));
                    }
                    updateSelectEventsIcon();
                }
                break;
            }
        }catch (Exception e){
            logger.logError(logTag,"onClick", e);
        }
    }
    //-----------------------------------------------------------------------------------------
    private void loadAds(){
        // Ads load only when option 62, parsed as a boolean, is false. A missing or non-"true"
        // value counts as false.
        try {
            if(!Boolean.parseBoolean(settings.getOption(62))) {
                loadInterstitial();
                // The container is made visible only when a banner is actually requested.
                final FrameLayout adContainer = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantPrincipalDeportePulsoActual);
                try {
                    // adLoading keeps a second banner from being added. It is cleared only in the
                    // listener's onAdFailedToLoad(int) callback, which allows a later retry.
                    if(!adLoading) {
                        adLoading=true;
                        adContainer.setVisibility(View.VISIBLE);
                        // The initialization listener does nothing, and the banner request below
                        // does not wait for initialization to finish.
                        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus b) {
                            }
                        });
                        // The screen width in dp sizes the adaptive banner. For example, 1080 px
                        // at density 2.625 gives 411 dp.
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
                        adView.setAdUnitId(getString(R.string.id_admob_banner));
                        adContainer.addView(adView);

                        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                        //El ancho del anuncio se adapta al ancho de la pantalla.
                        adView.setAdSize(com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (displayMetrics.widthPixels / displayMetrics.density)));
                        // The listener is attached after loadAd is called.
                        adView.loadAd(adRequest);
                        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdClosed() {

                            }

                            @Override
                            public void onAdFailedToLoad(int error) {
                                try {
                                    // Clearing the flag lets a later loadAds call add another
                                    // banner view to the container.
                                    adLoading=false;
                                }catch (Exception e){}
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
                }catch (Exception e){
                    logger.logError(logTag,"mAdView", e);
                }
            }
        }catch (Exception e){
            logger.logError(logTag,"onCargarAds", e);
        }
    }
    //-----------------------------------------------------------------------------------------
    private void loadInterstitial(){
        try {
            // checkAdsRefresh decides whether an interstitial is requested at all in this screen.
            if (watchLink.checkAdsRefresh()) {
                // At most one interstitial request per screen, and only when checkAdsRefresh
                // allows it. interstitialLoaded is set in the onAdLoaded() callback.
                if(!interstitialRequested) {
                    interstitialRequested=true;
                    interstitialAd = new com.google.android.gms.ads.InterstitialAd(HeartRateLiveActivity.this);
                    interstitialAd.setAdUnitId(getString(R.string.id_admob_intersticial));
                    interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
                    // Only onAdLoaded changes state. A failed load leaves interstitialLoaded
                    // false, so back and toolbar navigation never try to show the ad.
                    interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdClosed() {}

                        @Override
                        public void onAdFailedToLoad(int error) {}

                        @Override
                        public void onAdLeftApplication() {}

                        @Override
                        public void onAdLoaded() {
                            try {
                                interstitialLoaded=true;
                            }catch (Exception e){
                                logger.logError(logTag,"onAdLoaded", e);
                            }
                        }

                        @Override
                        public void onAdOpened() {}

                        @Override
                        public void onAdClicked() {}
                    });
                }
            }
        }catch (Exception e){
            logger.logError(logTag,"onCargarInterstitial", e);
        }

    }
    //-----------------------------------------------------------------------------------------
    private void showActionMenu(){
        // Sets the flag first, then shows the overlay, turns the button by 180 degrees, and slides
        // each row up by its own dimension while fading in its label and icon.
        try{
            actionsVisible =true;
            actionsOverlay.setVisibility(View.VISIBLE);
            actionButton.animate().rotationBy(180);
            actionLayout1.setVisibility(View.VISIBLE);
            // The translations are negative, so the rows move upward. Rows 1 to 5 each use their
            // own dimension, dimen_desplazamiento_boton_accion_1 to _5.
            actionLayout1.animate().translationY(-getResources().getDimension(R.dimen.dimen_desplazamiento_boton_accion_1));
            actionLabel1.animate().alpha(1);
            actionLayout2.setVisibility(View.VISIBLE);
            actionLayout2.animate().translationY(-getResources().getDimension(R.dimen.dimen_desplazamiento_boton_accion_2));
            actionLabel2.animate().alpha(1);
            actionIcon2.animate().alpha(1);
            actionLayout3.setVisibility(View.VISIBLE);
            actionLayout3.animate().translationY(-getResources().getDimension(R.dimen.dimen_desplazamiento_boton_accion_3));
            actionLabel3.animate().alpha(1);
            actionIcon3.animate().alpha(1);
            actionLayout4.setVisibility(View.VISIBLE);
            actionLayout4.animate().translationY(-getResources().getDimension(R.dimen.dimen_desplazamiento_boton_accion_4));
            actionLabel4.animate().alpha(1);
            actionIcon4.animate().alpha(1);
            actionLayout5.setVisibility(View.VISIBLE);
            actionLayout5.animate().translationY(-getResources().getDimension(R.dimen.dimen_desplazamiento_boton_accion_5));
            actionLabel5.animate().alpha(1);
            actionIcon5.animate().alpha(1);
        }catch (Exception e){
            logger.logError(logTag, "onAbrirMenuAcciones",e);
        }
    }
    //-----------------------------------------------------------------------------------------
    private void hideActionMenu(){
        // Slides the rows back and fades their labels and icons out. The rows become GONE only
        // when the slide ends, so they stay visible while they animate.
        try{
            actionsVisible =false;
            actionsOverlay.setVisibility(View.GONE);
            // Turns the button to an absolute 0, undoing the relative 180-degree turn in
            // showActionMenu.
            actionButton.animate().rotation(0f);
            // The rows are sent back to 0 here, and row 1 again below only to attach the end
            // listener.
            actionLayout1.animate().translationY(0);
            actionLayout2.animate().translationY(0);
            actionLayout3.animate().translationY(0);
            actionLayout4.animate().translationY(0);
            actionLayout5.animate().translationY(0);
            actionLabel1.animate().alpha(0);
            actionLabel2.animate().alpha(0);
            actionLabel3.animate().alpha(0);
            actionLabel4.animate().alpha(0);
            actionLabel5.animate().alpha(0);
            actionIcon2.animate().alpha(0);
            actionIcon3.animate().alpha(0);
            actionIcon4.animate().alpha(0);
            actionIcon5.animate().alpha(0);
            // A ViewPropertyAnimator keeps its listener for later animations, so this listener
            // clears itself once it has run.
            actionLayout1.animate().translationY(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        // If the menu was reopened before the slide finished, the rows stay
                        // visible.
                        if(!actionsVisible){
                            actionLayout1.setVisibility(View.GONE);
                            actionLayout2.setVisibility(View.GONE);
                            actionLayout3.setVisibility(View.GONE);
                            actionLayout4.setVisibility(View.GONE);
                            actionLayout5.setVisibility(View.GONE);
                        }
                        // Without this, every later animation of row 1, including opening the
                        // menu, would run this end handler again.
                        actionLayout1.animate().setListener(null);
                    }catch (Exception e){
                        logger.logError(logTag,"onAnimationEnd", e);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }catch (Exception e){
            logger.logError(logTag,"onBackPressed", e);
        }
    }
    //-----------------------------------------------------------------------------------------
    //Agregamos un nuevo valor.
    private void addPulseEvent(long elapsedTime, int value){
        // The entry must be added to events before the adapter is notified, because addItem only
        // reports the shared list's last position.
        try {
            com.github.mikephil.charting.data.Entry pulseEvent = new com.github.mikephil.charting.data.Entry(elapsedTime, value);
            events.add(pulseEvent);
            // Redraws the chart and statistics from the whole list on each new point, then inserts
            // one list row.
            updateChart();
            //Actualizamos los registros.
            eventAdapter.addItem(pulseEvent);
        }catch (Exception e){
            logger.logError(logTag, "onAgregarValor",e);
        }
    }
    //-----------------------------------------------------------------------------------------
    private synchronized void updateChart(){
        // Recalculates statistics and axis limits first, then either swaps the entries of the
        // existing data set or builds a new one.
        try {
            //Recalculamos estadisticas a mostrar.
            recalculateStats();
            //Si hay eventos que graficar, los mostramos.
            if(chart.getData() != null && chart.getData().getDataSetCount() > 0){
                // With a data set already present, only its values are swapped. Style, marker and
                // zoom stay as they are, so a change of linearChart does not apply here.
                com.github.mikephil.charting.data.LineDataSet set1 = (com.github.mikephil.charting.data.LineDataSet) chart.getData().getDataSetByIndex(0);
                // Points the set at the current events object. This is needed after events is
                // replaced with a new list.
                set1.setValues(events);
                //Pedimos repintar el grafico.
                set1.notifyDataSetChanged();
                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
            }else{
                // Fresh build: the chart is cleared and a new styled set is made. This path runs
                // again on every call while the set still has fewer than two entries.
                chart.clear();
                //Nuevo comportamiento de grafico.
                com.github.mikephil.charting.data.LineDataSet set1 = new com.github.mikephil.charting.data.LineDataSet(events, "");
                //Informamos el tooltip que usaremos.
                //Aplicamos estilos al tooltip.
                com.github.mikephil.charting.components.MarkerView marker = new ChartTooltipView(this, eventRepository.getTimeBase(), false," " + getString(R.string.txt_ppm));
                // The tooltip receives the time base and the pulse unit text, so it can show the
                // absolute time and value of a touched point.
                marker.setChartView(chart);
                chart.setMarker(marker);
                //Formato.
                set1.setColor(Color.parseColor("#FF8A80"));
                // HORIZONTAL_BEZIER is used with an intensity of 0.5 when linearChart is true.
                // Otherwise the line is STEPPED.
                set1.setMode(linearChart ? com.github.mikephil.charting.data.LineDataSet.Mode.HORIZONTAL_BEZIER : com.github.mikephil.charting.data.LineDataSet.Mode.STEPPED);
                set1.setCubicIntensity(0.50f);
                set1.setDrawCircles(false);

                set1.setDrawValues(false);
                set1.setDrawHighlightIndicators(false);
                set1.setLineWidth(1f);

                // The gradient fill is applied only on API 18 and above. Older devices draw the
                // bare line.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    //Se puede sombrear el area debajo.
                    set1.setFillDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.estilo_llenado_grafico_pulso));
                    set1.setDrawFilled(true);
                }
                //Aplicamos formato.
                ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets = new ArrayList<>();
                // While getValues() has one entry or none, no set is attached to the chart data.
                if(set1.getValues().size() > 1) {
                    dataSets.add(set1);
                }
                // With one entry or none, the LineData has no sets, so the next call again takes
                // the fresh-build path.
                com.github.mikephil.charting.data.LineData data = new com.github.mikephil.charting.data.LineData(dataSets);
                //Asignamos los datos.
                chart.setData(data);
                // fitScreen resets any zoom, but only when the chart is rebuilt.
                chart.fitScreen();
            }
            //Actualizamos el grafico.
            chart.invalidate();
        }catch (Exception e){
            logger.logError(logTag, "onCrearGrafico",e);
        }
    }
    //-----------------------------------------------------------------------------------------
    @Override
    public void onRewardedVideoAdFailedToLoad(int amount) {
    }
    /**
     * The remaining empty callbacks need no action, because only loading, the reward and closing
     * change state.
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {

    }
    @Override
    public void onRewardedVideoCompleted() {

    }
    /**
     * Closing decides the outcome. With a reward, an alert shows and the timed measurement starts
     * with rewardMinutes. Without one, an alert explains that the ad was closed.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        try{
            if(rewardEarned){
                watchLink.showAlert(getString(R.string.txt_opcion_se_ha_activado),false ,HeartRateLiveActivity.this);
                startMeasurementForMinutes(rewardMinutes);
            } else {
                watchLink.showAlert(getString(R.string.txt_admob_aviso_cerrado),false, this);
            }
            // Marks the ad as not loaded and requests the next one right away. The reward dialog
            // can show it again only after onRewardedVideoAdLoaded.
            rewardedLoaded =false;
            rewardedVideoAd.loadAd(getString(R.string.id_admob_recompensado),
                    new com.google.android.gms.ads.AdRequest.Builder().build());
        }catch (Exception e){
            logger.logError(logTag,"onRewardedVideoAdClosed", e);
        }
    }
    @Override
    public void onRewardedVideoAdOpened() {}
    @Override
    public void onRewardedVideoStarted() {}
    /**
     * Makes the reward dialog show the ad instead of a load-error alert.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        try {
            rewardedLoaded =true;
        }catch (Exception e){
            logger.logError(logTag,"onRewardedVideoAdLoaded", e);
        }
    }
    /**
     * Only sets the flag. The measurement itself starts when the ad closes.
     */
    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardedVideoComplete) {
        try {
            rewardEarned =true;
        }catch (Exception e){
            logger.logError(logTag,"onDestroy", e);
        }
    }

    /**
     * The billing client needs a listener, but premium is only read once at startup, so this
     * callback does nothing.
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult resultCode, List<Purchase> purchases) {

    }

    /**
     * Timed measurement. It sends the duration as milliseconds in the third field, for example 5
     * minutes as 300000, followed by 0, which gives 1500:1540:300000:0.
     */
    private void startMeasurementForMinutes(int minutes){
        try {
            hideActionMenu();
            // Cleared so onDestroy does not send 1500:1545 for a timed measurement.
            measurementStarted =false;
            //Registramos pulso.
            watchLink.sendBluetoothMessage(String.valueOf(1500)+':'+
                    (String.valueOf(1540))+':'+
                    (String.valueOf(minutes*60*1000))+':'+
                    0L);
            // Unlike row 1, sessionId is left as it was and animatePulse is not started here.
            updateMeasuringState(true);
            //Reiniciamos los eventos.
            events = new ArrayList<>();
            // Resets the stats, chart and list together, in the same order as the open-ended
            // start.
            heartRateStats = new HeartRateEventProperties(getApplicationContext());
            updateChart();
            eventAdapter.replaceItems(events);
        }catch (Exception e){
            logger.logError(logTag,"onIniciarMedicionPorMinutos", e);
        }
    }

    /**
     * Offers a rewarded ad for a timed measurement. The dialog cannot be cancelled and has only an
     * OK button, so it closes only through OK.
     */
    private void offerRewardedMeasurement(final int minutes){
        try {
            // Cleared before asking, so a reward from an earlier ad cannot start this measurement.
            rewardEarned =false;
            //Consultar si se quiere dar recompensa.
            androidx.appcompat.app.AlertDialog.Builder dialogoMensaje = new androidx.appcompat.app.AlertDialog.Builder(this);
            dialogoMensaje.setMessage(getString(R.string.txt_esta_opcion_se_puede_activar_recompensa));
            dialogoMensaje.setCancelable(false);
            dialogoMensaje.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo, int id) {
                    try {
                        // Saves the minutes before showing the ad, because onRewardedVideoAdClosed
                        // reads them after the ad.
                        rewardMinutes=minutes;
                        //Mostramos el presentador.
                        if(rewardedLoaded) {
                            // Shown only after onRewardedVideoAdLoaded has reported a loaded ad. Otherwise the user
                            // gets a load-error alert and nothing starts.
                            rewardedVideoAd.show();
                        }else{
                            watchLink.showAlert(getString(R.string.txt_admob_error_carga_aviso),false, HeartRateLiveActivity.this);
                        }
                    }catch (Exception e){
                        logger.logError(logTag,"onClick-mRewardedVideoAd", e);
                    }
                }
            });
            dialogoMensaje.setIcon(android.R.drawable.ic_dialog_info);
            dialogoMensaje.show();
        }catch (Exception e){
            logger.logError(logTag,"onPreguntarRecompensado", e);
        }
    }
    //-----------------------------------------------------------------------------------------
    private synchronized void recalculateStats(){
        // Walks every entry and updates the stats object. getTotalCount keeps the highest value,
        // and getMaxPulse keeps the lowest value other than 0.
        try {
            // A long sum, divided by the entry count with integer division. For example, 70, 80
            // and 91 sum to 241 and give an average of 80.
            long averageValue=0;
            for (com.github.mikephil.charting.data.Entry item: events) {
                int value = (int) item.getY();
                averageValue+= value;
                // Only raised, never lowered, so the highest value lasts until heartRateStats is
                // replaced.
                if(heartRateStats.getTotalCount() < value){
                    heartRateStats.setTotalCount(value);
                }
                // A stored value of 0 counts as not yet set, so the first entry always becomes the
                // lowest.
                if(heartRateStats.getMaxPulse() > value || heartRateStats.getMaxPulse() == 0){
                    heartRateStats.setMaxPulse(value);
                }
            }
            //Calculamos el promedio de pulso.
            if(events.size() > 0){
                // Skipped for an empty list, which leaves the earlier average in place.
                heartRateStats.setAveragePulse((int) (averageValue / events.size()));
            }
            //Obtenemos los limites del eje Y.
            float maxLimit = heartRateStats.getTotalCount() + 10 ;
            // The axis floor is the lowest value minus 20, kept between 0 and 20. For example, a
            // low of 62 gives 42, which is cut to 20.
            float minLimit = heartRateStats.getMaxPulse() - 20;
            if(minLimit < 0){
                minLimit = 0;
            }
            if(minLimit > 20){
                minLimit = 20;
            }
            // An axis top of exactly 10 means the highest value is 0, as with no data, so the top
            // becomes 120.
            if(maxLimit == 10){
                maxLimit = 120;
            }
            //Actualizamos las estadísticas del evento.
            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoActualMaximo))
                    .setText(getString(R.string.txt_maxima, String.valueOf(heartRateStats.getTotalCount())) + " " + getString(R.string.txt_ppm));
            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoActualPromedio))
                    .setText(getString(R.string.txt_promedio, String.valueOf(heartRateStats.getAveragePulse())) + " " + getString(R.string.txt_ppm));
            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoActualMinimo))
                    .setText(getString(R.string.txt_minima, String.valueOf(heartRateStats.getMaxPulse())) + " " + getString(R.string.txt_ppm));
            ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoActualEventoGraficados))
                    .setText(getString(R.string.txt_registros_cant, String.valueOf(events.size())));
            //Grafico
            com.github.mikephil.charting.components.YAxis rightAxis = chart.getAxisRight();
            // The visible right axis and the hidden left axis receive the same limits. With a high
            // of 95, the top is 105.
            rightAxis.setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
            rightAxis.setAxisMinimum(minLimit );
            rightAxis.setAxisMaximum(maxLimit);
            com.github.mikephil.charting.components.YAxis yAxis = chart.getAxisLeft();
            yAxis.setDrawGridLines(true);
            yAxis.setAxisMinimum(minLimit );
            yAxis.setAxisMaximum(maxLimit);
            // The left axis is disabled but still holds the same limits.
            yAxis.setEnabled(false);
        }catch (Exception e){
            logger.logError(logTag, "onRecalcularEstadisticas",e);
        }

    }
    //-----------------------------------------------------------------------------------------
    private void updateSelectEventsIcon(){
        // Tints the selection icon with the normal color while selection is on and the disabled
        // color while it is off.
        try {
            ((ImageView) findViewById(R.id.imageViewPantPrincipalDeportePulsoActualGraficoTocarEventos))
                    .setColorFilter(selectEventsEnabled ? getResources().getColor(R.color.colorContrasteAlFondoMedio) :
                            getResources().getColor(R.color.colorContrasteAlFondoMedioDeshabilitado));
        }catch (Exception e){
            logger.logError(logTag, "onVerificarTocarEvnetos",e);
        }
    }
    //-----------------------------------------------------------------------------------------
    private void updateMeasuringState(boolean newState){
        try {
            measuring =newState;
            // The stop icon shows while measuring and the more-actions icon otherwise. This is the
            // only place that sets measuring.
            actionButton.setImageDrawable(newState ? getResources().getDrawable(R.drawable.icono_stop) :
                    getResources().getDrawable(R.drawable.icono_mas_acciones));
        }catch (Exception e){
            logger.logError(logTag, "onVerificarTomandoPulso",e);
        }
    }
    //-----------------------------------------------------------------------------------------
    private Handler pulseAnimationHandler;
    /**
     * Runs animatePulse again on the UI thread. Each run decides whether to schedule the next one.
     */
    private final Runnable pulseAnimationRunnable = new Runnable() {
        public void run() {
            try {
                animatePulse();
            }catch (Exception e){
                logger.logError(logTag, "mAnimacionPulso",e);
            }
        }
    };
    //-----------------------------------------------------------------------------------------
    public void animatePulse(){
        // Plays one 800 ms scale step about the icon's centre and reschedules itself while
        // measuring. Before scheduling, it cancels any pending step, so only one chain runs at a
        // time.
        try {
            Animation animation;
            ImageView heartIcon = (ImageView) findViewById(R.id.imageViewPantPrincipalDeportePulsoActualCorazon);
            if(!beatExpanded){
                // When beatExpanded is false, the icon shrinks from full size to 0.8. When it is
                // true, the icon grows back from 0.8 to full size.
                animation  =  new ScaleAnimation(1f, 0.8f,1f, 0.8f ,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
                animation.setDuration(800);
            }else{
                animation  =  new ScaleAnimation(0.8f, 1f,0.8f, 1f ,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
                animation.setDuration(800);
            }
            heartIcon.startAnimation(animation);
            // The old Handler is dropped and a new one is created for the next step. onDestroy
            // removes the callback through the same field.
            if(pulseAnimationHandler !=null){
                pulseAnimationHandler.removeCallbacks(pulseAnimationRunnable);
                pulseAnimationHandler =null;
            }
            // After measuring stops, a grow step still flips the flag and schedules one final
            // shrink step, and then the loop ends. A call while not measuring plays one shrink
            // step only.
            if(beatExpanded || measuring){
                beatExpanded =!beatExpanded;
                pulseAnimationHandler =new Handler();
                pulseAnimationHandler.postDelayed(pulseAnimationRunnable,800);
            }

        }catch (Exception e){
            logger.logError(logTag, "onAnimarPulso",e);
        }
    }
    //-----------------------------------------------------------------------------------------
}
