/*
 * Opens option screens with Robolectric, clicks their rows or moves their seek bars, and checks
 * the value stored in OpcionesStore and the broadcasts the screen sends. Premium access comes
 * either from a BillingClient test purchase, cleared after each test, or from option 62. One pair
 * of tests covers the WDPOPSN diagnostics screen. It is checked against the
 * enabled_notification_listeners secure setting and a running WDSN, and its test notification is
 * fed back into the listener.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.NotificationListenerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The option screens of notifications, calls, navigation, media, actions and music control. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Billing test purchases are cleared after every test so a purchase made in one test does
        // not carry into the next.
        BillingClient.testClearPurchases();
    }

    private static String stored(int id) {
        return new OpcionesStore(RuntimeEnvironment.getApplication()).getOption(id);
    }

    private static Activity open(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Work posted at creation runs before the test clicks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int optionsBroadcasts() {
        return sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES").size();
    }

    @Test
    public void behaviourOptionsStoreEachToggleAndTellTheWatch() {
        Activity screen = open(WDPOPN.class);
        screen.findViewById(R.id.linearLayoutPantOpcionesCompNotificacionActivarLog).performClick();
        screen.findViewById(R.id.linearLayoutPantOpcionesCompNotificacionNotifSonora).performClick();
        // Clicking the log row stores "false" under 86, while option 42 is compared with the
        // checkbox state rather than a fixed value.
        assertEquals("false", stored(86));
        assertEquals(String.valueOf(((CheckBox) screen.findViewById(R.id.checkBoxPantOpcionesCompNotificacionNotifSonora)).isChecked()), stored(42));
        assertEquals(1, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES").size());
        // The two clicks give one OPCIONES_NOTIFICACIONES broadcast and two
        // NOTIFICATION_LISTENER_OPCIONES broadcasts.
        assertEquals(2, optionsBroadcasts());

        SeekBar vibrate = screen.findViewById(R.id.seekBarPantOpcionesCompNotificacionTiempoVibrar);
        vibrate.setProgress(1234);
        // setProgress does not fire onStopTrackingTouch, so the listener is called by hand; 1234
        // is stored as "1200".
        shadowOf(vibrate).getOnSeekBarChangeListener().onStopTrackingTouch(vibrate);
        assertEquals("1200", stored(45));
    }

    // ---- premium toggles ----

    @Test
    public void newStyleWithoutPurchaseOpensPremiumScreenAndStaysOff() {
        Activity screen = open(WDPOPN.class);
        screen.findViewById(R.id.linearLayoutPantOpcionesCompNotificacionNuevoEstilo).performClick();
        assertEquals(WDPPr.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Without a purchase the click opens WDPPr and option 63 stays "false".
        assertEquals("false", stored(63));
    }

    @Test
    public void newStyleTurnsOnWithThePurchase() {
        // Registers an owned "watch_droid_premium" purchase in the PURCHASED state, with the flag
        // set to true, before the screen opens.
        BillingClient.testOwnPurchase("watch_droid_premium", Purchase.PurchaseState.PURCHASED, true);
        Activity screen = open(WDPOPN.class);
        screen.findViewById(R.id.linearLayoutPantOpcionesCompNotificacionNuevoEstilo).performClick();
        assertEquals("true", stored(63));
    }

    @Test
    public void storedPremiumWithoutPurchaseSwitchesPremiumOptionsOff() {
        // Option 62 is stored as "true" with no purchase behind it; opening the screen then resets
        // 63 and 64 to "false".
        option(62, "true");
        option(63, "true");
        option(64, "true");
        open(WDPOPN.class);
        assertEquals("false", stored(63));
        assertEquals("false", stored(64));
    }

    @Test
    public void testNotificationIsPosted() {
        Activity screen = open(WDPOPN.class);
        screen.findViewById(R.id.textViewPantOpcionesCompNotificacionTest).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test row must post exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void diagnosticsShowTheListenerEnabledAnsweringAndItsLog() {
        // Lists WDSN's component in the secure setting so the enabled checkbox is ticked; the
        // running listener makes the responding checkbox ticked too.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", new ComponentName(app, WDSN.class).flattenToString());
        option(3, CHAT + ":");
        WDSN listener = startListener();
        Activity screen = open(WDPOPSN.class);
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxPantOpcionesServicioNotifEstado)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxPantOpcionesServicioNotifResponde)).isChecked());

        listener.onNotificationPosted(posted(CHAT, 2, message("Ana", "Hola").build()));
        shadowOf(Looper.getMainLooper()).idle();
        ListView log = screen.findViewById(R.id.listViewPantOpcionesServicioNotif);
        // After one notification the log list shows at least one entry.
        assertTrue(log.getAdapter().getCount() >= 1);

        screen.findViewById(R.id.textViewPantOpcionesServicioNotifReenviar).performClick();
        // The resend row broadcasts NOTIFICATION_LISTENER_SERVICE with action 501.
        assertEquals(501, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE").get(0).getIntExtra("NOTIFICACIONES_ACCION", 0));
    }

    @Test
    public void diagnosticsTestNotificationReachesTheWatchWithoutChoosingTheApp() {
        Activity screen = open(WDPOPSN.class);
        screen.findViewById(R.id.textViewPantOpcionesServicioNotifGenerarNotif).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification the screen posted is fed back under the app's own package, with option
        // 3 never set.
        startListener().onNotificationPosted(posted(app.getPackageName(), 1, shadowOf(nm).getAllNotifications().get(0)));
        String[] f = sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER").get(0).getStringExtra("NOTIFICACIONES_NOTIFICACION_A_ENVIAR").split(":");
        assertEquals("Test Watch Droid", fromBase64(f[7]));
    }

    @Test
    public void multimediaOptionsStoreTheKindsToForward() {
        Activity screen = open(WDPOPNM.class);
        screen.findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaVideos).performClick();
        // Clicking the videos row stores "false" under 353 and sends one OPCIONES_NOTIFICACIONES
        // broadcast.
        assertEquals("false", stored(353));
        assertEquals(1, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES").size());
    }

    @Test
    public void multimediaKeepsAtLeastOneFilterOn() {
        // With 359 and 360 off and 361 on, clicking the row for 361 leaves it "true".
        option(359, "false");
        option(360, "false");
        option(361, "true");
        Activity screen = open(WDPOPNM.class);
        screen.findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaFiltroPantDesbloqueada).performClick();
        assertEquals("true", stored(361));
    }

    @Test
    public void callOptionsStoreAndTellTheListener() {
        Activity screen = open(WDPOPL.class);
        screen.findViewById(R.id.linearLayoutPantOpcionesCompLlamadaNotificar).performClick();
        assertEquals("false", stored(50));
        // Turning option 50 off also disables the vibration seek bar.
        assertFalse(screen.findViewById(R.id.seekBarPantOpcionesCompLlamadaTiempoVibrar).isEnabled());
        assertEquals(1, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES").size());
        screen.findViewById(R.id.textViewPantOpcionesCompLlamadaAppDefectoSeleccionar).performClick();
        assertEquals(WDPOAL.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void navigationOptionsSwitchNavigationOff() {
        Activity screen = open(WDPNN.class);
        screen.findViewById(R.id.linearLayoutPantOpcionesCompNotifNavegacionActivar).performClick();
        assertEquals("false", stored(500));
        // Storing "false" under 500 also disables the always-on-screen row.
        assertFalse(screen.findViewById(R.id.linearLayoutPantOpcionesCompNotifNavegacionPantallaSiempreEncendida).isEnabled());
        assertEquals(1, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES").size());
    }

    @Test
    public void notificationActionsStoreWhichButtonsTheWatchShows() {
        Activity screen = open(WDPOPA.class);
        screen.findViewById(R.id.linearLayoutPantOpcionesPerAccionesEmoji).performClick();
        // Option 133 matches whatever state the emoji checkbox ends in.
        assertEquals(String.valueOf(((CheckBox) screen.findViewById(R.id.checkBoxPantOpcionesPerAccionesEmoji)).isChecked()), stored(133));
    }

    @Test
    public void musicControlOptionsTellTheMusicService() {
        // Option 62 lets WDPOCM stay open; clicking its cover row stores "false" under 451 and
        // sends action 301 to the music service.
        option(62, "true");
        Activity screen = open(WDPOCM.class);
        screen.findViewById(R.id.linearLayoutPantOpcionesControlMusicaEnviarCover).performClick();
        assertEquals("false", stored(451));
        assertEquals(301, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE_MUSICA").get(0).getIntExtra("NOTIFICACIONES_ACCION", 0));
    }

    @Test
    public void musicControlWithoutPremiumGoesToThePremiumScreen() {
        Activity screen = open(WDPOCM.class);
        // Without option 62, opening WDPOCM starts WDPPr and finishes itself.
        assertEquals(WDPPr.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
