package com.ralveren.watchdroidphone;

import org.robolectric.shadows.ShadowBluetoothDevice;

import watch.WatchStandIn;

/**
 * The host's part for the screens that bind WDS: the real service, started as WDIS starts it and
 * handed to bindService, with the watch stand-in in range (or Bluetooth off: not connected).
 */
class WatchLink {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    final WatchStandIn watch;

    WatchLink(boolean inRange) throws Exception {
        watch = Host.watchAndWds(MAC, inRange);
    }

    /** The watch answers on the socket the phone's RFCOMM connect will get. */
    static WatchStandIn watchInRange() throws Exception {
        ShadowBluetoothDevice.reset();
        return Host.watchInRange(MAC);
    }

}
