package com.ralveren.watchdroidphone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import watch.WatchStandIn;

/** The host's part for the battery and file screens: the paired watch in range (the stand-in) and WDS, whose binder the screens' bindService gets. */
final class WatchHost {
    final WatchStandIn watch;

    WatchHost(String mac) throws Exception {
        watch = Host.watchAndWds(mac, true);
    }

    /** Waits for the link: once the watch was asked for its version, WDS reports it connected (51). */
    WatchHost connected() {
        until(() -> !watch.received("20:25").isEmpty());
        return this;
    }

    /** Lets the link threads and the main looper run until the condition holds. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /**
     * Runs the main looper one task at a time until the condition holds: a transfer keeps posting its
     * progress, so idling would run it to its end before a user could tap anything.
     */
    static void stepUntil(BooleanSupplier condition) {
        org.robolectric.shadows.ShadowPausedLooper main = (org.robolectric.shadows.ShadowPausedLooper) shadowOf(android.os.Looper.getMainLooper());
        for (int i = 0; i < 20000 && !condition.getAsBoolean(); i++) {
            if (!main.isIdle()) {
                main.runOneTask();
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (!condition.getAsBoolean()) fail("condition not met in time");
    }

    /** A frame the watch sends on its own, once the screens have had it. */
    void watchSends(String frame, BooleanSupplier seen) {
        watch.send(frame);
        until(seen);
    }

    /** Base64 as the app saves its options (DEFAULT, with the closing newline); the app reads frames in either form. */
    static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
    }
}
