package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para la selección de rutas.
 */
public class WDPAESR extends RutaSeleccionActivity {

	/**
	 * Only calls the parent, so all setup comes from RutaSeleccionActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
