/*
 * Wraps one RFCOMM socket shared across the app. connect opens it, read blocks for incoming bytes
 * on the service's reader thread, send writes from any thread, and close ends the link.
 */
package com.priderio.omthing.bt.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * The RFCOMM channel to the current headset, and the packet sequence that EO010 counts.
 */
public class BtSession {
    /**
     * The standard Serial Port Profile UUID, which selects the headset's serial service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final BtSession instance = new BtSession();
    public byte sequence;
    private BluetoothSocket socket;

    public static BtSession getInstance() {
        return instance;
    }

    public void connect(BluetoothDevice device) throws IOException {
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
    }

    public int read(byte[] buffer) throws IOException {
        // Blocks until bytes arrive and returns -1 at end of stream, which ends the service's read
        // loop.
        return socket.getInputStream().read(buffer);
    }

    /**
     * Synchronized so packets written from several threads never interleave. It returns false
     * instead of throwing when there is no connected socket or the write fails.
     */
    public synchronized boolean send(byte[] data) {
        if (socket == null || !socket.isConnected()) {
            return false;
        }
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
