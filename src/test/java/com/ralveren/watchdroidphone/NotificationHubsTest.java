package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.NotificationListenerTest.option;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The notifications hub (WDPPN) and the social hub (WDPPNS). */
@RunWith(RobolectricTestRunner.class)
public class NotificationHubsTest {
    private Application app;
    /** What WDS received through the hub's Messenger; it answers 169 with the watch's state. */
    private final List<Integer> toService = new ArrayList<>();
    private int watchState = 51;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                toService.add(msg.what);
                if (msg.what == 169) {
                    Message state = Message.obtain(null, 2);
                    Bundle data = new Bundle();
                    data.putInt("mUltimoEstadoConexion", watchState);
                    state.setData(data);
                    try {
                        msg.replyTo.send(state);
                    } catch (RemoteException ignored) {
                    }
                }
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WDS.class), service.getBinder());
    }

    private static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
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
        assertEquals("", filtered.getStringExtra("mTipoFiltro"));
    }

    @Test
    public void socialHubClearsTheWatchsNotificationsWhenConnected() {
        Activity hub = Robolectric.buildActivity(WDPPNS.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        hub.findViewById(R.id.linearLayoutPantPrincipalNotificacionesSocialesEliminarNotif).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(169, 509), toService);
    }

    // ---- rules ----

    @Test
    public void socialHubAsksToConnectWhenTheWatchIsNotConnected() {
        watchState = 50;
        Activity hub = Robolectric.buildActivity(WDPPNS.class).setup().get();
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
        assertTrue(actions.getBooleanExtra("parametro_1", false));

        option(62, "true");
        Activity premium = Robolectric.buildActivity(WDPPNS.class).setup().get();
        assertEquals(WDPOPA.class.getName(), clickAndGetStarted(premium, R.id.linearLayoutPantPrincipalNotificacionesSocialesAcciones).getComponent().getClassName());
    }
}
