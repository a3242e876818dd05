/*
 * Runs the phone-side screen for the watch's pulse options: it loads the saved options under keys
 * 1400, 1401, 1402 and 1405 into two checkboxes and two five-step seek bars, and writes each
 * change back through OpcionesStore followed by notifyOptionsChanged. It binds to the WDS service,
 * sends message 5012 carrying a reply Messenger, and from then on HandlerReplyMsg receives the
 * connection state and the watch's answers, which drive updateControlsState and setVerifying.
 * Commands to the watch are colon-separated strings sent through AppHelper.sendBluetoothMessage.
 * Turning pulse recording on takes a round trip (1512, then 1530) before the checkbox is ticked,
 * and a manual check runs from the start command until reply 1550, animating a heart image
 * meanwhile.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

/**
 * Holds all screen state in fields shared between the click handlers, the reply handler and the
 * animation loop; all of them run on the main thread.
 */
public class PulseOptionsActivity extends AppCompatActivity {

    // variables globales
    private AppHelper watchCommander;
    /**
     * Created in onCreate, used by every listener that saves an option, and closed last in
     * onDestroy.
     */
    private OpcionesStore settings;

    /**
     * Filled only by reply 2 from the service; it stays 0 until that reply arrives, so the verify
     * button and the option colours begin in their disabled look, and only the value 51 enables
     * them.
     */
    private int _lastConnectionState = 0;
    /**
     * Also filled by reply 2; the values 10 and 19 let a manual check skip the extra confirmation
     * dialog in onClick.
     */
    private int _batteryChargingState = 0;
    /**
     * Assigned near the end of the options block in onCreate; updateControlsState and setVerifying
     * both dereference it, and service replies can only arrive after bindService at the end of
     * onCreate.
     */
    private TextView _verifyButton;
    private DebugLogger logger;
    /**
     * Changed only by setVerifying; it decides whether the verify button starts or stops a check,
     * whether the heart animation schedules another tick, and whether onDestroy tells the watch to
     * stop.
     */
    private boolean _isVerifying = false;
    private String logTag = "PantPrincipalDeportePulsoOpciones";
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onDestroy checks it
     * before sending 5013.
     */
    private Messenger mServiceMessenger = null;
    /**
     * Passed as replyTo in the 5012 message, so the service's answers reach HandlerReplyMsg.
     */
    private final Messenger mReplyMessenger = new Messenger(new HandlerReplyMsg());
    /**
     * Set from the return value of bindService and again on connection; onDestroy unbinds only
     * while it is true.
     */
    private boolean _bound;
    /**
     * Read from option 62 in onCreate; when true, the banner block is skipped and its frame keeps
     * its layout visibility.
     */
    private boolean mOmitirAds = false;
    /**
     * Set before a banner load starts and cleared when the load fails, so that while it is true
     * the load code is not entered again.
     */
    private boolean mCargandoAds = false;
    /**
     * Cleared when a check starts and set by reply 510; reply 1550 uses it to pick which alert to
     * show.
     */
    private boolean mMensajePulsoRecibido = false;
    /**
     * Set when the user taps stop during a check and cleared when a new check starts; at reply
     * 1550 it suppresses the "no pulse recorded" alert.
     */
    private boolean mUsuarioSolicitoVerificacion = false;
    /**
     * Holds the handler carrying the one pending animation tick; animatePulse replaces it on each
     * tick and onDestroy clears it.
     */
    private Handler mHandlerAnimacionPulso;
    /**
     * Alternates on each tick, so the heart shrinks on one tick and grows back on the next.
     */
    private boolean _pulseScaleUp = false;
    /**
     * Visible only while verifying; animatePulse does nothing unless it is visible.
     */
    private ImageView _heartImage;


    /**
     * Makes the dependent controls follow the recording checkbox. The seek bars, the processor row
     * and its checkbox are enabled whenever the box is ticked, but the label colours and the
     * verify button also need connection state 51. For example, a ticked box with state 0 leaves
     * the seek bars enabled while the labels stay grey and the verify button disabled. Any
     * exception is logged, and the colours set before it stay as they are.
     */
    private void updateControlsState() {
        try {
            CheckBox checkBoxRegistrarPulso = ((CheckBox) findViewById(R.id.checkBoxPantPrincipalDeportePulsoOpcionesRegistrarPulso));
            SeekBar seekBarIntervaloRegistros = ((SeekBar) findViewById(R.id.seekBarPantPrincipalDeportePulsoOpcionesIntervaloRegistros));
            seekBarIntervaloRegistros.setEnabled(checkBoxRegistrarPulso.isChecked());

            SeekBar seekBarTiempoMaximoMedicion = ((SeekBar) findViewById(R.id.seekBarPantPrincipalDeportePulsoOpcionesTiempoMaximoMedicion));
            seekBarTiempoMaximoMedicion.setEnabled(checkBoxRegistrarPulso.isChecked());

            LinearLayout linearLayoutForzarActivacionProcesador = ((LinearLayout) findViewById(R.id.linearLayoutPantPrincipalDeportePulsoOpcionesForzarActivacionProcesador));
            linearLayoutForzarActivacionProcesador.setEnabled(checkBoxRegistrarPulso.isChecked());

            CheckBox checkBoxForzarActivacionProcesador = ((CheckBox) findViewById(R.id.checkBoxPantPrincipalDeportePulsoOpcionesForzarActivacionProcesador));
            checkBoxForzarActivacionProcesador.setEnabled(checkBoxRegistrarPulso.isChecked());

            // The same condition drives both the label colours and the verify button, so the two
            // always change together.
            if (_lastConnectionState == 51 && checkBoxRegistrarPulso.isChecked()) {
                // colores: habilitado

                checkBoxForzarActivacionProcesador.setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));

                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescRango)).setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescRango15m)).setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescRango30m)).setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescRango1h)).setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescRango2h)).setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescRango6h)).setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));

                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescMaximoTiempo)).setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescMaximoTiempo1m)).setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescMaximoTiempo2m)).setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescMaximoTiempo3m)).setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescMaximoTiempo4m)).setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescMaximoTiempo5m)).setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));

                // Enables the button and swaps in the active background drawable, because
                // setEnabled alone does not change the drawable.
                _verifyButton.setEnabled(true);
                _verifyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul));

            } else {
                // colores: deshabilitado

                checkBoxForzarActivacionProcesador.setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));

                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescRango)).setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescRango15m)).setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescRango30m)).setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescRango1h)).setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescRango2h)).setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescRango6h)).setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));

                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescMaximoTiempo)).setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescMaximoTiempo1m)).setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescMaximoTiempo2m)).setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescMaximoTiempo3m)).setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescMaximoTiempo4m)).setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));
                ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesDescMaximoTiempo5m)).setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));

                // Disabling here also blocks the stop tap while a check is running, since onClick
                // is then no longer reached through this button.
                _verifyButton.setEnabled(false);
                _verifyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado));
            }

        } catch (Exception ex) {
            // Logged under a method name different from the current one, which is worth knowing
            // when searching the log.
            logger.logError(logTag, "onActivarDesactivarControles", ex);
        }

    }

    /**
     * Shows a dialog with only an OK button; dismissing it any other way sends nothing. On OK it
     * sends the start command, switches the screen into verifying mode, stamps the request time
     * and resets both flags that reply 1550 reads.
     */
    private void askStartPulseVerification() {
        // pregunta iniciar verificación de pulso
        try {
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage((String) getString(R.string.txt_mensaje_iniciar_verificacion_pulso));
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {

                        // The concatenation yields the string "1500:1540:0:10".
                        String smartWatchIniciarEscuchaPulso = String.valueOf(1500) + ":" + String.valueOf(1540) + ":0:10";

                        watchCommander.sendBluetoothMessage(smartWatchIniciarEscuchaPulso);
                        // Called after sending, so if sending throws, the screen never enters
                        // verifying mode.
                        setVerifying(true);

                        // Stored as milliseconds since the epoch, taken from the current Calendar
                        // time.
                        mUltimaIHoraSolicitudVerificacion = Calendar.getInstance().getTime().getTime();

                        // Resetting both flags here means reply 1550 judges only this run and not
                        // an earlier one.
                        mMensajePulsoRecibido = false;
                        mUsuarioSolicitoVerificacion = false;

                    } catch (Exception ex) {
                        logger.logError(logTag, "onClick InicioVerif", ex);
                    }
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.show();

        } catch (Exception ex) {
            logger.logError(logTag, "onPreguntarVerificarPulso", ex);
        }
    }


    /**
     * Written only when a check is started.
     */
    private long mUltimaIHoraSolicitudVerificacion;

    /**
     * Switches between verifying mode (stop label, progress text, visible heart, medium-contrast
     * pulse text) and idle mode (verify label, hidden heart, grey text). Entering the mode starts
     * the animation loop; leaving it lets the loop end by itself.
     */
    private void setVerifying(boolean verify) {
        // activa/desactiva la pantalla para verificar el pulso
        try {

            _isVerifying = verify;

            // These views are looked up on every call rather than cached.
            TextView textViewTextoTomandoPulso = (TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesUltimoPulsoChequeando);
            TextView textViewPulso = (TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesUltimoPulso);
            TextView textViewPPM = (TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesUltimoPulsoPPM);

            if (_isVerifying) {
                _verifyButton.setText(getString(R.string.txt_detener));
                textViewTextoTomandoPulso.setVisibility(View.VISIBLE);

                // The heart must be made visible before animatePulse runs, because animatePulse
                // returns at once while the image is hidden.
                _heartImage.setVisibility(View.VISIBLE);

                textViewPulso.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
                textViewPPM.setTextColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));

                // Starts the self-rescheduling loop; each later tick is posted 800 ms after the
                // one before.
                this.animatePulse();


            } else {

                _verifyButton.setText(getString(R.string.txt_verificar_ahora));
                textViewTextoTomandoPulso.setVisibility(View.INVISIBLE);
                // Cancels the scale that is running now; the next pending tick finds the image
                // invisible and schedules nothing, which ends the loop.
                _heartImage.clearAnimation();
                _heartImage.setVisibility(View.INVISIBLE);

                textViewPulso.setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));
                textViewPPM.setTextColor(getResources().getColor(R.color.colorGrisDeshabilitado));

            }


        } catch (Exception ex) {
            logger.logError(logTag, "onVerificarTomandoPulso", ex);
        }

    }


    /**
     * Dispatches taps by view id: the verify button, the recording row, the processor row and the
     * help icon; other ids fall through and do nothing.
     */
    public void onClick(View v) {
        // controles

        try {
            switch (v.getId()) {
                case R.id.textViewPantPrincipalDeportePulsoOpcionesVerificarAhora:

                    // While verifying, the button acts as stop; otherwise it starts the
                    // confirmation path.
                    if (_isVerifying) {
                        // si ya está midiendo el pulso, pedir al watch que detenga la verificación

                        mUsuarioSolicitoVerificacion = true;

                        // Sends the string "1500:1545"; the screen stays in verifying mode until
                        // the watch answers with 1550.
                        String smartWatchIniciarEscuchaPulso = String.valueOf(1500) + ":" + String.valueOf(1545);
                        watchCommander.sendBluetoothMessage(smartWatchIniciarEscuchaPulso);

                    } else {
                        // iniciar verificación del pulso

                        if (_batteryChargingState == 10 || _batteryChargingState == 19) {
                            // sin confirmación previa

                            askStartPulseVerification();


                        } else {
                            // confirmar antes de iniciar la verificación
                            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                            // For battery states other than 10 and 19, a first dialog must be
                            // accepted, and its OK then opens the same start dialog that the 10
                            // and 19 states open directly, so the user confirms twice.
                            builder.setMessage((String) getString(R.string.txt_mensaje_iniciar_verificacion_pulso_conectado));
                            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        askStartPulseVerification();
                                    } catch (Exception ex) {
                                        logger.logError(logTag, "onClick mBateriaEstadoEnchufadoSmartwatch", ex);
                                    }
                                }
                            });
                            // Cancel has an empty handler; the dialog closes and nothing is sent.
                            builder.setNegativeButton((String) getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.setIcon(android.R.drawable.ic_dialog_alert);


                            builder.show();


                        }

                    }


                    break;

                // Turning recording off takes effect at once; turning it on only sends a query,
                // and the box is ticked later by reply 1530.
                case R.id.linearLayoutPantPrincipalDeportePulsoOpcionesRegistrarPulso:
                    CheckBox checkBoxRegistrarPulso = ((CheckBox) findViewById(R.id.checkBoxPantPrincipalDeportePulsoOpcionesRegistrarPulso));

                    if (checkBoxRegistrarPulso.isChecked()) {
                        // cambiar a desactivado
                        checkBoxRegistrarPulso.setChecked(!checkBoxRegistrarPulso.isChecked());
                        // Saves the string "false" under 1400, then notifies listeners and
                        // refreshes the dependent controls.
                        settings.saveOption(1400, String.valueOf(checkBoxRegistrarPulso.isChecked()));
                        settings.notifyOptionsChanged();
                        updateControlsState();

                        // Also sends the stop string "1500:1545", so a measurement still running
                        // on the watch ends.
                        String smartWatchActualizarOpcionMidioPulso = String.valueOf(1500) + ":" + String.valueOf(1545);
                        watchCommander.sendBluetoothMessage(smartWatchActualizarOpcionMidioPulso);

                    } else {

                        // si se activa chequear los msjes relacionados al proceso previamente
                        if (_lastConnectionState == 51) { // conectado
                            // envía un mensaje para verificar si el watch tiene los permisos del cuerpo
                            String smartWatchTienePermisosCuerpo = String.valueOf(1500) + ":" + String.valueOf(1512);
                            // Sends "1500:1512"; the reply with the same code in HandlerReplyMsg
                            // continues the enable chain.
                            watchCommander.sendBluetoothMessage(smartWatchTienePermisosCuerpo);

                        } else {
                            // sin conexión
                            watchCommander.showAlert(getString(R.string.txt_conecte_smartwatch_para_habilitar_esta_opcion), false, this);
                        }
                    }

                    break;

                // The processor option is toggled and saved under 1405 with no round trip to the
                // watch.
                case R.id.linearLayoutPantPrincipalDeportePulsoOpcionesForzarActivacionProcesador:
                    CheckBox checkBoxForzarActivacionProcesador = ((CheckBox) findViewById(R.id.checkBoxPantPrincipalDeportePulsoOpcionesForzarActivacionProcesador));
                    checkBoxForzarActivacionProcesador.setChecked(!checkBoxForzarActivacionProcesador.isChecked());

                    // Saved as the string "true" or "false", the same form onCreate reads back
                    // with Boolean.parseBoolean.
                    settings.saveOption(1405, String.valueOf(checkBoxForzarActivacionProcesador.isChecked()));
                    settings.notifyOptionsChanged();

                    break;
                case R.id.imageViewPantPrincipalDeportePulsoOpcionesAyuda:
                    // Passes the video id string to AppHelper unchanged.
                    watchCommander.openYoutubeVideo("2v5U8gOQLTM");
                    break;
            }
        } catch (Exception ex) {
            logger.logError(logTag, "onClick", ex);
        }

    }

    /**
     * Wraps the binder in a Messenger and sends 5012 (arg1 and arg2 both 1) with replyTo set;
     * without that replyTo the service would have no way to send replies to this screen.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            try {

                mServiceMessenger = new Messenger(service);
                _bound = true;

                Message msg = Message.obtain(null, 5012, 1, 1);
                msg.replyTo = mReplyMessenger;
                mServiceMessenger.send(msg);

            } catch (Exception e) {
                logger.logError(logTag, "mConnection", e);
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears only the Messenger; _bound keeps its value, so onDestroy still unbinds.
            mServiceMessenger = null;
        }
    };

    /**
     * Created during field initialisation on the main thread, so its messages run on the main
     * looper and can touch views directly.
     */
    @SuppressLint("HandlerLeak")
    private class HandlerReplyMsg extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    // Code 2 carries both states in its Bundle; Bundle.getInt returns 0 for a
                    // missing key, which leaves the controls disabled.
                    case 2: // último estado de conexión con el smartwatch
                        _lastConnectionState = msg.getData().getInt("mUltimoEstadoConexion");
                        _batteryChargingState = msg.getData().getInt("mBateriaEstadoEnchufadoSmartwatch");
                        updateControlsState();
                        break;
                    case 510:
                        // registró el último pulso
                        TextView textViewUltimoPulso = ((TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesUltimoPulso));
                        // Shows the integer reading as plain text; a missing key displays 0.
                        textViewUltimoPulso.setText(String.valueOf(msg.getData().getInt("mValorSensorPulso")));
                        mMensajePulsoRecibido = true;

                        break;
                    // When the permission answer is true, the chain moves on by sending
                    // "1500:1530"; otherwise an alert asks the user to grant the permissions.
                    case 1512: // respuesta del watch con los permisos de sensores corporales
                        if (msg.getData().getBoolean("mResultadoPermisos")) {
                            String smartWatchIniciarVerificacion = String.valueOf(1500) + ":" + String.valueOf(1530);
                            watchCommander.sendBluetoothMessage(smartWatchIniciarVerificacion);

                        } else {
                            watchCommander.showAlert(getString(R.string.txt_sin_permisos_de_sensores_corporales) + " " + getString(R.string.txt_otorgue_los_permisos_para_continuar), false, PulseOptionsActivity.this);
                        }
                        break;
                    // Same follow-up as 1512, used when the answer comes from a permission
                    // request; a refusal shows the shorter alert.
                    case 1513: // resultado de la solicitud de permisos de sensores del cuerpo
                        if (msg.getData().getBoolean("mResultadoSolicitudPermisos")) {
                            String smartWatchIniciarVerificacion = String.valueOf(1500) + ":" + String.valueOf(1530);
                            watchCommander.sendBluetoothMessage(smartWatchIniciarVerificacion);

                        } else {
                            watchCommander.showAlert(getString(R.string.txt_sin_permisos_de_sensores_corporales), false, PulseOptionsActivity.this);
                        }
                        break;
                    // Only a true result ticks the box and saves "true" under 1400, which finishes
                    // the enable chain started from the recording row.
                    case 1530: // resultado del sensor de pulso del watch
                        if (msg.getData().getBoolean("mResultadoSensorPulso")) {
                            // activar opción
                            CheckBox checkBoxRegistrarPulso = ((CheckBox) findViewById(R.id.checkBoxPantPrincipalDeportePulsoOpcionesRegistrarPulso));
                            checkBoxRegistrarPulso.setChecked(true);
                            settings.saveOption(1400, String.valueOf(checkBoxRegistrarPulso.isChecked()));
                            settings.notifyOptionsChanged();
                            updateControlsState();

                        } else {
                            watchCommander.showAlert(getString(R.string.txt_sin_sensor_pulso_valido), false, PulseOptionsActivity.this);
                        }
                        break;
                    // Ends verifying mode, then picks an alert from the two flags. No reading and
                    // no stop tap shows "not recorded". A reading, with or without a stop tap,
                    // shows "recorded". A stop tap with no reading shows nothing.
                    case 1550: // terminó la toma del pulso
                        setVerifying(false);

                        if (!mMensajePulsoRecibido && !mUsuarioSolicitoVerificacion) {
                            watchCommander.showAlert(getString(R.string.txt_mensaje_no_registro_pulso) + getString(R.string.txt_despertar_procesador_tomar_pulso), false, PulseOptionsActivity.this);
                        } else if (mMensajePulsoRecibido) {
                            watchCommander.showAlert(getString(R.string.txt_mensaje_registro_pulso) + getString(R.string.txt_despertar_procesador_tomar_pulso), false, PulseOptionsActivity.this);
                        }

                        break;
                    // Appends the long from "mIdSecion" to the toast text and leaves verifying
                    // mode without any alert.
                    case 1557: // en este momento hay una medición continua

                        watchCommander.showToast(getString(R.string.txt_en_este_momento_medicion_continua_pulso) + msg.getData().getLong("mIdSecion"));

                        setVerifying(false);
                        break;
                }

            } catch (Exception e) {
                logger.logError(logTag, "HandlerReplyMsg", e);
            }
        }
    }

    /**
     * Runs in a fixed order: logger and helper, layout, saved options, banner, then the service
     * bind. Binding last means replies cannot arrive before the views and _verifyButton are set
     * up. Each block has its own try, so a failure in one still lets the later blocks run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            logger = new DebugLogger(getApplicationContext());

            watchCommander = new AppHelper(getApplicationContext());

        } catch (Exception e) {
            // If the logger itself failed to construct, the trace goes to standard error instead.
            if (logger != null) {
                logger.logError(logTag, "onCreate", e);
            } else {
                e.printStackTrace();
            }
        }

        try {
            setContentView(R.layout.pant_principal_deporte_pulso_opciones);

            Toolbar toolbar = findViewById(R.id.toolbarPantPrincipalDeportePulsoOpciones);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        } catch (Exception e) {
            // If setContentView failed, every later findViewById returns null and the next blocks
            // fail and log.
            logger.logError(logTag, "onCreate", e);
        }

        // Integer.parseInt on option 1401 or 1402 throws when the stored string is not a number;
        // the catch then skips the rest of this block, including the assignment of _verifyButton.
        try {
            settings = new OpcionesStore(getApplicationContext());

            // Ads
            mOmitirAds = Boolean.parseBoolean(settings.getOption(62));

            // carga la configuracion de la página
            _heartImage = (ImageView) findViewById(R.id.imageViewPantPrincipalDeportePulsoOpcionesCorazon);
            CheckBox checkBoxRegistrarPulso = ((CheckBox) findViewById(R.id.checkBoxPantPrincipalDeportePulsoOpcionesRegistrarPulso));
            checkBoxRegistrarPulso.setChecked(Boolean.parseBoolean(settings.getOption(1400)));

            CheckBox checkBoxForzarActivacionProcesador = ((CheckBox) findViewById(R.id.checkBoxPantPrincipalDeportePulsoOpcionesForzarActivacionProcesador));
            checkBoxForzarActivacionProcesador.setChecked(Boolean.parseBoolean(settings.getOption(1405)));

            SeekBar seekBarIntervaloRegistros = ((SeekBar) findViewById(R.id.seekBarPantPrincipalDeportePulsoOpcionesIntervaloRegistros));
            int opcIntervaloRegistros = 0;
            // Turns the stored milliseconds into a seek-bar position; for example 3600000 gives 2,
            // and a value that is not in the table leaves position 0.
            int intervaloRegistrosGuardado = Integer.parseInt(settings.getOption(1401));
            switch (intervaloRegistrosGuardado) {
                case 900000:
                    opcIntervaloRegistros = 0;
                    break;
                case 1800000:
                    opcIntervaloRegistros = 1;
                    break;
                case 3600000:
                    opcIntervaloRegistros = 2;
                    break;
                case 7200000:
                    opcIntervaloRegistros = 3;
                    break;
                case 21600000:
                    opcIntervaloRegistros = 4;
                    break;
            }
            // A max of 4 gives the five positions 0 through 4 used by both tables.
            seekBarIntervaloRegistros.setMax(4);
            seekBarIntervaloRegistros.setProgress(opcIntervaloRegistros);
            seekBarIntervaloRegistros.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        // Position to milliseconds is the inverse of the table above: for example
                        // 3 gives 2 * 60 * 60000 = 7200000. The largest value, 21600000, fits
                        // easily in an int.
                        int valor = 15 * 60000;
                        switch (seekBar.getProgress()) {
                            case 0:
                                valor = 15 * 60000;
                                break;
                            case 1:
                                valor = 30 * 60000;
                                break;
                            case 2:
                                valor = 60 * 60000;
                                break;
                            case 3:
                                valor = 2 * 60 * 60000;
                                break;
                            case 4:
                                valor = 6 * 60 * 60000;
                                break;
                        }
                        settings.saveOption(1401, String.valueOf(valor));
                        settings.notifyOptionsChanged();

                    } catch (Exception ex) {
                        logger.logError(logTag, "onStopTrackingTouch", ex);
                    }
                }
            });


            SeekBar seekBarTiempoMaximoMedicion = ((SeekBar) findViewById(R.id.seekBarPantPrincipalDeportePulsoOpcionesTiempoMaximoMedicion));
            int opcTiempoMaximoMedicion = 0;
            // Same mapping scheme for the maximum measurement time; for example 240000 gives
            // position 1.
            int tiempoMaximoMedicionGuardado = Integer.parseInt(settings.getOption(1402));
            switch (tiempoMaximoMedicionGuardado) {
                case 120000: // default menor
                    opcTiempoMaximoMedicion = 0;
                    break;
                case 240000:
                    opcTiempoMaximoMedicion = 1;
                    break;
                case 360000:
                    opcTiempoMaximoMedicion = 2;
                    break;
                case 480000:
                    opcTiempoMaximoMedicion = 3;
                    break;
                case 600000:
                    opcTiempoMaximoMedicion = 4;
                    break;
            }
            seekBarTiempoMaximoMedicion.setMax(4);
            seekBarTiempoMaximoMedicion.setProgress(opcTiempoMaximoMedicion);
            seekBarTiempoMaximoMedicion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        // Positions 0 to 4 give 2, 4, 6, 8 and 10 minutes; for example 3 gives 8 *
                        // 60000 = 480000, which matches the load table.
                        int valor = 2 * 60000;
                        switch (seekBar.getProgress()) {
                            case 0:
                                valor = 2 * 60000;
                                break;
                            case 1:
                                valor = 4 * 60000;
                                break;
                            case 2:
                                valor = 6 * 60000;
                                break;
                            case 3:
                                valor = 8 * 60000;
                                break;
                            case 4:
                                valor = 10 * 60000;
                                break;
                        }
                        settings.saveOption(1402, String.valueOf(valor));
                        settings.notifyOptionsChanged();

                    } catch (Exception ex) {
                        logger.logError(logTag, "onStopTrackingTouch", ex);
                    }
                }
            });

            _verifyButton = (TextView) findViewById(R.id.textViewPantPrincipalDeportePulsoOpcionesVerificarAhora);
            // The button stays disabled until reply 2 reports state 51 while the recording box is
            // ticked.
            _verifyButton.setEnabled(false);
            _verifyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_boton_punta_redonda_azul_deshabilitado));

        } catch (Exception e) {
            logger.logError(logTag, "onCreate Opciones", e);
        }

        try {
            // cargar ads si está habilitado
            FrameLayout frameLayoutAdView = findViewById(R.id.frameLayoutAdViewPantPrincipalDeportePulsoOpciones);
            if (!mOmitirAds) {
                try {
                    if (!mCargandoAds) {
                        // Set before the load so that this block cannot start a second banner
                        // while the flag is true.
                        mCargandoAds = true;

                        frameLayoutAdView.setVisibility(View.VISIBLE);
                        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus b) {

                            }
                        });

                        // The display metrics are needed to compute the banner width below.
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        // Initialize a new instance of the banner view
                        final com.google.android.gms.ads.AdView AdView = new com.google.android.gms.ads.AdView(this);

                        AdView.setAdUnitId(getString(R.string.id_admob_banner));
                        frameLayoutAdView.addView(AdView);

                        com.google.android.gms.ads.AdRequest ad = new com.google.android.gms.ads.AdRequest.Builder().build();

                        com.google.android.gms.ads.AdView adView = AdView;
                        // The banner width in dp is pixels divided by density; for example 1080 px
                        // at density 2.75 gives 392 dp.
                        com.google.android.gms.ads.AdSize adSize = com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (displayMetrics.widthPixels / displayMetrics.density));
                        adView.setAdSize(adSize);

                        // Finally, load the banner ad
                        AdView.loadAd(ad);

                        // The listener is attached after loadAd is called.
                        AdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdClosed() {
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                try {
                                    // Clears the flag so a later pass through the load code can
                                    // try again.
                                    mCargandoAds = false;
                                } catch (Exception ex) {

                                }
                            }

                            @Override
                            public void onAdLeftApplication() {
                            }

                            @Override
                            public void onAdOpened() {
                            }

                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdClicked() {
                            }
                        });

                    }
                } catch (Exception ex) {
                    logger.logError(logTag, "mAdView", ex);
                }
            }
        } catch (Exception ex) {
            logger.logError(logTag, "onCreate CargarAds", ex);
        }


        try {
            // BIND_AUTO_CREATE creates the service if it is not running; the boolean result is
            // stored until onServiceConnected sets _bound again.
            _bound = bindService(new Intent(this, WDS.class), serviceConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            logger.logError(logTag, "onCreate bindService", e);
        }
    }

    /**
     * Tears down in this order: service message and unbind, pending animation, stop command if a
     * check is running, then closing the options database.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (_bound) {
                try {
                    if (mServiceMessenger != null) {
                        // 5013 is sent before unbinding, while the connection still exists; a send
                        // error is ignored so that the unbind still runs.
                        Message msg1 = Message.obtain(null, 5013, 0, 0);
                        mServiceMessenger.send(msg1);
                    }
                } catch (Exception ex) {

                }

                unbindService(serviceConnection);
                _bound = false;
            }
        } catch (Exception e) {
            logger.logError(logTag, "onDestroy", e);
        }

        try {
            if (mHandlerAnimacionPulso != null) {
                // Removing the pending tick stops the animation loop from running after the screen
                // is gone.
                mHandlerAnimacionPulso.removeCallbacks(mAnimacionPulso);
                mHandlerAnimacionPulso = null;
            }
        } catch (Exception ex) {
            logger.logError(logTag, "onDestroy mHandlerAnimacionPulso", ex);
        }

        try {
            // Sends the same stop string as the stop button, but no 1550 reply is handled here
            // because the screen is being destroyed.
            if (_isVerifying) {
                String smartWatchIniciarEscuchaPulso = String.valueOf(1500) + ":" + String.valueOf(1545);
                watchCommander.sendBluetoothMessage(smartWatchIniciarEscuchaPulso);
            }

            // Runs after the stop message, inside the same try, so an exception from sending skips
            // closing the database.
            settings.closeDatabase();
        } catch (Exception ex) {
            logger.logError(logTag, "onDestoy mRegistrosDeEventos", ex);
        }


    }

    /**
     * Runs one animation tick: an 800 ms scale about the image centre, from 1.0 to 0.8 or back
     * from 0.8 to 1.0. While verifying, it flips the direction and posts the next tick 800 ms
     * later, so one full beat takes 1.6 s.
     */
    public void animatePulse() {
        try {
            if (_heartImage.getVisibility() == View.VISIBLE) {
                Animation scaleAnimation;
                if (!_pulseScaleUp) {

                    scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                    scaleAnimation.setDuration(800);
                    _heartImage.startAnimation(scaleAnimation);

                } else {

                    scaleAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                    scaleAnimation.setDuration(800);
                    _heartImage.startAnimation(scaleAnimation);

                }

                // Drops any earlier pending tick before creating a new handler, so at most one
                // tick is ever queued.
                if (mHandlerAnimacionPulso != null) {
                    mHandlerAnimacionPulso.removeCallbacks(mAnimacionPulso);
                    mHandlerAnimacionPulso = null;
                }

                // The direction flips only while verifying, so a later check starts in whichever
                // direction the last one stopped.
                if (_isVerifying) {
                    _pulseScaleUp = !_pulseScaleUp;

                    mHandlerAnimacionPulso = new Handler();
                    mHandlerAnimacionPulso.postDelayed(mAnimacionPulso, 800);
                }

            }
        } catch (Exception ex) {
            logger.logError(logTag, "onAnimarPulso", ex);
        }
    }

    /**
     * Calls animatePulse on each posted tick; it is final so the same instance can be removed from
     * the handler in onDestroy.
     */
    private final Runnable mAnimacionPulso = new Runnable() {
        @Override
        public void run() {
            try {
                animatePulse();

            } catch (Exception ex) {
                logger.logError(logTag, "mAnimacionPulso", ex);
            }

        }
    };
}
