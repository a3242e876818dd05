/*
 * Shows and edits the music-control options. Each setting is stored in OpcionesStore under a
 * numeric key: 450 for the new style, 451 for sending the cover, 452 for the cover transparency
 * and 453 for the default app's package. onStart reads the stored values into the views, and
 * onResume checks the overlay permission and fills in the default-app row. After each change the
 * value is saved and the store closed, and then broadcasts with action code 301 tell listeners
 * that the options changed.
 */
package com.ralveren.watchdroidphone;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Pantalla dopciones para el servicio de control de música
 */
public class MusicControlOptionsActivity extends AppCompatActivity {

    /**
     * Created in onCreate. The catch blocks pass it logTag plus a method label to record failures.
     */
    private DebugLogger debugLogger;
    private String logTag = "PantOpcionesPersControlMusical";

    /**
     * Sends action code 301 on the options listener action. It is called after each setting is
     * saved, so receivers learn that stored values changed.
     */
    private void notifyOptionsUpdated() {
        try {
            Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
            intent.putExtra("NOTIFICACIONES_ACCION", 301);
            sendBroadcast(intent);
        } catch (Exception e) {
            debugLogger.logError(logTag, "onActualizarOpciones", e);
        }
    }

    /**
     * Fills the label's format resource with the progress value and appends a percent sign. For
     * example, progress 35 gives the formatted text with "35", followed by "%".
     */
    private void updateCoverTransparencyText(int txtProgress) {
        try {
            TextView textView = (TextView) findViewById(R.id.textViewPantOpcionesControlMusicaTransparenciaCover);
            textView.setText(
                    getString(R.string.txt_pant_opciones_control_musica_cover_transparencia, String.valueOf(txtProgress)) +
                    "%");
        } catch (Exception err_txt) {
            debugLogger.logError(logTag, "onActualizarTextoTransparenciaCover", err_txt);
        }
    }

    /**
     * Errors are swallowed here because this is the fallback used when the debug logger itself
     * could not be created.
     */
    private void showToast(String toast_txt) {
        try {
            Toast.makeText(getApplicationContext(), toast_txt, Toast.LENGTH_LONG).show();
        } catch (Exception err_toast) {
            // No podemos hacer nada aquí salvo que lo guardemos en una variable
        }
    }

    /**
     * Below SDK 29 this returns true without checking. On 29 and later it returns the result of
     * canDrawOverlays. The result is returned right away, not after the user answers the dialog.
     * onResume checks again when the user comes back from settings. If an exception is thrown
     * before the check, the result stays true.
     */
    private boolean checkOverlayPermission(boolean mostrarAviso) {
        boolean overlayPermissionGranted = true;
        try {
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                if(!Settings.canDrawOverlays(this)) {
                    overlayPermissionGranted = false;
                    // Only callers that pass true get the explanation dialog. Its OK button opens
                    // the system overlay settings for this package, and Cancel just closes it.
                    if (mostrarAviso) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.txt_permisos_ejec_acti_service_explicacion));
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intentPermisoOverlays = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                    intentPermisoOverlays.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivityForResult(intentPermisoOverlays, 2308);
                                } catch (Exception err_permiso_overlay) {
                                    debugLogger.logError(logTag, "onClick-onVerificarPermisosEjecutarActivityDesdeServicio", err_permiso_overlay);
                                }
                            }
                        });
                        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.show();
                    }
                }
            }
        } catch (Exception err_permiso_overlay) {
            debugLogger.logError(logTag, "onVerificarPermisosEjecutarActivityDesdeServicio", err_permiso_overlay);
        }
        return overlayPermissionGranted;
    }

    /**
     * First tries the YouTube app's vnd.youtube URI. If startActivity throws, for example because
     * no app handles that scheme, it retries with the web watch URL. If both attempts fail, the
     * error is only logged.
     */
    private void openYoutubeVideo(String stringVideoID) {
        try {
            Intent intent_yt = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + stringVideoID));
            startActivity(intent_yt);
        } catch (Exception e1) {
            try {
                Intent intent_yt = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + stringVideoID));
                startActivity(intent_yt);
            } catch (Exception e2) {
                debugLogger.logError(logTag, "onYoutubeVideo", e2);
            }
        }
    }

    /**
     * Routes clicks by view id. Ids not listed in the switch are ignored.
     */
    public void onClick(View v) {
        try {
            Intent intentEnviarMsgService;
            switch (v.getId()) {
                case R.id.imageViewPantOpcionesControlMusicaNuevoEstiloAyuda:
                    openYoutubeVideo("sLp-aidD8J8");
                    break;
                case R.id.textViewPantOpcionesControlMusicaSinPermisosActivar:
                    // Below SDK 29 the click does nothing, which matches checkOverlayPermission
                    // treating older versions as already granted.
                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        Intent intentPermisoOverlays = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        intentPermisoOverlays.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intentPermisoOverlays, 2308);
                    }
                    break;
                case R.id.textViewPantOpcionesControlMusicaAppDefectoSeleccionar:
                    // Passing true means a missing permission shows the explanation dialog instead
                    // of opening the app picker.
                    if (checkOverlayPermission(true)) {
                        Intent intentSelectApp = new Intent(this.getApplicationContext(), WDPOAM.class);
                        intentSelectApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentSelectApp);
                    }
                    break;
                // Clicking anywhere on the row flips the checkbox. The new state is stored as
                // "true" or "false" under key 450, the store is closed, and then both listeners
                // are notified.
                case R.id.linearLayoutPantOpcionesControlMusicaNuevoEstilo:
                    OpcionesStore opcionesStoreNuevoEstilo = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxNuevoEstilo = (CheckBox) findViewById(R.id.checkBoxPantOpcionesControlMusicaNuevoEstilo);
                    if (checkBoxNuevoEstilo.isChecked()) {
                        checkBoxNuevoEstilo.setChecked(false);
                    } else {
                        checkBoxNuevoEstilo.setChecked(true);
                    }
                    opcionesStoreNuevoEstilo.saveOption(450, String.valueOf(checkBoxNuevoEstilo.isChecked()));
                    opcionesStoreNuevoEstilo.closeDatabase();

                    notifyOptionsUpdated();
                    // The music service listener also gets code 301 here. Only the two checkbox
                    // toggles send this second broadcast; a transparency change sends only the
                    // options broadcast.
                    intentEnviarMsgService = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE_MUSICA");
                    intentEnviarMsgService.putExtra("NOTIFICACIONES_ACCION", 301);
                    sendBroadcast(intentEnviarMsgService);

                    break;
                // Same flow as the new-style row, but the state is stored under key 451.
                case R.id.linearLayoutPantOpcionesControlMusicaEnviarCover:
                    OpcionesStore opcionesStoreEnviarCover = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxEnviarCover = (CheckBox) findViewById(R.id.checkBoxPantOpcionesControlMusicaEnviarCover);
                    if (checkBoxEnviarCover.isChecked()) {
                        checkBoxEnviarCover.setChecked(false);
                    } else {
                        checkBoxEnviarCover.setChecked(true);
                    }
                    opcionesStoreEnviarCover.saveOption(451, String.valueOf(checkBoxEnviarCover.isChecked()));
                    opcionesStoreEnviarCover.closeDatabase();

                    notifyOptionsUpdated();
                    intentEnviarMsgService = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE_MUSICA");
                    intentEnviarMsgService.putExtra("NOTIFICACIONES_ACCION", 301);
                    sendBroadcast(intentEnviarMsgService);
                    break;
            }
        } catch (Exception err_click) {
            debugLogger.logError(logTag, "onClick", err_click);
        }
    }

    /**
     * The logger is created before anything else so that the later catch blocks can use it. If
     * creating it fails, the error is shown in a toast instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            debugLogger = new DebugLogger(getApplicationContext());
        } catch (Exception err_debug) {
            showToast("Error al crear debug." + err_debug.getMessage());
        }

        try {
            setContentView(R.layout.pant_opciones_pers_control_musica);
            Toolbar toolbar = findViewById(R.id.toolbarPantOpcionesControlMusica);
            // The toolbar's navigation button closes this screen.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception err_a) {
            debugLogger.logError(logTag, "onCreate", err_a);
        }
    }

    /**
     * Runs after onStart and again on each return to this screen, for example from the overlay
     * settings. This keeps the permission notice and the default-app row current.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            LinearLayout linearLayoutEjecutarActOverlays = findViewById(R.id.linearLayoutPantOpcionesControlMusicaSinPermisosEjecutarAct);
            TextView textViewAplicacionPorDefecto = findViewById(R.id.textViewPantOpcionesControlMusicaAppDefecto);

            // Passing false means this check never opens a dialog. When permission is missing, the
            // notice row is shown and the label is marked disabled.
            if (checkOverlayPermission(false)) {
                linearLayoutEjecutarActOverlays.setVisibility(View.GONE);
                OpcionesStore opcionesStoreAppDefecto = new OpcionesStore(getApplicationContext());

                textViewAplicacionPorDefecto.setText(getString(R.string.txt_pant_opciones_control_musica_aplic_defecto));

                ImageView imageViewAppDefecto = findViewById(R.id.imageViewPantOpcionesControlMusicaAppDefecto);
                // The default text and built-in icon are set first. They remain if no package is
                // stored or if the lookup below fails.
                imageViewAppDefecto.setImageDrawable(getResources().getDrawable(R.mipmap.icono_pp_control_musica));
                // Key 453 holds a package name. A blank value keeps the defaults.
                if (!opcionesStoreAppDefecto.getOption(453).trim().equals("")) {
                    try {
                        // If the stored package is no longer installed, this throws. The inner
                        // catch logs the error and keeps the defaults.
                        ApplicationInfo appInfo_defecto = getPackageManager().getApplicationInfo(opcionesStoreAppDefecto.getOption(453), 0);
                        String stringAppName_defecto = getPackageManager().getApplicationLabel(appInfo_defecto).toString();
                        if (stringAppName_defecto != null) {
                            textViewAplicacionPorDefecto.setText(stringAppName_defecto);
                            imageViewAppDefecto.setImageDrawable(getPackageManager().getApplicationIcon(appInfo_defecto));
                        }
                    } catch (Exception err_defecto) {
                        debugLogger.logError(logTag, "onResume-ApplicationInfo", err_defecto);
                    }
                }
                opcionesStoreAppDefecto.closeDatabase();
            } else {
                linearLayoutEjecutarActOverlays.setVisibility(View.VISIBLE);
                textViewAplicacionPorDefecto.setText(getString(R.string.txt_pant_opciones_control_musica_aplic_defecto) + " - " + getString(R.string.txt_deshabilitado));
            }
        } catch (Exception err_res) {
            debugLogger.logError(logTag, "onResume", err_res);
        }
    }

    /**
     * Reads key 62 with Boolean.parseBoolean. Any value other than a case-insensitive "true",
     * including an empty one, counts as false. In that case WDPPr is launched with parametro_1 set
     * to true and this activity finishes. The views below are still filled in after finish() is
     * called.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
            boolean primeraEjecucion = Boolean.parseBoolean(opcionesStore.getOption(62));
            if (!primeraEjecucion) {
                Intent intentPantWizard = new Intent(getApplicationContext(), WDPPr.class);
                intentPantWizard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle parametros = new Bundle();
                parametros.putBoolean("parametro_1", true);
                intentPantWizard.putExtras(parametros);
                startActivity(intentPantWizard);
                finish();
            }

            // Nuevo estilo
            CheckBox checkBoxNuevoEstilo = (CheckBox) findViewById(R.id.checkBoxPantOpcionesControlMusicaNuevoEstilo);
            checkBoxNuevoEstilo.setChecked(Boolean.parseBoolean(opcionesStore.getOption(450)));

            // Enviar cover
            CheckBox checkBoxEnviarCover = (CheckBox) findViewById(R.id.checkBoxPantOpcionesControlMusicaEnviarCover);
            checkBoxEnviarCover.setChecked(Boolean.parseBoolean(opcionesStore.getOption(451)));

            // Transparencia cover
            SeekBar seekBarTransparenciaCover = (SeekBar) findViewById(R.id.seekBarPantOpcionesControlMusicaTransparenciaCover);
            // A maximum of 90 keeps the stored transparency within 0 to 90.
            seekBarTransparenciaCover.setMax(90);
            // If the stored value is not numeric, parseInt throws. The outer catch logs it, and
            // the listener below is then never attached.
            seekBarTransparenciaCover.setProgress(Integer.parseInt(opcionesStore.getOption(452)));
            // The label is set explicitly because the listener that would update it is attached
            // only after setProgress.
            updateCoverTransparencyText(seekBarTransparenciaCover.getProgress());
            seekBarTransparenciaCover.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Al momento de soltar movida generamos cambios
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saves only when the touch is released, so dragging does not write each
                    // intermediate value. A new store is opened because the outer one is closed by
                    // then.
                    updateCoverTransparencyText(seekBar.getProgress());

                    OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                    opcionesStore.saveOption(452, String.valueOf(seekBar.getProgress()));
                    opcionesStore.closeDatabase();

                    notifyOptionsUpdated();
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                // Al momento de desplazar únicamente actualizamos la vista para que el usuario vea qué valor va eligiendo
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Updates only the label, without saving. It also fires for programmatic
                    // progress changes once the listener is attached.
                    updateCoverTransparencyText(seekBar.getProgress());
                }
            });

            opcionesStore.closeDatabase();
        } catch (Exception err_id) {
            debugLogger.logError(logTag, "onStart", err_id);
        }
    }
}
