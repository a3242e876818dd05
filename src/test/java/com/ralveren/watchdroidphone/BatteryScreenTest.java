package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.MPPointD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** WDPPB: the watch's battery, its level chart with event marks, the event list, sync and the purge on exit. */
@RunWith(RobolectricTestRunner.class)
public class BatteryScreenTest {
    private static final String WATCH = "AA:BB:CC:DD:EE:FF";
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    private FakeWds wds;
    private int ids;

    @Before
    public void pairedWatchWithRecords() {
        OpcionesStore options = new OpcionesStore(app);
        options.saveOption(11, Base64.encodeToString(WATCH.getBytes(), Base64.DEFAULT));
        options.saveOption(10, Base64.encodeToString("Reloj".getBytes(), Base64.DEFAULT));
        record(5, now - 3 * HOUR, 80);
        record(5, now - HOUR, 60);
        record(150, now - 2 * HOUR, 0);
        record(150, now - 90 * 60_000L, 0);
        record(700, now - 30 * 60_000L, 0);
        wds = FakeWds.bind(app);
    }

    private void record(int type, long when, int value) {
        new EventRecordStore(app).registerEvent(++ids, WATCH, when, type, value, "");
    }

    private ActivityController<WDPPB> start() {
        ActivityController<WDPPB> c = Robolectric.buildActivity(WDPPB.class, new Intent(app, WDPPB.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View row(WDPPB screen, int type) {
        RecyclerView list = screen.findViewById(R.id.recyclerViewPantPrincipalBateriaEventos);
        return list.findViewHolderForAdapterPosition(new EventSettings(screen).getEventTypes().indexOf(type)).itemView;
    }

    private static void menu(WDPPB screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbarPantPrincipalBateria)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static int sets(WDPPB screen) {
        return ((LineChart) screen.findViewById(R.id.lineChartPantPrincipalBateria)).getData().getDataSetCount();
    }

    @Test
    public void batteryStatusChartEventListColoursSyncAndPurgeOnExit() throws Exception {
        new OpcionesStore(app).saveOption(1565, "true");
        new OpcionesStore(app).saveOption(1570, "0");
        record(150, now - 6 * DAY, 0);
        ActivityController<WDPPB> c = start();
        WDPPB screen = c.get();
        View root = screen.getWindow().getDecorView();
        assertEquals(193, wds.received.get(0).what);

        wds.reply(2, "mUltimoEstadoConexion", 51, "mBateriaEscalaSmartwatch", 100, "mBateriaNivelSmartwatch", 75,
                "mBateriaEstadoEnchufadoSmartwatch", 12, "mTiempoPromedioCargaPorcentualHistorico", 60_000f,
                "mBateriaTecnologiaSmartwatch", "Li-ion", "mBateriaEstadoSmartwatch", android.os.BatteryManager.BATTERY_HEALTH_GOOD,
                "mBateriaTemperaturaSmartwatch", 305, "mBateriaVoltajeSmartwatch", 4100);
        assertEquals("75%", text(root, R.id.textViewPantPrincipalBateriaPorcentaje));
        assertEquals("Carga completa en 0 h 25 min", text(root, R.id.textViewPantPrincipalBateriaTiempoCargaDescarga));
        assertEquals("Cargando mediante puerto USB", text(root, R.id.textViewPantPrincipalBateriaDatoEstadoEnchufado));
        assertEquals("Li-ion - Estado Bueno", text(root, R.id.textViewPantPrincipalBateriaDatoTecnologia));
        assertEquals("30.5ºC / 86.90ºF", text(root, R.id.textViewPantPrincipalBateriaDatoTemperatura));
        assertEquals("4100 mV", text(root, R.id.textViewPantPrincipalBateriaDatoVoltaje));

        // Last 6 hours: the battery line, the two range marks and one mark per event.
        assertEquals(2, ((LineChart) screen.findViewById(R.id.lineChartPantPrincipalBateria)).getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(6, sets(screen));
        assertEquals("Conexión - 2", text(row(screen, 150), R.id.textViewPantPrincipalBateriaEventoItemDescripcion));
        row(screen, 150).performClick();
        idle();
        assertFalse(((CheckBox) row(screen, 150).findViewById(R.id.checkboxPantPrincipalBateriaEventoItemSeleccionado)).isChecked());
        assertEquals(4, sets(screen));
        menu(screen, R.id.menu_bateria_no_seleccionar_ningun_evento);
        assertEquals(3, sets(screen));
        menu(screen, R.id.menu_bateria_seleccionar_todos_eventos);
        assertEquals(6, sets(screen));

        // The colour cell opens the picker; the colour chosen is the event's from then on.
        row(screen, 700).findViewById(R.id.viewPantPrincipalBateriaEventoItemColor).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup grid = (ViewGroup) shadowOf(picker).getView();
        ((ViewGroup) grid.getChildAt(0)).getChildAt(2).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int chosen = Color.parseColor(new EventSettings(app).getPaletaDeColores().get(2));
        assertEquals(chosen, ((ColorDrawable) row(screen, 700).findViewById(R.id.viewPantPrincipalBateriaEventoItemColor).getBackground()).getColor());

        // The automatic sync (option 1550) went out with the status; its progress shows, then its end.
        String condition = new String(Base64.decode(wds.last(1151).getData().getString("mCondicionBase64"), Base64.DEFAULT));
        assertTrue(condition.startsWith(" AND (fecha_hora BETWEEN "));
        wds.reply(1152, "mCantindadInicialEventosSinSincronizar", 120L, "mCantidadFaltaSincronizar", 30L);
        assertEquals("Sincronizando… falta 25 %", text(root, R.id.textViewPantPrincipalBateriaEstadoRegistros));
        wds.reply(1156);
        assertEquals("Datos sincronizados", text(root, R.id.textViewPantPrincipalBateriaEstadoRegistros));

        c.pause().stop().destroy();
        idle();
        assertEquals(194, wds.received.get(wds.received.size() - 1).what);
        assertEquals(chosen, (int) new EventSettings(app).getColor(700));
        assertEquals(5, new EventRecordStore(app).countBatteryEvents("dispositivo = '" + WATCH + "'"));
    }

    private static void tap(LineChart chart, Entry entry) {
        MPPointD px = chart.getTransformer(YAxis.AxisDependency.LEFT).getPixelForValues(entry.getX(), entry.getY());
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) px.x, (float) px.y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) px.x, (float) px.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static String broadcastSent(Application app) {
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getStringExtra("mMensaje");
    }

    @Test
    public void tappingAPointShowsItsLevelOrEventInTheDetailPanel() throws Exception {
        WDPPB screen = start().get();
        LineChart chart = screen.findViewById(R.id.lineChartPantPrincipalBateria);
        tap(chart, chart.getData().getDataSetByIndex(0).getEntryForIndex(1));
        assertEquals("60%", text(screen.getWindow().getDecorView(), R.id.imageViewPantPrincipalBateriaEventoSeleccionadoTexto));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutPantPrincipalBateriaEventoSeleccionado).getVisibility());
        // The last set is the screen-on mark (700): its description is shown.
        tap(chart, chart.getData().getDataSetByIndex(5).getEntryForIndex(0));
        assertEquals(new EventSettings(app).getDescription(700), text(screen.getWindow().getDecorView(), R.id.imageViewPantPrincipalBateriaEventoSeleccionadoTexto));
    }

    @Test
    public void statusRules() throws Exception {
        WDPPB screen = start().get();
        View root = screen.getWindow().getDecorView();
        android.view.MenuItem sync = ((Toolbar) screen.findViewById(R.id.toolbarPantPrincipalBateria)).getMenu().getItem(1);
        assertEquals(R.id.menu_bateria_sincronizar, sync.getItemId());
        wds.reply(2, "mUltimoEstadoConexion", 50);
        assertEquals(app.getString(R.string.txt_conecte_smartwatch_datos_recientes), text(root, R.id.textViewPantPrincipalBateriaEstadoRegistros));
        assertFalse(sync.isEnabled());

        // In use: time to empty from the discharge average per unit of the scale; a watch already syncing gets no second request.
        wds.reply(2, "mUltimoEstadoConexion", 51, "mSincronizandoEventos", true, "mBateriaEscalaSmartwatch", 200, "mBateriaNivelSmartwatch", 100,
                "mBateriaEstadoEnchufadoSmartwatch", 10, "mTiempoPromedioDescargaPorcentualHistorico", 36_000f);
        assertEquals("Descarga total en 1 h 0 min", text(root, R.id.textViewPantPrincipalBateriaTiempoCargaDescarga));
        assertEquals("En uso", text(root, R.id.textViewPantPrincipalBateriaDatoEstadoEnchufado));
        assertEquals("50%", text(root, R.id.textViewPantPrincipalBateriaPorcentaje));
        assertTrue(sync.isEnabled());
        assertEquals(null, wds.last(1151));

        wds.reply(1157);
        wds.reply(1157);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.txt_puede_haber_problemas), ShadowToast.getTextOfLatestToast());

        wds.reply(1160, "mSincronizandoEventos", false);
        wds.reply(1162, "mCantindadEventosSinSincronizarRangoFecha", 7);
        assertEquals("Hay 7 registros a sincronizar", text(root, R.id.textViewPantPrincipalBateriaEstadoRegistros));
        assertTrue(wds.last(1151) != null);
        wds.reply(1162, "mCantindadEventosSinSincronizarRangoFecha", 0);
        assertEquals("Datos sincronizados", text(root, R.id.textViewPantPrincipalBateriaEstadoRegistros));
    }

    @Test
    public void periodChoiceRedrawsAndTellsTheWatchWhichRecordsCount() throws Exception {
        WDPPB screen = start().get();
        String sixHours = broadcastSent(app);
        assertTrue(sixHours.startsWith("1150:1161:"));
        screen.findViewById(R.id.linearLayoutPantPrincipalBateriaPeriodo).performClick();
        androidx.appcompat.app.AlertDialog periods = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(periods.getListView()).performItemClick(1);
        idle();
        assertEquals(app.getString(R.string.txt_periodo_ultima_hora), text(screen.getWindow().getDecorView(), R.id.textViewPantPrincipalBateriaPeriodo));
        assertEquals(1, app.getSharedPreferences(app.getPackageName(), 0).getInt("PERIODO_SELECCIONADO_BATERIA", 2));
        // Only the screen-on mark is in the last hour, besides the range marks and the level there.
        assertEquals(4, sets(screen));
        assertEquals("Conexión - 0", text(row(screen, 150), R.id.textViewPantPrincipalBateriaEventoItemDescripcion));

        screen.findViewById(R.id.linearLayoutPantPrincipalBateriaPeriodo).performClick();
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(9);
        idle();
        String all = new String(Base64.decode(broadcastSent(app).substring(10), Base64.DEFAULT));
        assertTrue(all, all.startsWith(" AND (fecha_hora BETWEEN 0 AND "));
    }

    @Test
    public void restoreColoursUndoesAChosenColourAndExitKeepsRecordsWithoutMaintenance() throws Exception {
        record(150, now - 6 * DAY, 0);
        ActivityController<WDPPB> c = start();
        WDPPB screen = c.get();
        int byDefault = new EventSettings(app).getColor(150);
        row(screen, 150).findViewById(R.id.viewPantPrincipalBateriaEventoItemColor).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(1)).getChildAt(0).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(byDefault != ((ColorDrawable) row(screen, 150).findViewById(R.id.viewPantPrincipalBateriaEventoItemColor).getBackground()).getColor());
        menu(screen, R.id.menu_bateria_restaurar_colores);
        assertEquals(byDefault, ((ColorDrawable) row(screen, 150).findViewById(R.id.viewPantPrincipalBateriaEventoItemColor).getBackground()).getColor());
        c.pause().stop().destroy();
        assertEquals(6, new EventRecordStore(app).countBatteryEvents("dispositivo = '" + WATCH + "'"));
    }

    @Test
    public void customRangeFromTheDatePicker() throws Exception {
        WDPPB screen = start().get();
        screen.findViewById(R.id.linearLayoutPantPrincipalBateriaPeriodo).performClick();
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        androidx.fragment.app.Fragment picker = screen.getSupportFragmentManager().getFragments().get(0);
        picker.getView().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        idle();
        // The picker starts on the shown range (last 6 hours, up to now), which stays the range chosen.
        assertEquals(app.getString(R.string.txt_periodo_personalizado), text(screen.getWindow().getDecorView(), R.id.textViewPantPrincipalBateriaPeriodo));
        assertEquals(6, sets(screen));
        String custom = new String(Base64.decode(broadcastSent(app).substring(10), Base64.DEFAULT));
        assertTrue(custom, custom.startsWith(" AND (fecha_hora BETWEEN "));
    }

    @Test
    public void bannerOnlyWithoutPremium() {
        android.widget.FrameLayout ads = start().get().findViewById(R.id.frameLayoutAdViewPantPrincipalBateria);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        new OpcionesStore(app).saveOption(62, "true");
        ads = start().get().findViewById(R.id.frameLayoutAdViewPantPrincipalBateria);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }
}
