/*
 * Replies to a notification with text by using the remote inputs, extras and pending intent in a
 * NotificationActionHolder. The constructor checks the holder and clears validar when something is
 * missing; sendReply does nothing unless validar is still true. Each outcome goes back as a
 * broadcast with a status code: 504 after a reply is sent, 505 on failure.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class NotificationResponder{

    private DebugLogger debug;
    private String tag="ResponderNotificacion";

    private Context context;
    private NotificationActionHolder n;

    /**
     * Set to false when the holder is null or has no remote inputs, pending intent or extras.
     * sendReply then sends nothing.
     */
    private Boolean validar = true;

    /**
     * Reports 505 with the missing-notification text as soon as a check fails, so the caller hears
     * of the problem before sendReply is even called.
     */
    NotificationResponder (Context context, NotificationActionHolder n){

        try{
            debug = new DebugLogger(context);
        }catch(Exception e){}

        try{
            this.context = context;
            this.n = n;
            if(this.n == null){
                //No se ha recibido la Notificación
                enviarEstadoAlSmartwatch(505, context.getString(R.string.txt_msg_notificacion_inexistente));
                validar = false;
            }

            // The second check runs only when n is not null, so its fields are never read from a
            // null holder.
            if(validar){	//Validamos, si la notificación cumple lo requerito para funcionar con WD
                if(n.remoteInputs == null || n.pendingIntent == null || n.extras == null){
                    enviarEstadoAlSmartwatch(505, context.getString(R.string.txt_msg_notificacion_inexistente));
                    validar = false;
                }
            }

        }catch (Exception e){
            enviarEstadoAlSmartwatch(505, context.getString(R.string.txt_msg_notificacion_inexistente));
            debug.logError(tag, "ResponderNotificacion", e);
        }

    }

    /**
     * The code goes under NOTIFICACIONES_ACCION and the text under parametro_1 on the reply
     * action; failures while sending are ignored.
     */
    private void enviarEstadoAlSmartwatch(int codigo, String mensaje){
        try {
            Intent localIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_RESPUESTA");
            localIntent.putExtra("NOTIFICACIONES_ACCION", codigo);
            localIntent.putExtra("parametro_1", mensaje);
            context.sendBroadcast(localIntent);
        }catch (Exception e){}
    }


    @SuppressLint("NewApi")
    public void sendReply(String m){
        try {

            if(validar) {
                Intent localIntent = new Intent();
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Puts m under each remote input's result key in the holder's own extras bundle,
                // so the holder is changed by the call.
                Bundle localBundle = n.extras;
                RemoteInput[] remoteInputs = n.remoteInputs;
                for (RemoteInput remoteInput : remoteInputs) {
                    localBundle.putCharSequence(remoteInput.getResultKey(), m);
                }

                // The results are attached to a fresh intent, and the notification's pending
                // intent is fired with request code 0 and that intent as fill-in.
                RemoteInput.addResultsToIntent(n.remoteInputs, localIntent, localBundle);
                n.pendingIntent.send(context, 0, localIntent);


                // Reaching this line means send returned without throwing, so 504 goes out with
                // empty text.
                enviarEstadoAlSmartwatch(504, "");
            }
        }catch (Exception e){
            enviarEstadoAlSmartwatch(505, context.getString(R.string.txt_msg_notificacion_inexistente));
            debug.logError(tag, "a", e);
        }
    }

}
