/*
 * Drives an android.hardware.Camera preview on the holder of a SurfaceView passed in, picks
 * preview and picture sizes close to a target, and saves the pictures taken. The constructor
 * registers this object as the holder's callback, so surfaceCreated runs setupCamera then
 * startCameraPreview, and surfaceChanged re-applies the display orientation. Every camera step
 * returns early until setCamera supplies a camera. setupCamera must run before a preview starts
 * because it chooses the sizes and allocates the frame buffer. onPictureTaken hands the JPEG bytes
 * to PhotoSaveTask, which rotates them, may broadcast a small Base64 copy, writes a full-quality
 * file and asks the media scanner to index it.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback {
    /**
     * Holder of the preview view passed to the constructor, not of this view itself; startPreview
     * and onPictureTaken reuse it to restart the preview.
     */
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private Context context;
    /**
     * Passed to Camera.getCameraInfo to tell a front camera from a back camera when computing
     * orientation, both for the display and for saved photos.
     */
    private int cameraId;
    /**
     * Single preview buffer that the camera fills and addCallbackBuffer hands back each time;
     * setupCamera sizes it as preview width × height × bits per pixel / 8.
     */
    private byte[] frameBuffer;
    /**
     * Target resolution that findPreviewSize and findPictureSize match against; startPreview can
     * replace it.
     */
    private int targetWidth;
    private int targetHeight;

    private DebugLogger debugLog;
    private String logTag = "PantCameraPreview";

    /**
     * The logger is created first so later failures can be logged; if creating it fails, only a
     * toast reports it. viewWidth and viewHeight fix the surface buffer size, while width and
     * height are the target camera resolution that setupCamera uses later.
     */
    public CameraPreview(Context context, SurfaceView previewView, int viewWidth, int viewHeight, int width, int height) {
        super(context);

        try {
            debugLog = new DebugLogger(context);
        } catch (Exception e) {
            showToast("Error al crear debug." + e.getMessage());
        }

        try {
            this.context = context;

            this.targetWidth = width;
            this.targetHeight = height;

            surfaceHolder = previewView.getHolder();
            surfaceHolder.setFixedSize(viewWidth, viewHeight);
            // Registering the callback is what makes surfaceCreated and surfaceChanged start and
            // restart the preview.
            surfaceHolder.addCallback(this);

            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (Exception e) {
            debugLog.logError(logTag, "CameraPreview", e);
        }
    }

    /**
     * Returns the supported size whose ratio is within 0.1 of width/height and whose height is
     * nearest the target; if no size qualifies, the nearest height regardless of ratio. For a
     * 640x480 target, 1280x720 (ratio 1.78) is skipped, 800x600 is 120 off in height and 640x480
     * is 0 off, so 640x480 wins. A null list gives null; an empty list fails at list.get(0) and
     * the catch returns null.
     */
    private Camera.Size findPreviewSize(List<Camera.Size> list, int width, int height) {
        double targetRatio = (double) width / height;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        try {
            if (list == null) return null;

            // Try to find an size match aspect ratio and size
            for (int i = list.size() - 1; i >= 0; i--) {
                Camera.Size size = list.get(i);

                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) <= 0.1) {
                    if (Math.abs(size.height - height) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - height);
                    }
                }
            }

            // Cannot find the one match the aspect ratio, ignore the requirement
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                // This pass runs forward, so ties here keep the earlier size.
                for (Camera.Size size : list) {
                    if (Math.abs(size.height - height) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - height);
                    }
                }
                if (optimalSize == null) {
                    optimalSize = list.get(0);
                }
            }

            return optimalSize;
        } catch (Exception e) {
            debugLog.logError(logTag, "onBuscarResolucionDefecto", e);
            return null;
        }
    }

    /**
     * An exact width and height match wins; otherwise the picture list goes through the same
     * ratio-then-height rule used for preview sizes.
     */
    private Camera.Size findPictureSize(List<Camera.Size> list, int width, int height) {
        try {
            // Try to find an exact size match
            for (Camera.Size size : list) {
                if (size.width == width && size.height == height) {
                    return size;
                }
            }

            return findPreviewSize(list, width, height);
        } catch (Exception e) {
            debugLog.logError(logTag, "onBuscarResolucionFoto", e);
            return findPreviewSize(list, width, height);
        }
    }

    private void showToast(String str) {
        try {
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
        } catch (Exception e) {

        }
    }

    // Para obtener los datos raw en vivo (no implementado)
    private void onFrame(byte[] data, Camera camera) {
    }

    // Para obtener los datos raw en vivo (no implementado)
    private void setPreviewCallback() {
        try {
            if (camera == null) {
                return;
            }

            // The buffer must be queued before frames arrive; the callback re-queues it after each
            // frame so the camera always has a buffer to fill.
            camera.addCallbackBuffer(frameBuffer);

            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {

                    onFrame(frameBuffer, camera);
                    camera.addCallbackBuffer(frameBuffer);
                }
            });
        } catch (Exception e) {
            debugLog.logError(logTag, "setCameraCallback", e);
        }
    }

    /**
     * Chooses preview and picture sizes, NV21 preview and JPEG pictures, and auto flash when
     * supported, then applies them all in one setParameters call. If a size lookup returns null,
     * the dereference below throws; the outer catch logs it and the camera keeps its previous
     * parameters.
     */
    private void setupCamera() {
        try {
            if (camera == null) {
                return;
            }

            Camera.Parameters params = camera.getParameters();

            Camera.Size size = findPreviewSize(params.getSupportedPreviewSizes(), targetWidth, targetHeight);
            Camera.Size pictureSize = findPictureSize(params.getSupportedPictureSizes(), targetWidth, targetHeight);

            params.setPreviewSize(size.width, size.height);
            params.setPictureSize(pictureSize.width, pictureSize.height);

            // Para obtener los datos raw en vivo (no implementado)
            params.setPreviewFormat(ImageFormat.NV21);
            params.setPictureFormat(ImageFormat.JPEG);

            // Flash lookup has its own try block, so a device without flash support still gets its
            // sizes applied.
            try {
                List<String> flashModes = params.getSupportedFlashModes();
                if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
            } catch (Exception e) {
                Log.e("WD", "Sin flash" + e.getMessage());
            }

            camera.setParameters(params);

            // Para obtener los datos raw en vivo (no implementado)
            int bufferSize = camera.getParameters().getPreviewSize().width * camera.getParameters().getPreviewSize().height;
            try {
                frameBuffer = new byte[bufferSize * ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8];
                setPreviewCallback();
            } catch (Exception e) {
                Log.e("WD", "Prev." + e.getMessage());
            }

        } catch (Exception e) {
            debugLog.logError(logTag, "setupCamera", e);
        }
    }

    /**
     * The preview must already be running when the continuous-picture focus mode is set here.
     * Synchronized with stopCameraPreview and startPreview, so start and stop calls on this object
     * do not interleave.
     */
    private synchronized void startCameraPreview(SurfaceHolder holder) {
        try {
            if (camera == null) {
                return;
            }

            camera.setPreviewDisplay(holder);
            camera.startPreview();

            Camera.Parameters params = camera.getParameters();

            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(params);
            }
        } catch (Exception e) {
            debugLog.logError(logTag, "startCameraPreview", e);
        }
    }

    private synchronized void stopCameraPreview() {
        try {
            if (camera == null) {
                return;
            }

            camera.stopPreview();
        } catch (Exception e) {
            debugLog.logError(logTag, "stopCameraPreview", e);
        }
    }

    /**
     * Lets the caller change the surface size and target resolution at runtime; the sizes and
     * buffer are recomputed before the preview restarts.
     */
    public synchronized void startPreview(int viewWidth, int viewHeight, int width, int height) {
        try {
            this.targetWidth = width;
            this.targetHeight = height;

            surfaceHolder.setFixedSize(viewWidth, viewHeight);
            setupCamera();
            startCameraPreview(surfaceHolder);
        } catch (Exception e) {
            debugLog.logError(logTag, "onInicioPreview", e);
        }
    }

    /**
     * Must be called before the surface callbacks can do anything, since each camera method
     * returns early on null. requestLayout runs onMeasure again for the new camera.
     */
    public void setCamera(Camera camera, int id) {
        try {
            this.camera = camera;
            cameraId = id;

            if (camera != null) {
                requestLayout();

                // get Camera parameters
                Camera.Parameters params = this.camera.getParameters();

                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    this.camera.setParameters(params);
                }
            }
        } catch (Exception e) {
            debugLog.logError(logTag, "setCamera", e);
        }
    }

    /**
     * Converts the window rotation to degrees and combines it with the sensor orientation. A back
     * camera with sensor 90 at rotation 0 gives (90 − 0 + 360) % 360 = 90. A front camera with
     * sensor 270 at rotation 90 gives (270 + 90) % 360 = 0, then (360 − 0) % 360 = 0. The +360
     * keeps the back-camera result non-negative.
     */
    public void updateCameraDisplayOrientation() {
        try {
            if (camera == null) {
                return;
            }

            // The cast requires the view's context to be an Activity; any other context throws,
            // and the outer catch logs it.
            int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();

            int degrees = 0;

            switch(rotation){
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }

            camera.setDisplayOrientation(result);
        } catch (Exception e) {
            debugLog.logError(logTag, "updateCameraDisplayOrientation", e);
        }
    }

    /**
     * Sizes the view to a 3:4 frame from the space offered. Width 1920 and height 1080 take the
     * first branch: h = 1080, w = (int)(1080 / 0.75 + 0.5) = 1440. Width 1080 and height 1920 give
     * w = 1080, h = 1440. The +0.5 rounds to the nearest pixel.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            final int width = MeasureSpec.getSize(widthMeasureSpec);

            int w, h;

            float frameRatio = 3f/4f;

            if (width > height * frameRatio) {
                h = height;
                w = (int) (h / frameRatio + 0.5);
            } else {
                w = width;
                h = (int) (w / frameRatio + 0.5);
            }

            setMeasuredDimension(w, h);
        } catch (Exception e) {
            debugLog.logError(logTag, "onMeasure", e);
        }
    }

    /*
     *
     * Eventos de la cámara
     *
     * */

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            // Stops the preview before the hand-off and restarts it right after; the save runs on
            // a background thread, so the preview does not wait for the file to be written.
            stopCameraPreview();
            new PhotoSaveTask().execute(data);
            startCameraPreview(surfaceHolder);
        } catch (Exception e) {
            debugLog.logError(logTag, "onPictureTaken", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // may not have display
            if (surfaceHolder.getSurface() == null) {
                return;
            }

            // Orientation is applied while the preview is stopped, then the preview restarts on
            // the holder given to the callback.
            stopCameraPreview();

            updateCameraDisplayOrientation();

            startCameraPreview(holder);
        } catch (Exception e) {
            debugLog.logError(logTag, "surfaceChanged", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            setupCamera();
            startCameraPreview(holder);
        } catch (Exception e) {
            debugLog.logError(logTag, "surfaceCreated", e);
        }
    }

    /**
     * Empty: the preview is not stopped and the camera is not released here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Rotates the JPEG to upright from the display rotation, with front cameras getting the
     * opposite quarter turn. It sends a shrunken Base64 copy when option 72 is "true", then writes
     * the rotated bitmap at quality 100 to DCIM/WatchDroid/<yyyyMMdd_HHmmss>.jpg and broadcasts a
     * media scan for it. A failure writing the file returns before the scan.
     */
    @SuppressLint("StaticFieldLeak")
    private class PhotoSaveTask extends AsyncTask<byte[], Void, Void> {
        @Override
        protected Void doInBackground(byte[]... jpeg) {
            try {
                String mPath = "";

                File sdImageMainDirectory = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "WatchDroid");
                // Creates DCIM/WatchDroid if it does not exist; if that fails, opening the
                // FileOutputStream below fails and the task returns without scanning.
                sdImageMainDirectory.mkdirs();

                @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                String timeStamp = dateFormat.format(Calendar.getInstance().getTime());

                mPath = sdImageMainDirectory.toString() + File.separator + timeStamp + ".jpg";

                File photo = new File(mPath);

                Bitmap originalBitmap = BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length);

                int displayRotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();

                boolean mirror = false;

                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mirror = true;
                }

                // Rotation is fixed per display rotation: at ROTATION_0 a back camera gets 90 and
                // a front camera 270, at ROTATION_180 the two swap, and ROTATION_90 and
                // ROTATION_270 give 0 and 180 for either camera.
                int cameraOrientation = 0;
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                        if(mirror) {
                            cameraOrientation = 270;
                        } else {
                            cameraOrientation = 90;
                        }
                        break;
                    case Surface.ROTATION_90:
                        cameraOrientation = 0;
                        break;
                    case Surface.ROTATION_180:
                        if(mirror) {
                            cameraOrientation = 90;
                        } else {
                            cameraOrientation = 270;
                        }
                        break;
                    case Surface.ROTATION_270:
                        cameraOrientation = 180;
                        break;
                    default:
                        cameraOrientation = 0;
                }

                // No new bitmap is made when no rotation is needed; the filter flag smooths the
                // rotated pixels.
                if(cameraOrientation > 0) {
                    Matrix matrix = new Matrix();

                    matrix.postRotate(cameraOrientation);

                    originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                }

                OpcionesStore store = new OpcionesStore(context);
                if(Boolean.parseBoolean(store.getOption(72))) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int compressPercent = 30;
                    Bitmap bitmap;

                    int maxQty = 700;

                    // Scales the longer side to 700 and the shorter side by an integer percentage.
                    // For 3000x4000, prop = 3000 × 100 / 4000 = 75, giving 525x700. Filtering is
                    // off for this scale.
                    if (originalBitmap.getHeight() > originalBitmap.getWidth()) {
                        int prop = originalBitmap.getWidth() * 100 / originalBitmap.getHeight();
                        bitmap = Bitmap.createScaledBitmap(originalBitmap, prop * maxQty / 100, maxQty, false);
                    } else {
                        int prop = originalBitmap.getHeight() * 100 / originalBitmap.getWidth();
                        bitmap = Bitmap.createScaledBitmap(originalBitmap, maxQty, prop * maxQty / 100, false);
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, compressPercent, baos);

                    String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                    int maxBytes = 50000;

                    // Quality drops in proportion to the overshoot: an encoded length of 120000
                    // gives 50000 × 30 / 120000 = 12. Only one retry is made.
                    if (encodedImage.length() > maxBytes) {
                        // Calidad inversamente proporcional al tamaño obtenido
                        compressPercent = maxBytes * 30 / encodedImage.length();
                        // Integer division gives 0 once the length exceeds 1,500,000; this raises
                        // it to 1.
                        if (compressPercent < 1) {
                            compressPercent++;
                        }

                        baos.reset();

                        bitmap.compress(Bitmap.CompressFormat.JPEG, compressPercent, baos);

                        encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    }

                    if(!encodedImage.trim().equals("")) {
                        Intent intent = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
                        intent.setPackage(context.getPackageName());
                        // The message is "900:906:" followed by the Base64 text, and setPackage
                        // limits the broadcast to this app's own package.
                        intent.putExtra("mMensaje", Integer.toString(900) + ":" + Integer.toString(906) + ":" + encodedImage);
                        context.sendBroadcast(intent);
                    }
                }
                // The store is closed whether or not option 72 was set, before the file is
                // written.
                store.closeDatabase();

                FileOutputStream fos = null;
                try {

                    fos = new FileOutputStream(photo);

                    // Saves the full-size rotated bitmap, not the compressed copy.
                    originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } catch (Exception ex) {
                    Log.e("WD", "Foto" + ex.getMessage());
                    return null;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ignored) {
                        }
                    }
                }

                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                Uri contentUri = Uri.fromFile(photo);
                mediaScanIntent.setData(contentUri);

                context.sendBroadcast(mediaScanIntent);
            } catch (Exception  e) {
                Log.e("WD", "Foto" + e.getMessage());
            }
            return null;
        }
    }

}
