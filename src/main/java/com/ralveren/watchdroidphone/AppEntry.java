package com.ralveren.watchdroidphone;

import android.graphics.drawable.Drawable;

/**
 * Indica los valores de etiqueta, nombre paquete, icono y
 * una marca de selección.
 */
public class AppEntry {
	
	String label;
	String packageName;
	Drawable icon;
	/**
	 * Selection mark. It starts at the constructor value and stays writable from within the
	 * package.
	 */
	boolean checked;
	
	/**
	 * Stores the four values as given, with no null checks.
	 */
	public AppEntry(String packageName, String label, Drawable icon, boolean checked) {
		this.label = label;
		this.packageName = packageName;
		this.icon = icon;
		this.checked = checked;
	}
	
}
