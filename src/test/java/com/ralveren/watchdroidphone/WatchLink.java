package com.ralveren.watchdroidphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import watch.WatchStandIn;

/**
 * The host's part for the screens that bind WDS: the real service, started as WDIS starts it and
 * handed to bindService, with the watch stand-in in range (or Bluetooth off: not connected).
 */
class WatchLink {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    final Application app = RuntimeEnvironment.getApplication();
    final WatchStandIn watch;
    final ServiceController<WDS> service;

    WatchLink(boolean inRange) throws Exception {
        this(inRange ? watchInRange() : null);
    }

    WatchLink(WatchStandIn watch) {
        this.watch = watch;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(watch != null);
        OpcionesStore options = new OpcionesStore(app);
        options.saveOption(10, Base64.encodeToString("Reloj".getBytes(), Base64.DEFAULT));
        options.saveOption(11, Base64.encodeToString(MAC.getBytes(), Base64.DEFAULT));
        options.closeDatabase();
        new WDIS().onReceive(app, null);
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(WDS.class, started).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WDS.class), service.get().onBind(started));
    }

    /** The watch answers on the socket the phone's RFCOMM connect will get. */
    static WatchStandIn watchInRange() throws Exception {
        ShadowBluetoothDevice.reset();
        return Host.watchInRange(MAC);
    }

}
