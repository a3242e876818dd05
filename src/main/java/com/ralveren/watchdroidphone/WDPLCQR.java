package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para el escaneo del código QR.
 */
public class WDPLCQR extends QrScannerActivity {

	/**
	 * Only calls the parent, so all setup comes from QrScannerActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
