/*
 * Reads a socket's input on its own thread and passes each chunk to a listener, and sends hex text
 * as raw bytes on the same socket. The loop ends at end of stream, on an I/O error, or once
 * running is cleared and the pending read returns.
 */
package com.valredex.dspread.xpos.bluetoothUtil;

import android.bluetooth.BluetoothSocket;

import com.valredex.dspread.xpos.ByteUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * 收发线程：读取 socket 数据并交给监听者
 */
public class BluetoothSocketWorker extends Thread {

    public interface DataListener {
        void onDataReceived(byte[] buf, int len);
    }

    public volatile boolean running = true;

    private final BluetoothSocket socket;
    private final DataListener listener;

    public BluetoothSocketWorker(BluetoothSocket socket, DataListener listener) {
        this.socket = socket;
        this.listener = listener;
    }

    @Override
    public void run() {
        // One buffer serves every read, so a listener that keeps data must copy the first len
        // bytes before returning.
        byte[] buf = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            while (running) {
                int len = in.read(buf);
                if (len < 0) {
                    break;
                }
                listener.onDataReceived(buf, len);
            }
        } catch (IOException e) {
            // Closing the socket through close() ends a blocked read this way.
            running = false;
        }
    }

    /**
     * 发送十六进制字符串表示的数据
     */
    public void write(String hex) {
        try {
            socket.getOutputStream().write(ByteUtil.fromHex(hex));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
