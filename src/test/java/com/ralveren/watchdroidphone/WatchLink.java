package com.ralveren.watchdroidphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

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
        Host.saveWatch(app, "Reloj", MAC);
        new WDIS().onReceive(app, null);
        service = Host.startWds(shadowOf(app).getNextStartedService());
    }

    /** The watch answers on the socket the phone's RFCOMM connect will get. */
    static WatchStandIn watchInRange() throws Exception {
        ShadowBluetoothDevice.reset();
        return Host.watchInRange(MAC);
    }

}
