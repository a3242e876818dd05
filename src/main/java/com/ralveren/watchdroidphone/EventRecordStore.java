/*
 * Stores timestamped device events in one SQLite table, with the columns _id, dispositivo,
 * fecha_hora, tipo_evento, valor and extras, and turns them into MPAndroidChart data and summary
 * values. Rows with tipo_evento up to 19 feed the battery line, rows above 19 feed the event
 * markers and counts, and the steps and pulse loaders filter with SQL conditions taken from their
 * properties objects. Every reader first calls ensureDatabaseOpen, so the store reopens itself
 * after close or after a failed open. The chart loaders write baseTime and subtract it from
 * fecha_hora to get each x value, and getTimeBase hands it back so callers can turn x into
 * absolute time. Results and statistics are returned or written into the passed objects, and
 * errors are logged rather than thrown, so callers get empty or zero defaults on failure.
 */
package com.ralveren.watchdroidphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

class EventRecordStore {
    
    /**
     * Used to build the helper in openDatabase, to create the OpcionesStore in cleanOldEvents and
     * to resolve the highlight color in createVerticalLine.
     */
    private Context context;
    private EventLogDbHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Besides naming the table in every statement, this is the first argument of every logError
     * call, so all log entries from the store share this tag.
     */
    private String tableName = "RegistrosDeEventos";
    private DebugLogger logger;
    /**
     * Shared by all chart loaders: each one overwrites it, usually with the window start, and
     * builds x as fecha_hora minus this value. A caller has to read it through getTimeBase before
     * another loader runs, or the offset no longer matches the points it holds.
     */
    private long baseTime;
    
    /**
     * openDatabase catches its own errors, so the outer catch mainly sees failures from the
     * DebugLogger constructor. In that case logger is still null, and the inner try swallows the
     * resulting exception along with any error thrown by close.
     */
    EventRecordStore(Context mContext) {
        try {
            
            context =  mContext;
            logger = new DebugLogger(mContext);
            openDatabase();
            
        } catch (Exception e) {
            
            try {
                
                logger.logError(tableName, "RegistrosDeEventos DB", e);
                close();
                
            } catch (Exception cerrarBase) {}
            
        }
    }
    
    /**
     * The two steps have separate try blocks. If building the helper fails, dbHelper stays null
     * and the second step logs the failure, leaving database as it was. ensureDatabaseOpen then
     * retries on the next query.
     */
    private void openDatabase() {
        
        try {
            dbHelper = new EventLogDbHelper(context, "RegEventos.LS", null, 1);
        } catch (Exception e) {
            logger.logError(tableName, "onAbrirBD", e);
        }
        
        try {
            database = dbHelper.getReadableDatabase();
        } catch (Exception e) {
            logger.logError(tableName, "onAbrirBD mSQLiteDatabase", e);
        }
    }
    
    /**
     * parametros is appended straight after the table name, so it has to start with its own WHERE
     * clause. VACUUM runs only when the DELETE succeeds, and it rebuilds the file so the freed
     * pages are reclaimed.
     */
    private synchronized void deleteEvents(String parametros) {
        
        try {
            
            ensureDatabaseOpen();
            
            database.execSQL("DELETE FROM " + tableName + " " + parametros);
            database.execSQL("VACUUM");
            
        } catch (Exception e) {
            
            logger.logError(tableName, "onLimpiarEventosRegistrados", e);
            
        }
        
    }
    
    /**
     * Called first by every query, so the store works again after close or a failed open.
     */
    private void ensureDatabaseOpen() {
        
        try {
            
            // The null test comes first because database is still null after a failed first open,
            // and calling isOpen on it would throw.
            if (database == null) {
                openDatabase();
            } else {
                if (!database.isOpen()) {
                    openDatabase();
                }
            }
            
        } catch (Exception e) {
            logger.logError(tableName, "onVerificarAbrirBD", e);
        }
        
    }
    
    /**
     * Returns whatever offset the most recent chart loader or setBaseTime left behind.
     */
    public long getTimeBase() {
        return baseTime;
    }
    
    /**
     * Sums step increases for dispositivo across the window, treating valor as a running counter.
     * cantidadPasos is a further count added at the end against the last stored value. Each drop
     * in the counter is read as a reset, so the new value counts in full instead of as a negative
     * delta.
     */
    public synchronized int getStepsTotal(String dispositivo, long dateMinInMillis, long dateMaxInMillis, StepsEventProperties propertiesPasos, int cantidadPasos) {
        
        Cursor query = null;
        int cantidad = 0;
        int valorInicial = 0;
        
        try {
            
            // BETWEEN includes both ends, so rows stamped exactly at dateMinInMillis or
            // dateMaxInMillis are counted.
            String filterDateManual = " AND (fecha_hora BETWEEN " + dateMinInMillis + " AND " + dateMaxInMillis + ")";
            
            ensureDatabaseOpen();
            
            // The baseline is the last reading before the window. getValueOrNegativeDefault
            // returns -1 when there is none.
            valorInicial = getValueOrNegativeDefault("SELECT MAX(fecha_hora) as max_fecha, valor  FROM " + tableName + " WHERE dispositivo = " + DatabaseUtils.sqlEscapeString(dispositivo) + " AND " + propertiesPasos.getSqlCondition() + " AND fecha_hora < " + dateMinInMillis);
            query = database.rawQuery("SELECT valor FROM " + tableName + " WHERE dispositivo = ? AND " + propertiesPasos.getSqlCondition() + filterDateManual + " ORDER BY fecha_hora", new String[]{dispositivo});
            
            if (query.moveToFirst()) {
                
                // With no earlier reading, the first row in the window becomes its own baseline,
                // so it adds 0 and only later increases count.
                if (valorInicial == -1) {
                    valorInicial = query.getInt(query.getColumnIndex("valor"));
                }
                
                do {
                    
                    // Si el numero de pasos actual es mayor o igual al anterior
                    if (query.getInt(query.getColumnIndex("valor")) >= valorInicial) {
                        cantidad += query.getInt(query.getColumnIndex("valor")) - valorInicial;
                    } else {
                        // Worked example: baseline 100, then rows 150, 180, 20 give 50 + 30 + 20 =
                        // 100, because the drop to 20 counts as a reset.
                        cantidad += query.getInt(query.getColumnIndex("valor"));
                    }
                    
                    valorInicial = query.getInt(query.getColumnIndex("valor"));
                    
                } while (query.moveToNext());
            }
            if (!query.isClosed()) {
                query.close();
            }
            
            // valorInicial now holds the last row's value, or the earlier baseline if the window
            // was empty. Continuing the example, last value 20 and cantidadPasos 50 add 30, for
            // 130. If no baseline exists at all (-1), cantidadPasos is added whole.
            if (cantidadPasos >= valorInicial && valorInicial > 0) {
                cantidad += cantidadPasos - valorInicial;
            } else {
                cantidad += cantidadPasos;
            }
            
        } catch (Exception e) {
            logger.logError(tableName, "onBuscarCantidadPasosEnFechaDeterminada", e);
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return cantidad;
    }
    
    /**
     * Returns the earliest fecha_hora among the device's rows that match extraParametro, which is
     * joined after AND as raw SQL. It returns 0 when an error is logged.
     */
    public synchronized long getFirstEventTime(String dispositivo, String extraParametro) {
        
        Cursor query = null;
        long minDate = 0;
        
        try {
            
            ensureDatabaseOpen();
            
            query = database.rawQuery("SELECT MIN(fecha_hora) AS fecha_minima FROM " + tableName + " WHERE dispositivo = ? AND "  + extraParametro, new String[]{dispositivo});
            
            if (query.moveToFirst()) {
                
                minDate = query.getLong(query.getColumnIndex("fecha_minima"));
                
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
        } catch (Exception e) {
            logger.logError(tableName, "onBuscarFechaMinima", e);
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return minDate;
    }
    
    /**
     * Runs caller-supplied SQL and reads only the first row. The statement must expose a column
     * named fecha_hora, otherwise getColumnIndex fails and 0 is returned.
     */
    public synchronized long queryLong(String sql) {
        
        Cursor query = null;
        long fecha = 0;
        
        try {
            
            ensureDatabaseOpen();
            
            query = database.rawQuery(sql, null);
            
            if (query.moveToFirst()) {
                
                fecha = query.getLong(query.getColumnIndex("fecha_hora"));
                
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
        } catch (Exception e) {
            
            logger.logError(tableName, "onBuscarFechaRegistro", e);
            
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return fecha;
    }
    
    /**
     * Reads the first row of sql, which must expose fecha_hora and valor, and passes them to
     * setLastPulse. If there is no row, properties is left unchanged.
     */
    public void fillRecordValue(HeartRateEventProperties properties, String sql) {
        Cursor query = null;
        
        try {
            
            ensureDatabaseOpen();
            
            query = database.rawQuery(sql, null);
            
            if (query.moveToFirst()) {
                
                properties.setLastPulse(query.getLong(query.getColumnIndex("fecha_hora")), query.getInt(query.getColumnIndex("valor")));
                
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
        } catch (Exception e) {
            
            logger.logError(tableName, "onBuscarValorRegistro", e);
            
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Returns the first row's valor column, or 0 when there is no row or an error occurs. Callers
     * test results with > 0, so 0 doubles as "nothing found".
     */
    public synchronized int getValue(String sql) {
        
        Cursor query = null;
        int valor = 0;
        
        try {
            
            ensureDatabaseOpen();
            
            query = database.rawQuery(sql, null);
            
            if (query.moveToFirst()) {
                
                valor = query.getInt(query.getColumnIndex("valor"));
                
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
        } catch (Exception e) {
            
            logger.logError(tableName, "onBuscarValorRegistro", e);
            
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return valor;
    }
    
    /**
     * Like getValue, but it returns -1 when nothing precedes the point in time. That lets callers
     * tell a missing reading from a stored value of 0. The statement must name its MAX column
     * max_fecha.
     */
    public synchronized int getValueOrNegativeDefault(String sql) {
        
        Cursor query = null;
        int valor = -1;
        
        try {
            
            ensureDatabaseOpen();
            
            query = database.rawQuery(sql, null);
            
            if (query.moveToFirst()) {
                
                long fecha = query.getLong(query.getColumnIndex("max_fecha"));
                
                // An aggregate over no rows still returns one row, so the time itself is checked.
                // Only a positive max_fecha means a real reading was found.
                if (fecha > 0) {
                    valor = query.getInt(query.getColumnIndex("valor"));
                }
                
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
        } catch (Exception e) {
            
            logger.logError(tableName, "onBuscarValorRegistroPorDefectoNegativo", e);
            
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return valor;
    }
    
    /**
     * extraParametros forms the entire WHERE body, so this count is not limited to one device
     * unless the caller's condition does that.
     */
    public long countBatteryEvents(String extraParametros) {
        Cursor query = null;
        long cantidadRegistrada = 0;
        
        try {
            
            ensureDatabaseOpen();
            
            query = database.rawQuery("SELECT COUNT(*) AS cantidad FROM " + tableName + " WHERE " + extraParametros, null);
            
            if (query.moveToFirst()) {
                
                cantidadRegistrada = query.getLong(query.getColumnIndex("cantidad"));
                
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
        } catch (Exception e) {
            logger.logError(tableName, "onCalcularCantidadesEventosRegistradosBateria", e);
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return cantidadRegistrada;
    }
    
    /**
     * Fills eventSettings with one count per tipo_evento above 19. Quantities are reset first, so
     * a type with no rows in the result keeps its reset value and no stale count survives.
     */
    public void loadBatteryEventCounts(String dispositivo, String extraParametros, EventSettings eventSettings) {
        Cursor query = null;
        
        try {
            
            eventSettings.resetQuantities();
            
            ensureDatabaseOpen();
            
            // extraParametros is spliced directly after "tipo_evento > 19", so it has to carry its
            // own leading space and AND, or be empty.
            query = database.rawQuery("SELECT tipo_evento, COUNT(*) AS cantidad FROM " + tableName + " WHERE dispositivo = ? AND tipo_evento > 19" + extraParametros + " GROUP BY tipo_evento", new String[]{dispositivo});
            
            if (query.moveToFirst()) {
                
                do {
                    
                    eventSettings.setQuantity(query.getInt(query.getColumnIndex("tipo_evento")), query.getLong(query.getColumnIndex("cantidad")));
                    
                } while (query.moveToNext());
                
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
        } catch (Exception e) {
            logger.logError(tableName, "onCargarCantidadesPorEventosBateria", e);
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Builds the battery line from rows with tipo_evento up to 19. One reading just outside each
     * end of [inicio, fin] is added, so the line reaches both chart edges. extraParametros follows
     * the same splicing rule as in loadBatteryEventCounts.
     */
    public synchronized ArrayList<Entry> getBatteryEntries(String dispositivo, String extraParametros, long inicio, long fin) {
        Cursor query = null;
        ArrayList<Entry> mPuntosGrafico = new ArrayList<>();
        
        try {
            
            ensureDatabaseOpen();
            
            // Setting baseTime to inicio makes x count milliseconds from the window start.
            baseTime = inicio;
            
            // SQLite returns the bare valor column from the row that holds the MAX (or below, the
            // MIN). These give the last reading before inicio and the first one after fin.
            int valorInicial = getValue("SELECT MAX(fecha_hora), valor  FROM " + tableName + " WHERE dispositivo = " + DatabaseUtils.sqlEscapeString(dispositivo) + " AND tipo_evento <= 19 AND fecha_hora < " + inicio);
            int valorFinal = getValue("SELECT MIN(fecha_hora), valor  FROM " + tableName + " WHERE dispositivo = " + DatabaseUtils.sqlEscapeString(dispositivo) + " AND tipo_evento <= 19 AND fecha_hora > " + fin);
            
            query = database.rawQuery("SELECT fecha_hora, valor FROM " + tableName + " WHERE dispositivo = ? AND tipo_evento <= 19" + extraParametros + " ORDER BY fecha_hora", new String[]{dispositivo});
            
            // The edge point at x 0 is added only for a positive value, since getValue reports a
            // missing reading as 0.
            if (valorInicial > 0) {
                mPuntosGrafico.add(new Entry(inicio - baseTime, valorInicial));
            }
            
            if (query.moveToFirst()) {
                
                do {
                    
                    // Rows come out in fecha_hora order, so x values increase, which the line
                    // chart needs.
                    mPuntosGrafico.add(new Entry(query.getLong(query.getColumnIndex("fecha_hora")) - baseTime, query.getInt(query.getColumnIndex("valor"))));
                    
                } while (query.moveToNext());
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
            // The closing edge point sits at fin minus baseTime, the window width, after every
            // in-range point.
            if (valorFinal > 0) {
                mPuntosGrafico.add(new Entry(fin - baseTime, valorFinal));
            }
            
        } catch (Exception e) {
            
            logger.logError(tableName, "onCargarDatosBateria", e);
            
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return mPuntosGrafico;
    }
    
    /**
     * Turns each row with tipo_evento above 19 into a vertical marker line, keeping only the types
     * marked true in eventSettings.getSelected(). The row count is stored through setPosition.
     */
    public synchronized ArrayList<LineDataSet> getEventDataSets(String dispositivo, String extraParametros, long inicio, EventSettings eventSettings) {
        Cursor query = null;
        ArrayList<LineDataSet> mPuntosGrafico = new ArrayList<>();
        
        try {
            
            // The list starts with 0, so the IN clause stays valid even when no type is selected.
            // In that case only rows with tipo_evento 0 could match, and the "> 19" test excludes
            // those.
            String filterTipo = "AND tipo_evento IN (0";
            
            for (Map.Entry<Integer, Boolean> entry : eventSettings.getSelected().entrySet()) {
                if (entry.getValue()) {
                    filterTipo += ", " + entry.getKey();
                }
            }
            
            filterTipo += ")";
            
            ensureDatabaseOpen();
            
            baseTime = inicio;
            
            query = database.rawQuery("SELECT tipo_evento, fecha_hora FROM " + tableName + " WHERE dispositivo = ? AND tipo_evento > 19" + extraParametros + filterTipo + " ORDER BY fecha_hora", new String[]{dispositivo});
            
            int position = 0;
            if (query.moveToFirst()) {
                do {
                    
                    // White is kept when the color lookup throws, for example when getColores()
                    // has no entry for this type.
                    int color = Color.rgb(255, 255, 255);
                    
                    try {
                        
                        color = eventSettings.getColores().get(query.getInt(query.getColumnIndex("tipo_evento")));
                        
                    } catch (Exception e) {
                        logger.logError(tableName, "onCargarDatosEventos Color", e);
                    }
                    
                    // Each marker spans y from 0 to 100, the full height. Its label is the
                    // tipo_evento number as text.
                    mPuntosGrafico.add(createVerticalLine(query.getLong(query.getColumnIndex("fecha_hora")) - baseTime, 0, 100, color, String.valueOf(query.getInt(query.getColumnIndex("tipo_evento")))));
                    position++;
                } while (query.moveToNext());
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
            eventSettings.setPosition(position);
            
        } catch (Exception e) {
            
            logger.logError(tableName, "onCargarDatosEventosBateria", e);
            
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return mPuntosGrafico;
    }
    
    /**
     * Splits [inicio, fin] into buckets of segmento millis and returns one BarEntry per bucket, indexed
     * from 0, holding that bucket's step increase. segmento must be positive, since zero would
     * never advance x. Example: inicio 0, fin 3600000, segmento 900000 give 4 buckets.
     */
    public synchronized ArrayList<BarEntry> loadStepsChart(String dispositivo, long inicio, long fin, long segmento, StepsEventProperties properties) {
        // The threshold passed on starts at 10 and rises to the largest bucket sum. With buckets
        // 4, 25, 7 it becomes 25, and with all buckets below 10 it stays 10.
        Cursor query = null;
        ArrayList<BarEntry> mPuntosGrafico = new ArrayList<>();
        
        try {
            
            baseTime = inicio;
            
            SimpleDateFormat expectedDateFormatSeconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            
            // Definimos condicional SQL para filtrar datos por rango de fecha manualmente
            String filterDateManual = " AND (fecha_hora BETWEEN " + inicio + " AND " + fin + ")";
            
            ensureDatabaseOpen();
            // The cursor is walked once across all buckets. Each bucket consumes rows stamped
            // before its end, so rows must be in fecha_hora order.
            query = database.rawQuery("SELECT tipo_evento, fecha_hora, valor FROM " + tableName + " WHERE dispositivo = ? AND " + properties.getSqlCondition() + filterDateManual + " ORDER BY fecha_hora", new String[]{dispositivo});
            
            // El mayor segmento parte de un minimo de 10
            int totalSegmento = 10;
            // Sum of every bucket, handed to setTimestamp once all buckets are built.
            long cantidadTotal = 0;
            int acumuladoSegmento;
            boolean iterarSegmentos;
            int i;
            int cantidadPasosAnterior;
            
            if (query.moveToFirst()) {
                
                // Obtenemos cantiad valor inicial antes del rango
                cantidadPasosAnterior = getValueOrNegativeDefault("SELECT MAX(fecha_hora) as max_fecha, valor  FROM " + tableName + " WHERE dispositivo = " + DatabaseUtils.sqlEscapeString(dispositivo) + " AND " + properties.getSqlCondition() + " AND fecha_hora < " + inicio);
                
                // Same baseline rule as getStepsTotal: with no reading before inicio, the first
                // in-range row is its own baseline.
                if (cantidadPasosAnterior == -1) {
                    cantidadPasosAnterior = query.getInt(query.getColumnIndex("valor"));
                }
                
                // Turns false once the cursor passes its last row. Every bucket after that gets a
                // 0 bar without touching the cursor.
                iterarSegmentos = true;
                i = 0;
                
                // x is the exclusive end of the current bucket. The loop runs while x does not
                // exceed fin, so a trailing part shorter than segmento gets no bar.
                for (long x = inicio + segmento; x <= fin; x = x + segmento) {
                    
                    acumuladoSegmento = 0;
                    
                    if (iterarSegmentos) {
                        while (iterarSegmentos) {
                            // Rows at or after x stay for the next bucket, because the cursor is
                            // not advanced on break.
                            if (query.getLong(query.getColumnIndex("fecha_hora")) < x) {
                                
                                // Si el numero de pasos actual es mayor o igual al anterior
                                if (query.getInt(query.getColumnIndex("valor")) >= cantidadPasosAnterior) {
                                    acumuladoSegmento += query.getInt(query.getColumnIndex("valor")) - cantidadPasosAnterior;
                                } else {
                                    // Worked example: baseline 100, inicio 0, segmento 900000. A
                                    // row at 100000 with 120 adds 20 to bucket 0. A row at 950000
                                    // with 150 adds 30 to bucket 1. A later row with 10 would add
                                    // 10.
                                    acumuladoSegmento += query.getInt(query.getColumnIndex("valor"));
                                }
                                
                                cantidadPasosAnterior = query.getInt(query.getColumnIndex("valor"));
                                
                                // moveToNext returns false after the last row, which ends
                                // consumption for this bucket and all later ones.
                                iterarSegmentos = query.moveToNext();
                            } else {
                                break;
                            }
                        }
                    }
                    
                    // Bars are indexed by bucket position, not by time.
                    mPuntosGrafico.add(new BarEntry(i, acumuladoSegmento));
                    i++;
                    
                    // Establecemos total del mayor segmento
                    if (acumuladoSegmento > totalSegmento) {
                        totalSegmento = acumuladoSegmento;
                    }
                    
                    // Acumulamos cantidad total
                    cantidadTotal += acumuladoSegmento;
                    
                }
                
            } else {
                // With no rows the same number of buckets is still produced, all 0. The threshold
                // then stays 10 and the total stays 0.
                i = 0;
                long x = inicio + segmento;
                while (x <= fin) {
                    mPuntosGrafico.add(new BarEntry(i, 0));
                    i++;
                    x = x + segmento;
                }
            }
            
            // Establecemos total del mayor segmento
            properties.setThreshold(totalSegmento);
            // The total step count goes through setTimestamp, as the code stands.
            properties.setTimestamp(cantidadTotal);
            
            if (!query.isClosed()) {
                query.close();
            }
            
        } catch (Exception e) {
            
            logger.logError(tableName, "onCargarDatosPasos", e);
            
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return mPuntosGrafico;
    }
    
    /**
     * Builds the automatic pulse line for [inicio, fin] and, for each row in range, appends one
     * NotificationStats to mListadoPulsos. It also writes the range's largest, smallest and
     * average positive valor into properties, together with the latest reading of any date.
     */
    public synchronized ArrayList<Entry> loadPulseEntries(String dispositivo, long inicio, long fin, HeartRateEventProperties properties, List<NotificationStats> mListadoPulsos) {
        Cursor query = null;
        ArrayList<Entry> mPuntosGrafico = new ArrayList<>();
        
        try {
            
            String filterDateManual = " AND (fecha_hora BETWEEN " + inicio + " AND " + fin + ")";
            
            ensureDatabaseOpen();
            
            baseTime = inicio;
            
            // As in getBatteryEntries, these are the readings just before inicio and just after
            // fin, and 0 means none was found.
            int valorInicial = getValue("SELECT MAX(fecha_hora), valor  FROM " + tableName + " WHERE dispositivo = " + DatabaseUtils.sqlEscapeString(dispositivo) + " AND valor > 0 AND " + properties.getAutomaticSqlCondition() + " AND fecha_hora < " + inicio);
            int valorFinal = getValue("SELECT MIN(fecha_hora), valor  FROM " + tableName + " WHERE dispositivo = " + DatabaseUtils.sqlEscapeString(dispositivo) + " AND valor > 0 AND " + properties.getAutomaticSqlCondition() + " AND fecha_hora > " + fin);
            
            // Calculamos los valores maximo, minimo y promedio de pulso del período de tiempo
            properties.setTotalCount(getValue("SELECT MAX(valor) AS valor  FROM " + tableName + " WHERE dispositivo = " + DatabaseUtils.sqlEscapeString(dispositivo) + " AND valor > 0 AND " + properties.getAutomaticSqlCondition() + filterDateManual));
            // The largest value goes through setTotalCount. It is widened by the edge readings, so
            // the reported range matches the drawn line.
            if (properties.getTotalCount() < valorInicial && valorInicial > 0) {
                properties.setTotalCount(valorInicial);
            }
            if (properties.getTotalCount() < valorFinal && valorFinal > 0) {
                properties.setTotalCount(valorFinal);
            }
            
            // The smallest positive value goes through setMaxPulse and is lowered by the edge
            // readings in the same way.
            properties.setMaxPulse(getValue("SELECT MIN(valor) AS valor  FROM " + tableName + " WHERE dispositivo = " + DatabaseUtils.sqlEscapeString(dispositivo) + " AND valor > 0 AND " + properties.getAutomaticSqlCondition() + filterDateManual));
            if (properties.getMaxPulse() > valorInicial && valorInicial > 0) {
                properties.setMaxPulse(valorInicial);
            }
            if (properties.getMaxPulse() > valorFinal && valorFinal > 0) {
                properties.setMaxPulse(valorFinal);
            }
            
            // This query has no date filter, so setLastPulse gets the newest positive reading
            // overall, even when it falls outside the window.
            fillRecordValue(properties, "SELECT MAX(fecha_hora) AS fecha_hora, valor  FROM " + tableName + " WHERE dispositivo = " + DatabaseUtils.sqlEscapeString(dispositivo) + " AND valor > 0 AND " + properties.getAutomaticSqlCondition());
            
            // Only positive values are selected, so zero readings never reach the chart, the list
            // or the average.
            query = database.rawQuery("SELECT tipo_evento, fecha_hora, valor FROM " + tableName + " WHERE dispositivo = ? AND valor > 0 AND " + properties.getAutomaticSqlCondition() + filterDateManual + " ORDER BY fecha_hora", new String[]{dispositivo});
            
            long sumaFrecuenciaCorrecta = 0;
            int cantidadFrecuenciaCorrectas = 0;
            
            if (valorInicial > 0) {
                mPuntosGrafico.add(new Entry(inicio - baseTime, valorInicial));
            }
            
            if (query.moveToFirst()) {
                
                do {
                    
                    // The fields are filled as the code maps them: tipo_evento to count,
                    // fecha_hora to last time and valor to error count.
                    NotificationStats item = new NotificationStats();
                    item.setCount(query.getInt(query.getColumnIndex("tipo_evento")));
                    item.setLastTime(query.getLong(query.getColumnIndex("fecha_hora")));
                    item.setErrorCount(query.getInt(query.getColumnIndex("valor")));
                    mListadoPulsos.add(item);
                    
                    if (query.getInt(query.getColumnIndex("valor")) > 0) {
                        
                        mPuntosGrafico.add(new Entry(query.getLong(query.getColumnIndex("fecha_hora")) - baseTime, query.getInt(query.getColumnIndex("valor"))));
                        
                        // Acumulamos los pulsos validos para calcular el promedio
                        cantidadFrecuenciaCorrectas++;
                        sumaFrecuenciaCorrecta = sumaFrecuenciaCorrecta + query.getInt(query.getColumnIndex("valor"));
                        
                    }
                    
                } while (query.moveToNext());
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
            // The closing edge point is added after the in-range points, matching the battery
            // line.
            if (valorFinal > 0) {
                mPuntosGrafico.add(new Entry(fin - baseTime, valorFinal));
            }
            
            // Obtenemos el promedio del número de frecuencias cardiacas correctas
            if (sumaFrecuenciaCorrecta > 0 && cantidadFrecuenciaCorrectas > 0) {
                // The average uses integer division: 70, 75 and 81 sum to 226, and 226 / 3 gives
                // 75. Edge readings are not included.
                properties.setAveragePulse((int) (sumaFrecuenciaCorrecta / cantidadFrecuenciaCorrectas));
            } else {
                // With no in-range readings all three statistics go back to 0, even if edge
                // readings widened them above.
                properties.setTotalCount(0);
                properties.setAveragePulse(0);
                properties.setMaxPulse(0);
            }
            
        } catch (Exception e) {
            
            logger.logError(tableName, "onCargarDatosPulsoAutomaticoGraficoLineal", e);
            
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return mPuntosGrafico;
    }
    
    /**
     * Loads one manual pulse session, the rows whose extras equals extraTiempo. It narrows to
     * [inicio, fin] only when inicio is positive, then writes the largest, smallest and average
     * values into properties.
     */
    public synchronized ArrayList<Entry> loadManualPulseChart(String dispositivo, long extraTiempo, long inicio, long fin, HeartRateEventProperties properties) {
        Cursor query = null;
        ArrayList<Entry> mPuntosGrafico = new ArrayList<>();
        
        try {
            
            // extras is compared as quoted text, so it has to hold exactly the decimal form of
            // extraTiempo.
            String filterDateManual = " AND (extras = '" + extraTiempo + "')";
            
            ensureDatabaseOpen();
            
            if (inicio > 0) {
                filterDateManual += " AND (fecha_hora BETWEEN " + inicio + " AND " + fin + ")";
            }
            
            // Calculamos los valores maximo, minimo y promedio de pulso del período de tiempo
            properties.setTotalCount(getValue("SELECT MAX(valor) AS valor  FROM " + tableName + " WHERE dispositivo = " + DatabaseUtils.sqlEscapeString(dispositivo) + " AND valor > 0 AND " + properties.getManualSqlCondition() + filterDateManual));
            // As in loadPulseEntries, the smallest value goes through setMaxPulse and the largest
            // through setTotalCount.
            properties.setMaxPulse(getValue("SELECT MIN(valor) AS valor  FROM " + tableName + " WHERE dispositivo = " + DatabaseUtils.sqlEscapeString(dispositivo) + " AND valor > 0 AND " + properties.getManualSqlCondition() + filterDateManual));
            
            query = database.rawQuery("SELECT tipo_evento, fecha_hora, valor FROM " + tableName + " WHERE dispositivo = ? AND valor > 0 AND " + properties.getManualSqlCondition() + filterDateManual + " ORDER BY fecha_hora", new String[]{dispositivo});
            
            long sumaFrecuenciaCorrecta = 0;
            int cantidadFrecuenciaCorrectas = 0;
            
            if (query.moveToFirst()) {
                
                // Here baseTime is the first reading's time rather than inicio, so the session
                // always starts at x 0 whether or not a date range was given.
                baseTime = query.getLong(query.getColumnIndex("fecha_hora"));
                
                do {
                    mPuntosGrafico.add(new Entry(query.getLong(query.getColumnIndex("fecha_hora")) - baseTime, query.getInt(query.getColumnIndex("valor"))));
                    
                    // Acumulamos los pulsos para calcular el promedio
                    cantidadFrecuenciaCorrectas++;
                    sumaFrecuenciaCorrecta = sumaFrecuenciaCorrecta + query.getInt(query.getColumnIndex("valor"));
                    
                } while (query.moveToNext());
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
            // Obtenemos el promedio del número de frecuencias cardiacas correctas
            if (sumaFrecuenciaCorrecta > 0 && cantidadFrecuenciaCorrectas > 0) {
                // Every selected row is positive, so any rows give a positive sum. The reset
                // branch runs only for an empty session. The integer division rule is the same as
                // in loadPulseEntries.
                properties.setAveragePulse((int) (sumaFrecuenciaCorrecta / cantidadFrecuenciaCorrectas));
            } else {
                properties.setTotalCount(0);
                properties.setAveragePulse(0);
                properties.setMaxPulse(0);
            }
            
        } catch (Exception e) {
            
            logger.logError(tableName, "onCargarDatosPulsoManualGraficoLineal", e);
            
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return mPuntosGrafico;
    }
    
    /**
     * Builds one summary item per session start row (tipo_evento 505), in time order. extras holds
     * the session key that loadManualPulseExtras uses to find that session's readings and end row.
     */
    public synchronized List<NotificationStats> loadManualPulseList(String dispositivo, HeartRateEventProperties properties) {
        Cursor query = null;
        List<NotificationStats> mListadoPulsos = new ArrayList<>();
        
        try {
            
            ensureDatabaseOpen();
            
            // Obtenemos registros de inicios de toma manual de pulso para luego buscar los demás datos
            query = database.rawQuery("SELECT fecha_hora, extras FROM " + tableName + " WHERE dispositivo = ? AND tipo_evento = 505 ORDER by fecha_hora", new String[]{dispositivo});
            
            if (query.moveToFirst()) {
                
                do {
                    
                    NotificationStats item = new NotificationStats();
                    // The count field is set to the constant 510, not read from the row.
                    item.setCount(510);
                    item.setLastTime(query.getLong(query.getColumnIndex("fecha_hora")));
                    // Long.parseLong throws when extras is not a decimal number. The exception
                    // leaves the loop for the outer catch, so the list returned holds only the
                    // items built before that row.
                    item.setTotalTime(Long.parseLong(query.getString(query.getColumnIndex("extras"))));
                    // This runs nested queries while the outer cursor is still open. Both stay
                    // inside the instance lock taken by this method.
                    loadManualPulseExtras(dispositivo, query.getString(query.getColumnIndex("extras")), item);
                    mListadoPulsos.add(item);
                    
                } while (query.moveToNext());
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
        } catch (Exception e) {
            
            logger.logError(tableName, "onCargarListadoPulsosTomasManual", e);
            
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return mListadoPulsos;
    }
    
    // Método para obtener extras de listado de pulsos manuales
    public void loadManualPulseExtras(String dispositivo, String extraID, NotificationStats item) {
        
        // Obtencion cantidad de pulsos para calcular el promedio
        Cursor query = null;
        // Two separate try blocks, so a failure while reading the average and count still lets the
        // end time load, and the other way round.
        try {
            ensureDatabaseOpen();
            
            String sql = "";
            // GROUP BY extras gives at most one row here, since extras is fixed by the WHERE
            // clause. With no matching readings there is no row and the item keeps its defaults.
            sql += "SELECT COUNT(*) AS cantidad_valores, AVG(valor) AS promedio_pulso ";
            sql += "FROM " + tableName + " ";
            sql += "WHERE dispositivo = ? AND tipo_evento = 510 AND extras = ? ";
            sql += "GROUP BY extras";
            // The average is read as a float and rounded half up by Math.round, so 72.5 becomes
            // 73.
            query = database.rawQuery(sql, new String[]{dispositivo, extraID});
            
            if (query.moveToFirst()) {
                
                // Establecemos el promedio de pulso
                item.setErrorCount(Math.round(query.getFloat(query.getColumnIndex("promedio_pulso"))));
                
                // Establecemos cantidad valores en start timestamp
                item.setStartTime(query.getInt(query.getColumnIndex("cantidad_valores")));
                
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
        } catch (Exception e) {
            logger.logError(tableName, "onCargarListadoPulsosTomasManualOtrosDatos", e);
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        // Obtencion fecha final del proceso
        try {
            // The cursor from the first block is closed in its finally before being reused here.
            ensureDatabaseOpen();
            
            // If a session has several end rows (tipo_evento 515), only the first one returned is
            // used. With none, the end time is not set.
            query = database.rawQuery("SELECT fecha_hora FROM " + tableName + " WHERE dispositivo = ? AND tipo_evento = 515 AND extras = ?", new String[]{dispositivo, extraID});
            
            if (query.moveToFirst()) {
                item.setEndTime(query.getLong(query.getColumnIndex("fecha_hora")));
            }
            
            if (!query.isClosed()) {
                query.close();
            }
            
        } catch (Exception e) {
            logger.logError(tableName, "onCargarListadoPulsosTomasManualOtrosDatos Final", e);
        } finally {
            try {
                if (query != null) {
                    if (!query.isClosed()) {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * If the open never succeeded, database or dbHelper is null. The resulting exception is caught
     * and logged, and the next query reopens through ensureDatabaseOpen.
     */
    public void close() {
        
        try {
            if (database.isOpen()) {
                database.close();
            }
            
            dbHelper.close();
        } catch (Exception e) {
            logger.logError(tableName, "onCierroBD", e);
        }
        
    }
    
    /**
     * Two points share the x value posicionMinutos, at valorMinimo and valorMaximo. If building
     * fails, the LineDataSet created with a null list is returned.
     */
    public LineDataSet createVerticalLine(long posicionMinutos, int valorMinimo, int valorMaximo, int color, String titulo) {
        // Conjunto de datos de una linea vertical
        LineDataSet xLine = new LineDataSet(null, titulo);
        
        // On failure the already-created empty data set is returned under the same title, so
        // callers never get null.
        try {
            
            // Datos en grupo
            ArrayList<Entry> valoresxLine = new ArrayList<>();
            
            valoresxLine.add(new Entry(posicionMinutos, valorMinimo));
            valoresxLine.add(new Entry(posicionMinutos, valorMaximo));
            
            xLine = new LineDataSet(valoresxLine, titulo);
            
            xLine.setColor(color);
            xLine.setDrawCircles(false);
            xLine.setDrawValues(false);
            // context must still be valid here, because the highlight color is resolved from the
            // app's resources.
            xLine.setHighLightColor(ContextCompat.getColor(context, R.color.colorContrasteAlFondo));
            // The dashed highlight uses 10-unit dashes with 5-unit gaps and no phase. Only the
            // vertical indicator is drawn, which suits a line that varies only in y.
            xLine.enableDashedHighlightLine(10f, 5f, 0f);
            xLine.setDrawVerticalHighlightIndicator(true);
            xLine.setDrawHorizontalHighlightIndicator(false);
        } catch (Exception e) {
            logger.logError(tableName, "onCrearLineaVertical", e);
        }
        
        return xLine;
    }
    
    /**
     * Deletes rows matching extraParametros that are older than a retention span taken from option
     * optionID. The values 0, 1 and 2 mean 5, 10 and 30 days, and 3 disables deletion. A value
     * that is not a number throws, and the error is logged.
     */
    public void cleanOldEvents(int optionID, String extraParametros) {
        try {
            OpcionesStore conexion = new OpcionesStore(context);
            if (Integer.parseInt(conexion.getOption(optionID)) != 3) {
                ensureDatabaseOpen();
                
                Calendar calendar = Calendar.getInstance();
                
                // A value outside 0 to 3 matches no case, so calendar stays at the current time
                // and every matching row up to now is deleted.
                switch (Integer.parseInt(conexion.getOption(optionID))) {
                    case 0:
                        calendar.add(Calendar.DAY_OF_MONTH, -5);
                        break;
                    case 1:
                        calendar.add(Calendar.DAY_OF_MONTH, -10);
                        break;
                    case 2:
                        calendar.add(Calendar.DAY_OF_MONTH, -30);
                        break;
                }
                
                // The cutoff is inclusive: a row stamped exactly at the cutoff is removed.
                // extraParametros follows WHERE directly and is ANDed with the age test.
                deleteEvents(" WHERE " + extraParametros + " AND fecha_hora <= " + calendar.getTime().getTime());
            }
            
            // This line is skipped when an exception jumps to the catch, so the options store is
            // closed only on the normal path.
            conexion.closeDatabase();
            
        } catch (Exception e) {
            logger.logError(tableName, "onCargarDatosEventos", e);
        }
    }
    
    /**
     * Inserts one row, or replaces the existing row when one conflicts, such as a row with the
     * same _id. Calling it again with the same id overwrites instead of duplicating.
     */
    public synchronized void registerEvent(long id, String dispositivo, long timestamp, int tipoEvento, int valor, String extras) {
        try {
            
            ensureDatabaseOpen();
            // Creando fila de datos
            ContentValues values = new ContentValues();
            values.clear();
            
            // Every column is set explicitly, including the key, so the caller owns the id scheme.
            values.put("_id", id);
            values.put("dispositivo", dispositivo);
            values.put("fecha_hora", timestamp);
            values.put("tipo_evento", tipoEvento);
            values.put("valor", valor);
            values.put("extras", extras);
            
            // Ejecutando sentencia SQL
            database.insertWithOnConflict(tableName, "_id, dispositivo, fecha_hora, tipo_evento, valor, extras", values, SQLiteDatabase.CONFLICT_REPLACE);
            
        } catch (Exception e) {
            logger.logError(tableName, "onRegistrarEvento", e);
        }
    }
    
    /**
     * Reports whether a manual session has enough positive readings inside [inicio, fin] to chart,
     * using the same filters as loadManualPulseChart with the date range always applied.
     */
    public boolean hasRangeEntries(String dispositivo, long extraTiempo, long inicio, long fin, HeartRateEventProperties properties) {
        boolean cargarDatos = false;
        try {
            ensureDatabaseOpen();
            
            // COUNT(*) is aliased as valor so getValue can read it. An error in that query also
            // yields 0, which makes the answer false.
            int cantidadDatos = getValue("SELECT COUNT(*) AS valor FROM " + tableName + " WHERE dispositivo = " + DatabaseUtils.sqlEscapeString(dispositivo) + " AND valor > 0 AND " + properties.getManualSqlCondition() + " AND (extras = '" + extraTiempo + "') AND (fecha_hora BETWEEN " + inicio + " AND " + fin + ")");
            
            // More than three readings are needed: a count of 3 returns false, a count of 4
            // returns true.
            if (cantidadDatos > 3) {
                cargarDatos = true;
            }
            
        } catch (Exception e) {
            logger.logError(tableName, "onVerificarCargarDatosPulsoManualGraficoLineal", e);
        }
        
        return cargarDatos;
    }
    
    /**
     * Lets a caller fix the offset for points it builds itself. The next chart loader overwrites
     * it.
     */
    public void setBaseTime(long mLongTiempoBase) {
        baseTime = mLongTiempoBase;
    }
    
}
