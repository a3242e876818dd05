/*
 * Drives WDSN with command broadcasts on NOTIFICATION_LISTENER_SERVICE, each carrying a code in
 * NOTIFICACIONES_ACCION. Each test checks either the answer code WDSN broadcasts on
 * NOTIFICATION_LISTENER_RESPUESTA or the notification action it fires. The helpers option, posted,
 * message, sent and startListener come from NotificationListenerTest through the static import,
 * and its setUp runs first so they share its state. Option 3 holds a colon-terminated list of
 * packages; it starts as CHAT alone, and tests that need another package extend it and send 302
 * before posting.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.NotificationListenerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The watch's commands, as WDS relays them to WDSN on NOTIFICATION_LISTENER_SERVICE. */
@RunWith(RobolectricTestRunner.class)
public class WatchCommandsTest {
    private Application app;
    private WDSN service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new NotificationListenerTest().setUp();
        // Option 3 is written before the listener starts, so CHAT notifications are forwarded from
        // the first test step.
        option(3, CHAT + ":");
        service = startListener();
    }

    /**
     * Idling the main looper makes the receiver run before the caller asserts; a null key sends
     * the code with no extra.
     */
    private void command(int code, String key, String value) {
        Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE").putExtra("NOTIFICACIONES_ACCION", code);
        if (key != null) intent.putExtra(key, value);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the code of the latest answer only; with no answer broadcast yet, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private int lastAnswer() {
        List<Intent> answers = sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_RESPUESTA");
        return answers.get(answers.size() - 1).getIntExtra("NOTIFICACIONES_ACCION", 0);
    }

    /**
     * Base64.DEFAULT wraps lines and ends with a newline, unlike the NO_WRAP encoding used
     * elsewhere; the ids built here pass through it as they are.
     */
    private static String enc(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
    }

    private Notification.Action action(String title, String broadcast, RemoteInput input) {
        // FLAG_MUTABLE lets the fired intent receive the RemoteInput results filled in by the
        // listener; an immutable PendingIntent would not carry them.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(broadcast), PendingIntent.FLAG_MUTABLE);
        Notification.Action.Builder b = new Notification.Action.Builder(android.graphics.drawable.Icon.createWithResource("android", android.R.drawable.ic_menu_call), title, pi);
        if (input != null) b.addRemoteInput(input);
        return b.build();
    }

    @Test
    public void watchReplyIsTypedIntoTheNotificationsRemoteInput() {
        RemoteInput input = new RemoteInput.Builder("reply_text").setLabel("Responder").build();
        service.onNotificationPosted(posted(CHAT, 7, message("Ana", "¿Vienes?").addAction(action("Responder", "org.example.chat.REPLY", input)).build()));
        // The reply id is the fifth colon-separated field (index 4) of the first frame forwarded
        // for the posted notification.
        String replyId = sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER").get(0)
                .getStringExtra("NOTIFICACIONES_NOTIFICACION_A_ENVIAR").split(":")[4];

        app.sendBroadcast(new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE").putExtra("NOTIFICACIONES_ACCION", 503)
                .putExtra("NOTIFICACIONES_ID_RESPUESTA", replyId).putExtra("NOTIFICACIONES_TEXTO_RESPUESTA", "Sí, voy"));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one REPLY broadcast fires, carrying the watch's text under the RemoteInput key
        // "reply_text", and the answer is 504.
        List<Intent>         fired = sent("org.example.chat.REPLY");
        assertEquals(1, fired.size());
        Bundle results = RemoteInput.getResultsFromIntent(fired.get(0));
        assertEquals("Sí, voy", results.getCharSequence("reply_text").toString());
        assertEquals(504, lastAnswer());
    }

    // ---- the other commands and their answers ----

    @Test
    public void replyToUnknownNotificationAnswers505() {
        // An id that matches no posted notification gets answer 505, and no action fires.
        app.sendBroadcast(new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE").putExtra("NOTIFICACIONES_ACCION", 503)
                .putExtra("NOTIFICACIONES_ID_RESPUESTA", enc("nada")).putExtra("NOTIFICACIONES_TEXTO_RESPUESTA", "x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(505, lastAnswer());
    }

    @Test
    public void resendAllForwardsEveryActiveNotification() {
        // Code 501 forwards every active notification: two are added, so two frames go out on
        // NOTIFICATION_LISTENER.
        shadowOf(service).addActiveNotification(posted(CHAT, 1, message("Ana", "uno").build()));
        shadowOf(service).addActiveNotification(posted(CHAT, 2, message("Luis", "dos").build()));
        command(501, null, null);
        assertEquals(2, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER").size());
    }

    @Test
    public void dismissCancelsTheNotificationAndAnswers512() {
        // The key returned by addActiveNotification is the dismiss id: 510 removes the
        // notification and answers 512.
        String key = shadowOf(service).addActiveNotification(posted(CHAT, 1, message("Ana", "uno").build()));
        command(510, "NOTIFICACIONES_ID_DESCARTAR", key);
        assertEquals(0, service.getActiveNotifications().length);
        assertEquals(512, lastAnswer());
    }

    @Test
    public void whatsappMarkAsReadFiresItsActionAndAnswers519() {
        // The action title must equal txt_whatsapp_marcar_leido, since the id sent at 258 joins
        // the notification key and that title with the separator before Base64.
        StatusBarNotification sbn = posted("com.whatsapp", 5, message("Ana", "Hola")
                .addAction(action(app.getString(R.string.txt_whatsapp_marcar_leido), "com.whatsapp.READ", null)).build());
        // com.whatsapp is added to option 3 and 302 is sent before the notification is posted, so
        // the listener knows the notification when 518 arrives.
        option(3, CHAT + ":com.whatsapp:");
        command(302, null, null);
        service.onNotificationPosted(sbn);
        String id = enc(sbn.getKey() + "////WD_SEPARADOR_CADENAS////" + app.getString(R.string.txt_whatsapp_marcar_leido));
        command(518, "NOTIFICACIONES_ID", id);
        assertEquals(1, sent("com.whatsapp.READ").size());
        assertEquals(519, lastAnswer());
    }

    @Test
    public void unknownActionAnswers520() {
        // The key "no" matches nothing, so 1002 answers 520 instead of firing an action.
        command(1002, "NOTIFICACIONES_ID", enc("no////WD_SEPARADOR_CADENAS////Colgar"));
        assertEquals(520, lastAnswer());
    }

    @Test
    public void callActionFromWatchFiresTheCallsButton() {
        // Option 54 names the calls package, followed by 302, so the later 1002 finds the "Colgar"
        // button and fires HANG_UP once, answering 519.
        option(54, "org.example.phone");
        command(302, null, null);
        StatusBarNotification call = posted("org.example.phone", 3, message("Llamada", "Ana")
                .addAction(action("Colgar", "org.example.phone.HANG_UP", null)).build());
        service.onNotificationPosted(call);
        command(1002, "NOTIFICACIONES_ID", enc(call.getKey() + "////WD_SEPARADOR_CADENAS////Colgar"));
        assertEquals(1, sent("org.example.phone.HANG_UP").size());
        assertEquals(519, lastAnswer());
    }

    @Test
    public void navigationResendWithoutNavigationAnswers1114() {
        // Code 1113 with no navigation going replies "1100:1114" in mMensaje on
        // FILTER_DE_ENVIO_MENSAJE_BLUETOOTH.
        command(1113, null, null);
        List<Intent> out = sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
        assertEquals("1100:1114", out.get(out.size() - 1).getStringExtra("mMensaje"));
    }

    @Test
    public void statusPingIsAnswered() {
        // The status ping takes no extras and is answered with ACTIVO_NOTIFICACIONES in
        // parametro_1.
        app.sendBroadcast(new Intent("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ACTIVO_NOTIFICACIONES", sent("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO_RESPUESTA")
                .get(0).getStringExtra("parametro_1"));
    }
}
