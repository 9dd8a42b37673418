/*
 * Starts pairing; true means pairing began, not that it completed.
 */
package com.valredex.dspread.xpos.bluetooth2mode;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙配对
 */
public class BluetoothBondHelper {

    public static boolean bond(BluetoothDevice device) {
        return device.createBond();
    }
}
