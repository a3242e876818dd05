package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.WatchHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sport menu (WDPPD): first-launch terms, and steps and pulse behind premium, the 48-hour free window or a rewarded video. */
@RunWith(RobolectricTestRunner.class)
public class SportMenuTest extends SportTestBase {
    /**
     * The app's own preference file, named after its package; the menu reads and writes its flags
     * and deadlines here.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Marks the terms accepted and puts both deadlines one second in the past, so a click on steps
     * or pulse leads to the video offer instead of opening the screen. commit writes the values
     * synchronously, before the screen starts.
     */
    private void freeWindowEnded() {
        prefs().edit().putBoolean("1101", true).putLong("WDPPDPa", System.currentTimeMillis() - 1000).putLong("WDPPDPu", System.currentTimeMillis() - 1000).commit();
    }

    /**
     * The default given to getBooleanExtra is the opposite of the expected value, so an intent
     * without "mFueRecompensado" fails the check either way.
     */
    private static void startedWith(Intent intent, Class<?> screen, boolean rewarded) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(rewarded, intent.getBooleanExtra("mFueRecompensado", !rewarded));
    }

    /**
     * Until Continue is pressed, the terms layout shows and the main layout is hidden. Pressing
     * Continue sets "1101" and opens a free window, so steps and pulse open without a video
     * (rewarded false), and the wizard and sync rows start their screens.
     */
    @Test
    public void firstLaunchTermsThenTheFreeWindowOpensStepsAndPulseAndTheRowsOpenWizardAndSync() {
        WDPPD menu = start(WDPPD.class);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.linearLayoutPantPrincipalDeporteTerminosCondiciones).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.linearLayoutPantPrincipalDeporte).getVisibility());
        click(menu, R.id.textViewPantPrincipalDeporteTerminosCondicionesContinuar);
        assertTrue(prefs().getBoolean("1101", false));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.linearLayoutPantPrincipalDeporte).getVisibility());
        // Checking against 47 hours rather than 48 leaves slack for the time spent between the
        // click and this line; a deadline past now + 47 h shows it was set about 48 hours ahead.
        assertTrue(prefs().getLong("WDPPDPa", 0) > System.currentTimeMillis() + 47 * 3600000L);

        click(menu, R.id.linearLayoutPantPrincipalDeportePasos);
        startedWith(nextStarted(), WDPPDPa.class, false);
        click(menu, R.id.linearLayoutPantPrincipalDeportePulso);
        startedWith(nextStarted(), WDPPDPu.class, false);
        click(menu, R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracion);
        assertEquals(WDPPDPC.class.getName(), nextStarted().getComponent().getClassName());
        click(menu, R.id.linearLayoutPantPrincipalDeporteOpcionesSincronizacion);
        assertEquals(WDPPDPOS.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * With the app's terms flag "1000" set, WDPP binds the real WDS, which saves the connected
     * watch's version under "mVersionNameConectado". After that, accepting the sport terms shows
     * the alert offering the setup wizard.
     */
    @Test
    public void theMainScreenKeepsTheConnectedWatchsVersionAndTheMenuOffersTheWizardAfterTheTerms() throws Exception {
        watchConnected();
        prefs().edit().putBoolean("1000", true).commit();   // the app's terms accepted: the main screen stays and binds WDS
        start(WDPP.class);
        // Waits for the main screen to save the version before the sport menu is started.
        until(() -> !prefs().getString("mVersionNameConectado", "").isEmpty());
        WDPPD menu = start(WDPPD.class);
        click(menu, R.id.textViewPantPrincipalDeporteTerminosCondicionesContinuar);
        assertEquals(app.getString(R.string.txt_abrir_asistente_configuracion_deporte), SportOptionsTest.alertMessage());
    }

    @Test
    public void afterTheFreeWindowAWatchedRewardedVideoOpensStepsForAnother48Hours() {
        freeWindowEnded();
        RewardedVideoAd.testGiveAd(true, true);
        WDPPD menu = start(WDPPD.class);
        click(menu, R.id.linearLayoutPantPrincipalDeportePasos);
        // The click alone starts nothing; a confirm dialog comes first.
        assertNull(nextStarted());
        SportOptionsTest.confirm();
        // After the video the steps screen opens with "mFueRecompensado" true, and the steps
        // deadline is pushed about 48 hours ahead again.
        startedWith(nextStarted(), WDPPDPa.class, true);
        assertTrue(prefs().getLong("WDPPDPa", 0) > System.currentTimeMillis() + 47 * 3600000L);
    }

    @Test
    public void afterTheFreeWindowAVideoClosedEarlyOpensNothingButPremiumOpensAtOnce() {
        freeWindowEnded();
        // The second flag is false: the video closes before the reward, so no screen opens, a
        // closed-early alert shows, and the pulse deadline stays in the past.
        RewardedVideoAd.testGiveAd(true, false);
        WDPPD menu = start(WDPPD.class);
        click(menu, R.id.linearLayoutPantPrincipalDeportePulso);
        SportOptionsTest.confirm();
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.txt_opcion_recompensada_tiempo_cerrado), SportOptionsTest.alertMessage());
        assertTrue(prefs().getLong("WDPPDPu", 0) < System.currentTimeMillis());

        // Owning "watch_droid_premium" in the PURCHASED state lets a fresh menu open pulse at
        // once, with no confirm dialog and rewarded false.
        BillingClient.testOwnPurchase("watch_droid_premium", Purchase.PurchaseState.PURCHASED, true);
        menu = start(WDPPD.class);
        click(menu, R.id.linearLayoutPantPrincipalDeportePulso);
        startedWith(nextStarted(), WDPPDPu.class, false);
    }

    @Test
    public void withNoVideoToShowTheMenuSaysSoAndOpensNothing() {
        // No ad is given here, so after the confirm the load-error alert shows and the steps
        // deadline stays one second in the past.
        freeWindowEnded();
        WDPPD menu = start(WDPPD.class);
        click(menu, R.id.linearLayoutPantPrincipalDeportePasos);
        SportOptionsTest.confirm();
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.txt_admob_error_carga_aviso), SportOptionsTest.alertMessage());
        assertFalse(prefs().getLong("WDPPDPa", 0) > System.currentTimeMillis());
    }
}
