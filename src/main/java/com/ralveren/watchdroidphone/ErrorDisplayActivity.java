/*
 * Title-less activity that shows the text passed in the parametro_1 extra and closes through
 * onClick when its button is pressed.
 */
package com.ralveren.watchdroidphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ErrorDisplayActivity extends AppCompatActivity
{
    private void showToast(String text)
    {
        try
        {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
        catch (Exception ex)
        {

        }

    }


    /**
     * Only the view with id buttonPantDebugMostrarError closes the screen; clicks from other views
     * are ignored.
     */
    public void onClick(View v)
    {
        if(v.getId() == R.id.buttonPantDebugMostrarError)
        {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // requestWindowFeature has to run before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pant_debug_mostrar_error);

            Intent inicio = getIntent();
            Bundle extras = inicio.getExtras();

            // With no extras this throws, and the catch below shows a toast instead of the text.
            String mError = extras.getString("parametro_1");

            //Los datos los muestro en pantalla
            TextView textViewError = findViewById(R.id.textViewPantDebugMostrarError);
            textViewError.setText(mError);

        }
        catch (Exception ex)
        {
            showToast("Problemas en pantalla error\n"+ex.getMessage());
        }
    }
}
