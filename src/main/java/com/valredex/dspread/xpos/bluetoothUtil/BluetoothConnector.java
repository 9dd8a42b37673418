/*
 * Opens an RFCOMM socket to one device on its own thread, reports the outcome through the shared
 * BluetoothState, and on success publishes the socket in a static field that later code and the
 * tests read.
 */
package com.valredex.dspread.xpos.bluetoothUtil;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * 连接线程：打开 RFCOMM 串口连接
 */
public class BluetoothConnector extends Thread {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static volatile BluetoothSocket socket;

    private final BluetoothDevice device;

    public BluetoothConnector(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        try {
            // connect blocks until the link is up or fails; the socket is assigned before
            // CONNECTED is set, so a reader that sees CONNECTED finds it.
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            socket = s;
            BluetoothState.setState(BluetoothState.ConnectState.CONNECTED);
        } catch (IOException e) {
            BluetoothState.setState(BluetoothState.ConnectState.CONNECTED_FAIL);
        }
    }
}
