/*
 * Shows over the lock screen, keeps the screen on and vibrates for two seconds. On Android 6.0 or
 * later it requests both external storage permissions when either one is missing. If no request is
 * needed it finishes at once; otherwise the system result callback shows a toast if write access
 * is still denied, then finishes. Request code 1411 links the request to its result.
 */
package com.ralveren.watchdroidphone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionRequestActivity extends androidx.appcompat.app.AppCompatActivity {

    private String logTag = "WDSPEA";
    private DebugLogger logger;

    //Muestra el TOAST
    private void showToast(String mensaje) {
        try {
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    /**
     * Below Android 6.0, permissions are granted at install time, so this goes straight to
     * finish().
     */
    private void requestStoragePermissions() {
        String[] lista_permisos;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    lista_permisos = new String[2];
                    lista_permisos[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
                    lista_permisos[1] = "android.permission.READ_EXTERNAL_STORAGE";
                    // The request is asynchronous. Returning here keeps the activity open until
                    // onRequestPermissionsResult closes it.
                    ActivityCompat.requestPermissions(this, lista_permisos, 1411);
                    return;
                }
            }
            //Sin solicitud pendiente, cierro la actividad
            finish();
        } catch (Exception ex) {
            logger.logError(logTag, "onVerificarPermisos", ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            logger = new DebugLogger(getApplicationContext());
        } catch (Exception e1) {
            showToast("Error al crear debug." + e1.getMessage());
        }


        try {
            //Muestra la actividad sobre la pantalla de bloqueo y mantiene la pantalla encendida
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //Solicito permisos de escritura y lectura si es necesario
            requestStoragePermissions();

            //Vibra dos segundos
            Vibrator vibrator;
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates even when requestStoragePermissions has already called finish(), because
            // finish() does not stop onCreate.
            vibrator.vibrate(2000);
        } catch (Exception ex) {
            logger.logError(logTag, "onCreate", ex);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantPermissions, int[] grantResults) {
        try {
            // Only write access is checked again, using the current permission state rather than
            // the result arrays. The activity finishes for any request code.
            if (requestCode == 1411) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    showToast(getString(R.string.txt_mensaje_sin_permisos_lectura_escritura));
                }
            }
            //Cierro la actividad
            finish();
        } catch (Exception e1) {
            logger.logError(logTag, "onRequestPermissionsResult", e1);
        }

    }
}
