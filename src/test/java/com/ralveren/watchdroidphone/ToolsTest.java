/*
 * Checks how the tools screen WDPPH reacts to clicks on its tool rows, depending on whether a
 * watch is linked and whether the premium flag is stored. Every test goes through open, which
 * writes option 62, creates the WatchLink and builds the activity. Each test then clicks rows,
 * confirms dialogs and inspects started activities, toasts and the stored options 80, 81 and 82.
 * When connected, open waits for the watch to receive a "20:25" frame before building the screen,
 * so every connected test starts from a linked watch.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** WDPPH: each tool acts only when its conditions hold. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Assigned only by open and read by the waiting lambdas, so a test must call open before
     * touching link.watch.
     */
    private WatchLink link;

    private WDPPH open(boolean connected, boolean premium) throws Exception {
        // Premium is stored as the string "true" or "false" before the activity exists, so the
        // screen sees it during setup.
        new OpcionesStore(app).saveOption(62, String.valueOf(premium));
        link = new WatchLink(connected);
        if (connected) WatchHost.until(() -> !link.watch.received("20:25").isEmpty());
        // setup runs create, start and resume; the idle that follows runs the work those steps
        // posted to the main looper.
        WDPPH a = Robolectric.buildActivity(WDPPH.class, new Intent(app, WDPPH.class)).setup().get();
        idle();
        return a;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Consumes the next started activity, so two calls in a row return different entries; returns
     * null when nothing was started.
     */
    private String started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void findWatchAsksTheServiceAfterConfirmation() throws Exception {
        WDPPH a = open(true, false);
        a.findViewById(R.id.linearLayoutPantPrincipalHerramientasBuscarReloj).performClick();
        // The find-watch row asks for confirmation first; the watch rings only after the positive
        // button is pressed.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        WatchHost.until(() -> link.watch.ringing);
    }

    @Test
    public void watchToolsNeedAConnectedWatch() throws Exception {
        // The watch is unlinked but premium is on, so the premium gate cannot be what blocks these
        // rows: each of the three clicks shows the same connect toast and starts nothing.
        WDPPH a = open(false, true);
        a.findViewById(R.id.linearLayoutPantPrincipalHerramientasCamara).performClick();
        a.findViewById(R.id.linearLayoutPantPrincipalHerramientasEnviarArchivo).performClick();
        a.findViewById(R.id.linearLayoutPantPrincipalHerramientasBuscarReloj).performClick();
        assertNull(started());
        assertEquals(app.getString(R.string.txt_conecte_smartwatch), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void connectedWatchOpensFileSendingAndTheCamera() throws Exception {
        WDPPH a = open(true, false);
        a.findViewById(R.id.linearLayoutPantPrincipalHerramientasEnviarArchivo).performClick();
        assertEquals(WDPAE.class.getName(), started());
        a.findViewById(R.id.linearLayoutPantPrincipalHerramientasCamara).performClick();
        assertEquals(WDPC.class.getName(), started());
        // After the camera row the tools screen is finishing.
        assertTrue(a.isFinishing());
    }

    @Test
    public void premiumToolsSendOthersToThePremiumScreen() throws Exception {
        WDPPH a = open(true, false);
        // Without premium, each of these three rows opens WDPPr with parametro_1 set to true, and
        // none of them turns on option 80.
        for (int row : new int[] {R.id.linearLayoutPantPrincipalHerramientasControlMusica,
                R.id.linearLayoutPantPrincipalHerramientasAntiolvido, R.id.linearLayoutPantPrincipalHerramientasNoMolestarAlConectar}) {
            a.findViewById(row).performClick();
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(WDPPr.class.getName(), i.getComponent().getClassName());
            assertTrue(i.getBooleanExtra("parametro_1", false));
        }
        assertEquals("false", new OpcionesStore(app).getOption(80));
    }

    @Test
    public void premiumMusicControlOpensItsOptions() throws Exception {
        // Premium music control opens its options even with no linked watch.
        open(false, true).findViewById(R.id.linearLayoutPantPrincipalHerramientasControlMusica).performClick();
        assertEquals(WDPOCM.class.getName(), started());
    }

    @Test
    public void antiLostNeedsOverlayPermissionThenConfirmation() throws Exception {
        WDPPH a = open(true, true);
        // First pass: overlays are refused, so confirming opens the overlay settings for a result
        // and option 80 stays "false".
        ShadowSettings.setCanDrawOverlays(false);
        a.findViewById(R.id.linearLayoutPantPrincipalHerramientasAntiolvido).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        assertEquals("false", new OpcionesStore(app).getOption(80));

        // Second pass: with overlays allowed, confirming stores "true" and broadcasts one 301 on
        // NOTIFICATION_LISTENER_OPCIONES.
        ShadowSettings.setCanDrawOverlays(true);
        a.findViewById(R.id.linearLayoutPantPrincipalHerramientasAntiolvido).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("true", new OpcionesStore(app).getOption(80));
        assertEquals(1, OptionsListTest.count301(app, "com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES"));

        // A click while option 80 is on turns it off with no dialog to confirm.
        a.findViewById(R.id.linearLayoutPantPrincipalHerramientasAntiolvido).performClick();
        assertEquals("false", new OpcionesStore(app).getOption(80));
    }

    @Test
    public void doNotDisturbNeedsAListenerThenSendsTheChosenMode() throws Exception {
        WDPPH a = open(true, true);
        a.findViewById(R.id.linearLayoutPantPrincipalHerramientasNoMolestarAlConectar).performClick();
        // With no notification listener enabled, the click only shows the explanation dialog and
        // leaves option 81 "false".
        assertEquals(app.getString(R.string.txt_permisos_no_molestar_explicacion), ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("false", new OpcionesStore(app).getOption(81));

        // Listing WDSN in enabled_notification_listeners is what lets the next click turn option
        // 81 on and offer the mode list.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, WDSN.class).flattenToString());
        a.findViewById(R.id.linearLayoutPantPrincipalHerramientasNoMolestarAlConectar).performClick();
        assertEquals("true", new OpcionesStore(app).getOption(81));
        ListView modes = dialog().getListView();
        // Item 1 stores "1" in option 82 and the watch receives "700:707:1:1". Turning the option
        // off later sends "700:707:0:0".
        shadowOf(modes).performItemClick(1);
        idle();
        assertEquals("1", new OpcionesStore(app).getOption(82));
        WatchHost.until(() -> link.watch.received("700:707:").contains("700:707:1:1"));

        a.findViewById(R.id.linearLayoutPantPrincipalHerramientasNoMolestarAlConectar).performClick();
        assertEquals("false", new OpcionesStore(app).getOption(81));
        WatchHost.until(() -> link.watch.received("700:707:").contains("700:707:0:0"));
    }
}
