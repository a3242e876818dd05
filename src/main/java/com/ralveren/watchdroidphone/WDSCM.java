package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;

/**
 * Escucha cuándo hay música reproduciéndose.
 */
@SuppressLint("NewApi")
public class WDSCM extends MusicNotificationService {

	/**
	 * Only calls MusicNotificationService. WDVS matches this class name against the enabled
	 * listeners setting.
	 */
	@Override public void onCreate() {
		super.onCreate();
	}

}
