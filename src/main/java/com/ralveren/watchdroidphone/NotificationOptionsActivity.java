/*
 * A settings screen that shows the stored notification options and writes each change back to
 * OpcionesStore as soon as the user makes it. onStart calls loadOptions, which fills every
 * checkbox, label and slider from the store and attaches the three slider listeners. onClick
 * handles row taps: it flips a checkbox, saves the new state and sends one or two broadcasts
 * carrying extra code 301. Three toggles depend on premiumPurchased, which is set only by the
 * billing callback started in onCreate. onCreate also adds a banner ad when option 62 is false,
 * and onDestroy releases the banner and the billing connection; each handler opens its own
 * OpcionesStore and calls closeDatabase after its reads and writes.
 */
package com.ralveren.watchdroidphone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class NotificationOptionsActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Built in onCreate; every catch block in this class passes its exception here together with
     * screenTag and a label for the failing step.
     */
    private DebugLogger logger;
    /**
     * Built in onCreate next to the logger and used for the YouTube help links and for the toast
     * shown by the screen-off option.
     */
    private AppHelper helper;
    /**
     * Id of the last test notification posted from onClick; it wraps from 100 back to 1, so test
     * ids stay in 1..100 and the 101st test replaces the first.
     */
    private int notificationCounter = 0;
    /**
     * Passed as the first argument to every logError call, so all entries from this screen share
     * one tag.
     */
    private String screenTag = "PantOpcionesPersNotificaciones";
    /**
     * Offset between the show-time slider and the stored value: slider progress 0 means a stored
     * value of 5000 ms, and progress p is saved as p + 5000.
     */
    private int minShowTimeMs = 5000;
    /**
     * Serves both as the show-time slider's maximum and as the sentinel that updateShowTimeText
     * checks, so dragging fully right shows the no-close text; that position is saved as 55000 +
     * 5000 = 60000.
     */
    private int maxShowTimeMs = 55000;
    /**
     * The icon quality slider runs from 0 to 100 - 25 = 75, and its progress plus 25 is shown and
     * stored, so the stored range is 25..100.
     */
    private int iconQualityOffset = 25;
    /**
     * Filled from option 62 each time loadOptions runs; the billing callback compares it with
     * premiumPurchased to decide whether to reset the premium options.
     */
    private boolean premiumStored = false;
    /**
     * Starts false and becomes true only in the billing callback; until that callback finds a
     * matching purchase, tapping a premium toggle opens WDPPr instead of checking the box.
     */
    private boolean premiumPurchased = false;
    /**
     * Stops onCreate from adding a second banner; the ad listener clears it again when a load
     * fails.
     */
    private boolean adLoaded = false;
    /**
     * Kept only so onDestroy can call destroy on the banner and drop the reference.
     */
    private AdView bannerView;
    /**
     * Built and connected in onCreate, used by the setup callback to query purchases, and closed
     * in onDestroy.
     */
    private BillingClient billingClient;

    // Sends a broadcast to the notification listener with the action code 301.
    private void sendOptionsBroadcast() {
        // Any exception from building or sending the intent is logged and swallowed, so a failed
        // broadcast does not undo or interrupt the save that came before it.
        try {
            Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
            intent.putExtra("NOTIFICACIONES_ACCION", 301);
            sendBroadcast(intent);
        } catch (Exception e) {
            logger.logError(screenTag, "onActualizarOpciones", e);
        }
    }

    // Updates the icon quality description text based on the SeekBar progress.
    private void updateIconQualityText(int progress) {
        // The slider's maximum is 75, so the offset lifts the shown value into 25..100: progress
        // 55 is shown as 80, and the percent sign is appended after the formatted string.
        try {
            TextView textView = (TextView) findViewById(R.id.textViewPantOpcionesCompNotificacionCalidadIcono);
            textView.setText(getString(R.string.txt_desc_calidad_icono, String.valueOf(progress + iconQualityOffset)) + "%");
        } catch (Exception e) {
            logger.logError(screenTag, "onActualizarTextoDescCalidadIcono", e);
        }
    }

    // Updates the show time text based on the SeekBar progress.
    private void updateShowTimeText(int progress) {
        try {
            TextView textView = (TextView) findViewById(R.id.textViewPantOpcionesCompNotificacionTiempoMostrar);
            // Progress equal to the slider maximum selects the no-close text and returns before
            // any number is formatted.
            if (progress == maxShowTimeMs) {
                textView.setText(getString(R.string.txt_pant_opciones_comp_not_no_cerrar));
                return;
            }
            try {
                // Adds the 5000 ms offset back, converts to seconds and rounds to the nearest half
                // second by doubling, rounding and halving: progress 1234 gives 6.234 s, then
                // 12.468, then 12, and the label shows 6.00.
                long rounded = Math.round((((double) (progress + minShowTimeMs)) / 1000.0d) * 2.0d);
                try {
                    // String.format without a locale argument uses the device default, so the
                    // decimal separator follows the user's language.
                    textView.setText(getString(R.string.txt_pant_opciones_comp_mostrar_tiempo, String.format("%.2f", Double.valueOf(((double) rounded) / 2.0d))));
                } catch (Exception e) {
                    logger.logError(screenTag, "onActualizarTextoDescTiempoMostrar", e);
                }
            } catch (Exception e) {
                logger.logError(screenTag, "onActualizarTextoDescTiempoMostrar", e);
            }
        } catch (Exception e) {
            logger.logError(screenTag, "onActualizarTextoDescTiempoMostrar", e);
        }
    }

    // Updates the vibration time text based on the SeekBar progress.
    private void updateVibrateTimeText(int progress) {
        try {
            TextView textView = (TextView) findViewById(R.id.textViewPantOpcionesCompNotificacionTiempoVibrar);
            try {
                // Integer division drops everything below 100 ms before the conversion: progress
                // 1234 becomes 1200, then 1.2 s, and the label shows 1.20; any progress under 100
                // gives 0.
                double time = ((double) ((progress / 100) * 100)) / 1000.0d;
                // An exact zero picks the no-vibrate text instead of a formatted 0.00.
                if (time == 0.0d) {
                    textView.setText(getString(R.string.txt_pant_opciones_comp_no_vibrar));
                    return;
                }
                try {
                    textView.setText(getString(R.string.txt_pant_opciones_comp_vibrar_tiempo, String.format("%.2f", Double.valueOf(time))));
                } catch (Exception e) {
                    logger.logError(screenTag, "onActualizarTextoDescTiempoVibrar", e);
                }
            } catch (Exception e) {
                logger.logError(screenTag, "onActualizarTextoDescTiempoVibrar", e);
            }
        } catch (Exception e) {
            logger.logError(screenTag, "onActualizarTextoDescTiempoVibrar", e);
        }
    }

    // Loads the stored option values and populates the UI.
    private void loadOptions() {
        try {
            // One store serves every read in this method and is closed after the premium panel is
            // handled.
            OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
            // Cached here for the billing callback in onCreate, which reads whatever value this
            // field holds when the callback runs.
            premiumStored = Boolean.parseBoolean(opcionesStore.getOption(62));
            ((TextView) findViewById(R.id.textViewPantOpcionesGuardarNotificacionesReloj)).setText(getString(R.string.txt_pant_opciones_guardar_notificaciones_reloj, opcionesStore.getOption(12)));
            ((TextView) findViewById(R.id.textViewPantOpcionesGuardarNotificaciones)).setText(getString(R.string.txt_pant_opciones_guardar_notificaciones, opcionesStore.getOption(13)));
            ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionEncPantalla)).setChecked(Boolean.parseBoolean(opcionesStore.getOption(40)));
            ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionSincronizar)).setChecked(Boolean.parseBoolean(opcionesStore.getOption(46)));
            ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionSoloEnPantallaApagada)).setChecked(Boolean.parseBoolean(opcionesStore.getOption(47)));
            ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionSoloEnPantallaBloqueada)).setChecked(Boolean.parseBoolean(opcionesStore.getOption(85)));
            ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionActivarLog)).setChecked(Boolean.parseBoolean(opcionesStore.getOption(86)));
            ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionFondoNegro)).setChecked(Boolean.parseBoolean(opcionesStore.getOption(41)));
            ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionRespuestaTecladoWD)).setChecked(Boolean.parseBoolean(opcionesStore.getOption(43)));
            ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionNotifSonora)).setChecked(Boolean.parseBoolean(opcionesStore.getOption(42)));
            ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionModoSilencioVibrar)).setChecked(Boolean.parseBoolean(opcionesStore.getOption(49)));
            ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionNuevoEstilo)).setChecked(Boolean.parseBoolean(opcionesStore.getOption(63)));
            ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionGenerarNotificacionSmatwatch)).setChecked(Boolean.parseBoolean(opcionesStore.getOption(64)));
            ((CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionSoloGenerarNotificacionSmatwatch)).setChecked(Boolean.parseBoolean(opcionesStore.getOption(66)));
            // Vibration slider: its maximum is 5000 and its progress is the stored option 45 taken
            // as milliseconds. A value that Integer.parseInt cannot read jumps to the outer catch
            // and leaves every control below it unfilled.
            final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPantOpcionesCompNotificacionTiempoVibrar);
            seekBar.setMax(5000);
            seekBar.setProgress(Integer.parseInt(opcionesStore.getOption(45)));
            // The listener is attached only after setProgress, so the label has to be set by hand
            // here; the initial setProgress has no listener to update it.
            updateVibrateTimeText(seekBar.getProgress());
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only refreshes the label while the thumb moves; nothing is saved until the
                    // user releases it.
                    updateVibrateTimeText(seekBar.getProgress());
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Saving happens once, on release, so a drag costs one store write and one
                // broadcast instead of one per progress step.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    updateVibrateTimeText(seekBar.getProgress());
                    // Snaps down to a multiple of 100 ms with the same truncation the label uses,
                    // so the stored value matches the text: 2370 is saved as 2300.
                    Double time = ((double) ((seekBar.getProgress() / 100) * 100));
                    OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                    opcionesStore.saveOption(45, String.valueOf(time.intValue()));
                    opcionesStore.closeDatabase();
                    sendOptionsBroadcast();
                    // Moves the thumb onto the saved value, which fires onProgressChanged and
                    // redraws the label from the snapped progress.
                    seekBar.setProgress(time.intValue());
                }
            });
            // Show-time slider: its progress is the stored option 48 minus the 5000 ms offset, so
            // a stored 10000 puts the thumb at 5000 of 55000.
            final SeekBar seekBar2 = (SeekBar) findViewById(R.id.seekBarPantOpcionesCompNotificacionTiempoMostrar);
            seekBar2.setMax(this.maxShowTimeMs);
            seekBar2.setProgress(Integer.parseInt(opcionesStore.getOption(48)) - this.minShowTimeMs);
            updateShowTimeText(seekBar2.getProgress());
            seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateShowTimeText(seekBar.getProgress());
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Unlike the vibration slider, this one saves a value rounded to the nearest half
                // second, not truncated, which matches the rounding in updateShowTimeText.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Double sBSeconds;
                    try {
                        updateShowTimeText(seekBar.getProgress());
                    } catch (Exception e) {
                        logger.logError(screenTag, "onStopTrackingTouch", e);
                        return;
                    }
                    // Rounds the released progress to the nearest half second in milliseconds:
                    // 7260 gives 7.26 s, then 14.52, which rounds to 15, then 7.5 s, or 7500 ms.
                    double doubleValue = ((double) seekBar.getProgress()) / 1000.0d;
                    try {
                        long round = Math.round(Double.valueOf(doubleValue).doubleValue() * 2.0d);
                        try {
                            sBSeconds = ((double) round) / 2.0d * 1000.0d;
                            try {
                                OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                                // The offset is added back before saving, so the 7500 ms example
                                // is stored as 12500 and reloads later as progress 7500.
                                opcionesStore.saveOption(48, String.valueOf(sBSeconds.intValue() + minShowTimeMs));
                                opcionesStore.closeDatabase();
                                sendOptionsBroadcast();
                                // Snaps the thumb to the half-second value that was just saved;
                                // the label updates again through onProgressChanged.
                                seekBar.setProgress(sBSeconds.intValue());
                            } catch (Exception e) {
                                logger.logError(screenTag, "onStopTrackingTouch", e);
                            }
                        } catch (Exception e) {
                            logger.logError(screenTag, "onStopTrackingTouch", e);
                        }
                    } catch (Exception e) {
                        logger.logError(screenTag, "onStopTrackingTouch", e);
                    }
                }
            });
            // Icon quality slider: its maximum is 75 and its progress is the stored option 68
            // minus 25, so a stored 80 starts the thumb at 55.
            final SeekBar seekBar3 = (SeekBar) findViewById(R.id.seekBarPantOpcionesCompNotificacionCalidadIcono);
            seekBar3.setMax(100 - this.iconQualityOffset);
            seekBar3.setProgress(Integer.parseInt(opcionesStore.getOption(68)) - this.iconQualityOffset);
            updateIconQualityText(seekBar3.getProgress());
            seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateIconQualityText(seekBar.getProgress());
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        updateIconQualityText(seekBar.getProgress());
                        OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                        // The saved value is progress plus 25, the reverse of the mapping used
                        // when loading.
                        opcionesStore.saveOption(68, String.valueOf(seekBar.getProgress() + iconQualityOffset));
                        opcionesStore.closeDatabase();
                        sendOptionsBroadcast();
                        // After the shared options broadcast, a second intent goes to a separate
                        // action with the same code 301; the screen-off, lock-screen and log
                        // toggles in onClick send the same pair.
                        Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
                        intent.putExtra("NOTIFICACIONES_ACCION", 301);
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        logger.logError(screenTag, "onStopTrackingTouch Icono", e);
                    }
                }
            });
            try {
                // Reads option 62 from the open store again instead of using premiumStored; both
                // hold the same value at this point.
                if (!Boolean.parseBoolean(opcionesStore.getOption(62))) {
                    int cantidadPremium = 0;
                    try {
                        // A missing or non-numeric option 65 leaves the count at 0 rather than
                        // aborting the panel; the same number is shown on both of the panel's
                        // feature lines.
                        cantidadPremium = Integer.parseInt(opcionesStore.getOption(65));
                    } catch (Exception ignored) {
                    }
                    ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesCompNotificacionNoPremium)).setVisibility(0);
                    ((TextView) findViewById(R.id.textViewPantOpcionesCompNotificacionNoPremium)).setText(getString(R.string.txt_not_multimedia_desc_no_premium) + "\n" + getString(R.string.txt_pant_opciones_comp_nuevo_estilo_notificacion) + ": " + String.valueOf(cantidadPremium) + "\n" + getString(R.string.txt_pant_opciones_comp_generar_notif_smartwatch) + ": " + String.valueOf(cantidadPremium));
                }
            } catch (Exception e) {
                logger.logError(screenTag, "onCargarOpcionesInicialmente-mCanNotTest", e);
            }
            // Reached only when nothing above threw, since any exception skips straight to the
            // outer catch.
            opcionesStore.closeDatabase();
        } catch (Exception e) {
            logger.logError(screenTag, "onCargarOpcionesInicialmente", e);
        }
    }

    // Dispatches click events to navigate or send an action code broadcast for the appropriate option.
    public void onClick(View view) {
        // Read once per tap, then used for the screen-off version gate and for the channel check
        // when posting a test notification.
        int sDKAndroid = Build.VERSION.SDK_INT;
        // Cases that set this flag get a single sendOptionsBroadcast after the switch; the other
        // toggle cases broadcast on their own, and the navigation cases send nothing.
        boolean doBradcast = false;
        try {
            int id = view.getId();
            // An id that matches no case here falls through the default branch into a second
            // switch and then a third, and an id none of them match does nothing.
            switch (id) {
                // The three help icons open a YouTube video chosen by the id string passed to
                // helper.openYoutubeVideo.
                case R.id.imageViewPantOpcionesCompNotificacionGenerarNotificacionSmatwatchAyuda:
                    helper.openYoutubeVideo("ofZspo0j7zY");
                    break;
                case R.id.imageViewPantOpcionesCompNotificacionNuevoEstiloAyuda:
                    helper.openYoutubeVideo("QmCiAs4cAZI");
                    break;
                case R.id.imageViewPantOpcionesCompNotificacionSoloGenerarNotificacionSmatwatchAyuda:
                    helper.openYoutubeVideo("jjInVjptQi4");
                    break;
                // Each row handles taps for its whole layout and treats the checkbox as the
                // current value: the box is flipped first and its new state is what gets saved.
                case R.id.linearLayoutPantOpcionesCompNotificacionActivarLog:
                    OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPantOpcionesCompNotificacionActivarLog = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionActivarLog);
                    boolean activarLogChecked = true;
                    if (checkBoxPantOpcionesCompNotificacionActivarLog.isChecked()) {
                        activarLogChecked = false;
                    }
                    checkBoxPantOpcionesCompNotificacionActivarLog.setChecked(activarLogChecked);
                    opcionesStore.saveOption(86, String.valueOf(checkBoxPantOpcionesCompNotificacionActivarLog.isChecked()));
                    opcionesStore.closeDatabase();
                    sendOptionsBroadcast();
                    // Besides the shared options broadcast, this toggle sends the second action as
                    // well, and both intents carry 301.
                    Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
                    intent.putExtra("NOTIFICACIONES_ACCION", 301);
                    sendBroadcast(intent);
                    break;
                case R.id.linearLayoutPantOpcionesCompNotificacionEncPantalla:
                    OpcionesStore opcionesStore2 = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPantOpcionesCompNotificacionEncPantalla = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionEncPantalla);
                    // Same flip, save and flag pattern as the log row, but the broadcast is
                    // deferred to the single send after the switch.
                    boolean encPantallaChecked = true;
                    if (checkBoxPantOpcionesCompNotificacionEncPantalla.isChecked()) {
                        encPantallaChecked = false;
                    }
                    checkBoxPantOpcionesCompNotificacionEncPantalla.setChecked(encPantallaChecked);
                    opcionesStore2.saveOption(40, String.valueOf(checkBoxPantOpcionesCompNotificacionEncPantalla.isChecked()));
                    opcionesStore2.closeDatabase();
                    doBradcast = true;
                    break;
                case R.id.linearLayoutPantOpcionesCompNotificacionFondoNegro:
                    OpcionesStore opcionesStore3 = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPantOpcionesCompNotificacionFondoNegro = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionFondoNegro);
                    boolean fondoNegroChecked = true;
                    if (checkBoxPantOpcionesCompNotificacionFondoNegro.isChecked()) {
                        fondoNegroChecked = false;
                    }
                    checkBoxPantOpcionesCompNotificacionFondoNegro.setChecked(fondoNegroChecked);
                    opcionesStore3.saveOption(41, String.valueOf(checkBoxPantOpcionesCompNotificacionFondoNegro.isChecked()));
                    opcionesStore3.closeDatabase();
                    doBradcast = true;
                    break;
                // Premium toggle: turning it on while premiumPurchased is false opens WDPPr with
                // parametro_1 false and leaves the box unchecked; with a purchase it checks the
                // box; turning it off is always allowed.
                case R.id.linearLayoutPantOpcionesCompNotificacionGenerarNotificacionSmatwatch:
                    OpcionesStore opcionesStore4 = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPantOpcionesCompNotificacionGenerarNotificacionSmatwatch = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionGenerarNotificacionSmatwatch);
                    if (!checkBoxPantOpcionesCompNotificacionGenerarNotificacionSmatwatch.isChecked()) {
                        if (!premiumPurchased) {
                            Intent intent2 = new Intent(getApplicationContext(), WDPPr.class);
                            intent2.setFlags(268435456);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("parametro_1", false);
                            intent2.putExtras(bundle);
                            startActivity(intent2);
                        } else {
                            checkBoxPantOpcionesCompNotificacionGenerarNotificacionSmatwatch.setChecked(true);
                        }
                    } else {
                        checkBoxPantOpcionesCompNotificacionGenerarNotificacionSmatwatch.setChecked(false);
                    }
                    // The save runs on every branch, so the not-purchased path writes false again
                    // and the stored value cannot become true without a purchase.
                    opcionesStore4.saveOption(64, String.valueOf(checkBoxPantOpcionesCompNotificacionGenerarNotificacionSmatwatch.isChecked()));
                    opcionesStore4.closeDatabase();
                    doBradcast = true;
                    break;
                case R.id.linearLayoutPantOpcionesCompNotificacionModoSilencioVibrar:
                    OpcionesStore opcionesStore5 = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPantOpcionesCompNotificacionModoSilencioVibrar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionModoSilencioVibrar);
                    boolean modoSilencioChecked = true;
                    if (checkBoxPantOpcionesCompNotificacionModoSilencioVibrar.isChecked()) {
                        modoSilencioChecked = false;
                    }
                    checkBoxPantOpcionesCompNotificacionModoSilencioVibrar.setChecked(modoSilencioChecked);
                    opcionesStore5.saveOption(49, String.valueOf(checkBoxPantOpcionesCompNotificacionModoSilencioVibrar.isChecked()));
                    opcionesStore5.closeDatabase();
                    doBradcast = true;
                    break;
                case R.id.linearLayoutPantOpcionesCompNotificacionNotifSonora:
                    OpcionesStore opcionesStore6 = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPantOpcionesCompNotificacionNotifSonora = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionNotifSonora);
                    boolean notifSonoraChecked = true;
                    if (checkBoxPantOpcionesCompNotificacionNotifSonora.isChecked()) {
                        notifSonoraChecked = false;
                    }
                    checkBoxPantOpcionesCompNotificacionNotifSonora.setChecked(notifSonoraChecked);
                    opcionesStore6.saveOption(42, String.valueOf(checkBoxPantOpcionesCompNotificacionNotifSonora.isChecked()));
                    opcionesStore6.closeDatabase();
                    doBradcast = true;
                    break;
                // Follows the same purchase rule as the smartwatch toggle and saves option 63,
                // which the billing callback also clears when premiumStored is true and no
                // purchase is found.
                case R.id.linearLayoutPantOpcionesCompNotificacionNuevoEstilo:
                    OpcionesStore opcionesStore7 = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPantOpcionesCompNotificacionNuevoEstilo = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionNuevoEstilo);
                    if (!checkBoxPantOpcionesCompNotificacionNuevoEstilo.isChecked()) {
                        if (!premiumPurchased) {
                            Intent intent3 = new Intent(getApplicationContext(), WDPPr.class);
                            intent3.setFlags(268435456);
                            Bundle bundle2 = new Bundle();
                            bundle2.putBoolean("parametro_1", false);
                            intent3.putExtras(bundle2);
                            startActivity(intent3);
                        } else {
                            checkBoxPantOpcionesCompNotificacionNuevoEstilo.setChecked(true);
                        }
                    } else {
                        checkBoxPantOpcionesCompNotificacionNuevoEstilo.setChecked(false);
                    }
                    opcionesStore7.saveOption(63, String.valueOf(checkBoxPantOpcionesCompNotificacionNuevoEstilo.isChecked()));
                    opcionesStore7.closeDatabase();
                    doBradcast = true;
                    break;
                case R.id.linearLayoutPantOpcionesCompNotificacionRespuestaTecladoWD:
                    OpcionesStore opcionesStore8 = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPantOpcionesCompNotificacionRespuestaTecladoWD = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionRespuestaTecladoWD);
                    boolean respuestaTecladoChecked = true;
                    if (checkBoxPantOpcionesCompNotificacionRespuestaTecladoWD.isChecked()) {
                        respuestaTecladoChecked = false;
                    }
                    checkBoxPantOpcionesCompNotificacionRespuestaTecladoWD.setChecked(respuestaTecladoChecked);
                    opcionesStore8.saveOption(43, String.valueOf(checkBoxPantOpcionesCompNotificacionRespuestaTecladoWD.isChecked()));
                    opcionesStore8.closeDatabase();
                    doBradcast = true;
                    break;
                case R.id.linearLayoutPantOpcionesCompNotificacionSincronizar:
                    OpcionesStore opcionesStore9 = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPantOpcionesCompNotificacionSincronizar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionSincronizar);
                    boolean sincronizarChecked = true;
                    if (checkBoxPantOpcionesCompNotificacionSincronizar.isChecked()) {
                        sincronizarChecked = false;
                    }
                    checkBoxPantOpcionesCompNotificacionSincronizar.setChecked(sincronizarChecked);
                    opcionesStore9.saveOption(46, String.valueOf(checkBoxPantOpcionesCompNotificacionSincronizar.isChecked()));
                    opcionesStore9.closeDatabase();
                    doBradcast = true;
                    break;
                case R.id.linearLayoutPantOpcionesCompNotificacionSoloEnPantallaApagada:
                    OpcionesStore opcionesStore10 = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPantOpcionesCompNotificacionSoloEnPantallaApagada = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionSoloEnPantallaApagada);
                    // On SDK 20 and above the box flips normally; below that it is forced off and
                    // a toast names the device's SDK level and the required level 20.
                    if (sDKAndroid >= 20) {
                        boolean pantallaApagadaChecked = true;
                        if (checkBoxPantOpcionesCompNotificacionSoloEnPantallaApagada.isChecked()) {
                            pantallaApagadaChecked = false;
                        }
                        checkBoxPantOpcionesCompNotificacionSoloEnPantallaApagada.setChecked(pantallaApagadaChecked);
                    } else {
                        checkBoxPantOpcionesCompNotificacionSoloEnPantallaApagada.setChecked(false);
                        helper.showToast(getString(R.string.txt_pant_opciones_error_version_android_habilitar_opcion, new Object[]{String.valueOf(sDKAndroid), "20"}));
                    }
                    // The save also runs on the forced-off path, so a true value cannot remain
                    // stored on a device below SDK 20.
                    opcionesStore10.saveOption(47, String.valueOf(checkBoxPantOpcionesCompNotificacionSoloEnPantallaApagada.isChecked()));
                    opcionesStore10.closeDatabase();
                    sendOptionsBroadcast();
                    Intent intent4 = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
                    intent4.putExtra("NOTIFICACIONES_ACCION", 301);
                    sendBroadcast(intent4);
                    break;
                case R.id.linearLayoutPantOpcionesCompNotificacionSoloEnPantallaBloqueada:
                    OpcionesStore opcionesStore11 = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPantOpcionesCompNotificacionSoloEnPantallaBloqueada = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionSoloEnPantallaBloqueada);
                    boolean pantallaBloqueadaChecked = true;
                    if (checkBoxPantOpcionesCompNotificacionSoloEnPantallaBloqueada.isChecked()) {
                        pantallaBloqueadaChecked = false;
                    }
                    checkBoxPantOpcionesCompNotificacionSoloEnPantallaBloqueada.setChecked(pantallaBloqueadaChecked);
                    opcionesStore11.saveOption(85, String.valueOf(checkBoxPantOpcionesCompNotificacionSoloEnPantallaBloqueada.isChecked()));
                    opcionesStore11.closeDatabase();
                    sendOptionsBroadcast();
                    Intent intent5 = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
                    intent5.putExtra("NOTIFICACIONES_ACCION", 301);
                    sendBroadcast(intent5);
                    break;
                // Uses the same purchase rule as the other two premium toggles, but on the
                // purchased path it also shows an explanation dialog after checking the box.
                case R.id.linearLayoutPantOpcionesCompNotificacionSoloGenerarNotificacionSmatwatch:
                    OpcionesStore opcionesStore12 = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPantOpcionesCompNotificacionSoloGenerarNotificacionSmatwatch = (CheckBox) findViewById(R.id.checkBoxPantOpcionesCompNotificacionSoloGenerarNotificacionSmatwatch);
                    if (!checkBoxPantOpcionesCompNotificacionSoloGenerarNotificacionSmatwatch.isChecked()) {
                        if (!premiumPurchased) {
                            Intent intent6 = new Intent(getApplicationContext(), WDPPr.class);
                            intent6.setFlags(268435456);
                            Bundle bundle3 = new Bundle();
                            bundle3.putBoolean("parametro_1", false);
                            intent6.putExtras(bundle3);
                            startActivity(intent6);
                        } else {
                            checkBoxPantOpcionesCompNotificacionSoloGenerarNotificacionSmatwatch.setChecked(true);
                            // The dialog cannot be dismissed by back or an outside tap, and its OK
                            // button only closes it; option 66 is saved right away without waiting
                            // for the button.
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                            dialogBuilder.setMessage(getString(R.string.txt_pant_opciones_comp_solo_generar_notif_smartwatch_explicacion));
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
                            dialogBuilder.show();
                        }
                    } else {
                        checkBoxPantOpcionesCompNotificacionSoloGenerarNotificacionSmatwatch.setChecked(false);
                    }
                    opcionesStore12.saveOption(66, String.valueOf(checkBoxPantOpcionesCompNotificacionSoloGenerarNotificacionSmatwatch.isChecked()));
                    opcionesStore12.closeDatabase();
                    doBradcast = true;
                    break;
                default:
                    switch (id) {
                        // Opens WDPOP with the colon-separated choices, the current value of
                        // option 13, the option id to update and a title; the store stays open
                        // only long enough to read the current value.
                        case R.id.linearLayoutPantOpcionesGuardarNotificaciones:
                            OpcionesStore opcionesStore13 = new OpcionesStore(getApplicationContext());
                            Intent guardarIntent = new Intent(getApplicationContext(), WDPOP.class);
                            guardarIntent.setFlags(268435456);
                            Bundle guardarBundle = new Bundle();
                            guardarBundle.putString("mOpcionesMostrar", "0:5:10:15:20");
                            guardarBundle.putString("mOpcionGuardada", opcionesStore13.getOption(13));
                            guardarBundle.putInt("mOpcionActualizar", 13);
                            guardarBundle.putString("mTitulo", getString(R.string.txt_pant_opciones_guardar_notificaciones_exp));
                            guardarIntent.putExtras(guardarBundle);
                            startActivity(guardarIntent);
                            opcionesStore13.closeDatabase();
                            break;
                        // Same hand-off to WDPOP as the row above, but for option 12 with a
                        // different set of choices; loadOptions in onStart redraws both labels
                        // when the user comes back.
                        case R.id.linearLayoutPantOpcionesGuardarNotificacionesReloj:
                            OpcionesStore opcionesStore14 = new OpcionesStore(getApplicationContext());
                            Intent relojIntent = new Intent(getApplicationContext(), WDPOP.class);
                            relojIntent.setFlags(268435456);
                            Bundle relojBundle = new Bundle();
                            relojBundle.putString("mOpcionesMostrar", "10:20:50:100:150:200");
                            relojBundle.putString("mOpcionGuardada", opcionesStore14.getOption(12));
                            relojBundle.putInt("mOpcionActualizar", 12);
                            relojBundle.putString("mTitulo", getString(R.string.txt_pant_opciones_guardar_notificaciones_reloj_exp));
                            relojIntent.putExtras(relojBundle);
                            startActivity(relojIntent);
                            opcionesStore14.closeDatabase();
                            break;
                        default:
                            switch (id) {
                                // Starts WDPAMI with option id 65 and an amount of 10; 65 is the
                                // same option loadOptions reads for the count shown in the panel.
                                case R.id.textViewPantOpcionesCompNotificacionNoPremiumMasPrueba:
                                    Intent masPruebaIntent = new Intent(getApplicationContext(), WDPAMI.class);
                                    masPruebaIntent.setFlags(268435456);
                                    Bundle masPruebaBundle = new Bundle();
                                    masPruebaBundle.putInt("mOpcionAgregar", 65);
                                    masPruebaBundle.putInt("mCantidad", 10);
                                    masPruebaIntent.putExtras(masPruebaBundle);
                                    startActivity(masPruebaIntent);
                                    break;
                                // The filter extra is built as the string "500:" and is the only
                                // data passed to WDPOPNF.
                                case R.id.textViewPantOpcionesCompNotificacionNotifFiltradas:
                                    Intent filtradasIntent = new Intent(getApplicationContext(), WDPOPNF.class);
                                    filtradasIntent.setFlags(268435456);
                                    Bundle filtradasBundle = new Bundle();
                                    filtradasBundle.putString("mTipoFiltro", String.valueOf(500) + ":");
                                    filtradasIntent.putExtras(filtradasBundle);
                                    startActivity(filtradasIntent);
                                    break;
                                case R.id.textViewPantOpcionesCompNotificacionTest:
                                    // Counts up before posting, so the first test uses id 1, and
                                    // after 100 it wraps back to 1.
                                    this.notificationCounter++;
                                    if (this.notificationCounter > 100) {
                                        this.notificationCounter = 1;
                                    }
                                    // From Android O a notification needs a channel, so the
                                    // channel is created before posting; creating it again on
                                    // later taps is harmless, and NotificationCompat ignores the
                                    // channel id on older versions.
                                    if (sDKAndroid >= Build.VERSION_CODES.O) {
                                        String idchan = "com.ralveren.watchdroidphone_TEST";
                                        NotificationChannel notificationChannel = new NotificationChannel(idchan, "Watch Droid Test", 3);
                                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                                    }
                                    // The timestamp makes each test's text unique, so two tests
                                    // posted quickly can still be told apart.
                                    String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
                                    String idchan2 = "com.ralveren.watchdroidphone_TEST";
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), idchan2);
                                    builder.setSmallIcon(R.mipmap.ic_launcher_round);
                                    builder.setContentTitle("Test Watch Droid");
                                    builder.setContentText("Test Watch Droid " + currentDateandTime);
                                    // Auto-cancel removes the test notification when the user taps
                                    // it.
                                    builder.setAutoCancel(true);
                                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(this.notificationCounter, builder.build());
                                    break;
                            }
                    }
            }
            // A tap that threw before reaching this point skips the broadcast, because the
            // exception jumps straight to the catch below.
            if (doBradcast) {
                sendOptionsBroadcast();
            }
        } catch (Exception e) {
            // Any exception in a case, such as a missing view or a failed store write, is logged
            // here and ends the tap with no further action.
            logger.logError(screenTag, "onClick", e);
        }
    }

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            // Created first because every later step reports errors through the logger; if
            // creation fails, the exception is only printed to the console.
            logger = new DebugLogger(getApplicationContext());
            helper = new AppHelper(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The layout has to be set before findViewById, so the toolbar lookup and every lookup
            // in loadOptions depend on this call.
            setContentView(R.layout.pant_opciones_pers_notificaciones);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPantOpcionesCompNofificacion);
            // The toolbar's navigation icon closes this screen.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            logger.logError(screenTag, "onCreate", e);
        }

        try {
            final FrameLayout mAdView = findViewById(R.id.frameLayoutAdViewPantOpcionesCompNotificacion);
            OpcionesStore db = new OpcionesStore(getApplicationContext());
            // The banner is set up only when option 62 reads false, the same check loadOptions
            // uses to decide whether to show the non-premium panel.
            if (!Boolean.parseBoolean(db.getOption(62))) {
                try {
                    // The flag is set before any ad work starts, so the banner is added only once
                    // even if this code runs again with the flag unchanged.
                    if (!this.adLoaded) {
                        this.adLoaded = true;
                        mAdView.setVisibility(View.VISIBLE);

                        // The initialization callback is empty, and the ad request below does not
                        // wait for it.
                        MobileAds.initialize(this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus status) {
                            }
                        });

                        // The screen width is read in pixels and turned into density-independent
                        // units for the adaptive size: 1080 px at density 2.625 gives 411.
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

                        final AdView adView = new AdView(this);
                        bannerView = adView;
                        adView.setAdUnitId(getString(R.string.id_admob_banner));
                        // The banner is added to the container before its size is set and before
                        // the ad is requested.
                        mAdView.addView(adView);

                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (((float) outMetrics.widthPixels) / outMetrics.density)));
                        // The adaptive size is set on the line above, before loadAd, because the
                        // request needs a size on the banner.
                        adView.loadAd(adRequest);

                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdOpened() {
                            }

                            @Override
                            public void onAdClosed() {
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                try {
                                    // Clears the guard after a failed load; the banner view stays
                                    // in its container.
                                    adLoaded = false;
                                } catch (Exception ignored) {
                                }
                            }

                            @Override
                            public void onAdClicked() {
                            }

                            @Override
                            public void onAdLeftApplication() {
                            }

                            @Override
                            public void onAdLoaded() {
                            }
                        });

                    }
                } catch (Exception e) {

                    logger.logError(screenTag, "mAdView", e);
                }
            }
            // Closed only after the check and the ad setup have run; an exception in the ad block
            // is caught inside, so it still reaches this line.
            db.closeDatabase();

        } catch (Exception e) {
            logger.logError(screenTag, "onCreate CargarAds", e);
        }

        // Check if premium was purchased.
        try {
            // The builder registers this activity as the PurchasesUpdatedListener, whose callback
            // is empty, and enables pending purchases before the client is built.
            BillingClient.Builder builder = BillingClient.newBuilder(getApplicationContext());
            builder.setListener(this);
            builder.enablePendingPurchases();
            billingClient = builder.build();
            // The connection is asynchronous, so the purchase check runs later in
            // onBillingSetupFinished, usually after onStart has already filled the screen.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        // Purchases are read only when setup returns response code 0; with any
                        // other code premiumPurchased stays false, and the reset check below still
                        // runs.
                        if (billingResult.getResponseCode() == 0) {
                            // queryPurchases returns its result directly, and a null list skips
                            // the loop the same way an empty one would.
                            List<Purchase> filteredlistPurchase = billingClient.queryPurchases("inapp").getPurchasesList();
                            if (filteredlistPurchase != null) {

                                for (Purchase purchase : filteredlistPurchase) {
                                    // The product id is compared after trimming, and only a
                                    // purchase whose getPurchaseState() returns 1 counts. One match is enough;
                                    // later entries cannot clear the flag.
                                    if (purchase.getSku().trim().equals("watch_droid_premium") && purchase.getPurchaseState() == 1) {
                                        premiumPurchased = true;
                                    }
                                }

                            }
                        }
                        // True only when option 62 was read as true and no matching purchase was
                        // found, including the case where billing setup did not return code 0.
                        if (premiumStored && !premiumPurchased) {
                            // If premium was previously stored and is not detected now, reset notification options.
                            OpcionesStore store = new OpcionesStore(getApplicationContext());
                            // Clears options 63 and 64, broadcasts the change, then calls
                            // loadOptions so the checkboxes on screen show the cleared values.
                            store.saveOption(63, String.valueOf(false));
                            store.saveOption(64, String.valueOf(false));
                            store.closeDatabase();
                            sendOptionsBroadcast();
                            loadOptions();
                        }
                    } catch (Exception e) {
                        logger.logError(screenTag, "onBgSetupFinished", e);
                    }

                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });

        } catch (Exception e) {
            logger.logError(screenTag, "OnCreate onVerP", e);
        }
    }

    // Purchase updates are not handled on this screen.
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    }

    // Cleans up the billing connection when the activity is destroyed.
    @Override
    protected void onDestroy() {
        // The banner is destroyed and its reference dropped before super.onDestroy; it is null
        // when no banner was added.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
        try {
            // The client is null when building it threw in onCreate, and any error from
            // endConnection is only logged.
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception e) {
            logger.logError(screenTag, "onDestroy", e);
        }
    }

    // Reloads all option values whenever the activity becomes visible.
    @Override
    protected void onStart() {
        // Runs loadOptions every time the screen becomes visible, so values changed while WDPOP,
        // WDPPr or another screen was in front appear on return, and each slider gets a new
        // listener that replaces the old one.
        super.onStart();
        try {
            loadOptions();
        } catch (Exception e) {
            logger.logError(screenTag, "onStart", e);
        }
    }
}
