/*
 * Checks three option screens by building each activity, moving its controls as a user would, and
 * reading back OpcionesStore and the broadcasts the application has sent. release() sets a SeekBar
 * and ends the touch, which is the point at which these screens save. count() totals the options
 * broadcasts sent with a given action code. Broadcasts pile up over a whole test, so each count
 * includes every change made earlier in that test.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** WDPOPC (connection), WDPOPTT (text sizes) and WDPOPBE (button style). */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** How many times the options broadcast went out with the given action code. */
    static int count(int code) {
        // Scans every broadcast sent so far in the test; an intent that lacks the extra reads as
        // 0, so a count for code 0 would include those.
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES".equals(i.getAction())
                    && i.getIntExtra("NOTIFICACIONES_ACCION", 0) == code) n++;
        }
        return n;
    }

    private static void release(SeekBar bar, int progress) {
        // setProgress alone does not end a touch, so the listener's onStopTrackingTouch is called
        // by hand to reach the screen's save step.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void textSizeSliderSavesSizeOnReleaseAndBroadcasts() {
        WDPOPTT a = Robolectric.buildActivity(WDPOPTT.class, new Intent(app, WDPOPTT.class)).setup().get();
        SeekBar titles = a.findViewById(R.id.seekBarPantOpcionesMedidasTextosTitulos);
        // The slider runs 5 below the stored size: progress 15 is shown as 20, 55 saves 60, and 0
        // saves 5.
        assertEquals(15, titles.getProgress());
        assertEquals("20/60", ((TextView) a.findViewById(R.id.textViewPantOpcionesMedidasTextosTamTitulos)).getText().toString());

        release(titles, 55);
        release((SeekBar) a.findViewById(R.id.seekBarPantOpcionesMedidasTextosTecladoEmoji), 0);

        assertEquals("60", new OpcionesStore(app).getOption(30));
        assertEquals("5", new OpcionesStore(app).getOption(34));
        assertEquals("60/60", ((TextView) a.findViewById(R.id.textViewPantOpcionesMedidasTextosTamTitulos)).getText().toString());
        // One broadcast is expected for each released slider.
        assertEquals(2, count(301));
    }

    @Test
    public void buttonStyleSavesUserChoicesOnly() {
        WDPOPBE a = Robolectric.buildActivity(WDPOPBE.class, new Intent(app, WDPOPBE.class)).setup().get();
        Spinner style = a.findViewById(R.id.spinnerPantOpcionesPersEstiloBotonesEstilo);
        // Runs the spinner's pending initial selection first; the zero count that follows shows
        // that this selection saved nothing.
        ShadowLooper.idleMainLooper();
        assertEquals(6, style.getCount());
        assertEquals(0, count(301));

        style.setSelection(4);
        // Only a user selection saves; index 4 stores "205" and sends one broadcast.
        assertEquals("205", new OpcionesStore(app).getOption(200));
        assertEquals(1, count(301));

        release((SeekBar) a.findViewById(R.id.seekBarPantOpcionesPersEstiloBotonesTamanoBotones), 25);
        release((SeekBar) a.findViewById(R.id.seekBarPantOpcionesPersEstiloBotonesTransparecia), 85);
        // The size slider is stored 30 above its progress (25 becomes 55, out of 100), while
        // transparency is stored as is (85, out of 85).
        assertEquals("55", new OpcionesStore(app).getOption(220));
        assertEquals("85", new OpcionesStore(app).getOption(222));
        assertEquals("85/85", ((TextView) a.findViewById(R.id.textViewPantOpcionesPersEstiloBotonesTranspareciaDesc)).getText().toString());
        // Three changes were saved, so three broadcasts are expected in total.
        assertEquals(3, count(301));
        assertEquals("55/100", ((TextView) a.findViewById(R.id.textViewPantOpcionesPersEstiloBotonesTamanoBotonesDesc)).getText().toString());
    }
}
