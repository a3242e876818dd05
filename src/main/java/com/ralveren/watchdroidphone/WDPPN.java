/*
 * Adds no behaviour to MainNotificationsActivity; onCreate only forwards the saved state upward.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de notificaciones, principal.
 */
public class WDPPN extends MainNotificationsActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
