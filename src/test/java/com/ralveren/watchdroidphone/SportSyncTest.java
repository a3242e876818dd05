package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import watch.WatchStandIn;

/** The steps screen bound to the real WDS, with the watch stand-in holding the step counter's events. */
@RunWith(RobolectricTestRunner.class)
public class SportSyncTest extends SportTestBase {

    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    @Test
    public void stepsSyncsTheWatchsCounterReadingsThroughWdsAndShowsTheDaysTotal() throws Exception {
        ShadowBluetoothDevice.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
        WatchStandIn watch = new WatchStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        long today = SportChartsTest.todayStart();
        watch.record(today + 8 * 3600000L, 600, 100, "");
        watch.record(today + 8 * 3600000L + 600000, 610, 600, "");
        watch.record(today + 10 * 3600000L, 610, 1100, "");
        watch.steps = 1100;
        watch.start();
        new WDIS().onReceive(app, null);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<WDS> service = Robolectric.buildService(WDS.class, started).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WDS.class), service.get().onBind(new Intent(app, WDS.class)));
        options.saveOption(1310, "true");

        Bundle extras = new Bundle();
        extras.putBoolean("mFueRecompensado", false);
        WDPPDPa steps = launch(WDPPDPa.class, extras).get();
        until(() -> watch.unsynced() == 0 && String.format("%,d", 1000).equals(SportChartsTest.text(steps, R.id.textViewPantPrincipalDeportePasosCantidadPasosPeriodo)));
        assertEquals(app.getString(R.string.txt_datos_sincronizados), SportChartsTest.text(steps, R.id.textViewPantPrincipalDeportePasosEstadoRegistros));
        assertEquals(3, new EventRecordStore(app).countBatteryEvents("tipo_evento IN (600, 610)"));
    }
}
