/*
 * Keeps an error log in the Debug table of WatchDroid.db, opening the database through
 * WatchDroidDbHelper anew on every call and closing it afterwards. logError sends an exception to
 * Firebase Crashlytics and then stores its stack trace through writeLog, which stamps each row
 * with the local time. getErrors reads the rows back newest first as display strings, and
 * clearErrors empties the table. Each method catches its own failures and reports them by toast or
 * printed stack trace rather than rethrowing them.
 */
package com.ralveren.watchdroidphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DebugLogger
{
    private boolean enabled = false;
    private Context context;

    public DebugLogger(Context context)
    {
        this.context = context;
        enabled = false;
    }

    /**
     * Returns one string per row, joining date-time, class tag, location and error text with
     * newlines. It returns null if the query cannot run, because the array is only created once
     * the cursor exists.
     */
    String[] getErrors()
    {
        String[] errors = null;
        SQLiteDatabase database = null;

        try
        {
            WatchDroidDbHelper helper = new WatchDroidDbHelper(context, "WatchDroid.db", null, 1);
            database = helper.getReadableDatabase();
        }
        catch (Exception ex)
        {
            Toast.makeText(context, "Problema al crear BD:" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        // If opening failed above, database is still null and rawQuery throws here, so the second
        // catch shows its toast and null is returned.
        try
        {
            // ORDER BY _id DESC puts the latest insert first, because the AUTOINCREMENT key rises
            // with every row.
            Cursor cursor = database.rawQuery("SELECT * FROM Debug ORDER BY _id DESC", null);
            errors = new String[cursor.getCount()];
            int i = 0;

            //Nos aseguramos de que existe al menos un registro
            if (cursor.moveToFirst())
            {
                //Recorremos el cursor hasta que no haya mas registros
                do
                {
                    // Column names must match the Debug schema in WatchDroidDbHelper, errror
                    // included; an unknown name gives index -1 and getString throws.
                    errors[i] = cursor.getString(cursor.getColumnIndex("fecha_hora")) + "\n" +
                            cursor.getString(cursor.getColumnIndex("clase")) + "\n" +
                            cursor.getString(cursor.getColumnIndex("locacion")) + "\n" +
                            cursor.getString(cursor.getColumnIndex("errror"));

                    i++;
                }
                while (cursor.moveToNext());
            }

            if (!cursor.isClosed())
                cursor.close();
        }
        catch (Exception ex)
        {
            Toast.makeText(context, "Problema al obtener errores " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        if (database != null)
            database.close();

        return errors;
    }

    void clearErrors()
    {
        try
        {
            WatchDroidDbHelper helper = new WatchDroidDbHelper(context, "WatchDroid.db", null, 1);
            SQLiteDatabase db = helper.getReadableDatabase();

            // Removes every row but keeps the table, so later writeLog calls need no schema work.
            db.execSQL("DELETE FROM Debug");
            helper.close();
        }
        catch (Exception ex)
        {
            Toast.makeText(context, "Problema al crear BD:" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Crashlytics gets the exception plus a tag//location log line first. The local write runs in
     * its own try, so a Crashlytics failure does not stop the row from being stored.
     */
    public void logError(String tag, String location, Exception exception)
    {

        //enviando los errores en un evento utilizando el SDK
        try
        {
            FirebaseCrashlytics.getInstance().recordException(exception);
            FirebaseCrashlytics.getInstance().log(tag + "//" + location);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // The full stack trace text, not just the message, is what getErrors later shows.
            writeLog(tag, location, Log.getStackTraceString(exception));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    public void writeLog(String tag, String location, String error)
    {
        try
        {
            WatchDroidDbHelper helper = new WatchDroidDbHelper(context, "WatchDroid.db", null, 1);
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Stored as yyyy-MM-dd HH:mm:ss in device local time, for display only; ordering
            // relies on _id instead.
            values.put("fecha_hora", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            values.put("clase", tag);
            values.put("locacion", location);
            values.put("errror", error);
            db.insert("Debug", null, values);
            helper.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
