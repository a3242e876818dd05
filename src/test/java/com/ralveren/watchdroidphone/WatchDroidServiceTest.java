/*
 * Runs WDS end to end from both of its sides. Screens bind to it and exchange Messages through a
 * Messenger, broadcasts play the listener services, and a WatchStandIn from Host answers on the
 * watch's side. Before each test Host is reset and one watch, "Reloj" at MAC, is saved. connected
 * then starts WDS the way WDIS does, registers a Screen and waits until the status reply says 51
 * with the watch's versionName. Replies pile up in each Screen for the whole test, so checks read
 * the last matching one or count them.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.WatchHost.b64;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import watch.WatchStandIn;

/** WDS as the app drives it: screens register a Messenger, listeners broadcast, the watch stand-in answers. */
@RunWith(RobolectricTestRunner.class)
public class WatchDroidServiceTest {
    /**
     * Saved as the paired watch in pairedWatch and matched as the dispositivo column in the event
     * log query.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by connected or directly by buildService; the Screen constructor binds through it, so it
     * must be set before any Screen is made.
     */
    private ServiceController<WDS> service;
    /**
     * Replaced whenever a test brings a watch into range, so lambdas that read it see the newest
     * watch.
     */
    private WatchStandIn watch;

    /** A screen's side: the messages the service sent to its reply Messenger. */
    private class Screen {
        final List<Message> replies = new ArrayList<>();
        final Messenger me = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message m) {
                // Copied with Message.obtain because the looper recycles the delivered Message
                // once handleMessage returns, which would clear its what and data.
                replies.add(Message.obtain(m));
            }
        });
        Messenger toService;

        /**
         * Each Screen binds its own Messenger and registers with what set to the register code,
         * arg1 and arg2 set to 1, and replyTo me. The codes used below are 111, 149, 151, 169, 193
         * and 5012.
         */
        Screen(int register) {
            toService = new Messenger(service.get().onBind(new Intent(app, WDS.class)));
            Message m = Message.obtain(null, register, 1, 1);
            m.replyTo = me;
            send(m);
        }

        void send(Message m) {
            try {
                toService.send(m);
            } catch (Exception e) {
                // A RemoteException from send fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            // Idling after each send lets the service handle the message and deliver its replies
            // before the caller asserts.
            ShadowLooper.idleMainLooper();
        }

        void send(int what, Bundle data) {
            Message m = Message.obtain(null, what);
            m.setData(data);
            send(m);
        }

        /**
         * Returns the data bundles of every reply with that what, in arrival order; empty if none
         * came.
         */
        List<Bundle> got(int what) {
            List<Bundle> found = new ArrayList<>();
            for (Message m : replies) if (m.what == what) found.add(m.getData());
            return found;
        }

        /**
         * Status replies use what 2. Returns the last mUltimoEstadoConexion, or 0 before any
         * status. In these tests 51 is what connected waits for, 50 follows the watch leaving or
         * message 200, and 55 comes with option 11 empty.
         */
        int state() {
            List<Bundle> s = got(2);
            return s.isEmpty() ? 0 : s.get(s.size() - 1).getInt("mUltimoEstadoConexion");
        }
    }

    @Before
    public void pairedWatch() {
        // Each test starts from Host.reset and exactly one saved watch.
        Host.reset();
        Host.saveWatch(app, "Reloj", MAC);
    }

    private void saveOption(int id, String value) {
        OpcionesStore o = new OpcionesStore(app);
        o.saveOption(id, value);
        // The database is closed after each single write.
        o.closeDatabase();
    }

    /** The watch in range: it answers on the socket that the phone's RFCOMM connect will get. */
    private WatchStandIn watchInRange() throws Exception {
        // Overwrites the field, so watch now points at this newly in-range watch.
        watch = Host.watchInRange(MAC);
        return watch;
    }


    /** WDIS starts WDS as the app does; a screen registers and the watch connects. */
    private Screen connected(int register) throws Exception {
        // The watch must be in range before WDS starts, because the connection attempt begins as
        // soon as WDIS starts the service.
        watchInRange();
        new WDIS().onReceive(app, null);
        // WDIS receives a null intent and must still start WDS; that intent is then handed to
        // Host.startWds.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WDS.class.getName(), started.getComponent().getClassName());
        service = Host.startWds(started);
        Screen screen = new Screen(register);
        // Waits for both the connected state and the watch's versionName in the latest status,
        // since the version can arrive in a later status than the state.
        WatchHost.until(() -> screen.state() == 51 && watch.versionName.equals(screen.got(2).get(screen.got(2).size() - 1).getString("mVersionNameConectado")));
        return screen;
    }

    private int watchStatus(Screen screen, String key) {
        return screen.got(2).get(screen.got(2).size() - 1).getInt(key);
    }

    @Test
    public void connectsToTheWatchAndReportsItsStatusToTheScreens() throws Exception {
        Screen main = connected(111);
        WatchHost.until(() -> watchStatus(main, "mBateriaNivelSmartwatch") == 80);   // the battery comes in a frame of its own
        // With the watch's version known, mEstadoVersion is 0 and mVersionAPKConectado is 15; the
        // first status already reports mEstadoServicioConexiones as true.
        assertEquals(0, watchStatus(main, "mEstadoVersion"));
        assertEquals(15, watchStatus(main, "mVersionAPKConectado"));
        assertTrue(main.got(2).get(0).getBoolean("mEstadoServicioConexiones"));
        // The options frame must carry option 14 as true, either as its first pair or between
        // other pairs.
        WatchHost.until(() -> watch.options.startsWith("14:true:") || watch.options.contains(":14:true:"));
    }

    @Test
    public void theConnectionOptionsApplyOnConnectAndDisconnect() throws Exception {
        // With options 15, 20, 81 and 311 on and mode 2 in option 82, connecting sends
        // "700:707:1:2" first, holds a wake lock, shows the connected toast and vibrates.
        for (int option : new int[]{15, 20, 81, 311}) saveOption(option, "true");
        saveOption(82, "2");
        Screen main = connected(111);
        WatchHost.until(() -> !watch.received("700:707:").isEmpty());
        assertEquals("700:707:1:2", watch.received("700:707:").get(0));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(app.getString(R.string.txt_estado_conectado), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Message 200 disconnects: the wake lock is released and the disconnected toast replaces
        // the connected one.
        main.send(Message.obtain(null, 200, 0, 0));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(app.getString(R.string.txt_estado_desconectado), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changedOptionsGoToTheWatchAndANewWatchFromTheQrIsConnected() throws Exception {
        Screen main = connected(111);
        saveOption(15, "true");
        // Broadcasting 301 after saving option 15 sends a second "300:301:" frame containing
        // ":15:true:", and WDS broadcasts 302 to the notification listener.
        app.sendBroadcast(new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES").putExtra("NOTIFICACIONES_ACCION", 301));
        WatchHost.until(() -> watch.received("300:301:").size() == 2);
        assertTrue(watch.received("300:301:").get(1).contains(":15:true:"));
        assertEquals(302, broadcasts("NOTIFICATION_LISTENER_SERVICE").get(0).getIntExtra("NOTIFICACIONES_ACCION", 0));

        WatchStandIn old = watch;
        // Option 11 holds the watch MAC in Base64. Action 306 makes WDS connect to this second
        // watch, and the first watch still has only the one "20:25" it got on connect.
        saveOption(11, b64("AA:BB:CC:DD:EE:02"));
        watch = Host.watchInRange("AA:BB:CC:DD:EE:02");
        app.sendBroadcast(new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES").putExtra("NOTIFICACIONES_ACCION", 306));
        WatchHost.until(() -> watch.received("20:25").size() == 1 && main.state() == 51);
        assertEquals(1, old.received("20:25").size());
        // The switch by action 306 leaves mBanderaConectoPorQR false in the latest status.
        assertFalse(main.got(2).get(main.got(2).size() - 1).getBoolean("mBanderaConectoPorQR"));
    }

    @Test
    public void theUpdateRequestOpensTheUpdateScreenAndKeepsTheButtonOff() throws Exception {
        Screen main = connected(111);
        // Request 21 answers what 21 with parametro_1 false and starts WDPAEA.
        main.send(Message.obtain(null, 21, 0, 0));
        assertFalse(main.got(21).get(0).getBoolean("parametro_1"));
        assertEquals("com.ralveren.watchdroidphone.WDPAEA", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUpdateLeftPendingWhenTheLinkDropsIsNotSentToTheNextScreenThatRegisters() throws Exception {
        Screen main = connected(111);
        main.send(Message.obtain(null, 21, 0, 0));
        // The update request stays pending when the link drops; a screen registering afterwards
        // with 149 gets no 357 reply.
        watch.leave();
        WatchHost.until(() -> main.state() == 50);
        Screen files = new Screen(149);
        ShadowLooper.idleMainLooper();
        assertTrue(files.got(357).isEmpty());
    }

    @Test
    public void losingTheLinkReportsDisconnectedRaisesTheAntiLostAlarmAndReconnectsAfterTheWait() throws Exception {
        // Option 80 on makes losing the link start WDPMP with parametro_1 705 and report a
        // 30-second wait in mCantSegEspera.
        saveOption(80, "true");
        Screen main = connected(111);
        watch.leave();
        WatchHost.until(() -> main.state() == 50);
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ralveren.watchdroidphone.WDPMP", alarm.getComponent().getClassName());
        assertEquals(705, alarm.getIntExtra("parametro_1", 0));
        assertEquals(30, watchStatus(main, "mCantSegEspera"));

        watchInRange();
        // The watch is back in range, but 29 seconds of idling leave the state at 50; only the
        // 30th second starts the reconnection that reaches 51.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(50, main.state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WatchHost.until(() -> main.state() == 51);
    }

    @Test
    public void forwardsTheListenersNotificationsAndAnswersToTheWatch() throws Exception {
        connected(169);
        // The frame is "500:501:", then the Base64 key, the package, an empty field, two S/I
        // fields, the Base64 title and text, and two empty fields; it must reach the watch
        // unchanged.
        String notification = "500:501:" + b64("0|com.whatsapp|1") + ":com.whatsapp::S/I:S/I:" + b64("Ana") + ":" + b64("Hola") + "::";
        app.sendBroadcast(new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER").putExtra("NOTIFICACIONES_NOTIFICACION_A_ENVIAR", notification));
        // The listener hands the action's id in Base64 already (519), an error as plain text (520).
        String id = Base64.encodeToString("id-7".getBytes(), Base64.NO_WRAP);
        app.sendBroadcast(new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_RESPUESTA").putExtra("NOTIFICACIONES_ACCION", 519).putExtra("parametro_1", id));
        app.sendBroadcast(new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_RESPUESTA").putExtra("NOTIFICACIONES_ACCION", 520).putExtra("parametro_1", "Error"));
        // Three "500:" frames are expected: the notification, 519 with the id passed through as it
        // is, and 520 with its text encoded in Base64 without wrapping.
        WatchHost.until(() -> watch.received("500:").size() == 3);
        assertEquals(notification, watch.received("500:501:").get(0));
        assertEquals("500:519:" + id, watch.received("500:519:").get(0));
        assertEquals("500:520:" + Base64.encodeToString("Error".getBytes(), Base64.NO_WRAP), watch.received("500:520:").get(0));
    }

    @Test
    public void relaysTheWatchsCommandsToTheNotificationAndMusicListeners() throws Exception {
        connected(111);
        // WDS decodes the reply text and the dismiss key before broadcasting but keeps the reply
        // id in Base64; "600:622" goes to the music listener as 622. The wait is on the music
        // broadcast, which is sent last.
        watch.send("500:503:" + b64("reply-3") + ":" + b64("Voy en camino"));
        watch.send("500:510:" + b64("0|com.whatsapp|1"));
        watch.send("600:622");
        WatchHost.until(() -> broadcasts("NOTIFICATION_LISTENER_SERVICE_MUSICA").size() == 1);
        List<Intent> listener = broadcasts("NOTIFICATION_LISTENER_SERVICE");
        assertEquals(503, listener.get(0).getIntExtra("NOTIFICACIONES_ACCION", 0));
        assertEquals(b64("reply-3"), listener.get(0).getStringExtra("NOTIFICACIONES_ID_RESPUESTA"));
        assertEquals("Voy en camino", listener.get(0).getStringExtra("NOTIFICACIONES_TEXTO_RESPUESTA"));
        assertEquals("0|com.whatsapp|1", listener.get(1).getStringExtra("NOTIFICACIONES_ID_DESCARTAR"));
        assertEquals(622, broadcasts("NOTIFICATION_LISTENER_SERVICE_MUSICA").get(0).getIntExtra("NOTIFICACIONES_ACCION", 0));
    }

    private List<Intent> broadcasts(String action) {
        // Collects every broadcast whose action is the package prefix plus the given suffix, in
        // send order.
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (("com.ralveren.watchdroidphone." + action).equals(i.getAction())) found.add(i);
        }
        return found;
    }

    @Test
    public void syncsTheWatchsEventsInTheRangeIntoTheEventLog() throws Exception {
        Screen battery = connected(193);
        // record arguments map to fecha_hora, tipo_evento and valor, as the log query shows. The
        // condition selects times 0 to 5000 and types 5 and 11, so the 1000 and 2000 records sync
        // and the 9000 one stays on the watch.
        watch.record(1000, 5, 90, "");
        watch.record(2000, 11, 91, "");
        watch.record(9000, 5, 50, "");
        Bundle sync = new Bundle();
        sync.putString("mCondicionBase64", b64(" AND (fecha_hora BETWEEN 0 AND 5000) AND tipo_evento IN (5, 11)"));
        sync.putString("mCondicionInicialBase64", b64("S/C"));
        battery.send(1151, sync);
        WatchHost.until(() -> !battery.got(1156).isEmpty());

        // Reply 1160 reports the sync starting and then ending. The last 1152 shows 2 events at
        // the start and 0 left, and the log holds exactly 2 rows.
        assertTrue(battery.got(1160).get(0).getBoolean("mSincronizandoEventos"));
        assertFalse(battery.got(1160).get(1).getBoolean("mSincronizandoEventos"));
        Bundle last = battery.got(1152).get(battery.got(1152).size() - 1);
        assertEquals(2, last.getLong("mCantindadInicialEventosSinSincronizar"));
        assertEquals(0, last.getLong("mCantidadFaltaSincronizar"));
        EventRecordStore log = new EventRecordStore(app);
        assertEquals(91, log.getValue("SELECT valor FROM RegistrosDeEventos WHERE dispositivo = '" + MAC + "' AND tipo_evento = 11 AND fecha_hora = 2000"));
        assertEquals(2, log.getValue("SELECT COUNT(*) AS valor FROM RegistrosDeEventos"));
        WatchHost.until(() -> watch.unsynced() == 1);
    }

    @Test
    public void aSyncTheWatchReportsFailedEndsSoTheNextOneRuns() throws Exception {
        Screen battery = connected(193);
        watch.record(1000, 5, 90, "");
        Bundle sync = new Bundle();
        // A truncated SQL condition makes the watch report failure with 1157; a valid second
        // request still runs, answers 1156 and leaves nothing unsynced.
        sync.putString("mCondicionBase64", b64(" AND (fecha_hora BETWEEN"));
        sync.putString("mCondicionInicialBase64", b64("S/C"));
        battery.send(1151, sync);
        WatchHost.until(() -> !battery.got(1157).isEmpty());

        sync.putString("mCondicionBase64", b64(" AND tipo_evento = 5"));
        battery.send(1151, sync);
        WatchHost.until(() -> !battery.got(1156).isEmpty());
        WatchHost.until(() -> watch.unsynced() == 0);
    }

    @Test
    public void uploadsAFileToTheWatchInPartsWithProgress() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screen files = connected(149);
        byte[] content = new byte[40000];
        // Bytes repeat every 256, so a part written in the wrong place or twice fails the array
        // comparison.
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        File source = new File(app.getFilesDir(), "foto.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(content);
        }
        Bundle upload = new Bundle();
        upload.putInt("parametro_1", 351);
        upload.putString("parametro_2", source.getPath());
        upload.putString("parametro_3", "/Download/foto.jpg");
        // Code 350 with action 351 uploads from parametro_2 to parametro_3. The 40000 bytes go in
        // three parts, with progress 33, 66 and 100 in three 353 replies, one 356 and three
        // "350:353:" frames.
        files.send(350, upload);
        WatchHost.until(() -> !files.got(355).isEmpty());

        assertEquals(1, files.got(356).size());
        List<Integer> progress = new ArrayList<>();
        for (Bundle b : files.got(353)) progress.add(b.getInt("parametro_1"));
        assertEquals(List.of(33, 66, 100), progress);
        assertEquals(3, watch.received("350:353:").size());
        assertArrayEquals(content, watch.files.get("/Download/foto.jpg"));
    }

    @Test
    public void answersTheFolderRequestsOfTheDestinationPicker() throws Exception {
        Screen picker = connected(151);
        watch.files.put("/Download/a.txt", new byte[3]);
        Bundle info = new Bundle();
        info.putInt("parametro_1", 371);
        // Request 371 answers with "/Download/" in parametro_2 and the watch's freeBytes in
        // parametro_3.
        picker.send(370, info);
        WatchHost.until(() -> !picker.got(370).isEmpty());
        assertEquals("/Download/", picker.got(370).get(0).getString("parametro_2"));
        assertEquals(watch.freeBytes, picker.got(370).get(0).getLong("parametro_3"));
        Bundle list = new Bundle();
        list.putInt("parametro_1", 375);
        list.putString("parametro_2", b64("/Download/"));
        // Listing request 375 takes the folder in Base64 and answers 376 with "/" in parametro_2.
        // Entries are split by WD_SEP_AR_DI_TIPO, and each name is joined to its field by
        // WD_SEP_AR_DI.
        picker.send(370, list);
        WatchHost.until(() -> picker.got(370).size() == 2);
        assertEquals(376, picker.got(370).get(1).getInt("parametro_1"));
        assertEquals("/", picker.got(370).get(1).getString("parametro_2"));
        assertEquals("Download////WD_SEP_AR_DI////1////WD_SEP_AR_DI_TIPO////Music////WD_SEP_AR_DI////1", picker.got(370).get(1).getString("parametro_3"));
    }

    @Test
    public void startsTheRingingScreenWhenTheWatchLooksForThePhone() throws Exception {
        connected(111);
        // The watch's "700:702" starts WDPMP with parametro_1 702; the test waits until some
        // activity is queued before reading it.
        watch.send("700:702");
        WatchHost.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ralveren.watchdroidphone.WDPMP", ring.getComponent().getClassName());
        assertEquals(702, ring.getIntExtra("parametro_1", 0));
    }

    @Test
    public void relaysTheWatchsSensorAnswersToTheSportScreens() throws Exception {
        Screen pulse = connected(5012);
        // The sensor request goes out through the broadcast WDS sends to the watch. Screen 5012
        // then gets three 510 readings, the last one 72 with its time 2000 after the first, before
        // 1550.
        app.sendBroadcast(new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH").putExtra("mMensaje", "1500:1540:0:3"));
        WatchHost.until(() -> !pulse.got(1550).isEmpty());
        assertEquals(3, pulse.got(510).size());
        assertEquals(72, pulse.got(510).get(2).getInt("mValorSensorPulso"));
        assertEquals(2000, pulse.got(510).get(2).getLong("mFechaHora") - pulse.got(510).get(0).getLong("mFechaHora"));
    }

    @Test
    public void anUnknownWatchIsReportedAsNotFoundAndNotRetried() throws Exception {
        // With option 11 empty and WDS created directly, the one status reply reports 55, and two
        // idle minutes add no further status, so no retry runs.
        saveOption(11, "");
        service = Robolectric.buildService(WDS.class).create();
        Screen main = new Screen(111);
        assertEquals(55, main.state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, main.got(2).size());
    }

    @Test
    public void theWatchGoingAwayMidUploadFailsTheUploadOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screen files = connected(149);
        File source = new File(app.getFilesDir(), "video.mp4");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // One MiB gives the upload enough parts that the watch can leave after the first
            // progress reply; the upload then fails once with 357 and never reports 356.
            out.write(new byte[1024 * 1024]);
        }
        Bundle upload = new Bundle();
        upload.putInt("parametro_1", 351);
        upload.putString("parametro_2", source.getPath());
        upload.putString("parametro_3", "/Download/video.mp4");
        files.send(350, upload);
        WatchHost.until(() -> !files.got(353).isEmpty());
        watch.leave();
        WatchHost.until(() -> files.state() == 50);
        ShadowLooper.idleMainLooper();
        assertEquals(1, files.got(357).size());
        assertTrue(files.got(356).isEmpty());
    }

    @Test
    public void anUploadWithoutStoragePermissionAsksForItAndFails() throws Exception {
        Screen files = connected(149);
        Bundle upload = new Bundle();
        upload.putInt("parametro_1", 351);
        upload.putString("parametro_2", "/sdcard/a.txt");
        upload.putString("parametro_3", "/Download/a.txt");
        // Storage permission is not granted, so 357 comes back at once, PermissionRequestActivity
        // starts and no "350:" frame reaches the watch.
        files.send(350, upload);
        assertEquals(1, files.got(357).size());
        assertEquals(PermissionRequestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(watch.received("350:").isEmpty());
    }

    @Test
    public void thePermissionScreenAsksForStorageAndSaysSoWhenRefused() {
        PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class,
                new Intent().setClassName(app, PermissionRequestActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // The screen asks for both storage permissions with code 1411. Both results are -1,
        // PERMISSION_DENIED, which shows the no-permission toast and finishes the screen.
        assertEquals(1411, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        screen.onRequestPermissionsResult(1411, storage, new int[]{-1, -1});
        assertEquals(app.getString(R.string.txt_mensaje_sin_permisos_lectura_escritura), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScreenThatUnregisteredGetsNoMoreReplies() throws Exception {
        Screen main = connected(111);
        Screen battery = new Screen(193);
        // After 194 the battery screen gets nothing more, even when main sends 200. The test
        // counts its replies before and after to check this.
        battery.send(Message.obtain(null, 194, 0, 0));
        int before = battery.replies.size();
        main.send(Message.obtain(null, 200, 0, 0));
        assertEquals(50, main.state());
        assertFalse(main.got(2).get(main.got(2).size() - 1).getBoolean("mEstadoServicioConexiones"));
        assertEquals(before, battery.replies.size());
        // Two idle minutes after 200 still leave the state at 50, so a disconnect asked for by a
        // screen does not reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(50, main.state());
    }

    /** After a reboot the boot broadcast reaches WDIS, which starts WDS. */
    @Test
    public void theBootBroadcastStartsTheService() throws Exception {
        // The boot broadcast reaches WDIS only because the manifest requests
        // RECEIVE_BOOT_COMPLETED, which the test checks too.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(WDS.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(List.of(asked).contains(Manifest.permission.RECEIVE_BOOT_COMPLETED));
    }

    /** The watchdog's alarm: WDS not running is started again (and logged), and the next check is armed. */
    @Test
    public void watchdogStartsTheStoppedServiceAndRearmsItself() {
        new WDVS().onReceive(app, new Intent(app, WDVS.class));
        assertEquals(WDS.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The first logged error ends with the restart message.
        assertTrue(new DebugLogger(app).getErrors()[0].endsWith("Levante servicio de comunicación"));
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent targets WDVS again, so the check repeats.
        assertEquals(WDVS.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
