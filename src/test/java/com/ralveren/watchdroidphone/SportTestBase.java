package com.ralveren.watchdroidphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import watch.WatchStandIn;

/** What the sport tests share: the watch's MAC in option 11, a stand-in for WDS's Messenger, the commands sent to the watch. */
public abstract class SportTestBase {
    static final String MAC = "AA:BB:CC:DD:EE:FF";
    final Application app = RuntimeEnvironment.getApplication();
    final FakeWds wds = new FakeWds();
    OpcionesStore options;
    EventRecordStore events;

    /** Answers the screens as WDS does: keeps each message, replies through the client's replyTo. */
    static class FakeWds extends Handler {
        final List<Message> got = new ArrayList<>();
        Messenger client;

        FakeWds() { super(Looper.getMainLooper()); }

        @Override
        public void handleMessage(Message msg) {
            got.add(Message.obtain(msg));
            if (msg.replyTo != null) client = msg.replyTo;
        }

        List<Integer> whats() {
            List<Integer> list = new ArrayList<>();
            for (Message m : got) list.add(m.what);
            return list;
        }

        Message last(int what) {
            Message found = null;
            for (Message m : got) if (m.what == what) found = m;
            return found;
        }

        void reply(int what, Bundle data) throws Exception {
            Message m = Message.obtain(null, what);
            m.setData(data);
            client.send(m);
            idle();
        }

        void connected(int state) throws Exception {
            Bundle b = new Bundle();
            b.putInt("mUltimoEstadoConexion", state);
            b.putBoolean("mSincronizandoEventos", false);
            reply(2, b);
        }
    }

    @Before
    public void watchAndService() {
        // The view animations run as Android runs them, on drawing; the shadow's own runner would step a beating heart forever at one clock time.
        ShadowView.setUseRealViewAnimations(true);
        options = new OpcionesStore(app);
        options.saveOption(11, Base64.encodeToString(MAC.getBytes(), Base64.DEFAULT));
        options.saveOption(10, Base64.encodeToString("Reloj".getBytes(), Base64.DEFAULT));
        events = new EventRecordStore(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WDS.class), new Messenger(wds).getBinder());
    }

    @After
    public void takeBackTheStandInsGifts() {
        BillingClient.testClearPurchases();
        InterstitialAd.testGiveAd(false);
        RewardedVideoAd.testGiveAd(false, false);
    }

    /** WDS as the app starts it, bound in place of the stand-in Messenger, with the watch stand-in in range and connected. */
    WatchStandIn watchConnected() throws Exception {
        ShadowBluetoothDevice.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WatchStandIn watch = Host.watchInRange(MAC);
        new WDIS().onReceive(app, null);
        ServiceController<WDS> service = Robolectric.buildService(WDS.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        IBinder binder = service.get().onBind(new Intent(app, WDS.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WDS.class), binder);
        FakeWds observer = new FakeWds();
        Message register = Message.obtain(null, 111, 1, 1);
        register.replyTo = new Messenger(observer);
        new Messenger(binder).send(register);
        until(() -> {
            Message state = observer.last(2);
            return state != null && state.getData().getInt("mUltimoEstadoConexion") == 51;
        });
        return watch;
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
