// Stand-in for the printer maker's Bluetooth SDK (com.hoin.btsdk), with only the members the
// sale screen calls. It does the work through android.bluetooth: bonded devices from the
// adapter, an RFCOMM (serial port) socket to the printer, bytes written to it, and state
// messages sent to the caller's Handler.
package com.hoin.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class BluetoothService {

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_CONNECTION_LOST = 5;
    public static final int MESSAGE_UNABLE_CONNECT = 6;

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream out;
    private int state = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isBTopen() {
        return adapter != null && adapter.isEnabled();
    }

    public Set<BluetoothDevice> getPairedDev() {
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        return devices == null ? Collections.<BluetoothDevice>emptySet() : devices;
    }

    public BluetoothDevice getDevByMac(String mac) {
        return adapter.getRemoteDevice(mac);
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    public void connect(final BluetoothDevice device) {
        stop();
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    synchronized (BluetoothService.this) {
                        socket = s;
                        out = s.getOutputStream();
                    }
                    setState(STATE_CONNECTED);
                } catch (IOException e) {
                    setState(STATE_NONE);
                    handler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
                }
            }
        }).start();
    }

    public synchronized void write(byte[] data) {
        if (state != STATE_CONNECTED) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            stop();
            handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
        }
    }

    public void sendMessage(String message, String charset) {
        try {
            write(message.getBytes(charset));
        } catch (IOException e) {
            write(message.getBytes());
        }
    }

    public synchronized void stop() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        out = null;
        state = STATE_NONE;
    }
}
