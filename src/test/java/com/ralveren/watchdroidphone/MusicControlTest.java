/*
 * Tests WDSCM against a Robolectric MediaController whose shadow is replaced by PlayerSession, so
 * every key the service dispatches to the player lands in the static keys list. play() loads
 * metadata and a playback state onto the controller, creates the service, then registers the
 * controller with the shadow MediaSessionManager and idles the main looper. watch() broadcasts a
 * NOTIFICACIONES_ACCION code on the music action and idles again. Tests check the track-change
 * broadcast, the "600:624:" messages on the Bluetooth send broadcast, and which keycodes reach the
 * player.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.NotificationListenerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;

import java.util.ArrayList;
import java.util.List;

/** WDSCM between the phone's music player (an active media session) and the watch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicControlTest.PlayerSession.class)
public class MusicControlTest {
    private Application app;
    private MediaController player;

    /**
     * Static because Robolectric creates the shadow instances and they cannot reach test fields;
     * it outlives each test, so setUp clears it.
     */
    static final List<Integer> keys = new ArrayList<>();

    /** The playing app's session as the system lists it: handles transport controls, takes the keys it is sent. */
    @Implements(MediaController.class)
    public static class PlayerSession extends ShadowMediaController {
        @Implementation
        protected long getFlags() {
            // Every controller reports that it handles transport controls.
            return MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            // Only ACTION_DOWN is recorded, so a down/up pair counts as one key; returning true
            // reports the event as handled.
            if (event.getAction() == KeyEvent.ACTION_DOWN) keys.add(event.getKeyCode());
            return true;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        keys.clear();
        // The controller wraps the token of a fresh MediaSession; the session object itself is not
        // kept.
        player = new MediaController(app, new MediaSession(app, "player").getSessionToken());
    }

    private void play(int state) {
        // Title "Canción", artist "Grupo", album "Disco" and a 100x50 bitmap as art, so the cover
        // has data to send.
        shadowOf(player).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Canción")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Grupo").putString(MediaMetadata.METADATA_KEY_ALBUM, "Disco")
                .putBitmap(MediaMetadata.METADATA_KEY_ART, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)).build());
        // Position 0 at normal speed; only the state value differs between tests.
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1f).build());
        // Only onCreate runs; the controller is added to the session manager after this.
        Robolectric.buildService(WDSCM.class).create();
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void watch(int code) {
        app.sendBroadcast(new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE_MUSICA").putExtra("NOTIFICACIONES_ACCION", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playingTrackGoesToWatchAndWatchKeysReachThePlayer() {
        option(450, "true");
        play(PlaybackState.STATE_PLAYING);

        List<Intent> track = sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE_MUSICA_CAMBIOS_REPRODUCTOR_MUSICA");
        // Several track broadcasts may be sent, so the last one is the one checked.
        Intent last = track.get(track.size() - 1);
        assertEquals("Canción", last.getStringExtra("REPRODUCTOR_MUSICA_TITULO"));
        assertEquals("Grupo", last.getStringExtra("REPRODUCTOR_MUSICA_ARTISTA"));
        assertEquals("Disco", last.getStringExtra("REPRODUCTOR_MUSICA_ALBUN"));
        assertTrue(last.getBooleanExtra("REPRODUCTOR_MUSICA_ESTADO_PLAY", false));
        String cover = sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH").get(0).getStringExtra("mMensaje");
        // Longer than 20 characters means the message carries data after the "600:624:" prefix,
        // unlike the bare prefix below and the "S/D" ending in the last rule test.
        assertTrue(cover.startsWith("600:624:") && cover.length() > 20);

        watch(621);
        watch(622);
        watch(623);
        // While playing, 621, 622 and 623 map to previous, pause and next, in that order.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT), keys);
    }

    // ---- rules ----

    @Test
    public void playPauseFromWatchPlaysWhenThePlayerIsPaused() {
        play(PlaybackState.STATE_PAUSED);
        watch(622);
        // With the player paused, the same 622 gives PLAY instead of PAUSE.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY), keys);
    }

    @Test
    public void noCoverIsSentWhileTheMusicServiceOptionIsOff() {
        play(PlaybackState.STATE_PLAYING);
        // Without option 450 set to "true", playback alone sends no cover.
        assertTrue(sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH").isEmpty());
        watch(620);
        // Code 620 from the watch is answered with the prefix and nothing after it.
        assertEquals("600:624:", sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH").get(0).getStringExtra("mMensaje"));
    }

    @Test
    public void turningCoversOffTellsTheWatch() {
        option(450, "true");
        play(PlaybackState.STATE_PLAYING);
        // Option 451 changes after play(); code 301 is the action WDPOCM broadcasts when its cover
        // row is clicked.
        option(451, "false");
        watch(301);
        List<Intent> out = sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
        assertEquals("600:624:S/D", out.get(out.size() - 1).getStringExtra("mMensaje"));
    }

    @Test
    public void statusPingIsAnsweredForMusic() {
        play(PlaybackState.STATE_PLAYING);
        app.sendBroadcast(new Intent("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ACTIVO_MUSICA", sent("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO_RESPUESTA").get(0).getStringExtra("parametro_1"));
    }
}
