/*
 * Types a code into WDPDe and presses OK, then checks what the screen did. "1112" must open
 * WDPDEL, and any other text gives an "Error" toast. "1292" resets a set of options to "false". If
 * a purchase is owned, "1292" also starts a mail intent whose subject is the order id; otherwise
 * it shows a dialog that closes the screen. Purchases come from BillingClient test helpers and are
 * cleared after each test.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** WDPDe: the typed code picks the action. */
@RunWith(RobolectricTestRunner.class)
public class DebugCodeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearPurchases() {
        // Purchases are held outside any one test, so they are cleared here to keep one test's
        // purchase out of the next.
        BillingClient.testClearPurchases();
    }

    private WDPDe enter(String code) {
        WDPDe a = Robolectric.buildActivity(WDPDe.class, new Intent(app, WDPDe.class)).setup().get();
        // Idling after setup runs work the screen posted at start-up before the code is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.editTextPantDebugCode)).setText(code);
        a.findViewById(R.id.buttonPantDebugOK).performClick();
        // Idling again lets the reaction (toast, dialog or started activity) happen before the
        // test checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void code1112OpensTheErrorList() {
        enter("1112");
        assertEquals(WDPDEL.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherCodeAnswersError() {
        // A leading space makes the code fail: it is matched exactly, with no trimming.
        enter(" 1112");
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void code1292ResetsPremiumConsumesThePurchaseAndMailsItsOrder() throws Exception {
        OpcionesStore store = new OpcionesStore(app);
        // These six options are set to "true" first so that their reset to "false" can be seen.
        for (int option : new int[] {62, 450, 63, 64, 66, 1600}) store.saveOption(option, "true");
        Purchase bought = BillingClient.testOwnPurchase("watch_droid_premium", Purchase.PurchaseState.PURCHASED, true);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        // A mail activity that accepts SENDTO with a mailto scheme and the default category gives
        // the mail intent somewhere to resolve.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);

        enter("1292");

        store = new OpcionesStore(app);
        for (int option : new int[] {62, 450, 63, 64, 66, 1600}) assertEquals("false", store.getOption(option));
        // Option 1560 reads its plain default "5" again once 62 is false.
        assertEquals("5", store.getOption(1560));
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The subject carries the order id of the consumed purchase.
        assertEquals(bought.getOrderId(), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void code1292WithoutPurchaseResetsAndSaysSo() {
        WDPDe a = enter("1292");
        assertEquals("false", new OpcionesStore(app).getOption(62));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // With no purchase the options are still reset, and a dialog says so; its positive button
        // closes the screen.
        assertTrue(dialog.isShowing());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
