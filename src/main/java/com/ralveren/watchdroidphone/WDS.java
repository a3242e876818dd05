/*
 * Service that adds nothing to WatchDroidService; onCreate only calls the parent.
 */
package com.ralveren.watchdroidphone;

/**
 * Servicio principal.
 */
public class WDS extends WatchDroidService {

	@Override public void onCreate() {
		super.onCreate();
	}

}
