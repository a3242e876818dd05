/*
 * ConnectStartActivity subclass whose only override, onCreate, simply calls the parent with the
 * saved state.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de inicio - conexión sensor.
 */
public class WDPICo extends ConnectStartActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
