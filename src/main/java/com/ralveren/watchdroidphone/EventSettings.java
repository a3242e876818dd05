/*
 * Keeps per-event display settings for a fixed list of event IDs: a description, a color and a
 * selected flag for each ID, a record count set by callers, and a 25-entry color palette. The
 * constructor builds everything in a set order: palette, default selections, saved selections from
 * internal storage, descriptions, default colors, then saved colors. Saved entries overwrite
 * defaults key by key. Selections and colors go back to two private files through Java
 * serialization only when saveObjects or restoreDefaultColors runs, while counts live only in
 * memory. Getters fall back to fixed values for unknown IDs, and helper methods build SQL IN
 * filters and pick battery and event icons.
 */
package com.ralveren.watchdroidphone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventSettings {

    /**
     * Used for string resources, internal file I/O and drawables, so nearly every method depends
     * on it being set by the constructor.
     */
    private Context cntxt;
    /**
     * These IDs never get a description, color or selection entry, so the getters return their
     * fallbacks for them; they are used only by the two SQL builders.
     */
    private ArrayList<Integer> eventsBat; // Lista de eventos de Bateria (no todos los IDs de evento)
    /**
     * Its order is the order getEventsSql appends IDs in, and the list object itself is handed out
     * by getEventTypes.
     */
    private ArrayList<Integer> events; // Lista de todos los IDs de evento en orden numérico
    /**
     * Keys match the events list; every entry starts true and may be overwritten by the saved
     * file.
     */
    private Map<Integer, Boolean> selectedEvents;
    private Map<Integer, String> descriptions;
    private Map<Integer, Integer> colors;
    /**
     * Starts empty and is filled only through setQuantity, so getQuantity returns 0 for every ID
     * until a caller stores counts.
     */
    private Map<Integer, Long> quantities;
    /**
     * Default colors pick entries by index, so inserting or reordering entries changes which color
     * each event gets by default; appending at the end keeps them stable.
     */
    private ArrayList<String> colorPalette;

    /**
     * A different name here means earlier saved selections are no longer found, and every event
     * falls back to its default of true.
     */
    private String selectedEventsFile = "EvnetPropSelec.ppg"; //Referencia a los eventos seleccionados por el usuario guardados en almacenamiento interno
    private String colorsFile = "EvnetPropColo.ppg"; //Referencia a los colores de los eventos guardados en almacenamiento interno

    private String TAG = "EventosBateriaPropiedades";
    private DebugLogger DL;
    /**
     * Stored and returned as is; nothing else in this class reads it.
     */
    private int position;

    public EventSettings(Context context) {
        // Kept in its own try so a failure here does not stop the event data below from loading.
        try {
            cntxt = context;
            DL = new DebugLogger(context);
        }catch (Exception e) { e.printStackTrace(); } //Si falla la creación de DL, se imprime la traza del error

        // One try covers all the loading steps, so an exception in any of them skips every step
        // after it and leaves the later maps partly or wholly empty.
        try {
            eventsBat = new ArrayList<>();
            eventsBat.add(10);
            eventsBat.add(11);
            eventsBat.add(12);
            eventsBat.add(14);
            eventsBat.add(19);

            events = new ArrayList<>();
            events.add(5);
            events.add(100);
            events.add(110);
            events.add(150);
            events.add(160);
            events.add(170);
            events.add(171);
            events.add(200);
            events.add(210);
            events.add(220);
            events.add(230);
            events.add(300);
            events.add(310);
            events.add(320);
            events.add(330);
            events.add(700);
            events.add(710);
            events.add(800);
            events.add(810);
            events.add(820);
            events.add(900);
            events.add(910);
            events.add(1000);
            events.add(1010);

            selectedEvents = new HashMap<>(); //Lista de eventos y su propiedad seleccionado
            descriptions = new HashMap<>(); //Lista de eventos y su descripción
            colors = new HashMap<>(); // Lista de eventos y su color
            quantities = new HashMap<>(); // Lista de eventos y su correspondiente cantidad de registros

            colorPalette = new ArrayList<>(); //Lista de cadenas de la paleta de colores para los eventos
            // The palette must be filled before the default colors at the end, because those look
            // up palette entries by index.
            ongCargoPaletaDeColores();
            // Defaults go in first and the saved file overwrites them, so an ID missing from the
            // file keeps true.
            ongCargoValoresPorDefectoSeleccionados();
            ongCargoEventosSeleccionados();

            // Text comes from string resources, so it follows the device locale; IDs not listed
            // here make getDescription use its fallback.
            descriptions.put(5, cntxt.getString(R.string.txt_evento_nivel_bateria));
            descriptions.put(100, cntxt.getString(R.string.txt_evento_inicio_servicio));
            descriptions.put(110, cntxt.getString(R.string.txt_evento_fin_servicio));
            descriptions.put(150, cntxt.getString(R.string.txt_evento_conexion));
            descriptions.put(160, cntxt.getString(R.string.txt_evento_desconexion));
            descriptions.put(170, cntxt.getString(R.string.txt_evento_bluetooth_encendido));
            descriptions.put(171, cntxt.getString(R.string.txt_evento_bluetooth_apagado));
            descriptions.put(200, cntxt.getString(R.string.txt_evento_inicio_registro_pulso_automatico));
            descriptions.put(210, cntxt.getString(R.string.txt_evento_fin_registro_pulso_automatico));
            descriptions.put(220, cntxt.getString(R.string.txt_evento_inicio_registro_pulso_manual));
            descriptions.put(230, cntxt.getString(R.string.txt_evento_fin_registro_pulso_manual));
            descriptions.put(300, cntxt.getString(R.string.txt_evento_inicio_registro_pasos_automatico));
            descriptions.put(310, cntxt.getString(R.string.txt_evento_fin_registro_pasos_automatico));
            descriptions.put(320, cntxt.getString(R.string.txt_evento_inicio_registro_pasos_manual));
            descriptions.put(330, cntxt.getString(R.string.txt_evento_fin_registro_pasos_manual));
            descriptions.put(700, cntxt.getString(R.string.txt_evento_pantalla_encendida));
            descriptions.put(710, cntxt.getString(R.string.txt_evento_pantalla_apagada));
            descriptions.put(800, cntxt.getString(R.string.txt_evento_notificacion_recibida));
            descriptions.put(810, cntxt.getString(R.string.txt_evento_notificacion_multimedia_recibida));
            descriptions.put(820, cntxt.getString(R.string.txt_evento_notificacion_telefonica_recibida));
            descriptions.put(900, cntxt.getString(R.string.txt_evento_inicio_navegacion));
            descriptions.put(910, cntxt.getString(R.string.txt_evento_fin_navegacion));
            descriptions.put(1000, cntxt.getString(R.string.txt_evento_inicio_envio_de_archivo));
            descriptions.put(1010, cntxt.getString(R.string.txt_evento_fin_envio_de_archivo));

            // The same default-then-overlay order as selections: a saved color replaces the
            // default, and IDs missing from the file keep the palette color.
            ongCargoValoresPorDefectoColores();
            ongCargoEventosColores();
        }catch (Exception e) {
            DL.logError(TAG, "EventosBateriaPropiedades", e);
        }
    }

    //Valores por defecto de los colores a los eventos
    private void ongCargoValoresPorDefectoColores() {
        // Color.parseColor turns each "#RRGGBB" entry into an ARGB int with full alpha. Some
        // events share an entry: 150 and 700 both use index 16, and 171 and 710 both use 18. When
        // restoreDefaultColors calls this again, it overwrites only these 24 keys; colors that
        // setColor stored for other IDs stay.
        try{
            colors.put(5, Color.parseColor(colorPalette.get(0)));
            colors.put(100, Color.parseColor(colorPalette.get(8)));
            colors.put(110, Color.parseColor(colorPalette.get(1)));
            colors.put(150, Color.parseColor(colorPalette.get(16)));
            colors.put(160, Color.parseColor(colorPalette.get(11)));
            colors.put(170, Color.parseColor(colorPalette.get(17)));
            colors.put(171, Color.parseColor(colorPalette.get(18)));
            colors.put(200, Color.parseColor(colorPalette.get(2)));
            colors.put(210, Color.parseColor(colorPalette.get(13)));
            colors.put(220, Color.parseColor(colorPalette.get(3)));
            colors.put(230, Color.parseColor(colorPalette.get(14)));
            colors.put(300, Color.parseColor(colorPalette.get(4)));
            colors.put(310, Color.parseColor(colorPalette.get(12)));
            colors.put(320, Color.parseColor(colorPalette.get(5)));
            colors.put(330, Color.parseColor(colorPalette.get(23)));
            colors.put(700, Color.parseColor(colorPalette.get(16)));
            colors.put(710, Color.parseColor(colorPalette.get(18)));
            colors.put(800, Color.parseColor(colorPalette.get(10)));
            colors.put(810, Color.parseColor(colorPalette.get(6)));
            colors.put(820, Color.parseColor(colorPalette.get(7)));
            colors.put(900, Color.parseColor(colorPalette.get(9)));
            colors.put(910, Color.parseColor(colorPalette.get(15)));
            colors.put(1000, Color.parseColor(colorPalette.get(19)));
            colors.put(1010, Color.parseColor(colorPalette.get(22)));
        }catch (Exception e) {
            DL.logError(TAG, "onCargoValoresPorDefectoSeleccionados", e);
        }
    }

    //Paleta de colores por defecto para los eventos
    private void ongCargoPaletaDeColores() {
        // 25 entries, indices 0 to 24. Each trailing number is the index the default colors use to
        // refer to the entry.
        try {
            colorPalette.add("#FF8A80"); //0
            colorPalette.add("#FF80AB"); //1
            colorPalette.add("#EA80FC"); //2
            colorPalette.add("#B388FF"); //3
            colorPalette.add("#8C9EFF"); //4
            colorPalette.add("#82B1FF"); //5

            colorPalette.add("#80D8FF"); //6
            colorPalette.add("#B9F6CA"); //7
            colorPalette.add("#F4FF81"); //8
            colorPalette.add("#FFE57F"); //9

            colorPalette.add("#FF1744"); //10
            colorPalette.add("#F50057"); //11
            colorPalette.add("#D500F9"); //12
            colorPalette.add("#651FFF"); //13
            colorPalette.add("#3D5AFE"); //14
            colorPalette.add("#00B0FF"); //15

            colorPalette.add("#00E676"); //16
            colorPalette.add("#76FF03"); //17
            colorPalette.add("#FFEA00"); //18
            colorPalette.add("#FF9100"); //19

            colorPalette.add("#BCAAA4"); //20
            colorPalette.add("#3E2723"); //21

            colorPalette.add("#757575"); //22
            colorPalette.add("#90A4AE"); //23
            colorPalette.add("#37474F"); //24
        }catch (Exception e) {
            DL.logError(TAG, "onCargoPaletaDeColores", e);
        }
    }

    //Propiedad seleccionado por defecto de los eventos
    private void ongCargoValoresPorDefectoSeleccionados() {
        try{
            // Every known event starts selected, so only what the saved file holds or what callers
            // change can turn one off.
            selectedEvents.put(5, true);
            selectedEvents.put(100, true);
            selectedEvents.put(110, true);
            selectedEvents.put(150, true);
            selectedEvents.put(160, true);
            selectedEvents.put(170, true);
            selectedEvents.put(171, true);
            selectedEvents.put(200, true);
            selectedEvents.put(210, true);
            selectedEvents.put(220, true);
            selectedEvents.put(230, true);
            selectedEvents.put(300, true);
            selectedEvents.put(310, true);
            selectedEvents.put(320, true);
            selectedEvents.put(330, true);
            selectedEvents.put(700, true);
            selectedEvents.put(710, true);
            selectedEvents.put(800, true);
            selectedEvents.put(810, true);
            selectedEvents.put(820, true);
            selectedEvents.put(900, true);
            selectedEvents.put(910, true);
            selectedEvents.put(1000, true);
            selectedEvents.put(1010, true);
        }catch (Exception e) {
            DL.logError(TAG, "onCargoValoresPorDefectoSeleccionados", e);
        }
    }

    //---- LECTURA/ESCRITURA------------------------------
    //Guardas los colores en el almacenamiento interno
    private void ongGuardarEventosColores() {
        // MODE_PRIVATE replaces any earlier file contents, and the whole map is written as one
        // serialized object, so the file always holds a complete snapshot rather than a log of
        // changes.
        try{
            FileOutputStream fos;
            fos = cntxt.openFileOutput(colorsFile, Context.MODE_PRIVATE);

            try {
                // The inner finally closes fos even if creating the object stream or writing the
                // map throws; the outer catch then logs the error.
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(colors);

                os.close();
            } finally {
                fos.close();
            }

        } catch(Exception e) {
            DL.logError(TAG, "onGuardarEventosSeleccionados", e);
        }
    }

    //Guardas los eventos seleccionados en el almacenamiento interno
    private void ongGuardarEventosSeleccionados() {
        // Same write pattern as the color file: the whole selection map is written as one object,
        // replacing the earlier file.
        try{
            FileOutputStream fos;
            fos = cntxt.openFileOutput(selectedEventsFile, Context.MODE_PRIVATE);

            try {
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(selectedEvents);

                os.close();
            } finally {
                fos.close();
            }

        } catch(Exception e) {
            DL.logError(TAG, "onGuardarEventosSeleccionados", e);
        }
    }

    //Cargas los colores del almacenamiento interno
    @SuppressWarnings("unchecked")
    private void ongCargoEventosColores()  {
        // On a first run the file does not exist yet, so openFileInput throws, the catch logs it
        // and the default colors stay in place.
        try{
            FileInputStream fis = cntxt.openFileInput(colorsFile);
            Map<Integer, Integer> listaColRec;
            try {
                ObjectInputStream is = new ObjectInputStream(fis);
                // The cast assumes the file holds a HashMap; if it holds anything else, the
                // exception goes to the catch and the defaults stay.
                listaColRec = (HashMap<Integer, Integer>) is.readObject();
                is.close();
            } finally {
                fis.close();
            }

            // Entries are merged one by one into the existing map rather than replacing it, so
            // defaults for IDs missing from the file survive.
            for (Map.Entry<Integer, Integer> entry : listaColRec.entrySet()) {
                colors.put(entry.getKey(), entry.getValue());
            }

        } catch(Exception e) { DL.logError(TAG, "onRecuperarColoresEventos", e); }
    }

    //Cargas los eventos seleccionado del almacenamiento interno
    @SuppressWarnings("unchecked")
    private void ongCargoEventosSeleccionados() {
        try {
            // If the file is missing or unreadable, the catch logs it and every event keeps the
            // default true set just before this call.
            FileInputStream fis = cntxt.openFileInput(selectedEventsFile);
            Map<Integer, Boolean> listaSelRec;
            try {
                ObjectInputStream is = new ObjectInputStream(fis);
                listaSelRec = (HashMap<Integer, Boolean>) is.readObject();
                is.close();
            } finally {
                fis.close();
            }

            // Merged entry by entry for the same reason as colors: IDs absent from the saved map
            // keep their default.
            for (Map.Entry<Integer, Boolean> entry : listaSelRec.entrySet()) {
                selectedEvents.put(entry.getKey(), entry.getValue());
            }

        } catch(Exception e) {
            DL.logError(TAG, "onRecuperarEventosSeleccionados", e);
        }
    }

    //--- Do Set--------------------------------------------------------------
    public void saveObjects() {
        // Each helper catches its own errors, so if writing selections fails, colors are still
        // written.
        try{
            ongGuardarEventosSeleccionados();
            ongGuardarEventosColores();
        }catch (Exception e) {
            DL.logError(TAG, "onGuardarObjetos", e);
        }
    }

    //Establecer la posicion del objeto
    public void setPosition(int x) {
        position = x;
    }

    //Establecer el evento seleccionado
    public void setSelected(int key, boolean val) {
        try{
            // Changes memory only. Nothing reaches storage until saveObjects() runs.
            selectedEvents.put(key, val);
        }catch (Exception e) {
            DL.logError(TAG, "setSeleccionado", e);
        }
    }

    //Establecer la cantidad de registros por cada evento
    public void setQuantity(int key, long val) {
        try{
            // Counts are in memory only; saveObjects() does not save them.
            quantities.put(key, val);
        }catch (Exception e) { DL.logError(TAG, "setCantidad", e); }
    }

    public void resetQuantities() {
        // A fresh map replaces the old one, so every getQuantity returns 0 until setQuantity runs
        // again.
        quantities = new HashMap<>();
    }

    //Establecer el color por cada evento
    public void setColor(int key, int val) {
        try{
            // Changes memory only, like setSelected. saveObjects() or restoreDefaultColors writes it
            // to the file.
            colors.put(key, val);
        }catch (Exception e) { DL.logError(TAG, "setColor", e); }
    }

    public void restoreDefaultColors() {
        // Defaults are written back into the map and saved right away, unlike setColor, which
        // waits for saveObjects.
        try{
            ongCargoValoresPorDefectoColores();
            ongGuardarEventosColores();
        }catch (Exception e) { DL.logError(TAG, "onRestaurarColoresPorDefecto", e); }
    }

    //--- Do Get--------------------------------------------------------------

    //Obtener la cantidad de registros que contiene el evento en la base de datos
    public Long getQuantity(int key) {
        // An ID with no stored count yields 0; for example getQuantity(10) returns 0 unless a
        // caller stored one.
        Long retValue = 0L;
        try{
            Long res = quantities.get(key);
            if (res != null) { retValue = res; }
        }catch (Exception e) {  DL.logError(TAG, "getCantidad", e); }

        return retValue;
    }

    //Obtener el color del evento seleccionado
    public Integer getColor(int key) {
        // An ID with no color, such as the battery IDs, yields 0, which as an Android color int is
        // fully transparent.
        Integer retValue = 0;
        try{
            Integer res = colors.get(key);
            if (res != null) { retValue = res; }
        }catch (Exception e) { DL.logError(TAG, "getColor", e); }

        return retValue;
    }

    //Obtener la descripcion del evento seleccionado
    public String getDescription(int key) {
        // An ID without a description, such as any battery ID, yields the initial value here
        // instead of null.
        String retValue = "";
        try{
            String res = descriptions.get(key);
            if (res != null) { retValue = res; }
        }catch (Exception e) { DL.logError(TAG, "getDescripcion", e); }

        return retValue;
    }

    //Retorna la lista de todos los eventos
    public ArrayList<Integer> getEventTypes() {
        // Returns the same list object the class uses, so a caller's changes alter getEventsSql
        // output too.
        return events;
    }

    //Retorna el Map de cual es el color de cada evento
    public Map<Integer, Integer> getColores() {
        // Returns the live map. A caller's edits show up here and are written by the next saveObjects().
        return colors;
    }

    //Retorna el Map de cuales eventos han sido seleccionados
    public Map<Integer, Boolean> getSelected() {
        // Returns the live map. A caller's edits are written by the next saveObjects(), just like
        // setSelected.
        return selectedEvents;
    }

    //Retorna la lista de todos los colores predeterminados
    public ArrayList<String> getPaletaDeColores() {
        // The returned list is the one the defaults index into, so entries keep the indices used
        // in ongCargoValoresPorDefectoColores.
        return  colorPalette;
    }

    //Retornar el valor del diccionario. En caso de error retornar TRUE
    public boolean isSelected(int key) {
        // The fallback is true, so any ID never put in the map, including every battery ID, counts
        // as selected.
        boolean retValue = true;
        try{
            Boolean res = selectedEvents.get(key);
             if (res != null) { retValue = res; }
        }catch (Exception e) { DL.logError(TAG, "getSeleccionado", e); }

        return retValue;
    }

    public int getPosition () {
        return position;
    }

    public String getBatteryEventsSql() {
        // The fixed leading 0 lets each loop item be prefixed with ", " without a first-item
        // check; for the IDs above this yields "tipo_evento IN (0, 10, 11, 12, 14, 19)". It
        // returns null only if building the string throws.
        String res = null;
        try{
            res = "tipo_evento IN (0";
            for (int event : eventsBat) {
                res += ", " + String.valueOf(event);
            }
            res += ")";
        }catch (Exception e) { DL.logError(TAG, "onBuscarEventosSoloBateriaSQL", e); }

        return res;
    }

    //Recibe el nivel de bateria y retorna un icono para cargando
    public Drawable getBatteryChargingIcon(int x) {
        // Ranges: up to 15 gives the 20 icon, 16 to 45 the 50 icon, 46 to 80 the 80 icon, and
        // anything above 80 the 100 icon; for example x = 50 picks the 80 icon. Negative values
        // land in the first range. The value set before the try is returned if a lookup inside it
        // throws.
        Drawable retValue = cntxt.getResources().getDrawable(R.drawable.icono_bateria_20_cargando);
        try{
            if(x <= 15) {
                retValue = cntxt.getResources().getDrawable(R.drawable.icono_bateria_20_cargando);
            } else if (x <= 45) {
                retValue = cntxt.getResources().getDrawable(R.drawable.icono_bateria_50_cargando);
            } else if (x <= 80) {
                retValue = cntxt.getResources().getDrawable(R.drawable.icono_bateria_80_cargando);
            } else {
                retValue = cntxt.getResources().getDrawable(R.drawable.icono_bateria_100_cargando);
            }
        }catch (Exception e) {  DL.logError(TAG, "onBuscarIconoBateriaPorNivel", e); }
        return retValue;
    }

    //Recibe el nivel de bateria y retorna un icono para descargando
    public Drawable getBatteryDischargingIcon(int x) {
        // Same thresholds as the charging icon; for example x = 90 picks the 100 icon, and 15
        // still picks the 20 icon.
        Drawable retValue = cntxt.getResources().getDrawable(R.drawable.icono_bateria_20_descargando);
        try{
            if(x <= 15) {
                retValue = cntxt.getResources().getDrawable(R.drawable.icono_bateria_20_descargando);
            } else if (x <= 45) {
                retValue = cntxt.getResources().getDrawable(R.drawable.icono_bateria_50_descargando);
            } else if (x <= 80) {
                retValue = cntxt.getResources().getDrawable(R.drawable.icono_bateria_80_descargando);
            } else {
                retValue = cntxt.getResources().getDrawable(R.drawable.icono_bateria_100_descargando);
            }
        }catch (Exception e) { DL.logError(TAG, "onBuscarIconoBateriaPorNivel", e); }
        return retValue;
    }

    //Recibe el ID de evento y devuelve una imagen representativa. En caso de error retornar imagen transparente
    public Drawable getEventIcon(int idEvento) {

        // IDs without a case, such as 5 and the battery IDs, keep this transparent icon.
        Drawable retValue = cntxt.getResources().getDrawable(R.drawable.icono_transparente);
        try{
            // Automatic and manual variants share icons: 200 and 220 get the same start icon, and
            // 210 and 230 the same end icon, and likewise for 300/320 and 310/330.
            switch (idEvento){
                case 150:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_conexion);
                    break;
                case 160:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_desconexion);
                    break;
                case 170:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_bluetooth_encendido);
                    break;
                case 171:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_bluetooth_apagado);
                    break;
                case 100:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_iniciando_servicio);
                    break;
                case 110:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_terminando_servicio);
                    break;
                case 200:
                case 220:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_inicio_registro_pulso);
                    break;
                case 210:
                case 230:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_fin_registro_pulso);
                    break;
                case 300:
                case 320:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_inicio_registro_pasos);
                    break;
                case 310:
                case 330:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_fin_registro_pasos);
                    break;
                case 700:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_pantalla_encendida);
                    break;
                case 710:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_pantalla_apagada);
                    break;
                case 800:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_notificacion);
                    break;
                case 810:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_notificacion_multimedia);
                    break;
                case 820:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_notificacion_telefonica);
                    break;
                case 900:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_inicio_navegacion);
                    break;
                case 910:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_fin_navegacion);
                    break;
                case 1000:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_inicio_envio_archivo);
                    break;
                case 1010:
                    retValue = cntxt.getResources().getDrawable(R.drawable.icono_evento_fin_envio_archivo);
                    break;
            }
        }catch (Exception e) { DL.logError(TAG, "onBuscarIconoEvento", e); }

        return retValue;
    }

    //Los IDs de Eventos Batería son [10][11][12][14][19]; la lista empieza con el tipo 0.
    public String getEventsSql() {

        // Battery IDs come first, then every ID in the events list in list order, whatever their
        // selected flag: "tipo_evento IN (0, 10, 11, 12, 14, 19, 5, 100, ..., 1010)", 30 values in
        // all.
        String res = null;
        try{
            res = "tipo_evento IN (0";
            for (int event : eventsBat) {
                res += ", " + String.valueOf(event);
            }
            for (int event : events) {
                res += ", " + String.valueOf(event);
            }
            res += ")";
        }catch (Exception e) { DL.logError(TAG, "onBuscarEventosSQL", e); }

        return res;
    }
}
