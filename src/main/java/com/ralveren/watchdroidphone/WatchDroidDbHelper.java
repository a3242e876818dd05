/*
 * SQLiteOpenHelper for WatchDroid.db that, when the file is first created, makes the Opciones
 * table and the Debug table that DebugLogger reads and writes.
 */
package com.ralveren.watchdroidphone;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class WatchDroidDbHelper extends SQLiteOpenHelper
{
    WatchDroidDbHelper(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(contexto, nombre, factory, version);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLite)
    {
        sqLite.execSQL("CREATE TABLE Opciones (_id INTEGER PRIMARY KEY, opciones TEXT)");
        // AUTOINCREMENT keeps _id rising even after clearErrors empties the table, which keeps
        // getErrors' newest-first ordering correct.
        sqLite.execSQL("CREATE TABLE Debug (_id INTEGER PRIMARY KEY AUTOINCREMENT, fecha_hora TEXT, clase TEXT, locacion TEXT, errror TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLite, int version_anterior, int version_nueva) {

    }
}
