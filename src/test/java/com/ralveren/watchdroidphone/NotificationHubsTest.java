/*
 * Tests two hub activities. WDPPN's rows each start a settings screen. WDPPNS's rows start
 * screens, send its Acciones row to WDPPr or WDPOPA depending on option 62, and make its clear row
 * depend on WDS being connected to the watch. setUp resets Host and saves a watch named "Reloj"
 * under MAC. service() optionally puts a WatchStandIn for that MAC in range, runs WDIS.onReceive,
 * and passes the service intent it started to Host.startWds.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.NotificationListenerTest.option;
import static com.ralveren.watchdroidphone.WatchHost.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import watch.WatchStandIn;

/** The notifications hub (WDPPN) and the social hub (WDPPNS), the latter bound to WDS with the watch stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHubsTest {
    /**
     * The same address is saved as the watch and given to watchInRange, so the two must match.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:02";
    private Application app;
    private WatchStandIn watch;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset runs before the watch is saved, so the saved watch is the one each test starts
        // with.
        Host.reset();
        Host.saveWatch(app, "Reloj", MAC);
    }

    /** WDS started as WDIS starts it, its binder handed to the screens' bindService; connected when the watch is in range. */
    private void service(boolean watchInRange) throws Exception {
        if (watchInRange) {
            watch = Host.watchInRange(MAC);
        }
        // The receiver is called directly with a null intent; the service it starts is then taken
        // from the shadow application's queue.
        new WDIS().onReceive(app, null);
        Host.startWds(shadowOf(app).getNextStartedService());
    }

    private static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so reading it right after each
        // click pairs intents with clicks in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notificationsHubOpensEachScreen() {
        Activity hub = Robolectric.buildActivity(WDPPN.class).setup().get();
        assertEquals(WDPOPNM.class.getName(), clickAndGetStarted(hub, R.id.linearLayoutPantPrincipalNotificacionesMultimedia).getComponent().getClassName());
        assertEquals(WDPOPSN.class.getName(), clickAndGetStarted(hub, R.id.linearLayoutPantPrincipalNotificacionesServicio).getComponent().getClassName());
        assertEquals(WDPNN.class.getName(), clickAndGetStarted(hub, R.id.linearLayoutPantPrincipalNotificacionesNavegacion).getComponent().getClassName());
        assertEquals(WDPPNS.class.getName(), clickAndGetStarted(hub, R.id.linearLayoutPantPrincipalNotificacionesSociales).getComponent().getClassName());
        Intent filtered = clickAndGetStarted(hub, R.id.linearLayoutPantPrincipalNotificacionesNotifFiltradas);
        assertEquals(WDPOPNF.class.getName(), filtered.getComponent().getClassName());
        // From this hub the filtered screen gets an empty mTipoFiltro; from the social hub it gets
        // "500:".
        assertEquals("", filtered.getStringExtra("mTipoFiltro"));
    }

    @Test
    public void socialHubClearsTheWatchsNotificationsWhenConnected() throws Exception {
        service(true);
        Activity hub = Robolectric.buildActivity(WDPPNS.class).setup().get();
        ImageView clear = hub.findViewById(R.id.imageViewPantPrincipalNotificacionesSocialesEliminarNotif);
        // The click below is made only after the clear icon has switched to
        // icono_pp_eliminar_notif_ha; without the watch in range a toast appears instead of a
        // dialog.
        until(() -> shadowOf(clear.getDrawable()).getCreatedFromResId() == R.mipmap.icono_pp_eliminar_notif_ha);
        hub.findViewById(R.id.linearLayoutPantPrincipalNotificacionesSocialesEliminarNotif).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog must deliver exactly one "500:509" message to the watch.
        until(() -> watch.received("500:509").size() == 1);
    }

    // ---- rules ----

    @Test
    public void socialHubAsksToConnectWhenTheWatchIsNotConnected() throws Exception {
        service(false);
        Activity hub = Robolectric.buildActivity(WDPPNS.class).setup().get();
        // Lets work the hub posts at creation finish before the click.
        shadowOf(Looper.getMainLooper()).idle();
        hub.findViewById(R.id.linearLayoutPantPrincipalNotificacionesSocialesEliminarNotif).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.txt_conecte_smartwatch), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void socialHubOpensItsScreensAndActionsOnlyWithPremium() {
        Activity hub = Robolectric.buildActivity(WDPPNS.class).setup().get();
        assertEquals(WDPOPN.class.getName(), clickAndGetStarted(hub, R.id.linearLayoutPantPrincipalNotificacionesSocialesComportamiento).getComponent().getClassName());
        assertEquals(WDPOAS.class.getName(), clickAndGetStarted(hub, R.id.linearLayoutPantPrincipalNotificacionesSocialesSelAplic).getComponent().getClassName());
        assertEquals(WDPOASF.class.getName(), clickAndGetStarted(hub, R.id.linearLayoutPantPrincipalNotificacionesSocialesFiltro).getComponent().getClassName());
        assertEquals(WDPORR.class.getName(), clickAndGetStarted(hub, R.id.linearLayoutPantPrincipalNotificacionesSocialesRespRapidas).getComponent().getClassName());
        assertEquals("500:", clickAndGetStarted(hub, R.id.linearLayoutPantPrincipalNotificacionesSocialesNotifFiltradas).getStringExtra("mTipoFiltro"));
        Intent actions = clickAndGetStarted(hub, R.id.linearLayoutPantPrincipalNotificacionesSocialesAcciones);
        assertEquals(WDPPr.class.getName(), actions.getComponent().getClassName());
        // The WDPPr intent from the Acciones row carries parametro_1 set to true.
        assertTrue(actions.getBooleanExtra("parametro_1", false));

        // The option is stored after the first hub was built, so a new activity is needed to see
        // it; the new one routes Acciones to WDPOPA.
        option(62, "true");
        Activity premium = Robolectric.buildActivity(WDPPNS.class).setup().get();
        assertEquals(WDPOPA.class.getName(), clickAndGetStarted(premium, R.id.linearLayoutPantPrincipalNotificacionesSocialesAcciones).getComponent().getClassName());
    }
}
