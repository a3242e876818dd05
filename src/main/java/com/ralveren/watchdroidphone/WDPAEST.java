package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para selección de archivos de smartphone para envío al sensor.
 */
public class WDPAEST extends PhoneFileSelectionScreen {

	/**
	 * Only calls the parent, so all setup comes from PhoneFileSelectionScreen.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
