package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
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
    private static final String SEP = "////WD_SEP_AR_DI////", NEXT = "////WD_SEP_AR_DI_TIPO////";
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeWds wds;
    private File file;

    @Before
    public void phoneFileAndWatch() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        new File(root, "Fotos").mkdirs();
        file = new File(root, "nota.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        wds = FakeWds.bind(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private <T extends Activity> ActivityController<T> startNext(Class<T> screen) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(screen, started).setup();
        idle();
        return c;
    }

    private static void pick(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        idle();
    }

    private static String path(Message m) {
        return new String(Base64.decode(m.getData().getString("parametro_2"), Base64.DEFAULT));
    }

    @Test
    public void pickPhoneFileAndWatchFolderSendWithProgressCancelAndSend() throws Exception {
        ActivityController<WDPAE> c = Robolectric.buildActivity(WDPAE.class, new Intent(app, WDPAE.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        idle();
        WDPAE screen = c.get();
        wds.connected();
        assertEquals(371, wds.last(370).getData().getInt("parametro_1"));
        wds.reply(370, "parametro_1", 372, "parametro_2", "/sdcard/", "parametro_3", 1_572_864L);
        assertEquals("1.50 MB", text(screen, R.id.textViewPantArchivoEnviarEspacioDisponible));

        // The phone file: folders first, then files, below "...".
        click(screen, R.id.buttonPantArchivoEnviarRutaArchivoOrig);
        ActivityController<WDPAEST> phone = startNext(WDPAEST.class);
        pick(phone.get(), R.id.listViewPantArchivosEnviarSeleccionTelefono, 2);
        assertTrue(phone.get().isFinishing());

        // The watch folder, listed through the service's 370 replies.
        click(screen, R.id.buttonPantArchivoEnviarRutaCarpDestino);
        ActivityController<WDPAESR> watch = startNext(WDPAESR.class);
        assertEquals(371, wds.last(370).getData().getInt("parametro_1"));
        wds.reply(370, "parametro_1", 372, "parametro_2", "/sdcard/", "mFileSeparator", "/");
        assertEquals("/sdcard/", path(wds.last(370, 373)));
        wds.reply(370, "parametro_1", 374, "parametro_2", "Music" + SEP + "1" + NEXT + "song.mp3" + SEP + "2");
        pick(watch.get(), R.id.listViewPantArchivosEnviarSeleccionReloj, 1);
        assertEquals("/sdcard/Music/", path(wds.last(370, 373)));
        wds.reply(370, "parametro_1", 374, "parametro_2", SEP + "99");
        assertEquals("/sdcard/Music/", text(watch.get(), R.id.textViewPantArchivosEnviarSeleccionRelojRuta));
        click(watch.get(), R.id.buttonPantArchivosEnviarSeleccionRelojRuta);
        assertTrue(watch.get().isFinishing());
        watch.pause().stop().destroy();
        idle();

        c.pause().stop().restart().start().resume();
        idle();
        assertEquals(file.getAbsolutePath(), text(screen, R.id.textViewPantArchivoEnviarRutaArchivoOrig));
        assertEquals("2.00 KB", text(screen, R.id.textViewPantArchivoEnviarTamArchivo));
        assertEquals("/sdcard/Music/", text(screen, R.id.textViewPantArchivoEnviarRutaCarpDestino));

        click(screen, R.id.buttonPantArchivoEnviarAceptar);
        Message send = wds.last(350, 351);
        assertEquals(file.getAbsolutePath(), send.getData().getString("parametro_2"));
        assertEquals("/sdcard/Music/nota.txt", send.getData().getString("parametro_3"));
        wds.reply(353, "parametro_1", 40, "parametro_2", "00:03");
        assertEquals("40 %", text(screen, R.id.textViewPantArchivoEnviarPorcentaje));
        assertEquals("Tiempo enviando: 00:03", text(screen, R.id.textViewPantArchivoEnviarTiempoEspera));
        assertFalse(screen.findViewById(R.id.buttonPantArchivoEnviarAceptar).isEnabled());
        click(screen, R.id.buttonPantArchivoEnviarCancelar);
        assertTrue(wds.last(350, 352) != null);
        wds.reply(352);
        assertEquals("", text(screen, R.id.textViewPantArchivoEnviarPorcentaje));
        assertTrue(screen.findViewById(R.id.buttonPantArchivoEnviarAceptar).isEnabled());

        click(screen, R.id.buttonPantArchivoEnviarAceptar);
        wds.reply(353, "parametro_1", 100, "parametro_2", " ");
        wds.reply(356);
        AlertDialog sent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_archivo_enviado), ((TextView) sent.findViewById(android.R.id.message)).getText().toString());
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("100 %", text(screen, R.id.textViewPantArchivoEnviarPorcentaje));
    }

    @Test
    public void updateTransferShowsProgressCancelsAndEnds() throws Exception {
        WDPAEA screen = Robolectric.buildActivity(WDPAEA.class, new Intent(app, WDPAEA.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        idle();
        assertEquals(149, wds.received.get(0).what);
        wds.reply(353, "parametro_1", 60, "parametro_2", "00:10");
        assertEquals("60 %", text(screen, R.id.textViewPantArchivoEnviarPorcentajeActualizacion));
        assertEquals("Tiempo enviando: 00:10", text(screen, R.id.textViewPantArchivoEnviarTiempoEsperaActualizacion));
        click(screen, R.id.textViewPantArchivoEnviarCancelarActualizacion);
        assertTrue(wds.last(350, 352) != null);
        wds.reply(352);
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_archivo_enviado), ((TextView) end.findViewById(android.R.id.message)).getText().toString());
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    private WDPAE sendScreen() throws Exception {
        WDPAE screen = Robolectric.buildActivity(WDPAE.class, new Intent(app, WDPAE.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        idle();
        wds.connected();
        return screen;
    }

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
        assertEquals(null, wds.last(350));

        chosen("WDRutaSelArchivo.ppg", file.getAbsolutePath());
        screen = sendScreen();
        wds.reply(370, "parametro_1", 372, "parametro_2", "/sdcard/", "parametro_3", 1000L);
        click(screen, R.id.buttonPantArchivoEnviarAceptar);
        assertEquals(null, wds.last(350));
        AlertDialog space = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("El archivo (2.00 KB) es mayor que el espacio disponible en el smartwatch (1000.00 B). ¿Enviarlo de todas formas?",
                ((TextView) space.findViewById(android.R.id.message)).getText().toString());
        space.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(wds.last(350, 351) != null);

        wds.reply(358);
        assertEquals(app.getString(R.string.txt_archivo_enviado_partes_faltantes), ShadowToast.getTextOfLatestToast());
        assertEquals("100 %", text(screen, R.id.textViewPantArchivoEnviarPorcentaje));
        click(screen, R.id.buttonPantArchivoEnviarAceptar);
        wds.reply(357);
        assertEquals(app.getString(R.string.txt_archivo_no_enviado), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.textViewPantArchivoEnviarPorcentaje));

        wds.reply(2, "mUltimoEstadoConexion", 50);
        assertFalse(screen.findViewById(R.id.buttonPantArchivoEnviarAceptar).isEnabled());
        assertFalse(screen.findViewById(R.id.buttonPantArchivoEnviarRutaArchivoOrig).isEnabled());
    }

    @Test
    public void withoutStoragePermissionTheSendScreenCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WDPAE screen = Robolectric.buildActivity(WDPAE.class, new Intent(app, WDPAE.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        screen.onRequestPermissionsResult(1411, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(app.getString(R.string.txt_mensaje_sin_permisos_lectura_escritura), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void watchFolderGoesUpAndClosesWhenTheWatchLeaves() throws Exception {
        WDPAESR screen = Robolectric.buildActivity(WDPAESR.class, new Intent(app, WDPAESR.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        idle();
        wds.reply(370, "parametro_1", 372, "parametro_2", "/sdcard/Music/", "mFileSeparator", "/");
        wds.reply(370, "parametro_1", 374, "parametro_2", "song.mp3" + SEP + "2");
        pick(screen, R.id.listViewPantArchivosEnviarSeleccionReloj, 0);
        assertEquals("/sdcard/Music/", path(wds.last(370, 375)));
        wds.reply(370, "parametro_1", 376, "parametro_2", "/", "parametro_3", "sdcard" + SEP + "1");
        assertEquals("/", text(screen, R.id.textViewPantArchivosEnviarSeleccionRelojRuta));
        ListView list = screen.findViewById(R.id.listViewPantArchivosEnviarSeleccionReloj);
        assertEquals(1, list.getCount());
        wds.reply(2, "mUltimoEstadoConexion", 50);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void updateTransferEndsByToastForPremiumAndTellsFailures() throws Exception {
        WDPAEA screen = Robolectric.buildActivity(WDPAEA.class, new Intent(app, WDPAEA.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        idle();
        wds.reply(357);
        assertEquals(app.getString(R.string.txt_archivo_no_enviado), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        new OpcionesStore(app).saveOption(62, "true");
        screen = Robolectric.buildActivity(WDPAEA.class, new Intent(app, WDPAEA.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        idle();
        wds.reply(358);
        assertEquals(app.getString(R.string.txt_archivo_enviado_partes_faltantes), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
