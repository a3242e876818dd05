/*
 * Builds a settings screen whose controls mirror values kept in OpcionesStore. onCreate loads
 * options 50, 51 and 52 into checkboxes and option 53 into a vibration-time slider, and onResume
 * shows the application whose package name is kept in option 54. Each edit is written straight
 * back with saveOption, the store is closed, and a broadcast asks the listening service to reload
 * its options. The notify checkbox gates the others: while it is off, the screen-on and sound rows
 * and the slider are disabled and the vibration text is dimmed. Each method opens its own
 * OpcionesStore and closes it, and a banner ad is added unless option 62 parses as true.
 */
package com.ralveren.watchdroidphone;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CallOptionsActivity extends AppCompatActivity
{
    private DebugLogger logger;
    /**
     * Shared by onCreate, updateVibrationText and onClick, so it has to be assigned in onCreate
     * before the slider's first label update or any toggle of the notify row.
     */
    private TextView vibrationText;
    /**
     * Tag passed to every logError call from this screen.
     */
    private String screenTag = "PantOpcionesPersLlamadas";
    /**
     * Guards the banner setup so it runs only while false; the ad listener sets it back to false
     * when a load fails.
     */
    private boolean adRequested = false;
    /**
     * Kept so onDestroy can destroy the banner; stays null when no ad was created.
     */
    private AdView bannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The logger is created first because every catch below reports through it; if creating it
        // fails, only a toast reports the problem.
        try {
            logger = new DebugLogger(getApplicationContext());
        } catch (Exception ex) {
            showToast("Error al crear debug." + ex.getMessage());
        }

        try {
            /*Añadimos el layout*/
            setContentView(R.layout.pant_opciones_pers_llamadas);

            /*Configuar appbar*/
            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbarPantOpcionesCompLlamada);;
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            /**
             * Abrimos el gestor de opciones
             */
            OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());

            /*Checboxs*/
            CheckBox chMostrarNotificacion = (CheckBox)findViewById(R.id.checkBoxPantOpcionesCompLlamadaNotificar);
            // Options are stored as strings, so only "true" in any letter case checks the box; any
            // other text gives false.
            chMostrarNotificacion.setChecked(Boolean.parseBoolean(opcionesStore.getOption(50)));
            // The notify state read once here decides the enabled state of the dependent controls
            // below; onClick repeats this gating whenever the state changes.
            boolean mostrarNotificaciones = chMostrarNotificacion.isChecked();

            CheckBox checkBoxPermEncendidaPantalla = (CheckBox)findViewById(R.id.checkBoxPantOpcionesCompLlamadaPermEncendidaPantalla);
            LinearLayout linearLayoutCheckBoxPermEncendidaPantalla = (LinearLayout)findViewById(R.id.linearLayoutPantOpcionesCompLlamadaPermEncendidaPantalla);
            checkBoxPermEncendidaPantalla.setChecked(Boolean.parseBoolean(opcionesStore.getOption(51))); //Permiso de encendido de pantalla
            checkBoxPermEncendidaPantalla.setEnabled(mostrarNotificaciones);
            // Both the row and its checkbox are disabled, since clicks are handled on the row in
            // onClick.
            linearLayoutCheckBoxPermEncendidaPantalla.setEnabled(mostrarNotificaciones);

            /**
             * Notificación sonora
             */
            CheckBox checkBoxNotificacionSonora = (CheckBox)findViewById(R.id.checkBoxPantOpcionesCompLlamadaNotificacionSonora);
            LinearLayout linearLayoutCheckBoxNotificacionSonora = (LinearLayout)findViewById(R.id.linearLayoutPantOpcionesCompLlamadaNotificacionSonora);
            checkBoxNotificacionSonora.setChecked(Boolean.parseBoolean(opcionesStore.getOption(52)));
            checkBoxNotificacionSonora.setEnabled(mostrarNotificaciones);
            linearLayoutCheckBoxNotificacionSonora.setEnabled(mostrarNotificaciones);

            /*Seekbar*/
            SeekBar seekBarTiempoVibr = (SeekBar) findViewById(R.id.seekBarPantOpcionesCompLlamadaTiempoVibrar);;
            vibrationText = (TextView)findViewById(R.id.textViewPantOpcionesCompLlamadaTiempoVibrar);
            if(!mostrarNotificaciones)
            {
                // The label is dimmed by alpha, to match the disabled slider next to it.
                vibrationText.setAlpha(0.4f);
            }
            // Range is 0 to 10000 milliseconds; option 53 has to hold an integer string, or
            // parseInt throws and the rest of this block goes to the catch.
            seekBarTiempoVibr.setMax(10000); /*Los mili segundos*/
            seekBarTiempoVibr.setProgress(Integer.parseInt(opcionesStore.getOption(53)));
            seekBarTiempoVibr.setEnabled(mostrarNotificaciones);
            // Fills the label for the stored value before any listener is attached.
            updateVibrationText(seekBarTiempoVibr.getProgress());

            /*Eventos*/
            seekBarTiempoVibr.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                //Called when the user starts moving the thumb.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                //Called during the user is moving the thumb.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs while dragging and also when onStopTrackingTouch calls setProgress with
                    // a new value, so the label follows the rounded value too.
                    updateVibrationText(seekBar.getProgress());
                }

                //Called when the user has finished moving the thumb.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    /*Esto lo hacemos para asegurarnos del texto*/
                    updateVibrationText(seekBar.getProgress());

                    /**
                     * Redondeamos el progreso a medios segundos.
                     */
                    Double progresoRedondeado = Double.valueOf(Math.round((seekBar.getProgress() / 1000.0) * 2));
                    // Rounds to the nearest half second: 2300 ms gives 2.3 * 2 = 4.6, rounded to
                    // 5, halved to 2.5 seconds, which becomes 2500 ms below.
                    progresoRedondeado /= 2;

                    /*Lo convertimos a mili segundos*/
                    progresoRedondeado = progresoRedondeado * 1000;

                    /**
                     * Grabamos la opción
                     */
                    OpcionesStore opcSt = new OpcionesStore(getApplicationContext());
                    // The rounded value is saved, not the raw progress, so this listener only ever
                    // stores multiples of 500.
                    opcSt.saveOption(53, String.valueOf(progresoRedondeado.intValue()));
                    // A separate store is opened here because the one from onCreate is closed once
                    // onCreate finishes.
                    opcSt.closeDatabase();

                    // Broadcast after saving so the service reads the new value.
                    sendOptionsChanged();

                    /*Asignamos el progreso redondeado*/
                    seekBar.setProgress(progresoRedondeado.intValue());
                }
            });

            /*Cerramos la conexión*/
            opcionesStore.closeDatabase();
        }
        catch(Exception ex)
        {
            // A failure while building the controls is logged and the screen stays as far as it
            // got; the ad block below still runs.
            logger.logError(screenTag, "onCreate", ex);
        }

        /**
         * Anuncios
         */
        try
        {
            FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayoutAdViewPantOpcionesCompLlamada);
            OpcionesStore optSt = new OpcionesStore(getApplicationContext());
            // Ads are shown only when option 62 does not parse as true.
            if(!Boolean.parseBoolean(optSt.getOption(62)))
            {
                try
                {
                    /**
                     * Inicializamos los anuncios de google admob.
                     */
                    if(!adRequested)
                    {
                        adRequested = true;
                        // The container is made visible only when an ad is requested.
                        frameLayout.setVisibility(View.VISIBLE);

                        // Completion of initialization is ignored; the ad load below does not wait
                        // for it.
                        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
                            }
                        });

                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        float density = displayMetrics.density;
                        float adWidth = (float) (displayMetrics.widthPixels);
                        // Adaptive banner sizes take a width in dp, so pixels are divided by
                        // density: 1080 px at density 2.625 gives 411 dp after truncation.
                        final int adWidthInt = (int) (adWidth / density);

                        AdView adView = new AdView(this);
                        // Stored so onDestroy can release it.
                        bannerView = adView;
                        adView.setAdUnitId(getString(R.string.id_admob_banner));
                        frameLayout.addView(adView);

                        AdRequest adRequest = new AdRequest.Builder()
                                .build();

                        // The ads library picks the banner height for this width in the current
                        // orientation.
                        com.google.android.gms.ads.AdSize adSize = com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthInt);

                        // Set the adaptive ad size on the ad view.
                        adView.setAdSize(adSize);

                        adView.loadAd(adRequest);

                        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdClicked() {
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // Code to be executed when an ad request fails.
                                try
                                {
                                    // A failed load clears the flag that was set before the
                                    // request.
                                    adRequested = false;
                                }
                                catch (Exception ex)
                                {

                                }
                            }

                            @Override
                            public void onAdLeftApplication() {
                            }

                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdOpened() {
                            }

                            @Override
                            public void onAdClosed() {
                            }
                        });
                    }
                }
                catch (Exception ex)
                {
                    logger.logError(screenTag, "mAdView", ex);
                }
            }
            // Closed whether or not an ad was requested.
            optSt.closeDatabase();

        }
        catch (Exception ex)
        {
            logger.logError(screenTag, "onCreate Admob", ex);
        }
    }

    /**
     * Asks the listening service to reload options through an implicit broadcast carrying action
     * code 301 in the extra NOTIFICACIONES_ACCION; called after each saved change.
     */
    private void sendOptionsChanged() {
        /*Informamos al servicio para que recoja las opciones*/
        try {
            Intent editIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
            editIntent.putExtra("NOTIFICACIONES_ACCION", 301);
            sendBroadcast(editIntent);
        } catch (Exception ex) {
            logger.logError(screenTag, "onActualizarOpciones", ex);
        }
    }

    /**
     * Turns a slider position into label text, rounding to half seconds the same way the save path
     * does so label and stored value agree. Example: 200 ms gives 0.4, rounded to 0, the
     * no-vibration text; 300 ms gives 0.6, rounded to 1, halved to 0.5, shown as 0.50 with the
     * default locale's decimal separator.
     */
    private void updateVibrationText(int progressoSeekBar) {
        try {

            /*Redondeamos a medios segundos*/
            Double progresoRedondeado = Double.valueOf(Math.round((progressoSeekBar / 1000.0) * 2));
            progresoRedondeado /= 2;

            /*Asignamos el texto*/
            if(progresoRedondeado == 0)
            {
                vibrationText.setText(getString(R.string.txt_pant_opciones_comp_no_vibrar));
            }
            else
            {
                vibrationText.setText(getString(R.string.txt_pant_opciones_comp_vibrar_tiempo, String.format("%.2f", progresoRedondeado)));
            }
        }
        catch(Exception ex)
        {
            logger.logError(screenTag, "onActualizarTextoDesc", ex);
        }
    }

    /**
     * Shows a long toast and swallows any exception, so it can be used on error paths such as a
     * failed logger creation.
     */
    private void showToast(String message) {
        try
        {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } catch (Exception exep)
        {

        }
    }

    /**
     * Tries the YouTube app scheme first; if no activity handles it, startActivity throws and the
     * same id is opened as a web URL instead, with only a second failure logged.
     */
    private void openYoutubeVideo(String id) {
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
            startActivity(appIntent);
        } catch (Exception ex) {
            try {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id));
                startActivity(webIntent);
            } catch (Exception exe) {
                logger.logError(screenTag, "onYoutubeVideo", exe);
            }
        }
    }

    /**
     * Handles clicks by view id. Rows toggle their own checkbox and save the new state under that
     * setting's option number; afterwards the store is closed and sendOptionsChanged runs for
     * every id, including the help and app-selection ones.
     */
    public void onClick(View view) {
        try {
            /**
             * Abrimos el gestor de opciones
             */
            OpcionesStore opcionesStore = new OpcionesStore(this.getApplicationContext());

            switch (view.getId()) {
                // Clicking the row flips the checkbox; the value saved is the state after the
                // flip.
                case R.id.linearLayoutPantOpcionesCompLlamadaNotificar: {
                    CheckBox chMostrarNotificacion = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompLlamadaNotificar);
                    if (chMostrarNotificacion.isChecked()) {
                        chMostrarNotificacion.setChecked(false);
                    } else {
                        chMostrarNotificacion.setChecked(true);
                    }
                    opcionesStore.saveOption(50, String.valueOf(chMostrarNotificacion.isChecked()));

                    // Reapplies the gating from onCreate in both directions, so the dependent
                    // rows, checkboxes, label and slider follow the new state.
                    boolean checked = chMostrarNotificacion.isChecked();
                    LinearLayout linearLayoutCheckBoxPermEncendidaPantalla = (LinearLayout)findViewById(R.id.linearLayoutPantOpcionesCompLlamadaPermEncendidaPantalla);
                    linearLayoutCheckBoxPermEncendidaPantalla.setEnabled(checked);
                    ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompLlamadaPermEncendidaPantalla)).setEnabled(checked);

                    LinearLayout linearLayoutCheckBoxNotificacionSonora = (LinearLayout)findViewById(R.id.linearLayoutPantOpcionesCompLlamadaNotificacionSonora);
                    linearLayoutCheckBoxNotificacionSonora.setEnabled(checked);
                    ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompLlamadaNotificacionSonora)).setEnabled(checked);

                    if(!checked)
                    {
                        vibrationText.setAlpha(0.4f);
                    }
                    else
                    {
                        vibrationText.setAlpha(1f);
                    }

                    SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPantOpcionesCompLlamadaTiempoVibrar);
                    seekBar.setEnabled(chMostrarNotificacion.isChecked());

                    /*Informamos al servicio de la recepción de notificaciones para que recoja las opciones*/
                    Intent editIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
                    editIntent.putExtra("NOTIFICACIONES_ACCION", 301);
                    // This case sends an extra broadcast with a different action, before the
                    // general one sent after the switch.
                    sendBroadcast(editIntent);

                    break;
                }
                case R.id.textViewPantOpcionesCompLlamadaAppDefectoSeleccionar:
                {
                    /*Creamos la nueva ventana para mostrar otra ventana*/
                    Intent i = new Intent(this.getApplicationContext(), WDPOAL.class);
                    // Opens WDPOAL in a new task; onResume refreshes the selected-app label each
                    // time this screen returns to the front.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    break;
                }
                case R.id.linearLayoutPantOpcionesCompLlamadaPermEncendidaPantalla:
                {
                    CheckBox chMostrarNotificacion = (CheckBox)findViewById(R.id.checkBoxPantOpcionesCompLlamadaPermEncendidaPantalla);
                    if(chMostrarNotificacion.isChecked()) {
                        chMostrarNotificacion.setChecked(false);
                    }
                    else {
                        chMostrarNotificacion.setChecked(true);
                    }
                    // The screen-on row saves its new state as option 51.
                    opcionesStore.saveOption(51, String.valueOf(chMostrarNotificacion.isChecked()));
                    break;
                }
                case R.id.imageViewPantOpcionesCompNotificacionNotifLlamadaAyuda:
                {
                    openYoutubeVideo("P8FherdV0rU");
                    break;
                }
                case R.id.linearLayoutPantOpcionesCompLlamadaNotificacionSonora:
                {
                    CheckBox chNotificacionSonora = (CheckBox)findViewById(R.id.checkBoxPantOpcionesCompLlamadaNotificacionSonora);
                    if(chNotificacionSonora.isChecked()) {
                        chNotificacionSonora.setChecked(false);
                    }
                    else {
                        chNotificacionSonora.setChecked(true);
                    }
                    // The sound row saves its new state as option 52.
                    opcionesStore.saveOption(52, String.valueOf(chNotificacionSonora.isChecked()));
                    break;
                }
            }

            // Closed only after the switch, so every case writes through the same store.
            opcionesStore.closeDatabase();

            sendOptionsChanged();
        }
        catch(Exception ex)
        {
            logger.logError(screenTag, "onClick", ex);
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and each time the screen returns, so the label and icon reflect the
        // current option 54, which is used as a package name.
        super.onResume();

        OpcionesStore opcionesStore = null;
        try {
            /*Llamamos al gestor de opciones*/
            opcionesStore = new OpcionesStore(this.getApplicationContext());

            // trim makes a value of only spaces count as no selection, which shows the placeholder
            // text and default icon.
            if (!opcionesStore.getOption(54).trim().equals("")) {
                ApplicationInfo info;
                String nombreapp = null;
                // If no installed package has this name, getApplicationInfo throws
                // NameNotFoundException, which is logged and leaves the previous label and icon in
                // place.
                info = this.getPackageManager().getApplicationInfo(opcionesStore.getOption(54), 0);
                nombreapp = this.getPackageManager().getApplicationLabel(info).toString();
                // Default icon, replaced by the app's own icon once its label is found.
                Drawable drawableIcon = this.getResources().getDrawable(R.mipmap.icono_aplicacion_llamada);

                if (nombreapp != null) {
                    drawableIcon = this.getPackageManager().getApplicationIcon(info);
                    TextView textViewAppSeleccionada = (TextView) this.findViewById(R.id.textViewPantOpcionesCompLlamadaAppDefecto);
                    textViewAppSeleccionada.setText(nombreapp);

                }

                /*Cargamos el icono*/
                ImageView imageViewPantOpcionesSmsAppActualIcon = (ImageView) this.findViewById(R.id.imageViewPantOpcionesCompLlamadaAppDefecto);
                imageViewPantOpcionesSmsAppActualIcon.setImageDrawable(drawableIcon);

            } else {
                TextView textViewAppSeleccionada = (TextView) this.findViewById(R.id.textViewPantOpcionesCompLlamadaAppDefecto);
                textViewAppSeleccionada.setText(getString(R.string.txt_sin_aplicacion_seleccionada));

                /*Cargamos el icono*/
                ImageView imageViewPantOpcionesSmsAppActualIcon = (ImageView) this.findViewById(R.id.imageViewPantOpcionesCompLlamadaAppDefecto);
                imageViewPantOpcionesSmsAppActualIcon.setImageDrawable(this.getResources().getDrawable(R.mipmap.icono_aplicacion_llamada));
            }
        }
        catch(Exception ex)
        {
            logger.logError(screenTag, "onResume", ex);
        }
        finally
        {
            // Runs even when the lookup fails, so the store is closed on both paths; close errors
            // are logged separately.
            try {
                if (opcionesStore != null) {
                    opcionesStore.closeDatabase();
                }
            } catch (Exception ex) {
                logger.logError(screenTag, "onResume", ex);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed before super to release the ad view's resources, and the field
        // is cleared afterwards.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
    }
}
