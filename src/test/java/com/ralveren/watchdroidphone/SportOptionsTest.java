package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.Host.idle;
import static com.ralveren.watchdroidphone.WatchHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Steps options (WDPPDPaO), pulse options (WDPPDPuO), the setup wizard (WDPPDPC) and sync options (WDPPDPOS). */
@RunWith(RobolectricTestRunner.class)
public class SportOptionsTest extends SportTestBase {
    /**
     * One day in milliseconds, used to date the stored events.
     */
    private static final long DAY = 86400000L;

    /**
     * A one-entry Bundle used as the data of a fake WDS reply, such as a permission or sensor
     * result.
     */
    static Bundle flag(String key, boolean value) {
        Bundle b = new Bundle();
        b.putBoolean(key, value);
        return b;
    }

    /**
     * Presses OK on the most recent dialog, then idles so whatever the click posted runs. This
     * only works when that dialog is an androidx AlertDialog.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * With the real WDS connected, a tap on Record steps sends one 1500:1510 and one 1500:1520
     * command to the watch. Once the answers arrive, option 1310 reads "true" and the box is
     * ticked. A single press on the plus image then stores 10500 as the goal.
     */
    @Test
    public void stepsOptionsRecordStepsThroughTheWatchChecksThenRaiseTheGoal() throws Exception {
        watch.WatchStandIn watch = watchConnected();
        WDPPDPaO screen = start(WDPPDPaO.class);
        click(screen, R.id.linearLayoutPantPrincipalDeportePasosOpcionesRegistrarPasos);
        // Polled rather than asserted, because the watch answers through WDS off the test thread.
        until(() -> "true".equals(new OpcionesStore(app).getOption(1310)));
        assertEquals(1, watch.received("1500:1510").size());
        assertEquals(1, watch.received("1500:1520").size());
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxPantPrincipalDeportePasosOpcionesRegistrarPasos)).isChecked());

        click(screen, R.id.imageViewPantPrincipalDeportePasosOpcionesMasPasos);
        assertEquals("10500", new OpcionesStore(app).getOption(1311));
        // The goal is shown with the locale's digit grouping, for example "10,500" in English.
        assertEquals(String.format("%,d", 10500), text(screen, R.id.textViewPantPrincipalDeportePasosOpcionesObjetivoPasos));
    }

    @Test
    public void stepsOptionsRecordingNeedsAConnectedWatchPermissionsAndASensor() throws Exception {
        WDPPDPaO screen = start(WDPPDPaO.class);
        click(screen, R.id.linearLayoutPantPrincipalDeportePasosOpcionesRegistrarPasos);
        assertTrue(watchCommands().isEmpty());
        assertEquals(app.getString(R.string.txt_conecte_smartwatch_para_habilitar_esta_opcion), alertMessage());
        // 51 is the same connection state that watchConnected waits for in
        // "mUltimoEstadoConexion".
        wds.connected(51);
        click(screen, R.id.linearLayoutPantPrincipalDeportePasosOpcionesRegistrarPasos);
        wds.reply(1510, flag("mResultadoPermisos", false));
        // Only one command has gone out, even after the permissions answer came back false.
        assertEquals(1, watchCommands().size());
        wds.reply(1511, flag("mResultadoSolicitudPermisos", true));
        wds.reply(1520, flag("mResultadoSensorPasos", false));
        assertEquals(app.getString(R.string.txt_sin_sensor_pasos_valido), alertMessage());
        assertEquals("false", new OpcionesStore(app).getOption(1310));
    }

    /**
     * Reads the message of the most recent dialog from the framework's android.R.id.message view;
     * a dialog without that view makes this throw.
     */
    static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void stepsOptionsGoalLineAndColoursArePaidForUnlessAdsAreOff() {
        WDPPDPaO screen = start(WDPPDPaO.class);
        click(screen, R.id.linearLayoutPantPrincipalDeportePasosOpcionesDibujarLimiteObjetivo);
        confirm();
        Intent rewarded = nextStarted();
        assertEquals(WDPAMR.class.getName(), rewarded.getComponent().getClassName());
        assertEquals(1351, rewarded.getIntExtra("mOpcionActivar", 0));
        assertEquals("true", rewarded.getStringExtra("mValorOpcion"));
        click(screen, R.id.linearLayoutPantPrincipalDeportePasosOpcionesColoresSegunCantidadPasos);
        Intent premium = nextStarted();
        assertEquals(WDPPr.class.getName(), premium.getComponent().getClassName());
        assertTrue(premium.getBooleanExtra("parametro_1", false));
        assertEquals("false", new OpcionesStore(app).getOption(1351));
        assertEquals("false", new OpcionesStore(app).getOption(1350));

        // With option 62 "true", both rows switch their options directly, with no video or premium
        // screen in between.
        options.saveOption(62, "true");
        screen = start(WDPPDPaO.class);
        click(screen, R.id.linearLayoutPantPrincipalDeportePasosOpcionesDibujarLimiteObjetivo);
        click(screen, R.id.linearLayoutPantPrincipalDeportePasosOpcionesColoresSegunCantidadPasos);
        assertEquals("true", new OpcionesStore(app).getOption(1351));
        assertEquals("true", new OpcionesStore(app).getOption(1350));
    }

    @Test
    public void stepsOptionsGoalStopsFallingAt500() {
        options.saveOption(1311, "1000");
        WDPPDPaO screen = start(WDPPDPaO.class);
        click(screen, R.id.imageViewPantPrincipalDeportePasosOpcionesMenosPasos);
        assertEquals("500", new OpcionesStore(app).getOption(1311));
        assertFalse(screen.findViewById(R.id.imageViewPantPrincipalDeportePasosOpcionesMenosPasos).isEnabled());
    }

    /**
     * Four events are stored with types 600, 500, 610 and 21, but the screen counts three, so the
     * type 21 event is not counted as a sport record.
     */
    @Test
    public void syncOptionsCountKeepDaysDeleteNowAndResync() throws Exception {
        watch.WatchStandIn watch = watchConnected();
        long now = System.currentTimeMillis();
        store(now - 20 * DAY, 600, 100, "");
        store(now - 2 * DAY, 500, 70, "");
        store(now - DAY, 610, 300, "");
        store(now - 20 * DAY, 21, 1, "");
        WDPPDPOS screen = start(WDPPDPOS.class);
        assertEquals(app.getString(R.string.txt_datos_registrados, "3"), text(screen, R.id.textViewPantPrincipalDeporteOpcionesSincronizacionCantidadDeRegistros));

        SeekBar keep = screen.findViewById(R.id.seekBarPantPrincipalDeporteOpcionesSincronizacionTiempoConservarDatos);
        keep.setProgress(1);
        // setProgress alone does not save; calling onStopTrackingTouch stands in for lifting the
        // finger, which is when the screen stores option 1755.
        shadowOf(keep).getOnSeekBarChangeListener().onStopTrackingTouch(keep);
        assertEquals("1", new OpcionesStore(app).getOption(1755));
        // At keep position 1, only the 600-type record from 20 days ago is due for deletion; the
        // records from one and two days ago are not.
        assertEquals(app.getString(R.string.txt_registros_a_eliminar, "1"), text(screen, R.id.textViewPantPrincipalDeporteOpcionesSincronizacionDatosEliminar));
        click(screen, R.id.textViewPantPrincipalDeporteOpcionesSincronizacionEliminarRegistrosAhora);
        assertEquals(app.getString(R.string.txt_datos_registrados, "2"), text(screen, R.id.textViewPantPrincipalDeporteOpcionesSincronizacionCantidadDeRegistros));
        // Delete now takes the count from 3 to 2, while the type 21 event, just as old, is still
        // there.
        assertEquals(1, new EventRecordStore(app).countBatteryEvents("tipo_evento = 21"));

        click(screen, R.id.textViewPantPrincipalDeporteOpcionesSincronizacionResincronizar);
        // Resync sends 1150:1158 to the watch once and shows the resync-all message; the test
        // waits for both, since they come through WDS.
        until(() -> watch.received("1150:1158").size() == 1 && ShadowDialog.getLatestDialog() != null && app.getString(R.string.txt_resincronizar_todos_registros_mensaje).equals(alertMessage()));
    }
    /**
     * The data WDS sends with message code 2: the connection state and the watch's battery/plug
     * state.
     */
    static Bundle state(int connection, int battery) {
        Bundle b = new Bundle();
        b.putInt("mUltimoEstadoConexion", connection);
        b.putInt("mBateriaEstadoEnchufadoSmartwatch", battery);
        return b;
    }

    /**
     * Moves a seek bar and then fires the release callback, which is when these screens save.
     */
    static void release(SeekBar bar, int position) {
        bar.setProgress(position);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * The most recently broadcast command; this throws if nothing has been sent yet.
     */
    String lastCommand() {
        return watchCommands().get(watchCommands().size() - 1);
    }

    @Test
    public void pulseOptionsRecordPulseThroughTheWatchChecksSetTimesAndVerifyNow() throws Exception {
        watch.WatchStandIn watch = watchConnected();
        watch.pulse = 64;
        WDPPDPuO screen = start(WDPPDPuO.class);
        click(screen, R.id.linearLayoutPantPrincipalDeportePulsoOpcionesRegistrarPulso);
        until(() -> "true".equals(new OpcionesStore(app).getOption(1400)));
        assertEquals(1, watch.received("1500:1512").size());
        assertEquals(1, watch.received("1500:1530").size());

        release(screen.findViewById(R.id.seekBarPantPrincipalDeportePulsoOpcionesIntervaloRegistros), 2);
        // Interval position 2 stores 3600000 ms, which is one hour.
        assertEquals("3600000", new OpcionesStore(app).getOption(1401));
        release(screen.findViewById(R.id.seekBarPantPrincipalDeportePulsoOpcionesTiempoMaximoMedicion), 4);
        // Maximum-measurement position 4 stores 600000 ms, which is ten minutes.
        assertEquals("600000", new OpcionesStore(app).getOption(1402));
        click(screen, R.id.linearLayoutPantPrincipalDeportePulsoOpcionesForzarActivacionProcesador);
        assertEquals("true", new OpcionesStore(app).getOption(1405));

        click(screen, R.id.textViewPantPrincipalDeportePulsoOpcionesVerificarAhora);
        confirm();
        String recorded = app.getString(R.string.txt_mensaje_registro_pulso) + app.getString(R.string.txt_despertar_procesador_tomar_pulso);
        until(() -> recorded.equals(alertMessage()));
        assertEquals("1500:1540:0:10", watch.received("1500:1540").get(0));
        assertEquals("64", text(screen, R.id.textViewPantPrincipalDeportePulsoOpcionesUltimoPulso));
    }

    @Test
    public void pulseOptionsStopRecordingAtOnceAndAVerificationWithoutReadingSaysSo() throws Exception {
        options.saveOption(1400, "true");
        WDPPDPuO screen = start(WDPPDPuO.class);
        click(screen, R.id.linearLayoutPantPrincipalDeportePulsoOpcionesRegistrarPulso);
        assertEquals("false", new OpcionesStore(app).getOption(1400));
        assertEquals("1500:1545", lastCommand());
        wds.reply(2, state(51, 0));
        click(screen, R.id.textViewPantPrincipalDeportePulsoOpcionesVerificarAhora);
        assertEquals(app.getString(R.string.txt_mensaje_iniciar_verificacion_pulso_conectado), alertMessage());
        confirm();
        // Two dialogs are confirmed in turn before the verify command is sent.
        confirm();
        assertEquals("1500:1540:0:10", lastCommand());
        // An empty 1550 reply means no reading, which brings up the no-pulse message plus the
        // wake-the-processor text.
        wds.reply(1550, new Bundle());
        assertEquals(app.getString(R.string.txt_mensaje_no_registro_pulso) + app.getString(R.string.txt_despertar_procesador_tomar_pulso), alertMessage());
    }

    @Test
    public void wizardChecksPermissionsAndSensorsSavesTheChoicesAndOpensStepsOptions() throws Exception {
        watch.WatchStandIn watch = watchConnected();
        WDPPDPC screen = start(WDPPDPC.class);
        // The wizard stores "I" for option 1020 and "L" for option 1030 as soon as it starts.
        assertEquals("I", new OpcionesStore(app).getOption(1020));
        assertEquals("L", new OpcionesStore(app).getOption(1030));
        click(screen, R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonDerecha);
        // Next with a connected watch sends 1500:1530 and shows the sensors page. The watch
        // answers asynchronously, so both ok boxes are polled for.
        until(() -> watch.received("1500:1530").size() == 1 && android.view.View.VISIBLE == screen.findViewById(R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracionCuerpoSensores).getVisibility());
        until(() -> screen.findViewById(R.id.checkBoxPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresOkPasos).isShown()
                && screen.findViewById(R.id.checkBoxPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresOkPulso).isShown());
        click(screen, R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonDerecha);
        // The Next after the sensor checks turns both steps (1310) and pulse (1400) recording on.
        assertEquals("true", new OpcionesStore(app).getOption(1310));
        assertEquals("true", new OpcionesStore(app).getOption(1400));
        click(screen, R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonAccion);
        assertEquals(WDPPDPaO.class.getName(), nextStarted().getComponent().getClassName());
        click(screen, R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonDerecha);
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracionCuerpoPulso).getVisibility());
        click(screen, R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracionPulsoForzarActivacionProcesador);
        assertEquals("true", new OpcionesStore(app).getOption(1405));
        click(screen, R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonDerecha);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wizardWaitsForPermissionsAndFinishesWithBothOffWhenNoSensorIsFound() throws Exception {
        WDPPDPC screen = start(WDPPDPC.class);
        click(screen, R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonDerecha);
        assertTrue(watchCommands().isEmpty());
        wds.reply(2, state(51, 0));
        click(screen, R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonDerecha);
        wds.reply(1510, flag("mResultadoPermisos", false));
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracionPermisos).getVisibility());
        click(screen, R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonDerecha);
        assertEquals(1, watchCommands().size());
        wds.reply(1511, flag("mResultadoSolicitudPermisos", true));
        wds.reply(1520, flag("mResultadoSensorPasos", false));
        click(screen, R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonDerecha);
        assertEquals(app.getString(R.string.txt_sensores_verificados_esperar), alertMessage());
        wds.reply(1530, flag("mResultadoSensorPulso", false));
        // Set to "true" just before, so the check below shows that the wizard itself writes
        // "false".
        options.saveOption(1310, "true");
        click(screen, R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonDerecha);
        assertEquals("false", new OpcionesStore(app).getOption(1310));
        assertTrue(screen.isFinishing());
    }

}
