/*
 * Runs WDSN under Robolectric against image files that appear in a WhatsApp Images folder on
 * external storage. It checks three outputs: the Bluetooth send broadcast, the rows of the
 * filtered-notification database, and the listener log broadcast. Setup reuses
 * NotificationListenerTest's package setup, creates the folder and stores option 3 as
 * "com.whatsapp:". Each test saves its options before startListener and ends with onDestroy. Files
 * come from picture(), which writes outside the folder and renames the result in, and outcomes are
 * waited on with until.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.NotificationListenerTest.*;
import static com.ralveren.watchdroidphone.WatchHost.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** WhatsApp media files reaching the watch through WDSN's RecursiveFileObserver. */
@RunWith(RobolectricTestRunner.class)
public class MediaForwardingTest {
    private Application app;
    private File images;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A plain method call on a new instance, used only to install that class's four package
        // infos into the shadow package manager.
        new NotificationListenerTest().setUp();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        images = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images");
        // mkdirs returns false when the folder already exists, so isDirectory keeps the assertion
        // true in that case.
        assertTrue(images.mkdirs() || images.isDirectory());
        // Option 3 takes a colon-terminated package list, the same form as CHAT + ":" in
        // NotificationListenerTest.
        option(3, "com.whatsapp:");
    }

    /** Written aside and moved in whole, as the app saves a received file. */
    private void picture(File file) throws Exception {
        // The temporary file takes the target's name and lives in the cache dir, so the watched
        // folder only sees a complete file when the rename lands.
        File tmp = new File(app.getCacheDir(), file.getName());
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // renameTo reports failure with false rather than an exception, so the assertion is what
        // stops a test that never produced the file.
        assertTrue(tmp.renameTo(file));
    }

    @Test
    public void photoSavedAfterWhatsappMessageGoesToWatchWithTheChatTitle() throws Exception {
        WDSN service = startListener();
        // The text is a supplementary character built from its code point with Character.toChars,
        // then a space, then the app's txt_whatsapp_mensaje_imagen string.
        service.onNotificationPosted(posted("com.whatsapp", 1, message("Ana", new String(Character.toChars(0x01F4F7)) + " "
                + app.getString(R.string.txt_whatsapp_mensaje_imagen)).build()));
        picture(new File(images, "IMG-1.jpg"));

        // The wait only ensures that at least one send happened; the next lines then require
        // exactly one.
        until(() -> !sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH").isEmpty());
        List<Intent> out = sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
        assertEquals(1, out.size());
        // mMensaje is colon separated: two leading codes, then the chat title taken from the
        // notification's title, then a non-empty fourth field.
        String[] f = out.get(0).getStringExtra("mMensaje").split(":");
        assertEquals("1050", f[0]);
        assertEquals("1051", f[1]);
        assertEquals("Ana", f[2]);
        assertFalse(f[3].isEmpty());
        until(() -> "4".equals(new OpcionesStore(app).getOption(371)));   // the free use is spent just after the send
        service.onDestroy();
    }

    // ---- the media rules ----

    private List<AppInfoRecord> filtered() {
        // Only rows whose type prefix is "1050:" come back; the tests read a code string such as
        // "10" or "7" from their packageName field.
        FilteredNotificationDb db = new FilteredNotificationDb(app);
        List<AppInfoRecord> rows = db.getFilteredNotifications("1050:");
        db.closeDatabase();
        return rows;
    }

    private void awaitLog() {
        // Gives the tests a point after the file has been handled, after which the absence of a
        // send broadcast can be checked.
        until(() -> !sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_LOG").isEmpty());
    }

    @Test
    public void photoWithoutMatchingMessageIsFilteredAndStored() throws Exception {
        WDSN service = startListener();
        // No notification is posted first, so the file has no message to pair with.
        picture(new File(images, "IMG-2.jpg"));
        awaitLog();
        assertTrue(sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH").isEmpty());
        assertEquals("10", filtered().get(0).packageName);
        service.onDestroy();
    }

    @Test
    public void imagesSwitchedOffAreFilteredWithCode7() throws Exception {
        // Options 352 and 359 are both stored before the listener is created.
        option(352, "false");
        option(359, "false");
        WDSN service = startListener();
        picture(new File(images, "IMG-3.jpg"));
        awaitLog();
        assertEquals("7", filtered().get(0).packageName);
        // The first log broadcast must carry an mOrigen extra of 3; 0 is the default when the
        // extra is missing.
        assertEquals(3, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_LOG").get(0).getIntExtra("mOrigen", 0));
        service.onDestroy();
    }

    @Test
    public void withoutPremiumNothingIsSentOnceFreeUsesAreSpent() throws Exception {
        option(359, "false");
        option(371, "0");
        WDSN service = startListener();
        picture(new File(images, "IMG-4.jpg"));
        // No broadcast is expected here, so nothing can be waited on; a fixed sleep followed by
        // draining the main looper gives the service time to act before absence is asserted.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH").isEmpty());
        service.onDestroy();
    }

    @Test
    public void folderCreatedAfterStartIsWatchedToo() throws Exception {
        option(359, "false");
        WDSN service = startListener();
        // This local File named sent does not clash with the static sent(...) method used in the
        // lambda below, because Java keeps method and variable names apart.
        File sent = new File(images, "Sent");
        assertTrue(sent.mkdir());
        // The folder exists before the pause and the image arrives only after it.
        Thread.sleep(1000);
        picture(new File(sent, "IMG-5.jpg"));
        until(() -> !sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH").isEmpty());
        assertEquals(1, sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH").size());
        service.onDestroy();
    }

    @Test
    public void statusPingIsAnsweredForMedia() {
        WDSN service = startListener();
        app.sendBroadcast(new Intent("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO"));
        shadowOf(Looper.getMainLooper()).idle();
        // anyMatch lets other replies to the same ping be present; one of them must name
        // ACTIVO_MULTIMEDIA and com.whatsapp.
        assertTrue(sent("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO_RESPUESTA").stream()
                .anyMatch(i -> "ACTIVO_MULTIMEDIA".equals(i.getStringExtra("parametro_1")) && "com.whatsapp".equals(i.getStringExtra("parametro_2"))));
        service.onDestroy();
    }
}
