/*
 * Covers buying and restoring premium and the free uses granted by ads, through Robolectric with
 * the test hooks of BillingClient, InterstitialAd and RewardedVideoAd. start() builds a screen
 * with optional extras and idles the main looper, the option helpers read and write OpcionesStore,
 * and pressOkOnAlert reads and dismisses the latest alert. Each test sets purchases or ad
 * availability first, opens a screen, then checks which options were written, how many 301
 * broadcasts went out, which message was shown and whether the screen closed. The @After hook
 * clears that setup so no test inherits another's purchases or ads.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Premium: buy (WDPPr), restore (WDAVP); free uses for ads: interstitial (WDPAMI), rewarded video (WDPAMR). */
@RunWith(RobolectricTestRunner.class)
public class PremiumAndAdsTest {
    /**
     * Only purchases of this product id unlock anything; the restore test shows another product
     * being ignored.
     */
    private static final String SKU = "watch_droid_premium";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void takeBackTheStandInsGifts() {
        BillingClient.testClearPurchases();
        InterstitialAd.testGiveAd(false);
        RewardedVideoAd.testGiveAd(false, false);
    }

    private <T extends Activity> T start(Class<T> screen, Bundle extras) {
        Intent intent = new Intent(app, screen).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) intent.putExtras(extras);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs tasks posted while the screen was set up before any assertion reads the options.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private WDPPr startPurchase(boolean fromOutside) {
        Bundle extras = new Bundle();
        // parametro_1 true hides the try button and makes opening acknowledge and restore an owned
        // purchase.
        extras.putBoolean("parametro_1", fromOutside);
        return start(WDPPr.class, extras);
    }

    private WDPAMI startInterstitial(int option, int quantity) {
        Bundle extras = new Bundle();
        extras.putInt("mOpcionAgregar", option);
        extras.putInt("mCantidad", quantity);
        return start(WDPAMI.class, extras);
    }

    private WDPAMR startRewarded(int option, String value) {
        Bundle extras = new Bundle();
        extras.putInt("mOpcionActivar", option);
        extras.putString("mValorOpcion", value);
        return start(WDPAMR.class, extras);
    }

    private static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String option(int id) {
        // Each read opens and closes its own store.
        OpcionesStore store = new OpcionesStore(app);
        String value = store.getOption(id);
        store.closeDatabase();
        return value;
    }

    private void setOptions(String value, int... ids) {
        OpcionesStore store = new OpcionesStore(app);
        for (int id : ids) store.saveOption(id, value);
        store.closeDatabase();
    }

    private int optionBroadcasts() {
        // Same rule as OptionsListTest.count301 but only for the options action.
        int count = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES".equals(i.getAction())
                    && i.getIntExtra("NOTIFICACIONES_ACCION", 0) == 301) count++;
        }
        return count;
    }

    /** The message of the alert on screen, after its OK is pressed. */
    private static String pressOkOnAlert() {
        // Fails unless the latest dialog is an appcompat AlertDialog still showing; the idle after
        // OK lets the button's handler finish the screen or start the next one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    // --- Jobs ---

    @Test
    public void buyingPremiumUnlocksItAndAcknowledgesThePurchase() {
        WDPPr screen = startPurchase(false);
        assertTrue(((TextView) screen.findViewById(R.id.textViewPantCompraPr)).getText().toString()
                .startsWith(app.getString(R.string.txt_explicacion_premium)));
        // The returned purchase is kept so its acknowledgment can be checked after the flow.
        Purchase paid = BillingClient.testPayInNextFlow(SKU, Purchase.PurchaseState.PURCHASED);

        click(screen, R.id.textViewPantCompraPrComprar);

        assertTrue(paid.isAcknowledged());
        // One paid purchase writes "true" to 62, 63, 64 and 450, "0" to 65 and "70" to 1560, and
        // sends a single 301.
        assertEquals("true", option(62));
        assertEquals("true", option(63));
        assertEquals("true", option(64));
        assertEquals("0", option(65));
        assertEquals("true", option(450));
        assertEquals("70", option(1560));
        assertEquals(1, optionBroadcasts());
        assertTrue(pressOkOnAlert().startsWith(app.getString(R.string.txt_pasar_premium_ok)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void restoringPremiumHonoursAnAcknowledgedPurchaseAndCloses() {
        // The last argument marks the owned purchase as acknowledged, which restore requires.
        BillingClient.testOwnPurchase(SKU, Purchase.PurchaseState.PURCHASED, true);

        WDAVP screen = start(WDAVP.class, null);

        // Restore also writes "true" to 1600, which buying does not check.
        for (int id : new int[]{62, 63, 64, 450, 1600}) assertEquals("true", option(id));
        assertEquals("0", option(65));
        assertEquals("70", option(1560));
        assertEquals(1, optionBroadcasts());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void watchingAnInterstitialGivesTheUsesAskedFor() {
        // Option 370 with quantity 5 must give "5" to all of 370, 371 and 372, so all three start
        // at "0".
        setOptions("0", 370, 371, 372);
        InterstitialAd.testGiveAd(true);

        startInterstitial(370, 5);

        assertEquals("5", option(370));
        assertEquals("5", option(371));
        assertEquals("5", option(372));
        assertEquals(1, optionBroadcasts());
        assertEquals(app.getString(R.string.txt_probar_premium_mas_multimedia_ok, "5"), pressOkOnAlert());
    }

    @Test
    public void watchingTheRewardedVideoToTheEndGivesTheTryOutBundle() {
        // Option 0 with an empty value is the try-out bundle: 65 becomes "10" and the other four
        // "5".
        setOptions("0", 65, 370, 371, 372, 520);
        // The first argument makes an ad load, the second lets it play to the end.
        RewardedVideoAd.testGiveAd(true, true);

        WDPAMR screen = startRewarded(0, "");

        assertEquals("10", option(65));
        for (int id : new int[]{370, 371, 372, 520}) assertEquals("5", option(id));
        assertEquals(1, optionBroadcasts());
        assertTrue(pressOkOnAlert().startsWith(app.getString(R.string.txt_probar_premium_ok)));
        assertTrue(screen.isFinishing());
    }

    // --- Purchase rules ---

    @Test
    public void aFlowWithoutPaymentUnlocksNothing() {
        // No payment is queued, so the flow returns nothing: no option, broadcast or dialog, and
        // the screen stays open.
        WDPPr screen = startPurchase(false);

        click(screen, R.id.textViewPantCompraPrComprar);

        assertEquals("false", option(62));
        assertEquals(0, optionBroadcasts());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aPendingPaymentUnlocksNothingAndClosesAfterSayingSo() {
        // A pending purchase shows its message, is not acknowledged, unlocks nothing and closes
        // the screen.
        Purchase pending = BillingClient.testPayInNextFlow(SKU, Purchase.PurchaseState.PENDING);
        WDPPr screen = startPurchase(false);

        click(screen, R.id.textViewPantCompraPrComprar);

        assertEquals(app.getString(R.string.txt_compra_con_estado_pendiente), pressOkOnAlert());
        assertFalse(pending.isAcknowledged());
        assertEquals("false", option(62));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnacknowledgedPurchaseIsAcknowledgedAndRestoredOnOpening() {
        Purchase owned = BillingClient.testOwnPurchase(SKU, Purchase.PurchaseState.PURCHASED, false);

        // Opening with parametro_1 true acknowledges an owned, unacknowledged purchase and writes
        // 62, unlike restore.
        startPurchase(true);

        assertTrue(owned.isAcknowledged());
        assertEquals("true", option(62));
    }

    @Test
    public void tryingOpensTheRewardedVideoWithTheTryOutBundle() {
        WDPPr screen = startPurchase(false);

        click(screen, R.id.textViewPantCompraPrProbar);
        // The try button first warns about the rewarded video, then starts WDPAMR with option 0
        // and finishes.
        assertEquals(app.getString(R.string.txt_admob_aviso_recompensado), pressOkOnAlert());

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WDPAMR.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("mOpcionActivar", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tryingIsHiddenWhenOpenedWithParametro1() {
        WDPPr screen = startPurchase(true);

        // Both the button and its layout are made invisible, not gone.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.textViewPantCompraPrProbar).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.linearLayoutTextViewPantCompraPrProbar).getVisibility());
    }

    // --- Restore rules ---

    @Test
    public void restoreIgnoresUnacknowledgedAndOtherProducts() {
        // Neither an unacknowledged purchase of the premium id nor an acknowledged one of another
        // id counts.
        BillingClient.testOwnPurchase(SKU, Purchase.PurchaseState.PURCHASED, false);
        BillingClient.testOwnPurchase("another_product", Purchase.PurchaseState.PURCHASED, true);

        WDAVP screen = start(WDAVP.class, null);

        assertEquals("false", option(62));
        assertEquals("false", option(1600));
        assertEquals(0, optionBroadcasts());
        assertTrue(screen.isFinishing());
    }

    // --- Ad rules ---

    @Test
    public void withNoInterstitialNothingIsGranted() {
        setOptions("0", 520);

        // No ad was made available, so the load error is shown and 520 keeps "0".
        startInterstitial(520, 5);

        assertEquals(app.getString(R.string.txt_admob_error_carga_aviso), pressOkOnAlert());
        assertEquals("0", option(520));
        assertEquals(0, optionBroadcasts());
    }

    @Test
    public void onlyTheMultimediaOptionFillsItsThreeCounters() {
        setOptions("0", 65, 371);
        InterstitialAd.testGiveAd(true);

        // Any option other than 370 changes only itself: 65 gets "10" and 371 stays "0".
        startInterstitial(65, 10);

        assertEquals("10", option(65));
        assertEquals("0", option(371));
        assertEquals(app.getString(R.string.txt_probar_premium_mas_notif_premium, "10"), pressOkOnAlert());
    }

    @Test
    public void aRewardedVideoForAnotherOptionSetsThatOptionToTheValueGiven() {
        setOptions("0", 65);
        RewardedVideoAd.testGiveAd(true, true);

        // Outside option 0 the rewarded video stores the given value as it is under that option,
        // here "true" under 1530.
        startRewarded(1530, "true");

        assertEquals("true", option(1530));
        assertEquals("0", option(65));
        assertEquals(app.getString(R.string.txt_opcion_se_ha_activado), pressOkOnAlert());
    }

    @Test
    public void aRewardedVideoLeftBeforeTheEndGrantsNothing() {
        // The ad loads but is left before its end, so the closed message is shown and 1530 stays
        // "false".
        RewardedVideoAd.testGiveAd(true, false);

        WDPAMR screen = startRewarded(1530, "true");

        assertEquals(app.getString(R.string.txt_admob_aviso_cerrado), pressOkOnAlert());
        assertEquals("false", option(1530));
        assertEquals(0, optionBroadcasts());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withNoRewardedVideoNothingIsGranted() {
        // After the @After reset no video loads, so the load error is shown and nothing is
        // written.
        startRewarded(1530, "true");

        assertEquals(app.getString(R.string.txt_admob_error_carga_aviso), pressOkOnAlert());
        assertEquals("false", option(1530));
        assertEquals(0, optionBroadcasts());
    }
}
