/*
 * LanguageOptionsActivity subclass with no extra behaviour; onCreate only passes the saved state
 * up.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para seleccionar el idioma.
 */
public class WDPOLS extends LanguageOptionsActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
