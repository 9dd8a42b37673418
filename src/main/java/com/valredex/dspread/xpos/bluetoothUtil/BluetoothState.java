/*
 * Holds one process-wide connection state, readable and settable from any thread, starting at
 * NOCONNECT.
 */
package com.valredex.dspread.xpos.bluetoothUtil;

/**
 * 蓝牙连接状态
 */
public class BluetoothState {

    public enum ConnectState {
        NOCONNECT, CONNECTING, CONNECTED, CONNECTED_FAIL, DISCONNECTED
    }

    private static volatile ConnectState state = ConnectState.NOCONNECT;

    public static ConnectState getState() {
        return state;
    }

    public static void setState(ConnectState newState) {
        state = newState;
    }
}
