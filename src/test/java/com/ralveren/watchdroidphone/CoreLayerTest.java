/*
 * Exercises the core stores directly, with no screen: OpcionesStore for options, their defaults
 * and package filters, EventRecordStore for watch events, charts and cleanup, EventSettings,
 * FilteredNotificationDb and DebugLogger. Most tests write through one instance and read through a
 * new one, so the checks prove the data was stored rather than held in memory. broadcasts() picks
 * out the intents the application sent with one action, so a test can check what a store broadcast
 * and with which extras.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.WatchHost.b64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The core layer's jobs: options, the watch event log, filtered notifications and the debug log. */
@RunWith(RobolectricTestRunner.class)
public class CoreLayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String WATCH = "AA:BB:CC:DD:EE:FF";

    /**
     * Returns matching intents in the order Robolectric recorded them; equals is called on the
     * argument, so a broadcast with no action never matches.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found.add(i);
        }
        return found;
    }

    @Test
    public void optionsAreStoredWithTheirDefaultsAndReadBack() {
        OpcionesStore store = new OpcionesStore(app);
        // Defaults on an empty database: option 14 is "true" and option 1560 is "5".
        assertEquals("true", store.getOption(14));
        assertEquals("5", store.getOption(1560));
        store.saveOption(14, "false");
        store.saveOption(3, "com.whatsapp:org.telegram");
        store.notifyOptionsChanged();
        // Closing before opening `again` makes the reads below come from the database, not from
        // this instance.
        store.closeDatabase();

        OpcionesStore again = new OpcionesStore(app);
        assertEquals("false", again.getOption(14));
        // Option 3 holds a colon-separated package list, and getPackageFilters maps each listed
        // package to true.
        assertTrue(again.getPackageFilters().get("org.telegram"));
        // serializeOptions joins id:value pairs with colons, so the pair for 14 may sit first or
        // in the middle; both forms are accepted.
        assertTrue(again.serializeOptions().contains(":14:false:") || again.serializeOptions().startsWith("14:false:"));
        // The package list of option 3 is not part of the serialized options.
        assertFalse(again.serializeOptions().contains("com.whatsapp"));
        // notifyOptionsChanged sends this action with NOTIFICACIONES_ACCION set to 301.
        assertEquals(301, broadcasts("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES").get(0).getIntExtra("NOTIFICACIONES_ACCION", 0));
    }

    @Test
    public void premiumChoosesTheDefaultsOfRowsNotYetStoredOnly() {
        // Row 62 is written into the Opciones table before any OpcionesStore exists, so the store
        // finds it already stored as "true".
        new WatchDroidDbHelper(app, "WatchDroid.db", null, 1).getWritableDatabase()
                .execSQL("INSERT INTO Opciones (_id, opciones) VALUES (62, 'true')");
        OpcionesStore premium = new OpcionesStore(app);
        // With 62 true the defaults change: 1560 becomes "70" instead of "5", and 1565 is "true".
        assertEquals("70", premium.getOption(1560));
        assertEquals("true", premium.getOption(1565));
        premium.saveOption(62, "false");
        premium.closeDatabase();
        // Setting 62 back to false leaves 1560 at "70": the default was written when the row was
        // first stored and is not chosen again.
        assertEquals("70", new OpcionesStore(app).getOption(1560));
    }

    @Test
    public void watchEventsAreRegisteredCountedChartedAndCleanedByAge() {
        EventRecordStore events = new EventRecordStore(app);
        long now = System.currentTimeMillis();
        long day = 24L * 3600 * 1000;
        events.registerEvent(1, WATCH, now - 20 * day, 5, 80, "");
        events.registerEvent(2, WATCH, now - 2 * day, 5, 60, "");
        events.registerEvent(3, WATCH, now - day, 11, 65, "");
        // Rows 1, 2 and 3 belong to WATCH and row 4 to another device, so WATCH counts 3 rows; row
        // 3 holds 70, not 65.
        events.registerEvent(3, WATCH, now - day, 11, 70, "");   // the watch resends a row: replaced
        events.registerEvent(4, "11:22:33:44:55:66", now, 5, 10, "");
        assertEquals(3, events.countBatteryEvents("dispositivo = '" + WATCH + "'"));

        // The range covers the last three days, so only rows 2 and 3 fall inside; the chart gets a
        // third entry at its start.
        ArrayList<Entry> chart = events.getBatteryEntries(WATCH, " AND fecha_hora >= " + (now - 3 * day), now - 3 * day, now);
        assertEquals(3, chart.size());                     // the value before the range opens it
        // The opening entry carries the last value before the range, 80 from twenty days ago, at X
        // 0.
        assertEquals(80f, chart.get(0).getY(), 0f);
        assertEquals(0f, chart.get(0).getX(), 0f);
        assertEquals(70f, chart.get(2).getY(), 0f);
        // X values are times minus getTimeBase, allowed to be 1000 ms off.
        assertEquals(now - day - events.getTimeBase(), chart.get(2).getX(), 1000f);

        OpcionesStore options = new OpcionesStore(app);
        options.saveOption(1570, "3");                     // keep everything
        // cleanOldEvents reads the keep period from the option whose id it is given, here 1570,
        // and touches only rows matching the where clause.
        events.cleanOldEvents(1570, "dispositivo = '" + WATCH + "'");
        assertEquals(3, events.countBatteryEvents("dispositivo = '" + WATCH + "'"));
        options.saveOption(1570, "1");                     // keep ten days
        events.cleanOldEvents(1570, "dispositivo = '" + WATCH + "'");
        // With "1" the twenty-day-old row goes and two rows stay; the other device's row stays as
        // well, since it is outside the clause.
        assertEquals(2, events.countBatteryEvents("dispositivo = '" + WATCH + "'"));
        assertEquals(1, events.countBatteryEvents("dispositivo = '11:22:33:44:55:66'"));
    }

    @Test
    public void stepsAddEachRiseAndRestartAfterACounterReset() {
        EventRecordStore events = new EventRecordStore(app);
        int[] readings = {100, 150, 180, 20, 50};
        for (int i = 0; i < readings.length; i++) {
            events.registerEvent(i + 1, WATCH, 1000 + i * 1000, 600, readings[i], "");
        }
        // The total is 100→150 adds 50 and 150→180 adds 30; the drop to 20 is a reset that adds
        // 20; 20→50 adds 30: 50+30+20+30 = 130. The reading at time 1000, before the start at
        // 1500, is the base for the first rise.
        assertEquals(130, events.getStepsTotal(WATCH, 1500, 10000, new StepsEventProperties(app), 0));
    }

    @Test
    public void eventSelectionAndColoursPersistAcrossScreens() {
        EventSettings settings = new EventSettings(app);
        // With nothing saved, the event SQL lists the default types in this order.
        assertTrue(settings.getEventsSql().startsWith("tipo_evento IN (0, 10, 11, 12, 14, 19, 5"));
        settings.setSelected(150, false);
        settings.setColor(150, 0xFF123456);
        // saveObjects stores selection and colours, so a new EventSettings sees them.
        settings.saveObjects();
        EventSettings reloaded = new EventSettings(app);
        assertFalse(reloaded.isSelected(150));
        assertEquals(0xFF123456, (int) reloaded.getColor(150));
        reloaded.restoreDefaultColors();
        // restoreDefaultColors also stores its result: a new instance no longer has the custom
        // colour.
        assertTrue(new EventSettings(app).getColor(150) != 0xFF123456);
    }

    @Test
    public void filteredNotificationsAreStoredCappedListedAndResent() {
        FilteredNotificationDb db = new FilteredNotificationDb(app);
        // Colon-separated fields: the fourth becomes the subtitle, and the eighth and ninth,
        // base64-encoded with WatchHost.b64, are decoded into text and extra.
        String text = "500:501:key:Ana:x:x:x:" + b64("Hola") + ":" + b64("extra");
        db.createNotification("com.whatsapp", text);
        for (int i = 0; i < 104; i++) {
            db.createNotification("org.telegram", "500:501:k" + i + ":Bot");
        }
        ArrayList<AppInfoRecord> all = db.getFilteredNotifications("");
        // 105 rows are created but only the newest 100 are kept, and the list starts with a later
        // Telegram row.
        assertEquals(100, all.size());                     // only the newest 100 stay
        assertEquals("Bot", all.get(0).subtitle);

        db.clearFilteredNotifications("");
        db.createNotification("com.whatsapp", text);
        // An empty argument lists every row; this one narrows the list to the row stored with the
        // same leading fields.
        AppInfoRecord row = db.getFilteredNotifications("500:501:key").get(0);
        assertEquals("Ana", row.subtitle);
        assertEquals("Hola", row.text);
        assertEquals("extra", row.extra);
        assertEquals("com.whatsapp", row.packageName);

        // iconResId is the handle used to resend and to delete a row.
        db.sendFilteredNotification(row.iconResId);
        List<Intent> sent = broadcasts("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
        // The resent message is the stored text unchanged, in the mMensaje extra of the latest
        // broadcast with this action.
        assertEquals(text, sent.get(sent.size() - 1).getStringExtra("mMensaje"));

        db.deleteFilteredNotification(row.iconResId);
        assertEquals(0, db.getFilteredNotifications("").size());
    }

    /** The listing, its order and clearing go through the debug screens (DebugScreensTest); here an error logged with its exception. */
    @Test
    public void loggedErrorIsWrittenWithItsException() {
        DebugLogger logger = new DebugLogger(app);
        logger.logError("Pantalla", "primero", new IllegalStateException("uno"));
        // The stored entry puts tag, message and the exception's toString on separate lines.
        assertTrue(logger.getErrors()[0].contains("Pantalla\nprimero\njava.lang.IllegalStateException: uno"));
    }
}
