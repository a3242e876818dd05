/*
 * Writes two entries with DebugLogger, then checks that WDPDEL lists them newest first. Clicking a
 * row must start WDPDME with the entry's full text in the extra "parametro_1". WDPDME must show
 * that text and close on its button. WDPDEL's clear button must empty both the list and the stored
 * log.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WDPDEL (error list) and WDPDME (one error). */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void errorListShowsNewestFirstOpensRowAndClears() throws Exception {
        DebugLogger logger = new DebugLogger(app);
        logger.writeLog("ClaseA", "uno", "primero");
        logger.writeLog("ClaseB", "dos", "segundo");
        WDPDEL a = Robolectric.buildActivity(WDPDEL.class, new Intent(app, WDPDEL.class)).setup().get();
        ListView list = a.findViewById(R.id.listViewPantDebugListadoErrores);
        // populateItems builds the adapter's rows so getCount and item clicks work without a real
        // layout pass.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        String newest = (String) list.getItemAtPosition(0);
        // Entries are written as class, tag and text on separate lines, and ClaseB, written last,
        // comes first.
        assertTrue(newest, newest.contains("ClaseB\ndos\nsegundo"));

        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WDPDME.class.getName(), started.getComponent().getClassName());
        // The whole entry text is passed on, not just part of it.
        assertEquals(newest, started.getStringExtra("parametro_1"));

        WDPDME shown = Robolectric.buildActivity(WDPDME.class, started).setup().get();
        assertEquals(newest, ((TextView) shown.findViewById(R.id.textViewPantDebugMostrarError)).getText().toString());
        shown.findViewById(R.id.buttonPantDebugMostrarError).performClick();
        assertTrue(shown.isFinishing());

        a.findViewById(R.id.buttonPantDebugListadoErroresBorrar).performClick();
        // The list is looked up again; clearing must also empty the log itself, as getErrors
        // shows.
        assertEquals(0, ((ListView) a.findViewById(R.id.listViewPantDebugListadoErrores)).getCount());
        assertEquals(0, logger.getErrors().length);
    }
}
