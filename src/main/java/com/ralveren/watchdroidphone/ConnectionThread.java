/*
 * Runs a background loop that reads serialized objects from a Bluetooth socket and forwards each,
 * cast to String, to a Handler as message code 7. Stream errors become code 6 toasts and a lost
 * link becomes code 4. writeObject sends objects the other way, and closeStreams shuts everything,
 * which makes a blocked read fail and ends the loop.
 */
package com.ralveren.watchdroidphone;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

class ConnectionThread extends Thread {
    private final BluetoothSocket socket;
    private final ObjectInputStream inputStream;
    private final ObjectOutputStream outputStream;
    private final Handler handler;

    ConnectionThread(BluetoothSocket socket, Handler handler) {
        this.handler=handler;
        this.socket = socket;
        OutputStream tmpOut;
        ObjectOutputStream tmpObjectOut = null;
        ObjectInputStream tmpObjectIn = null;
        // Get the BluetoothSocket input and output streams
        try {
            tmpOut = socket.getOutputStream();
            tmpObjectOut=new ObjectOutputStream(tmpOut);
            // The header is flushed before building the ObjectInputStream because that constructor
            // blocks until it reads the peer's header, so both ends reading first would deadlock.
            tmpObjectOut.flush();
            tmpObjectIn = new ObjectInputStream(socket.getInputStream());
        } catch (IOException e) {
            // On failure the fields stay null, so run reports a lost connection at once and
            // writeObject returns false.
            sendToast(e.getMessage());
        }
        outputStream = tmpObjectOut;
        inputStream = tmpObjectIn;
    }
    private synchronized void sendConnectionLost(){
        try {
            Message msg = handler.obtainMessage(4);
            handler.sendMessage(msg);
        }catch (Exception ignored){
//nop for exception
        }
    }
    private synchronized void sendMessageToHandler(String mensaje){
        try {
            Message msg = handler.obtainMessage(7);
            Bundle bundle = new Bundle();
            bundle.putString("mensaje", mensaje);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }catch (Exception ignored){
//nop for exception
        }
    }
    private synchronized void sendToast(String mensaje){
        try {
            Message msg = handler.obtainMessage(6);
            Bundle bundle = new Bundle();
            bundle.putString("toast", mensaje);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }catch (Exception ignored){
//nop for exception
        }
    }
    /**
     * Each close has its own try so one failure does not skip the rest; closing the socket makes a
     * pending readObject throw IOException.
     */
    synchronized void closeStreams(){
        try {
            inputStream.close();
        }catch (Exception ignored){
//nop for exception
        }
        try {
            outputStream.close();
        }catch (Exception ignored){
//nop for exception
        }
        try {
            socket.close();
        }catch (Exception ignored){
//nop for exception
        }
    }
    synchronized boolean writeObject(Object objeto){
        Boolean valorRetorno=false;
        try {
            outputStream.writeObject(objeto);
            outputStream.flush();
            // reset clears the record of written objects, so a changed object sent again goes in
            // full rather than as a back-reference.
            outputStream.reset();
            valorRetorno=true;
        }catch (Exception ignored){
//nop for exception
        }
        return valorRetorno;
    }
    public void run() {
        if (inputStream == null) {
            sendConnectionLost();
            return;
        }
        while (true) {
            try {
                Object objeto=inputStream.readObject();
                sendMessageToHandler((String)objeto);
            }catch (IOException e) {
                sendConnectionLost();
                break;
            }catch (Exception ignored){
//nop for exception
            }
        }
    }
}
