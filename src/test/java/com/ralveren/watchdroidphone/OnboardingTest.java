/*
 * Drives the guide WDPIC through Robolectric. A @Before installs two messenger packages, and
 * open() builds the guide at the step passed in the mIndiAccionConsejo extra. Small helpers click
 * the left, right and action buttons, read the title, lay out the app list so its rows exist, read
 * option 3 from OpcionesStore and read the last broadcast. The tests walk the steps checking each
 * title and the intent each action starts, track what option 3 holds as rows are unchecked, and
 * check which steps are skipped once listeners are enabled and what the first step does on first
 * and later openings.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The setup guide WDPIC, steps 2 to 9 forward and back, the apps checklist saved in option 3, its links. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Shared Robolectric application; its shadow records every started activity and broadcast of
     * the test, which the helpers read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Guide built by the latest open(); title(), click() and row() read from it, so open() must
     * run first.
     */
    private WDPIC g;

    @Before
    public void messengersInstalled() {
        // Each pair is package name then label; WhatsApp ends up as row 0 of the apps list and
        // option 3 starts as "com.whatsapp:org.telegram.messenger:", each package followed by a
        // colon.
        for (String[] p : new String[][]{{"com.whatsapp", "WhatsApp"}, {"org.telegram.messenger", "Telegram"}}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p[0];
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = p[0];
            pi.applicationInfo.name = p[1];
            pi.applicationInfo.nonLocalizedLabel = p[1];
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
    }

    private WDPIC open(int step) {
        Intent i = new Intent(app, WDPIC.class).putExtra("mIndiAccionConsejo", step).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() runs create, start and resume; Host.idle() is also called after every click so
        // assertions see the state it leaves.
        g = Robolectric.buildActivity(WDPIC.class, i).setup().get();
        Host.idle();
        return g;
    }

    private String title() {
        return ((TextView) g.findViewById(R.id.textViewPantInicioConfiguracionTitulo)).getText().toString();
    }

    private void click(int id) {
        g.findViewById(id).performClick();
        Host.idle();
    }

    private Intent action() {
        click(R.id.textViewPantInicioConfiguracionBotonAccion);
        // Robolectric hands back the oldest started intent not yet consumed, or null, so an
        // earlier unconsumed start would be returned here instead.
        return shadowOf(app).getNextStartedActivity();
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView rv = g.findViewById(R.id.recyclerViewPantInicioConfiguracionAplicaciones);
        // RecyclerView only creates view holders during layout, so without measuring and laying
        // out at 480 by 800 the lookup returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position);
    }

    private String option3() {
        OpcionesStore o = new OpcionesStore(app);
        String v = o.getOption(3);
        // Each read opens and closes its own store so no handle stays open between steps.
        o.closeDatabase();
        return v;
    }

    private int lastAppsBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing was broadcast yet; only the latest broadcast is checked.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE", last.getAction());
        return last.getIntExtra("NOTIFICACIONES_ACCION", 0);
    }

    @Test
    public void guideWalksStepsSavesCheckedAppsAndOpensLinks() {
        open(2);
        // Opening at step 2 already saved both installed packages and sent action 302.
        assertEquals("com.whatsapp:org.telegram.messenger:", option3());
        assertEquals(302, lastAppsBroadcast());
        assertEquals(app.getString(R.string.txt_opcion_servicio_notif), title());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, action().getAction());

        click(R.id.textViewPantInicioConfiguracionBotonDerecha);
        assertEquals(app.getString(R.string.txt_aplicaciones_mensajeria), title());
        assertEquals("WhatsApp", ((TextView) row(0).itemView.findViewById(R.id.textViewPantOpcionesAplicSelecLista)).getText().toString());
        assertTrue(((CheckBox) row(1).itemView.findViewById(R.id.checkBoxPantOpcionesAplicSelecLista)).isChecked());
        // Clicking both rows unchecks them; the right button then shows the select-an-app message
        // and the guide stays on the apps step.
        row(0).itemView.performClick();
        row(1).itemView.performClick();
        click(R.id.textViewPantInicioConfiguracionBotonDerecha);
        assertEquals(app.getString(R.string.txt_selecciar_aplicacion),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.txt_aplicaciones_mensajeria), title());
        // Rechecking Telegram alone lets the action open WDPOAS and leaves option 3 as
        // "org.telegram.messenger:".
        row(1).itemView.performClick();
        assertEquals(WDPOAS.class.getName(), action().getComponent().getClassName());
        assertEquals("org.telegram.messenger:", option3());

        // Each entry pairs the expected title with the screen its action opens; null means the
        // action opens notification listener settings instead.
        Object[][] steps = {{R.string.txt_titulo_respuestas_rapidas, WDPORR.class}, {R.string.txt_not_multimedia_titulo, WDPOPNM.class},
                {R.string.txt_titulo_medidas_textos, WDPOPTT.class}, {R.string.txt_desc_control_musica, null}};
        for (Object[] s : steps) {
            click(R.id.textViewPantInicioConfiguracionBotonDerecha);
            assertEquals(app.getString((Integer) s[0]), title());
            Intent i = action();
            if (s[1] != null) assertEquals(((Class<?>) s[1]).getName(), i.getComponent().getClassName());
            else assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, i.getAction());
        }
        click(R.id.textViewPantInicioConfiguracionBotonDerecha);
        assertEquals(app.getString(R.string.txt_redes_sociales), title());
        assertEquals("http://vendor.example/social-media/", action().getDataString());
        // Left from the social networks step shows the wimlow title, and from there two right
        // clicks are needed before the guide finishes.
        click(R.id.textViewPantInicioConfiguracionBotonIzquierda);
        assertEquals(app.getString(R.string.txt_wimlow_titulo), title());
        assertEquals("market://details?id=com.ralveren.wimlow", action().getDataString());
        click(R.id.textViewPantInicioConfiguracionBotonDerecha);
        assertFalse(g.isFinishing());
        click(R.id.textViewPantInicioConfiguracionBotonDerecha);
        assertTrue(g.isFinishing());
        // Stepping past the apps step does not rewrite option 3.
        assertEquals("org.telegram.messenger:", option3());
    }

    @Test
    public void stepsWhoseListenerIsOnAreSkippedAndStepOneHandsOverToConnect() {
        // Flattened component names joined by ":" are the format the
        // enabled_notification_listeners setting is read in.
        String on = new ComponentName(app, WDSN.class).flattenToString() + ":" + new ComponentName(app, WDSCM.class).flattenToString();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", on);
        // With WDSCM listed, opening at step 7 does not show that step and lands on the wimlow
        // title.
        open(7);
        assertEquals(app.getString(R.string.txt_wimlow_titulo), title());
        // With WDSN listed, opening at step 2 lands on the apps step.
        open(2);
        assertEquals(app.getString(R.string.txt_aplicaciones_mensajeria), title());
        click(R.id.textViewPantInicioConfiguracionBotonIzquierda);
        Intent connect = shadowOf(app).getNextStartedActivity();
        while (connect.getComponent().getClassName().equals(WDAVP.class.getName())) connect = shadowOf(app).getNextStartedActivity();
        assertEquals(WDPICo.class.getName(), connect.getComponent().getClassName());
        assertTrue(connect.getBooleanExtra("mBanderaConfigurando", false));
        assertTrue(g.isFinishing());
    }

    @Test
    public void firstOpeningRestoresPurchasesOnceAndKeepsAnExistingChoice() {
        // A choice saved before the first opening must survive it.
        new OpcionesStore(app).saveOption(3, "org.telegram.messenger:");
        open(1);
        // Only the first opening at step 1 starts WDAVP; the second opening below starts nothing.
        assertEquals(WDAVP.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("org.telegram.messenger:", option3());
        open(1);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Left on step 1 closes the guide.
        click(R.id.textViewPantInicioConfiguracionBotonIzquierda);
        assertTrue(g.isFinishing());
    }
}
