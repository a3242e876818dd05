package com.ralveren.watchdroidphone;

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
}
