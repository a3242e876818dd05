/*
 * Exercises the battery and recording options screen WDPPBO against four event records and a
 * connected watch. The setup stores the records at 7, 7, 12 and 1 days old, connects a WatchHost,
 * then launches the screen and idles. Each test clicks views or moves seek bars, then reads
 * options back through OpcionesStore, the screen's texts and enabled states, and the activities or
 * broadcasts it started. Owned purchases are cleared after every test so a premium purchase cannot
 * carry over into the next one.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** WDPPBO: recording and sync options with their premium gates, retention, delete now, resync all. */
@RunWith(RobolectricTestRunner.class)
public class BatteryOptionsScreenTest {
    /**
     * One day in milliseconds, 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private WatchHost host;
    private WDPPBO screen;

    @Before
    public void startWithRecords() throws Exception {
        long now = System.currentTimeMillis();
        EventRecordStore records = new EventRecordStore(app);
        // The four records differ in age, which is what the retention counts in the tests depend
        // on: two are 7 days old, one is 12 and one is 1.
        records.registerEvent(1, "W", now - 7 * DAY, 150, 0, "");
        records.registerEvent(2, "W", now - 7 * DAY, 5, 80, "");
        records.registerEvent(3, "W", now - 12 * DAY, 700, 0, "");
        records.registerEvent(4, "W", now - DAY, 700, 0, "");
        // The watch is connected before the screen starts, so the resync control begins enabled.
        host = new WatchHost("AA:BB:CC:DD:EE:01").connected();
        screen = Robolectric.buildActivity(WDPPBO.class, new Intent(app, WDPPBO.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        idle();
    }

    @After
    public void takeBackPurchases() {
        // Purchases are held outside the activity, so without this a premium test would change the
        // gates in every test after it.
        BillingClient.testClearPurchases();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Confirms the latest dialog, which must be an AlertDialog, and idles so the confirmation's
     * effects show before the next assertion.
     */
    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String option(int id) {
        return new OpcionesStore(app).getOption(id);
    }

    @Test
    public void optionsPremiumGatesRetentionDeleteNowDeleteOnWatchAndResync() throws Exception {
        click(R.id.linearLayoutPantPrincipalBateriaRegistroEventosSistema);
        assertEquals("false", option(1520));

        // Billing answers unpaid: notification events are offered for a rewarded ad, nothing is stored.
        click(R.id.linearLayoutPantPrincipalBateriaRegistroEventosNotificaciones);
        ok();
        // The rewarded-ad screen receives the option id and the value it would set as extras,
        // while option 1530 itself stays "false".
        Intent rewarded = shadowOf(app).getNextStartedActivity();
        assertEquals(WDPAMR.class.getName(), rewarded.getComponent().getClassName());
        assertEquals(1530, rewarded.getIntExtra("mOpcionActivar", 0));
        assertEquals("true", rewarded.getStringExtra("mValorOpcion"));
        assertEquals("false", option(1530));
        // Automatic maintenance opens the premium screen and stays off.
        click(R.id.linearLayoutPantPrincipalBateriaOpcionesMantenimientoAutomatico);
        Intent premium = shadowOf(app).getNextStartedActivity();
        assertEquals(WDPPr.class.getName(), premium.getComponent().getClassName());
        // getBooleanExtra falls back to true here, so this only passes when the extra is present
        // and set to false.
        assertFalse(premium.getBooleanExtra("parametro_1", true));
        assertEquals("false", option(1565));

        // Retention 5 days: the two 7-day and the 12-day records would go; delete now removes them.
        assertEquals("Datos registrados: 4", text(R.id.textViewPantPrincipalBateriaOpcionesCantidadDeRegistros));
        SeekBar retention = screen.findViewById(R.id.seekBarPantPrincipalBateriaOpcionesTiempoConservarDatosBateria);
        retention.setProgress(0);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly to run
        // whatever the screen does when a drag ends.
        shadowOf(retention).getOnSeekBarChangeListener().onStopTrackingTouch(retention);
        assertEquals("0", option(1570));
        // At progress 0, three of the four records count as deletable, leaving the 1-day-old one.
        assertEquals("Registros a eliminar: 3", text(R.id.textViewPantPrincipalBateriaOpcionesDatosEliminar));
        click(R.id.textViewPantPrincipalBateriaOpcionesEliminarRegistrosAhora);
        assertEquals("Datos registrados: 1", text(R.id.textViewPantPrincipalBateriaOpcionesCantidadDeRegistros));
        // With nothing left to delete, the delete-now control turns off.
        assertFalse(screen.findViewById(R.id.textViewPantPrincipalBateriaOpcionesEliminarRegistrosAhora).isEnabled());

        // Deleting synced records on the watch, once confirmed, keeps resync off.
        TextView resync = screen.findViewById(R.id.textViewPantPrincipalBateriaOpcionesResincronizar);
        assertTrue(resync.isEnabled());
        // The first click asks for confirmation and only stores "true" once it is confirmed.
        // Turning the option on also turns resync off.
        click(R.id.linearLayoutPantPrincipalBateriaOpcionesEliminarRegistrosBateriaSincronizados);
        ok();
        assertEquals("true", option(1575));
        assertFalse(resync.isEnabled());
        // Turning the option off needs no dialog, which is why no ok() follows, and it enables
        // resync again.
        click(R.id.linearLayoutPantPrincipalBateriaOpcionesEliminarRegistrosBateriaSincronizados);
        assertEquals("false", option(1575));
        assertTrue(resync.isEnabled());

        click(R.id.textViewPantPrincipalBateriaOpcionesResincronizar);
        // Takes the most recent broadcast, which is the one the resync click sent to the watch.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH", sent.getAction());
        assertEquals("1150:1158", sent.getStringExtra("mMensaje"));
        // The confirmation dialog with the resync message appears only after the exchange with the
        // watch. The test waits for it and then checks that the watch received the request exactly
        // once.
        WatchHost.until(() -> dialog().isShowing() && ((TextView) dialog().findViewById(android.R.id.message)).getText().toString()
                .equals(app.getString(R.string.txt_resincronizar_todos_registros_mensaje)));
        assertEquals(1, host.watch.received("1150:1158").size());
    }

    @Test
    public void premiumUnlocksTheGatedOptionsAndSyncSpeed() {
        BillingClient.testOwnPurchase("watch_droid_premium", Purchase.PurchaseState.PURCHASED, true);
        // The screen from setup was built before the purchase existed, so it is rebuilt for the
        // premium gates to open.
        screen = Robolectric.buildActivity(WDPPBO.class, new Intent(app, WDPPBO.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        idle();
        click(R.id.linearLayoutPantPrincipalBateriaRegistroEventosDeportePulso);
        assertEquals("true", option(1540));
        click(R.id.linearLayoutPantPrincipalBateriaOpcionesAvisoBateriaCompleta);
        assertEquals("true", option(1600));
        SeekBar speed = screen.findViewById(R.id.seekBarPantPrincipalBateriaOpcionesVelocidadSincronizacion);
        speed.setProgress(55);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        // Progress 55 stores "60", and the label reads the medium speed of 120 records at a time.
        assertEquals("60", option(1560));
        assertEquals("Velocidad de sincronización: Media - 120 registros por vez", text(R.id.textViewPantPrincipalBateriaOpcionesVelocidadSincronizacion));
        // Nothing was started, so with premium neither toggle nor the speed bar opens the premium
        // screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutPremiumSpeedStaysLowAndOpensPremium() {
        SeekBar speed = screen.findViewById(R.id.seekBarPantPrincipalBateriaOpcionesVelocidadSincronizacion);
        long t = SystemClock.uptimeMillis();
        // A touch-down on the speed bar without premium is enough to open WDPPr.
        speed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 10f, 0));
        assertEquals(WDPPr.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        speed.setProgress(80);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        // The bar snaps back to 0 and stores "5" even after being moved to 80 and released.
        assertEquals(0, speed.getProgress());
        assertEquals("5", option(1560));
        click(R.id.linearLayoutPantPrincipalBateriaOpcionesAvisoBateriaCompleta);
        assertEquals("false", option(1600));
    }

    @Test
    public void retentionKeepCountsNothingAndResyncNeedsTheWatch() throws Exception {
        // With the starting retention value no record is deletable, so delete-now begins disabled.
        assertEquals("Registros a eliminar: 0", text(R.id.textViewPantPrincipalBateriaOpcionesDatosEliminar));
        assertFalse(screen.findViewById(R.id.textViewPantPrincipalBateriaOpcionesEliminarRegistrosAhora).isEnabled());
        SeekBar retention = screen.findViewById(R.id.seekBarPantPrincipalBateriaOpcionesTiempoConservarDatosBateria);
        // Changing the progress alone, without onStopTrackingTouch, already updates the count to
        // one and stores "3".
        retention.setProgress(1);
        assertEquals("Registros a eliminar: 1", text(R.id.textViewPantPrincipalBateriaOpcionesDatosEliminar));
        assertEquals("3", option(1570));

        // When the watch leaves, the resync control turns off. The test waits for this before
        // trying the delete-on-watch option.
        host.watch.leave();
        WatchHost.until(() -> !screen.findViewById(R.id.textViewPantPrincipalBateriaOpcionesResincronizar).isEnabled());
        click(R.id.linearLayoutPantPrincipalBateriaOpcionesEliminarRegistrosBateriaSincronizados);
        // Declining the dialog leaves option 1575 at "false" and its checkbox unticked.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("false", option(1575));
        assertFalse(((CheckBox) screen.findViewById(R.id.checkBoxPantPrincipalBateriaOpcionesEliminarRegistrosBateriaSincronizados)).isChecked());
    }
}
