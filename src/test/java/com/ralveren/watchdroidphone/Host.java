package com.ralveren.watchdroidphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import watch.WatchStandIn;

/** The host's part in the tests: screens run through their lifecycle, WDS built when the app starts or binds it, the watch in range. */
final class Host {
    static ServiceController<WDS> service;
    private static WatchStandIn inRange;

    static void reset() {
        service = null;
        ShadowBluetoothDevice.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * The watch at mac answers on the socket the phone's RFCOMM connect will get. The shadow keeps one socket until reset,
     * so once a link starts the next connect gets a new one, which the watch answers when the link ends, while it is the
     * last watch put in range; when it leaves, that socket is closed and the phone's connects fail.
     */
    static WatchStandIn watchInRange(String mac) throws Exception {
        BluetoothSocket socket = rfcomm(mac);
        WatchStandIn watch = new WatchStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        inRange = watch;
        watch.radio = new WatchStandIn.Radio() {
            public void linked() {
                if (inRange == watch) ShadowBluetoothDevice.reset();
            }

            public void ended(boolean left) throws Exception {
                if (inRange != watch) return;
                BluetoothSocket next = rfcomm(mac);
                if (left) next.close();
                else watch.link(shadowOf(next).getOutputStreamSink(), shadowOf(next).getInputStreamFeeder());
            }
        };
        watch.start();
        return watch;
    }

    private static BluetoothSocket rfcomm(String mac) throws java.io.IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).create();
        if (service == null) {
            service = startWds(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
        c.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** WDS created for the intent the app started it with (null: only bound, not started), its binder what the screens' bindService gets. */
    static ServiceController<WDS> startWds(Intent started) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<WDS> wds = Robolectric.buildService(WDS.class, started != null ? started : new Intent(app, WDS.class)).create();
        if (started != null) wds.startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WDS.class), wds.get().onBind(started));
        return wds;
    }

    /** The watch chosen on the phone, as the app saves it: its name and MAC in Base64 as options 10 and 11. */
    static void saveWatch(Context c, String name, String mac) {
        OpcionesStore o = new OpcionesStore(c);
        o.saveOption(10, WatchHost.b64(name));
        o.saveOption(11, WatchHost.b64(mac));
        o.closeDatabase();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The test's own Messenger in WDS's place, for the states and error paths the watch stand-in can't reach: keeps
     * each message and answers through the client's replyTo as WDS does.
     */
    static class FakeWds extends Handler {
        final List<Message> got = new ArrayList<>();
        Messenger client;

        FakeWds() {
            super(Looper.getMainLooper());
        }

        /** Makes this what the screens' bindService gets. */
        FakeWds bound() {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WDS.class), new Messenger(this).getBinder());
            return this;
        }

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

        /** The status snapshot (what=2) WDS sends its clients. */
        static Bundle state(boolean serviceOn, int connection) {
            Bundle b = new Bundle();
            b.putBoolean("mEstadoServicioConexiones", serviceOn);
            b.putInt("mUltimoEstadoConexion", connection);
            b.putLong("mUltimoCambioEstado", System.currentTimeMillis());
            b.putString("mVersionNameConectado", "N/N");
            return b;
        }
    }

}
