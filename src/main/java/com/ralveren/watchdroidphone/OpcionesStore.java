/*
 * Keeps the app's numbered settings in a map from option number to string and mirrors most of them
 * in the Opciones table of WatchDroid.db. The constructor opens the database and fills the map
 * through readOption, which returns the stored row or writes the given default and returns it, so
 * a first run saves every default. Options 2, 92, 93 and 94 are not read from the table; they are
 * computed on each construction from the Bluetooth name, the notification-listener setting and two
 * permissions. getOption answers from the map, and saveOption updates both table and map.
 */
package com.ralveren.watchdroidphone;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class OpcionesStore {
    private DebugLogger debugLog;
    private String optionsTag = "Opciones";


    //Database access
    private WatchDroidDbHelper dbHelper;
    private SQLiteDatabase database;

    //Map containing all the settings
    private Map<Integer,String> options = new HashMap<>();

    //Context
    private Context context;

    /**
     * Steps run in order (logger, Bluetooth name, database, option 62, then the rest), because
     * readOption needs the database handle and the value of option 62 chooses three defaults.
     */
    public OpcionesStore(Context contextIn) {
        try {
            debugLog = new DebugLogger(contextIn);
        }catch (Exception ex){
            showToast("Error al crear debug."+ex.getMessage());
        }
        //Read adapter name
        String encodedBluetoothName="N/N";// No disponible
        try {
            this.context = contextIn;


            BluetoothAdapter przAdapter = null;
            przAdapter = BluetoothAdapter.getDefaultAdapter();

            // The name is read only when an adapter exists, is turned on and reports a non-null
            // name; otherwise "N/N" is kept.
            if ( przAdapter != null  ) {
                    if (  przAdapter.isEnabled() ) {
                        if (  przAdapter.getName() != null ) {
                            encodedBluetoothName = przAdapter.getName();
                        }
                    }

            }
            // Base64.DEFAULT wraps lines and ends the output with a newline, and that text is what
            // option 2 holds.
            encodedBluetoothName = Base64.encodeToString(encodedBluetoothName.getBytes("UTF-8"),Base64.DEFAULT);
        }catch (Exception ex){
            debugLog.logError(optionsTag,"Opciones Nombre Disp.",ex);
        }
        //Open DB
        try{
            // If opening fails, database stays null, every readOption then fails inside its own
            // catch and returns "", and the options map is filled with empty strings.
            dbHelper = new WatchDroidDbHelper(contextIn,"WatchDroid.db", null, 1);
            // saveOption also writes through this same handle.
            database = dbHelper.getReadableDatabase();
        }catch (Exception ex){
            debugLog.logError(optionsTag,"Opciones BD",ex);
            closeDatabase();
        }
        //Option 62 selects the defaults of options 1560, 1565 and 1750
        boolean creantialesEstricto=false;
        try{
            // parseBoolean gives true only for "true" in any letter case, so "" or a failed read
            // means false.
            creantialesEstricto = Boolean.parseBoolean(readOption(62, "false"));
        }catch (Exception ex){
            debugLog.logError(optionsTag,"Opciones Create mEsP",ex);
        }
        // Each readOption call below may write a row, so this block also seeds the table with
        // defaults on a first run.
        try {
            //Bluetooth name (Base64)
            options.put(2, encodedBluetoothName);
            //Special Packages
            options.put(3, readOption(3, ""));
            //Quick replies
            options.put(4, readOption(4, context.getString(R.string.resp_rapida_emoji_doble_ok) + "////WatchDroidSeparadorRR////" +
                                         context.getString(R.string.resp_rapida_emoji_caras_risas) + "////WatchDroidSeparadorRR////" +
                                         context.getString(R.string.txt_ok) + "////WatchDroidSeparadorRR////" +
                                         context.getString(R.string.resp_rapida_dep_hablamos) + "////WatchDroidSeparadorRR////" +
                                         context.getString(R.string.resp_rapida_emoji_caras_corazones) + "////WatchDroidSeparadorRR////" +
                                         context.getString(R.string.resp_rapida_no_audios) + "////WatchDroidSeparadorRR////" +
                                         context.getString(R.string.resp_rapida_gracias)));
            options.put(10, readOption(10, ""));
            options.put(11, readOption(11, ""));
            options.put(12, readOption(12, "50"));
            options.put(13, readOption(13, "5"));
            options.put(14, readOption(14, "true"));
            options.put(15, readOption(15, "false"));
            options.put(20, readOption(20, "false"));
            options.put(30, readOption(30, "20"));
            options.put(31, readOption(31, "20"));
            options.put(32, readOption(32, "25"));
            options.put(33, readOption(33, "20"));
            options.put(34, readOption(34, "35"));
            options.put(40, readOption(40, "true"));
            options.put(41, readOption(41, "true"));
            options.put(43, readOption(43, "false"));
            options.put(42, readOption(42, "false"));
            options.put(45, readOption(45, "2000"));
            options.put(46, readOption(46, "false"));
            options.put(47, readOption(47, "false"));
            options.put(48, readOption(48, "15000"));
            options.put(49, readOption(49, "false"));
            options.put(85, readOption(85, "false"));
            options.put(86, readOption(86, "true"));
            options.put(50, readOption(50, "true"));
            options.put(51, readOption(51, "false"));
            options.put(52, readOption(52, "false"));
            options.put(53, readOption(53, "6000"));
            options.put(54, readOption(54, ""));
            options.put(62, readOption(62, "false"));
            options.put(63, readOption(63, "false"));
            options.put(64, readOption(64, "false"));
            options.put(65, readOption(65, "10"));
            options.put(66, readOption(66, "false"));
            options.put(68, readOption(68, "50"));
            options.put(70, readOption(70, ""));
            options.put(71, readOption(71, ""));
            options.put(72, readOption(72, "true"));
            options.put(80, readOption(80, "false"));
            options.put(81, readOption(81, "false"));
            options.put(82, readOption(82, "0"));

            //PERMISOS
            boolean writeStorageGranted = true;
            boolean cameraGranted = true;
            try {
                if ( Build.VERSION.SDK_INT >= 23 ) {
                    writeStorageGranted = ContextCompat.checkSelfPermission(contextIn, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
                    cameraGranted = ContextCompat.checkSelfPermission(contextIn, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
                }
            }catch (Exception ex){
                debugLog.logError(optionsTag,"VerificandoPermisos",ex);
            }
            //WRITE_EXTERNAL_STORAGE
            options.put(93, String.valueOf(writeStorageGranted));
            //CAMERA
            options.put(94, String.valueOf(cameraGranted));

            //NOTIFICATION LISTENER
            boolean notificationListenerEnabled = false;
            try {
                if ( Build.VERSION.SDK_INT >= 19 ) {
                    ComponentName listenerName = new ComponentName(context, WDSCM.class);
                    String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
                    // The secure setting lists the enabled listener components, and the flattened
                    // name of WDSCM is searched in it as a plain substring.
                    notificationListenerEnabled = enabledListeners != null && enabledListeners.contains(listenerName.flattenToString());
                }
            }catch (Exception ex){
                debugLog.logError(optionsTag,"VerificandoPermisos Reproductor Musica",ex);
                notificationListenerEnabled = false;
            }
            // Kept in the map only, so it reflects the setting at construction time.
            options.put(92, String.valueOf(notificationListenerEnabled));

            options.put(120, readOption(120, "WD_SW"));
            options.put(131, readOption(131, "true"));
            options.put(132, readOption(132, "true"));
            options.put(133, readOption(133, "true"));
            options.put(134, readOption(134, "true"));
            options.put(135, readOption(135, "true"));
            options.put(136, readOption(136, "true"));
            options.put(137, readOption(137, "true"));
            options.put(138, readOption(138, "true"));
            options.put(200, readOption(200, String.valueOf(201)));
            options.put(220, readOption(220, "100"));
            options.put(221, readOption(221, "60"));
            options.put(222, readOption(222, "0"));
            options.put(230, readOption(230, "0"));
            options.put(310, readOption(310, "false"));
            options.put(311, readOption(311, "false"));
            options.put(312, readOption(312, "false"));
            options.put(313, readOption(313, "false"));
            options.put(350, readOption(350, "true"));
            options.put(360, readOption(360, "false"));
            options.put(361, readOption(361, "false"));
            options.put(351, readOption(351, "true"));
            options.put(352, readOption(352, "true"));
            options.put(353, readOption(353, "true"));
            options.put(355, readOption(355, "true"));
            options.put(358, readOption(358, "true"));
            options.put(362, readOption(362, "true"));
            options.put(359, readOption(359, "true"));
            options.put(400, readOption(400, "true"));
            options.put(370, readOption(370, "5"));
            options.put(371, readOption(371, "5"));
            options.put(372, readOption(372, "5"));
            options.put(450, readOption(450, "false"));
            options.put(451, readOption(451, "true"));
            options.put(452, readOption(452, "0"));
            options.put(453, readOption(453, ""));
            options.put(500, readOption(500, "true"));
            options.put(501, readOption(501, "true"));
            options.put(502, readOption(502, "10000"));
            options.put(503, readOption(503, "true"));
            options.put(504, readOption(504, "70"));
            options.put(505, readOption(505, "true"));
            options.put(506, readOption(506, "2"));
            options.put(510, readOption(510, "true"));
            options.put(511, readOption(511, "D"));
            options.put(520, readOption(520, "5"));
            options.put(1020, readOption(1020, "D"));
            options.put(1030, readOption(1030, "D"));
            options.put(1100, readOption(1100, "H"));
            options.put(1101, readOption(1101, "170"));
            options.put(1102, readOption(1102, "70000"));
            options.put(1103, readOption(1103, "63"));
            options.put(1104, readOption(1104, "100"));
            options.put(1200, readOption(1200, "false"));
            options.put(1210, readOption(1210, "S/D"));
            options.put(1220, readOption(1220, "S/D"));
            options.put(1310, readOption(1310, "false"));
            options.put(1311, readOption(1311, "10000"));
            options.put(1350, readOption(1350, "false"));
            options.put(1351, readOption(1351, "false"));
            options.put(1400, readOption(1400, "false"));
            options.put(1401, readOption(1401, "900000"));
            options.put(1402, readOption(1402, "240000"));
            options.put(1403, readOption(1403, "170"));
            options.put(1404, readOption(1404, "30"));
            options.put(1405, readOption(1405, "false"));
            options.put(1410, readOption(1410, "5000"));
            options.put(1520, readOption(1520, "true"));
            options.put(1530, readOption(1530, "false"));
            options.put(1540, readOption(1540, "false"));
            options.put(1600, readOption(1600, "false"));
            options.put(1550, readOption(1550, "true"));
            // Example: with option 62 saved as "true", a fresh install stores 1560 as "70" and
            // 1565 and 1750 as "true"; once these rows exist, later changes to option 62 no longer
            // alter them, because readOption returns the stored value.
            if ( creantialesEstricto ) {
                options.put(1560, readOption(1560, "70"));
                options.put(1565, readOption(1565, "true"));
                options.put(1750, readOption(1750, "true"));
            }else {
                options.put(1560, readOption(1560, "5"));
                options.put(1565, readOption(1565, "false"));
                options.put(1750, readOption(1750, "false"));
            }
            options.put(1562, readOption(1562, "true"));
            options.put(1570, readOption(1570, "3"));
            options.put(1575, readOption(1575, "false"));
            options.put(1755, readOption(1755, "3"));
            options.put(1760, readOption(1760, "false"));
            options.put(1000000, readOption(1000000, "false"));
            options.put(1000001, readOption(1000001, "false"));
            options.put(1100000, readOption(1100000, "false"));

        } catch (Exception ex) {
            debugLog.logError(optionsTag,"Opciones Recupero",ex);
        }
    }
    //Get string option
    String getOption(int optionNro){
        // Reads only the in-memory map, so it sees the values loaded by this instance's
        // constructor and its own saveOption calls, and returns "" for any number never loaded.
        String returnValue="";
        try {
            returnValue = options.get(optionNro);
            if ( returnValue == null )
                returnValue = "";
        }catch (Exception ex){
            //if catch crash return empty string ""
        }
        return returnValue;
    }

    //Package filters stored in option 3
    Map<String,Boolean> getPackageFilters(){
        Map<String,Boolean> selectedFilters = new HashMap<>();
        try {
            // Read straight from the table rather than from the map, so a value saved by another
            // OpcionesStore instance is seen here.
            String selectConfig = readOption(3, "");
            // Example: "com.a:com.b" yields {com.a=true, com.b=true}; repeated names collapse into
            // one key.
            String[] optionsConfig = selectConfig.split(":");
            for (String option : optionsConfig) {
                selectedFilters.put(option, true);
            }
        }catch (Exception ex){
            debugLog.logError(optionsTag,"getOpcionesPaquetes",ex);
        }
        return selectedFilters;
    }

    //Concatena todas las opciones, excepto los paquetes
    String serializeOptions(){
        // Example: a map holding 12="50" and 13="5" gives "12:50:13:5:", with a colon after each
        // key and each value; the order follows HashMap iteration and is not sorted.
        String productCSV="";
        try {
            for (Map.Entry<Integer, String> entry : options.entrySet()) {
                //Concatenate all keys excepto paquetes
                if (entry.getKey() != 3) {
                    // Values are written as stored, so the quick-reply list in option 4 keeps its
                    // separator text inside the result.
                    productCSV += entry.getKey() + ":" + entry.getValue() + ":";
                }
            }
        }catch (Exception ex){
            debugLog.logError(optionsTag,"GetOpcionesString",ex);
        }
        return  productCSV;
    }

    //Notify the notification listener of options changes
    public void notifyOptionsChanged(){
        try{
            // Receivers are matched by this action string, and they get 301 as the
            // NOTIFICACIONES_ACCION extra.
            Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
            intent.putExtra("NOTIFICACIONES_ACCION", 301);
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            debugLog.logError(optionsTag,"onActualizarOpciones",ex);
        }
    }

    //Close all resources
    void closeDatabase(){
        // Closes the database before its helper; any failure, including a null handle left by a
        // failed open, is logged instead of thrown.
        try{
            if ( database.isOpen() ) {
                database.close();
            }
            dbHelper.close();
        }catch (Exception ex){
            debugLog.logError(optionsTag,"Cierro_db",ex);
        }
    }

    //Private toast
    private void showToast(String texto){
        try {
            Toast.makeText(context, texto, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        } //if crash catch nothing.
    }

    //Read option
    private String readOption(int option, String defaultValue){
        // Returns the stored string, or the default after inserting it when no row exists, or ""
        // on any database error.
        String returnValue="";
        Cursor przCursor = null;
        try {
            // option is an int, so only its digits go into the SQL text.
            final String Query = "SELECT opciones FROM Opciones WHERE (_id = " + String.valueOf(option) + ")";

            przCursor =  this.database.rawQuery(Query, null);

            // _id is matched exactly, and only the first row of the result is read.
            if ( przCursor.moveToFirst() ) {
                returnValue = przCursor.getString(przCursor.getColumnIndex("opciones"));
            }else {
                //Si no encontro la opción la agrego
                saveOption(option,defaultValue);
                returnValue = defaultValue;
            }
        }catch (Exception ex){
            debugLog.logError(optionsTag,"GetOpcion",ex);
            return "";
        }
        // Closing failures are ignored, since the value has already been read.
        try {
            if ( przCursor != null ) {
                if ( !przCursor.isClosed() )
                    przCursor.close();
            }
        }catch (Exception ex){
            //Mientras cierro el cursor vemos los erroes
        }
        return returnValue;
    }

    //Set option
    void saveOption(int nroOpcion, String valor){
        try {
            // Deleting first and then inserting gives replace semantics, so each _id keeps at most
            // one row.
            String strSQL = "DELETE FROM Opciones WHERE (_id = " + String.valueOf(nroOpcion)+ ")";
            this.database.execSQL(strSQL);
            SQLiteStatement prezCompileStatement;
            // The value is bound as a parameter, so quotes or colons in it are stored unchanged.
            prezCompileStatement = this.database.compileStatement("INSERT INTO Opciones (_id, opciones) VALUES(?,?)");
            try {
                prezCompileStatement.clearBindings();
                prezCompileStatement.bindLong(1, nroOpcion);
                prezCompileStatement.bindString(2, valor);
                prezCompileStatement.executeInsert();
            } finally {
                prezCompileStatement.close();
            }
            // The map is updated only after the insert succeeds, so a failed save leaves the
            // cached value as it was.
            options.put(nroOpcion,valor);
        }catch (Exception ex){
            debugLog.logError(optionsTag,"SetOpcion",ex);
        }
    }

}
