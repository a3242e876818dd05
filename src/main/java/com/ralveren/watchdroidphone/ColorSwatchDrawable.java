package com.ralveren.watchdroidphone;

import android.graphics.drawable.ColorDrawable;

/**
 * The colour cell of an event row in BatteryActivity: a drawable filled with the event's colour.
 */
class ColorSwatchDrawable extends ColorDrawable {

    ColorSwatchDrawable(int color) {
        super(color);
    }
}
