package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de configuración de la conexión.
 */
public class WDPOPC extends ConnectionOptionsScreen {

	/**
	 * Only calls the parent, so all setup comes from ConnectionOptionsScreen.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
