/*
 * Opens an RFCOMM client connection to a Bluetooth device on a background thread and reports the
 * outcome to a Handler supplied by the caller. The constructor creates the socket for a fixed
 * service UUID; run() cancels discovery, blocks in connect(), then posts a connected or failed
 * message. Socket errors along the way are posted as toast messages, with the text under the
 * "toast" key. cancel() closes the socket from another thread and clears the conectado flag.
 */
package com.ralveren.watchdroidphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.UUID;

// EMPIEZA CLASE UTILIZADA PARA CONECTAR A SERVIDOR BLUETOOTH ///////////////////////////////////////////////////////////////////

class BluetoothConnectThread extends Thread {

    //Mensajes enviados al handler
    private static final int MSG_DESDE_BLUETOOTH_CONNECTED = 3;
    private static final int MSG_DESDE_BLUETOOTH_NO_SE_PUDO_CONECTAR = 5;
    private static final int MSG_DESDE_BLUETOOTH_TOAST = 6;

    // UUID del servicio al que nos conectamos
    private static final UUID SPP_UUID = UUID.fromString("ead67c13-4364-45c4-8289-5e6f601e06bf");
    final BluetoothSocket mBluetoothSocket;
    private final Handler handler;
    /**
     * Set to true only after connect() succeeds in run(); cancel() and every start of run() reset
     * it to false.
     */
    Boolean conectado = false;

    BluetoothConnectThread(Handler handler, BluetoothDevice dispositivo) {

        conectado = false;

        //Almaceno el handler para usar todo en el acitivty.
        this.handler = handler;

        BluetoothSocket pTemp = null;
        try {
            pTemp = dispositivo.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            sendToast(e.getMessage());
        }
        // The socket stays null if creation failed; run() then reports a failed connection.
        mBluetoothSocket = pTemp;

    }

    /**
     * Posts message 6 with the text under the "toast" key, and swallows any failure while building
     * or sending it, so error reporting never throws into its caller.
     */
    private synchronized void sendToast(String pTexto) {
        try {
            Message msg = this.handler.obtainMessage(MSG_DESDE_BLUETOOTH_TOAST);
            Bundle bundle = new Bundle();
            bundle.putString("toast", pTexto);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (Exception e) {

        }
    }

    /**
     * Closing the socket from another thread makes a blocked connect() in run() throw IOException,
     * which then reports a failed connection.
     */
    synchronized void cancel() {

        conectado = false;

        try {
            mBluetoothSocket.close();
        } catch (Exception e) {
            sendToast(e.getMessage());
        }
    }

    public void run() {

        conectado = false;

        try {

            //Cancelando la busqueda / descubrimiento dispositivo
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Discovery is cancelled before connecting because an ongoing device scan slows the
            // connection down.
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.cancelDiscovery();
                }
            }
        } catch (Exception ex) {

        }

        // A null socket means creation failed in the constructor, so the failure message is sent
        // without trying to connect.
        if (mBluetoothSocket == null) {
            Message msg = handler.obtainMessage(MSG_DESDE_BLUETOOTH_NO_SE_PUDO_CONECTAR);
            handler.sendMessage(msg);
            return;
        }

        try {
            // Esto bloquea el hilo hasta que se conecte con éxito o ocurra un error
            mBluetoothSocket.connect();
            conectado = true;
            Message msg = handler.obtainMessage(MSG_DESDE_BLUETOOTH_CONNECTED);
            handler.sendMessage(msg);
        } catch (IOException e) {

            // On a failed connect the socket is closed first, then message 5 is posted; an error
            // while closing still goes out as a toast.
            try {
                mBluetoothSocket.close();
            } catch (Exception ex) {
                sendToast(ex.getMessage());
            }

            try {
                Message msg = handler.obtainMessage(MSG_DESDE_BLUETOOTH_NO_SE_PUDO_CONECTAR);
                handler.sendMessage(msg);
            } catch (Exception ex) {

            }

        }

    }

}
