/*
 * Builds WDPPP with WDSN listed as an enabled listener and CAMERA granted, then checks each
 * permission's checkbox and clicks the rows. A granted permission is not requested again, the
 * storage row requests WRITE_EXTERNAL_STORAGE with code 1411, the result callback checks the box
 * and sends two broadcasts, and the music row opens the listener settings.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The permissions screen WDPPP (opened from the options screen) shows each permission's state and asks for it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean checked(WDPPP p, int id) {
        // Reads only the checkbox state; it holds the screen's result after setup or a callback.
        return ((CheckBox) p.findViewById(id)).isChecked();
    }

    @Test
    public void showsEachPermissionAndAsksForTheMissingOnes() {
        // Only WDSN is listed, so the notifications row is checked while the music row is not.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", new ComponentName(app, WDSN.class).flattenToString());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        WDPPP p = Robolectric.buildActivity(WDPPP.class, new Intent(app, WDPPP.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        assertFalse(checked(p, R.id.checkBoxPantPrincipalPermisosMusica));
        assertTrue(checked(p, R.id.checkBoxPantPrincipalPermisosNotificaciones));
        assertFalse(checked(p, R.id.checkBoxPantPrincipalPermisosLecturaEscrituraArchivos));
        assertTrue(checked(p, R.id.checkBoxPantPrincipalPermisosCamara));

        p.findViewById(R.id.linearLayoutPantPrincipalPermisosCamara).performClick();
        // Camera is already granted, so clicking its row requests nothing.
        assertEquals(null, shadowOf(p).getLastRequestedPermission());
        p.findViewById(R.id.linearLayoutPantPrincipalPermisosLecturaEscrituraArchivos).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(p).getLastRequestedPermission();
        assertEquals(1411, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        // Robolectric answers no request by itself, so the test grants the permission and calls
        // the result method with the code and permissions that were asked for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        p.onRequestPermissionsResult(1411, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(checked(p, R.id.checkBoxPantPrincipalPermisosLecturaEscrituraArchivos));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last two broadcasts, in this order: the options action, then the notification
        // options action with 301.
        assertEquals("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES", sent.get(sent.size() - 2).getAction());
        assertEquals("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES", sent.get(sent.size() - 1).getAction());
        assertEquals(301, sent.get(sent.size() - 1).getIntExtra("NOTIFICACIONES_ACCION", 0));

        p.findViewById(R.id.linearLayoutPantPrincipalPermisosMusica).performClick();
        // The music row starts notification listener settings rather than requesting a permission.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
