package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana con la gráfica de pulso cardíaco.
 */
public class WDPPDPuA extends HeartRateLiveActivity {

	/**
	 * Only calls the parent, so all setup comes from HeartRateLiveActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
