/*
 * Exercises the steps, heart-rate history and live heart-rate screens on top of SportTestBase.
 * Tests store event records with store(), launch a screen, feed it replies through wds or a
 * connected watch, and check labels, chart markers, watch commands and saved options. The helpers
 * turn chart values into touch points, draw views into bitmaps so chart markers fill in, and
 * advance the main looper by a set time. Records are placed relative to todayStart() or the
 * current time, so the expected totals, averages and durations follow from fixed hour offsets.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.Host.idle;
import static com.ralveren.watchdroidphone.WatchHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;

/** Steps (WDPPDPa), heart-rate history (WDPPDPu) and live heart rate (WDPPDPuA): charts drawn from stored events. */
@RunWith(RobolectricTestRunner.class)
public class SportChartsTest extends SportTestBase {
    /**
     * Also the one-hour length that the timed live measurement sends, 3600000 ms.
     */
    private static final long HOUR = 3600000L;

    static long todayStart() {
        // Midnight at the start of today in the default time zone, found by zeroing every field
        // below the day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Bundle number(String key, int value) {
        Bundle b = new Bundle();
        b.putInt(key, value);
        return b;
    }

    static void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger tap where the chart draws the value (x, y). */
    static void tapChart(BarLineChartBase<?> chart, float x, float y) {
        // Converts the chart value into screen pixels with the left axis transformer, so the tap
        // lands where that value is drawn, whatever the chart's size and scaling.
        MPPointD px = chart.getTransformer(YAxis.AxisDependency.LEFT).getPixelForValues(x, y);
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) px.x, (float) px.y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) px.x, (float) px.y, 0));
        // The down and up events share one point and arrive 50 ms apart, so the chart treats them
        // as a tap; idling then runs any screen change the tap posted.
        idle();
    }

    static void draw(View view) {
        // Bitmap.createBitmap throws for a zero width or height, so an unmeasured view still gets
        // a 1×1 canvas; drawing the chart also fills in its marker's labels.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Today gets a type 600 record of 100 at 08:00 and type 610 records of 600 at 08:10 and 1100
     * at 10:00. Option 1310 is set to "true" before launch so the screen contacts wds.
     */
    private WDPPDPa stepsWithTodaysCounter() throws Exception {
        long today = todayStart();
        store(today + 8 * HOUR, 600, 100, "");
        store(today + 8 * HOUR + 600000, 610, 600, "");
        store(today + 10 * HOUR, 610, 1100, "");
        options.saveOption(1310, "true");
        Bundle extras = new Bundle();
        extras.putBoolean("mFueRecompensado", false);
        WDPPDPa steps = launch(WDPPDPa.class, extras).get();
        wds.connected(51);
        // After connecting, the screen is answered with a current counter of 1300 and with zero
        // unsynced events, so it charts the stored records without waiting.
        wds.reply(610, number("mValorSensorPulso", 1300));
        wds.reply(1162, number("mCantindadEventosSinSincronizarRangoFecha", 0));
        return steps;
    }

    @Test
    public void stepsDayChartTotalsDistanceGoalAndTheArcWithTheLiveCount() throws Exception {
        WDPPDPa steps = stepsWithTodaysCounter();
        // The first message sent is 5006. The last watch command is "1150:1161:" (10 characters)
        // followed by a Base64 condition, which substring(10) isolates for decoding.
        assertEquals(5006, (int) wds.whats().get(0));
        assertTrue(watchCommands().contains("1500:1521"));
        String query = watchCommands().get(watchCommands().size() - 1);
        assertTrue(query.startsWith("1150:1161:"));
        assertTrue(new String(Base64.decode(query.substring(10), Base64.DEFAULT)).endsWith("AND tipo_evento IN (0, 600, 610)"));
        // The test expects 1000 steps for the day. With the default goal of 10,000, that is the 10
        // % below. Expected strings are formatted in the default locale so the grouping and
        // decimal separators match the screen.
        assertEquals(String.format("%,d", 1000), text(steps, R.id.textViewPantPrincipalDeportePasosCantidadPasosPeriodo));
        assertEquals(String.format("%(,.2f", 0.63), text(steps, R.id.textViewPantPrincipalDeportePasosDistanciaPeriodo));
        assertEquals("10 %", text(steps, R.id.textViewPantPrincipalDeportePasosPorcentajeObjetivoYPromedio));
        // After two seconds the live counter label shows 1200 and 12 % of the goal.
        waitFor(2000);
        assertEquals(String.format("%,d", 1200), text(steps, R.id.textViewPantDeportePasos));
        assertEquals(" 12 %", text(steps, R.id.textViewPantDeportePasosObjetivoPorcentaje));

        BarLineChartBase<?> chart = steps.findViewById(R.id.barChartPantPrincipalDeportePasos);
        // Bars are half-hour slots, so x = 20 is 20 × 30 min = 10:00. The tapped bar holds 500,
        // the rise from 600 at 08:10 to 1100 at 10:00.
        tapChart(chart, 20, 500);
        draw(chart);
        assertEquals("10:00 - 10:30", text(((com.github.mikephil.charting.components.MarkerView) chart.getMarker()), R.id.textViewEtiqutaGraficoHora));
        assertEquals(String.format("%,d", 500), text(((com.github.mikephil.charting.components.MarkerView) chart.getMarker()), R.id.textViewEtiqutaGraficoValor));
    }

    @Test
    public void stepsADayBeforeTheSyncedRangeIsChartedOnceTheWatchHasNothingToSyncForIt() throws Exception {
        // Fifteen 24-hour steps back from midnight today.
        long day15 = todayStart() - 15 * 24 * HOUR;
        store(day15 + 8 * HOUR, 600, 100, "");
        store(day15 + 10 * HOUR, 610, 1100, "");
        WDPPDPa steps = stepsWithTodaysCounter();
        // Fifteen clicks on the previous-period arrow land on that day, whose records give 1000
        // steps.
        for (int day = 1; day <= 15; day++) {
            click(steps, R.id.imageViewPantPrincipalDeportePasosPeriodoAnterior);
        }
        assertEquals(String.format("%,d", 1000), text(steps, R.id.textViewPantPrincipalDeportePasosCantidadPasosPeriodo));
        // The 16th day back lies before the range the watch was asked about.
        click(steps, R.id.imageViewPantPrincipalDeportePasosPeriodoAnterior);
        // The screen waits for a new unsynced-count reply; with 0 it charts the empty day as 0
        // steps.
        wds.reply(1162, number("mCantindadEventosSinSincronizarRangoFecha", 0));
        idle();
        assertEquals("0", text(steps, R.id.textViewPantPrincipalDeportePasosCantidadPasosPeriodo));
    }

    @Test
    public void stepsGoalLabelFollowsTheGoalChangedOnTheOptionsScreen() {
        Bundle extras = new Bundle();
        extras.putBoolean("mFueRecompensado", false);
        org.robolectric.android.controller.ActivityController<WDPPDPa> steps = launch(WDPPDPa.class, extras);
        // The default goal is 10,000; one tap on the options screen's more-steps button raises it
        // by 500.
        assertEquals(app.getString(R.string.txt_objetivo) + ":" + String.format("%,d", 10000), text(steps.get(), R.id.textViewPantDeportePasosObjetivo));
        // Stopping and then restarting the steps screen makes it pick up the goal saved meanwhile
        // by WDPPDPaO.
        steps.pause().stop();
        click(start(WDPPDPaO.class), R.id.imageViewPantPrincipalDeportePasosOpcionesMasPasos);
        steps.restart().start().resume();
        assertEquals(app.getString(R.string.txt_objetivo) + ":" + String.format("%,d", 10500), text(steps.get(), R.id.textViewPantDeportePasosObjetivo));
    }

    @Test
    public void stepsWeekViewAveragesPerDayAndATappedPastDayOpensInDayView() throws Exception {
        WDPPDPa steps = stepsWithTodaysCounter();
        SegmentedButtonGroup period = steps.findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePasosPeriodo);
        // Child 1 of the period group is the week view, where the big figure becomes the daily
        // average: 1000 steps over the one day with records.
        period.getChildAt(1).performClick();
        idle();
        assertEquals(app.getString(R.string.txt_pasos_promedio), text(steps, R.id.textViewPantPrincipalDeportePasosPorcentajeObjetivoYPromedioEtiqueta));
        assertEquals(String.format("%,d", 1000), text(steps, R.id.textViewPantPrincipalDeportePasosCantidadPasosPeriodo));
        BarLineChartBase<?> chart = steps.findViewById(R.id.barChartPantPrincipalDeportePasos);
        Calendar weekStart = Calendar.getInstance();
        weekStart.setTimeInMillis(todayStart());
        weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        // Adding an hour before the integer division keeps a 23-hour daylight-saving day from
        // rounding down. For example, today two days after the week start with 47 hours between
        // them gives (47 + 1) / 24 = 2.
        int todayIndex = (int) ((todayStart() - weekStart.getTimeInMillis() + HOUR) / 86400000L);
        // Tapping today's bar switches to day view (position 0) on today's date.
        tapChart(chart, todayIndex, 0);
        assertEquals(0, period.getPosition());
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(todayStart()), text(steps, R.id.textViewPantPrincipalDeportePasosPeriodo));
    }

    @Test
    public void stepsPendingRecordsAreSyncedAndMenuSyncAsksWdsToo() throws Exception {
        options.saveOption(1310, "true");
        Bundle extras = new Bundle();
        extras.putBoolean("mFueRecompensado", false);
        WDPPDPa steps = launch(WDPPDPa.class, extras).get();
        wds.connected(51);
        wds.reply(610, number("mValorSensorPulso", 0));
        // Seven unsynced events make the status line show the pending-records message with "7".
        wds.reply(1162, number("mCantindadEventosSinSincronizarRangoFecha", 7));
        assertEquals(app.getString(R.string.txt_hay_registros_a_sincronizar, "7"), text(steps, R.id.textViewPantPrincipalDeportePasosEstadoRegistros));
        // The 1151 message carries the sync condition as Base64 under mCondicionBase64.
        String condition = new String(Base64.decode(wds.last(1151).getData().getString("mCondicionBase64"), Base64.DEFAULT));
        assertTrue(condition.startsWith(" AND (fecha_hora BETWEEN "));
        Bundle progress = new Bundle();
        progress.putLong("mCantindadInicialEventosSinSincronizar", 4);
        progress.putLong("mCantidadFaltaSincronizar", 1);
        // With 4 at the start and 1 still missing, the status shows 25 %. Reply 1156 then marks
        // the data as synced.
        wds.reply(1152, progress);
        assertEquals(app.getString(R.string.txt_sincronizando_porcentaje, "25") + " %", text(steps, R.id.textViewPantPrincipalDeportePasosEstadoRegistros));
        wds.reply(1156, new Bundle());
        assertEquals(app.getString(R.string.txt_datos_sincronizados), text(steps, R.id.textViewPantPrincipalDeportePasosEstadoRegistros));
    }

    @Test
    public void stepsWithRecordingOffSaysSoAndAFailedSensorCheckTurnsItOff() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("mFueRecompensado", false);
        WDPPDPa steps = launch(WDPPDPa.class, extras).get();
        // Without option 1310 the screen sends nothing to wds and shows the recording-disabled
        // message.
        assertTrue(wds.got.isEmpty());
        assertEquals(app.getString(R.string.txt_registro_pasos_deshabilitados), text(steps, R.id.textViewPantPrincipalDeportePasosEstadoRegistros));

        options.saveOption(1310, "true");
        steps = launch(WDPPDPa.class, extras).get();
        Bundle failed = new Bundle();
        failed.putBoolean("mResultadoSensorPasos", false);
        // A 1520 reply reporting no valid step sensor saves option 1310 as "false" and raises an
        // alert.
        wds.reply(1520, failed);
        assertEquals("false", new OpcionesStore(app).getOption(1310));
        assertEquals(app.getString(R.string.txt_sin_sensor_pasos_valido), SportOptionsTest.alertMessage());
    }

    private WDPPDPu pulseHistory() {
        // Three type 500 readings (60, 80 and 70, one hour apart) give a last value of 70, a
        // maximum of 80, a minimum of 60 and an average of (60 + 80 + 70) / 3 = 70.
        long now = System.currentTimeMillis();
        store(now - 3 * HOUR, 500, 60, "");
        store(now - 2 * HOUR, 500, 80, "");
        store(now - HOUR, 500, 70, "");
        // A session tagged "777": start 505, readings 510 of 90 and 100, end 515 after 125000 ms.
        // The list shows it as 02:05 long with the value 95, the mean of 90 and 100, and charts
        // its 2 readings when tapped.
        long session = now - 5 * HOUR;
        store(session, 505, 0, "777");
        store(session + 30000, 510, 90, "777");
        store(session + 60000, 510, 100, "777");
        store(session + 125000, 515, 0, "777");
        Bundle extras = new Bundle();
        extras.putBoolean("mFueRecompensado", false);
        pulseScreen = launch(WDPPDPu.class, extras);
        return pulseScreen.get();
    }

    /**
     * Kept so a test can run the screen's destroy step and check what is purged on leaving.
     */
    private org.robolectric.android.controller.ActivityController<WDPPDPu> pulseScreen;

    @Test
    public void pulseHistoryChartsAutomaticReadingsThenListsAManualSessionAndChartsItWhenTapped() throws Exception {
        WDPPDPu pulse = pulseHistory();
        // The first message sent is 5000, and the last watch query's decoded condition starts with
        // a fecha_hora range.
        assertEquals(5000, (int) wds.whats().get(0));
        assertEquals("70", text(pulse, R.id.textViewPantPrincipalDeportePulsoUltimoPulso));
        String ppm = " " + app.getString(R.string.txt_ppm);
        assertEquals(app.getString(R.string.txt_maxima, "80") + ppm, text(pulse, R.id.textViewPantPrincipalDeportePulsoMaximo));
        assertEquals(app.getString(R.string.txt_promedio, "70") + ppm, text(pulse, R.id.textViewPantPrincipalDeportePulsoPromedio));
        assertEquals(app.getString(R.string.txt_minima, "60") + ppm, text(pulse, R.id.textViewPantPrincipalDeportePulsoMinimo));
        String query = watchCommands().get(watchCommands().size() - 1);
        assertTrue(new String(Base64.decode(query.substring(10), Base64.DEFAULT)).startsWith(" AND (fecha_hora BETWEEN "));

        ((SegmentedButtonGroup) pulse.findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePulsoTipoDatos)).getChildAt(1).performClick();
        idle();
        androidx.recyclerview.widget.RecyclerView list = pulse.findViewById(R.id.recyclerViewPantPrincipalDeportePulso);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        String start = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(new java.util.Date(System.currentTimeMillis() - 5 * HOUR));
        assertEquals(start + " (" + app.getString(R.string.txt_duracion) + " 02:05)", text(row, R.id.textViewPantPrincipalDeportePulsoEventoItemFecha));
        assertEquals("95", text(row, R.id.textViewPantPrincipalDeportePulsoEventoItemValor));
        row.performClick();
        idle();
        assertEquals(app.getString(R.string.txt_registros_cant, "2"), text(pulse, R.id.textViewPantPrincipalDeportePulsoEventoGraficados));
    }

    @Test
    public void pulseHistoryPeriodChoiceLineStyleMenuSyncAndThePurgeOnLeaving() throws Exception {
        // A reading 20 days old with the value 55, which options 1750 and 1755 lead the screen to
        // delete when it is destroyed.
        long old = System.currentTimeMillis() - 20 * 86400000L;
        store(old, 500, 55, "");
        options.saveOption(1750, "true");
        options.saveOption(1755, "0");
        WDPPDPu pulse = pulseHistory();
        assertEquals(app.getString(R.string.txt_periodo_ultimas_6_hora), text(pulse, R.id.textViewPantPrincipalDeportePulsoPeriodo));
        click(pulse, R.id.linearLayoutPantPrincipalDeportePulsoPeriodo);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Item 8 of the period dialog is "last 30 days", and its index is saved as
        // PERIODO_SELECCIONADO_PULSO.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(8), 8, 8);
        idle();
        assertEquals(app.getString(R.string.txt_periodo_ultimos_30_dias), text(pulse, R.id.textViewPantPrincipalDeportePulsoPeriodo));
        assertEquals(8, app.getSharedPreferences(app.getPackageName(), 0).getInt("PERIODO_SELECCIONADO_PULSO", 0));

        ((SegmentedButtonGroup) pulse.findViewById(R.id.segmentedButtonGroupPantPrincipalDeportePulsoTipoGrafico)).getChildAt(1).performClick();
        idle();
        assertTrue(!app.getSharedPreferences(app.getPackageName(), 0).getBoolean("TIPO_GRAFICO_ES_LINEAL_PULSO", true));

        wds.connected(51);
        ((androidx.appcompat.widget.Toolbar) pulse.findViewById(R.id.toolbarPantPrincipalDeportePulso)).getMenu().performIdentifierAction(R.id.menu_pulso_sincronizar, 0);
        idle();
        String condition = new String(Base64.decode(wds.last(1151).getData().getString("mCondicionBase64"), Base64.DEFAULT));
        assertTrue(condition.startsWith(" AND (fecha_hora BETWEEN "));

        // Destroying the screen removes only the 55 reading; the three recent type 500 readings
        // remain. The session's 510 readings do not match the count's condition.
        pulseScreen.pause().stop().destroy();
        assertEquals(0, new EventRecordStore(app).countBatteryEvents("tipo_evento = 500 AND valor = 55"));
        assertEquals(3, new EventRecordStore(app).countBatteryEvents("tipo_evento = 500"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void stepBarsAreDrawnWithRoundedTopsAndFlatBases() {
        WDPPDPaO options = start(WDPPDPaO.class);
        com.github.mikephil.charting.charts.BarChart chart = options.findViewById(R.id.barChartPantPrincipalDeportePasosOpciones);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        float top = chart.getBarData().getDataSetByIndex(0).getEntryForIndex(3).getY();
        // The point 0.35 left of bar 3's centre is taken as that bar's left edge, sampled at its
        // top and at the zero line.
        MPPointD topLeft = chart.getTransformer(YAxis.AxisDependency.LEFT).getPixelForValues(3 - 0.35f, top);
        MPPointD bottomLeft = chart.getTransformer(YAxis.AxisDependency.LEFT).getPixelForValues(3 - 0.35f, 0);
        int barColour = app.getResources().getColor(R.color.colorBarraPasosDiario);
        // Just inside the top-left corner the pixel is mostly transparent, so the top is rounded.
        assertTrue(android.graphics.Color.alpha(bitmap.getPixel((int) topLeft.x + 1, (int) topLeft.y + 1)) < 64);
        MPPointD middle = chart.getTransformer(YAxis.AxisDependency.LEFT).getPixelForValues(3, top);
        // The bar colour 12 px below the top centre and 2 px above the bottom-left corner shows a
        // solid body and a square base.
        assertEquals(barColour, bitmap.getPixel((int) middle.x, (int) middle.y + 12));
        assertEquals(barColour, bitmap.getPixel((int) bottomLeft.x + 1, (int) bottomLeft.y - 2));
    }

    private static Bundle sample(int value) {
        return number("mValorSensorPulso", value);
    }

    @Test
    public void liveHeartRateStartsAnOpenMeasurementChartsTheSamplesAndStops() throws Exception {
        watch.WatchStandIn watch = watchConnected();
        // The connected watch answers heart-rate samples with 66.
        watch.pulse = 66;
        WDPPDPuA live = start(WDPPDPuA.class);
        click(live, R.id.floatingActionButtonPantPrincipalDeportePulsoActual);
        click(live, R.id.linearLayoutPantPulsoActualAccion1);
        // Waits until ten samples are charted. The command "1500:1540:0:10" started an open
        // measurement; the maximum and the average both equal the one repeated value, 66.
        until(() -> app.getString(R.string.txt_registros_cant, "10").equals(text(live, R.id.textViewPantPrincipalDeportePulsoActualEventoGraficados)));
        assertEquals("1500:1540:0:10", watch.received("1500:1540").get(0));
        assertEquals("66", text(live, R.id.textViewPantPrincipalDeportePulsoUltimoPulsoActual));
        String ppm = " " + app.getString(R.string.txt_ppm);
        assertEquals(app.getString(R.string.txt_maxima, "66") + ppm, text(live, R.id.textViewPantPrincipalDeportePulsoActualMaximo));
        assertEquals(app.getString(R.string.txt_promedio, "66") + ppm, text(live, R.id.textViewPantPrincipalDeportePulsoActualPromedio));

        // A second measurement shows its own highest and lowest readings.
        android.widget.ImageView button = live.findViewById(R.id.floatingActionButtonPantPrincipalDeportePulsoActual);
        // A new measurement starts only after the button's icon returns to icono_mas_acciones.
        until(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.icono_mas_acciones);
        watch.pulse = 60;
        click(live, R.id.floatingActionButtonPantPrincipalDeportePulsoActual);
        click(live, R.id.linearLayoutPantPulsoActualAccion1);
        until(() -> "60".equals(text(live, R.id.textViewPantPrincipalDeportePulsoUltimoPulsoActual)));
        // Starting again at 60 resets the statistics: both maximum and minimum show 60, not 66.
        assertEquals(app.getString(R.string.txt_maxima, "60") + ppm, text(live, R.id.textViewPantPrincipalDeportePulsoActualMaximo));
        assertEquals(app.getString(R.string.txt_minima, "60") + ppm, text(live, R.id.textViewPantPrincipalDeportePulsoActualMinimo));
    }

    @Test
    public void liveHeartRateStopsARunningMeasurementOnlyAfterConfirming() throws Exception {
        WDPPDPuA live = start(WDPPDPuA.class);
        wds.connected(51);
        click(live, R.id.floatingActionButtonPantPrincipalDeportePulsoActual);
        click(live, R.id.linearLayoutPantPulsoActualAccion1);
        // Once a sample has arrived, pressing the button during a measurement asks for
        // confirmation. Confirming sends "1500:1545".
        wds.reply(1542, sample(75));
        click(live, R.id.floatingActionButtonPantPrincipalDeportePulsoActual);
        assertEquals(app.getString(R.string.txt_esta_seguro_quiere_detener_medicion), SportOptionsTest.alertMessage());
        SportOptionsTest.confirm();
        assertEquals("1500:1545", watchCommands().get(watchCommands().size() - 1));
    }

    @Test
    public void liveHeartRateTimedMeasurementsArePremiumOrRewardedAndLongOnesPremiumOnly() throws Exception {
        WDPPDPuA live = start(WDPPDPuA.class);
        wds.connected(51);
        // Without a purchase, action 4 opens WDPPr with parametro_1 set. Action 2, once confirmed,
        // shows the txt_admob_error_carga_aviso message and sends the watch nothing.
        click(live, R.id.linearLayoutPantPulsoActualAccion4);
        android.content.Intent premium = nextStarted();
        assertEquals(WDPPr.class.getName(), premium.getComponent().getClassName());
        assertTrue(premium.getBooleanExtra("parametro_1", false));
        click(live, R.id.linearLayoutPantPulsoActualAccion2);
        SportOptionsTest.confirm();
        assertEquals(app.getString(R.string.txt_admob_error_carga_aviso), SportOptionsTest.alertMessage());
        assertTrue(watchCommands().isEmpty());

        // After the premium purchase, action 5 starts a timed measurement of one hour, 3600000 ms,
        // with 0 as the last field.
        com.android.billingclient.api.BillingClient.testOwnPurchase("watch_droid_premium", com.android.billingclient.api.Purchase.PurchaseState.PURCHASED, true);
        live = start(WDPPDPuA.class);
        wds.connected(51);
        click(live, R.id.linearLayoutPantPulsoActualAccion5);
        assertEquals("1500:1540:3600000:0", watchCommands().get(watchCommands().size() - 1));
    }

    static String text(View v, int id) {
        // Same lookup as text(Activity, int), for rows and marker views that are not activities.
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
