/*
 * Drives WDPPB under Robolectric against a WatchHost that plays a connected watch, seeding event
 * records through EventRecordStore and options through OpcionesStore before each screen is
 * started. Helpers read texts, list rows, chart data-set counts and toolbar actions from the live
 * view tree, and tap chart points by converting values to pixels. The tests check the status block
 * and its estimates, the automatic and menu sync against the watch's messages, and how event
 * selection and colours change the chart. They also check which period range is sent to the watch,
 * the banner, and which records survive the screen being destroyed. JUnit makes a new instance for
 * each test, so the id counter and the time base start again each time.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.Host.idle;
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
    /**
     * Address of the paired watch; every record written here and every count made at exit is keyed
     * by it.
     */
    private static final String WATCH = "AA:BB:CC:DD:EE:FF";
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance, so all seeded times share one base instant: 3 * HOUR back lies
     * inside the stored six-hour period while 6 * DAY back lies outside it.
     */
    private final long now = System.currentTimeMillis();
    private WatchHost host;
    /**
     * Record ids: record pre-increments, so the first id is 101 and no two records in one test
     * share an id.
     */
    private int ids = 100;

    @Before
    public void pairedWatchInRange() throws Exception {
        // Each test starts with the watch connected and in range; statusRules calls leave on
        // host.watch to take it away.
        host = new WatchHost(WATCH).connected();
    }

    /** Records of the last hours already on the phone: battery level 80 then 60, two connections, the screen on once. */
    private void phoneRecords() {
        // Level records (type 5): 80 three hours back and 60 one hour back give the level line its
        // two points.
        record(5, now - 3 * HOUR, 80);
        record(5, now - HOUR, 60);
        // Two type 150 records fall inside the six-hour period, and the type 700 record is the
        // only one in the last hour.
        record(150, now - 2 * HOUR, 0);
        record(150, now - 90 * 60_000L, 0);
        record(700, now - 30 * 60_000L, 0);
    }

    private void record(int type, long when, int value) {
        // Opens a new store on each call and writes under WATCH with the next id.
        new EventRecordStore(app).registerEvent(++ids, WATCH, when, type, value, "");
    }

    private ActivityController<WDPPB> start() {
        // setup runs create, start and resume; the new-task flag lets the application context
        // start the activity, and idle then drains the main looper so the first render and the
        // first watch messages are handled.
        ActivityController<WDPPB> c = Robolectric.buildActivity(WDPPB.class, new Intent(app, WDPPB.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        idle();
        return c;
    }

    private static String text(View screen, int id) {
        // Looks the id up below the given view, so it can also read inside a list row.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View row(WDPPB screen, int type) {
        RecyclerView list = screen.findViewById(R.id.recyclerViewPantPrincipalBateriaEventos);
        // The list position is the type's index in EventSettings.getEventTypes, so the adapter has
        // to keep that order; the row must also be laid out, otherwise no holder is found and
        // reading itemView throws.
        return list.findViewHolderForAdapterPosition(new EventSettings(screen).getEventTypes().indexOf(type)).itemView;
    }

    private static void menu(WDPPB screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbarPantPrincipalBateria)).getMenu().performIdentifierAction(id, 0);
        // Menu actions may post work, so the looper is drained before the caller asserts.
        idle();
    }

    private static int sets(WDPPB screen) {
        // Counts data sets rather than points; selecting or hiding an event changes this count.
        return ((LineChart) screen.findViewById(R.id.lineChartPantPrincipalBateria)).getData().getDataSetCount();
    }

    @Test
    public void batteryStatusChartEventListColoursSyncAndPurgeOnExit() throws Exception {
        // Options 1565 and 1570 are set before the screen opens; the final record count depends on
        // them, since the exit test that leaves them unset keeps every record.
        new OpcionesStore(app).saveOption(1565, "true");
        new OpcionesStore(app).saveOption(1570, "0");
        // Six days old: outside the shown period, and the one record the exit purge removes.
        record(150, now - 6 * DAY, 0);
        record(5, now - 3 * HOUR, 80);
        record(150, now - 2 * HOUR, 0);
        // Not yet on the phone: the watch syncs them.
        host.watch.record(now - HOUR, 5, 60, "");
        // These watch-only records reach the chart and the list only after the sync has brought
        // them over.
        host.watch.record(now - 90 * 60_000L, 150, 0, "");
        host.watch.record(now - 30 * 60_000L, 700, 0, "");
        ActivityController<WDPPB> c = start();
        WDPPB screen = c.get();
        View root = screen.getWindow().getDecorView();
        // 80% is the level the host's watch reports when nothing else is sent; the first status
        // arrives asynchronously, hence the wait.
        WatchHost.until(() -> text(root, R.id.textViewPantPrincipalBateriaPorcentaje).equals("80%"));
        // With no rate known yet, the estimate line shows this placeholder.
        assertEquals("Determinando el tiempo de descarga…", text(root, R.id.textViewPantPrincipalBateriaTiempoCargaDescarga));
        assertEquals("En uso", text(root, R.id.textViewPantPrincipalBateriaDatoEstadoEnchufado));
        assertEquals("Li-ion - Estado Bueno", text(root, R.id.textViewPantPrincipalBateriaDatoTecnologia));
        // 31.0 °C converted as 31 × 9/5 + 32 gives the 87.80 °F shown after the slash.
        assertEquals("31.0ºC / 87.80ºF", text(root, R.id.textViewPantPrincipalBateriaDatoTemperatura));
        assertEquals("3900 mV", text(root, R.id.textViewPantPrincipalBateriaDatoVoltaje));

        // The automatic sync (option 1550) brings the watch's records: the chart and the list show them.
        WatchHost.until(() -> host.watch.unsynced() == 0 && text(root, R.id.textViewPantPrincipalBateriaEstadoRegistros).equals("Datos sincronizados"));
        // Both level points, 80 stored and 60 synced, are in data set 0, the level line.
        assertEquals(2, ((LineChart) screen.findViewById(R.id.lineChartPantPrincipalBateria)).getData().getDataSetByIndex(0).getEntryCount());
        // Six sets with every event selected; unchecking the connection event below removes two,
        // and with no event selected three remain.
        assertEquals(6, sets(screen));
        // The six-day-old connection is outside the period, so the count is the stored one two
        // hours back plus the synced one ninety minutes back.
        assertEquals("Conexión - 2", text(row(screen, 150), R.id.textViewPantPrincipalBateriaEventoItemDescripcion));
        // Clicking the row toggles its checkbox and redraws the chart without that event's sets.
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
        // The picker's content view is a grid of rows of colour cells; the first row's third cell
        // is expected to be palette entry 2, and the choice applies only once the positive button
        // is pressed.
        ViewGroup grid = (ViewGroup) shadowOf(picker).getView();
        ((ViewGroup) grid.getChildAt(0)).getChildAt(2).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The expected colour is read from the palette rather than written out, so the check
        // follows the palette.
        int chosen = Color.parseColor(new EventSettings(app).getPaletaDeColores().get(2));
        assertEquals(chosen, ((ColorDrawable) row(screen, 700).findViewById(R.id.viewPantPrincipalBateriaEventoItemColor).getBackground()).getColor());

        // Sync from the menu (nothing left on the watch); then the watch reports progress of a sync.
        int asked = host.watch.received("1150:1151:").size();
        // Index 1 of the toolbar menu is the sync item; statusRules checks this by id.
        android.view.MenuItem sync = ((Toolbar) screen.findViewById(R.id.toolbarPantPrincipalBateria)).getMenu().getItem(1);
        menu(screen, R.id.menu_bateria_sincronizar);
        // The sync item is off while syncing, on again when the sync ends.
        WatchHost.until(() -> sync.isEnabled() && host.watch.received("1150:1151:").size() > asked);
        assertEquals("Datos sincronizados", text(root, R.id.textViewPantPrincipalBateriaEstadoRegistros));
        // A progress message carrying 120 and 30 must show 25 percent left; 30 out of 120 is 25
        // percent.
        host.watchSends("1150:1152:120:30", () -> text(root, R.id.textViewPantPrincipalBateriaEstadoRegistros).equals("Sincronizando… falta 25 %"));

        // Leaving keeps the colour and, with automatic maintenance, drops records older than 5 days.
        c.pause().stop().destroy();
        idle();
        assertEquals(chosen, (int) new EventSettings(app).getColor(700));
        // Three records stored plus three synced make six; dropping the six-day-old one leaves
        // five.
        assertEquals(5, new EventRecordStore(app).countBatteryEvents("dispositivo = '" + WATCH + "'"));
    }

    private static void tap(LineChart chart, Entry entry) {
        // Maps the entry's values to screen pixels through the left-axis transformer, so the tap
        // lands on that point at the chart's current zoom and layout.
        MPPointD px = chart.getTransformer(YAxis.AxisDependency.LEFT).getPixelForValues(entry.getX(), entry.getY());
        long t = SystemClock.uptimeMillis();
        // A down and then an up at the same spot 50 ms apart form one tap; the looper then
        // advances one second so any delayed handling of the tap runs before the caller reads the
        // panel.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) px.x, (float) px.y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) px.x, (float) px.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** The records the watch was last told to count (1150:1161), decoded. */
    private String toldTheWatch() {
        // Messages with this prefix carry the period condition.
        java.util.List<String> told = host.watch.received("1150:1161:");
        // The prefix 1150:1161: is ten characters long, so substring(10) leaves the Base64 payload
        // of the newest such message; this fails if none has been sent.
        return new String(Base64.decode(told.get(told.size() - 1).substring(10), Base64.DEFAULT));
    }

    @Test
    public void tappingAPointShowsItsLevelOrEventInTheDetailPanel() throws Exception {
        phoneRecords();
        WDPPB screen = start().get();
        LineChart chart = screen.findViewById(R.id.lineChartPantPrincipalBateria);
        // Entry 1 of the level set is the 60 point one hour back, so the panel reads 60%.
        tap(chart, chart.getData().getDataSetByIndex(0).getEntryForIndex(1));
        assertEquals("60%", text(screen.getWindow().getDecorView(), R.id.imageViewPantPrincipalBateriaEventoSeleccionadoTexto));
        // The detail panel is visible once a point is selected.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutPantPrincipalBateriaEventoSeleccionado).getVisibility());
        // The last set is the screen-on mark (700): its description is shown.
        tap(chart, chart.getData().getDataSetByIndex(5).getEntryForIndex(0));
        // Data set 5, the last of six, is the 700 mark; tapping it shows the event type's
        // description instead of a level.
        assertEquals(new EventSettings(app).getDescription(700), text(screen.getWindow().getDecorView(), R.id.imageViewPantPrincipalBateriaEventoSeleccionadoTexto));
    }

    @Test
    public void statusRules() throws Exception {
        // Automatic sync off, so no sync request (prefix 1150:1151:) may reach the watch in this
        // test.
        new OpcionesStore(app).saveOption(1550, "false");
        WDPPB screen = start().get();
        View root = screen.getWindow().getDecorView();
        android.view.MenuItem sync = ((Toolbar) screen.findViewById(R.id.toolbarPantPrincipalBateria)).getMenu().getItem(1);
        // Pins index 1 to the sync item so the later enabled checks read the right item.
        assertEquals(R.id.menu_bateria_sincronizar, sync.getItemId());
        WatchHost.until(() -> text(root, R.id.textViewPantPrincipalBateriaPorcentaje).equals("80%"));
        // Connected, so the sync item is enabled even without automatic sync.
        assertTrue(sync.isEnabled());
        assertTrue(host.watch.received("1150:1151:").isEmpty());

        // Levels on another scale are shown in percent; the estimates use the averages per unit of the scale.
        host.watchSends("400:401:100:200:10:2:" + WatchHost.b64("Li-ion") + ":305:4100:0:36000",
                () -> text(root, R.id.textViewPantPrincipalBateriaPorcentaje).equals("50%"));
        // Level 100 on a 200 scale shows 50%; at 36000 ms per unit, the 100 units left take
        // 3,600,000 ms, one hour.
        assertEquals("Descarga total en 1 h 0 min", text(root, R.id.textViewPantPrincipalBateriaTiempoCargaDescarga));
        host.watchSends("400:401:150:200:11:2:" + WatchHost.b64("Li-ion") + ":305:4100:60000:0",
                () -> text(root, R.id.textViewPantPrincipalBateriaPorcentaje).equals("75%"));
        // Level 150 of 200 is 75%; charging at 60000 ms per unit, the 50 units to full take
        // 3,000,000 ms, 50 minutes.
        assertEquals("Carga completa en 0 h 50 min", text(root, R.id.textViewPantPrincipalBateriaTiempoCargaDescarga));
        assertEquals("Cargando mediante cargador AC", text(root, R.id.textViewPantPrincipalBateriaDatoEstadoEnchufado));

        // The sync warning shows once; records left to sync turn the status red (no sync: option 1550 is off).
        host.watch.send("1150:1157");
        host.watch.send("1150:1157");
        // A count of 7 pending records sets this text; with automatic sync off, no request follows
        // it.
        host.watchSends("1150:1162:7", () -> text(root, R.id.textViewPantPrincipalBateriaEstadoRegistros).equals("Hay 7 registros a sincronizar"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.txt_puede_haber_problemas), ShadowToast.getTextOfLatestToast());
        assertTrue(host.watch.received("1150:1151:").isEmpty());
        // A pending count of zero returns the status to synchronised.
        host.watchSends("1150:1162:0", () -> text(root, R.id.textViewPantPrincipalBateriaEstadoRegistros).equals("Datos sincronizados"));

        // Once the watch is gone, the status asks for it to be connected and the sync item is
        // turned off.
        host.watch.leave();
        WatchHost.until(() -> text(root, R.id.textViewPantPrincipalBateriaEstadoRegistros).equals(app.getString(R.string.txt_conecte_smartwatch_datos_recientes)));
        assertFalse(sync.isEnabled());
    }

    @Test
    public void periodChoiceRedrawsAndTellsTheWatchWhichRecordsCount() throws Exception {
        phoneRecords();
        WDPPB screen = start().get();
        WatchHost.until(() -> text(screen.getWindow().getDecorView(), R.id.textViewPantPrincipalBateriaPorcentaje).equals("80%"));
        // Opening the screen told the watch about the stored period (last 6 hours).
        WatchHost.until(() -> host.watch.received("1150:1161:").size() == 1);
        // A custom range from the date picker: it starts on the shown range (last 6 hours, up to now), which stays the range chosen.
        screen.findViewById(R.id.linearLayoutPantPrincipalBateriaPeriodo).performClick();
        // Item 0 is the custom range; the date picker comes up as the first fragment, and
        // confirming it unchanged keeps the shown six-hour range as the custom one.
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        androidx.fragment.app.Fragment picker = screen.getSupportFragmentManager().getFragments().get(0);
        picker.getView().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        idle();
        assertEquals(app.getString(R.string.txt_periodo_personalizado), text(screen.getWindow().getDecorView(), R.id.textViewPantPrincipalBateriaPeriodo));
        // Same range as before, so the same six sets.
        assertEquals(6, sets(screen));
        // The new range reaches the watch as a second period message, a condition on fecha_hora.
        WatchHost.until(() -> host.watch.received("1150:1161:").size() == 2);
        assertTrue(toldTheWatch().startsWith(" AND (fecha_hora BETWEEN "));
        // Held in a local so the lambdas below can use it; each later period change adds one
        // message.
        int told = 2;
        screen.findViewById(R.id.linearLayoutPantPrincipalBateriaPeriodo).performClick();
        androidx.appcompat.app.AlertDialog periods = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the last hour; it is also stored in preferences as 1, where the 2 passed as
        // default is only what a missing key would return.
        shadowOf(periods.getListView()).performItemClick(1);
        idle();
        assertEquals(app.getString(R.string.txt_periodo_ultima_hora), text(screen.getWindow().getDecorView(), R.id.textViewPantPrincipalBateriaPeriodo));
        assertEquals(1, app.getSharedPreferences(app.getPackageName(), 0).getInt("PERIODO_SELECCIONADO_BATERIA", 2));
        // Only the screen-on mark is in the last hour, besides the range marks and the level there.
        assertEquals(4, sets(screen));
        assertEquals("Conexión - 0", text(row(screen, 150), R.id.textViewPantPrincipalBateriaEventoItemDescripcion));
        WatchHost.until(() -> host.watch.received("1150:1161:").size() == told + 1);
        assertTrue(toldTheWatch().startsWith(" AND (fecha_hora BETWEEN "));

        screen.findViewById(R.id.linearLayoutPantPrincipalBateriaPeriodo).performClick();
        // Item 9 sends a range whose lower bound is 0.
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(9);
        WatchHost.until(() -> host.watch.received("1150:1161:").size() == told + 2);
        // The message is passed as the failure text so that a mismatch shows what was sent.
        assertTrue(toldTheWatch(), toldTheWatch().startsWith(" AND (fecha_hora BETWEEN 0 AND "));
    }

    @Test
    public void restoreColoursUndoesAChosenColourAndExitKeepsRecordsWithoutMaintenance() throws Exception {
        phoneRecords();
        // An old record, so the exit check below can show it is kept when the maintenance options
        // are unset.
        record(150, now - 6 * DAY, 0);
        ActivityController<WDPPB> c = start();
        WDPPB screen = c.get();
        // Default colour of the connection event, read before any change.
        int byDefault = new EventSettings(app).getColor(150);
        row(screen, 150).findViewById(R.id.viewPantPrincipalBateriaEventoItemColor).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(1)).getChildAt(0).performClick();
        // Second row, first cell; the check only needs it to differ from the default.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(byDefault != ((ColorDrawable) row(screen, 150).findViewById(R.id.viewPantPrincipalBateriaEventoItemColor).getBackground()).getColor());
        // Restoring colours must bring back the value read before the change.
        menu(screen, R.id.menu_bateria_restaurar_colores);
        assertEquals(byDefault, ((ColorDrawable) row(screen, 150).findViewById(R.id.viewPantPrincipalBateriaEventoItemColor).getBackground()).getColor());
        c.pause().stop().destroy();
        // Five recent records plus one six days old: with options 1565 and 1570 unset, none is
        // removed.
        assertEquals(6, new EventRecordStore(app).countBatteryEvents("dispositivo = '" + WATCH + "'"));
    }

    @Test
    public void bannerOnlyWithoutPremium() {
        // Without option 62, the ad frame is visible and holds one ad view.
        android.widget.FrameLayout ads = start().get().findViewById(R.id.frameLayoutAdViewPantPrincipalBateria);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        // Option 62 is set to true before a second screen opens; that screen hides the frame and
        // adds no child.
        new OpcionesStore(app).saveOption(62, "true");
        ads = start().get().findViewById(R.id.frameLayoutAdViewPantPrincipalBateria);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }
}
