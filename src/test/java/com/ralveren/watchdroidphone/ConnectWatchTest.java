/*
 * Drives WDPICo and the two screens it starts, WDPLCQR for scanning and WDPDi for the paired list,
 * under Robolectric, with Host playing Bluetooth and the watch in range and, in one test, FakeWds
 * playing the WDS service. Results are read from options 10 and 11 (the Base64 name and address),
 * from the last options broadcast, from the status text and from dialogs and toasts. Child screens
 * are run by hand: the connector is paused and stopped, the child is built from the intent the
 * connector started, and its result is fed back before the connector resumes, as Android orders
 * it.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.WatchHost.b64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.ralveren.watchdroidphone.Host.FakeWds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

import watch.WatchStandIn;

/** Connect a watch on WDPICo, by QR code (WDPLCQR) or by picking a paired device (WDPDi). */
@RunWith(RobolectricTestRunner.class)
public class ConnectWatchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Null unless a test plays the service; when set, open builds the screen directly instead of
     * launching it bound to the real service.
     */
    private FakeWds wds;
    private ActivityController<WDPICo> controller;

    @Before
    public void bluetoothOn() {
        // Host state is reset so that a watch or pairing from an earlier test does not carry over.
        Host.reset();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** WDPICo as the guide (configuring) or the main screen starts it; bound to the real WDS unless the test plays it. */
    private WDPICo open(boolean configuring) {
        // The configuring extra selects guide mode: with true, continue goes on to the guide; with
        // false, the previous button is hidden and continue reads Close.
        Intent i = new Intent(app, WDPICo.class).putExtra("mBanderaConfigurando", configuring).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        controller = wds == null ? Host.launch(WDPICo.class, i) : Robolectric.buildActivity(WDPICo.class, i).setup();
        Host.idle();
        return controller.get();
    }

    private void pair(String name, String mac) {
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        // Replaces the bonded set with this one device.
        shadowOf(adapter).setBondedDevices(Set.of(d));
    }

    private String option(int n) {
        OpcionesStore o = new OpcionesStore(app);
        String v = o.getOption(n);
        // A new store for each read, closed afterwards, so each value comes fresh from the
        // database.
        o.closeDatabase();
        return v;
    }

    private int lastOptionsBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks back from the newest broadcast to the last options broadcast; the loop has no
        // lower bound, so the test must have caused at least one.
        for (int i = sent.size() - 1; ; i--) {
            if (sent.get(i).getAction().equals("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES")) return sent.get(i).getIntExtra("NOTIFICACIONES_ACCION", 0);
        }
    }

    private String status(Activity a) {
        return ((TextView) a.findViewById(R.id.textViewPantInicioConectarEstado)).getText().toString();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Scans code on WDPLCQR (the scanner hands its result handler what the camera decoded) and returns to WDPICo. */
    private void scan(WDPICo c, String code) {
        c.findViewById(R.id.textViewPantInicioConectarEscanQR).performClick();
        // The scanner is started for a result with request code 2308.
        ShadowActivity.IntentForResult asked = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(WDPLCQR.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(2308, asked.requestCode);
        // The connector is stopped while the scanner runs, and camera permission is granted so the
        // scanner can start.
        controller.pause().stop();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        WDPLCQR qr = Robolectric.buildActivity(WDPLCQR.class, asked.intent).setup().get();
        // handleResult gets the raw text as if the camera had decoded it.
        qr.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        assertTrue(qr.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        // Restart and start, then the result, then resume: the order in which Android delivers an
        // activity result.
        controller.restart().start();
        shadowOf(c).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        controller.resume();
        Host.idle();
    }

    @Test
    public void qrCodeSavesTheWatchWdsConnectsToItAndContinueGoesToGuideStepTwo() throws Exception {
        Host.watchInRange("AA:BB:CC:DD:EE:01");
        WDPICo c = open(true);
        // The QR text is the Base64 name and the Base64 address joined by a colon.
        scan(c, b64("Reloj QR") + ":" + b64("AA:BB:CC:DD:EE:01"));
        assertEquals(b64("Reloj QR"), option(10));
        assertEquals(b64("AA:BB:CC:DD:EE:01"), option(11));
        // A QR choice ends with options broadcast 306; the paired-list choice in the next test
        // gives 307.
        assertEquals(306, lastOptionsBroadcast());

        WatchHost.until(() -> status(c).startsWith("Conectado a Reloj QR"));
        // The first connection brings the ad notice dialog, which is dismissed before continuing.
        AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_conexion_inicial_publicidad), message(ad));
        ad.getButton(Dialog.BUTTON_POSITIVE).performClick();
        c.findViewById(R.id.textViewPantInicioConectarContinuar).performClick();
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(WDPIC.class.getName(), guide.getComponent().getClassName());
        // In guide mode, continue opens WDPIC at step 2 and closes this screen.
        assertEquals(2, guide.getIntExtra("mIndiAccionConsejo", 0));
        assertTrue(c.isFinishing());
    }

    @Test
    public void pickingAPairedDeviceSavesItWdsConnectsAndCloseCloses() throws Exception {
        pair("Reloj Lista", "AA:BB:CC:DD:EE:02");
        Host.watchInRange("AA:BB:CC:DD:EE:02");
        WDPICo c = open(false);
        // Opened from the main screen: no previous button, and continue reads Close.
        assertEquals(View.INVISIBLE, c.findViewById(R.id.textViewPantInicioConectarAnterior).getVisibility());
        assertEquals(app.getString(R.string.txt_cerrar), ((TextView) c.findViewById(R.id.textViewPantInicioConectarContinuar)).getText().toString());
        c.findViewById(R.id.textViewPantInicioConectarSeleccionar).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        // The connector is stopped while the list runs in front of it.
        controller.pause().stop();
        WDPDi list = Robolectric.buildActivity(WDPDi.class, pick).setup().get();
        ListView lv = list.findViewById(R.id.listPantDispositivos);
        // Row 0 is built straight from the adapter to read the shown name and address.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Reloj Lista", ((TextView) row.findViewById(R.id.textViewPantDispositivosNombres)).getText().toString());
        assertEquals("AA:BB:CC:DD:EE:02", ((TextView) row.findViewById(R.id.textViewPantDispositivosDirMac)).getText().toString());
        shadowOf(lv).performItemClick(0);
        assertEquals(b64("Reloj Lista"), option(10));
        assertEquals(b64("AA:BB:CC:DD:EE:02"), option(11));
        assertEquals(307, lastOptionsBroadcast());
        assertTrue(list.isFinishing());

        controller.restart().start().resume();
        // The status counts time since connecting; 00:00:0 means under ten seconds.
        WatchHost.until(() -> status(c).startsWith("Conectado a Reloj Lista desde hace 00:00:0"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        c.findViewById(R.id.textViewPantInicioConectarContinuar).performClick();
        assertTrue(c.isFinishing());
    }

    @Test
    public void aQrNamingAWatchOutOfRangeIsNotConnectedAndAfterThreeTriesTheQrErrorShows() throws Exception {
        Host.watchInRange("AA:BB:CC:DD:EE:01");
        WDPICo c = open(true);
        scan(c, b64("Otro") + ":" + b64("AA:BB:CC:DD:EE:09"));
        // Formats the retry text with a marker and keeps the part before it, so startsWith matches
        // whatever value fills that place.
        String retrying = app.getString(R.string.txt_pant_inicio_desconectado_autoconectar, "@").split("@")[0];
        // Each pass waits for the retry status, then moves the clock 30 seconds on to the next
        // try.
        for (int attempt = 1; attempt < 3; attempt++) {
            WatchHost.until(() -> status(c).startsWith(retrying));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        }
        // After the tries, the QR error replaces the retry status.
        WatchHost.until(() -> status(c).equals(app.getString(R.string.txt_pant_principal_error_conexion_qr)));
    }

    @Test
    public void qrWithoutAddressIsMatchedByNameAmongPairedDevicesElseItsFieldsAreKept() {
        pair("Reloj Par", "AA:BB:CC:DD:EE:03");
        WDPICo c = open(true);
        // The address 02:00:00:00:00:00 is not stored; the name finds the paired device, and its
        // real address is saved.
        scan(c, b64("Reloj Par") + ":" + b64("02:00:00:00:00:00"));
        assertEquals(b64("AA:BB:CC:DD:EE:03"), option(11));
        // No paired device has this name, so a not-found dialog shows and both fields are stored
        // as given.
        scan(c, b64("Otro") + ":" + b64("N/N"));
        assertEquals(app.getString(R.string.txt_dispositivo_no_encontrado), message(ShadowDialog.getLatestDialog()));
        assertEquals(b64("Otro"), option(10));
        assertEquals(b64("N/N"), option(11));
        assertEquals(306, lastOptionsBroadcast());
        scan(c, "sin-separador");
        assertEquals("Error retrieving the QR", ShadowToast.getTextOfLatestToast());
        // Previous goes back to step 1 of the guide and closes this screen.
        c.findViewById(R.id.textViewPantInicioConectarAnterior).performClick();
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("mIndiAccionConsejo", 0));
        assertTrue(c.isFinishing());
    }

    @Test
    public void refusedCameraReturnsNoCode() {
        WDPLCQR qr = Robolectric.buildActivity(WDPLCQR.class, new Intent(app, WDPLCQR.class)).setup().get();
        // On start, the scanner asks for the camera with request code 1411.
        ShadowActivity.PermissionsRequest asked = shadowOf(qr).getLastRequestedPermission();
        assertEquals(1411, asked.requestCode);
        qr.onRequestPermissionsResult(1411, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_mensaje_sin_permisos_camara), message(d));
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(qr.isFinishing());
        // The extra defaults to true, so reading false shows that the scanner set it.
        assertEquals(false, shadowOf(qr).getResultIntent().getBooleanExtra("mResultadoQREscaneado", true));
        assertEquals("", shadowOf(qr).getResultIntent().getStringExtra("mCodigoQREscaneado"));
    }

    @Test
    public void statusActionTurnsBluetoothOnStartsServiceOrRetriesAndCloseAsksWhileNotConnected() throws Exception {
        // The test plays the service through FakeWds, so open builds the screen directly and the
        // screen's requests are read from wds.
        wds = new FakeWds().bound();
        WDPICo none = open(false);
        wds.reply(2, FakeWds.state(true, 55));
        // No watch saved: the status says so and the action link is hidden.
        assertEquals(app.getString(R.string.txt_pant_inicio_sin_reloj), status(none));
        assertEquals(View.INVISIBLE, none.findViewById(R.id.textViewPantInicioConectarEstadoAccion).getVisibility());
        Host.saveWatch(app, "Reloj", "AA:BB:CC:DD:EE:04");
        // A saved watch with Bluetooth off: the action link then turns the adapter on.
        shadowOf(adapter).setEnabled(false);
        WDPICo c = open(false);
        wds.reply(2, FakeWds.state(true, 50));
        assertEquals(app.getString(R.string.txt_pant_inicio_bt_apagado), status(c));
        c.findViewById(R.id.textViewPantInicioConectarEstadoAccion).performClick();
        assertTrue(adapter.isEnabled());
        // The state broadcast tells the screen that Bluetooth is on; the next state reply then
        // makes the status show the service as off.
        c.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        wds.reply(2, FakeWds.state(false, 50));
        assertEquals(app.getString(R.string.txt_pant_inicio_serv_conex_apagado), status(c));
        c.findViewById(R.id.textViewPantInicioConectarEstadoAccion).performClick();
        wds.reply(2, FakeWds.state(true, 54));
        c.findViewById(R.id.textViewPantInicioConectarEstadoAccion).performClick();
        Host.idle();
        // The two action clicks leave 201 and then 203 as the last codes sent to the service.
        assertEquals(List.of(201, 203), wds.whats().subList(wds.got.size() - 2, wds.got.size()));
        c.findViewById(R.id.textViewPantInicioConectarContinuar).performClick();
        // Closing while not connected asks first; accepting closes the screen.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_pant_inicio_conectar_sin_conectar), message(ask));
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(c.isFinishing());
    }

    @Test
    public void firstConnectionWarnsOfAnAdOnceThenAmazfitWatchesAreOfferedSmallerTexts() throws Exception {
        Host.saveWatch(app, "Amazfit", "AA:BB:CC:DD:EE:05");
        WatchStandIn watch = Host.watchInRange("AA:BB:CC:DD:EE:05");
        // Brand and model the watch reports; the next test uses HUAMI in capitals, and both bring
        // the offer.
        watch.brand = "Huami";
        watch.model = "Amazfit GTR";
        WDPICo first = open(true);
        WatchHost.until(() -> status(first).startsWith("Conectado a Amazfit"));
        AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_conexion_inicial_publicidad), message(ad));
        ad.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        // On the second opening the notice has already been shown, and the smaller-text offer
        // appears.
        open(true);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_pant_inicio_conectar_amazfit_tam_textos), message(sizes));
        sizes.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Accepting stores 15 in options 30 to 32 and 20 in options 33 and 34, then broadcasts
        // 301.
        assertEquals(List.of("15", "15", "15", "20", "20"), List.of(option(30), option(31), option(32), option(34), option(33)));
        assertEquals(301, lastOptionsBroadcast());
        open(true);
        // A third opening shows no new dialog: the latest dialog is still the accepted offer.
        assertEquals(sizes, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anAdGivenIsShownAfterTheNoticeAndTheAmazfitOfferFollowsAtOnce() throws Exception {
        // Turns on giving an ad for this test; the finally turns it off so later tests are not
        // affected.
        com.google.android.gms.ads.InterstitialAd.testGiveAd(true);
        try {
            Host.saveWatch(app, "Amazfit", "AA:BB:CC:DD:EE:06");
            WatchStandIn watch = Host.watchInRange("AA:BB:CC:DD:EE:06");
            watch.brand = "HUAMI";
            watch.model = "Amazfit Bip";
            WDPICo c = open(true);
            WatchHost.until(() -> status(c).startsWith("Conectado a Amazfit"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            Host.idle();
            // Once the notice is accepted and the ad shown, the offer follows without reopening
            // the screen.
            assertEquals(app.getString(R.string.txt_pant_inicio_conectar_amazfit_tam_textos), message(ShadowDialog.getLatestDialog()));
        } finally {
            com.google.android.gms.ads.InterstitialAd.testGiveAd(false);
        }
    }

    @Test
    public void deviceListWithBluetoothOffSaysSoAndCloses() {
        shadowOf(adapter).setEnabled(false);
        WDPDi list = Robolectric.buildActivity(WDPDi.class, new Intent(app, WDPDi.class)).setup().get();
        // With Bluetooth off, the list screen shows a toast and finishes at once.
        assertEquals(app.getString(R.string.txt_estado_bt_apagado), ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }
}
