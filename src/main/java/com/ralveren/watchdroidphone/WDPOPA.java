/*
 * Adds nothing to OpcionesAccionesScreen; its onCreate hands the saved state to the parent
 * unchanged.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de pulsadores de acciones.
 */
public class WDPOPA extends OpcionesAccionesScreen {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
