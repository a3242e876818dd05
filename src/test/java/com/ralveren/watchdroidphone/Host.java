package com.ralveren.watchdroidphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import watch.WatchStandIn;

/** The host's part in the tests: screens run through their lifecycle, WDS built when the app starts or binds it, the watch in range. */
final class Host {
    static ServiceController<WDS> service;
    private static WatchStandIn inRange;
    private static volatile String inRangeMac;

    static synchronized void reset() {
        service = null;
        inRange = null;
        inRangeMac = null;
        ShadowBluetoothDevice.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * The watch at mac answers on a fresh socket, the one the phone's RFCOMM connect will get. The shadow keeps one socket
     * until reset, so once a link starts the next connect gets a new one, which the watch answers when the link ends, while
     * it is the last watch put in range; when it leaves, that socket is closed and the phone's connects fail. The radio's
     * callbacks run on the watch's thread: they and this take turns, so a watch that just left can't close the new one's socket.
     */
    static synchronized WatchStandIn watchInRange(String mac) throws Exception {
        ShadowBluetoothDevice.reset();
        inRangeMac = mac;
        BluetoothSocket socket = rfcomm(mac);
        WatchStandIn watch = new WatchStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        inRange = watch;
        watch.radio = new WatchStandIn.Radio() {
            public void linked() {
                synchronized (Host.class) {
                    if (inRange == watch) ShadowBluetoothDevice.reset();
                }
            }

            public void ended(boolean left) throws Exception {
                synchronized (Host.class) {
                    if (inRange != watch) return;
                    BluetoothSocket next = rfcomm(mac);
                    if (left) next.close();
                    else watch.link(shadowOf(next).getOutputStreamSink(), shadowOf(next).getInputStreamFeeder());
                }
            }
        };
        watch.start();
        return watch;
    }

    private static BluetoothSocket rfcomm(String mac) throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * The air between the phone and its watch: the shadow gives one socket to every device, so only the MAC put in range
     * gets it; an RFCOMM connect to any other address fails as it does over the air. Set in robolectric.properties.
     */
    @Implements(BluetoothDevice.class)
    public static class Air extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (device.getAddress().equals(inRangeMac)) {
                return super.createRfcommSocketToServiceRecord(uuid);
            }
            BluetoothSocket nobody = Shadow.newInstanceOf(BluetoothSocket.class);
            shadowOf(nobody).setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
            nobody.close();   // the shadow's connect throws the exception above on a closed socket
            return nobody;
        }
    }

    /** The watch "Reloj" saved at mac, the stand-in in range there (else none, with Bluetooth off) and WDS started as WDIS starts it at boot. */
    static WatchStandIn watchAndWds(String mac, boolean near) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        reset();
        saveWatch(app, "Reloj", mac);
        WatchStandIn watch = near ? watchInRange(mac) : null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(near);
        new WDIS().onReceive(app, null);
        service = startWds(shadowOf(app).getNextStartedService());
        return watch;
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
