/*
 * Adds nothing to WatchDroidNotificationService; its onCreate just calls the parent's onCreate.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;

/**
 * Servicio para notificaciones.
 */
@SuppressLint("NewApi")
public class WDSN extends WatchDroidNotificationService {

	@Override public void onCreate() {
		super.onCreate();
	}

}
