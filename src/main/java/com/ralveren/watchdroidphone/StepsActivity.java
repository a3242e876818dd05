/*
 * Shows the step history recorded by a paired smartwatch, as a bar chart for one day, week or
 * month plus an arc that animates today's total toward a daily goal. onResume binds the WDS
 * service and sends it a message whose replyTo is ReplyHandler; from then on the service's replies
 * drive the screen: connection state, a count of events not yet synced in a date range, sync
 * progress and sync completion. Charts are always drawn from the local EventRecordStore through
 * refreshChart and animateStepsArc, using the shared fields periodStart, periodEnd and
 * bucketMillis. When navigation moves periodStart below earliestDate while state 51 holds, a sync
 * status request is sent first and the redraw waits for the reply. Banner and interstitial ads
 * load from onCreate unless option 62 is true.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implementing OnDateSetListener lets DatePickerFragment cast its host activity and send the
 * picked day to onDateSet.
 */
public class StepsActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    private Toolbar toolbar;
    private LinearLayout syncLayout;
    private TextView statusText;
    private TextView maxStepsText;
    private DecoView dynamicArcView;
    private TextView goalPercentText;
    private TextView periodText;
    private TextView periodStepsText;
    private TextView periodDistanceText;
    private TextView goalOrAverageText;
    private TextView goalOrAverageLabel;
    private SegmentedButtonGroup periodSelector;
    private BarChart barChart;
    private ImageView previousButton, nextButton;
    private ImageView goalOrAverageIcon;
    private DebugLogger logger;
    private AppHelper appUtils;
    private OpcionesStore preferences;
    private EventRecordStore eventRepository;
    private StepsEventProperties stepCounter;
    private InterstitialAd interstitialAd;
    /**
     * Log tag passed to every logger.logError call in this class, so each logged failure also
     * names the method where it happened.
     */
    private String tag = "PantPrincipalDeportePasos";
    private boolean serviceBound;
    private Messenger serviceMessenger = null;
    /**
     * Set as replyTo on the message sent once the service connects, so the service's answers reach
     * ReplyHandler.handleMessage.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler());
    /**
     * Decoded from the Base64 text of option 11 in onCreate and passed to every EventRecordStore
     * query, so all charts and totals are limited to that key.
     */
    private String deviceKey = "";
    /**
     * Makes only the first 610 reply recompute the query range; every later 610 reply reuses
     * queryStart and queryEnd unchanged.
     */
    private boolean firstQueryDone = false;
    private boolean syncWarningShown = false;
    private boolean syncingEvents = false;
    /**
     * Width of one bar in milliseconds: 1,800,000 (30 minutes) in day view and 86,400,000 (one
     * day) in week and month view. It also turns chart x values back into timestamps.
     */
    private long bucketMillis = 0;
    private long todayStart = 0;
    private long todayEnd = 0;
    /**
     * Start of the shown period. periodEnd is the start of the following day, week or month, so a
     * day view runs from midnight to the next midnight.
     */
    private long periodStart = 0;
    private long periodEnd = 0;
    /**
     * Range sent in the sync status request and in the sync request. Only requestSyncStatus(true)
     * changes it.
     */
    private long queryStart = 0;
    private long queryEnd = 0;
    /**
     * Oldest start covered by a completed sync check. Navigation below it while state 51 holds
     * triggers a new check, and replies 1156 and 1162 move it down to queryStart.
     */
    private long earliestDate = 0;
    /**
     * Set once in onCreate to the end of today; it caps the midpoint used for selectedDate and the
     * end of the query range.
     */
    private long latestDate = 0;
    /**
     * Day the next period switch is built around. refreshChart resets it from the shown period,
     * and a tap on a bar sets it to the tapped day.
     */
    private long selectedDate = 0;
    /**
     * Set by progress reply 1152 so that completion reply 1156 redraws the chart only when a sync
     * was actually seen in progress.
     */
    private boolean wasSyncing = false;
    private final SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
    private final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    /**
     * Clock difference reported by the service, stored as an absolute value and added to queryEnd
     * so the query window reaches far enough whichever clock is ahead.
     */
    private long timeDiffMillis = 0;
    /**
     * Last connection state from reply 2. Only value 51 enables syncing, and it gates the extra
     * sync check when navigating backward.
     */
    private int lastConnectionState;
    /**
     * Makes the 1500:1521 Bluetooth message go out only once per run of state-51 replies. Other
     * states and onPause set it back to true.
     */
    private boolean firstConnectionCheck = true;
    /**
     * Daily goal. The default of 10000 is replaced by option 1311 in onCreate and onResume only
     * when that option is non-empty and greater than zero.
     */
    private int stepGoal = 10000;
    /**
     * Last value from reply 610, passed as the last argument of getStepsTotal when today's total
     * is read after a sync reply.
     */
    private int pulseValue = 0;
    /**
     * False until the first animateStepsArc call builds the colored arc series. Later calls only
     * add animation events to that series.
     */
    private boolean chartInitialized = false;
    /**
     * Marks that the chart has been drawn for the current sync round. The three paths that set it
     * true, each followed by refreshChart, avoid drawing twice, and navigation clears it before
     * asking the service again.
     */
    private boolean dataLoaded = false;
    /**
     * Highest total animated so far. The arc only moves forward, so a smaller total from a later
     * call is ignored.
     */
    private int lastAnimatedValue = 0;
    private int animationDuration = 1000;
    /**
     * Starts at 0 to match the day view set up in onCreate, so the first selector callback for
     * position 0 does nothing.
     */
    private int selectedPeriodIndex = 0;
    private float barWidth = 0.9f;
    /**
     * Applied as the corner radius of RoundedBarChartRenderer, not as a gap between bars.
     */
    private int barSpacing = 20;
    /**
     * Largest arc position reached during animation; maxStepsText shows it and it never goes down.
     */
    private int maxSteps = 0;
    private int arcWidth = 18;
    /**
     * Index returned by DecoView.addSeries for the colored arc, which every later DecoEvent
     * targets.
     */
    private int seriesIndex;
    private boolean adLoading = false;
    private AdView bannerView;
    private boolean interstitialLoading = false;
    private boolean interstitialLoaded = false;
    /**
     * Goal used at the last refreshChart. onResume compares it with stepGoal to decide whether a
     * redraw is needed.
     */
    private int lastGoal = 10000;
    /**
     * Snapshots of options 1350 and 1351 as last drawn; onResume compares them with the current
     * option values.
     */
    private boolean usingColoredBars = false;
    private boolean showAverage = false;
    /**
     * Binding callbacks run after bindService in onResume; the returned messenger is the only
     * channel this activity uses to send to the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                serviceMessenger = new Messenger(iBinder);
                serviceBound = true;
                // Message 5006 carries arguments 1 and 1 and replyTo; it is the first message the
                // service receives after binding, and the state, count and progress replies
                // handled below come back to replyMessenger.
                Message m = Message.obtain(null, 5006, 1, 1);
                m.replyTo = replyMessenger;
                serviceMessenger.send(m);
            } catch (Exception e) {
                logger.logError(tag, "mConnection", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the messenger makes onPause skip message 5007. requestSync has no null
            // check, but its send is wrapped in its own empty catch.
            serviceMessenger = null;
            serviceBound = false;
        }
    };


    /**
     * Shows ads unless option 62 is "true": it starts an interstitial load, swaps the large filler
     * view for the small one, and adds an adaptive banner to the ad frame.
     */
    private void loadBannerAd() {
        try {
            // Boolean.parseBoolean gives true only for the text "true" (any case), so a missing or
            // other value still shows ads.
            if (Boolean.parseBoolean(preferences.getOption(62))) return;
            loadInterstitialAd();
            FrameLayout frameLayoutAdView = findViewById(R.id.frameLayoutAdViewPantPrincipalDeportePasos);
            // The filler views are swapped before the banner loads, so the space is resized even
            // when the ad later fails.
            findViewById(R.id.viewPantPrincipalDeportePasosRellenoGrande).setVisibility(View.GONE);
            findViewById(R.id.viewPantPrincipalDeportePasosRellenoChico).setVisibility(View.VISIBLE);
            try {
                // adLoading stops a second banner from being added while one is in flight; a
                // failed load clears it again.
                if (!adLoading) {
                    adLoading = true;
                    frameLayoutAdView.setVisibility(View.VISIBLE);
                    MobileAds.initialize(this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });
                    // The banner width in dp is the screen width in pixels divided by density; for
                    // example 1080 px at density 2.625 gives 411 dp for the anchored adaptive
                    // size.
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                    AdView mAdView = new AdView(this);
                    // Kept in bannerView so onDestroy can destroy it before the activity goes
                    // away.
                    bannerView = mAdView;
                    mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                    frameLayoutAdView.addView(mAdView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (outMetrics.widthPixels / outMetrics.density));
                    mAdView.setAdSize(adSize);
                    mAdView.loadAd(adRequest);
                    mAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            try {

                                // Resetting the flag is the only reaction to a failed banner; the
                                // frame stays visible and empty.
                                adLoading = false;
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onAdClicked() {
                        }

                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdClosed() {
                        }

                        @Override
                        public void onAdLeftApplication() {
                        }

                        @Override
                        public void onAdOpened() {
                        }

                    });
                }
            } catch (Exception e) {
                logger.logError(tag, "mAdView", e);
            }
        } catch (Exception e) {
            logger.logError(tag, "onCargarAds", e);
        }
    }

    /**
     * Loads an interstitial only when appUtils.checkAdsRefresh() agrees and no load has started
     * yet. The ad is shown later by the back button or toolbar navigation once interstitialLoaded
     * is true.
     */
    private void loadInterstitialAd() {
        try {
            if (appUtils.checkAdsRefresh() && !interstitialLoading) {
                interstitialLoading = true;
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.id_admob_intersticial));
                interstitialAd.loadAd(new AdRequest.Builder().build());
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                    }

                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdLoaded() {
                        try {
                            // Only after this callback do onBackPressed and the navigation click
                            // call show; before it they skip the ad and just leave.
                            interstitialLoaded = true;
                        } catch (Exception e) {
                            logger.logError(tag, "onAdLoaded", e);
                        }
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdOpened() {
                    }
                });
            }
        } catch (Exception e) {
            logger.logError(tag, "onCargarInterstitial", e);
        }
    }

    /**
     * Asks the watch, over Bluetooth, how many step events in the query range are still unsynced;
     * the answer comes back as reply 1162. When refreshRange is true the range is rebuilt first.
     * Nothing is sent while a sync is running.
     */
    private void requestSyncStatus(boolean refreshRange) {
        try {
            if (syncingEvents) return;
            if (refreshRange) {
                // The look-back depends on the selector: 15 days for day view, 30 for week, 60 for
                // month, counted back from earliestDate.
                int dias = 15;
                switch (periodSelector.getPosition()) {
                    case 0:
                        break;
                    case 1:
                        dias = 30;
                        break;
                    case 2:
                        dias = 60;
                        break;
                }
                // Example: earliestDate at today's midnight in week view gives queryStart 30 ×
                // 86,400,000 ms earlier, and queryEnd becomes the end of today.
                queryStart = earliestDate - (dias * 86400000L);
                queryEnd = latestDate;
            }
            // The condition starts with " AND " because it is appended to a larger query; its
            // upper bound is widened by the absolute clock difference.
            String consulta = " AND (fecha_hora BETWEEN " + queryStart + " AND " + (queryEnd + timeDiffMillis) + ") AND " + stepCounter.getSqlCondition();
            // The payload is the two codes 1150 and 1161, then the UTF-8 condition in Base64, all
            // joined by colons; Base64.DEFAULT may add line breaks inside the encoded part.
            appUtils.sendBluetoothMessage(String.valueOf(1150) + ":" + String.valueOf(1161) + ":" + Base64.encodeToString(consulta.getBytes("UTF-8"), Base64.DEFAULT));
            statusText.setText(getString(R.string.txt_conectado_verificando_sincronizar));
        } catch (Exception e) {
            logger.logError(tag, "onConsultarSincronizacion", e);
        }
    }

    /**
     * Builds the colored arc on the first call and animates it from zero to steps; later calls
     * animate only when steps exceeds the last animated value, and then also redraw the bar chart.
     */
    private void animateStepsArc(int steps) {
        try {
            if (!chartInitialized) {
                chartInitialized = true;
                lastAnimatedValue = steps;
                animationDuration = 1000;
                // The colored series spans 0 to stepGoal and starts empty, drawn over the full
                // grey track that onCreate adds with the same range and width.
                SeriesItem.Builder seriesItem1 = new SeriesItem.Builder(Color.parseColor("#2e427d"));
                seriesItem1.setRange(0f, stepGoal, 0f);
                seriesItem1.setInterpolator(new LinearInterpolator());
                seriesItem1.setLineWidth(appUtils.dpToPx(arcWidth));
                SeriesItem series1Item1 = seriesItem1.build();
                seriesIndex = dynamicArcView.addSeries(series1Item1);
                // The first fill starts after 500 ms and lasts animationDuration (1000 ms).
                dynamicArcView.addEvent(new DecoEvent.Builder(steps).setIndex(seriesIndex).setDelay(500).setDuration(animationDuration).build());
                series1Item1.addArcSeriesItemListener(new SeriesItem.SeriesItemListener() {
                    @Override
                    public void onSeriesItemDisplayProgress(float percent) {
                    }

                    @Override
                    public void onSeriesItemAnimationProgress(float v, float currentPosition) {
                        try {
                            // Each animation frame raises the big counter to the arc's current
                            // position, so the number counts up together with the arc.
                            if ((int) currentPosition > maxSteps) {
                                maxSteps = (int) currentPosition;
                                maxStepsText.setText(String.format("%,d", maxSteps));
                            }
                            String porcentaje = "";
                            // Beyond the goal the text stays at "100 %" while the arc keeps its
                            // range of 0 to stepGoal.
                            if (stepGoal < currentPosition) {
                                porcentaje = "100 %";
                            } else {
                                // Leading spaces keep the width fixed: 3,456 of 10,000 gives
                                // 34.56, shown as " 34 %", and 512 gives "  5 %".
                                float calc = (currentPosition * 100) / stepGoal;
                                if (calc < 10) {
                                    porcentaje = "  " + String.valueOf((int) calc) + " %";
                                } else {
                                    if (calc < 100) {
                                        porcentaje = " " + String.valueOf((int) calc) + " %";
                                    } else {
                                        porcentaje = String.valueOf((int) calc) + " %";
                                    }
                                }
                            }
                            goalPercentText.setText(porcentaje);
                        } catch (Exception e) {
                            logger.logError(tag, "onSeriesItemAnimationProgress", e);
                        }
                    }
                });
            } else {
                // Smaller or equal totals are ignored, so a later read that returns less never
                // pulls the arc back.
                if (steps > lastAnimatedValue) {
                    lastAnimatedValue = steps;
                    DecoView dynamicArcView = findViewById(R.id.dynamicArcViewPantDeportePasos);
                    // The delay of animationDuration plus 500 ms lets this event start after the
                    // first fill has finished.
                    dynamicArcView.addEvent(new DecoEvent.Builder(lastAnimatedValue).setIndex(seriesIndex).setDelay(animationDuration + 500).setDuration(1000).build());
                    // The bars are redrawn because a higher total means new data reached the
                    // store.
                    refreshChart();
                }
            }
        } catch (Exception e) {
            logger.logError(tag, "onCrearAnimacionCantidadPasosHoy", e);
        }
    }

    /**
     * Redraws everything that depends on the shown period: the next-button state, selectedDate,
     * the period title, bars and colors, total steps, distance, goal or average, marker and axes.
     * The bars come from EventRecordStore.loadStepsChart, which receives stepCounter, and the
     * totals and maximum are read from stepCounter after that call.
     */
    private synchronized void refreshChart() {
        try {
            // These snapshots are rebuilt below each time; onResume compares them with the current
            // options to decide on a redraw.
            usingColoredBars = false;
            showAverage = false;
            lastGoal = stepGoal;
            syncLayout.setVisibility(View.GONE);
            // Next stays enabled while the period ends at or before now, so the current,
            // unfinished day, week or month cannot be passed.
            if (periodEnd <= Calendar.getInstance().getTime().getTime()) {
                nextButton.setEnabled(true);
                nextButton.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedio));
            } else {
                nextButton.setEnabled(false);
                nextButton.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedioDeshabilitado));
            }
            long date;
            // For week or month the day picked is the midpoint of the period, with the end capped
            // at latestDate; a month from the 1st to the next 1st with latestDate on the 15th
            // gives the 8th at midnight.
            if (periodSelector.getPosition() == 0) {
                date = periodStart;
            } else {
                long midDate;
                if (periodEnd > latestDate) {
                    midDate = (periodStart + latestDate) / 2;
                } else {
                    midDate = (periodStart + periodEnd) / 2;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(midDate));
                // Rebuilding the Date from year, month and day drops the time of day, so
                // selectedDate is a local midnight.
                date = new Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0).getTime();
            }
            selectedDate = date;
            boolean mostrarfecha = Boolean.TRUE;
            boolean mostrarHora = Boolean.TRUE;
            switch (periodSelector.getPosition()) {
                case 0:
                    periodText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(periodStart));
                    mostrarHora = Boolean.TRUE;
                    mostrarfecha = Boolean.FALSE;
                    break;
                case 1:
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTime(new Date(periodStart));
                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.setTime(new Date(periodEnd));
                    String Aux;
                    // Within one month the week title is like "3 - " followed by the long date of
                    // periodEnd; across months the start shows the day and month without the year.
                    if (calendar1.get(Calendar.MONTH) != calendar2.get(Calendar.MONTH)) {
                        Aux = DateUtils.formatDateTime(getApplicationContext(), periodStart, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
                    } else {
                        Aux = String.valueOf(calendar1.get(Calendar.DAY_OF_MONTH));
                    }
                    Aux += " - ";
                    periodText.setText(Aux + DateFormat.getDateInstance(DateFormat.LONG).format(periodEnd));
                    mostrarHora = Boolean.FALSE;
                    break;
                case 2:
                    periodText.setText(DateUtils.formatDateTime(getApplicationContext(), (periodStart + periodEnd) / 2, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
                    mostrarHora = Boolean.FALSE;
                    break;
            }
            // Clearing first stops the old data set from showing while the new bars and renderer
            // are put in place; animateY makes the bars grow over 500 ms.
            barChart.clear();
            barChart.animateY(500);
            // The empty label is fine because the legend is turned off in onCreate.
            BarDataSet barDataSet = new BarDataSet(eventRepository.loadStepsChart(deviceKey, periodStart, periodEnd, bucketMillis, stepCounter), "");
            // Per-bar colors apply only to week and month views, and only while option 1350 is
            // "true"; otherwise every bar gets the single daily color.
            if ((periodSelector.getPosition() == 1 || periodSelector.getPosition() == 2) && Boolean.parseBoolean(preferences.getOption(1350))) {
                usingColoredBars = true;
                int[] colores = new int[barDataSet.getValues().size()];
                int indCol = 0;
                // With goal 10,000: 12,000 is high, 6,000 is medium, and 5,000 is low, since the
                // midpoint test is strictly greater than 5,000.
                int mid = stepGoal / 2;
                for (BarEntry barEntry : barDataSet.getValues()) {
                    if (barEntry.getY() > stepGoal) {
                        colores[indCol] = getResources().getColor(R.color.colorBarraPasosCantidadAlta);
                    } else {
                        int _mid = mid;
                        if (barEntry.getY() > _mid) {
                            colores[indCol] = getResources().getColor(R.color.colorBarraPasosCantidadMedia);
                        } else {
                            colores[indCol] = getResources().getColor(R.color.colorBarraPasosCantidadBaja);
                        }
                    }
                    indCol++;
                }
                barDataSet.setColors(colores);
            } else {
                barDataSet.setColor(getResources().getColor(R.color.colorBarraPasosDiario));
            }
            // Total steps for the period, read from stepCounter after the chart load call that
            // received it.
            periodStepsText.setText(String.format("%,d", stepCounter.getTotalSteps()));
            // Option 1103 times the step count is divided by 100 as whole numbers before becoming
            // double: 75 × 12,345 = 925,875, then 9,258, giving 9.258 km or 5.754 miles.
            double distance = ((Integer.parseInt(preferences.getOption(1103)) * stepCounter.getTotalSteps()) / 100);
            double dividendo = 1000;
            // "I" in option 1020 divides by 1609 instead of 1000, matching the miles label set in
            // onCreate.
            if (preferences.getOption(1020).trim().equals("I")) dividendo = 1609;
            double kilometros = distance / dividendo;
            // "(" puts negative values in parentheses and "," groups thousands; values under 1 get
            // two decimals and larger ones one, so 0.85 stays "0.85" and 9.258 becomes "9.3".
            String dec = "%(,.2f";
            if (kilometros < 1) dec = "%(,.2f";
            else dec = "%(,.1f";
            periodDistanceText.setText(String.format(dec, kilometros));
            switch (periodSelector.getPosition()) {
                case 0:
                    goalOrAverageIcon.setImageDrawable(getResources().getDrawable(R.drawable.icono_progreso_objetivo_pasos));
                    // Day view shows progress toward the goal, capped at 100: 7,500 of 10,000
                    // steps gives 75 %.
                    int progreso = (int) (stepCounter.getTotalSteps() * 100) / stepGoal;
                    if (progreso > 100) progreso = 100;
                    goalOrAverageText.setText(String.valueOf(progreso) + " %");
                    goalOrAverageLabel.setText(getString(R.string.txt_objetivo));
                    break;
                case 1:
                case 2:
                    // Week and month views show a daily average. The divisor counts whole days up
                    // to the end of today when the period goes past it, and is never below 1.
                    int diasTranscurridos = (int) ((periodEnd - periodStart) / 86400000L);
                    // Example: a week starting Monday viewed on Wednesday counts 3 days (Monday to
                    // Thursday's midnight), so 9,000 steps averages 3,000.
                    if (periodEnd > todayEnd) {
                        diasTranscurridos = (int) ((todayEnd - periodStart) / 86400000L);
                    }
                    if (diasTranscurridos < 1) diasTranscurridos = 1;
                    goalOrAverageIcon.setImageDrawable(getResources().getDrawable(R.drawable.icono_promedio_pasos));
                    int promedio = (int) (stepCounter.getTotalSteps() / diasTranscurridos);
                    goalOrAverageText.setText(String.format("%,d", promedio));
                    goalOrAverageLabel.setText(getString(R.string.txt_pasos_promedio));
                    break;
            }

            // The marker gets the store's time base and bucket size so it can turn a bar's x value
            // back into a time; day view shows the hour, the other views the date.
            MarkerView mv = new ChartMarkerView(this, eventRepository.getTimeBase(), mostrarfecha, mostrarHora, bucketMillis);
            mv.setChartView(barChart);
            barChart.setMarker(mv);

            // In day view showAverage stays false from the reset above, so the goal line and
            // goal-based maximum appear only in week and month views.
            if (periodSelector.getPosition() == 1 || periodSelector.getPosition() == 2) {
                showAverage = Boolean.parseBoolean(preferences.getOption(1351));
            }
            LimitLine lineaObjetivo = new LimitLine(stepGoal, "");
            lineaObjetivo.setLineColor(getResources().getColor(R.color.colorLimiteObjetivoPasos));
            lineaObjetivo.setLineWidth(1.5f);

            // With option 1351 the axis also reaches the goal and the goal line is drawn
            YAxis rightAxis = barChart.getAxisRight();
            rightAxis.setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
            rightAxis.setEnabled(true);
            rightAxis.setAxisMinimum(0f);
            rightAxis.resetAxisMaximum();
            rightAxis.removeAllLimitLines();
            if (!showAverage) {
                // Without the goal line the top is 10 % above the tallest bar: a 8,000 maximum
                // gives 8,800.
                rightAxis.setAxisMaximum((float) (stepCounter.getMaxSteps() * 1.1));
            } else {
                // With goal 10,000 and tallest bar 8,000 the base is 10,000, giving a top of
                // 11,000 so the goal line stays in view.
                int baseValor = (stepGoal > stepCounter.getMaxSteps()) ? stepGoal : stepCounter.getMaxSteps();
                rightAxis.setAxisMaximum((float) (baseValor * 1.1));
                rightAxis.addLimitLine(lineaObjetivo);
            }
            // The left axis is hidden but is given the same limits and line as the right, so both
            // scales match; the tap handler converts touch points with the left-axis transformer.
            YAxis leftAxis = barChart.getAxisLeft();
            leftAxis.setDrawGridLines(false);
            leftAxis.setEnabled(false);
            leftAxis.setAxisMinimum(0f);
            leftAxis.resetAxisMaximum();
            leftAxis.removeAllLimitLines();
            if (!showAverage) {
                leftAxis.setAxisMaximum((float) (stepCounter.getMaxSteps() * 1.1));
            } else {
                int baseValor = (stepGoal > stepCounter.getMaxSteps()) ? stepGoal : stepCounter.getMaxSteps();
                leftAxis.setAxisMaximum((float) (baseValor * 1.1));
                leftAxis.addLimitLine(lineaObjetivo);
            }
            // The 40-unit top offset leaves room above the tallest bar for the marker.
            barChart.setExtraOffsets(0f, 40f, 0f, 0f);
            BarData theData = new BarData(barDataSet);
            theData.setDrawValues(false);
            theData.setBarWidth(barWidth);
            // A new renderer is installed on every redraw so the radius follows the barSpacing of
            // the current period.
            RoundedBarChartRenderer renderer = new RoundedBarChartRenderer(barChart, barChart.getAnimator(), barChart.getViewPortHandler());
            renderer.setRadius(barSpacing);
            barChart.setRenderer(renderer);
            barChart.setData(theData);
            barChart.invalidate();
        } catch (Exception e) {
            logger.logError(tag, "onCrearGrafico", e);
        }
    }

    /**
     * Asks the bound service to sync the step events in the query range. It sends message 1151
     * with two Base64 conditions, shows the sync overlay and disables the sync menu item until
     * reply 1156 or 1157. Nothing is sent while syncingEvents is true.
     */
    private void requestSync() {
        try {
            // The yellow bar color is set before the syncingEvents check; replies 1156, 1162 with
            // no pending events, and a non-51 state set it back to the normal color.
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperiorAmarillo));
            if (syncingEvents) return;
            // The upper bound is widened by the absolute clock difference, as in
            // requestSyncStatus.
            long date = queryEnd + timeDiffMillis;
            String consulta = " AND (fecha_hora BETWEEN " + queryStart + " AND " + date + ") AND " + stepCounter.getSqlCondition();
            // The second condition selects the newest unsynced matching event dated before
            // queryStart, so the service also gets the last reading preceding the range.
            String consultaInicial = " (fecha_hora = (SELECT MAX(fecha_hora) FROM RegistrosDeEventos WHERE ((fecha_hora < " + queryStart + ") AND ((sincronizado = 0) AND (" + stepCounter.getSqlCondition() + ")))))";
            syncLayout.setVisibility(View.VISIBLE);
            // Unlike the status request, this goes to the service through its messenger rather
            // than as a Bluetooth text message.
            Message m = Message.obtain(null, 1151, 0, 0);
            Bundle mBundle = new Bundle();
            mBundle.putString("mCondicionBase64", Base64.encodeToString(consulta.getBytes("UTF-8"), Base64.DEFAULT));
            mBundle.putString("mCondicionInicialBase64", Base64.encodeToString(consultaInicial.getBytes("UTF-8"), Base64.DEFAULT));
            m.setData(mBundle);
            // A failed send is ignored silently; the overlay and the disabled menu stay until a
            // later reply changes them.
            try {
                serviceMessenger.send(m);
            } catch (Exception e) {

            }
            // Menu item 1 is disabled during a sync so it cannot be started twice.
            toolbar.getMenu().getItem(1).setEnabled(false);
            statusText.setText(getString(R.string.txt_sincronizando));
            statusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
            TextView textView = findViewById(R.id.textViewPantPrincipalDeportePasosLineChartSincronizando);
            textView.setText(getString(R.string.txt_sincronizando));
        } catch (Exception e) {
            logger.logError(tag, "onEnviarSincronizar", e);
        }
    }

    /**
     * Handles replies from the service on the main thread and updates the sync status, toolbar,
     * overlay, arc and chart. Each reply code triggers a different step of the flow: connection
     * state (2), a value plus a status query (610), progress (1152), completion (1156), a warning
     * (1157), the syncing flag (1160), the unsynced count (1162) and permission or sensor checks
     * (1510, 1520).
     */
    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            try {
                switch (inputMessage.what) {
                    case 2:
                        // The syncing flag and clock difference stored here are used by the next
                        // status or sync request.
                        lastConnectionState = inputMessage.getData().getInt("mUltimoEstadoConexion");
                        syncingEvents = inputMessage.getData().getBoolean("mSincronizandoEventos");
                        timeDiffMillis = inputMessage.getData().getLong("mDiferenciaTiempoTelefonoMenosSmartwatch");
                        if (timeDiffMillis < 0) timeDiffMillis = timeDiffMillis * -1;
                        // State 51 enables the sync menu and, once per run of these replies, sends
                        // the 1500:1521 Bluetooth message; the status text then waits for the 610
                        // and 1162 replies that follow.
                        if (lastConnectionState == 51) {

                            toolbar.getMenu().getItem(1).setEnabled(true);
                            if (firstConnectionCheck) {
                                statusText.setText(getString(R.string.txt_conectado_verificando_sincronizar));
                                appUtils.sendBluetoothMessage(String.valueOf(1500) + ":" + String.valueOf(1521));
                                firstConnectionCheck = false;
                            }
                        } else {
                            // Any other state clears the flag so the next 51 sends the check
                            // again, and draws whatever the local store already holds, since no
                            // sync can happen now.
                            firstConnectionCheck = true;
                            syncLayout.setVisibility(View.GONE);
                            statusText.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                            statusText.setText(getString(R.string.txt_conecte_smartwatch_datos_recientes));
                            toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));
                            toolbar.getMenu().getItem(1).setEnabled(false);
                            // The chart and arc are drawn only if nothing has drawn them yet, so
                            // repeated state replies do not reanimate.
                            if (!dataLoaded) {
                                dataLoaded = true;
                                refreshChart();
                            }
                            // getStepsTotal gets 0 as its last argument here, where the sync
                            // replies pass pulseValue.
                            if (!chartInitialized) {
                                animateStepsArc(eventRepository.getStepsTotal(deviceKey, todayStart, todayEnd, stepCounter, 0));
                            }
                            // Backward navigation is re-enabled because, with no sync check
                            // possible, earlier periods just draw from the local store.
                            previousButton.setEnabled(true);
                            previousButton.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                        }
                        break;
                    case 610:
                        // Every 610 reply is followed by a status query; only the first one widens
                        // the range.
                        pulseValue = inputMessage.getData().getInt("mValorSensorPulso");
                        if (!firstQueryDone) {
                            requestSyncStatus(true);
                            firstQueryDone = true;
                        } else {
                            requestSyncStatus(false);
                        }
                        break;
                    case 1152:
                        // Synchronization progress
                        wasSyncing = true;
                        toolbar.getMenu().getItem(1).setEnabled(false);
                        // A progress message whose remaining count exceeds the starting count is
                        // ignored. When both counts are 0, the division below throws
                        // ArithmeticException and the outer catch logs it.
                        if (inputMessage.getData().getLong("mCantindadInicialEventosSinSincronizar") < inputMessage.getData().getLong("mCantidadFaltaSincronizar")) {
                            return;
                        }
                        // Example: 40 of an initial 200 gives 20, shown through the progress
                        // string with " %" added.
                        long porcentaje = (inputMessage.getData().getLong("mCantidadFaltaSincronizar") * 100) / inputMessage.getData().getLong("mCantindadInicialEventosSinSincronizar");
                        statusText.setText(getString(R.string.txt_sincronizando_porcentaje, String.valueOf(porcentaje)) + " %");
                        TextView textView = findViewById(R.id.textViewPantPrincipalDeportePasosLineChartSincronizando);
                        textView.setText(getString(R.string.txt_sincronizando_porcentaje, String.valueOf(porcentaje)) + " %");
                        break;
                    case 1156:
                        syncLayout.setVisibility(View.GONE);
                        toolbar.getMenu().getItem(1).setEnabled(true);
                        statusText.setText(getString(R.string.txt_datos_sincronizados));
                        statusText.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                        toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));
                        // Redraws only if progress messages were seen; the arc is always updated,
                        // so today's total catches up either way.
                        if (wasSyncing) {
                            refreshChart();
                            wasSyncing = false;
                        }
                        animateStepsArc(eventRepository.getStepsTotal(deviceKey, todayStart, todayEnd, stepCounter, pulseValue));

                        // Lowering earliestDate to the synced start lets later navigation inside
                        // this range redraw without asking the service again.
                        earliestDate = queryStart;
                        previousButton.setEnabled(true);
                        previousButton.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                        break;
                    case 1157:
                        toolbar.getMenu().getItem(1).setEnabled(true);
                        // The warning toast is shown at most once while the activity exists,
                        // though every 1157 reply re-enables the sync menu.
                        if (!syncWarningShown) {
                            syncWarningShown = true;
                            appUtils.showToast(getString(R.string.txt_puede_haber_problemas));
                        }
                        break;
                    case 1160:
                        // requestSync and requestSyncStatus do nothing while this flag is true.
                        syncingEvents = inputMessage.getData().getBoolean("mSincronizandoEventos");
                        break;
                    case 1162:
                        // Number of unsynchronized events in the queried range
                        int cantidadRegistros = inputMessage.getData().getInt("mCantindadEventosSinSincronizarRangoFecha");
                        if (cantidadRegistros > 0) {
                            // Clearing the flag makes the branch below always redraw when
                            // automatic sync is off.
                            dataLoaded = false;
                            // Option 1550 "true" starts a sync at once; otherwise the local data
                            // is drawn and the unsynced count stays on screen for a manual sync.
                            if (Boolean.parseBoolean(preferences.getOption(1550))) {
                                requestSync();
                            } else {
                                if (!dataLoaded) {
                                    dataLoaded = true;
                                    refreshChart();
                                }
                                animateStepsArc(eventRepository.getStepsTotal(deviceKey, todayStart, todayEnd, stepCounter, pulseValue));

                            }
                            // The count is shown in red both in the status line and in the overlay
                            // text, whichever branch ran.
                            statusText.setText(getString(R.string.txt_hay_registros_a_sincronizar, String.valueOf(cantidadRegistros)));
                            TextView syncTextView = findViewById(R.id.textViewPantPrincipalDeportePasosLineChartSincronizando);
                            statusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
                            syncTextView.setText(getString(R.string.txt_hay_registros_a_sincronizar, String.valueOf(cantidadRegistros)));
                        } else {
                            syncLayout.setVisibility(View.GONE);
                            statusText.setText(getString(R.string.txt_datos_sincronizados));
                            statusText.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                            toolbar.setBackgroundColor(getResources().getColor(R.color.colorBarraSuperior));
                            if (!dataLoaded) {
                                dataLoaded = true;
                                refreshChart();
                            }
                            animateStepsArc(eventRepository.getStepsTotal(deviceKey, todayStart, todayEnd, stepCounter, pulseValue));

                            // With nothing left to sync, the queried range counts as complete, so
                            // earliestDate drops to queryStart and backward navigation is
                            // re-enabled.
                            earliestDate = queryStart;
                            previousButton.setEnabled(true);
                            previousButton.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                        }
                        break;
                    case 1510:
                        // A false result turns option 1310 off; the next onResume sees that and
                        // does not bind the service, showing the disabled-recording alert instead.
                        if (!inputMessage.getData().getBoolean("mResultadoPermisos")) {
                            statusText.setText(getString(R.string.txt_sin_permisos_de_sensores_corporales_funcionar_correctamente));
                            statusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
                            appUtils.showAlert(getString(R.string.txt_sin_permisos_de_sensores_corporales_funcionar_correctamente), false, StepsActivity.this);
                            preferences.saveOption(1310, "false");
                            preferences.notifyOptionsChanged();
                        }
                        break;
                    case 1520:
                        // Same handling as 1510 for the sensor check: alert, then option 1310 set
                        // to "false" and the change published.
                        if (!inputMessage.getData().getBoolean("mResultadoSensorPasos")) {
                            statusText.setText(getString(R.string.txt_sin_sensor_pasos_valido));
                            statusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
                            appUtils.showAlert(getString(R.string.txt_sin_sensor_pasos_valido), false, StepsActivity.this);
                            preferences.saveOption(1310, "false");
                            preferences.notifyOptionsChanged();
                        }
                        break;
                }
            } catch (Exception e) {
                logger.logError(tag, "HandlerReplyMsg", e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            logger = new DebugLogger(getApplicationContext());
            appUtils = new AppHelper(getApplicationContext());
            preferences = new OpcionesStore(getApplicationContext());
            eventRepository = new EventRecordStore(getApplicationContext());
            stepCounter = new StepsEventProperties(getApplicationContext());
        } catch (Exception e) {
            // printStackTrace is used because logger may be the object whose creation failed.
            e.printStackTrace();
        }
        try {
            setContentView(R.layout.pant_principal_deporte_pasos);
            // The key is stored in Base64 and decoded with the platform default charset before
            // use.
            deviceKey = new String(Base64.decode(preferences.getOption(11), Base64.DEFAULT));
            toolbar = findViewById(R.id.toolbarPantPrincipalDeportePasos);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // An interstitial that has finished loading is shown before the activity
                        // finishes, the same as onBackPressed does.
                        if (interstitialLoaded) {
                            interstitialAd.show();
                        }
                    } catch (Exception e) {
                        logger.logError(tag, "onClick mToolbar", e);
                    }
                    finish();
                }
            });
            toolbar.inflateMenu(R.menu.pant_principal_pasos_menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        switch (item.getItemId()) {
                            case R.id.menu_pasos_opciones:
                                // NEW_TASK is needed because the intent is started with the
                                // application context's class but from this activity.
                                Intent intent = new Intent(getApplicationContext(), WDPPDPaO.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                break;
                            case R.id.menu_pasos_sincronizar:
                                // The same manual sync as the menu item that the service replies
                                // enable and disable; it reuses the last query range.
                                requestSync();
                                break;
                            case R.id.menu_pasos_ayuda:
                                appUtils.openYoutubeVideo("2IP_h02G2x8");
                                break;
                        }
                    } catch (Exception e) {
                        logger.logError(tag, "onMenuItemClick", e);
                    }
                    // Returning false still lets the toolbar treat the click as unhandled, after
                    // the action above has run.
                    return false;
                }
            });
            syncLayout = findViewById(R.id.linearLayoutPantPrincipalDeportePasosLineChartSincronizando);
            statusText = findViewById(R.id.textViewPantPrincipalDeportePasosEstadoRegistros);
            maxStepsText = findViewById(R.id.textViewPantDeportePasos);
            goalPercentText = findViewById(R.id.textViewPantDeportePasosObjetivoPorcentaje);
            previousButton = findViewById(R.id.imageViewPantPrincipalDeportePasosPeriodoAnterior);
            nextButton = findViewById(R.id.imageViewPantPrincipalDeportePasosPeriodoProximo);
            periodText = findViewById(R.id.textViewPantPrincipalDeportePasosPeriodo);
            periodStepsText = findViewById(R.id.textViewPantPrincipalDeportePasosCantidadPasosPeriodo);
            periodDistanceText = findViewById(R.id.textViewPantPrincipalDeportePasosDistanciaPeriodo);
            goalOrAverageText = findViewById(R.id.textViewPantPrincipalDeportePasosPorcentajeObjetivoYPromedio);
            goalOrAverageLabel = findViewById(R.id.textViewPantPrincipalDeportePasosPorcentajeObjetivoYPromedioEtiqueta);
            goalOrAverageIcon = findViewById(R.id.imageViewPantPrincipalDeportePasosPorcentajeObjetivoYPromedio);
            // The distance label is chosen once here from option 1020, the same test refreshChart
            // uses to pick 1609 or 1000 as the divisor.
            if (preferences.getOption(1020).trim().equals("I")) {
                TextView textView = findViewById(R.id.textViewPantPrincipalDeportePasosDistanciaPeriodoEtiqueta);
                textView.setText(getString(R.string.txt_millas_abreviado));
            } else {
                TextView textView = findViewById(R.id.textViewPantPrincipalDeportePasosDistanciaPeriodoEtiqueta);
                textView.setText(getString(R.string.txt_kilometros_abreviado));
            }
            // Next starts disabled because the first period shown is today, which has not ended.
            nextButton.setEnabled(false);
            nextButton.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedioDeshabilitado));
        } catch (Exception e) {
            logger.logError(tag, "onCreate Inicial", e);
        }
        try {
            barChart = findViewById(R.id.barChartPantPrincipalDeportePasos);
            barChart.getDescription().setEnabled(false);
            barChart.getLegend().setEnabled(false);
            // Scaling is off so a tap maps to one whole bar; taps are handled in
            // onChartSingleTapped.
            barChart.setScaleEnabled(false);
            barChart.setNoDataText("");
            barChart.setOnChartGestureListener(new OnChartGestureListener() {
                @Override
                public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                }

                @Override
                public void onChartLongPressed(MotionEvent me) {
                }

                @Override
                public void onChartScale(MotionEvent me, float dX, float dY) {
                }

                @Override
                public void onChartTranslate(MotionEvent me1, float velocityX, float velocityY) {
                }

                @Override
                public void onChartFling(MotionEvent me, MotionEvent me2, float velocityX, float velocityY) {
                }

                @Override
                public void onChartSingleTapped(MotionEvent me) {
                    try {
                        // The touch x value is rounded to a bar index, multiplied by the bucket
                        // size and offset by the store's time base, giving the start of the tapped
                        // day in week or month view.
                        long touchedX = Math.round(barChart.getTransformer(YAxis.AxisDependency.LEFT).getValuesByTouchPoint(me.getX(), me.getY()).x) * bucketMillis;
                        touchedX += eventRepository.getTimeBase();
                        // A tap in week or month view on a day that starts before the end of today
                        // switches to day view; setPosition triggers onPositionChanged, which
                        // builds the day from selectedDate.
                        if ((periodSelector.getPosition() == 1 || periodSelector.getPosition() == 2) && touchedX < todayEnd) {
                            selectedDate = touchedX;
                            periodSelector.setPosition(0, true);
                        }
                    } catch (Exception e) {
                        logger.logError(tag, "onChartSingleTapped", e);
                    }
                }

                @Override
                public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                }

                @Override
                public void onChartDoubleTapped(MotionEvent me) {
                }
            });
            XAxis xAxis = barChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setGranularityEnabled(true);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Five labels is only the starting value; the formatter below changes the count on
            // every label it formats: 12 for day view, 7 for week view, 15 for month view.
            xAxis.setLabelCount(5);
            xAxis.setTextSize(10);
            xAxis.setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
            xAxis.setDrawAxisLine(true);
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    try {
                        // Same mapping as the tap handler: x times bucketMillis plus the time base
                        // gives the bucket's start time.
                        long timestamp = (long) (value * bucketMillis);
                        timestamp += eventRepository.getTimeBase();
                        switch (periodSelector.getPosition()) {
                            case 0:
                                xAxis.setLabelCount(12);
                                return hourFormat.format(new Date(timestamp));
                            case 1:
                                xAxis.setLabelCount(7);
                                return weekdayFormat.format(new Date(timestamp));
                            case 2:
                                xAxis.setLabelCount(15);
                                return dayFormat.format(new Date(timestamp));
                            default:
                                return "";
                        }
                    } catch (Exception e) {
                        // On failure the raw value is formatted as milliseconds with the hour
                        // pattern, so a label is still returned.
                        xAxis.setLabelCount(12);
                        logger.logError(tag, "getFormattedValue", e);
                        return hourFormat.format(new Date((long) value));
                    }
                }
            });
        } catch (Exception e) {
            logger.logError(tag, "onCreate Barchar", e);
        }
        try {
            periodSelector = findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePasosPeriodo);
            periodSelector.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
                @Override
                public void onPositionChanged(int position) {
                    try {
                        // Repeated callbacks for the current position are ignored, which also
                        // covers the initial position 0.
                        if (selectedPeriodIndex != position) {
                            selectedPeriodIndex = position;
                            LinearLayout layoutPeriodo;
                            switch (position) {
                                case 0:
                                    barWidth = 0.8f;
                                    barSpacing = 8;
                                    // Day view uses 48 buckets of 30 minutes starting at
                                    // selectedDate.
                                    bucketMillis = 1800000;
                                    periodStart = selectedDate;
                                    periodEnd = periodStart + 86400000L;
                                    layoutPeriodo = findViewById(R.id.linearLayoutPantPrincipalDeportePasosPeriodo);
                                    layoutPeriodo.setEnabled(true);
                                    break;
                                case 1:
                                    barWidth = 0.3f;
                                    barSpacing = 15;
                                    bucketMillis = 86400000;
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.setTime(new Date(selectedDate));
                                    // Moving to the locale's first day of the week and rebuilding
                                    // the Date at midnight gives the week that contains
                                    // selectedDate; adding one week gives the exclusive end.
                                    calendar1.set(Calendar.DAY_OF_WEEK, calendar1.getFirstDayOfWeek());
                                    Date date1 = new Date(calendar1.get(Calendar.YEAR) - 1900, calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DATE), 0, 0, 0);
                                    calendar1.add(Calendar.WEEK_OF_YEAR, 1);
                                    Date date2 = new Date(calendar1.get(Calendar.YEAR) - 1900, calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DATE), 0, 0, 0);
                                    periodStart = date1.getTime();
                                    periodEnd = date2.getTime();
                                    layoutPeriodo = findViewById(R.id.linearLayoutPantPrincipalDeportePasosPeriodo);
                                    layoutPeriodo.setEnabled(false);
                                    break;
                                case 2:
                                    barWidth = 0.7f;
                                    barSpacing = 10;
                                    bucketMillis = 86400000;
                                    Calendar calendar2 = Calendar.getInstance();
                                    calendar2.setTime(new Date(selectedDate));
                                    Date date3 = new Date(calendar2.get(Calendar.YEAR) - 1900, calendar2.get(Calendar.MONTH), 1, 0, 0, 0);
                                    // Month 11 plus 1 rolls over in the Date constructor, so
                                    // December ends on January 1 of the next year.
                                    Date date4 = new Date(calendar2.get(Calendar.YEAR) - 1900, calendar2.get(Calendar.MONTH) + 1, 1, 0, 0, 0);
                                    periodStart = date3.getTime();
                                    periodEnd = date4.getTime();
                                    layoutPeriodo = findViewById(R.id.linearLayoutPantPrincipalDeportePasosPeriodo);
                                    layoutPeriodo.setEnabled(false);
                                    break;
                            }
                            // Going below earliestDate while state 51 holds asks the service first
                            // and disables Previous; the chart is redrawn when reply 1162 or 1156
                            // arrives.
                            if (periodStart < earliestDate && lastConnectionState == 51) {
                                dataLoaded = false;
                                previousButton.setEnabled(false);
                                previousButton.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedioDeshabilitado));
                                requestSyncStatus(true);
                            } else {
                                refreshChart();
                            }
                        }
                    } catch (Exception e) {
                        logger.logError(tag, "onPositionChanged", e);
                    }
                }
            });
        } catch (Exception e) {
            logger.logError(tag, "onCreate Segment", e);
        }
        try {
            Calendar calendarParam = Calendar.getInstance();
            calendarParam.setTime(new Date());
            // Today's midnight comes from year, month and day; the day view, navigation limits and
            // initial sync bounds all start from it.
            Date date = new Date(calendarParam.get(Calendar.YEAR) - 1900, calendarParam.get(Calendar.MONTH), calendarParam.get(Calendar.DATE), 0, 0, 0);
            todayStart = date.getTime();
            todayEnd = date.getTime() + 86400000L;
            periodText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(todayStart));
            periodStart = todayStart;
            periodEnd = todayEnd;
            earliestDate = todayStart;
            latestDate = todayEnd;
            selectedDate = periodStart;
            bucketMillis = 1800000;
            // Option 1311 replaces the default goal only when it is non-empty and positive;
            // non-numeric text throws and the rest of this block is skipped.
            if (!preferences.getOption(1311).trim().equals("") && Integer.parseInt(preferences.getOption(1311)) > 0) {
                stepGoal = Integer.parseInt(preferences.getOption(1311));
            }
            TextView textView = findViewById(R.id.textViewPantDeportePasosObjetivo);
            textView.setText(getString(R.string.txt_objetivo) + ":" + String.format("%,d", stepGoal));
            dynamicArcView = findViewById(R.id.dynamicArcViewPantDeportePasos);
            // The grey series is a full ring from 0 to stepGoal; animateStepsArc later adds the
            // colored progress over it with the same width.
            dynamicArcView.deleteAll();
            dynamicArcView.configureAngles(360, 0);
            SeriesItem.Builder seriesItem1 = new SeriesItem.Builder(Color.parseColor("#FFB3B3B3"));
            seriesItem1.setRange(0f, stepGoal, stepGoal);
            seriesItem1.setLineWidth(appUtils.dpToPx(arcWidth));
            SeriesItem series1Item1 = seriesItem1.build();
            dynamicArcView.addSeries(series1Item1);
        } catch (Exception e) {
            logger.logError(tag, "onCreate Final", e);
        }
        try {
            loadBannerAd();
            Bundle extras = getIntent().getExtras();
            // If the intent has no extras, this throws and is logged after the ads have already
            // started loading; a true flag shows the reward alert with the number 48 in its text.
            boolean fueRecompensado = extras.getBoolean("mFueRecompensado");
            if (fueRecompensado) {
                appUtils.showAlert(getString(R.string.txt_opcion_recompensada_tiempo, String.valueOf(48)), false, StepsActivity.this);
            }
        } catch (Exception e) {
            logger.logError(tag, "onCreate onCargarAds", e);
        }
    }


    @Override
    public void onBackPressed() {
        try {
            // An interstitial that has finished loading is shown before the normal back handling
            // finishes the activity.
            if (interstitialLoaded) {
                interstitialAd.show();
            }
        } catch (Exception e) {
            logger.logError(tag, "onBackPressed", e);
        }
        super.onBackPressed();
    }

    /**
     * Click handler for views that point to it by id: the period title opens a date picker in day
     * view, and the arrows move the period back or forward by one unit of the current view.
     */
    public void onClick(View view) {
        try {
            Calendar calendar;
            Date date;
            switch (view.getId()) {
                case R.id.linearLayoutPantPrincipalDeportePasosPeriodo:
                    // Only day view opens the picker, matching the layout that onPositionChanged
                    // enables only for position 0.
                    if (periodSelector.getPosition() == 0) {
                        DatePickerFragment newFragment = new DatePickerFragment();
                        newFragment.show(getSupportFragmentManager(), "Selecciono Fecha");
                    }
                    break;
                case R.id.imageViewPantPrincipalDeportePasosPeriodoAnterior:
                    switch (periodSelector.getPosition()) {
                        case 0:
                            // Day and week steps are fixed 86,400,000 and 604,800,000 ms moves,
                            // and the end is always rebuilt from the new start.
                            periodStart = periodStart - 86400000L;
                            periodEnd = periodStart + 86400000L;
                            break;
                        case 1:
                            periodStart = periodStart - 604800000L;
                            periodEnd = periodStart + 604800000L;
                            break;
                        case 2:
                            // For a month the old start becomes the new end and the new start is
                            // the first of the previous month; January wraps to December through
                            // the Date constructor.
                            calendar = Calendar.getInstance();
                            calendar.setTime(new Date(periodStart));
                            date = new Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH) - 1, 1, 0, 0, 0);
                            periodEnd = periodStart;
                            periodStart = date.getTime();
                            break;
                    }
                    // Only backward moves can pass earliestDate, so only they may need a sync
                    // check before drawing.
                    if (periodStart < earliestDate && lastConnectionState == 51) {
                        dataLoaded = false;
                        previousButton.setEnabled(false);
                        previousButton.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedioDeshabilitado));
                        requestSyncStatus(true);
                    } else {
                        refreshChart();
                    }
                    break;
                case R.id.imageViewPantPrincipalDeportePasosPeriodoProximo:
                    switch (periodSelector.getPosition()) {
                        case 0:
                            periodStart = periodStart + 86400000L;
                            periodEnd = periodStart + 86400000l;
                            break;
                        case 1:
                            periodStart = periodStart + 604800000L;
                            periodEnd = periodStart + 604800000L;
                            break;
                        // The old end becomes the new start and the new end is the first of the
                        // month after it.
                        case 2:
                            calendar = Calendar.getInstance();
                            calendar.setTime(new Date(periodEnd));
                            date = new Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH) + 1, 1, 0, 0, 0);
                            periodStart = periodEnd;
                            periodEnd = date.getTime();
                            break;
                    }
                    // Forward moves never ask the service; refreshChart disables Next once the new
                    // period ends after now.
                    refreshChart();
                    break;
            }
        } catch (Exception e) {
            logger.logError(tag, "onClick", e);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            Calendar calendar = Calendar.getInstance();
            // Hour, minute, second and millisecond are zeroed on the picked day, and the period is the
            // next 24 h.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            periodStart = calendar.getTime().getTime();
            periodEnd = periodStart + 86400000L;
            // A picked day older than earliestDate while state 51 holds waits for a sync check;
            // otherwise the local data is drawn at once.
            if (periodStart < earliestDate && lastConnectionState == 51) {
                dataLoaded = false;
                previousButton.setEnabled(false);
                previousButton.setColorFilter(getResources().getColor(R.color.colorContrasteAlFondoMedioDeshabilitado));
                requestSyncStatus(true);
            } else {
                refreshChart();
            }
        } catch (Exception e) {
            logger.logError(tag, "onPositiveButtonClick MaterialDatePicker", e);
        }
    }

    /**
     * The dialog opens on today and reports the picked day to the hosting StepsActivity through
     * onDateSet.
     */
    public static class DatePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // Days after today cannot be picked, which matches Next being disabled for unfinished
            // periods.
            dialog.getDatePicker().setMaxDate(new Date().getTime());
            return dialog;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // On pause the service gets message 5007 before unbinding, and firstConnectionCheck is
            // reset so the next connection sends the check again.
            if (serviceBound) {
                firstConnectionCheck = true;
                try {
                    if (serviceMessenger != null) {
                        Message m = Message.obtain(null, 5007, 0, 0);
                        serviceMessenger.send(m);
                    }
                } catch (Exception e) {

                }
                // Unbinding happens only when bound, and serviceBound is cleared so onResume can
                // bind again.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
            logger.logError(tag, "onPause", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            synchronized (this) {
                // The options store is closed and reopened on every resume, so values changed on
                // the options screen, such as the goal, 1350 and 1351, are read fresh.
                preferences.closeDatabase();
                preferences = new OpcionesStore(getApplicationContext());
                if (!preferences.getOption(1311).trim().equals("") && Integer.parseInt(preferences.getOption(1311)) > 0) {
                    stepGoal = Integer.parseInt(preferences.getOption(1311));
                }
                ((TextView) findViewById(R.id.textViewPantDeportePasosObjetivo)).setText(getString(R.string.txt_objetivo) + ":" + String.format("%,d", stepGoal));
                // Before the first draw there is nothing to compare; afterward a redraw happens
                // only if the goal or, in week or month view, option 1350 or 1351 differs from
                // what was drawn.
                if (dataLoaded) {
                    boolean needsRefresh = false;
                    if ((periodSelector.getPosition() == 1 || periodSelector.getPosition() == 2) && (Boolean.parseBoolean(preferences.getOption(1350)) != usingColoredBars || Boolean.parseBoolean(preferences.getOption(1351)) != showAverage)) {
                        needsRefresh = true;
                    }
                    if (stepGoal != lastGoal) needsRefresh = true;
                    if (needsRefresh) {
                        refreshChart();
                    }
                }
                // Option 1310 "true" binds the service, whose connection callback starts the reply
                // flow; otherwise step recording is reported as disabled and nothing is bound.
                if (Boolean.parseBoolean(preferences.getOption(1310))) {
                    statusText.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                    Intent intent = new Intent(StepsActivity.this, WDS.class);
                    // bindService's return value becomes serviceBound at once, before
                    // onServiceConnected runs.
                    serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    statusText.setText(getString(R.string.txt_registro_pasos_deshabilitados));
                    statusText.setTextColor(getResources().getColor(R.color.colorRecuadroRojo));
                    appUtils.showAlert(getString(R.string.txt_registro_pasos_deshabilitados), false, StepsActivity.this);
                }
            }
        } catch (Exception e) {
            logger.logError(tag, "onResume", e);
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed before super.onDestroy and the field cleared so the view is not
        // used again.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
        try {
            synchronized (this) {
                // With option 1750 on, sport events older than option 1755 allows are purged before
                // the stores are closed.
                if (Boolean.parseBoolean(preferences.getOption(1750))) {
                    AllSportEventsProperties info;
                    info = new AllSportEventsProperties(getApplicationContext());
                    eventRepository.cleanOldEvents(1755, info.getWhereClause());
                }
                // The event store and the options store are closed last, after the optional purge
                // has used them.
                eventRepository.close();
                preferences.closeDatabase();
            }
        } catch (Exception e) {
            logger.logError(tag, "onDestoy mRegistrosDeEventos", e);
        }
    }
}
