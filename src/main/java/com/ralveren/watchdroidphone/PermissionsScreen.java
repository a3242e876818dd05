package com.ralveren.watchdroidphone;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PermissionsScreen extends AppCompatActivity
{
    private DebugLogger debugLog;

    private String tag = "PantPrincipalPermisos";

    private void showToast(String mensaje)
    {
        try {
            Context context = getApplicationContext();
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, mensaje, duration);
            toast.show();
        }catch(Exception e)
        {
            //no hago nada
        }
    }

    private void  updatePermissionCheckboxes()
    {

        int deviceOSVersion;

        deviceOSVersion = Build.VERSION.SDK_INT;

        try {
            if (deviceOSVersion >= Build.VERSION_CODES.KITKAT) {
                ComponentName cn = new ComponentName(getApplicationContext(), WDSCM.class);
                String flat = Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners");
                boolean enabled = flat != null && flat.contains(cn.flattenToString());
                ((CheckBox) findViewById(R.id.checkBoxPantPrincipalPermisosMusica)).setChecked(enabled);
            }
            else
            {
                ((CheckBox) findViewById(R.id.checkBoxPantPrincipalPermisosMusica)).setVisibility(View.GONE);
            }

            if( deviceOSVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //Verificar control notificaciones
                ComponentName cn = new ComponentName(getApplicationContext(), WDSN.class);
                String flat = Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners");
                boolean enabled = flat != null && flat.contains(cn.flattenToString());
                ((CheckBox) findViewById(R.id.checkBoxPantPrincipalPermisosNotificaciones)).setChecked(enabled);
            }
        }
        catch(Exception e) {
            debugLog.logError(tag,"onVerificarPermisos NotMus",e);
        }

        //Desde la version  6+
        if( deviceOSVersion >= Build.VERSION_CODES.M) {
        //Verifico los permisos si es android 6+
            try {
                CheckBox checkBoxPrincipalPermisosLecturaEcrituraArchivos = (CheckBox) findViewById(R.id.checkBoxPantPrincipalPermisosLecturaEscrituraArchivos);
                if (androidx.core.content.ContextCompat.checkSelfPermission(PermissionsScreen.this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    checkBoxPrincipalPermisosLecturaEcrituraArchivos.setChecked(true);
                } else {
                    checkBoxPrincipalPermisosLecturaEcrituraArchivos.setChecked(false);
                }

                CheckBox checkBoxPrincipalPermisosCamara = (CheckBox) findViewById(R.id.checkBoxPantPrincipalPermisosCamara);
                if (androidx.core.content.ContextCompat.checkSelfPermission(PermissionsScreen.this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    checkBoxPrincipalPermisosCamara.setChecked(true);
                } else {
                    checkBoxPrincipalPermisosCamara.setChecked(false);
                }
            }
            catch(Exception e) {
                debugLog.logError(tag,"onVerificarPermisos",e);
            }
        }

    }

    public void onClick(View view){

        int deviceOSVersion;
        deviceOSVersion = Build.VERSION.SDK_INT;

        try {
            switch (view.getId()) {
                case R.id.linearLayoutPantPrincipalPermisosMusica:
                case R.id.linearLayoutPantPrincipalPermisosNotificaciones:
                {
                    if( deviceOSVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
                    {
                        Intent settingsIntent = new Intent( "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(settingsIntent);
                    }
                    break;
                }
                case R.id.linearLayoutPantPrincipalPermisosLecturaEscrituraArchivos:
                {
                    if( deviceOSVersion >= Build.VERSION_CODES.M) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(PermissionsScreen.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                            androidx.core.app.ActivityCompat.requestPermissions(PermissionsScreen.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1411);
                        }
                    }
                    break;
                }
                case R.id.linearLayoutPantPrincipalPermisosCamara:
                {
                    if( deviceOSVersion >= Build.VERSION_CODES.M) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(PermissionsScreen.this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                            androidx.core.app.ActivityCompat.requestPermissions(PermissionsScreen.this, new String[]{"android.permission.CAMERA"}, 1411);
                        }
                    }
                    break;
                }
            }
        }
        catch(Exception e) {
            debugLog.logError(tag,"onClick",e);
        }

    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Creo el debugLog
        try {
            debugLog = new DebugLogger(getApplicationContext());
        }
        catch(Exception e){
            this.showToast("Error al crear debug."+e.getMessage());
        }

        try{

            setContentView(R.layout.pant_principal_permisos);
            Toolbar toolbar = findViewById(R.id.toolbarPantPrincipalPermisos);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                //oculto las opciones de lectura de archivos y camara
                LinearLayout linearLayoutPantPrincipalPermisosAnd23Mas = (LinearLayout)findViewById(R.id.linearLayoutPantPrincipalPermisosAnd23Mas);
                linearLayoutPantPrincipalPermisosAnd23Mas.setVisibility(View.INVISIBLE);
            }


        }
        catch(Exception e) {
            debugLog.logError(tag,"onCreate",e);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        try {
            updatePermissionCheckboxes();

            Intent i = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
            i.putExtra("NOTIFICACIONES_ACCION", 301);
            sendBroadcast(i);

            for (int x = 0; x < grantResults.length; x++) {
                if (grantResults[x] == PackageManager.PERMISSION_GRANTED) {

                    if (permissions[x].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Intent inte = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
                        inte.putExtra("NOTIFICACIONES_ACCION", 301);
                        sendBroadcast(inte);
                    }

                    return;
                }
            }

        }
        catch(Exception e)
        {
            debugLog.logError(tag,"onRequestPermissionsResult",e);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        try{
            updatePermissionCheckboxes();
        }
        catch(Exception e) {
            debugLog.logError(tag,"onStart",e);
        }
    }


}
