/*
 * Runs WDPC under Robolectric, with ShadowCamera as the hardware and a WatchLink whose watch
 * records what the phone sends it. Setup registers a back camera as id 0 and a front camera as id
 * 1, grants the camera and storage permissions, and makes AsyncTask work run inline, so saving a
 * picture finishes within the click. Each test opens the screen through open, which creates the
 * link once and waits for the watch's first message. The tests then check capture to the DCIM
 * folder, sending pictures to the watch, resolution choice per camera, the countdown, closing from
 * either side and the permission flow.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** WDPC: the phone camera run from the watch. Robolectric's camera shadow is the device. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created on the first open in a test and reused by later opens in it, so messages from every
     * screen build up on one watch.
     */
    private WatchLink link;

    @Before
    public void device() throws Exception {
        // Back camera as id 0 and front camera as id 1; the tests that switch camera expect these
        // ids.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTask work runs on the calling thread, so files exist as soon as the main looper is
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void noDevice() throws Exception {
        // The shadow keeps camera info statically, so it is cleared for the next test.
        ShadowCamera.clearCameraInfo();
    }

    private WDPC open() throws Exception {
        if (link == null) {
            link = new WatchLink(true);
            // Waits for the watch to have received a 20:25 message before the first screen is
            // built.
            WatchHost.until(() -> !link.watch.received("20:25").isEmpty());
        }
        WDPC a = Robolectric.buildActivity(WDPC.class, new Intent(app, WDPC.class)).setup().get();
        // Drains the work the screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The pictures the watch got. */
    private java.util.List<String> pictures() {
        // Messages starting 900:906: are the pictures delivered to the watch.
        return link.watch.received("900:906:");
    }

    @Test
    public void takesAPictureSavedUnderDcimAndSentToTheWatch() throws Exception {
        WDPC a = open();
        // The back camera, id 0, is the one opened first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // With nothing saved, option 70 holds 320x240, the first size of the list, and the preview
        // uses it.
        assertEquals("320x240", new OpcionesStore(app).getOption(70));
        Camera.Size preview = Camera.open(0).getParameters().getPreviewSize();
        assertEquals(320, preview.width);
        assertEquals(240, preview.height);

        a.findViewById(R.id.imageButtonPantCamaraSacar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Pictures land in DCIM/WatchDroid on external storage: exactly one file, named with eight
        // digits, an underscore, six digits and .jpg.
        File[] photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "WatchDroid").listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        // Sending to the watch completes apart from the save, hence the wait.
        WatchHost.until(() -> !pictures().isEmpty());
    }

    @Test
    public void withoutOption72ThePictureStaysOnThePhone() throws Exception {
        WDPC a = open();
        // Tapping the preview image leaves option 72 false and shows the toast saying preview is
        // off.
        a.findViewById(R.id.imageViewPantCamaraPreviewImagenTomada).performClick();
        assertEquals("false", new OpcionesStore(app).getOption(72));
        assertEquals(app.getString(R.string.txt_preview_imagen_tomada_desac), ShadowToast.getTextOfLatestToast());
        // 900:904 from the watch takes a picture; the file appearing in the folder shows that it
        // was taken.
        link.watch.send("900:904");
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "WatchDroid");
        WatchHost.until(() -> folder.list() != null && folder.list().length == 1);
        // A short pause, so that a send, had there been one, would have arrived before the check
        // that none did.
        Thread.sleep(300);
        assertTrue(pictures().isEmpty());
    }

    @Test
    public void resolutionChoiceGoesThroughTheChoiceListForTheCameraInUse() throws Exception {
        WDPC a = open();
        a.findViewById(R.id.imageButtonPantCamaraResolucion).performClick();
        // The resolution button starts WDPOP with the list of sizes, the saved size and the number
        // of the option to update.
        Intent choice = shadowOf(app).getNextStartedActivity();
        assertEquals(WDPOP.class.getName(), choice.getComponent().getClassName());
        assertEquals("320x240:640x480:800x600", choice.getStringExtra("mOpcionesMostrar"));
        assertEquals("320x240", choice.getStringExtra("mOpcionGuardada"));
        assertEquals(70, choice.getIntExtra("mOpcionActualizar", 0));

        // 900:903 switches to the front camera, id 1.
        link.watch.send("900:903");
        WatchHost.until(() -> ShadowCamera.getLastOpenedCameraId() == 1);
        a.findViewById(R.id.imageButtonPantCamaraResolucion).performClick();
        // On the front camera, the option to update is 71 instead of 70.
        assertEquals(71, shadowOf(app).getNextStartedActivity().getIntExtra("mOpcionActualizar", 0));
        a.findViewById(R.id.imageButtonPantCamaraCambiarCamara).performClick();
        // The switch button goes back to the back camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void savedResolutionIsKeptWhenTheCameraHasIt() throws Exception {
        // A size the camera lists is saved beforehand and stays unchanged when the screen opens.
        new OpcionesStore(app).saveOption(70, "640x480");
        open();
        assertEquals("640x480", new OpcionesStore(app).getOption(70));
    }

    @Test
    public void withoutFrontCameraSwitchingSaysSo() throws Exception {
        // Only a back camera remains, since CameraInfo.facing defaults to CAMERA_FACING_BACK.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        open().findViewById(R.id.imageButtonPantCamaraCambiarCamara).performClick();
        assertEquals(app.getString(R.string.txt_sin_camara_frontal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countdownTakesThePictureAfterThreeTwoOne() throws Exception {
        WDPC a = open();
        // 900:905 starts the countdown; each text is waited for in turn, ending with an empty
        // text, and then the picture reaches the watch.
        link.watch.send("900:905");
        TextView count = a.findViewById(R.id.textViewPantCamaraCuentaReg);
        for (String expected : new String[] {"3", "2", "1", ""}) {
            WatchHost.until(() -> expected.equals(count.getText().toString()));
        }
        WatchHost.until(() -> !pictures().isEmpty());
    }

    @Test
    public void exitAndTheWatchCloseTheCamera() throws Exception {
        WDPC a = open();
        // Exit tells the watch with 900:901 and finishes the screen.
        a.findViewById(R.id.imageButtonPantCamaraSalir).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WatchHost.until(() -> !link.watch.received("900:901").isEmpty());
        assertTrue(a.isFinishing());
        WDPC b = open();
        // The watch's 900:902 closes a second screen opened on the same link.
        link.watch.send("900:902");
        WatchHost.until(b::isFinishing);
    }

    @Test
    public void missingPermissionIsAskedAndGrantRestartsTheCamera() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        WDPC a = open();
        // With the camera denied, the screen asks again with request code 1411.
        assertEquals(1411, shadowOf(a).getLastRequestedPermission().requestCode);
        // Granting restarts WDPC and finishes this instance.
        a.onRequestPermissionsResult(1411, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(WDPC.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        WDPC b = open();
        String[] both = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // Storage granted but camera denied: the loop drains every started intent, none of which
        // may be WDPC, and the no-permission toast shows.
        b.onRequestPermissionsResult(1411, both, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        StringBuilder started = new StringBuilder();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.append(i.getComponent());
        assertFalse(started.toString(), started.toString().contains("WDPC"));
        assertEquals(app.getString(R.string.txt_mensaje_sin_permisos_camara), ShadowToast.getTextOfLatestToast());
    }
}
