/*
 * Lets the user browse the device's folders, starting at the external storage root, and pick one
 * file. cargarLista lists the current folder with subfolders first and files after, each group
 * sorted by name ignoring case. It keeps two parallel arrays: the row names, and type codes where
 * 0 means go up, 1 a folder, 2 a file and 99 an empty placeholder. The click handler and
 * FileListAdapter both read these arrays. Tapping "..." or a folder changes rutaActual and reloads
 * the list. Tapping a file saves its full path as a serialized String in the private file
 * WDRutaSelArchivo.ppg and closes the screen.
 */
package com.ralveren.watchdroidphone;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class PhoneFileSelectionScreen extends androidx.appcompat.app.AppCompatActivity {


	private DebugLogger logger;

	private String nombrePant = "PantArchivosEnviarSeleccionTelefono";

	/**
	 * Folder being shown. It always ends in File.separator, including the root "/", so names can
	 * be added to it directly; it only holds a file path after a file is chosen.
	 */
	private String rutaActual;

    /**
     * Same length as listaNombresTipoElementos: index i gives row i's name and its type code.
     */
    private String[] listaNombresElementos;
    private int[] listaNombresTipoElementos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			logger = new DebugLogger(getApplicationContext());
		} catch (Exception e) {
			showToast("Error al crear debug." + e.getMessage());
		}
		
		try {
			//Barra superior ocultada.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.pant_archivos_enviar_seleccion_telefono_main);
			
			//Toolbar principal de la pantalla
			Toolbar toolbar = findViewById(R.id.toolbarPantArchivosEnviarSeleccionTelefono);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View view) {
			    	finish(); //Cierra la pantalla
			    }
			});
    
            // A separator is added so that rutaActual ends in one, as cargarLista and the click
            // handler expect.
            rutaActual = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;    

			cargarLista();

		} catch (Exception e) {
			logger.logError(nombrePant, "onCreate", e);
		}
		
	}
    
    
    /**
     * Rebuilds both arrays, the adapter and the click listener for rutaActual; it runs again after
     * every move up or down.
     */
    private void cargarLista(){
        try {
        
            TextView textViewPantArchivosEnviarSeleccionTelefonoRuta = (TextView)findViewById(R.id.textViewPantArchivosEnviarSeleccionTelefonoRuta);
            textViewPantArchivosEnviarSeleccionTelefonoRuta.setText(rutaActual);
        
            try{
                // The scroll is posted so it runs after the path text is laid out, which lets
                // fullScroll show the end of a long path.
                textViewPantArchivosEnviarSeleccionTelefonoRuta.post(new Runnable() {
                        @Override
                         public void run(){
                              try {
                                  HorizontalScrollView horizontalScrollViewPantArchivosEnviarSeleccionTelefonoRuta = (HorizontalScrollView)findViewById(R.id.horizontalScrollViewPantArchivosEnviarSeleccionTelefonoRuta);
                                  horizontalScrollViewPantArchivosEnviarSeleccionTelefonoRuta.fullScroll(View.FOCUS_RIGHT);
                              }catch (Exception e){}
                         }
                });
            }catch (Exception ex){}
        
            File[] listaArchivos;
            // listFiles returns null when the path cannot be listed, which leads to the else
            // branch below.
            listaArchivos = new File(rutaActual).listFiles();
        
			Comparator<File> fileComparator = new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// Names are upper-cased before comparing, so "b.txt" sorts after "A.txt".
					return String.valueOf(f1.getName().toUpperCase()).compareTo(f2.getName().toUpperCase());
				}
			};


            if(listaArchivos!=null){
				Arrays.sort(listaArchivos, fileComparator);
        
				//Agrega "..." al inicio
				if(rutaActual.equals(File.separator)){
					listaNombresElementos = new String[listaArchivos.length];
					listaNombresTipoElementos = new int[listaArchivos.length];
				}
				else {
					listaNombresElementos = new String[listaArchivos.length+1];
					listaNombresTipoElementos = new int[listaArchivos.length+1];
				
					listaNombresElementos[0]="...";
					listaNombresTipoElementos[0]=0;
				}
        
				// Starts after the "..." slot. For /sdcard/ holding folders Music and DCIM and the
				// file a.txt, the result is names ["...","DCIM","Music","a.txt"] with types
				// [0,1,1,2].
				int contador = 0;
				if(!rutaActual.equals(File.separator)) contador =1;
				
				//Agrega directorios
				for (File archivo : listaArchivos) {
					if(archivo.isDirectory()){
						listaNombresElementos[contador]=archivo.getName();
						listaNombresTipoElementos[contador]=1;
						contador++;
					}
				}

				//Agrega archivos
				for (File archivo : listaArchivos) {
					if(!archivo.isDirectory()){
						listaNombresElementos[contador]=archivo.getName();
						listaNombresTipoElementos[contador]=2;
						contador++;
					}
				}

			}else{ //En caso de archivo protegido
				listaNombresElementos = new String[1];
				listaNombresTipoElementos = new int[1];

				if(!rutaActual.equals(File.separator)){
					listaNombresElementos[0]="...";
					listaNombresTipoElementos[0]=0;
				}else{
					listaNombresElementos[0]="";
					listaNombresTipoElementos[0]=99;
				}
			}
        
			final FileListAdapter adapter = new FileListAdapter(this, listaNombresElementos, listaNombresTipoElementos);
    
			//Cargando la lista en la interfaz
			ListView listView = (ListView)findViewById(R.id.listViewPantArchivosEnviarSeleccionTelefono);
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View vi,	final int posicion, long idElemento) {
					try {
						switch(listaNombresTipoElementos[posicion]){
							case 0://Directorio anterior
								File directorio = new File(rutaActual);
								// File drops the trailing separator, so the parent of
								// "/sdcard/Music/" is "/sdcard", and a separator is added to give
								// "/sdcard/". A parent of "/" is used as it is, so the path never
								// becomes "//".
								if(directorio.getParent().equals(File.separator)){
									rutaActual = directorio.getParent();
								}else{
									rutaActual = directorio.getParent() + File.separator;
								}
								cargarLista();
							break;
							case 1: //Actualiza ruta al nuevo directorio
								rutaActual = rutaActual + listaNombresElementos[posicion] + File.separator;
								cargarLista();
							break;
                        
							case 2: //Archivo

								String rutaArchivo = rutaActual + listaNombresElementos[posicion];

								//Salvamos el estado de la ruta seleccionada hasta el momento, en un archivo.
								FileOutputStream fos = null;
								try {
									// MODE_PRIVATE replaces any earlier file. The path is written
									// with ObjectOutputStream, so it must be read back with
									// ObjectInputStream.
									fos = openFileOutput("WDRutaSelArchivo.ppg", Context.MODE_PRIVATE);
									ObjectOutputStream os = new ObjectOutputStream(fos);
									os.writeObject(rutaArchivo);
									os.close();
									rutaActual = rutaArchivo;

									try{Thread.sleep(500);}catch (Exception e){}
									finish();
								}catch (Exception e){
									logger.logError(nombrePant, "onItemClick", e);
									showToast("Error al guardar la ruta seleccionada.");
								}finally{
									// Closes the stream if writing failed partway; on success
									// os.close has already closed it, and a second close has no
									// effect.
									if(fos!=null){try{fos.close();}catch (Exception ex){}}
								}

							break;
						}
						
						
					} catch(Exception e){logger.logError(nombrePant, "onItemClick", e);}
				}
			});

		} catch (Exception e) { logger.logError(nombrePant, "onCargoLista", e); }
    }
    
    
    /**
     * Turns the parallel arrays into rows, with an icon picked by type code and the name as label.
     */
    private class FileListAdapter extends ArrayAdapter<String> {
  
		private final androidx.appcompat.app.AppCompatActivity context;
		private final String[] nombres;
		private final int[] tipos;
	  
		FileListAdapter(androidx.appcompat.app.AppCompatActivity context, String[] nombres, int[] tipos) {
			super(context, R.layout.pant_archivos_enviar_seleccion_telefono, nombres);
			this.context = context;
			this.nombres = nombres;
			this.tipos = tipos;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			//view es el row
	    	LayoutInflater inflater = context.getLayoutInflater();
	    	View rowView= inflater.inflate(R.layout.pant_archivos_enviar_seleccion_telefono, null, true);
	    	
	    	//Cargando el ícono
	 		ImageView archivoImageView = (ImageView) rowView.findViewById(R.id.imageViewPantArchivosEnviarSeleccionTelefono);
	 		// Type 99, or any other code, matches no case and keeps the image set in the row
	 		// layout.
	 		switch(tipos[position]){
				case 0:     //Volver el directorio anterios
					archivoImageView.setImageDrawable(getResources().getDrawable(R.mipmap.icono_volver));
					break;
				case 1: //Directorio
					archivoImageView.setImageDrawable(getResources().getDrawable(R.mipmap.icono_directorio));
					break;
				case 2: //Archivo
					archivoImageView.setImageDrawable(getResources().getDrawable(R.mipmap.icono_archivo));
					break;
	 		}
	 		
	    	//Cargando el nombre
	        TextView txtnombreArchivo = (TextView) rowView.findViewById(R.id.textViewPantArchivosEnviarSeleccionTelefonoNombreArchCarpeta);
	        txtnombreArchivo.setText(nombres[position]);
	        
	    	return rowView;
	    }
	}


	/**
	 * Shows a long toast; failures are ignored, so it can be called even when the logger could not
	 * be created.
	 */
	private void showToast(String mensaje){
		try{
			Toast toast = Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG);
			toast.show();
		}catch (Exception e){}
	}

}
