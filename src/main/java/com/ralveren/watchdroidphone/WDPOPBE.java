package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de estilo y aspecto de los botones personalizados.
 */
public class WDPOPBE extends PantOpcionesPersBotonesEstiloActivity {

	/**
	 * Only calls the parent, so all setup comes from PantOpcionesPersBotonesEstiloActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
