package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

//Activity de proposito general para reproducir ciertos eventos.
public class MultiPurposeActivity extends Activity {

    //Tipos de acceso a la actividad
    private static final int ID_ENCONTRARME_MUSICA = 702;
    private static final int ID_ENCONTRARME_ALARMA = 705;

    //Mensajes intercambiados con el servicio
    private static final int MSG_AL_ACTIVITY_UPDATE_DATA = 2;
    private static final int MSG_DESDE_ACTIVITY_BIND = 175;
    private static final int MSG_DESDE_ACTIVITY_UNBIND = 176;
    private static final int ESTADO_DE_CONEXION_CANCELO_ALARMA = 51;

    private String tag = "PantMultiProposito";

    private Vibrator mVibrator;
    private Ringtone ringtone;
    private int volumenGuardado;
    private int tonogGuardado;
    private DebugLogger logger;

    //Variable que almacenara el tipo de notificacion
    private int mAccesoActivyt;

    //Declaro todo lo necesario para el objeto timer
    private Timer mTimerFinalizar;


    //Para servicio
    private Messenger mServiceMessenger = null;
    private Messenger mReplyMessenger = new Messenger(new ReplyHandler());
    private boolean mServiceBound;
    //Indico si se llamo a bindService con exito, para poder hacer unbind.
    private boolean mBindRealizado = false;
    //Indico si ya guardamos el volumen y el modo de timbre.
    private boolean mAudioGuardado = false;

    //Indico cuando quite el do not disturb (en caso de que este activo).
    private boolean mRemovioDoNotDisturb = false;
    //Para almacenar en Do not disturb el valor que teniamos.
    private int mGuardamosInterruptionFilter = 0;

    /**
     * Synchronized because this can run from the Timer thread, the OK button, the service reply
     * and onDestroy, possibly more than once. Each step has its own try so one failure doesn't
     * stop the rest, and finish() runs last.
     */
    private synchronized void onFinalizoSonar () {

        //Restauro el volumen
        try {
            if (mAudioGuardado) {
                AudioManager audioManager = (AudioManager) getApplication().getSystemService(AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, volumenGuardado, 0);
                audioManager.setRingerMode(tonogGuardado);
            }
        } catch (Exception ex) {
            logger.logError(tag, "onFinalizoSonar-AudioManager", ex);
        }

        //Restauro el do not disturb
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Set the interruption filter in order to restore the device's ringer mode
                // If we haven't permission, the notification manager will ignore the calling.
                if (notificationManager.isNotificationPolicyAccessGranted()) {
                    // The filter is restored only if onCreate changed it, so a device already at
                    // INTERRUPTION_FILTER_ALL is left alone.
                    if (mRemovioDoNotDisturb) {
                        notificationManager.setInterruptionFilter(mGuardamosInterruptionFilter);
                    }
                }
            }
        } catch (Exception ex) {
            logger.logError(tag, "onFinalizoSonar-NotificationManager", ex);
        }

        try {
            if (mTimerFinalizar != null) {
                mTimerFinalizar.cancel();
                mTimerFinalizar = null;
            }
        } catch (Exception ex) {
            logger.logError(tag, "onFinalizoSonar-mTimerFinalizar", ex);
        }

        try {
            // The vibrator and ringtone are null when the activity opened with another access
            // type. The exception is logged and the following steps still run.
            mVibrator.cancel();
        } catch (Exception ex) {
            logger.logError(tag, "onFinalizoSonar-mVibrator", ex);
        }

        try {
            ringtone.stop();
        } catch (Exception ex) {
            logger.logError(tag, "onFinalizoSonar-mRingtone", ex);
        }

        try {
            finish();
        } catch (Exception ex) {
            logger.logError(tag, "onFinalizoSonar-finish", ex);
        }

    }

    //Objeto el cual se usa para ver si terminamos o no el sonido y vibracion.
    private class FinishSonarTask extends TimerTask {

        @Override
        public void run() {

            try {
                onFinalizoSonar();
            } catch (Exception ex) {

            }

        }

    }

    //Metodo con el k muestro un mensaje.
    private void mostrarMensaje(String pMensaje) {
        try {
            Toast.makeText(getApplicationContext(), pMensaje, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {

        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Parte para manejar conexion con el servicio

    private ServiceConnection mServiceConn= new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mServiceMessenger = new Messenger(binder);
            mServiceBound = true;

            // The first message hands mReplyMessenger to the service so it can send
            // MSG_AL_ACTIVITY_UPDATE_DATA back.
            Message msg = Message.obtain(null, MSG_DESDE_ACTIVITY_BIND, 1, 1);
            msg.replyTo = mReplyMessenger;
            try {
                mServiceMessenger.send(msg);
            } catch (Exception e) {
                // Do nothing
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            mServiceMessenger = null;
            mServiceBound = false;
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        try {
            logger = new DebugLogger(getApplicationContext());
        } catch (Exception ex) {
            mostrarMensaje("Error al crear debug." + ex.getMessage());
        }

        try {
            // Missing extras throw into the outer catch, which logs and finishes. Only 702 and 705
            // sound; other values just bind to the service.
            mAccesoActivyt = getIntent().getExtras().getInt("parametro_1");

            if (mAccesoActivyt == ID_ENCONTRARME_MUSICA
                    || mAccesoActivyt == ID_ENCONTRARME_ALARMA) {

                // These flags wake the screen and show the activity over the lock screen while it
                // sounds.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Si tenemos permiso, quitamos el do not disturb y guardamos el valor anterior
                        if (notificationManager.isNotificationPolicyAccessGranted()) {
                            // The filter is saved and lifted only with notification policy access
                            // and only when it isn't already ALL; otherwise Do Not Disturb stays
                            // as it is.
                            if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                                mRemovioDoNotDisturb = true;
                                mGuardamosInterruptionFilter = notificationManager.getCurrentInterruptionFilter();
                                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                            }
                        }
                    }
                }catch (Exception ex) {
                    logger.logError(tag, "onCreate-NotificationManager", ex);
                }

                //Guardamos los valores de antes en caso de que se halla cambiado para posterior se volver a restaurar
                AudioManager audioManager = (AudioManager) getApplication().getSystemService(AUDIO_SERVICE);
                // The ringer mode and ring volume are saved before being forced to normal and
                // maximum; onFinalizoSonar writes them back.
                tonogGuardado = audioManager.getRingerMode();
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                volumenGuardado = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                mAudioGuardado = true;
                audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);

                //Establezco en que momento va vibrar y en que momento va parar
                mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // The pattern {0, 500, 500} starts at once, vibrates 500 ms and pauses 500 ms.
                // Repeat index 0 loops it until cancel().
                long[] mPatron = new long[3];
                mPatron[0] = 0;
                mPatron[1] = 500;
                mPatron[2] = 500;
                mVibrator.vibrate(mPatron, 0);

                //Extraigo el tono de llamada predefinido para reproducirlo
                Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmUri);

                //Reproduzco el sonido.
                try {
                    ringtone.play();
                } catch (Exception ex) {
                    logger.logError(tag, "onCreate Reproducir sonido", ex);
                }

                //Muestro el AlertDialog con el boton OK.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                //Dependiendo de que llamen la actividad se inicalizara el mensaje
                String mensaje = "";
                // Only music mode schedules the 10000 ms auto-stop. Alarm mode keeps sounding
                // until OK, destruction or ESTADO_DE_CONEXION_CANCELO_ALARMA from the service.
                if (mAccesoActivyt == ID_ENCONTRARME_MUSICA) {
                    mensaje = getString(R.string.txt_reloj_encontrado);
                    //Ahora para destruir la pantalla dentro de 10 segundos iniciare el Timer
                    mTimerFinalizar = new Timer();
                    mTimerFinalizar.schedule(new FinishSonarTask(), 10000);
                }
                else if (mAccesoActivyt == ID_ENCONTRARME_ALARMA) {
                    mensaje = getString(R.string.txt_desactivar_antiolvido);
                }

                builder.setMessage(mensaje);
                builder.setCancelable(false);

                //Ahora le colocamos al boton su accion.
                builder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Detengo el sonido y la vibracion
                                try {
                                    onFinalizoSonar();
                                } catch (Exception ex) {

                                }
                            }
                        });
                builder.show();
            }

            // The service is bound for every access type, including ones that play nothing.
            mBindRealizado = bindService(new Intent(this, WDS.class), mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            logger.logError(tag, "onCreate", ex);
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            onFinalizoSonar();
            // UNBIND is sent before unbindService while the messenger is still usable. A send
            // failure is ignored so the unbind still happens.
            if (mBindRealizado) {
                try {
                    if (mServiceMessenger != null) {
                        Message msg = Message.obtain(null, MSG_DESDE_ACTIVITY_UNBIND, 0, 0);
                        mServiceMessenger.send(msg);
                    }
                } catch (Exception ex) {

                }
                unbindService(mServiceConn);
                mBindRealizado = false;
                mServiceBound = false;
            }
        } catch (Exception ex) {
            logger.logError(tag, "onStop", ex);
        }

    }

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {

                if (msg.what == MSG_AL_ACTIVITY_UPDATE_DATA) {

                    int mUltimoEstadoConexion = msg.getData().getInt("mUltimoEstadoConexion");

                    // This connection state stops the sound only in alarm mode.
                    if (mUltimoEstadoConexion == ESTADO_DE_CONEXION_CANCELO_ALARMA &&
                            mAccesoActivyt == ID_ENCONTRARME_ALARMA) {
                        onFinalizoSonar();
                    }

                }

            } catch (Exception ex) {
                logger.logError(tag, "HandlerReplyMsg", ex);
            }
        }

    }

}
