/*
 * Checks two list screens by building each with Robolectric, turning their list rows into views
 * and clicking one. WDPOP takes its choices as a colon-separated extra, checks the saved one,
 * stores the clicked text under the option number it was given, broadcasts action 301 and
 * finishes; WDPOLS lists 27 rows and stores a language code under option 120. count301 is static
 * so OptionsScreenTest reuses it.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WDPOP (generic choice list) and WDPOLS (watch language). */
@RunWith(RobolectricTestRunner.class)
public class OptionsListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts every broadcast since the test began with this action and NOTIFICACIONES_ACCION 301;
     * intents without the extra read as 0 and are not counted.
     */
    static int count301(Application app, String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction()) && i.getIntExtra("NOTIFICACIONES_ACCION", 0) == 301) n++;
        }
        return n;
    }

    private ListView list(android.app.Activity a) {
        ListView list = a.findViewById(R.id.list_opciones_parametrizadas);
        // populateItems turns adapter rows into child views; without it getChildCount is 0 and
        // getChildAt returns null.
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void choiceListShowsChoicesSavesPickedOneAndBroadcasts301() {
        // "1920x1080:1280x720:" yields two rows, the trailing colon adding none; the saved
        // "1280x720" makes row 1 the checked one, and 70 is the option number written on a click.
        Intent intent = new Intent(app, WDPOP.class).putExtra("mOpcionesMostrar", "1920x1080:1280x720:")
                .putExtra("mOpcionGuardada", "1280x720").putExtra("mOpcionActualizar", 70).putExtra("mTitulo", "Resolución");
        WDPOP a = Robolectric.buildActivity(WDPOP.class, intent).setup().get();
        assertEquals("Resolución", ((TextView) a.findViewById(R.id.textViewPantOpcionesParametrizadasTitulo)).getText().toString());
        ListView list = list(a);
        assertEquals(2, list.getChildCount());
        assertEquals("1920x1080", ((TextView) list.getChildAt(0).findViewById(R.id.textViewPantOpcionesParametrizadas)).getText().toString());
        assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.radioButtonViewPantOpcionesParametrizadas)).isChecked());
        assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.radioButtonViewPantOpcionesParametrizadas)).isChecked());

        // Clicking the text of row 0 saves "1920x1080" under 70, sends one 301 on each of the two
        // actions and closes the screen.
        list.getChildAt(0).findViewById(R.id.textViewPantOpcionesParametrizadas).performClick();

        assertEquals("1920x1080", new OpcionesStore(app).getOption(70));
        assertEquals(1, count301(app, "com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES"));
        assertEquals(1, count301(app, "com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void choiceListWithoutSavedValueCloses() {
        // With no choices and no saved value the screen finishes during setup.
        Intent intent = new Intent(app, WDPOP.class).putExtra("mTitulo", "x").putExtra("mOpcionActualizar", 70);
        assertTrue(Robolectric.buildActivity(WDPOP.class, intent).setup().get().isFinishing());
    }

    @Test
    public void languageRowSavesOption120AndBroadcasts301() {
        WDPOLS a = Robolectric.buildActivity(WDPOLS.class, new Intent(app, WDPOLS.class)).setup().get();
        ListView list = list(a);
        // With nothing saved under 120, row 0 is checked; row 6 is the Spanish entry.
        assertEquals(27, list.getCount());
        // Default WD_SW is the checked row.
        assertTrue(((RadioButton) list.getChildAt(0).findViewById(R.id.radioButtonViewPantOpcionesLenguajeSmartwatch)).isChecked());
        TextView spanish = list.getChildAt(6).findViewById(R.id.textViewPantOpcionesLenguajeSmartwatch);
        assertEquals(app.getString(R.string.lenguaje_espanol), spanish.getText().toString());

        // The click is on the row layout, not the text; it saves "es" and sends one 301 on the
        // options action.
        list.getChildAt(6).findViewById(R.id.relativeLayoutPantOpcionesLenguajeSmartwatch).performClick();

        assertEquals("es", new OpcionesStore(app).getOption(120));
        assertEquals(1, count301(app, "com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES"));
        assertTrue(a.isFinishing());
    }
}
