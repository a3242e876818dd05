/*
 * Lets the user browse folders listed by the bound WDS service and save the chosen path. onStart
 * binds the service. onServiceConnected then registers this activity's Messenger with message 151
 * and asks for the first listing. HandlerReplyMsg turns each reply into the current path and the
 * rows built by onLoadList. Tapping a folder or the "..." row sends a new request through
 * onSolicitListaDir, and its reply rebuilds the list. The button writes the current path to a
 * private file and finishes, and onStop sends 152 and unbinds.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class RutaSeleccionActivity extends AppCompatActivity{

    /**
     * Tag passed to each logger.logError call.
     */
    private String screenName="PantArchivosEnviarSeleccionReloj";
    private DebugLogger logger;

    /**
     * Parallel arrays rebuilt by onLoadList. Each index holds an entry name and its type code, and
     * the click listener reads both by list position.
     */
    private String[] mEntrysList;
    private int[] mEntryIcons;
    /**
     * Set from service replies and extended on folder clicks. It stays null until the first reply,
     * so the first request carries an empty path.
     */
    private String mActualPath;

    private Messenger mServiceMessenger = null;
    /**
     * Sent as replyTo so the service can answer. HandlerReplyMsg uses the no-argument Handler
     * constructor, which ties it to the looper of the thread creating the activity, so replies run
     * on the main thread.
     */
    private Messenger mMessenger = new Messenger(new HandlerReplyMsg());
    private boolean mConnected;
    private boolean mBound;
    /**
     * Starts as the local File.separator and is replaced by the separator sent with reply 372. It
     * is used to build paths and to detect the root.
     */
    private String mFileSeparator;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {

                mServiceMessenger = new Messenger(service);
                mConnected=true;
                // Sent before the folder request so the service has the reply Messenger first;
                // both go through the same Messenger in order.
                Message msg = Message.obtain(null, 151, 1, 1);
                msg.replyTo = mMessenger;
                mServiceMessenger.send(msg);
                // The first folder request goes once the service is bound: sent from onCreate it is lost.
                onSolicitListaDir(371);

            } catch (Exception ex) {
                logger.logError(screenName,"mConnection",ex);
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the messenger is cleared. mBound stays set, so onStop still unbinds.
            mServiceMessenger = null;
            mConnected=false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        try {logger = new DebugLogger(getApplicationContext());}catch (Exception ex){
            showToast("Error al crear debug."+ex.getMessage());
        }

        try {
            // Android requires requestWindowFeature to be called before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pant_archivos_enviar_seleccion_reloj_main);
            Toolbar mToolbar = (Toolbar)findViewById(R.id.toolbarPantArchivosEnviarSeleccionReloj);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            mFileSeparator = File.separator;
            //Solicito la info de los directorios
            Message msg = Message.obtain(null,370, 0, 0);
            Bundle mBundle = new Bundle();
            mBundle.putInt("parametro_1",371);
            msg.setData(mBundle);
            try{
                mServiceMessenger.send(msg);
            }catch (Exception ex){}

        }catch (Exception ex){logger.logError(screenName,"onCreate",ex);}

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        try
        {
            // The service messenger exists only after this bind completes, so onServiceConnected
            // sends the first folder request.
            mBound = bindService(new Intent(this,WDS.class), mConnection,Context.BIND_AUTO_CREATE);

        }catch (Exception ex){logger.logError(screenName,"onStart",ex);}
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        try
        {
            // Unbinding happens whenever the bind was made; message 152 goes only while a service
            // messenger exists. A failed send does not stop the unbind.
            if(mBound){
                try
                {
                    if (mServiceMessenger != null) {
                        Message msg = Message.obtain(null, 152, 0, 0);
                        mServiceMessenger.send(msg);
                    }
                } catch (Exception ex){}
                unbindService(mConnection);
                mBound=false;
                mConnected=false;
            }
        }catch (Exception ex){logger.logError(screenName,"onStop",ex);}
    }

    @SuppressLint("HandlerLeak")
    private class HandlerReplyMsg extends Handler {
        /**
         * Replies with what 370 carry a subcode in parametro_1. 372 brings the starting path and
         * separator and triggers a 373 request for that folder's contents. 374 brings a listing
         * for the current path. 376 brings a new path in parametro_2 with its listing in
         * parametro_3. Replies with what 2 carry a connection state, and any value other than 51
         * closes the screen.
         */
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 370:
                        int mensaje2Num = msg.getData().getInt("parametro_1");
                        switch (mensaje2Num) {
                            case 372:
                                mActualPath = msg.getData().getString("parametro_2");
                                onSolicitListaDir(373);
                                mFileSeparator = msg.getData().getString("mFileSeparator");
                                break;
                            case 374:
                                onLoadList(msg.getData().getString("parametro_2"));
                                break;
                            case 376:
                                mActualPath = msg.getData().getString("parametro_2");
                                onLoadList(msg.getData().getString("parametro_3"));
                                break;
                        }
                        break;

                    case 2:
                        if (msg.getData().getInt("mUltimoEstadoConexion") != 51) {
                            finish();
                        }
                        break;

                }
            } catch (Exception ex) {
                logger.logError(screenName,"HandlerReplyMsg",ex);
            }
        }

    }

    private void showToast(String message){
        try {Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();}catch (Exception ex){}
    }

    /**
     * Sends message 370 with the request code in parametro_1 and the current path in parametro_2.
     * The path is UTF-8 encoded and then Base64-encoded with the DEFAULT flag, which can add line
     * breaks. If mActualPath is null, the encoding throws and an empty string is sent. A failed
     * send is dropped silently.
     */
    private void onSolicitListaDir(int request){
        try {
            //Solicito la info de los directorios
            String mActualPathCod="";
            try{
                mActualPathCod =  Base64.encodeToString(mActualPath.getBytes("UTF-8"),Base64.DEFAULT);
            }catch (Exception ex){}
            Message msg = Message.obtain(null, 370, 0, 0);
            Bundle mBundle = new Bundle();
            mBundle.putInt("parametro_1", request);
            mBundle.putString("parametro_2", mActualPathCod);
            msg.setData(mBundle);
            try {
                mServiceMessenger.send(msg);
            } catch (Exception ex) {
            }
        }catch (Exception ex){
            logger.logError(screenName,"onSolicitoInformacionCarpetasArchivos",ex);
        }
    }

    //Creo la lista de la información recibida

    private void onLoadList(String mDirContent) {
        try
        {

            TextView mActualPathOV = (TextView)findViewById(R.id.textViewPantArchivosEnviarSeleccionRelojRuta);
            mActualPathOV.setText(mActualPath);

            try {
                // Posted so it runs after the new path text is laid out. It scrolls the path bar
                // to its right end so the deepest folder name stays visible.
                mActualPathOV.post(new Runnable() {
                    public void run() {
                        try {
                            HorizontalScrollView mScrollViewListas = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewPantArchivosEnviarSeleccionRelojRuta);
                            mScrollViewListas.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ex) {
                            //do nothing
                        }
                    }
                });
            }catch (Exception ex){//do nothing
            }

            // Entries are separated by "////WD_SEP_AR_DI_TIPO////", and each one has the form
            // "name////WD_SEP_AR_DI////type". Example:
            // "a////WD_SEP_AR_DI////1////WD_SEP_AR_DI_TIPO////b.txt////WD_SEP_AR_DI////2" below
            // the root gives the rows "...", "a" and "b.txt" with types 0, 1 and 2.
            String[] mDirArray = mDirContent.split("////WD_SEP_AR_DI_TIPO////");

            // Only the first entry's type is checked for "99".
            String mDirInfo = mDirArray[0].split("////WD_SEP_AR_DI////")[1];

            int mDirCount;

            if(!mDirInfo.equals("99")){

                // The root test compares the whole path with the separator, such as "/". Any other
                // path gets a leading "..." row of type 0, so entries start at index 1.
                if (!mActualPath.equals(mFileSeparator)) {
                    // Ingresa si no esta en el directorio raiz
                    mDirCount = 1;
                    mEntrysList = new String[mDirArray.length + mDirCount];
                    mEntryIcons = new int[mDirArray.length + mDirCount];
                    mEntrysList[0] = "...";
                    mEntryIcons[0] = 0;
                } else {
                    // ingresa si es el directorio raiz
                    mDirCount = 0;
                    mEntrysList = new String[mDirArray.length + mDirCount];
                    mEntryIcons = new int[mDirArray.length + mDirCount];
                }

                int mItemCount = 0 + mDirCount;

                for (String mActualEntryInfo : mDirArray) {
                    String[] mDirTemp = mActualEntryInfo.split("////WD_SEP_AR_DI////");

                    mEntrysList[mItemCount] = mDirTemp[0];
                    // A non-numeric type throws here, and the list view keeps its previous
                    // adapter.
                    mEntryIcons[mItemCount] = Integer.parseInt(mDirTemp[1]);
                    mItemCount++;
                }
            }else{
                mEntrysList=new String[1];
                mEntryIcons = new int[1];
                // With type 99 there is a single row. Below the root it is "..." for going up. At
                // the root it is a blank row of type 99, which shows no icon and ignores clicks.
                if (!mActualPath.equals(mFileSeparator)) {
                    // Ingresa si no esta en el directorio raiz
                    mEntrysList[0] = "...";
                    mEntryIcons[0] = 0;
                }else{
                    mEntrysList[0] = "";
                    mEntryIcons[0] = 99;
                }
            }

            // Create a customized ArrayAdapter
            EntryAdapter adapter= new EntryAdapter
                    ( this, mEntrysList, mEntryIcons);

            ListView dirlist = (ListView)findViewById(R.id.listViewPantArchivosEnviarSeleccionReloj);
            dirlist.setAdapter(adapter);

            dirlist.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id)
                {
                    try {
                        // Type 1 appends the name and separator to the path, for example "/data/"
                        // + "logs" gives "/data/logs/", and asks for that folder's contents with
                        // 373. Type 0 sends 375 with the current path and leaves the path
                        // unchanged here. Other types do nothing.
                        int mItemType=mEntryIcons[position];
                        switch (mItemType)
                        {

                            case 1:
                                mActualPath = mActualPath + mEntrysList[position] + mFileSeparator;
                                //Envio la ruta y pido los archivos
                                onSolicitListaDir(373);
                                break;
                            case 0:
                                onSolicitListaDir(375);
                                break;
                        }

                    }catch (Exception ex){logger.logError(screenName,"onItemClick",ex);}

                }
            });

        }catch (Exception ex){logger.logError(screenName,"onCargoLista",ex);}
    }

    private class EntryAdapter extends ArrayAdapter<String> {
        private final AppCompatActivity context;
        private final String[] mEntryList;
        private final int[] mEntryIconsList;

        EntryAdapter(AppCompatActivity context, String[] mEntryList, int[] mEntryIconsList) {
            super(context, R.layout.pant_archivos_enviar_seleccion_reloj, mEntryList);
            this.context = context;
            this.mEntryList = mEntryList;
            this.mEntryIconsList= mEntryIconsList;
        }


        /**
         * Inflates a fresh row on every call and ignores the recycled view. Type codes other than
         * 0, 1 and 2 leave the icon empty.
         */
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.pant_archivos_enviar_seleccion_reloj, null, true);

            ImageView imageVIcon = (ImageView) rowView.findViewById(R.id.imageViewPantArchivosEnviarSeleccionReloj);

            switch (mEntryIconsList[position]){
                case 0:
                    imageVIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icono_volver));
                    break;
                case 2:
                    imageVIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icono_archivo));
                    break;
                case 1:
                    imageVIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icono_directorio));
                    break;
            }

            TextView txtTitle = (TextView) rowView.findViewById(R.id.textViewPantArchivosEnviarSeleccionRelojNombreArchCarpeta);

            txtTitle.setText(mEntryList[position]);

            return rowView;

        }
    }

    /**
     * Serializes mActualPath as a String object into the app-private file WDRutaSelDirectorio.ppg,
     * replacing its contents. It then waits 500 ms and finishes. A write failure is logged and
     * shown in a toast, and the screen stays open.
     */
    public void onClick(View view) {
        try {
            int viewId = view.getId();
            switch (viewId) {
                case R.id.buttonPantArchivosEnviarSeleccionRelojRuta:
                        try{
                            //Escribo la ruta seleccionada
                            try (FileOutputStream fos = openFileOutput("WDRutaSelDirectorio.ppg", Context.MODE_PRIVATE);
                                 ObjectOutputStream os = new ObjectOutputStream(fos)) {
                                os.writeObject(mActualPath);
                            }

                            try{Thread.sleep(500);}catch (InterruptedException ex) {}

                            finish();
                        } catch (Exception ex) {
                            logger.logError(screenName,"onClick",ex);
                            showToast("Error al guardar la ruta."+ex.getMessage());
                        }
                    break;

            }
        }catch (Exception ex){
            logger.logError(screenName,"onClick",ex);}
    }

}
