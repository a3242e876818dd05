package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de deporte de pulso cardíaco.
 */
public class WDPPDPu extends PulseSportScreen {

	/**
	 * Only calls the parent, so all setup comes from PulseSportScreen.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
