/*
 * Stores notifications that a filter held back in the SQLite table NotificFiltradas, which the
 * constructor opens once and every method then uses through the database field. createNotification
 * stamps each row with the local date and time and trims the table to the newest maxRows rows.
 * getFilteredNotifications trims again, then parses each stored colon-separated text into an
 * AppInfoRecord for display. Rows can be deleted one at a time by _id, deleted in bulk by text
 * prefix, or re-sent to the app's own receivers as a broadcast. The connection stays open between
 * calls until closeDatabase, and failures are logged through DebugLogger and swallowed, so callers
 * see an empty or unchanged result instead of an exception.
 */
package com.ralveren.watchdroidphone;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class FilteredNotificationDb {
    private Context context;
    private NotificationFilterDbHelper dbHelper;
    private SQLiteDatabase database;
    private String tag = "NotificacionesFiltradas";
    private DebugLogger logger;
    /**
     * Upper bound on kept rows, used by both the trim in createNotification and the trim at the
     * start of getFilteredNotifications.
     */
    private int maxRows = 100;

    FilteredNotificationDb(Context context) {
        try {
            this.context = context;
            // context is assigned before the logger is built, so showToast still has a context if
            // DebugLogger fails.
            logger = new DebugLogger(context);
        } catch (Exception ex) {
            showToast("Error al crear debug." + ex.getMessage());
        }
        try {
            // getReadableDatabase from SQLiteOpenHelper returns a writable connection unless the
            // database can only be opened read-only, and the inserts and deletes below all use
            // this same handle.
            dbHelper = new NotificationFilterDbHelper(this.context, "NoifFilt.db", null, 1);
            database = dbHelper.getReadableDatabase();
        }
        catch (Exception ex) {
            logger.logError(tag, "NotificFiltradas DB", ex);
            // Releases whatever was opened before the failure; any error while doing so is logged
            // inside closeDatabase.
            closeDatabase();
        }
    }

    private void showToast(String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Turns a Base64-encoded image into a Bitmap. It falls back to the round launcher icon when
     * the string is null or empty, or when the bytes are not an image BitmapFactory can read. It
     * returns null only if something throws, for example Base64.decode on malformed input.
     */
    private Bitmap decodeIcon(String base64Icon) {
        Bitmap icon = null;
        try {
            if (base64Icon != null && !base64Icon.equals("")) {
                byte[] mByteIcon = Base64.decode(base64Icon, Base64.DEFAULT);
                icon = BitmapFactory.decodeByteArray(mByteIcon, 0, mByteIcon.length);
                if (icon == null) {
                    icon = BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                            R.mipmap.ic_launcher_round);
                }
            } else {
                icon = BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                        R.mipmap.ic_launcher_round);
            }
        } catch (Exception ex) {
            logger.logError(tag, "onRecuperarIcono", ex);
        }

        return icon;
    }

    void deleteFilteredNotification(int elId) {
        //Borrar notificación filtrada segun identificador
        try {
            // The id is an int, so concatenating it into the SQL can only add digits and an
            // optional minus sign.
            database.execSQL("DELETE FROM NotificFiltradas WHERE (_id = " + elId + ")");
        } catch (Exception ex) {
            logger.logError(tag, "onBorrarNotificacionFiltrada", ex);
        }
    }

    void closeDatabase() {
        //BD Cerrar
        try {
            if (database.isOpen())
                database.close();

            if (dbHelper != null)
                dbHelper.close();
        } catch (Exception ex) {
            logger.logError(tag, "onCierroBD", ex);
        }
    }

    void createNotification(String elFiltro, String elTexto) {
        //NotificFiltradas BD Crear notificación filtrada
        String mFechaHora = "";
        try {
            //Obtener fecha y hora
            Date d = Calendar.getInstance().getTime();
            // The pattern gives a sortable text timestamp of year-month-day and 24-hour
            // hour:minute:second; if formatting fails, the row is still inserted with an empty
            // fecha_hora.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
            mFechaHora = sdf.format(d);
        } catch (Exception ex) {
            logger.logError(tag, "CrearNotificacion mFechaHora", ex);
        }

        long mUltimoId = 0;
        try {
            // The second argument to insert is SQLite's nullColumnHack, which is used only when
            // values is empty; that never happens here because all three columns are set.
            ContentValues values = new ContentValues();
            values.clear();
            values.put("fecha_hora", mFechaHora);
            values.put("filtro", elFiltro);
            values.put("texto_notificacion", elTexto);

            //Insertar nueva notificación filtrada
            mUltimoId = database.insert("NotificFiltradas", "fecha_hora, filtro, texto_notificacion", values);
        } catch (Exception ex) {
            logger.logError(tag, "onCrearNotificacion", ex);
        }
        try {
            // insert returns the new row id, or -1 on failure. With maxRows 100, ids 100, 200 and
            // 300 trigger the trim, which keeps the 100 highest ids and then runs VACUUM to shrink
            // the file. In Java -1 % 100 is -1, so a failed insert skips the trim, but if insert
            // threw, mUltimoId stays 0 and the trim runs.
            if (mUltimoId % maxRows == 0) { //Cuando el ID de la notificación creada sea múltiplo del valor definido, se eliminarán las filtradas que superen el valor
                database.execSQL("DELETE FROM NotificFiltradas WHERE _id NOT IN " +
                        "(SELECT _id FROM NotificFiltradas ORDER BY _id DESC LIMIT " + String.valueOf(maxRows) + ")");
                database.execSQL("VACUUM");
            }

        } catch (Exception ex) {
            logger.logError(tag, "onCrearNotificacion mUltimoId", ex);
        }
    }

    void sendFilteredNotification(int elId) {
        //Enviar notificación filtrada segun identificador
        Cursor cursorBD = null;
        try {
            // When no row has that id, moveToFirst returns false and nothing is broadcast.
            cursorBD = database.rawQuery("SELECT texto_notificacion FROM NotificFiltradas WHERE (_id = " + elId + ")", null);
            if (cursorBD.moveToFirst()) {
                String mensaje = cursorBD.getString(cursorBD.getColumnIndex("texto_notificacion"));
                Intent i = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
                // setPackage limits delivery to receivers inside this app; the stored text is sent
                // unchanged under the extra mMensaje.
                i.setPackage(context.getPackageName());
                i.putExtra("mMensaje", mensaje);
                context.sendBroadcast(i);
            }
        } catch (Exception ex) {
            logger.logError(tag, "onEnviarNotificacionFiltrada", ex);
        }

        try {
            if (!cursorBD.isClosed())
                cursorBD.close();
        } catch (Exception ex) {

        }
    }

    void clearFilteredNotifications(String elPackage) {
        //Limpiar notificaciones filtradas segun el filtro
        try {
            String query;
            Object[] bindArgs;
            // A blank or whitespace-only argument clears the whole table. Otherwise the value is
            // bound rather than concatenated and matched as a prefix, so abc removes rows whose
            // text starts with abc. SQLite LIKE ignores case for ASCII letters, and % or _ inside
            // the argument act as wildcards.
            if (elPackage.trim().equals("")) {
                query = "DELETE FROM NotificFiltradas";
                bindArgs = new Object[0];
            }
            else{
                query = "DELETE FROM NotificFiltradas WHERE texto_notificacion LIKE ?";
                bindArgs = new Object[]{elPackage + "%"};
            }
            database.execSQL(query, bindArgs);
        } catch (Exception ex) {
            logger.logError(tag, "onLimpiarNotificacionesFiltrada", ex);
        }
    }

    ArrayList<AppInfoRecord> getFilteredNotifications(String filterText) {
        //NotificFiltradas BD Recuperar notificaciones filtradas
        try {
            // Reapplies the maxRows limit before reading, so the list shows at most the newest 100
            // rows even when the modulo check in createNotification skipped its trim.
            database.execSQL("DELETE FROM NotificFiltradas WHERE _id NOT IN " +
                    "(SELECT _id FROM NotificFiltradas ORDER BY _id DESC LIMIT " + String.valueOf(maxRows) + ")");

        } catch (Exception ex) {
            logger.logError(tag, "onRecuperarNotificacionesFiltradas VerMax", ex);
        }

        ArrayList<AppInfoRecord> filteredNotifications = new ArrayList<>();
        Cursor cursorBD = null;
        try {
            //Consultar base de datos de notificaciones
            String sql;
            String[] sqlArgs = null;
            // Uses the same prefix rule as clearFilteredNotifications: blank text lists every row,
            // and both queries return the newest id first.
            if (filterText.trim().equals("")) {
                sql = "SELECT * FROM NotificFiltradas ORDER BY _id DESC";
            } else {
                sql = "SELECT * FROM NotificFiltradas WHERE texto_notificacion LIKE ? ORDER BY _id DESC";
                sqlArgs = new String[]{filterText + "%"};
            }
            cursorBD = database.rawQuery(sql, sqlArgs);
            if (cursorBD.moveToFirst()) {
                do {
                    //Obtener datos de cursor
                    String elTextoNotificacion = cursorBD.getString(cursorBD.getColumnIndex("texto_notificacion"));
                    // The stored text is split on colons, and the first field is the numeric type
                    // code; a code that fails to parse is treated as 1050, so that row is read
                    // with the 1050 layout.
                    String[] masDatos = elTextoNotificacion.split(":");
                    int idNotificacion;
                    try {
                        idNotificacion = Integer.parseInt(masDatos[0]);
                    } catch (Exception ex) {
                        logger.logError(tag, "onRecuperarNotificacionesFiltradas-mTipoNotificacion", ex);
                        idNotificacion = 1050;
                    }

                    AppInfoRecord filteredNotification = new AppInfoRecord();

                    // The AppInfoRecord fields carry different data here: iconResId holds the row
                    // _id, title the timestamp, packageName the filter, and colorCode the type
                    // code.
                    filteredNotification.iconResId = cursorBD.getInt(cursorBD.getColumnIndex("_id"));
                    filteredNotification.title = cursorBD.getString(cursorBD.getColumnIndex("fecha_hora"));
                    filteredNotification.packageName = cursorBD.getString(cursorBD.getColumnIndex("filtro"));
                    filteredNotification.colorCode = idNotificacion;
                    // default is written first but runs only for codes other than 1050 and 1100.
                    // Its layout is field 3 subtitle, 5 small icon, 6 large icon, and 7 and 8
                    // Base64 text and extra. Each field is read only when the split produced
                    // enough parts, so a record with 8 parts gets text but an empty extra.
                    switch (idNotificacion) {
                        default:
                            if ((masDatos.length >= 4)) {
                                filteredNotification.subtitle = masDatos[3];
                            }
                            if ((masDatos.length >= 6)) {
                                filteredNotification.icon = decodeIcon(masDatos[5]);
                            }
                            if ((masDatos.length >= 7)) {
                                filteredNotification.largeIcon = decodeIcon(masDatos[6]);
                            }
                            if ((masDatos.length >= 8)) {
                                // new String(bytes) decodes with the platform default charset; the
                                // same holds for every Base64 field below.
                                filteredNotification.text = new String(Base64.decode(masDatos[7], Base64.DEFAULT));
                            } else {
                                filteredNotification.text = "";
                            }
                            if ((masDatos.length >= 9)) {
                                filteredNotification.extra = new String(Base64.decode(masDatos[8], Base64.DEFAULT));
                            } else {
                                filteredNotification.extra = "";
                            }
                            break;
                        case 1050: //Multimedia
                            if ((masDatos.length >= 3)) {
                                filteredNotification.subtitle = masDatos[2];
                            }
                            if ((masDatos.length >= 4)) {
                                filteredNotification.largeIcon = decodeIcon(masDatos[3]);
                            }

                            // Field 6 holds a Base64 block split on the
                            // ////WD_SEPARADOR_CADENAS//// marker into message, file type, media
                            // type and a code. The code 1051, 1052 or 1053 picks the image, audio
                            // or video mipmap icon; any other code leaves icon unset. Without
                            // field 6, text and extra stay unset.
                            if ((masDatos.length >= 7)) {
                                String mMensajeEnviarTmp = new String(Base64.decode(masDatos[6], Base64.DEFAULT));
                                String[] mMensajeEnviarAr = mMensajeEnviarTmp.split("////WD_SEPARADOR_CADENAS////");
                                String mMensajeCompleto;
                                String mMensajeMostrar = "";
                                if (mMensajeEnviarAr.length >= 1) {
                                    mMensajeCompleto = mMensajeEnviarAr[0];
                                }
                                else{
                                    mMensajeCompleto = "";
                                }
                                String mArchivoMultimediaTipo = "";
                                if (mMensajeEnviarAr.length >= 2) {
                                    mArchivoMultimediaTipo = mMensajeEnviarAr[1];
                                }
                                String mTipoMultimedia = "";
                                if (mMensajeEnviarAr.length >= 3) {
                                    mTipoMultimedia = mMensajeEnviarAr[2];
                                }
                                String mWA = "";
                                if (mMensajeEnviarAr.length >= 4) {
                                    mWA = mMensajeEnviarAr[3];
                                }

                                if (mWA.equals(String.valueOf(1051)))
                                {
                                    filteredNotification.icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icono_multimedia_imagen);
                                }
                                if (mWA.equals(String.valueOf(1052)))
                                {
                                    filteredNotification.icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icono_multimedia_audio);
                                }
                                if (mWA.equals(String.valueOf(1053)))
                                {
                                    filteredNotification.icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icono_multimedia_video);
                                }
                                filteredNotification.text = mMensajeCompleto;
                                // The displayed extra comes from a string resource that receives
                                // the media type and the file type as its two format arguments.
                                mMensajeMostrar = context.getString(R.string.txt_pant_notif_mult_texto_notif_multimedia,
                                        mTipoMultimedia,
                                        mArchivoMultimediaTipo);

                                filteredNotification.extra = mMensajeMostrar;
                            }

                            break;
                        // 1100 layout: a Base64 subtitle in field 2, message in 3, icon in 4 and
                        // extra in 5; field 6, when present, is appended to the extra after a
                        // newline.
                        case 1100:
                            if ((masDatos.length >= 3)) {
                                filteredNotification.subtitle = new String(Base64.decode(masDatos[2], Base64.DEFAULT));
                            }
                            if ((masDatos.length >= 5)) {
                                filteredNotification.icon = decodeIcon(masDatos[4]);
                            }
                            if ((masDatos.length >= 4)) {
                                filteredNotification.text = new String(Base64.decode(masDatos[3], Base64.DEFAULT)); //Cargar mensaje
                            } else {
                                filteredNotification.text = "";
                            }
                            if ((masDatos.length >= 6)) {
                                filteredNotification.extra = new String(Base64.decode(masDatos[5], Base64.DEFAULT));
                            } else {
                                filteredNotification.extra = "";
                            }
                            if ((masDatos.length >= 7)) {
                                filteredNotification.extra = filteredNotification.extra + "\n" + new String(Base64.decode(masDatos[6], Base64.DEFAULT));
                            }
                            break;
                    }

                    filteredNotifications.add(filteredNotification);
                } while (cursorBD.moveToNext());
            }

        } catch (Exception ex) {
            logger.logError(tag, "onRecuperarNotificacionesFiltradas", ex);
        } finally {
            if (cursorBD != null && !cursorBD.isClosed())
                cursorBD.close();
        }

        return filteredNotifications;
    }
}
