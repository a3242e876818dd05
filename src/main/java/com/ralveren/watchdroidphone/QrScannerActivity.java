package com.ralveren.watchdroidphone;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Scans a code with the camera and returns it to the caller as a result.
 */
public class QrScannerActivity extends AppCompatActivity implements me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler {
	private String mTag = "PantLectorCodigoQR";
	private me.dm7.barcodescanner.zxing.ZXingScannerView mLectorCamara;
	private AppHelper mUtils;
	private DebugLogger mLogger;
	private boolean mLectorCamaraActivo = false;
    private boolean mLectorCamaraPermiso = false;
    
    // Recibe los resultados de los permisos
  	@Override
  	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  		// 1411 must match the request code used in onVerificarPermisos.
  		if (requestCode == 1411) {
  			int mContador;
  			boolean mActivoPermiso = false;
  			
  			try {
  				// Busco si se activaron los permisos para la camara
  				for (mContador=0; mContador<grantResults.length; mContador++) {
  					// Only the camera entry counts. The loop stops at the first grant.
  					if (permissions[mContador].equals(Manifest.permission.CAMERA)) {
  						if (grantResults[mContador] == PackageManager.PERMISSION_GRANTED) {
  							mActivoPermiso = true;
  							break;
  						}
  					}
  				}
  				
  				if (mActivoPermiso == true) {
  					// Se activaron los permisos de la camara
  					mLectorCamaraPermiso = true;
  				} else {
  					// Muestro un mensaje de mensaje de error
					AlertDialog.Builder mensaje = new AlertDialog.Builder(this);
      	    		mensaje.setMessage(getString(R.string.txt_mensaje_sin_permisos_camara));
      	    		mensaje.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
      					@Override
      					public void onClick(DialogInterface mDialogo, int mId) {
      						// Envio el resultado a la activdad para que lo gestione
      				        Intent mDataIntent = new Intent();
      				        // On denial the caller gets RESULT_OK with false and an empty code,
      				        // but only after the user taps OK.
      				        mDataIntent.putExtra("mResultadoQREscaneado", false);
      				        mDataIntent.putExtra("mCodigoQREscaneado", "");
      				        setResult(RESULT_OK, mDataIntent);
      				        finish();
      					}
      				});
      	    		mensaje.setIcon(android.R.drawable.ic_dialog_info);
      		  		mensaje.show();
      		  		return;
  					}
			} catch (Exception e) {
				mLogger.logError(mTag, "onRequestPermissionsResult", e);
			}
  		}
  	}

	/**
	 * Returns true without checking below API 23, where the permission is granted at install.
	 * Otherwise it returns false while the request is pending. The later grant then sets
	 * mLectorCamaraPermiso, and a following onResume starts the reader.
	 */
	private boolean onVerificarPermisos() {
        boolean mActivoPermisoCamara = true;
        
        try {        	
	        if (Build.VERSION.SDK_INT >= 23) {
	        	if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
	        		mActivoPermisoCamara = true;
	        	} else {
	        		mActivoPermisoCamara = false;
	        	}
	        	
	        	if (mActivoPermisoCamara == false) {
	        		// Solicita el permiso, el resultado se gestiona en la funcion onRequestPermissionsResult
	        		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1411);
	        	}
        	}
        } catch (Exception e) {
        	mLogger.logError(mTag, "onVerificarPermisos", e);
        }
        
	    return mActivoPermisoCamara;
	}

  	@Override
    public void handleResult(com.google.zxing.Result result) {
  		try {
	        // Envio el resultado a la activdad para que lo gestione
	        Intent mDataIntent = new Intent();
	        mDataIntent.putExtra("mResultadoQREscaneado", true);
	        // The scanned text is returned with true, and then the activity finishes after a 500
	        // ms vibration.
	        mDataIntent.putExtra("mCodigoQREscaneado", result.getText());
	        setResult(RESULT_OK, mDataIntent);
	        
	        // Vibra para reflejar el resultado
	        ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
	        
	        // Finalizo la actividad
	        finish();
  		} catch (Exception e) {
  			mLogger.logError(mTag, "onInicioCamara", e);
  		}
    }
  	
  	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// Inicializo el utils e error logger
		try {
    		mLogger = new DebugLogger(getApplicationContext());
    		mUtils = new AppHelper(getApplicationContext());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		
		try {
			// Permito acceso a la pantalla si es necesario
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
	        // Inicializa el control camara
			mLectorCamara = new me.dm7.barcodescanner.zxing.ZXingScannerView(this);
			setContentView(mLectorCamara);
			
			// Verifico si tengo permiso para la camara
        	mLectorCamaraPermiso = onVerificarPermisos();
		} catch (Exception e) {
			// If setup fails, a toast is shown and the activity finishes. mUtils is assumed to
			// have been built above.
			mUtils.showToast("Zxing reader problem");
			mLogger.logError(mTag, "onCreate", e);
			finish();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Stops the reader only if onResume started it, so repeated pauses do not stop it
			// twice.
			if (mLectorCamaraActivo == true) {
				mLectorCamaraActivo = false;
				mLectorCamara.stopCamera();
			}
			
			// Quito el permiso para acceso a la pantalla
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
    		mLogger.logError(mTag, "onPause", e);
    	}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Permito acceso a la pantalla si es necesario
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// The reader starts only once the permission is known. Until then resuming does
			// nothing.
			if (mLectorCamaraPermiso == true) {
				mLectorCamara.setResultHandler(this); // Registro el escucha para usar el mismo codigo cuando hay un nuevo resultado
				mLectorCamaraActivo = true;
				mLectorCamara.startCamera();				
			}
		} catch (Exception e) {
    		mLogger.logError(mTag, "onResume", e);
    	}
	}
}
