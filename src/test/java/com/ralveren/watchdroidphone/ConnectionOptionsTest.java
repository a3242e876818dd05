/*
 * Drives the connection options screen WDPOPC under Robolectric by clicking whole row layouts,
 * then reading the stored option back through a new OpcionesStore, so each value is checked in
 * storage and not only on the screen. SettingsScreensTest.count gives how many times a number was
 * counted, which pins each click to exactly one count. The second test also reads the AlarmManager
 * shadow to watch an alarm for WDVS being scheduled and then removed.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.SettingsScreensTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WDPOPC (connection options). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionOptionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void connectionRowsSaveTheirOptionAndBroadcast() {
        WDPOPC a = Robolectric.buildActivity(WDPOPC.class, new Intent(app, WDPOPC.class)).setup().get();
        CheckBox auto = a.findViewById(R.id.checkBoxPantOpcionesAutoConectar);
        // On a fresh store option 14 reads "true", so the box starts checked.
        assertTrue(auto.isChecked());

        // The click goes to the row layout, not the box, and still flips the box and stores the
        // new value.
        a.findViewById(R.id.linearLayoutPantOpcionesAutoConectar).performClick();
        assertFalse(auto.isChecked());
        assertEquals("false", new OpcionesStore(app).getOption(14));
        // Exactly one count of 301 per click, so a second count for the same click would fail
        // this.
        assertEquals(1, count(301));

        a.findViewById(R.id.linearLayoutPantOpcionesConexionDespertarReloj).performClick();
        // A separate row writes option 310 and counts under 308, not 301.
        assertEquals("true", new OpcionesStore(app).getOption(310));
        assertEquals(1, count(308));
    }

    @Test
    public void phoneServiceCheckArmsAndCancelsTheWatchdogAlarm() {
        WDPOPC a = Robolectric.buildActivity(WDPOPC.class, new Intent(app, WDPOPC.class)).setup().get();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        a.findViewById(R.id.linearLayoutPantOpcionesConexionVerificarServicioTelefono).performClick();
        assertEquals("true", new OpcionesStore(app).getOption(313));
        // peekNextScheduledAlarm gives null when nothing is pending, so turning option 313 on must
        // leave an alarm whose PendingIntent's saved intent targets WDVS.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(WDVS.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        a.findViewById(R.id.linearLayoutPantOpcionesConexionVerificarServicioTelefono).performClick();
        assertEquals("false", new OpcionesStore(app).getOption(313));
        // Turning 313 off again must cancel that alarm, and each of the two clicks adds one to
        // count(308).
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(2, count(308));
    }
}
