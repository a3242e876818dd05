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

    static void reset() {
        service = null;
        ShadowBluetoothDevice.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The watch at mac answers on the socket the phone's RFCOMM connect will get. */
    static WatchStandIn watchInRange(String mac) throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID());
        WatchStandIn watch = new WatchStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        watch.start();
        return watch;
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
