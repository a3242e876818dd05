/*
 * RespuestasRapidasActivity subclass with nothing of its own; onCreate only forwards the saved
 * state.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para la respuesta rápida.
 */
public class WDPORR extends RespuestasRapidasActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
