/*
 * Tests the options screen WDPO. open() writes option 62 from its premium flag before building the
 * screen, and tap() clicks a row and returns the intent it started. The tests map each row to the
 * screen it opens, check that the watch-language row depends on option 62, that the theme dialog
 * saves its choice, broadcasts and sets night mode, and that the notification service line reads
 * disabled, inactive or enabled from the listener setting and a reply broadcast.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** WDPO: rows open their screens, phone theme, notification-service check, hidden debug entry. */
@RunWith(RobolectricTestRunner.class)
public class OptionsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private WDPO open(boolean premium) {
        // Written before the screen is built, since the language row's target differs between the
        // two values.
        new OpcionesStore(app).saveOption(62, String.valueOf(premium));
        return Robolectric.buildActivity(WDPO.class, new Intent(app, WDPO.class)).setup().get();
    }

    private Intent tap(WDPO a, int row) {
        a.findViewById(row).performClick();
        // Returns null when the row started nothing, and the callers' getComponent() then throws.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirScreens() {
        WDPO a = open(false);
        int[] rows = {R.id.linearLayoutPantOpcionesInformacion, R.id.linearLayoutPantOpcionesPermisos, R.id.linearLayoutPantOpcionesConexion,
                R.id.linearLayoutPantOpcionesLlamada, R.id.linearLayoutPantOpcionesTamTextos, R.id.linearLayoutPantOpcionesEstiloBotones};
        // Matched to rows by index, so both arrays keep the same length and order.
        Class<?>[] screens = {WDPIf.class, WDPPP.class, WDPOPC.class, WDPOPL.class, WDPOPTT.class, WDPOPBE.class};
        for (int i = 0; i < rows.length; i++) assertEquals(screens[i].getName(), tap(a, rows[i]).getComponent().getClassName());
        // The setup assistant row opens the guide at step 1.
        assertEquals(1, tap(a, R.id.linearLayoutPantOpcionesAsistenteDeConfiguracion).getIntExtra("mIndiAccionConsejo", 0));
        Intent premium = tap(a, R.id.linearLayoutPantOpcionesWatchDroidPremium);
        assertEquals(WDPPr.class.getName(), premium.getComponent().getClassName());
        // Without option 62 set true, the premium row passes parametro_1 false and the language
        // row passes true, both to WDPPr.
        assertEquals(false, premium.getBooleanExtra("parametro_1", true));
        Intent language = tap(a, R.id.linearLayoutPantOpcionesLenguajeSmartwatch);
        assertEquals(WDPPr.class.getName(), language.getComponent().getClassName());
        assertEquals(true, language.getBooleanExtra("parametro_1", false));
        assertEquals("http://appmaker.example/watch-droid/privacy-policy/", tap(a, R.id.linearLayoutPantOpcionesPoliticaPrivacidad).getDataString());
        // A long click, not a tap, on the version text opens WDPDe.
        a.findViewById(R.id.textViewPantOpcionesVersion).performLongClick();
        assertEquals(WDPDe.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumUserGetsTheWatchLanguageScreen() {
        assertEquals(WDPOLS.class.getName(), tap(open(true), R.id.linearLayoutPantOpcionesLenguajeSmartwatch).getComponent().getClassName());
    }

    @Test
    public void themeChoiceIsSavedBroadcastAndApplied() {
        WDPO a = open(false);
        a.findViewById(R.id.linearLayoutPantOpcionesTema).performClick();
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 2 of the theme dialog is saved as "2" under 230 and selects MODE_NIGHT_YES.
        shadowOf(choices).performItemClick(2);
        assertEquals("2", new OpcionesStore(app).getOption(230));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(1, OptionsListTest.count301(app, "com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES"));
        // The default night mode is static and stays set for later tests, so it is put back.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private TextView status(WDPO a) {
        return a.findViewById(R.id.textViewPantOpcionesServicioNotificaciones);
    }

    @Test
    public void notificationServiceStatusComesFromItsAnswer() {
        // Only WDSN is listed, so the screen treats the service as enabled and asks it for its
        // state.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, WDSN.class).flattenToString());
        WDPO a = open(false);
        // The first broadcast on opening is the state query.
        assertEquals("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        a.sendBroadcast(new Intent("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO_RESPUESTA").putExtra("parametro_1", "ACTIVO_NOTIFICACIONES"));
        // idleFor runs main-looper tasks due within two seconds, so the reply is handled and any
        // pending timeout has run.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        String enabled = app.getString(R.string.txt_servicio_notificaciones, app.getString(R.string.txt_habilitado));
        assertEquals(enabled, status(a).getText().toString());
    }

    @Test
    public void notificationServiceWithoutAnswerIsInactive() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, WDSN.class).flattenToString());
        WDPO a = open(false);
        // With no reply after one second the line reads inactive, and tapping it shows the
        // inactive explanation.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.txt_servicio_notificaciones, app.getString(R.string.txt_inactivo)), status(a).getText().toString());
        a.findViewById(R.id.linearLayoutPantOpcionesServicioNotificaciones).performClick();
        assertEquals(app.getString(R.string.txt_servicio_notificaciones_inactivo_mensaje),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void notificationServiceDisabledInSettings() {
        WDPO a = open(false);
        // Without any listener listed the line reads disabled straight after opening.
        assertEquals(app.getString(R.string.txt_servicio_notificaciones, app.getString(R.string.txt_deshabilitado)), status(a).getText().toString());
    }
}
