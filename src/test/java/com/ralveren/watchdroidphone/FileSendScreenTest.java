/*
 * Runs the file transfer screens against a WatchHost whose watch records what it receives
 * (received, files) and whose free space each test sets. Before each test an 8 MB file is written
 * to external storage and the host is connected. One screen starts another through Robolectric's
 * queue of started intents: startNext builds the screen named in the next queued intent, and the
 * choice comes back to WDPAE after a restart. Update tests instead send message 21 to the binder
 * of WDS, which starts WDPAEA. Progress is awaited with stepUntil, and other states with until.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.Host.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** WDPAE sends a phone file (picked in WDPAEST) to a watch folder (picked in WDPAESR); WDPAEA shows an update transfer. */
@RunWith(RobolectricTestRunner.class)
public class FileSendScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WatchHost host;
    private File file;
    private byte[] content;

    /** An 8 MB file on the phone (long enough to be seen in progress) and the watch in range with room for it. */
    @Before
    public void phoneFileAndWatch() throws Exception {
        // Without this permission WDPAE closes at once (see
        // withoutStoragePermissionTheSendScreenCloses).
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Fotos").mkdirs();
        file = new File(root, "nota.txt");
        content = new byte[8 * 1024 * 1024];
        // One nonzero byte inside the file, so the byte-for-byte check fails if a chunk is lost or
        // moved.
        content[12345] = 7;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        host = new WatchHost("AA:BB:CC:DD:EE:01");
        // 64 MB is far more than the 8 MB file needs and shows on screen as "64.00 MB".
        host.watch.freeBytes = 64L * 1024 * 1024;
        host.connected();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling after the click lets handlers posted to the main looper run before the next
        // check.
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume; the idle that follows runs what
        // it posted.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return c;
    }

    private <T extends Activity> ActivityController<T> startNext(Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The screen is built from the started intent itself, so its extras and flags carry over.
        return start(screen, started);
    }

    private static void pick(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // populateItems builds the list rows so the click lands on a real item.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        idle();
    }

    private WDPAE sendScreen() {
        WDPAE screen = start(WDPAE.class, new Intent(app, WDPAE.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).get();
        // The free-space text fills only after the watch has answered, so the returned screen is
        // ready to send.
        WatchHost.until(() -> !text(screen, R.id.textViewPantArchivoEnviarEspacioDisponible).isEmpty());
        return screen;
    }

    @Test
    public void pickPhoneFileAndWatchFolderSendWithProgressCancelAndSend() throws Exception {
        ActivityController<WDPAE> c = start(WDPAE.class, new Intent(app, WDPAE.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        WDPAE screen = c.get();
        WatchHost.until(() -> text(screen, R.id.textViewPantArchivoEnviarEspacioDisponible).equals("64.00 MB"));
        // With no folder chosen yet, the watch's own folder is the destination.
        assertEquals("/Download/", text(screen, R.id.textViewPantArchivoEnviarRutaCarpDestino));

        // The phone file: "...", folders, then files.
        click(screen, R.id.buttonPantArchivoEnviarRutaArchivoOrig);
        ActivityController<WDPAEST> phone = startNext(WDPAEST.class);
        // The list shows "...", then the folder Fotos, then nota.txt, so position 2 is the file.
        pick(phone.get(), R.id.listViewPantArchivosEnviarSeleccionTelefono, 2);
        assertTrue(phone.get().isFinishing());

        // The watch folder: it opens on the watch's default folder; up to the root, then into Music.
        click(screen, R.id.buttonPantArchivoEnviarRutaCarpDestino);
        ActivityController<WDPAESR> watch = startNext(WDPAESR.class);
        WDPAESR folders = watch.get();
        WatchHost.until(() -> text(folders, R.id.textViewPantArchivosEnviarSeleccionRelojRuta).equals("/Download/"));
        // Position 0 is the way up, which leads from /Download/ to the root.
        pick(folders, R.id.listViewPantArchivosEnviarSeleccionReloj, 0);
        WatchHost.until(() -> text(folders, R.id.textViewPantArchivosEnviarSeleccionRelojRuta).equals("/"));
        // At the root, position 1 opens Music.
        pick(folders, R.id.listViewPantArchivosEnviarSeleccionReloj, 1);
        WatchHost.until(() -> text(folders, R.id.textViewPantArchivosEnviarSeleccionRelojRuta).equals("/Music/"));
        click(folders, R.id.buttonPantArchivosEnviarSeleccionRelojRuta);
        assertTrue(folders.isFinishing());
        watch.pause().stop().destroy();

        // Stopping and restarting WDPAE stands for coming back from the pickers; the checks below
        // read the choices after this return.
        c.pause().stop().restart().start().resume();
        idle();
        assertEquals(file.getAbsolutePath(), text(screen, R.id.textViewPantArchivoEnviarRutaArchivoOrig));
        // 8×1024×1024 bytes is shown as "8.00 MB", so one MB here is 1024² bytes.
        assertEquals("8.00 MB", text(screen, R.id.textViewPantArchivoEnviarTamArchivo));
        assertEquals("/Music/", text(screen, R.id.textViewPantArchivoEnviarRutaCarpDestino));

        // Sending shows its progress and time; cancel stops it and the screen is ready again.
        screen.findViewById(R.id.buttonPantArchivoEnviarAceptar).performClick();
        // stepUntil is used while the transfer runs, and the send button must then be disabled.
        WatchHost.stepUntil(() -> !text(screen, R.id.textViewPantArchivoEnviarPorcentaje).isEmpty());
        assertTrue(text(screen, R.id.textViewPantArchivoEnviarTiempoEspera).startsWith("Tiempo enviando: 00:"));
        assertFalse(screen.findViewById(R.id.buttonPantArchivoEnviarAceptar).isEnabled());
        screen.findViewById(R.id.buttonPantArchivoEnviarCancelar).performClick();
        // The watch reads the cancel on its own thread.
        WatchHost.until(() -> text(screen, R.id.textViewPantArchivoEnviarPorcentaje).isEmpty() && screen.findViewById(R.id.buttonPantArchivoEnviarAceptar).isEnabled()
                && !host.watch.received("350:352").isEmpty());
        // Cancel sends "350:352" exactly once, and the watch keeps no file.
        assertEquals(1, host.watch.received("350:352").size());
        assertTrue(host.watch.files.isEmpty());

        click(screen, R.id.buttonPantArchivoEnviarAceptar);
        WatchHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.txt_archivo_enviado), message(ShadowDialog.getLatestDialog()));
        assertEquals("100 %", text(screen, R.id.textViewPantArchivoEnviarPorcentaje));
        // The second send succeeds; the file is stored under the chosen folder plus its own name.
        assertArrayEquals(content, host.watch.files.get("/Music/nota.txt"));
    }

    @Test
    public void updateTransferStartedByTheServiceShowsProgressCancelsAndEnds() throws Exception {
        // The app's own package is what the watch gets as its update.
        File apk = new File(app.getFilesDir(), "base.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[24 * 1024 * 1024]);
        }
        // Pointing sourceDir at a 24 MB file makes the update long enough to be cancelled in the
        // middle.
        app.getApplicationInfo().sourceDir = apk.getPath();
        WDPAEA screen = update();
        WatchHost.stepUntil(() -> !text(screen, R.id.textViewPantArchivoEnviarPorcentajeActualizacion).isEmpty());
        assertTrue(text(screen, R.id.textViewPantArchivoEnviarTiempoEsperaActualizacion).startsWith("Tiempo enviando: "));
        screen.findViewById(R.id.textViewPantArchivoEnviarCancelarActualizacion).performClick();
        WatchHost.until(() -> ShadowDialog.getLatestDialog() != null && !host.watch.received("350:352").isEmpty());
        assertEquals(1, host.watch.received("350:352").size());
        assertTrue(host.watch.files.isEmpty());
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_archivo_no_enviado), message(end));
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the "not sent" dialog closes the update screen.
        assertTrue(screen.isFinishing());
    }

    /**
     * Writes a path as a serialized String into a private app file. The screen built next takes
     * these as its chosen file and folder, as the dialog naming 8.00 MB shows.
     */
    private void chosen(String name, String path) throws Exception {
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(app.openFileOutput(name, 0))) {
            out.writeObject(path);
        }
    }

    @Test
    public void sendEndingsAndChecksBeforeSending() throws Exception {
        WDPAE screen = sendScreen();
        click(screen, R.id.buttonPantArchivoEnviarAceptar);
        assertEquals(app.getString(R.string.txt_error_enviar_archivo_no_seleccionado), ShadowToast.getTextOfLatestToast());
        // With no file chosen, a toast appears and no "350:351:" message reaches the watch.
        assertTrue(host.watch.received("350:351:").isEmpty());

        // A file larger than the watch's free space is sent only if the user confirms; the watch then refuses it.
        chosen("WDRutaSelArchivo.ppg", file.getAbsolutePath());
        chosen("WDRutaSelDirectorio.ppg", "/Music/");
        host.watch.freeBytes = 1000;
        WDPAE second = sendScreen();
        click(second, R.id.buttonPantArchivoEnviarAceptar);
        Dialog space = ShadowDialog.getLatestDialog();
        // 1000 free bytes are shown as "1000.00 B", and the question names both sizes.
        assertEquals("El archivo (8.00 MB) es mayor que el espacio disponible en el smartwatch (1000.00 B). ¿Enviarlo de todas formas?", message(space));
        ((AlertDialog) space).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WatchHost.until(() -> app.getString(R.string.txt_archivo_no_enviado).equals(ShadowToast.getTextOfLatestToast()));
        // After the watch refuses, the screen is ready again: no percentage and the send button
        // enabled.
        assertEquals("", text(second, R.id.textViewPantArchivoEnviarPorcentaje));
        assertTrue(second.findViewById(R.id.buttonPantArchivoEnviarAceptar).isEnabled());

        // The watch reports parts missing while the file is on its way.
        host.watch.freeBytes = 64L * 1024 * 1024;
        click(second, R.id.buttonPantArchivoEnviarAceptar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WatchHost.stepUntil(() -> !text(second, R.id.textViewPantArchivoEnviarPorcentaje).isEmpty());
        // The watch reports "350:358:2" while the file is on its way; the transfer still reaches
        // 100 %, with a toast about missing parts.
        host.watch.send("350:358:2");
        WatchHost.until(() -> app.getString(R.string.txt_archivo_enviado_partes_faltantes).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100 %", text(second, R.id.textViewPantArchivoEnviarPorcentaje));

        host.watch.leave();
        // When the watch leaves, the file button and the send button are both disabled.
        WatchHost.until(() -> !second.findViewById(R.id.buttonPantArchivoEnviarRutaArchivoOrig).isEnabled());
        assertFalse(second.findViewById(R.id.buttonPantArchivoEnviarAceptar).isEnabled());
    }

    @Test
    public void withoutStoragePermissionTheSendScreenCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WDPAE screen = start(WDPAE.class, new Intent(app, WDPAE.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).get();
        // Request code 1411 is answered with -1, PackageManager.PERMISSION_DENIED; the screen
        // shows a toast and finishes.
        screen.onRequestPermissionsResult(1411, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(app.getString(R.string.txt_mensaje_sin_permisos_lectura_escritura), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void watchFolderListClosesWhenTheWatchLeaves() {
        WDPAESR screen = start(WDPAESR.class, new Intent(app, WDPAESR.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).get();
        WatchHost.until(() -> text(screen, R.id.textViewPantArchivosEnviarSeleccionRelojRuta).equals("/Download/"));
        host.watch.leave();
        // The folder list closes by itself once the watch goes.
        WatchHost.until(screen::isFinishing);
    }

    /** The update as the main screen asks for it (21): WDS starts WDPAEA, which the host brings up, and sends once it registers. */
    private WDPAEA update() throws Exception {
        Message update = Message.obtain(null, 21);
        // replyTo gives WDS a Messenger on the main looper to answer on.
        update.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
        new Messenger(Host.service.get().onBind(new Intent(app, WDS.class))).send(update);
        // Idling lets WDS handle the message before the started intent is read.
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ralveren.watchdroidphone.WDPAEA", started.getComponent().getClassName());
        return Robolectric.buildActivity(WDPAEA.class, started).setup().get();
    }

    @Test
    public void updateTransferOfAShortPackageShowsItSentTellsFailuresAndEndsByToastForPremium() throws Exception {
        // Sent in a moment: the watch has it all before the screen that shows it could be up.
        byte[] small = new byte[40000];
        small[123] = 5;
        File apk = new File(app.getFilesDir(), "base.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(small);
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        WDPAEA screen = update();
        WatchHost.until(() -> ShadowDialog.getLatestDialog() != null);
        // The 40000-byte package is already sent when the screen comes up, yet the screen still
        // shows 100 % and the "sent" dialog.
        assertEquals(app.getString(R.string.txt_archivo_enviado), message(ShadowDialog.getLatestDialog()));
        assertEquals("100 %", text(screen, R.id.textViewPantArchivoEnviarPorcentajeActualizacion));
        // The watch stores the update as "actualizacion.apk".
        assertArrayEquals(small, host.watch.files.get("actualizacion.apk"));

        host.watch.freeBytes = 1000;
        update();
        // With only 1000 bytes free, the update is not sent and the dialog says so.
        WatchHost.until(() -> app.getString(R.string.txt_archivo_no_enviado).equals(message(ShadowDialog.getLatestDialog())));

        new OpcionesStore(app).saveOption(62, "true");
        host.watch.freeBytes = 64L * 1024 * 1024;
        WDPAEA premium = update();
        // With option 62 true, a successful update ends with a toast and the screen finishing, not
        // a dialog.
        WatchHost.until(() -> app.getString(R.string.txt_archivo_enviado).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(premium.isFinishing());
    }
}
