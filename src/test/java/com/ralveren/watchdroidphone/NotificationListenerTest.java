/*
 * Tests WDSN by creating it with Robolectric and calling onNotificationPosted and
 * onNotificationRemoved directly. It also holds static helpers that the other test classes import:
 * option writes OpcionesStore, posted and message build notifications, sent reads broadcasts,
 * fromBase64 decodes fields and startListener creates the service. setUp installs four packages in
 * the shadow package manager. Each test stores its options, and for filter tests a filter file,
 * before starting the listener. It then checks colon-separated message fields,
 * filtered-notification rows and broadcasts.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** WDSN as the system runs it: created, then handed each posted notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    static final String CHAT = "org.example.chat";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Besides CHAT, the maps and phone packages are installed for the navigation and call
        // tests.
        for (String pkg : new String[]{CHAT, "org.example.other", "com.google.android.apps.maps", "org.example.phone"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Opens a new store on the runtime application each time and closes it after the save, so it
     * can be called from static contexts in other test classes.
     */
    static void option(int id, String value) {
        OpcionesStore store = new OpcionesStore(RuntimeEnvironment.getApplication());
        store.saveOption(id, value);
        store.closeDatabase();
    }

    static StatusBarNotification posted(String pkg, int id, Notification n) {
        // Arguments follow the public constructor: package and op package, id, null tag, uid
        // 10123, initial pid 0, the notification, the current user, no override group key and the
        // current time.
        return new StatusBarNotification(pkg, pkg, id, null, 10123, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    static Notification.Builder message(String title, String text) {
        // Channel "c" and a small icon are set; the builder is returned so callers can add a
        // category before build().
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text);
    }

    static List<Intent> sent(String action) {
        // The shadow keeps every broadcast sent since the test began, so counts cover the whole
        // test.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    static String fromBase64(String s) {
        // Decoded bytes become a String in the platform default charset.
        return new String(Base64.decode(s, Base64.DEFAULT));
    }

    static WDSN startListener() {
        // Only create() runs; the returned instance is then fed notifications by hand.
        return Robolectric.buildService(WDSN.class).create().get();
    }

    @Test
    public void chosenAppNotificationGoesToWatchAndOthersAreIgnored() {
        option(3, CHAT + ":");
        WDSN service = startListener();
        service.onNotificationPosted(posted(CHAT, 7, message("Ana", "Hola").build()));
        service.onNotificationPosted(posted("org.example.other", 8, message("X", "no").build()));

        List<Intent> out = sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER");
        assertEquals(1, out.size());
        // Fields 0 and 1 hold "500" and "501", field 3 the package, and fields 7 and 8 the Base64
        // title and text.
        String[] f = out.get(0).getStringExtra("NOTIFICACIONES_NOTIFICACION_A_ENVIAR").split(":");
        assertEquals("500", f[0]);
        assertEquals("501", f[1]);
        assertEquals(CHAT, f[3]);
        assertEquals("Ana", fromBase64(f[7]));
        assertEquals("Hola", fromBase64(f[8]));
    }

    // ---- rules the forwarding rests on ----

    private void appFilter(String key) throws Exception {
        // Each key is a digit optionally followed by text; the tests use "1" with a word of the
        // title, "2" with a word of the text, and a bare "0".
        HashMap<String, Boolean> filters = new HashMap<>();
        filters.put(key, true);
        // The map is Java-serialized into the app-private file "<package>.ppg"; mode 0 is
        // MODE_PRIVATE.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(CHAT + ".ppg", 0))) {
            out.writeObject(filters);
        }
    }

    @Test
    public void titleFilterKeepsNotificationOffWatchAndStoresItWhenLoggingIsOn() throws Exception {
        option(3, CHAT + ":");
        appFilter("1Banco");
        WDSN service = startListener();
        service.onNotificationPosted(posted(CHAT, 9, message("Mi Banco", "Oferta").build()));

        assertTrue(sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER").isEmpty());
        FilteredNotificationDb db = new FilteredNotificationDb(app);
        List<AppInfoRecord> rows = db.getFilteredNotifications("500:");
        db.closeDatabase();
        assertEquals(1, rows.size());
        // The stored key splits digit and text with a separator, so "1Banco" becomes
        // "1//FILTRO_NOTIFICACIONES_SEPARADOR//Banco"; text holds the title and extra the body.
        assertEquals("1//FILTRO_NOTIFICACIONES_SEPARADOR//Banco", rows.get(0).packageName);
        assertEquals("Mi Banco", rows.get(0).text);
        assertEquals("Oferta", rows.get(0).extra);
        assertEquals(1, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_FILTRADA").size());
    }

    @Test
    public void filteredNotificationIsNotStoredWhenLoggingIsOff() throws Exception {
        option(3, CHAT + ":");
        // Option 86 is stored as "false" before the listener starts; the check then reads with an
        // empty prefix.
        option(86, "false");
        appFilter("2Oferta");
        startListener().onNotificationPosted(posted(CHAT, 9, message("Mi Banco", "Oferta").build()));

        FilteredNotificationDb db = new FilteredNotificationDb(app);
        assertTrue(db.getFilteredNotifications("").isEmpty());
        db.closeDatabase();
    }

    @Test
    public void replyOnlyFilterDropsNotificationsWithoutReply() throws Exception {
        option(3, CHAT + ":");
        appFilter("0");
        startListener().onNotificationPosted(posted(CHAT, 9, message("Ana", "Hola").build()));
        assertTrue(sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER").isEmpty());
    }

    @Test
    public void lockedOnlyOptionDropsNotificationsWhileUnlocked() {
        option(3, CHAT + ":");
        // Option 85 is stored as "true" before the listener starts, and the notification is then
        // dropped.
        option(85, "true");
        startListener().onNotificationPosted(posted(CHAT, 9, message("Ana", "Hola").build()));
        assertTrue(sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER").isEmpty());
    }

    @Test
    public void callNotificationGoesStraightToBluetoothAndItsRemovalEndsIt() {
        // Option 54 names the phone package; this notification has no category, whereas the next
        // test sets CATEGORY_CALL.
        option(54, "org.example.phone");
        WDSN service = startListener();
        StatusBarNotification call = posted("org.example.phone", 3, message("Llamada", "Ana").build());
        service.onNotificationPosted(call);
        service.onNotificationRemoved(call);

        List<Intent> out = sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
        // The post and the removal give one message each: the first starts with "1000:1001:", the
        // second is exactly "1000:1003".
        assertEquals(2, out.size());
        assertTrue(out.get(0).getStringExtra("mMensaje").startsWith("1000:1001:"));
        assertEquals("1000:1003", out.get(1).getStringExtra("mMensaje"));
    }

    @Test
    public void callsAreNotSentWhenCallOptionIsOff() {
        option(50, "false");
        startListener().onNotificationPosted(posted("org.example.phone", 3, message("Llamada", "Ana").setCategory(Notification.CATEGORY_CALL).build()));
        assertTrue(sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH").isEmpty());
    }

    @Test
    public void mapsNotificationWithoutNavigationCategoryIsIgnoredByStrictFilter() {
        // The same maps package is used in both tests; only the navigation category below makes it
        // send.
        startListener().onNotificationPosted(posted("com.google.android.apps.maps", 4, message("Maps", "Ubicación").build()));
        assertTrue(sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH").isEmpty());
    }

    @Test
    public void mapsNavigationStartsOnWatch() {
        startListener().onNotificationPosted(posted("com.google.android.apps.maps", 4, message("200 m", "Gire a la derecha").setCategory(Notification.CATEGORY_NAVIGATION).build()));
        List<Intent> out = sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
        assertEquals(1, out.size());
        String[] f = out.get(0).getStringExtra("mMensaje").split(":");
        assertEquals("1100", f[0]);
        // A navigation category gives exactly one message that starts with "1100:1101".
        assertEquals("1101", f[1]);
    }
}
