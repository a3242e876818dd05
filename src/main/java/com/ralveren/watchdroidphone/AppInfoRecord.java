/*
 * Plain data holder that groups an app's package name, text fields, icon resource id, color code
 * and two bitmaps.
 */
package com.ralveren.watchdroidphone;

import android.graphics.Bitmap;

class AppInfoRecord {
    int iconResId,
            colorCode;
    String packageName,
            title,
            subtitle,
            extra,
            text;
    Bitmap icon,
            largeIcon;
}
