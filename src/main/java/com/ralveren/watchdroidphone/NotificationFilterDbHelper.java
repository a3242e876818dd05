/*
 * SQLiteOpenHelper that creates the NotificFiltradas table the first time its database file is
 * opened, with each row holding a date-time, a filter and a notification text.
 */
package com.ralveren.watchdroidphone;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class NotificationFilterDbHelper extends SQLiteOpenHelper
{
    NotificationFilterDbHelper(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(contexto, nombre, factory, version);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLite)
    {
        sqLite.execSQL("CREATE TABLE NotificFiltradas " +
                "(_id INTEGER PRIMARY KEY, " +
                "fecha_hora TEXT, " +
                "filtro TEXT, " +
                "texto_notificacion TEXT)");
    }

    /**
     * Left empty, so raising the version passed to the constructor changes no schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLite, int version_anterior, int version_nueva)
    {

    }
}
