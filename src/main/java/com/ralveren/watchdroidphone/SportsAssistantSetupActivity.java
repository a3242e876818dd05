/*
 * Runs a five-step setup wizard for step and pulse recording on a watch, talking to the watch
 * through a bound service and an AppHelper, and saving choices through OpcionesStore. Right, left
 * and back presses in onClick and onBackPressed move currentStep, and updateStep redraws the
 * screen from that value. Bluetooth queries go out as colon-joined codes, and the service answers
 * through ReplyHandler, which sets the permission and sensor flags and often moves the wizard on
 * by itself. A pulse test started from step 5 sets pulseChecking, which drives the button text and
 * a self-rescheduling heart animation until the watch reports the end. onCreate must build the
 * helpers and views before drawing step 1, and only then bind the service, whose connection
 * callback registers replyMessenger.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Calendar;

/**
 * Keeps all wizard progress in fields, so a step change is just a new currentStep value plus an
 * updateStep call; the flags below are written by ReplyHandler and read by onClick and updateStep.
 */
public class SportsAssistantSetupActivity extends AppCompatActivity {
	private DebugLogger errorLogger;
	/**
	 * Passed as the first argument to every logError call in this class, so all logged errors from
	 * this screen share one tag.
	 */
	private String screenTag = "PantPrincipalDeporteAsistenteConfiguracion";
	private OpcionesStore settings;
	/**
	 * Takes the result of bindService in onCreate and is set again on connect; onDestroy only
	 * sends the closing message and unbinds when it is true.
	 */
	private boolean serviceBound;
	/**
	 * Null until onServiceConnected and again after a disconnect; onDestroy checks for null before
	 * sending through it.
	 */
	private Messenger serviceMessenger = null;
	/**
	 * Sent as replyTo with message 191, so the service's answers reach ReplyHandler; the Handler
	 * is made while the activity object is built, so it runs on that thread's looper.
	 */
	private Messenger replyMessenger = new Messenger(new ReplyHandler());
	private CheckBox stepsSensorCheck, pulseSensorCheck;
	private TextView verifyPulseButton;
	private AppHelper watchCommander;
	/**
	 * currentStep is 0 until onCreate sets it to 1, and the wizard then uses 1 to 5.
	 * connectionState keeps the last value from message 2; only the value 51 enables the verify
	 * button and lets step 1 go forward.
	 */
	private int currentStep = 0, connectionState = 0;
	/**
	 * A "Checked" flag means the service has answered the query for that sensor, and a "Found"
	 * flag means the answer was positive. An "AutoChecked" flag makes updateStep tick that
	 * checkbox only the first time it shows a found sensor, so a later untick by the user survives
	 * redraws.
	 */
	private boolean permissionsGranted = false, permissionsRequested = false, stepsSensorFound = false, stepsSensorChecked = false, stepsSensorAutoChecked = false,
			pulseSensorFound = false, pulseSensorChecked = false, pulseSensorAutoChecked = false, adLoaded = false;
	private AdView bannerView;
	/**
	 * Updated by message 2; the values 10 and 19 skip the extra confirmation dialog before a pulse
	 * test.
	 */
	private int batteryChargingState = 0;
	/**
	 * pulseChecking is true from the OK in askStartPulseCheck until message 1550 or 1557, or the
	 * close of the screen. animationGrowing picks the direction of the next heart scale.
	 * pulseResultReceived is set by message 510, and pulseVerifyRequested is set when the user
	 * presses stop; message 1550 reads both to choose its alert.
	 */
	private boolean pulseChecking = false, animationGrowing = false, pulseResultReceived = false, pulseVerifyRequested = false;
	private long pulseStartMillis;
	private ImageView heartImage;
	/**
	 * Holds the Handler with the pending animation tick, and is null when no tick is scheduled.
	 */
	private Handler animationHandler;
	
	/**
	 * Asks for confirmation and only acts on OK. It sends the start code to the watch, puts the
	 * screen into checking mode, and clears both result flags so that message 1550 judges only
	 * this run. The dialog has no cancel button, so dismissing it leaves all state as it was.
	 */
	private void askStartPulseCheck() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(getString(R.string.txt_mensaje_iniciar_verificacion_pulso));
		    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Builds the string "1500:1540:0:10".
                        watchCommander.sendBluetoothMessage(String.valueOf(1500) + ":" + String.valueOf(1540) + ":0:10");
                        setPulseChecking(true);
                        // Wall-clock milliseconds at the moment the test starts.
                        pulseStartMillis = Calendar.getInstance().getTime().getTime();
                        pulseResultReceived = false;
                        pulseVerifyRequested = false;
                    } catch (Exception ex) {
                        errorLogger.logError(screenTag, "onClick InicioVerif", ex);
                    }
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
		    builder.show();
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onPreguntarVerificarPulso", ex);
		}
	}
	/**
	 * Runs after each sensor reply, 1520 or 1530. It forces step 3 and redraws, so step 3 is drawn
	 * once per reply and each drawing shows whichever flags have arrived so far.
	 */
	private void publishSensorResults() {
	    try {
            currentStep = 3;
            updateStep();
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onPublicarResultadoSensores", ex);
        }
    }
	/**
	 * Loads options 1405, 1401 and 1402 into the force-active checkbox and the two seek bars, then
	 * attaches listeners that write back the new value when the thumb is released. It is called
	 * once, from onCreate, after setContentView.
	 */
	private void setupPulseControls() {
        try {
            CheckBox forceActiveCheck = findViewById(R.id.checkBoxPantPrincipalDeporteAsistenteConfiguracionPulsoForzarActivacionProcesador);
            // Boolean.parseBoolean gives true only for the text "true", ignoring case; anything
            // else, null included, leaves the box unticked.
            forceActiveCheck.setChecked(Boolean.parseBoolean(settings.getOption(1405)));
            int progress = 0;
            // Option 1401 holds milliseconds; for example "3600000" selects position 2. Any
            // unlisted value, including the 900000 written for position 0, leaves position 0. A
            // non-numeric value makes parseInt throw, and the catch below then skips the rest of
            // this setup, the second seek bar included.
            switch (Integer.parseInt(settings.getOption(1401))) {
                case 1800000:
                    progress = 1; // Media hora
                    break;
                case 3600000:
                    progress = 2; // Una hora
                    break;
                case 7200000:
                    progress = 3; // Dos horas
                    break;
                case 21600000:
                    progress = 4; // Seis horas
                    break;
            }
            SeekBar seekBar = findViewById(R.id.seekBarPantPrincipalDeporteAsistenteConfiguracionPulsoIntervaloRegistros);
            // Five positions, 0 to 4, matching the five values in each switch.
            seekBar.setMax(4);
            seekBar.setProgress(progress);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Saves only when the thumb is released, so a drag writes the option once and not
                // on every progress tick.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        int now = seekBar.getProgress();
                        // Position 0 means 15 minutes. Example: position 3 gives 120 minutes, and
                        // 120 × 60000 stores "7200000", which the read switch above maps back to
                        // position 3.
                        int value = 15;
                        switch (now) {
                            case 1:
                                value = 30;
                                break;
                            case 2:
                                value = 60;
                                break;
                            case 3:
                                value = 120;
                                break;
                            case 4:
                                value = 360;
                                break;
                        }
                        // Each save in the listeners and click handlers of this class is followed
                        // by notifyOptionsChanged.
                        settings.saveOption(1401, String.valueOf(value * 60000));
                        settings.notifyOptionsChanged();
                    } catch (Exception stopSeekBarEx) {
                        errorLogger.logError(screenTag, "onStopTrackingTouch", stopSeekBarEx);
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            });
            progress = 0;
            // Option 1402 also holds milliseconds: 240000 selects position 1 and 600000 selects
            // position 4, while 120000 or any unlisted value selects position 0.
            switch (Integer.parseInt(settings.getOption(1402))) {
                case 240000:
                    progress = 1; // Cuatro min.
                    break;
                case 360000:
                    progress = 2; // Seis min.
                    break;
                case 480000:
                    progress = 3; // Ocho min.
                    break;
                case 600000:
                    progress = 4; // Diez min.
                    break;
            }
            final SeekBar timeSeekBar = findViewById(R.id.seekBarPantPrincipalDeporteAsistenteConfiguracionPulsoTiempoMaximoMedicion);
            timeSeekBar.setMax(4);
            timeSeekBar.setProgress(progress);
            timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        int now = seekBar.getProgress();
                        // Stores milliseconds directly: position 0 is 120000 (two minutes), and
                        // for example position 2 stores "360000", six minutes, which reads back as
                        // position 2.
                        int value = 120000;
                        switch (now) {
                            case 0:
                                value = 120000;
                                break;
                            case 1:
                                value = 240000;
                                break;
                            case 2:
                                value = 360000;
                                break;
                            case 3:
                                value = 480000;
                                break;
                            case 4:
                                value = 600000;
                                break;
                        }
                        settings.saveOption(1402, String.valueOf(value));
                        settings.notifyOptionsChanged();
                    } catch (Exception stopSeekBarEx) {
                        errorLogger.logError(screenTag, "onStopTrackingTouch", stopSeekBarEx);
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            });
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onSetControlesPulso", ex);
        }
    }
	/**
	 * Plays one 800 ms scale step about the heart's centre, shrinking from 1.0 to 0.8 or growing
	 * back from 0.8 to 1.0. While pulseChecking holds, it flips the direction and schedules itself
	 * 800 ms later, so the two steps alternate. For example, with animationGrowing false it
	 * shrinks, the flag becomes true, and the next tick grows. It does nothing while the heart is
	 * not visible, which ends the loop.
	 */
	public void animatePulse() {
        try {
		    if (heartImage.getVisibility() == View.VISIBLE) {
                Animation pulseAnimation = null;
                if (!animationGrowing) {
                    pulseAnimation = new ScaleAnimation(1f, .8f, 1f, .8f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                    pulseAnimation.setDuration(800);
                    heartImage.startAnimation(pulseAnimation);
                } else {
                    pulseAnimation = new ScaleAnimation(.8f, 1f, .8f, 1f, Animation.RELATIVE_TO_SELF,  .5f, Animation.RELATIVE_TO_SELF,  .5f);
                    pulseAnimation.setDuration(800);
                    heartImage.startAnimation(pulseAnimation);
                }
                // Dropping any queued tick before posting a new one keeps at most one tick
                // pending, even when setPulseChecking(true) calls in while a tick is still queued.
                if (animationHandler != null) {
                    animationHandler.removeCallbacks(pulseAnimationRunnable);
                    animationHandler = null;
                }
                if (pulseChecking) {
                    animationGrowing = !animationGrowing;
                    // new Handler() binds to the calling thread's looper; the calls here come from
                    // clicks, the runnable and ReplyHandler.
                    animationHandler = new Handler();
                    animationHandler.postDelayed(pulseAnimationRunnable, 800);
                }
            }
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onAnimarPulso", ex);
        }
    }
	/**
	 * Each run re-enters animatePulse, which decides whether to schedule the next run.
	 */
	private final Runnable pulseAnimationRunnable = new Runnable() {
        public void run() {
            try {
                animatePulse();
            } catch (Exception ex) {
                errorLogger.logError(screenTag, "mAnimacionPulso", ex);
            }
        }
    };
	/**
	 * The only place that switches the verify controls between running and idle. Stopping clears
	 * the animation and hides the heart; a tick that is still queued then finds the heart
	 * invisible and does nothing.
	 */
	private void setPulseChecking(boolean checkingPulse) {
        try {
            pulseChecking = checkingPulse;
            TextView lastPulseText = findViewById(R.id.textViewPantPrincipalDeportePulsoAsistenteConfiguracionUltimoPulsoChequeando);
            if (pulseChecking) {
                verifyPulseButton.setText(getString(R.string.txt_detener));
                lastPulseText.setVisibility(View.VISIBLE);
                heartImage.setVisibility(View.VISIBLE);
                animatePulse();
            } else {
                verifyPulseButton.setText(getString(R.string.txt_verificar_ahora));
                lastPulseText.setVisibility(View.INVISIBLE);
                heartImage.clearAnimation();
                heartImage.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onVerificarTomandoPulso", ex);
        }
    }
	/**
	 * Resets every optional section to a base layout first, then lets the switch reveal only what
	 * the current step needs, so each step is drawn the same way whatever step came before. A
	 * currentStep outside 1 to 5 leaves just the base layout with the old texts.
	 */
	private void updateStep() {
        try {
            TextView titleText = findViewById(R.id.textViewPantPrincipalDeporteAsistenteConfiguracionTitulo);
            TextView explanationText = findViewById(R.id.textViewPantPrincipalDeporteAsistenteConfiguracionExplicacion);
            View bodyLeftView = findViewById(R.id.viewPantPrincipalDeporteAsistenteConfiguracionCuerpoI);
            View bodyRightView = findViewById(R.id.viewPantPrincipalDeporteAsistenteConfiguracionCuerpoD);
            LinearLayout bodyImageLayout = findViewById(R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracionCuerpoConImagen);
            ImageView bodyImage = findViewById(R.id.imageViewPantPrincipalDeporteAsistenteConfiguracionCuerpo);
            LinearLayout permissionsLayout = findViewById(R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracionPermisos);
            LinearLayout actionLayout = findViewById(R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracionBotonAccion);
            TextView archivesWarningText = findViewById(R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonAccion);
            TextView leftButton = findViewById(R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonIzquierda);
            TextView rightButton = findViewById(R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonDerecha);
            LinearLayout sensorsBodyLayout = findViewById(R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracionCuerpoSensores);
            LinearLayout pulseBodyLayout = findViewById(R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracionCuerpoPulso);
            LinearLayout leftTableBox = findViewById(R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracionExplicacion);
            View mediumArchShell = findViewById(R.id.viewPantPrincipalDeporteAsistenteConfiguracionExplicacionArchicaArribaMeidano);
            View bottomMediumArch = findViewById(R.id.viewPantPrincipalDeporteAsistenteConfiguracionExplicacionArchicaAbajoMeidano);
            View largeArchShell = findViewById(R.id.viewPantPrincipalDeporteAsistenteConfiguracionExplicacionArchicaArribaGrande);
            View bottomLargeArch = findViewById(R.id.viewPantPrincipalDeporteAsistenteConfiguracionExplicacionArchicaAbajoGrande);
            // Base layout: the plain body views and the explanation box are shown, and every
            // optional block and arch decoration is hidden.
            bodyLeftView.setVisibility(View.VISIBLE);
            bodyRightView.setVisibility(View.VISIBLE);
            bodyImageLayout.setVisibility(View.GONE);
            permissionsLayout.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
            leftTableBox.setVisibility(View.VISIBLE);
            mediumArchShell.setVisibility(View.GONE);
            bottomMediumArch.setVisibility(View.GONE);
            largeArchShell.setVisibility(View.GONE);
            bottomLargeArch.setVisibility(View.GONE);
            sensorsBodyLayout.setVisibility(View.GONE);
            pulseBodyLayout.setVisibility(View.GONE);
            switch (currentStep) {
                // Step 1 is the intro. The image body replaces the plain body views, and the left
                // button closes the wizard.
                case 1:
                    bodyImageLayout.setVisibility(View.VISIBLE);
                    bodyLeftView.setVisibility(View.GONE);
                    bodyRightView.setVisibility(View.GONE);
                    titleText.setText(R.string.txt_deporte_registro_pulso);
                    bodyImage.setImageResource(R.drawable.imagen_ingreso_asistente_deporte);
                    explanationText.setText(getString(R.string.txt_configurar_deporte_registro_pulso_inicio));
                    leftButton.setText(getString(R.string.txt_cerrar));
                    rightButton.setText(getString(R.string.txt_siguiente));
                    break;
                // Step 2 shows the permission block; it is reached only when the service reports
                // missing permissions.
                case 2:
                    permissionsLayout.setVisibility(View.VISIBLE);
                    titleText.setText(R.string.txt_solicitud_de_permisos);
                    bodyImage.setImageResource(R.drawable.icono_opciones_politica_privacidad);
                    explanationText.setText(getString(R.string.txt_solicitud_de_permisos_explicacion));
                    leftButton.setText(getString(R.string.txt_anterior));
                    rightButton.setText(getString(R.string.txt_siguiente));
                    break;
                // Step 3 shows the sensor results in place of the explanation box. The second
                // setText call is the title that stays shown.
                case 3:
                    titleText.setText(R.string.txt_solicitud_de_permisos);
                    sensorsBodyLayout.setVisibility(View.VISIBLE);
                    leftTableBox.setVisibility(View.GONE);
                    leftButton.setText(getString(R.string.txt_anterior));
                    rightButton.setText(getString(R.string.txt_siguiente));
                    titleText.setText(R.string.txt_sensores_verificados);
                    // Each sensor has three states. With no reply yet it shows a searching icon.
                    // With a positive reply it shows the checkbox. With a negative reply it shows
                    // error text and hides the checkbox.
                    if (stepsSensorChecked) {
                        TextView sensorText = findViewById(R.id.textViewPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresPasos);
                        ImageView sensorIcon = findViewById(R.id.imageViewPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresPasosEstado);
                        if (stepsSensorFound) {
                            sensorText.setVisibility(View.GONE);
                            stepsSensorCheck.setVisibility(View.VISIBLE);
                            // Ticks the box only on the first drawing with the sensor found, so
                            // the user's later choice is kept.
                            if (!stepsSensorAutoChecked) {
                                stepsSensorAutoChecked = true;
                                stepsSensorCheck.setChecked(true);
                            }
                            sensorIcon.setImageResource(R.drawable.icono_estado_sensor_ok);
                        } else {
                            sensorText.setText(R.string.txt_sin_sensor_pasos_valido);
                            sensorText.setVisibility(View.VISIBLE);
                            stepsSensorCheck.setVisibility(View.GONE);
                            // Unticking makes the later isChecked tests in onClick and goBackStep
                            // treat a missing sensor as not selected.
                            stepsSensorCheck.setChecked(false);
                            sensorIcon.setImageResource(R.drawable.icono_estado_sensor_error);
                        }
                    } else {
                        TextView sensorText = findViewById(R.id.textViewPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresPasos);
                        ImageView sensorIcon = findViewById(R.id.imageViewPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresPasosEstado);
                        sensorText.setText(R.string.txt_verificando_sensor);
                        sensorText.setVisibility(View.VISIBLE);
                        stepsSensorCheck.setVisibility(View.GONE);
                        sensorIcon.setImageResource(R.drawable.icono_estado_sensor_buscando);
                    }
                    if (pulseSensorChecked) {
                        TextView sensorText = findViewById(R.id.textViewPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresPulso);
                        ImageView sensorIcon = findViewById(R.id.imageViewPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresPulsoEstado);
                        if (pulseSensorFound) {
                            sensorText.setVisibility(View.GONE);
                            pulseSensorCheck.setVisibility(View.VISIBLE);
                            if (!pulseSensorAutoChecked) {
                                pulseSensorAutoChecked = true;
                                pulseSensorCheck.setChecked(true);
                            }
                            sensorIcon.setImageResource(R.drawable.icono_estado_sensor_ok);
                        } else {
                            sensorText.setText(R.string.txt_sin_sensor_pulso_valido);
                            sensorText.setVisibility(View.VISIBLE);
                            pulseSensorCheck.setVisibility(View.GONE);
                            pulseSensorCheck.setChecked(false);
                            sensorIcon.setImageResource(R.drawable.icono_estado_sensor_error);
                        }
                    } else {
                        TextView sensorText = findViewById(R.id.textViewPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresPulso);
                        ImageView sensorIcon = findViewById(R.id.imageViewPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresPulsoEstado);
                        sensorText.setText(R.string.txt_verificando_sensor);
                        sensorText.setVisibility(View.VISIBLE);
                        pulseSensorCheck.setVisibility(View.GONE);
                        sensorIcon.setImageResource(R.drawable.icono_estado_sensor_buscando);
                    }
                    // When both replies are in and neither sensor exists, the right button reads
                    // close; onClick for step 3 then saves both options as false and finishes.
                    if (stepsSensorChecked && pulseSensorChecked && !stepsSensorFound && !pulseSensorFound)
                        rightButton.setText(getString(R.string.txt_cerrar));
                    break;
                // Step 4 shows the step options with the action button, which onClick uses to open
                // another screen. The right button says next only when the pulse checkbox is
                // ticked, because onClick moves on to step 5 only in that case.
                case 4:
                    bodyImageLayout.setVisibility(View.VISIBLE);
                    bodyLeftView.setVisibility(View.GONE);
                    bodyRightView.setVisibility(View.GONE);
                    actionLayout.setVisibility(View.VISIBLE);
                    largeArchShell.setVisibility(View.VISIBLE);
                    bottomLargeArch.setVisibility(View.VISIBLE);
                    titleText.setText(R.string.txt_opciones_registro_pasos);
                    bodyImage.setImageResource(R.drawable.imagen_opcione_pasos);
                    explanationText.setText(getString(R.string.txt_opciones_registro_pasos_explicacion));
                    archivesWarningText.setText(getString(R.string.txt_modificar));
                    leftButton.setText(getString(R.string.txt_anterior));
                    if (pulseSensorCheck.isChecked())
                        rightButton.setText(getString(R.string.txt_siguiente));
                    else
                     rightButton.setText(getString(R.string.txt_cerrar));
                    break;
                // Step 5 shows the pulse controls set up by setupPulseControls; right is the last
                // button and closes.
                case 5:
                    pulseBodyLayout.setVisibility(View.VISIBLE);
                    leftTableBox.setVisibility(View.GONE);
                    titleText.setText(R.string.txt_opciones_registro_pulso);
                    leftButton.setText(getString(R.string.txt_anterior));
                    rightButton.setText(getString(R.string.txt_cerrar));
                    break;
            }
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onVerificarAccion", ex);
        }
    }
    /**
     * Sends two queries, "1500:1520" and "1500:1530". The answers return as messages 1520 and 1530
     * in ReplyHandler, which record the results and redraw step 3.
     */
    private void checkSensorsExistence() {
        try {
            watchCommander.sendBluetoothMessage(String.valueOf(1500) + ":" + String.valueOf(1520));
            watchCommander.sendBluetoothMessage(String.valueOf(1500) + ":" + String.valueOf(1530));
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onVerificarExistenciaSensores", ex);
        }
    }
    /**
     * Steps back one place but never lands on step 2, since permissions are not asked again, and
     * skips step 4 when the steps checkbox is unticked, as the forward path does. Examples: from 3
     * it goes to 1; from 5 with steps unticked it goes to 3; from 4 it goes to 3.
     */
    private void goBackStep() {
        try {
            currentStep--;
            if (currentStep == 2)
                currentStep--;
            else if (currentStep == 4)
                if (!stepsSensorCheck.isChecked())
                    currentStep--;
            updateStep();
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onVerificarRetroceder", ex);
        }
    }
    /**
     * Builds a banner only when option 62 does not parse as true. adLoaded stops a second AdView
     * from being added to the frame, and a failed load clears it again.
     */
    private void loadAd() {
        try {
            FrameLayout adFrame = findViewById(R.id.frameLayoutAdViewPantPrincipalDeporteAsistenteConfiguracion);
            if (!Boolean.parseBoolean(settings.getOption(62))) {
                try {
                    if (!adLoaded) {
                        adLoaded = true;
                        adFrame.setVisibility(View.VISIBLE);
                        MobileAds.initialize(this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {}
                        });
                        // Obtener el ancho de la pantalla para el tamaño del banner
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        // Screen metrics give the banner width in dp below; for example 1080 px at
                        // density 3.0 gives 360 dp.
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        AdView mAdView = new AdView(this);
                        bannerView = mAdView;
                        mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                        adFrame.addView(mAdView);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (displayMetrics.widthPixels / displayMetrics.density));
                        mAdView.setAdSize(adSize);
                        mAdView.loadAd(adRequest);
                        mAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdClicked() {
                            }
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // Código para ejecutar cuando un anuncio no se carga.
                                try {
                                    adLoaded = false;
                                } catch (Exception ex) {}
                            }
                            @Override
                            public void onAdLoaded() {
                            }
                            @Override
                            public void onAdClosed() {
                            }
                            @Override
                            public void onAdLeftApplication() {
                            }
                            @Override
                            public void onAdOpened() {
                            }
                        });
                    }
                } catch (Exception ex) {
                    errorLogger.logError(screenTag, "mAdView", ex);
                }
            }
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onVerificoPublicidad", ex);
        }
    }
    /**
     * On step 1 the screen closes as usual; on any other step, back behaves like the left button.
     */
    @Override
	public void onBackPressed() {
		try {
			if (currentStep == 1)
				super.onBackPressed();
			else
				goBackStep();
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onBackPressed", ex);
        }
	}
	/**
	 * Receives the service's replies on replyMessenger and branches on msg.what. Several cases
	 * change currentStep and redraw, so the wizard also moves forward without a click.
	 */
	@SuppressLint("HandlerLeak")
	private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    // Connection status. The verify button is enabled and shown in blue only when
                    // connectionState is 51, and is greyed out otherwise.
                    case 2: {
                        connectionState = msg.getData().getInt("mUltimoEstadoConexion");
                        batteryChargingState = msg.getData().getInt("mBateriaEstadoEnchufadoSmartwatch");
                        if (connectionState == 51) {
                            verifyPulseButton.setEnabled(true);
                            verifyPulseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul));
                        } else {
                            verifyPulseButton.setEnabled(false);
                            verifyPulseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado));
                        }
						break;
					}
                    // Answer to the permission check "1500:1510". Step 1's next press only raised
                    // currentStep without redrawing, so the screen changes here: to step 2 when
                    // permissions are missing, or to step 3 later through the sensor replies.
                    case 1510: {
                        if (!msg.getData().getBoolean("mResultadoPermisos")) {
                            permissionsGranted = false;
                            currentStep = 2;
                            updateStep();
                        } else {
                            permissionsGranted = true;
                            checkSensorsExistence();
                        }
                        break;
                    }
                    // Answer to a permission request. Setting permissionsRequested lets step 2's
                    // next press send the check again.
                    case 1511: {
                        permissionsRequested = true;
                        if (msg.getData().getBoolean("mResultadoSolicitudPermisos")) {
                            permissionsGranted = true;
                            checkSensorsExistence();
                        } else {
                            permissionsGranted = false;
                            watchCommander.showAlert(getString(R.string.txt_sin_permisos_de_sensores_corporales), false, SportsAssistantSetupActivity.this);
                        }
                        break;
                    }
                    // A Found flag is only ever set to true here, never cleared; Checked marks
                    // that the answer arrived whatever it said.
                    case 1520: {
                        if (msg.getData().getBoolean("mResultadoSensorPasos"))
                            stepsSensorFound = true;
                        stepsSensorChecked = true;
                        publishSensorResults();
						break;
					}
                    case 1530: {
                        if (msg.getData().getBoolean("mResultadoSensorPulso"))
                            pulseSensorFound = true;
                        pulseSensorChecked = true;
                        publishSensorResults();
                        break;
					}
                    // A live pulse reading, shown as an integer; it also marks this run as having
                    // produced a result.
                    case 510: {
                        TextView pulseResultText = findViewById(R.id.textViewPantPrincipalDeporteAsistenteConfiguracionPulsoUltimoPulso);
                        pulseResultText.setText(String.valueOf(msg.getData().getInt("mValorSensorPulso")));
                        pulseResultReceived = true;
                        break;
                    }
                    // Shows a toast with the long value under "mIdSecion" appended, and ends
                    // checking mode.
                    case 1557: {
                        watchCommander.showToast(getString(R.string.txt_en_este_momento_medicion_continua_pulso) + msg.getData().getLong("mIdSecion"));
                        setPulseChecking(false);
                        break;
                    }
                    // End of a pulse test. With no reading and no stop pressed it shows the
                    // no-pulse alert; with a reading it shows the recorded alert; when the user
                    // stopped the test without a reading it shows nothing.
                    case 1550:
                        setPulseChecking(false);
                        if (!(pulseResultReceived || pulseVerifyRequested))
                            watchCommander.showAlert(getString(R.string.txt_mensaje_no_registro_pulso) + getString(R.string.txt_despertar_procesador_tomar_pulso),
                                    false, SportsAssistantSetupActivity.this);
                        else if (pulseResultReceived)
                            watchCommander.showAlert(getString(R.string.txt_mensaje_registro_pulso) + getString(R.string.txt_despertar_procesador_tomar_pulso),
                                    false, SportsAssistantSetupActivity.this);
                        break;
				}
			} catch (Exception ex) {
                errorLogger.logError(screenTag, "HandlerReplyMsg", ex);
			}
		}
	}
	/**
	 * Handles clicks for this screen's views, branching on the view id.
	 */
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			    // Either sensor checkbox sets the right button to next when at least one is ticked
			    // and to close otherwise, matching what step 3's next press will do.
			    case R.id.checkBoxPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresOkPasos:
				case R.id.checkBoxPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresOkPulso:
                    TextView rightText = findViewById(R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonDerecha);
                    if (stepsSensorCheck.isChecked() || pulseSensorCheck.isChecked())
                        rightText.setText(getString(R.string.txt_siguiente));
                    else
                        rightText.setText(getString(R.string.txt_cerrar));
                    break;
                // Tapping the row toggles its checkbox in code and saves option 1405 as "true" or
                // "false".
                case R.id.linearLayoutPantPrincipalDeporteAsistenteConfiguracionPulsoForzarActivacionProcesador:
                    CheckBox activeCheck = findViewById(R.id.checkBoxPantPrincipalDeporteAsistenteConfiguracionPulsoForzarActivacionProcesador);
                    activeCheck.setChecked(!activeCheck.isChecked());
                    settings.saveOption(1405, String.valueOf(activeCheck.isChecked()));
                    settings.notifyOptionsChanged();
                    break;
                // The action button opens WDPPDPaO with FLAG_ACTIVITY_NEW_TASK, and only on step
                // 4.
                case R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonAccion: {
                    switch (currentStep) {
                        case 4: {
                            Intent pantSetAlertas = new Intent(getApplicationContext(), WDPPDPaO.class);
                            pantSetAlertas.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(pantSetAlertas);
                            break;
                        }
                    }
                    break;
                }
                case R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonDerecha:
                    switch (currentStep) {
                        // Needs connectionState 51. It sends the permission check and raises
                        // currentStep without redrawing; the reply 1510 then drives the screen.
                        case 1:
                            if (connectionState == 51) {
                                permissionsRequested = false;
                                watchCommander.sendBluetoothMessage(String.valueOf(1500) + ":" + String.valueOf(1510));
                                currentStep++;
                            } else
							    watchCommander.showAlert(getString(R.string.txt_conecte_su_smartwatch_determinar_sensores), false, this);
                            break;
                        case 2:
                            if (permissionsGranted) {
                                checkSensorsExistence();
                                currentStep++;
                            } else {
                                // permissionsRequested is true only after a 1511 reply. Sending
                                // the check again lets a permission granted in the meantime come
                                // back as a positive 1510 and start the sensor queries. The alert
                                // is shown in both cases.
                                if (permissionsRequested) {
                                    permissionsRequested = false;
                                    watchCommander.sendBluetoothMessage(String.valueOf(1500) + ":" + String.valueOf(1510));
                                }
                                watchCommander.showAlert(getString(R.string.txt_otorgue_los_permisos_para_continuar), false, this);
                            }
                            break;
                        // Waits for both sensor replies. It saves options 1310 and 1400 from the
                        // checkboxes, then goes to step 4 if steps is ticked, straight to step 5
                        // if only pulse is ticked, and closes otherwise.
                        case 3:
                            if (stepsSensorChecked && pulseSensorChecked) {
                                if (stepsSensorFound || pulseSensorFound) {
                                    settings.saveOption(1310, String.valueOf(stepsSensorCheck.isChecked()));
                                    settings.saveOption(1400, String.valueOf(pulseSensorCheck.isChecked()));
                                    settings.notifyOptionsChanged();
                                    if (stepsSensorCheck.isChecked()) {
                                        currentStep++;
                                        updateStep();
                                    } else if (pulseSensorCheck.isChecked()) {
                                        currentStep++;
                                        currentStep++;
                                        updateStep();
                                    } else
                                        finish();
                                } else {
                                    settings.saveOption(1310, "false");
                                    settings.saveOption(1400, "false");
                                    settings.notifyOptionsChanged();
                                    finish();
                                }
                            } else // No ha finalizado la verificación de los sensores
                                watchCommander.showAlert(getString(R.string.txt_sensores_verificados_esperar), false, this);
                            break;
                        // Step 4 goes on to the pulse options only when the pulse checkbox is
                        // ticked.
                        case 4:
                            if (pulseSensorCheck.isChecked()) {
                                currentStep++;
                                updateStep();
                            } else
                                finish();
                            break;
                        case 5:
                            finish();
                            break;
                    }
                    break;
                // Left closes on step 1 and steps back anywhere else.
                case R.id.textViewPantPrincipalDeporteAsistenteConfiguracionBotonIzquierda:
                    if (currentStep != 1)
                        goBackStep();
                    else
                        finish();
                    break;
                // While a test runs, the button sends the stop code "1500:1545" and marks the
                // stop, so message 1550 shows no alert without a reading. Otherwise a battery
                // state other than 10 or 19 first asks for an extra confirmation, so two dialogs
                // appear in a row.
                case R.id.textViewPantPrincipalDeporteAsistenteConfiguracionPulsoVerificarAhora:
                    if (pulseChecking) {
                        pulseVerifyRequested = true;
                        watchCommander.sendBluetoothMessage(String.valueOf(1500) + ":" + String.valueOf(1545));
                    } else {
                        if (!(batteryChargingState == 10 ||
                                batteryChargingState == 19)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getString(R.string.txt_mensaje_iniciar_verificacion_pulso_conectado));
                            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        askStartPulseCheck();
                                    } catch (Exception ex) {
                                        errorLogger.logError(screenTag, "onClick mBateriaEstadoEnchufadoSmartwatch", ex);
                                    }
                                }
                            });
                            builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.show();
                        } else
                            askStartPulseCheck();
                    }
                    break;
			}
		} catch (Exception ex) {
            errorLogger.logError(screenTag, "onClick", ex);
		}
	}
	/**
	 * On connect it wraps the binder and sends message 191 with replyTo set, which is how
	 * ReplyHandler starts to get answers; onDestroy sends 192 before unbinding.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
		public void onServiceConnected(ComponentName className, IBinder binder) {
			try {
                serviceMessenger = new Messenger(binder);
                serviceBound = true;
                Message msg = Message.obtain(null, 191, 1, 1);
                msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
            } catch (Exception ex) {
                errorLogger.logError(screenTag, "mConnection", ex);
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			serviceMessenger = null;
		}		
	};
	/**
	 * The order matters. The helpers come first because every later block uses them; then the
	 * locale defaults; then the views and step 1; and last the service binding, whose replies need
	 * the views to exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
            errorLogger = new DebugLogger(getApplicationContext());
    		settings = new OpcionesStore(getApplicationContext());
			watchCommander = new AppHelper(getApplicationContext());
		} catch (Exception inicializacionException) {
			inicializacionException.printStackTrace();
		}
	    try {
            // Options 1020 and 1030 are filled in only while they hold "D". The countries US, LR
            // and MM get "I" and "L", and every other country gets "M" and "K".
            String country = getResources().getConfiguration().locale.getCountry();
            if (settings.getOption(1020).equals("D")) {
                if (country.equals("US") || country.equals("LR") || country.equals("MM"))
                    settings.saveOption(1020, "I");
                else
                    settings.saveOption(1020, "M");
            }
            if (settings.getOption(1030).equals("D")) {
                if (country.equals("US") || country.equals("LR") || country.equals("MM"))
                    settings.saveOption(1030, "L");
                else
                    settings.saveOption(1030, "K");
            }
        } catch (Exception ex) {
	        errorLogger.logError(screenTag, "onCreate locale", ex);
        }
		try {
			setContentView(R.layout.pant_principal_deporte_asistente_configuracion);
			verifyPulseButton = findViewById(R.id.textViewPantPrincipalDeporteAsistenteConfiguracionPulsoVerificarAhora);
			heartImage = findViewById(R.id.imageViewPantPrincipalDeporteAsistenteConfiguracionPulsoCorazon);
            stepsSensorCheck = findViewById(R.id.checkBoxPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresOkPasos);
            pulseSensorCheck = findViewById(R.id.checkBoxPantPrincipalDeporteAsistenteConfiguracionCuerpoSensoresOkPulso);
            // currentStep must be 1 before updateStep, or the switch there draws no step.
            currentStep = 1;
            updateStep();
            setupPulseControls();
		} catch (Exception ex) {
            errorLogger.logError(screenTag, "onCreate", ex);
		}
		try {
			Intent serviceIntent = new Intent(this, WDS.class);
			// Keeps whether binding started, so onDestroy knows to unbind.
			serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			loadAd();
		} catch (Exception ex) {
            errorLogger.logError(screenTag, "onCreate bindService", ex);
		}
	}
	/**
	 * Releases the banner, closes the options database, says goodbye to the service and unbinds,
	 * cancels any queued animation tick, and stops a test that is still running.
	 */
	@Override
	protected void onDestroy() {
		if (bannerView != null) {
			bannerView.destroy();
			bannerView = null;
		}
		super.onDestroy();
		
		try {
            settings.closeDatabase();
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onDestroy", ex);
        }
		try {
			// Message 192 is sent only when a messenger exists; a failure there is ignored so that
			// unbinding still happens.
			if (serviceBound) {
				try {
					if (serviceMessenger != null) {
						Message msg = Message.obtain(null, 192, 0, 0);
						serviceMessenger.send(msg);
					}
				} catch (Exception ex) {}
				unbindService(serviceConnection);
				serviceBound = false;
			}
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onDestroy unbindService", ex);
        }
		try {
			if (animationHandler != null) {
				animationHandler.removeCallbacks(pulseAnimationRunnable);
				animationHandler = null;
			}
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onDestroy mHandlerAnimacionPulso", ex);
        }
		
		try {
		    // A test still running at close is stopped with the same "1500:1545" code the stop
		    // button sends.
		    if (pulseChecking)
		        watchCommander.sendBluetoothMessage(String.valueOf(1500) + ":" + String.valueOf(1545));
		    settings.closeDatabase();
        } catch (Exception ex) {
            errorLogger.logError(screenTag, "onDestoy mRegistrosDeEventos", ex);
		}
	}
}
