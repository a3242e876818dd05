/*
 * DeviceListActivity subclass with no behaviour of its own: onCreate just forwards the saved
 * state.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para escoger los dispositivos.
 */
public class WDPDi extends DeviceListActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
