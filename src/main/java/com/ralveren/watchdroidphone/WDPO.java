/*
 * OptionsActivity subclass whose onCreate only forwards the saved state to the parent.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de opciones.
 */
public class WDPO extends OptionsActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
