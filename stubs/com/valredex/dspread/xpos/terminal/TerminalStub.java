package com.valredex.dspread.xpos.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the card-payment terminal at the far end of the Bluetooth link; not the terminal itself.
 * It runs on Robolectric's Bluetooth socket: it reads what the channel sends from the socket's output
 * sink and writes its frames into the socket's input feeder. It answers an 'M' command with an 'M' frame
 * carrying the command's payload, a 'DP' command with a 'DP' frame carrying the command's data, and sends
 * a trade frame on request (sendTrade). Frames as BluetoothPosChannel cuts them.
 */
public class TerminalStub extends Thread {

    private final ShadowBluetoothSocket socket;

    public TerminalStub(BluetoothSocket socket) {
        this.socket = shadowOf(socket);
        setDaemon(true);
    }

    @Override
    public void run() {
        DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
        try {
            while (true) {
                int head = in.read();
                if (head == 'M') {
                    byte[] payload = new byte[in.readUnsignedShort()];
                    in.readFully(payload);
                    in.readByte();
                    send(mFrame(payload));
                } else if (head == 'D') {
                    byte[] header = new byte[11];
                    in.readFully(header);
                    byte[] data = new byte[((header[3] & 0xFF) << 8) | (header[4] & 0xFF)];
                    in.readFully(data);
                    send(dpFrame(data));
                } else if (head < 0) {
                    return;
                }
            }
        } catch (IOException e) {
            // the channel's side of the link is gone
        }
    }

    public synchronized void send(byte[] frame) throws IOException {
        socket.getInputStreamFeeder().write(frame);
    }

    public void sendTrade(int mode, String amount, byte[] terminalId) throws IOException {
        send(tradeFrame(mode, amount, terminalId));
    }

    /** 'M', payload length (big-endian), payload, the XOR of every byte before it. */
    public static byte[] mFrame(byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = 'M';
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /** 'D' 'P', data length at bytes 4-5, crc at byte 11 (the XOR of every other byte), data. */
    public static byte[] dpFrame(byte[] data) {
        byte[] frame = new byte[data.length + 12];
        frame[0] = 'D';
        frame[1] = 'P';
        frame[4] = (byte) (data.length >> 8);
        frame[5] = (byte) data.length;
        System.arraycopy(data, 0, frame, 12, data.length);
        for (int i = 0; i < frame.length; i++) {
            if (i != 11) {
                frame[11] ^= frame[i];
            }
        }
        return frame;
    }

    /** An 'M' frame: 2 bytes of command, mode, amount length, amount (ASCII), terminal-id length, terminal id. */
    public static byte[] tradeFrame(int mode, String amount, byte[] terminalId) {
        byte[] ascii = amount.getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[5 + ascii.length + terminalId.length];
        payload[0] = 0x41;
        payload[2] = (byte) mode;
        payload[3] = (byte) ascii.length;
        System.arraycopy(ascii, 0, payload, 4, ascii.length);
        payload[4 + ascii.length] = (byte) terminalId.length;
        System.arraycopy(terminalId, 0, payload, 5 + ascii.length, terminalId.length);
        return mFrame(payload);
    }
}
