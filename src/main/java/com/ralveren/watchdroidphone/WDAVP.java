/*
 * Activity whose onCreate only calls PremiumVerifyActivity's onCreate, adding no behaviour of its
 * own.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Comprobación de versión PRO.
 */
public class WDAVP extends PremiumVerifyActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
