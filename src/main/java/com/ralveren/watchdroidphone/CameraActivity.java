/*
 * Runs a full-screen camera screen that is driven both by its own buttons and by messages from the
 * bound WDS service. onStart binds the service and hands it a reply messenger, and onStop tells
 * the service it is leaving and unbinds. onResume checks permissions, then openCamera picks the
 * front or back camera, restores the stored picture size and resizes the preview. onPause releases
 * the camera. Service messages can close the screen, switch cameras, shoot at once, or start a
 * countdown that ends in takePicture. openCamera and switchCamera share the camera, preview and
 * size fields and take the activity lock while changing them.
 */
package com.ralveren.watchdroidphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class CameraActivity extends AppCompatActivity {

	//region Variables
	private String tag = "PantCamara";						// Logger Tag
	private DebugLogger logger;				// Logger

	private Camera camera;												// Camera
	private int cameraId;											// Camera ID
	private CameraPreview preview;                                        // Preview

	private boolean serviceBound;                                        // Service Bound
	private Messenger serviceMessenger = null;                            // Service Messenger
	/**
	 * The Handler is built with the constructing thread's looper, the main thread for an activity,
	 * so replies run on the UI thread. onServiceConnected hands this messenger to the service as
	 * replyTo.
	 */
	private Messenger replyMessenger = new Messenger(new MessageHandler());    // Reply Messenger

	private boolean hasFrontCamera = false;                                // Has Front Camera
	/**
	 * Static, so the front/back choice outlives this activity instance within the process.
	 * switchCamera flips it, and openCamera, layoutPreview and the option keys 70/71 all read it.
	 */
	private static boolean useFrontCamera;                                // Use Front Camera
	/**
	 * Holds the "WxH" picture size in effect for the current camera. It is passed to the
	 * resolution picker as the current choice.
	 */
	private String savedResolution = "";                                // Saved Resolution

	/**
	 * Picture sizes per camera, filled by findClosestResolution. They stay 0 until a size has been
	 * resolved for that camera, and layoutPreview scales the preview from them.
	 */
	private int backWidth = 0;                                            // Back Width
	private int backHeight = 0;                                        // Back Height
	private int frontWidth = 0;                                        // Front Width
	private int frontHeight = 0;                                        // Front Height

	/**
	 * Seconds left in the countdown. Message 905 sets it to 4 and updateCountdown decrements it
	 * once per tick.
	 */
	private int countdown;                                            // Countdown
	private Thread countdownThread;                                    // Countdown Thread
	//endregion

	private void updateCountdown() {
		//region updateCountdown
		try {
			TextView textTomandoFoto = findViewById(R.id.textViewPantCamaraCuentaReg);		// Taking Photo Text
			ImageView imgPreview = findViewById(R.id.imageViewPantCamaraPreviewImagenTomada);	// Preview
			// Runs on the UI thread once per second. Starting from 4, the ticks give 3, 2 and 1,
			// each shown as a digit with the preview icon hidden. At 0 the ticker thread is
			// stopped, the text is cleared, the icon reappears and a picture is taken. A tick that
			// arrives after 0 goes below zero and only clears the text and stops the thread.
			countdown--;
			if (countdown == 0)
			{
				imgPreview.setVisibility(View.VISIBLE);
				if (countdownThread != null)
				{
					countdownThread.interrupt();
					countdownThread = null;
				}
				textTomandoFoto.setText("");
				textTomandoFoto.setVisibility(View.INVISIBLE);
				takePicture();
			}
			else
			{
				imgPreview.setVisibility(View.GONE);
				if (countdown > 0)
				{
					textTomandoFoto.setVisibility(View.VISIBLE);
					textTomandoFoto.setText(String.valueOf(countdown));
				}
				else
				{
					textTomandoFoto.setText("");
					textTomandoFoto.setVisibility(View.INVISIBLE);
					if (countdownThread != null)
					{
						countdownThread.interrupt();
						countdownThread = null;
					}
				}
			}
		}
		catch (Exception ex)
		{
			logger.logError(tag, "RetardoFoto", ex);
		}
		//endregion
	}
	
	private synchronized void openCamera() {
		//region OpenCam
		try {
			Camera.CameraInfo inf = new Camera.CameraInfo();																						// Camera Info
			// Opens the first camera whose facing matches useFrontCamera and records its index. If
			// no camera matches, the camera field keeps whatever value it already had.
			for (int cont = 0; cont < Camera.getNumberOfCameras(); cont++) {
				Camera.getCameraInfo(cont, inf);
				if (useFrontCamera) {
					if (inf.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						camera = Camera.open(cont);
						cameraId = cont;
						break;
					}
				} else {
					if (inf.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						camera = Camera.open(cont);
						cameraId = cont;
						break;
					}
				}
			}
			// The order matters. The camera must be attached before restoreSavedResolution,
			// because findClosestResolution reads this camera's parameters to fill the size
			// fields. layoutPreview(false) must come last, since it scales the preview from those
			// sizes.
			preview.setCamera(camera, cameraId);
			preview.updateCameraDisplayOrientation();
			restoreSavedResolution();
			layoutPreview(false);
		}
		catch (Exception ex)
		{
			logger.logError(tag, "onAbrirCamara", ex);
		}
		//endregion
	}

	private String buildResolutionList() {
		//region BuildResList
		String resoluciones = "";																												// Resolutions
		try {
			// Builds a colon-separated list of supported sizes, e.g. "4000x3000:1920x1080". With
			// no camera open the result is empty.
			if (camera != null) {
				for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
					if (resoluciones.equals("")) {
						resoluciones = String.valueOf(size.width) + "x" + String.valueOf(size.height);
					} else {
						resoluciones += ":" + String.valueOf(size.width) + "x" + String.valueOf(size.height);
					}
				}
			}
		}
		catch (Exception ex)
		{
			logger.logError(tag, "onBuscarResoluciones", ex);
		}
		return resoluciones;
		//endregion
	}

	private void switchCamera() {
		//region SwitchCam
		try {
			if (hasFrontCamera) {
				// Flips the choice and reopens under the same lock that openCamera uses. The
				// current device is released before the other one is opened. With no front camera,
				// only a toast is shown.
				synchronized (this) {
					useFrontCamera = !useFrontCamera;
					releaseCamera();
					openCamera();
				}
			} else {
				showToast(getString(R.string.txt_sin_camara_frontal));
			}
		} catch (Exception ex) {
			logger.logError(tag, "onCambiarCamara", ex);
		}
		//endregion
	}

	private void releaseCamera() {
		//region ReleaseCam
		try {
			// Stops the preview and detaches the camera from the preview before releasing it.
			// Setting the field to null makes takePicture, buildResolutionList and
			// findClosestResolution skip camera work until openCamera runs again.
			if (camera != null) {
				camera.stopPreview();
				preview.setCamera(null, 0);
				camera.release();
				camera = null;
			}
		} catch (Exception ex) {
			logger.logError(tag, "onCerrarCamara", ex);
		}
		//endregion
	}

	/**
	 * With nuevo true, as in onCreate, this creates the CameraPreview; with false it restarts the
	 * existing one with new sizes.
	 */
	private void layoutPreview(boolean nuevo) {
		//region LayoutPreview
		try {
			DisplayMetrics dm = new DisplayMetrics();				// Display Metrics
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			int ancho;												// Width
			int alto;												// Height
			int anchoCam;											// Cam Width
			int altoCam;											// Cam Height

			alto = dm.heightPixels;									// Obtenemos el alto y ancho de la pantalla disponible
			ancho = dm.widthPixels;

			if (useFrontCamera) {
				anchoCam = frontWidth;
				altoCam = frontHeight;
			} else {
				anchoCam = backWidth;
				altoCam = backHeight;
			}

			switch (getWindowManager().getDefaultDisplay().getRotation()) {
				case Surface.ROTATION_0:
				case Surface.ROTATION_180:
					// In portrait the preview height is camW times screenW / camH. For example, a
					// 1080-wide screen with a 4000x3000 picture size gives 4000*1080/3000 = 1440.
					// In landscape the width is computed the same way from the screen height.
					alto = (int) (anchoCam * ((double) ancho / (double) altoCam));
					break;
				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
					ancho = (int) (anchoCam * ((double) alto / (double) altoCam));
					break;
			}
			// When both camera sizes are still 0, as on the first call from onCreate, the product
			// is NaN and casts to 0. Only a zero width is reset to the screen width, so in
			// portrait the height stays 0 until openCamera calls this again.
			if (ancho <= 0) {
				ancho = dm.widthPixels;
			}
			if (nuevo) {
				preview = new CameraPreview(this, (SurfaceView) findViewById(R.id.surfaceViewPantCamara), ancho, alto, anchoCam, altoCam);
			} else {
				preview.startPreview(ancho, alto, anchoCam, altoCam);
			}
			preview.setKeepScreenOn(true);
		} catch (Exception ex) {
			logger.logError(tag, "onDibujarPantalla", ex);
		}
		//endregion
	}

	private void showToast(String mensaje)
	{
		//region Toast
		try
		{
			Toast toast = Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG);
			toast.show();
		}
		catch (Exception ignore) {}
		//endregion
	}
	
	private void restoreSavedResolution() {
		//region RestoreRes
		try {
			OpcionesStore store = new OpcionesStore(getApplicationContext());
			int opcion;
			// Stored option 71 holds the front camera's size and 70 the back camera's, the same
			// keys the resolution picker is told to update.
			if (useFrontCamera)
			{
				opcion = 71;
			}
			else
			{
				opcion = 70;
			}
			String resGuardada = store.getOption(opcion);
			savedResolution = resGuardada;
			// The stored value is checked against the open camera. If it is missing or
			// unsupported, the fallback size is written back. For example, an empty stored value
			// may become "1920x1080" and be saved. The database is closed afterwards.
			String resCalc = findClosestResolution(resGuardada);
			if (!savedResolution.equals(resCalc)) {
				savedResolution = resCalc;
				store.saveOption(opcion, resCalc);
			}
			store.closeDatabase();
		} catch (Exception ex) {
			logger.logError(tag, "onRecuperarResolucionesGuardadas", ex);
		}
		//endregion
	}

	private void takePicture()
	{
		//region TakePic
		try
		{
			// The raw-image callback is null and the preview object is passed as the JPEG
			// callback, so CameraPreview receives the encoded picture. The shutter callback does
			// nothing.
			if (camera != null)
			{
				//  Set the shutter callback
				camera.takePicture(new Camera.ShutterCallback() {
					@Override
					public void onShutter() {
					}
				}, null, preview);
			}
		}
		catch (Exception ex)
		{
			logger.logError(tag, "onSacarFoto", ex);
		}
		//endregion
	}
	
	private void checkFrontCamera() {
		//region CheckFrontalCam
		try {
			Camera.CameraInfo inf = new Camera.CameraInfo();
			// Sets the flag as soon as any camera faces front. Nothing in this class resets it to
			// false.
			for (int cont = 0; cont < Camera.getNumberOfCameras(); cont++) {
				Camera.getCameraInfo(cont, inf);
				if (inf.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					hasFrontCamera = true;
				}
			}
		} catch (Exception ex) {
			logger.logError(tag, "onVerificarFrontal", ex);
		}
		//endregion
	}

	private boolean checkPermissions() {
		//region Permissions
		boolean retorno = true;
		try {
			// From API 23 on, storage-write and camera permissions are checked at run time. Only
			// the missing ones are requested, with request code 1411. Returning false makes
			// onResume skip opening the camera. Below API 23 the method always returns true.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean datosOk = false;
				boolean localizParamsOk = false;

				datosOk = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
				localizParamsOk = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
				String[] permisos = new String[]{};
				if (!datosOk) {
					if (!localizParamsOk) {
						permisos = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
					} else {
						permisos = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
					}
				} else if (!localizParamsOk) {
					permisos = new String[]{Manifest.permission.CAMERA};
				}
				if (!datosOk || !localizParamsOk) {
					retorno = false;
					ActivityCompat.requestPermissions(this, permisos, 1411);
				}
			}
		}
		catch (Exception ex)
		{
			logger.logError(tag, "onVerificarPermisos", ex);
		}
		return retorno;
		//endregion
	}
	
	private String findClosestResolution(String actual) {
		//region ClosRes
		String resuelto = "";
		try
		{
			int anchoEncontrado = 0;
			int altoEncontrado = 0;
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();                                    // Camera Parameters
				boolean encontrado = false;
				// Parses the stored "WxH" and accepts it only if the camera lists that exact size.
				// Input such as "1920" or "abc" throws inside the inner try and counts as not
				// found.
				if (!actual.equals("")) {
					String[] res = actual.split("x");
					try {
						anchoEncontrado = Integer.parseInt(res[0]);
						altoEncontrado = Integer.parseInt(res[1]);
						for (Camera.Size size : params.getSupportedPictureSizes()) {
							if (size.width == anchoEncontrado && size.height == altoEncontrado) {
								encontrado = true;
								break;
							}
						}
					} catch (Exception ignore) {
						encontrado = false;
					}
				}
				if (!encontrado) {
					// Take the first 16:9 size, otherwise the first size listed
					anchoEncontrado = 0;
					altoEncontrado = 0;
					for (Camera.Size size : params.getSupportedPictureSizes()) {
						if (anchoEncontrado == 0) {
							anchoEncontrado = size.width;
							altoEncontrado = size.height;
						}
						// Both branches test whether the aspect ratio is within 0.01 of 16:9
						// (about 1.7778). For example, with sizes 4000x3000 (1.333) then
						// 1920x1080, the first is kept only as the fallback and the second is
						// chosen. If no size is close enough, the first size listed remains.
						if ((((double) size.width / (double) size.height) - (16.0 / 9.0)) < 0) {
							if ((-1.0 * (((double) size.width / (double) size.height) - (16.0 / 9.0))) <= 0.01) {
								anchoEncontrado = size.width;
								altoEncontrado = size.height;
								break;
							}
						} else {
							if (((double) size.width / (double) size.height) - (16.0 / 9.0) <= 0.01) {
								anchoEncontrado = size.width;
								altoEncontrado = size.height;
								break;
							}
						}
					}
				}
			}
			// Whatever the search gives is stored for the camera that useFrontCamera selects. With
			// no camera open that is 0x0, so the result is "0x0".
			if (useFrontCamera) {
				frontWidth = anchoEncontrado;
				frontHeight = altoEncontrado;
			} else {
				backWidth = anchoEncontrado;
				backHeight = altoEncontrado;
			}
			resuelto = String.valueOf(anchoEncontrado) + "x" + String.valueOf(altoEncontrado);
		}
		catch (Exception ex)
		{
			logger.logError(tag, "onBuscarResolucionesIniciales", ex);
		}
		return resuelto;
		//endregion
	}

	public void onClick(View v) {
		//region Click
		try {
			switch (v.getId()) {
				case R.id.imageButtonPantCamaraCambiarCamara:
					switchCamera();
					break;
				case R.id.imageButtonPantCamaraSacar:
					takePicture();
					break;
				// Opens the WDPOP picker with the size list, the current size, the option key to
				// update and a title. restoreSavedResolution re-reads the stored key on every
				// openCamera, so a new choice applies when this screen resumes.
				case R.id.imageButtonPantCamaraResolucion: {
					Intent intent = new Intent(getApplicationContext(), WDPOP.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putString("mOpcionesMostrar", buildResolutionList());
					bundle.putString("mOpcionGuardada", savedResolution);
					if (useFrontCamera) {
						bundle.putInt("mOpcionActualizar", 71);
					} else {
						bundle.putInt("mOpcionActualizar", 70);
					}
					bundle.putString("mTitulo", getString(R.string.txt_pant_camara_resolucion));
					intent.putExtras(bundle);
					startActivity(intent);
				}
				break;
				case R.id.imageViewPantCamaraPreviewImagenTomada:
					String mensaje;
					OpcionesStore store = new OpcionesStore(getApplicationContext());
					ImageView previewImagenTomada = findViewById(R.id.imageViewPantCamaraPreviewImagenTomada);
					// Option 72 is stored as the text "true" or "false", and anything else parses
					// as false. A tap flips it, saves it, swaps the icon and closes the database
					// before the toast.
					if (Boolean.parseBoolean(store.getOption(72))) {
						store.saveOption(72, "false");
						previewImagenTomada.setImageResource(R.mipmap.icono_preview_imagen_tomada_off);
						mensaje = getString(R.string.txt_preview_imagen_tomada_desac);
					} else {
						store.saveOption(72, "true");
						previewImagenTomada.setImageResource(R.mipmap.icono_preview_imagen_tomada_on);
						mensaje = getString(R.string.txt_preview_imagen_tomada_act);
					}
					store.closeDatabase();
					showToast(mensaje);
					break;
				case R.id.imageButtonPantCamaraSalir: {
					// Sends what=900 to the service with "parametro_1" set to "901", then closes
					// the screen.
					Message msg = Message.obtain(null, 900);
					Bundle bundle = new Bundle();
					String accion = String.valueOf(901);
					bundle.putString("parametro_1", accion);
					msg.setData(bundle);
					serviceMessenger.send(msg);
					finish();
				}
				break;
			}
		} catch (Exception ex) {
			logger.logError(tag, "onClick", ex);
		}
		//endregion
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder mensajero) {
			//region ServCon
			serviceMessenger = new Messenger(mensajero);
			serviceBound = true;
			Message msg = Message.obtain(null, 165, 1, 1);
			msg.replyTo = replyMessenger;
			try {
				serviceMessenger.send(msg);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			//endregion
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			//region ServDiscon
			serviceMessenger = null;
			//endregion
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//region Create
		super.onCreate(savedInstanceState);
		try {
			// Every catch block in this class logs through this logger, so it is created before
			// any other setup.
			logger = new DebugLogger(getApplicationContext());	// Crear logger.
		}
		catch (Exception ex)
		{
			showToast("Error al crear debug." + ex.getMessage());
		}
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// These flags let the screen show over the lock screen, turn the display on and stay
			// lit.
			getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_FULLSCREEN |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.pant_camara);
			if (Camera.getNumberOfCameras() == 0) {
				showToast(getString(R.string.txt_disp_sin_camara));
				finish();
			}
			checkFrontCamera();
			// The preview is created while the camera sizes are still zero. openCamera later sizes
			// it properly through layoutPreview(false).
			layoutPreview(true);
			String mensajeToast;
			ImageView imgPreview = findViewById(R.id.imageViewPantCamaraPreviewImagenTomada);	// Image Preview
			OpcionesStore storePreview = new OpcionesStore(getApplicationContext());
			// The saved preview setting picks the icon and the toast shown at startup. The store
			// is closed right after it is read.
			boolean mostrarPreview = Boolean.parseBoolean(storePreview.getOption(72));
			storePreview.closeDatabase();
			if (mostrarPreview)
			{
				imgPreview.setImageResource(R.mipmap.icono_preview_imagen_tomada_on);
				mensajeToast = getString(R.string.txt_preview_imagen_tomada_act) + ". " + getString(R.string.txt_preview_imagen_explicacion);
			}
			else
			{
				imgPreview.setImageResource(R.mipmap.icono_preview_imagen_tomada_off);
				mensajeToast = getString(R.string.txt_preview_imagen_tomada_desac);
			}
			showToast(mensajeToast);
		} catch (Exception ex) {
			logger.logError(tag, "onCreate", ex);
		}
		//endregion
	}

	@Override
	protected void onPause() {
		//region Pause
		try {
			// The camera is released on every pause and reopened in onResume, so it is held only
			// while this screen is in front.
			releaseCamera();
		} catch (Exception ex) {
			logger.logError(tag, "onPause", ex);
		}
		super.onPause();
		//endregion
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//region ReqPerms
		if (requestCode == 1411) {
			try {
				boolean todosOk = true;
				// For each denied permission a specific toast is shown. For each granted one,
				// action 301 is broadcast to the options listener, and a granted storage
				// permission is also broadcast to the notifications listener.
				for (int cont = 0; cont < grantResults.length; cont++) {
					String permiso = permissions[cont];
					if (grantResults[cont] != PackageManager.PERMISSION_GRANTED) {
						todosOk = false;
						if (permiso.equals(Manifest.permission.CAMERA)) {
							showToast(getString(R.string.txt_mensaje_sin_permisos_camara));
						} else {
							showToast(getString(R.string.txt_mensaje_sin_permisos_lectura_escritura));
						}
					} else {
						Intent intentNotifs = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
						intentNotifs.putExtra("NOTIFICACIONES_ACCION", 301);
						sendBroadcast(intentNotifs);
						if (permiso.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							Intent intentWl = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
							intentWl.putExtra("NOTIFICACIONES_ACCION", 301);
							sendBroadcast(intentWl);
						}
					}
				}
				// If every result was granted (including an empty result array), WDPC is launched.
				// This activity finishes in either case.
				if (todosOk) {
					Intent intent = new Intent(getApplicationContext(), WDPC.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				this.finish();
			} catch (Exception ex) {
				logger.logError(tag, "onRequestPermissionsResult", ex);
			}
		}
		//endregion
	}

	@Override
	protected void onResume() {
		//region Resume
		super.onResume();
		try {
			// The camera is opened only when all permissions are already granted. Otherwise the
			// permission dialog result decides what happens next.
			if (checkPermissions()) {
				openCamera();
			}
		}
		catch (Exception ex)
		{
			logger.logError(tag, "onResume", ex);
		}
		//endregion
	}

	@Override
	protected void onStart() {
		//region Start
		super.onStart();
		try {
			Intent intent = new Intent(this, WDS.class);
			// BIND_AUTO_CREATE creates the service if needed. The flag records whether binding
			// started, and onServiceConnected sets it again once connected.
			serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception ex) {
			logger.logError(tag, "onStart", ex);
		}
		//endregion
	}

	@Override
	protected void onStop() {
		//region Stop
		super.onStop();
		try {
			if (serviceBound) {
				try {
					if (serviceMessenger != null) {
						// Sends what=166 to tell the service this screen is stopping. A send
						// failure is ignored so the unbind below still runs.
						Message msg = Message.obtain(null, 166, 0, 0);
						serviceMessenger.send(msg);
					}
				} catch (Exception ignore) {
				}
				unbindService(serviceConnection);
				serviceBound = false;
			}
		}
		catch (Exception ex)
		{
			logger.logError(tag, "onStop", ex);
		}
		//endregion
	}

	/**
	 * Handles service requests on the UI thread: 902 closes the screen, 903 switches camera, 904
	 * shoots at once and 905 starts a four-second countdown.
	 */
	@SuppressLint("HandlerLeak")
	private class MessageHandler extends Handler {
		//region MsgHandler
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Este es el Handler para los mensajes de respuesta.
			try {
				int tipo = msg.what;
				switch (tipo) {
					case 902:
					{
						finish();
					}
					break;
					case 903:
					{
						switchCamera();
					}
					break;
					case 904:
					{
						takePicture();
					}
					break;
					case 905:
					{
						// Resets the count to 4 and interrupts any ticker that is already running,
						// so only one thread posts ticks. The new thread sleeps one second and
						// then posts updateCountdown to the UI thread, and it stops when
						// interrupted. The picture is therefore taken on the fourth tick, about
						// four seconds later.
						countdown = 4;
						if (countdownThread != null) {
							countdownThread.interrupt();
							countdownThread = null;
						}
						if (countdownThread == null) {
							countdownThread = new Thread() {
								@Override
								public void run() {
									try {
										while (!isInterrupted()) {
											Thread.sleep(1000);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													updateCountdown();
												}
											});
										}
									} catch (InterruptedException ignore) {
									}
								}
							};
						}
						countdownThread.start();
					}
					break;
				}
			} catch (Exception ex) {
				logger.logError(tag, "HandlerReplyMsg", ex);
			}
		}
		//endregion
	}
}
