/*
 * SocialNotificationsActivity subclass with nothing of its own; onCreate only calls the parent.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de notificaciones, social.
 */
public class WDPPNS extends SocialNotificationsActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
