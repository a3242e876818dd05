package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para añadir pulsadores tipo cámara.
 */
public class WDPC extends CameraActivity {

	/**
	 * Only calls the parent, so all setup comes from CameraActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
