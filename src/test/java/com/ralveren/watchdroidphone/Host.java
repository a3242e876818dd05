package com.ralveren.watchdroidphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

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
            Application app = RuntimeEnvironment.getApplication();
            Intent started = shadowOf(app).getNextStartedService();
            service = Robolectric.buildService(WDS.class, started != null ? started : new Intent(app, WDS.class)).create();
            if (started != null) service.startCommand(0, 1);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WDS.class), service.get().onBind(started));
        }
        c.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return c;
    }

}
