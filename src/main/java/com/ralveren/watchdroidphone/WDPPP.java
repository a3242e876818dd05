/*
 * Adds nothing to PermissionsScreen; its onCreate simply forwards the saved state.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de permisos.
 */
public class WDPPP extends PermissionsScreen {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
