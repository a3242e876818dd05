package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para mostrar un anuncio recompensado.
 */
public class WDPAMR extends RewardedAdActivity {

	/**
	 * Only calls the parent, so all setup comes from RewardedAdActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
