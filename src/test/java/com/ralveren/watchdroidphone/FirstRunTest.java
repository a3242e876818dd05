/*
 * Follows a fresh install from the launcher through the terms screen to the setup guide, checking
 * each hand-off on the shadow application's queues of started services and activities. The first
 * WDPP launch starts WDS, shows a txt_fecha_maxima toast, opens WDPITC and finishes. Continuing on
 * WDPITC stores preference 1000 as true and reopens WDPP, which this time stays open under WDPIC,
 * opened with mIndiAccionConsejo set to 1. Each getNext call pops what it reads, so the checks
 * must follow the order in which the app started things.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Fresh install, launcher WDPP -> terms WDPITC -> WDPP -> setup guide WDPIC at step 1. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same MAIN/LAUNCHER intent the home screen sends; MainScreenTest reuses it for its
     * launches.
     */
    static Intent launcher(Context c) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(c, WDPP.class);
    }

    @Test
    public void freshInstallGoesThroughTermsToGuideStepOne() {
        WDPP first = Robolectric.buildActivity(WDPP.class, launcher(app)).setup().get();
        // The service is started before the terms screen is opened, and its queue is separate from
        // the activity queue read next.
        assertEquals(WDS.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.txt_fecha_maxima, "2023/08/01"), ShadowToast.getTextOfLatestToast());
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(WDPITC.class.getName(), terms.getComponent().getClassName());
        assertTrue(first.isFinishing());

        WDPITC t = Robolectric.buildActivity(WDPITC.class, terms).setup().get();
        t.findViewById(R.id.textViewPantInicioTerminosCondicionesContinuar).performClick();
        // Preference 1000 in the app's own preferences file records the accepted terms;
        // MainScreenTest sets it directly to skip this screen.
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("1000", false));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(WDPP.class.getName(), main.getComponent().getClassName());
        assertTrue(t.isFinishing());

        // The launch intent WDPITC started is fed back in, so the second WDPP launch runs with the
        // flag now set.
        WDPP second = Robolectric.buildActivity(WDPP.class, main).setup().get();
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(WDPIC.class.getName(), guide.getComponent().getClassName());
        assertEquals(1, guide.getIntExtra("mIndiAccionConsejo", 0));
        // Unlike the first launch, WDPP stays open under the guide instead of finishing.
        assertTrue(!second.isFinishing());

        WDPIC g = Robolectric.buildActivity(WDPIC.class, guide).setup().get();
        assertEquals(app.getString(R.string.txt_titulo_bienvenida),
                ((TextView) g.findViewById(R.id.textViewPantInicioConfiguracionTitulo)).getText().toString());
    }
}
