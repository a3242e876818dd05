/*
 * Exercises the main screen WDPP in two ways. One test runs the real WDS through Host.launch, with
 * a watch in range on a simulated Bluetooth socket, and follows the status line through connection
 * and a service stop and restart. The other tests bind Host.FakeWds in WDS's place before
 * launching. They read what WDPP sends as wds.whats() and answer with what=2 status bundles or
 * replies to the same code, reaching states the real link can't. Before each test the terms flag
 * is set and Host.reset clears the static service and watch from earlier tests. Banner and launch
 * tests also seed the app's files and preferences before launching.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.Host.idle;
import static com.ralveren.watchdroidphone.Host.saveWatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.ralveren.watchdroidphone.Host.FakeWds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

/** The main screen WDPP, its tiles and bar, the connection status line and the banners. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeWds wds;

    @Before
    public void termsAccepted() {
        // With the terms flag true WDPP stays on the main screen instead of going to WDPITC;
        // commit writes it before the launch reads it.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("1000", true).commit();
        Host.reset();
    }

    /**
     * Starts no WDS itself: the tests using it mostly bind a FakeWds beforehand, so the screen's
     * bindService reaches that.
     */
    private ActivityController<WDPP> launch() {
        ActivityController<WDPP> c = Robolectric.buildActivity(WDPP.class, FirstRunTest.launcher(app)).setup();
        // Runs the work WDPP posted while starting, such as its first message to the bound
        // service.
        idle();
        return c;
    }

    private String text(WDPP m, int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    private void click(WDPP m, int id) {
        m.findViewById(id).performClick();
        // Idles so the messages and activity starts caused by the click are queued before anything
        // is asserted.
        idle();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tilesOpenScreensStatusLineShowsWhatWdsReportsAndServiceButtonStopsAndStarts() throws Exception {
        saveWatch(app, "Reloj Azul", "AA:BB:CC:DD:EE:FF");
        Host.watchInRange("AA:BB:CC:DD:EE:FF");
        WDPP m = Host.launch(WDPP.class, FirstRunTest.launcher(app)).get();
        // On this first launch WDPP queues the guide; popping it keeps the queue aligned with the
        // tile clicks below.
        next(); // the guide, first run
        Object[][] tiles = {
                {R.id.linearLayoutPantPrincipalNotificaciones, WDPPN.class}, {R.id.linearLayoutPantPrincipalHerramientas, WDPPH.class},
                {R.id.linearLayoutPantPrincipalDeporte, WDPPD.class}, {R.id.linearLayoutPantPrincipalBateria, WDPPB.class},
                {R.id.linearLayoutPantPrincipalOpcionesAsistenteConfiguracion, WDPIC.class}, {R.id.linearLayoutPantPrincipalPremium, WDPPr.class},
                {R.id.imageViewPantPrincipalBarraBotonPremium, WDPPr.class}, {R.id.imageViewPantPrincipalBotonConfiguracion, WDPO.class},
                {R.id.imageViewPantPrincipalBarraBotonSeleccionarSmartwatch, WDPICo.class}};
        // Each click must start the activity paired with it. Three of them also carry an extra
        // that is checked against a non-default value: WDPPr's parametro_1 must be false, so the
        // default true fails the check.
        for (Object[] t : tiles) {
            click(m, (Integer) t[0]);
            Intent i = next();
            assertEquals(((Class<?>) t[1]).getName(), i.getComponent().getClassName());
            if (t[1] == WDPIC.class) assertEquals(1, i.getIntExtra("mIndiAccionConsejo", 0));
            if (t[1] == WDPPr.class) assertFalse(i.getBooleanExtra("parametro_1", true));
            if (t[1] == WDPICo.class) assertFalse(i.getBooleanExtra("mBanderaConfigurando", true));
        }

        // Polls until WDS, through the socket of the watch put in range, reports the link; well
        // under ten seconds have passed, so the elapsed time reads 00:00:0 followed by one digit.
        WatchHost.until(() -> text(m, R.id.textViewPantPrincipalEstado).startsWith("Conectado a Reloj Azul desde hace 00:00:0"));
        assertEquals(app.getString(R.string.txt_estado_conectado), text(m, R.id.textViewPantPrincipalTextoBarra));
        // The line ends with the battery level the watch reports, 80 %.
        assertTrue(text(m, R.id.textViewPantPrincipalEstado).endsWith(app.getString(R.string.txt_informacion_bateria_reloj) + " 80 %"));
        assertEquals(View.INVISIBLE, m.findViewById(R.id.textViewPantPrincipalEstadoAccion).getVisibility());

        // Stopping the connection service switches the bar to service-off, and the line and its
        // action link offer to turn it back on.
        click(m, R.id.imageViewPantPrincipalEncApagServConex);
        WatchHost.until(() -> text(m, R.id.textViewPantPrincipalTextoBarra).equals(app.getString(R.string.txt_estado_serv_apagado)));
        assertEquals(app.getString(R.string.txt_pant_inicio_serv_conex_apagado), text(m, R.id.textViewPantPrincipalEstado));
        assertEquals(app.getString(R.string.txt_pant_inicio_serv_conex_apagado_accion), text(m, R.id.textViewPantPrincipalEstadoAccion));
        click(m, R.id.textViewPantPrincipalEstadoAccion);
        // on again, WDS dials the watch anew, and the watch, whose last link ended, answers
        WatchHost.until(() -> text(m, R.id.textViewPantPrincipalTextoBarra).equals(app.getString(R.string.txt_estado_conectado)));
    }

    @Test
    public void serviceButtonStartsAStoppedServiceAndActionRetriesAFailedConnection() throws Exception {
        // Bound before any launch, so every message WDPP sends lands in wds.got instead of
        // reaching WDS.
        wds = new FakeWds().bound();
        saveWatch(app, "Reloj Azul", "AA:BB:CC:DD:EE:FF");
        WDPP m = launch().get();
        // On binding, the first message WDPP sends is what=111.
        assertEquals(111, (int) wds.whats().get(0));
        // With the service reported off, the service button sends 201; with the service on and
        // state 54, the action link sends 203, in that order.
        wds.reply(2, FakeWds.state(false, 50));
        click(m, R.id.imageViewPantPrincipalEncApagServConex);
        wds.reply(2, FakeWds.state(true, 54));
        click(m, R.id.textViewPantPrincipalEstadoAccion);
        // The sublist starts at 1 to skip the 111 sent on binding.
        assertEquals(List.of(201, 203), wds.whats().subList(1, wds.got.size()));
    }

    @Test
    public void statusLineTellsWhatStopsTheConnectionFirst() throws Exception {
        wds = new FakeWds().bound();
        // Bluetooth is off and no watch is saved; the bar reports Bluetooth first, showing it
        // ranks ahead of the missing watch.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        WDPP m = launch().get();
        wds.reply(2, FakeWds.state(true, 50));
        assertEquals(app.getString(R.string.txt_estado_bt_apagado), text(m, R.id.textViewPantPrincipalTextoBarra));
        assertEquals(app.getString(R.string.txt_pant_inicio_bt_apagado_accion), text(m, R.id.textViewPantPrincipalEstadoAccion));
        // The action turns Bluetooth on and stays disabled until the state change arrives.
        click(m, R.id.textViewPantPrincipalEstadoAccion);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(m.findViewById(R.id.textViewPantPrincipalEstadoAccion).isEnabled());

        // Once Bluetooth reports STATE_ON and a fresh status arrives, the next cause shows, the
        // missing watch, whose action opens WDPICo.
        m.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        wds.reply(2, FakeWds.state(true, 50));
        assertEquals(app.getString(R.string.txt_pant_inicio_sin_reloj), text(m, R.id.textViewPantPrincipalEstado));
        // Pops the activity started on this launch so the one read next is the action's.
        next();
        click(m, R.id.textViewPantPrincipalEstadoAccion);
        assertEquals(WDPICo.class.getName(), next().getComponent().getClassName());

        // A saved watch and option 14 set to true come before the relaunch; state 55 with
        // mBanderaConectoPorQR then gives the QR connection error.
        saveWatch(app, "Reloj", "00:00:00:00:00:00");
        new OpcionesStore(app).saveOption(14, "true");
        m = launch().get();
        Bundle qr = FakeWds.state(true, 55);
        qr.putBoolean("mBanderaConectoPorQR", true);
        wds.reply(2, qr);
        assertEquals(app.getString(R.string.txt_pant_principal_error_conexion_qr), text(m, R.id.textViewPantPrincipalEstado));
        Bundle waiting = FakeWds.state(true, 50);
        waiting.putInt("mCantSegEspera", 30);
        // With a 30-second wait whose last change was 12.5 seconds ago, 17.5 seconds remain, shown
        // as "18" on the auto-connect line.
        waiting.putLong("mUltimoCambioEstado", System.currentTimeMillis() - 12500);
        wds.reply(2, waiting);
        assertEquals(app.getString(R.string.txt_pant_inicio_desconectado_autoconectar, "18"), text(m, R.id.textViewPantPrincipalEstado));
        assertEquals(app.getString(R.string.txt_pant_inicio_desconectado_autoconectar_accion), text(m, R.id.textViewPantPrincipalEstadoAccion));
    }

    @Test
    public void bannersShowWhatFilesAndServiceReportAndStayDismissed() throws Exception {
        wds = new FakeWds().bound();
        // WDPP reads this serialized map of filtered-notification counts at launch; the banner
        // shows the screen-on key's 2 and the app package's 3.
        HashMap<String, Integer> counts = new HashMap<>();
        counts.put("com.ralveren.watchdroidphone.WD_PANTALLA_ENCENDIDA", 2);
        counts.put("com.whatsapp", 3);
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("WDCuentaNotFilt.ppg", Context.MODE_PRIVATE))) {
            out.writeObject(counts);
        }
        WDPP m = launch().get();
        assertEquals(app.getString(R.string.txt_pant_principal_filtro_desc, "2", "3"), text(m, R.id.textViewPantPrincipalNotifFiltradas));
        // Resetting the counts hides their banner at once.
        click(m, R.id.textViewPantPrincipalNotifFiltradasReiniciar);
        assertEquals(View.GONE, m.findViewById(R.id.linearLayoutPantPrincipalNotifFiltradas).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.linearLayoutPantPrincipalServicioNotificaciones).getVisibility());

        Bundle s = FakeWds.state(true, 50);
        // mEstadoVersion 1 gives the banner for a watch newer than the phone; its update button
        // sends 21 and stays disabled until a 21 reply with parametro_1 true.
        s.putInt("mEstadoVersion", 1);
        s.putInt("mVersionAndroidConectado", 29);
        wds.reply(2, s);
        assertEquals(app.getString(R.string.txt_pant_inicio_version_no_compatible_mas_nueva_telefono), text(m, R.id.textViewPantPrincipalVersionIncompatible));
        click(m, R.id.textViewPantPrincipalVersionIncompatibleBotonActualizar);
        assertEquals(21, (int) wds.whats().get(wds.got.size() - 1));
        assertFalse(m.findViewById(R.id.textViewPantPrincipalVersionIncompatibleBotonActualizar).isEnabled());
        Bundle allowed = new Bundle();
        allowed.putBoolean("parametro_1", true);
        wds.reply(21, allowed);
        assertTrue(m.findViewById(R.id.textViewPantPrincipalVersionIncompatibleBotonActualizar).isEnabled());

        // mVersionAndroidConectado 29 shows the Android 10 banner; its verify link sends 26, and a
        // 26 reply naming 29 opens a dialog about permissions not granted.
        assertEquals(View.VISIBLE, m.findViewById(R.id.linearLayoutPantPrincipalSmartwatchAndroid10).getVisibility());
        click(m, R.id.textViewPantPrincipalSmartwatchAndroid10VerificarPermisos);
        assertEquals(26, (int) wds.whats().get(wds.got.size() - 1));
        Bundle watch = new Bundle();
        watch.putInt("mVersionAndroidConectado", 29);
        wds.reply(26, watch);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_verificar_permisos_no_otorgados_android10),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());

        // State 50 shows the cannot-connect banner and state 51 hides it.
        assertEquals(View.VISIBLE, m.findViewById(R.id.linearLayoutPantPrincipalNoSeConecta).getVisibility());
        wds.reply(2, FakeWds.state(true, 51));
        assertEquals(View.GONE, m.findViewById(R.id.linearLayoutPantPrincipalNoSeConecta).getVisibility());
        click(m, R.id.textViewPantPrincipalTwitterNoMostrar);
        Object[][] links = {{R.id.textViewPantPrincipalOptimizacionBateriaAbrir, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS},
                {R.id.textViewPantPrincipalServicioNotificacionesActivar, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS},
                {R.id.textViewPantPrincipalCosasNuevasMostrar, "vnd.youtube:sOmMP4jf_oM"},
                {R.id.textViewPantPrincipalMultimediaConfigurar, WDPOPNM.class.getName()}};
        // Pops the activity already queued so each link's intent is read in turn.
        next();
        for (Object[] l : links) {
            click(m, (Integer) l[0]);
            Intent i = next();
            // Each link is matched by action, data string or component class, whichever its intent
            // carries; && binds tighter than ||, so the component is only read when present.
            assertTrue(l[1].equals(i.getAction()) || l[1].equals(i.getDataString()) || i.getComponent() != null && l[1].equals(i.getComponent().getClassName()));
        }
        // With battery optimizations ignored, the relaunch hides that banner; the banners hidden
        // earlier stay hidden even with state 50, while the what's-new banner is still shown.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        m = launch().get();
        assertEquals(View.GONE, m.findViewById(R.id.linearLayoutPantPrincipalOptimizacionBateria).getVisibility());
        wds.reply(2, FakeWds.state(true, 50));
        assertEquals(View.GONE, m.findViewById(R.id.linearLayoutPantPrincipalNoSeConecta).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.linearLayoutPantPrincipalTwitter).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.linearLayoutPantPrincipalCosasNuevas).getVisibility());
    }

    @Test
    public void laterLaunchesOpenGuideAfterUpdateAndAskForRatingAfterTwoDays() throws Exception {
        // The first launch opens the guide at step 1.
        launch();
        assertEquals(1, next().getIntExtra("mIndiAccionConsejo", 0));
        // A saved brand and model in Base64 and a last shown APK version of 14 make the next
        // launch open the guide at step 8 and set option 1000001 to "true".
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("WDMarcaModelo.ppg", Context.MODE_PRIVATE))) {
            out.writeObject(Base64.encodeToString("HUAMI".getBytes(), Base64.DEFAULT) + ":" + Base64.encodeToString("Amazfit".getBytes(), Base64.DEFAULT));
        }
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("VERSION_APK_MOSTRADA", 14).commit();
        launch();
        assertEquals(8, next().getIntExtra("mIndiAccionConsejo", 0));
        assertEquals("true", new OpcionesStore(app).getOption(1000001));

        // The third launch starts nothing, so next() returns null.
        launch();
        assertEquals(null, next());
        // Two days are 172800000 ms; one more millisecond puts the last rating question just past
        // that, so the fourth launch asks again.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("TIME_PREGUNTA_CALIFICO", System.currentTimeMillis() - 172800001L).commit();
        launch();
        androidx.appcompat.app.AlertDialog rate = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_pant_inicio_calificar), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        // Accepting opens the store page for the app's own package and stores YA_CALIFICO as true.
        rate.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("YA_CALIFICO", false));
    }
}
