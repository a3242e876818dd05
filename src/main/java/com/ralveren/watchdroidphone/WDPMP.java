package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de aviso de mensaje multipropósito.
 */
public class WDPMP extends MultiPurposeActivity {

	/**
	 * Only calls the parent, so all setup comes from MultiPurposeActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
