package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.WatchHost.until;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import watch.WatchStandIn;

/** The steps screen bound to the real WDS, with the watch stand-in holding the step counter's events. */
@RunWith(RobolectricTestRunner.class)
public class SportSyncTest extends SportTestBase {

    @Test
    public void stepsSyncsTheWatchsCounterReadingsThroughWdsAndShowsTheDaysTotal() throws Exception {
        WatchStandIn watch = watchConnected();
        long today = SportChartsTest.todayStart();
        watch.record(today + 8 * 3600000L, 600, 100, "");
        watch.record(today + 8 * 3600000L + 600000, 610, 600, "");
        watch.record(today + 10 * 3600000L, 610, 1100, "");
        // Matches the last recorded reading of 1100.
        watch.steps = 1100;
        options.saveOption(1310, "true");

        Bundle extras = new Bundle();
        // false, so the screen opens as if no video was watched.
        extras.putBoolean("mFueRecompensado", false);
        WDPPDPa steps = launch(WDPPDPa.class, extras).get();
        until(() -> watch.unsynced() == 0 && String.format("%,d", 1000).equals(SportChartsTest.text(steps, R.id.textViewPantPrincipalDeportePasosCantidadPasosPeriodo)));
        assertEquals(app.getString(R.string.txt_datos_sincronizados), SportChartsTest.text(steps, R.id.textViewPantPrincipalDeportePasosEstadoRegistros));
        assertEquals(3, new EventRecordStore(app).countBatteryEvents("tipo_evento IN (600, 610)"));
    }
}
