package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para mostrar un anuncio intersticial.
 */
public class WDPAMI extends InterstitialAdActivity {

	/**
	 * Only calls the parent, so all setup comes from InterstitialAdActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
