/*
 * Plain holder grouping a notification action's pending intent, remote inputs and extras.
 */
package com.ralveren.watchdroidphone;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.os.Bundle;

class NotificationActionHolder {
    PendingIntent pendingIntent;
    RemoteInput[] remoteInputs;
    Bundle extras;
}
