/*
 * PrincipalDeporteActivity subclass with no behaviour of its own beyond calling the parent's
 * onCreate.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de deporte.
 */
public class WDPPD extends PrincipalDeporteActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
