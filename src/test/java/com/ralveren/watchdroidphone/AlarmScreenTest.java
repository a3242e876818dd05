/*
 * Runs the alarm activity WDPMP under Robolectric from a known baseline of silent ringer and ring
 * volume 1, then checks what the alarm does to sound, vibration and its dialog, and what it puts
 * back. start() sets that baseline and launches the screen, vibrating() reads the vibrator shadow,
 * and ok() confirms the latest dialog. The last two tests call Host.watchInRange, enable the
 * Bluetooth adapter and advance the main looper 30 seconds before waiting with WatchHost.until.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** WDPMP, which the service starts: 702 rings to find the phone, 705 is the anti-lost alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Presets the ringer and ring volume so the tests can tell the alarm's changes from the
     * starting state and check that it is restored. The alarm kind travels in the parametro_1
     * extra, and idling the looper runs work the activity posted during setup, such as showing its
     * dialog.
     */
    private WDPMP start(int what) {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        Intent intent = new Intent(app, WDPMP.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("parametro_1", what);
        WDPMP a = Robolectric.buildActivity(WDPMP.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /**
     * The latest dialog must be an AlertDialog or the cast throws. Draining the looper after the
     * click lets the dismissal's effects run before anything is asserted.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findPhoneRingsLoudUntilOkThenRestoresTheRinger() throws Exception {
        new WatchLink(true);
        WDPMP a = start(702);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The ring stream is raised from the preset 1 to the maximum the audio shadow reports.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(vibrating());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.txt_reloj_encontrado), message.getText().toString());

        ok();
        assertTrue(a.isFinishing());
        assertFalse(vibrating());
        // Both values are the ones start() set before launch, so confirming the dialog puts back
        // the user's ringer state.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void antiLostAlarmSoundsUntilTheWatchIsConnectedAgain() throws Exception {
        new WatchLink(false);
        WDPMP a = start(705);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.txt_desactivar_antiolvido), message.getText().toString());
        assertTrue(vibrating());

        Host.watchInRange(WatchLink.MAC);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Advances the looper clock by 30 seconds so work delayed after Bluetooth comes on gets to
        // run. The test then waits on the activity finishing, which is how the anti-lost alarm
        // ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        WatchHost.until(a::isFinishing);
        assertFalse(vibrating());
    }

    @Test
    public void findPhoneKeepsRingingWhenTheWatchConnects() throws Exception {
        new WatchLink(false);
        WDPMP a = start(702);
        watch.WatchStandIn watch = Host.watchInRange(WatchLink.MAC);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        WatchHost.until(() -> !watch.received("20:25").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        ok();
        assertTrue(a.isFinishing());
    }
}
