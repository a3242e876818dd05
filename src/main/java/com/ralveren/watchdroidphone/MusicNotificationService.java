/*
 * Bridges the phone's active media player and the rest of the app. A RemoteController registered
 * with the AudioManager (which requires this notification listener to be enabled) feeds metadata
 * and play state into cached fields; each update is rebroadcast inside the app, and the album
 * cover is encoded as Base64 JPEG and sent as a Bluetooth message. CommandReceiver takes numeric
 * actions from the app to resend data, press media keys or reload options, while a second receiver
 * answers status queries. onCreate registers everything and onDestroy undoes it, each broadcasting
 * action 301.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;

@SuppressLint("NewApi") public class MusicNotificationService extends NotificationListenerService implements RemoteController.OnClientUpdateListener {
	/**
	 * Created and registered in onCreate and unregistered in onDestroy; media key presses and the
	 * artwork size both go through it.
	 */
	private RemoteController mRemoteController;
	private CommandReceiver mReceptorMensajes;
	/**
	 * Set to the application context in onCreate after the receivers are registered;
	 * onActualizoCover and onDestroy use it.
	 */
	private Context mContext;
	private String mTag = "WatchDroidServiceControlMusica";
	
	// Reproductor musica
	private String mReproductorMusicaArtista = "";
	private String mReproductorMusicaAlbun = "";
	private String mReproductorMusicaTitulo = "";
	/**
	 * True only while the last playback state was PLAYSTATE_PLAYING; case 622 reads it to choose
	 * between pause and play.
	 */
	private boolean mReproductorMusicaEstadoPlay;
	/**
	 * Base64 JPEG of the current cover, "" when there is none, or "S/D" when covers are switched
	 * off; onClientMetadataUpdate compares against it so an unchanged cover is not resent.
	 */
	private String mReproductorMusicaCover = "";
	
	// Opciones
	private boolean mOpcionPlayerMusicaEncendida;
		
	// Declaracion de receptores de mensajes
	class CommandReceiver extends BroadcastReceiver {	
		
		@Override
		public void onReceive(Context context, Intent MyIntent) {
			try {
				// Actions arrive as the int extra NOTIFICACIONES_ACCION; a missing extra gives 0,
				// which matches no case and is ignored.
				switch (MyIntent.getIntExtra("NOTIFICACIONES_ACCION", 0)) {
					case 620:
						// Solicitud para envio de datos del reproductor de musica
						onActualizoDatosReproductorMusica();
						// Sends both the text data and the cached cover, so a requester gets the
						// full state without waiting for the player to change track.
						onActualizoCover();
						break;
						
					case 621:
						// Control del reproductor de musica (Anterior)
						onEnviarTeclaAnterior();					
						break;
						
					case 622:
						// Play/pause is a toggle decided from the cached state: while playing it
						// sends pause, otherwise play.
						if (mReproductorMusicaEstadoPlay == true) {
							onEnviarTeclaPausar();							
						} else {
							onEnviarTeclaPlay();
						}
						break;
						
					case 623:
						onEnviarTeclaSiguiente();					
						break;
						
					case 301:
						// Carga las opciones de configuracion del servicio
						OpcionesStore mOpciones = new OpcionesStore(getApplicationContext());
						
						// Inicializo las opciones
			            mOpcionPlayerMusicaEncendida = false;
			            	
	            		// Comprueba si el servicio de musica esta encendido
			            if (Boolean.parseBoolean(mOpciones.getOption(450)) == true) {
			            	// Option 451 counts only when option 450 parses as true;
			            	// Boolean.parseBoolean reads anything but "true" (ignoring case),
			            	// including null, as false.
			            	mOpcionPlayerMusicaEncendida = Boolean.parseBoolean(mOpciones.getOption(451));
			            }
					    			    
					    if (mOpcionPlayerMusicaEncendida == true) {
					    	// Asks the player for artwork of 300 by 300; the cover code in
					    	// onClientMetadataUpdate then rescales it.
					    	mRemoteController.setArtworkConfiguration(300, 300);    			          	
					    } else {
					    	// With covers off, the marker "S/D" replaces any stored cover and is
					    	// sent at once, so the receiver drops the old image.
					    	mReproductorMusicaCover = "S/D";
					    	onActualizoCover();
					    }
						break;				
						
				}
			} catch (Exception e) {
				// Any failure inside a command is reported through onEnviarError instead of
				// propagating to the system.
				onEnviarError(mTag + "/////////////////ReceptorMensajes/////////////////" + e.getMessage());
			}
		}
  	}
	
	// Envio la portada del album por bluetooth
	private void onActualizoCover() {
		try {
			Intent miIntent = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
			// setPackage limits this broadcast to the app's own package.
			miIntent.setPackage(mContext.getPackageName());
			// Message layout is "600:624:" followed by the cover text, which may be empty or
			// "S/D".
			miIntent.putExtra("mMensaje", String.valueOf(600) + ":" + String.valueOf(624) + ":" + mReproductorMusicaCover);
			mContext.sendBroadcast(miIntent);
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////onActualizoCover/////////////////" + e.getMessage());
		}
	}
	
	private void onActualizoDatosReproductorMusica() {
		try {
			Intent miIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE_MUSICA_CAMBIOS_REPRODUCTOR_MUSICA");
			miIntent.putExtra("REPRODUCTOR_MUSICA_ESTADO_PLAY", mReproductorMusicaEstadoPlay);
			miIntent.putExtra("REPRODUCTOR_MUSICA_ARTISTA", mReproductorMusicaArtista);
			miIntent.putExtra("REPRODUCTOR_MUSICA_ALBUN", mReproductorMusicaAlbun);
			miIntent.putExtra("REPRODUCTOR_MUSICA_TITULO", mReproductorMusicaTitulo);
			
			// Sent after every metadata or play-state change and on request 620; listeners get all
			// four values each time.
			sendBroadcast(miIntent);
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////onActualizoDatosReproductorMusica/////////////////" + e.getMessage());
		}
	}
	
	// Envio un error por broadcast
	private void onEnviarError(String mMensajeError) {
		try {			        	    
        	// Creo el Intent para los datos
    		Intent miIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_ERROR");
    		// Errors go out as action 506 with the text under NOTIFICACIONES_TEXTO_ERROR; failures
    		// here are swallowed so reporting an error never calls itself again.
    		miIntent.putExtra("NOTIFICACIONES_ACCION", 506);
    		miIntent.putExtra("NOTIFICACIONES_TEXTO_ERROR", mMensajeError);
    		sendBroadcast(miIntent);
		} catch (Exception e) {
			
		}
	}
	
	private boolean sendMediaKey(int mType) {
		try {
			// Envia la tecla multimedia (Next - Back - Pause - Play)
			KeyEvent mTecla = new KeyEvent(KeyEvent.ACTION_DOWN, mType);
			// A press is a key-down followed by a key-up of the same code; the result is true only
			// when the controller accepted both.
			boolean mResultadoAction = mRemoteController.sendMediaKeyEvent(mTecla);
			mTecla = new KeyEvent(KeyEvent.ACTION_UP, mType);
			boolean mResultadoDown = mRemoteController.sendMediaKeyEvent(mTecla);
			return mResultadoAction && mResultadoDown;
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////sendKeyEvent/////////////////" + e.getMessage());
			return false;
		}
	}
	
	private void onEnviarTeclaSiguiente() {
		try {
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////sendNextKey/////////////////" + e.getMessage());
		}
	}
	
	private void onEnviarTeclaPausar() {			
		try {
			// If the player rejects a direct pause key, the play/pause toggle key is sent instead;
			// onEnviarTeclaPlay does the same for play.
			if (sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE) == false) {
				sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			}
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////sendPauseKey/////////////////" + e.getMessage());
		}
	}
	
	private void onEnviarTeclaPlay() {
		try {
			if (sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY) == false) {
				sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			}
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////sendPlayKey/////////////////" + e.getMessage());
		}		
	}
	
	private void onEnviarTeclaAnterior() {
		try {
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////sendPreviousKey/////////////////" + e.getMessage());
		}	
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
	
	@Override
	public void onClientChange(boolean clearing) {
		try {
			// A new or cleared client empties the cache; nothing is broadcast until the next
			// metadata or state update.
			mReproductorMusicaArtista = "";
			mReproductorMusicaAlbun = "";
			mReproductorMusicaTitulo = "";
			mReproductorMusicaCover = "";
			mReproductorMusicaEstadoPlay = false;
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////onClientChange/////////////////" + e.getMessage());
		}
	}
	
	@Override
	public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
		String mReproductorMusicaCoverTemp = "";
		boolean mActualizoCover = false; 
		
		try {
			// Artist falls back to the album artist, then to "".
			mReproductorMusicaArtista = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, ""));
			mReproductorMusicaAlbun = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "");
			mReproductorMusicaTitulo = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////onClientMetadataUpdate/////////////////" + e.getMessage());
		}
		
		// Si la opcion de importar portadas esta habilitada lo hago
		try {
			// Cover handling runs only with the option on; otherwise the stored cover is left as
			// is.
			if (mOpcionPlayerMusicaEncendida == true) {
				// Busca la portada del album
				Bitmap mAlbunImagen = metadataEditor.getBitmap(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK, null);
	
				// Without artwork the temporary cover stays "", so a previous cover is replaced by
				// "" and resent.
				if (mAlbunImagen != null) {		
					ByteArrayOutputStream mStream = new ByteArrayOutputStream();
							
					if (mAlbunImagen.getHeight() > mAlbunImagen.getWidth()) {
						// Si mide mas de alto la adapto para que mida como mucho el maximo de alto
						mAlbunImagen = Bitmap.createScaledBitmap(mAlbunImagen, (((mAlbunImagen.getWidth() * 100 / mAlbunImagen.getHeight()) * 700) / 100), 700, false);
					} else {
						// Si mide mas de ancho la adapto para que mida como mucho el maximo de ancho
						mAlbunImagen = Bitmap.createScaledBitmap(mAlbunImagen, 700, (((mAlbunImagen.getHeight() * 100 / mAlbunImagen.getWidth()) * 700) / 100), false);
					}
											
					// First pass at JPEG quality 30, then Base64 with the DEFAULT flag, which
					// inserts line breaks into the text.
					mAlbunImagen.compress(Bitmap.CompressFormat.JPEG, 30, mStream);
					mReproductorMusicaCoverTemp = Base64.encodeToString(mStream.toByteArray(), Base64.DEFAULT);
					
					// Si el bitmap ocupa mucho lo ajusto
					if (mReproductorMusicaCoverTemp.length() > 50000) {
						// Quality shrinks as the first result grows: 75000 characters give
						// 1500000/75000 = 20. Above 1500000 characters the quotient is 0 and the
						// next line lifts it to 1.
						int mCompresionTemp = 1500000 / mReproductorMusicaCoverTemp.length();
						
						if (mCompresionTemp < 1) mCompresionTemp = mCompresionTemp + 1;
						
						// The stream is cleared so the second JPEG does not follow the first in
						// the same bytes.
						mStream.reset();
						
						mAlbunImagen.compress(Bitmap.CompressFormat.JPEG,  mCompresionTemp, mStream);
						mReproductorMusicaCoverTemp = Base64.encodeToString(mStream.toByteArray(), Base64.DEFAULT);
					}
				}
					
				// Si la portada cambio hay que actualizarla
				if (mReproductorMusicaCoverTemp.equals(mReproductorMusicaCover) == false) {
					mReproductorMusicaCover = mReproductorMusicaCoverTemp;
					mActualizoCover = true;
				}
			}
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////onClientMetadataUpdate//Cover///////////////" + e.getMessage());
		}
			
		// Actualizo el cover
		if (mActualizoCover == true) {
			onActualizoCover();
		}
		
		// Actualizo los datos de la app
		try {
			// Text data is broadcast on every metadata update, even when the cover did not change.
			onActualizoDatosReproductorMusica();
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////onClientMetadataUpdate//ActDatos///////////////" + e.getMessage());
		}		
	}
	
	@Override
	public void onClientPlaybackStateUpdate(int state) {
		try { 		
			// Any state other than PLAYSTATE_PLAYING, such as paused, buffering or stopped, counts
			// as not playing.
			if (state != RemoteControlClient.PLAYSTATE_PLAYING) {
				mReproductorMusicaEstadoPlay = false;
			} else {
				mReproductorMusicaEstadoPlay = true;
			}
			
			onActualizoDatosReproductorMusica();
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////onClientPlaybackStateUpdate/////////////////" + e.getMessage());
		}
	}
	
	/**
	 * This overload also receives position and speed, but only the state is used, exactly as in
	 * the single-argument version.
	 */
	@Override
	public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
		try {				
			if (state != RemoteControlClient.PLAYSTATE_PLAYING) {
				mReproductorMusicaEstadoPlay = false;
			} else {
				mReproductorMusicaEstadoPlay = true;
			}
			
			onActualizoDatosReproductorMusica();	
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////onClientPlaybackStateUpdate/////////////////" + e.getMessage());
		}
	}
	
	@Override
	public void onClientTransportControlUpdate(int transportControlFlags) {

	}
	
	@Override
	public void onCreate() {
		try {
			// Creo el evento para recibir los mensajes de la aplicacion
			mReceptorMensajes = new CommandReceiver();
			
			// Registro el receptor de mensajes
			IntentFilter filter = new IntentFilter();
	        filter.addAction("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE_MUSICA");
	        // From API 33 (TIRAMISU) the receiver is registered as not exported; older versions
	        // instead require senders to hold the app's INTERNAL_BROADCASTS permission.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        	registerReceiver(mReceptorMensajes, filter, Context.RECEIVER_NOT_EXPORTED);
	        } else {
	        	registerReceiver(mReceptorMensajes, filter, "com.ralveren.watchdroidphone.permission.INTERNAL_BROADCASTS", null);
	        }
	        
	        // Registro el receptor de mensajes de estado de servicio
			IntentFilter filterEstado = new IntentFilter();
			filterEstado.addAction("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO");
	        // mReceptorEstadoServicio is built when the service object is constructed, so it
	        // already exists when registered here.
	        registerReceiver(mReceptorEstadoServicio, filterEstado); 
	        
	        mContext = getApplicationContext();
	        
    	    // Passing this as the update listener routes the player's data into the onClient*
    	    // callbacks above.
    	    mRemoteController = new RemoteController(mContext, this);
    	    AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    	    mAudioManager.registerRemoteController(mRemoteController);
    	    
			// El servicio se activo, aviso a la app
			Intent miIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
    		miIntent.putExtra("NOTIFICACIONES_ACCION", 301);
    		// Action 301 announces that the service started; onDestroy sends the same code when it
    		// stops.
    		sendBroadcast(miIntent);
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////onCreate/////////////////" + e.getMessage());
		}
		
    	// Options load in their own try so they are read even if registration above failed; this
    	// mirrors case 301 except that no "S/D" cover is sent.
    	try {
    		// Carga las opciones de configuracion del servicio
			OpcionesStore mOpciones = new OpcionesStore(getApplicationContext());
			
			// Inicializo las opciones
            mOpcionPlayerMusicaEncendida = false;
            	
    		// Comprueba si el servicio de musica esta encendido
            if (Boolean.parseBoolean(mOpciones.getOption(450)) == true) {
            	mOpcionPlayerMusicaEncendida = Boolean.parseBoolean(mOpciones.getOption(451));
            }
		    			    
		    if (mOpcionPlayerMusicaEncendida == true) {
		    	mRemoteController.setArtworkConfiguration(300, 300);    			          	
		    }
        } catch (Exception e) {
        	onEnviarError(mTag + "/////////////////onCreate - mOpciones/////////////////" + e.getMessage());
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			// Finalizo el receptor de mensajes
			unregisterReceiver(mReceptorMensajes);
			
			// Finalizo el receptor de mensajes de estado del servicio
			unregisterReceiver(mReceptorEstadoServicio);	
			
			// Elimino el remote controller del audio manager
			AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			// Unregistering stops RemoteController callbacks before the stop broadcast goes out.
			mAudioManager.unregisterRemoteController(mRemoteController);
					    	    
			// El servicio se termino, aviso a la app
			Intent miIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
    		miIntent.putExtra("NOTIFICACIONES_ACCION", 301);
    		sendBroadcast(miIntent);
		} catch (Exception e) {
			onEnviarError(mTag + "/////////////////onDestroy/////////////////" + e.getMessage());
		}
	}
	
    private BroadcastReceiver mReceptorEstadoServicio = new BroadcastReceiver() { 		   
  		@Override
  		public void onReceive(Context mContext, Intent MyIntent) {
  			try {
  				if (MyIntent.getAction().equals("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO")) {  					
  					// Respondo que el servicio de musica esta activo
  		        	Intent miIntent = new Intent("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO_RESPUESTA");  		        	
 		        	// The reply carries "ACTIVO_MUSICA" under parametro_1, which lets the app tell
 		        	// that this service is running.
 		        	miIntent.putExtra("parametro_1", "ACTIVO_MUSICA");        	
  					sendBroadcast(miIntent);
  				}
  			} catch (Exception e) {
  				onEnviarError(mTag + "-mNotificacionesGenerales-" + e.getMessage());
  			}  		
  		}
    };
}
