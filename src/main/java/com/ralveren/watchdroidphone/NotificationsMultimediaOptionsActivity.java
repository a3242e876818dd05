/*
 * Shows and edits the multimedia-notification settings that OpcionesStore holds under numeric
 * keys. onCreate loads each key into its checkbox, greys out the dependent rows while the master
 * switch (key 350) is off, shows the com.whatsapp row only when that package is installed, and
 * warns when the stored connected-device version is between 1 and 10. Each row tap goes through
 * onClick, which flips the checkbox and saves "true" or "false" under the row's key. It then
 * closes the store and broadcasts action 301 to the listeners. onStart adds a counter panel
 * whenever option 62 is not "true", and on the normal path each of these methods opens its own
 * OpcionesStore and closes it before returning.
 */
package com.ralveren.watchdroidphone;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class NotificationsMultimediaOptionsActivity extends AppCompatActivity {
    /**
     * Tag passed as the first argument to every debugLog.logError call on this screen, followed by
     * the method name, so log entries can be traced back to this activity.
     */
    private String ConstNombreFormulario = "PantOpcionesPersNotificacionesMultimedia";
    /**
     * Created first thing in onCreate; if its constructor throws, it stays null and a toast
     * reports the failure instead.
     */
    private DebugLogger debugLog;

    /**
     * Sends the same extra, NOTIFICACIONES_ACCION = 301, on two broadcast actions, so receivers
     * registered for either action hear about the change. Runs at the end of every onClick, after
     * the store has been closed.
     */
    private void onActualizarOpciones(){
        try{
            Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
            intent.putExtra("NOTIFICACIONES_ACCION", 301);
            sendBroadcast(intent);

            intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
            intent.putExtra("NOTIFICACIONES_ACCION", 301);
            sendBroadcast(intent);

        }catch (Exception ex){
            debugLog.logError(ConstNombreFormulario,"onActualizarOpciones", ex);
        }
    }

    /**
     * Shows a dialog with an info icon, the given text and a single OK button whose listener is
     * empty, so tapping OK only dismisses it. Used for the last-filter refusal and for the version
     * warning; any exception while building or showing the dialog is ignored.
     */
    private void onMostrarInformacion(String texto){
        try{
            AlertDialog.Builder builder = null;

            builder = new AlertDialog.Builder(NotificationsMultimediaOptionsActivity.this);

            builder.setMessage(texto);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_info);

            builder.show();

        }catch (Exception ex){

        }
    }

    /**
     * Long toast on the application context, used for the logger-creation failure and the
     * missing-permission message; any exception while showing it is ignored.
     */
    private void onMostrarMensaje(String mensaje){
        try{
            Toast.makeText(getApplicationContext(),mensaje, Toast.LENGTH_LONG).show();
        }catch (Exception ex){

        }
    }

    // Version code stored for the connected device's APK; 0 when it cannot be read
    private int onLeerVersionApp(){

        // Stays 0 unless the whole read succeeds, so a missing file, an unreadable stream or a
        // stored object of another type all yield 0.
        int versCodigoAPK = 0;

        try(FileInputStream fis = openFileInput("WDVersAPKCon.ppg");
            ObjectInputStream ois = new ObjectInputStream(fis)){
            // readObject returns Object; the (int) cast unboxes an Integer and throws
            // ClassCastException for any other type, which the empty catch turns into the 0
            // default.
            int num = (int) ois.readObject();

            ois.close();
            fis.close();

            versCodigoAPK = num;
        }catch (Exception ex){
        }

        return versCodigoAPK;

    }

    /**
     * Returns true only when PackageManager resolves the package name. NameNotFoundException gives
     * false; any other failure is logged and also leaves the result false.
     */
    private boolean onVerificarAplicacionInst(String PaqueteNombre){

        boolean InstOk = false;

        try{

            PackageManager pm = getPackageManager();
            try {
                // The returned PackageInfo is discarded; only whether the call throws matters, and
                // GET_ACTIVITIES just adds data to that unused result.
                pm.getPackageInfo(PaqueteNombre, PackageManager.GET_ACTIVITIES);
                InstOk =  true;

            } catch (PackageManager.NameNotFoundException e) {
                InstOk = false;
            }

        }catch (Exception ex){
            debugLog.logError(ConstNombreFormulario,"VerificarAplicacionInst", ex);
        }

        return InstOk;
    }

    /**
     * Runtime permission requests exist only from API 23, so older versions skip the check. The
     * request code 2308 must match the case handled in onRequestPermissionsResult.
     */
    private void onVerificarPermisos(){
        try{
            if(Build.VERSION.SDK_INT>=23){
                int PermisoLectura = ContextCompat.checkSelfPermission(
                        this, "android.permission.WRITE_EXTERNAL_STORAGE");
                if(PermisoLectura!= PackageManager.PERMISSION_GRANTED) {
                    // The request is asynchronous: onCreate keeps loading the screen, and the
                    // user's answer arrives later in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            2308);
                }
            }
        }catch (Exception ex){
            debugLog.logError(ConstNombreFormulario,"onVerificarPermisos",ex);
        }
    }
    /**
     * Tries the vnd.youtube URI first, which an installed YouTube app handles. If startActivity
     * throws (for example ActivityNotFoundException when nothing handles that scheme), it falls
     * back to the watch URL in a browser. Only a failure of the fallback is logged.
     */
    private void onIniciarYoutubeVideo(String idVideo){
        try{
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + idVideo));
            startActivity(appIntent);

        } catch (Exception ex) {
            try {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + idVideo));
                startActivity(webIntent);
            } catch (Exception ex1) {
                debugLog.logError(ConstNombreFormulario,"onYoutubeVideo", ex1);
            }
        }
    }

    /**
     * Receives taps on the option rows, two text links and the help image, identified by view id.
     * After the switch, whatever case ran (including the link cases and any id with no case), the
     * store is closed and onActualizarOpciones broadcasts the change.
     */
    public void onClick(View vista){
        try{

            boolean estadoCheckbox = false;
            CheckBox checkbox = null;
            // Opened on every tap. An exception inside a case jumps to the catch, which skips both
            // closeDatabase and the broadcast.
            OpcionesStore opciones = new OpcionesStore(getApplicationContext());


            switch(vista.getId()){
                // Master switch, key 350. Its new state enables or disables the ten dependent rows
                // below without changing their saved values; only whether they can be tapped
                // changes.
                case R.id.linearLayoutPantOpcionesCompNotifMultimediaActivar:
                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaActivar);
                    if(checkbox.isChecked() == true){
                        checkbox.setChecked(false);
                    }else{
                        checkbox.setChecked(true);
                    }

                    // The saved value is read back after the flip, so it is the new state: a box
                    // that was unchecked becomes checked and "true" is saved.
                    opciones.saveOption(350, String.valueOf(checkbox.isChecked()));

                    estadoCheckbox = checkbox.isChecked();

                    // Both the checkbox and its row layout change, so the row stops taking taps
                    // and the box looks disabled. This block repeats the enabling done in onCreate
                    // and must cover the same ten rows.
                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroPantDesbloqueada);
                    LinearLayout LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaFiltroPantDesbloqueada);
                    checkbox.setEnabled(estadoCheckbox);
                    LayoutFiltro.setEnabled(estadoCheckbox);

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroPantEncendida);
                    LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaFiltroPantEncendida);
                    checkbox.setEnabled(estadoCheckbox);
                    LayoutFiltro.setEnabled(estadoCheckbox);

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroCombinacionNotificaciones);
                    LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaFiltroCombinacionNotificaciones);
                    checkbox.setEnabled(estadoCheckbox);
                    LayoutFiltro.setEnabled(estadoCheckbox);

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaLogFiltradas);
                    LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaLogFiltradas);
                    checkbox.setEnabled(estadoCheckbox);
                    LayoutFiltro.setEnabled(estadoCheckbox);

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaEnviarAutAudiosPeq);
                    LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaEnviarAutAudiosPeq);
                    checkbox.setEnabled(estadoCheckbox);
                    LayoutFiltro.setEnabled(estadoCheckbox);

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaActivarLoop);
                    LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaActivarLoop);
                    checkbox.setEnabled(estadoCheckbox);
                    LayoutFiltro.setEnabled(estadoCheckbox);


                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaAudios);
                    LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaAudios);
                    checkbox.setEnabled(estadoCheckbox);
                    LayoutFiltro.setEnabled(estadoCheckbox);

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaImagenes);
                    LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaImagenes);
                    checkbox.setEnabled(estadoCheckbox);
                    LayoutFiltro.setEnabled(estadoCheckbox);

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaVideos);
                    LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaVideos);
                    checkbox.setEnabled(estadoCheckbox);
                    LayoutFiltro.setEnabled(estadoCheckbox);

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaWhatsapp);
                    LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaWhatsapp);
                    checkbox.setEnabled(estadoCheckbox);
                    LayoutFiltro.setEnabled(estadoCheckbox);

                    ImageView  ImageWhatsapp = (ImageView) findViewById(R.id.imageViewPantOpcionesCompNotifMultimediaWhatsapp);

                    // The icon is a separate ImageView, so it is dimmed to 40% opacity instead of
                    // being disabled; onCreate uses the same 0.40 value when the master switch
                    // starts off.
                    if(estadoCheckbox){
                        ImageWhatsapp.setAlpha(1.0f);
                    } else{
                        ImageWhatsapp.setAlpha(0.40f);
                    }


                    break;
                // Keys 361, 360 and 359 are the three filters. The guard below blocks only the tap
                // that would uncheck the last checked one. Example: 361 checked while 360 and 359
                // are unchecked; tapping this row matches the condition, shows the info dialog and
                // saves nothing. If 360 were also checked, the box would flip to unchecked and
                // "false" would be saved under 361.
                case R.id.linearLayoutPantOpcionesCompNotifMultimediaFiltroPantDesbloqueada:
                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroPantDesbloqueada);
                    // The other two filter boxes are read only for the guard. The guard also
                    // requires this box to be checked, so checking an unchecked filter is never
                    // refused.
                    CheckBox checkboxFiltro2 = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroPantEncendida);
                    CheckBox checkboxFiltro3 = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroCombinacionNotificaciones);

                    // At least one filter must stay checked
                    if(checkbox.isChecked() && checkboxFiltro2.isChecked() == false && checkboxFiltro3.isChecked() == false){
                        onMostrarInformacion(getString(R.string.txt_not_multimedia_desc_todos_filtros));
                    } else{

                        if(checkbox.isChecked() == true){
                            checkbox.setChecked(false);
                        }else{
                            checkbox.setChecked(true);
                        }

                        opciones.saveOption(361, String.valueOf(checkbox.isChecked()));
                    }

                    break;
                // Same guard for key 360: the tap is refused only when the FiltroPantEncendida box
                // is the only checked filter; otherwise it flips and its new state is saved.
                case R.id.linearLayoutPantOpcionesCompNotifMultimediaFiltroPantEncendida:

                    // In all three filter cases the variables are assigned in the same order: the
                    // FiltroPantDesbloqueada box, then FiltroPantEncendida, then
                    // FiltroCombinacionNotificaciones. The names declared in the first case stay
                    // in scope here but must be assigned again.
                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroPantDesbloqueada);
                    checkboxFiltro2 = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroPantEncendida);
                    checkboxFiltro3 = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroCombinacionNotificaciones);

                    if(checkbox.isChecked() == false && checkboxFiltro2.isChecked() && checkboxFiltro3.isChecked() == false){
                        onMostrarInformacion(getString(R.string.txt_not_multimedia_desc_todos_filtros));
                    } else{

                        if(checkboxFiltro2.isChecked() == true){
                            checkboxFiltro2.setChecked(false);
                        }else{
                            checkboxFiltro2.setChecked(true);
                        }
                        opciones.saveOption(360, String.valueOf(checkboxFiltro2.isChecked()));
                    }
                    break;
                // Same guard for key 359: the tap is refused only when the
                // FiltroCombinacionNotificaciones box is the only checked filter.
                case R.id.linearLayoutPantOpcionesCompNotifMultimediaFiltroCombinacionNotificaciones:

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroPantDesbloqueada);
                    checkboxFiltro2 = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroPantEncendida);
                    checkboxFiltro3 = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroCombinacionNotificaciones);

                    if(checkbox.isChecked() == false && checkboxFiltro2.isChecked() == false && checkboxFiltro3.isChecked()){
                        onMostrarInformacion(getString(R.string.txt_not_multimedia_desc_todos_filtros));
                    } else{

                        if(checkboxFiltro3.isChecked() == true){
                            checkboxFiltro3.setChecked(false);
                        }else{
                            checkboxFiltro3.setChecked(true);
                        }
                        opciones.saveOption(359, String.valueOf(checkboxFiltro3.isChecked()));
                    }
                    break;
                // From here on, each case is a plain toggle that flips one box and saves it under
                // its own key (355, 358, 362, 351, 352, 353, 400), with no cross-checks. These
                // rows are disabled together with the master switch, and a disabled view does not
                // respond to taps.
                case R.id.linearLayoutPantOpcionesCompNotifMultimediaLogFiltradas:

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaLogFiltradas);

                    if(checkbox.isChecked() == true){
                        checkbox.setChecked(false);
                    }else{
                        checkbox.setChecked(true);
                    }

                    opciones.saveOption(355, String.valueOf(checkbox.isChecked()));

                    break;


                case R.id.linearLayoutPantOpcionesCompNotifMultimediaEnviarAutAudiosPeq:

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaEnviarAutAudiosPeq);

                    if(checkbox.isChecked() == true){
                        checkbox.setChecked(false);
                    }else{
                        checkbox.setChecked(true);
                    }

                    opciones.saveOption(358, String.valueOf(checkbox.isChecked()));

                    break;

                case R.id.linearLayoutPantOpcionesCompNotifMultimediaActivarLoop:

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaActivarLoop);

                    if(checkbox.isChecked() == true){
                        checkbox.setChecked(false);
                    }else{
                        checkbox.setChecked(true);
                    }


                    opciones.saveOption(362, String.valueOf(checkbox.isChecked()));


                    break;
                case R.id.linearLayoutPantOpcionesCompNotifMultimediaAudios:

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaAudios);

                    if(checkbox.isChecked() == true){
                        checkbox.setChecked(false);
                    }else{
                        checkbox.setChecked(true);
                    }
                    opciones.saveOption(351, String.valueOf(checkbox.isChecked()));

                    break;
                case R.id.linearLayoutPantOpcionesCompNotifMultimediaImagenes:

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaImagenes);

                    if(checkbox.isChecked() == true){
                        checkbox.setChecked(false);
                    }else{
                        checkbox.setChecked(true);
                    }

                    opciones.saveOption(352, String.valueOf(checkbox.isChecked()));

                    break;
                case R.id.linearLayoutPantOpcionesCompNotifMultimediaVideos:

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaVideos);

                    if(checkbox.isChecked() == true){
                        checkbox.setChecked(false);
                    }else{
                        checkbox.setChecked(true);
                    }


                    opciones.saveOption(353, String.valueOf(checkbox.isChecked()));
                    break;

                // Key 400. onCreate hides this row when the com.whatsapp package is not installed,
                // and a view with GONE visibility cannot be tapped.
                case R.id.linearLayoutPantOpcionesCompNotifMultimediaWhatsapp:

                    checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaWhatsapp);

                    if(checkbox.isChecked() == true){
                        checkbox.setChecked(false);
                    }else{
                        checkbox.setChecked(true);
                    }
                    opciones.saveOption(400, String.valueOf(checkbox.isChecked()));

                    break;
                // Opens WDPOPNF as a new task with the string extra mTipoFiltro set to "1050:"
                // (the number followed by a colon). No option changes here, but the broadcast
                // after the switch still runs.
                case R.id.textViewPantOpcionesCompNotifMultimediaNotFiltradas:

                    Intent intent = new Intent(getApplicationContext(), WDPOPNF.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putString("mTipoFiltro", String.valueOf(1050)+":");
                    intent.putExtras(bundle);

                    startActivity(intent);
                    break;

                // Opens WDPAMI with mOpcionAgregar set to 370, the same key whose value onStart
                // shows as the audio count, and mCantidad set to 5.
                case R.id.textViewPantOpcionesCompNotifMultimediaNoPremiumMasPrueba:
                    intent = new Intent(getApplicationContext(), WDPAMI.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    bundle = new Bundle();
                    bundle.putInt("mOpcionAgregar",370);
                    bundle.putInt("mCantidad" ,5);
                    intent.putExtras(bundle);

                    startActivity(intent);
                    break;

                // Help icon; it plays a fixed video id through onIniciarYoutubeVideo, which falls
                // back to the web page when no app handles the video.
                case R.id.imageViewPantOpcionesCompNotifMultimediaAyuda:
                    onIniciarYoutubeVideo("nWIrnRhbnLk");
                    break;
            }

            opciones.closeDatabase();

            onActualizarOpciones();

        }catch (Exception ex){
            debugLog.logError(ConstNombreFormulario,"onClick", ex);

        }
    }


    /**
     * Builds the screen from stored options in this order: logger, layout, toolbar back handler,
     * permission request, the master and ten dependent checkboxes, the package check, and the
     * version warning. A failure in the outer try is logged and skips the remaining steps, leaving
     * the rest of the screen as inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Created before anything else, because every later catch logs through debugLog.
            debugLog = new DebugLogger(getApplicationContext());
        }catch (Exception ex){

            onMostrarMensaje("Error al crear debug." + ex.getMessage());
        }

        try{
            setContentView(R.layout.pant_opciones_pers_notificaciones_multimedia);
            Toolbar toolbar = findViewById(R.id.toolbarPantOpcionesCompNotifMultimedia);
            // The toolbar's navigation icon just calls finish(); leaving the screen saves nothing,
            // since every change was already saved on its tap.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

                onVerificarPermisos();

            CheckBox checkbox = null;
            LinearLayout LayoutFiltro = null;

            OpcionesStore opciones = new OpcionesStore(getApplicationContext());

            // Key 350 is loaded first because its value, permitirOperaciones, decides whether each
            // following row is enabled. Boolean.parseBoolean is true only for the text "true" in
            // any letter case, so any other stored value loads as unchecked.
            checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaActivar);
            checkbox.setChecked(Boolean.parseBoolean(opciones.getOption(350)));
            boolean permitirOperaciones = checkbox.isChecked();

            checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroPantDesbloqueada);
            LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaFiltroPantDesbloqueada);
            checkbox.setChecked(Boolean.parseBoolean(opciones.getOption(361)));
            checkbox.setEnabled(permitirOperaciones);
            LayoutFiltro.setEnabled(permitirOperaciones);

            checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroPantEncendida);
            LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaFiltroPantEncendida);
            checkbox.setChecked(Boolean.parseBoolean(opciones.getOption(360)));
            checkbox.setEnabled(permitirOperaciones);
            LayoutFiltro.setEnabled(permitirOperaciones);

            checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaFiltroCombinacionNotificaciones);
            LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaFiltroCombinacionNotificaciones);
            checkbox.setChecked(Boolean.parseBoolean(opciones.getOption(359)));
            checkbox.setEnabled(permitirOperaciones);
            LayoutFiltro.setEnabled(permitirOperaciones);

            checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaLogFiltradas);
            LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaLogFiltradas);
            checkbox.setChecked(Boolean.parseBoolean(opciones.getOption(355)));
            checkbox.setEnabled(permitirOperaciones);
            LayoutFiltro.setEnabled(permitirOperaciones);

            checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaEnviarAutAudiosPeq);
            LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaEnviarAutAudiosPeq);
            checkbox.setChecked(Boolean.parseBoolean(opciones.getOption(358)));
            checkbox.setEnabled(permitirOperaciones);
            LayoutFiltro.setEnabled(permitirOperaciones);

            checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaActivarLoop);
            LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaActivarLoop);
            checkbox.setChecked(Boolean.parseBoolean(opciones.getOption(362)));
            checkbox.setEnabled(permitirOperaciones);
            LayoutFiltro.setEnabled(permitirOperaciones);

            checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaAudios);
            LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaAudios);
            checkbox.setChecked(Boolean.parseBoolean(opciones.getOption(351)));
            checkbox.setEnabled(permitirOperaciones);
            LayoutFiltro.setEnabled(permitirOperaciones);

            checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaImagenes);
            LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaImagenes);
            checkbox.setChecked(Boolean.parseBoolean(opciones.getOption(352)));
            checkbox.setEnabled(permitirOperaciones);
            LayoutFiltro.setEnabled(permitirOperaciones);

            checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaVideos);
            LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaVideos);
            checkbox.setChecked(Boolean.parseBoolean(opciones.getOption(353)));
            checkbox.setEnabled(permitirOperaciones);
            LayoutFiltro.setEnabled(permitirOperaciones);

            checkbox = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotifMultimediaWhatsapp);
            LayoutFiltro = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaWhatsapp);
            checkbox.setChecked(Boolean.parseBoolean(opciones.getOption(400)));
            checkbox.setEnabled(permitirOperaciones);
            LayoutFiltro.setEnabled(permitirOperaciones);

            ImageView ImageWhatsapp = (ImageView) findViewById(R.id.imageViewPantOpcionesCompNotifMultimediaWhatsapp);
            TextView texto = null;

            // Only the dimmed state is applied here; when the master switch is on, the icon keeps
            // its current alpha.
            if(!permitirOperaciones) {
                ImageWhatsapp.setAlpha(0.40f);
            }

            // When the com.whatsapp package is installed, the row shows that package's own label
            // and launcher icon; when it is not, the row is hidden.
            try {
                if (onVerificarAplicacionInst("com.whatsapp")) {
                    ApplicationInfo applicacionInfo = null;
                    // getApplicationInfo throws NameNotFoundException rather than returning null
                    // if the package is missing by now. The inner catch logs it and leaves the row
                    // visible.
                    applicacionInfo = getPackageManager().getApplicationInfo("com.whatsapp", 0);
                    if (applicacionInfo != null) {

                        String labelApp = getPackageManager().getApplicationLabel(applicacionInfo).toString();

                        // Default icon from this app's own resources, replaced below by the
                        // package's icon whenever a label was obtained.
                        Drawable icono = getResources().getDrawable(R.mipmap.ic_launcher_round);

                        if (labelApp != null) {

                            icono = getPackageManager().getApplicationIcon(applicacionInfo);
                            texto = (TextView) findViewById(R.id.textViewPantOpcionesCompNotifMultimediaWhatsapp);
                            texto.setText(labelApp);
                        }
                        ImageWhatsapp.setImageDrawable(icono);
                    }else{
                        // LayoutFiltro still holds the com.whatsapp row from its last assignment
                        // above, so this hides that row. Reordering the row blocks would hide a
                        // different row.
                        LayoutFiltro.setVisibility(View.GONE);
                    }

                }else{
                    LayoutFiltro.setVisibility(View.GONE);
                }

            }catch (Exception ex){
                debugLog.logError(ConstNombreFormulario,"onCreate-onVerificarAplicacionInst", ex);

            }

            // Closed before the version check, which reads its own file rather than the store.
            opciones.closeDatabase();

            // Example: a stored 9 satisfies 0 < 9 < 11, so the dialog appears, and the warning
            // strip and text become visible with "9" and "11" as format arguments. A value of 0
            // (unreadable) or 11 or more shows nothing.
            int versCodigoAPK = onLeerVersionApp();

            if(versCodigoAPK > 0 && versCodigoAPK < 11){
                onMostrarInformacion(getString(R.string.txt_dispos_conectado_opcion_no_compatible, String.valueOf(versCodigoAPK),"11"));
                View viewAlerta = findViewById(R.id.viewPantOpcionesCompNotifMultimediaEstadoVersionAPK);
                viewAlerta.setVisibility(View.VISIBLE);

                TextView txtEstadoVersionAPK =  (TextView) findViewById(R.id.textViewPantOpcionesCompNotifMultimediaEstadoVersionAPK);
                txtEstadoVersionAPK.setVisibility(View.VISIBLE);
                txtEstadoVersionAPK.setText(getString(R.string.txt_dispos_conectado_opcion_no_compatible, String.valueOf(versCodigoAPK),"11"));

            }

        }catch (Exception ex){
            debugLog.logError(ConstNombreFormulario,"onCreate", ex);
        }

    }

    /**
     * Handles only request code 2308 from onVerificarPermisos. It checks the permission again
     * instead of reading grantResults. If the permission is still missing, a toast appears and the
     * screen closes. If it is granted, action 301 is broadcast, but only on the first of the two
     * actions onActualizarOpciones uses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2308:{
                try{
                    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

                        onMostrarMensaje(getString(R.string.txt_mensaje_sin_permisos_lectura_escritura));
                        finish();
                    }else {
                        Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
                        intent.putExtra("NOTIFICACIONES_ACCION", 301);
                        sendBroadcast(intent);

                    }

                }catch (Exception ex){
                    debugLog.logError(ConstNombreFormulario,"onRequestPermissionsResult", ex);
                }
            }
        }
    }

    /**
     * Runs on every start, so the panel text is rebuilt from the current stored counts each time
     * the screen comes to the foreground. When key 62 parses as true, this method leaves the
     * panel's visibility unchanged.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try{
            OpcionesStore opciones = new OpcionesStore(getApplicationContext());
            if(!Boolean.parseBoolean(opciones.getOption(62))){
                int valor = 0;
                try{
                    // Each of the three counters falls back to 0 on its own when its stored value
                    // is missing or not an integer. Example: 370 holding "3" and 371 holding null
                    // gives audios 3 and images 0, because Integer.parseInt(null) throws
                    // NumberFormatException.
                    valor = Integer.parseInt(opciones.getOption(370));
                }catch (Exception ex){
                    valor = 0;
                }

                int cantidadVideos = 0;
                try{
                    cantidadVideos = Integer.parseInt(opciones.getOption(372));
                }catch (Exception ex){
                    cantidadVideos = 0;
                }

                int cantidadImagenes = 0;
                try{
                    cantidadImagenes = Integer.parseInt(opciones.getOption(371));
                }catch (Exception ex){
                    cantidadImagenes = 0;
                }

                TextView textViewInfo = (TextView) findViewById(R.id.textViewPantOpcionesCompNotifMultimediaNoPremium);

                // Key 370 feeds the audio line, 371 the image line and 372 the video line; the
                // lines are joined with newlines under the description string.
                textViewInfo.setText(getString(R.string.txt_not_multimedia_desc_no_premium) + "\n" + getString(R.string.txt_not_multimedia_audios) + ": " + String.valueOf(valor)+"\n"+
                        getString(R.string.txt_not_multimedia_imagenes) + ": " + String.valueOf(cantidadImagenes)+"\n"+ getString(R.string.txt_not_multimedia_videos) + ": " + String.valueOf(cantidadVideos));

                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotifMultimediaNoPremium);

                linearLayout.setVisibility(View.VISIBLE);

            }

            opciones.closeDatabase();

        }catch (Exception ex){
            debugLog.logError(ConstNombreFormulario,"onStart", ex);
        }


    }
}
