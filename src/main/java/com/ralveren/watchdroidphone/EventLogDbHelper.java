/*
 * Creates the SQLite schema for an event log: one table of events keyed by an id plus a device,
 * with separate indexes on device, timestamp, event type and extras, so filtering on any one of
 * them avoids a full table scan.
 */
package com.ralveren.watchdroidphone;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class EventLogDbHelper extends SQLiteOpenHelper {
    EventLogDbHelper(Context context,
                     String name,
                     SQLiteDatabase.CursorFactory factory,
                     int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With a two-column primary key, _id is not a rowid alias, so SQLite assigns it no value;
        // inserts must supply it, and a repeated (_id, dispositivo) pair is rejected.
        db.execSQL("CREATE TABLE RegistrosDeEventos (_id INTEGER, dispositivo TEXT, fecha_hora INTEGER, tipo_evento INTEGER, valor INTEGER, extras TEXT, PRIMARY KEY (_id, dispositivo))");
        db.execSQL("CREATE INDEX RegistrosDeEventos_dispositivo_IDX ON RegistrosDeEventos (dispositivo)");
        db.execSQL("CREATE INDEX RegistrosDeEventos_fecha_hora_IDX ON RegistrosDeEventos (fecha_hora)");
        db.execSQL("CREATE INDEX RegistrosDeEventos_tipo_evento_IDX ON RegistrosDeEventos (tipo_evento)");
        db.execSQL("CREATE INDEX RegistrosDeEventos_extras_IDX ON RegistrosDeEventos (extras)");
    }

    /**
     * Empty, so raising the version runs no migration and existing databases keep their original
     * schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
