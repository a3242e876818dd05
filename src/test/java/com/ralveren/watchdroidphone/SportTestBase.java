package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.Host.idle;
import static com.ralveren.watchdroidphone.WatchHost.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.ralveren.watchdroidphone.Host.FakeWds;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;

import watch.WatchStandIn;

/** What the sport tests share: the watch saved, the test's own Messenger in WDS's place (Host.FakeWds), the commands sent to the watch. */
public abstract class SportTestBase {
    static final String MAC = "AA:BB:CC:DD:EE:FF";
    final Application app = RuntimeEnvironment.getApplication();
    final FakeWds wds = new FakeWds();
    OpcionesStore options;
    EventRecordStore events;

    @Before
    public void watchAndService() {
        // The view animations run as Android runs them, on drawing; the shadow's own runner would step a beating heart forever at one clock time.
        ShadowView.setUseRealViewAnimations(true);
        Host.saveWatch(app, "Reloj", MAC);
        options = new OpcionesStore(app);
        events = new EventRecordStore(app);
        wds.bound();
    }

    @After
    public void takeBackTheStandInsGifts() {
        BillingClient.testClearPurchases();
        InterstitialAd.testGiveAd(false);
        RewardedVideoAd.testGiveAd(false, false);
    }

    /** WDS as the app starts it, bound in place of the stand-in Messenger, with the watch stand-in in range and connected. */
    WatchStandIn watchConnected() throws Exception {
        WatchStandIn watch = Host.watchAndWds(MAC, true);
        FakeWds observer = new FakeWds();
        Message register = Message.obtain(null, 111, 1, 1);
        register.replyTo = new Messenger(observer);
        new Messenger(Host.service.get().onBind(null)).send(register);
        until(() -> {
            Message state = observer.last(2);
            return state != null && state.getData().getInt("mUltimoEstadoConexion") == 51;
        });
        return watch;
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen, Bundle extras) {
        Intent intent = new Intent(app, screen).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) intent.putExtras(extras);
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return c;
    }

    <T extends Activity> T start(Class<T> screen) {
        return launch(screen, null).get();
    }

    void store(long time, int type, int value, String extras) {
        events.registerEvent(time * 1000 + type, MAC, time, type, value, extras);
    }

    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
        idle();
    }

    /** The text commands the screens broadcast to the watch. */
    List<String> watchCommands() {
        List<String> list = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH".equals(i.getAction())) list.add(i.getStringExtra("mMensaje"));
        }
        return list;
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
