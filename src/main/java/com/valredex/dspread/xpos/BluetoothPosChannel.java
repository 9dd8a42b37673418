/*
 * Drives a POS terminal over classic Bluetooth through a lazily created singleton. connect bonds
 * the device if required, starts a BluetoothConnector thread and polls the shared BluetoothState
 * until it reports CONNECTED, then hands the connector's socket to a BluetoothSocketWorker. The
 * worker's thread passes incoming bytes to ReceiveBufferListener, which appends them to a 10 KiB
 * receiveBuffer guarded by lock. read, readFrame and readUpdateFrame poll that buffer from the
 * caller's thread for a complete 'M' or 'DP' frame, while doTrade decodes unsolicited frames for
 * the listener. onStart must run before onStop or destroy, because onStop unregisters the receiver
 * that onStart registers.
 */
package com.valredex.dspread.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valredex.dspread.xpos.bluetooth2mode.BluetoothBondHelper;
import com.valredex.dspread.xpos.bluetoothUtil.BluetoothConnector;
import com.valredex.dspread.xpos.bluetoothUtil.BluetoothSocketWorker;
import com.valredex.dspread.xpos.bluetoothUtil.BluetoothState;

import java.util.HashSet;
import java.util.Set;

/**
 * 蓝牙通信方式
 */
public class BluetoothPosChannel extends PosChannelBase {

    /**
     * Collects every socket this channel has connected; the shown code only adds to it, and
     * getConnectedSocketList hands out this same set.
     */
    private Set<BluetoothSocket> connectedSockets = new HashSet<BluetoothSocket>();
    /**
     * Created by getInstance on first use and dropped by clearInstance.
     */
    private static BluetoothPosChannel instance = null;
    private String deviceAddress = "";
    /**
     * Static, so the flag outlives clearInstance and carries over to any channel built afterwards;
     * connect sets it from its wait loop and close clears it under lock.
     */
    private static boolean connected = false;
    /**
     * Set by writeChunk once a non-empty message is handed to the worker. readUpdateFrame returns
     * nothing unless it is true, and readFrame also waits when it is true even if receiving is
     * disabled.
     */
    private boolean isWriting;
    /**
     * Guards receiveBuffer and receiveLength between the worker thread appending data and
     * clearBuffer resetting it.
     */
    private Object lock = new Object();

    public static final String TAG = "VPosBluetooth";
    public static final String NOTIFY_UI = "NOTIFY_UI";
    public static final String INCOMING_MSG = "INCOMING_MSG";
    public static final String OUTGOING_MSG = "OUTGOING_MSG";
    public static final String ALERT_MSG = "ALERT_MSG";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String DISCONNECTED_DEVICE_ADDRESS = "disconnected_device_address";
    public static final int MESSAGE_NOTIFY_UI = 1000000001;
    public static final int MESSAGE_INCOMING = 1000000002;
    public static final int MESSAGE_OUTGOING = 1000000003;
    public static final int MESSAGE_ALERT = 1000000004;
    public static final String TOAST = "toast";
    public static final int MESSAGE_DEVICE_ADDRESS = 1000000005;
    public static final int MESSAGE_DEVICE_DISCONNECTED = 1000000006;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;

    /**
     * Handles one unsolicited frame on the worker thread. readLegacyFrame signals four outcomes:
     * null when the socket is down, an empty array while the frame is incomplete (the buffer is
     * kept so later bytes can finish it), a one-byte marker for a bad header or overrun (the
     * buffer is discarded), and otherwise the whole frame.
     */
    private void doTrade() {
        byte[] b = readLegacyFrame();

        if (b == null) {
            LogUtil.d("没有连接");
            clearBuffer();
            return;
        } else {
            if (b.length == 0) {
                LogUtil.d("b.length == 0");
                return;
            } else if (b.length == 1) {

                LogUtil.d("b.length ==1");
                clearBuffer();
                return;
            } else {

                // Receiving is switched off while the frame is decoded, so bytes arriving
                // meanwhile don't start a second doTrade; it is switched back on only when the
                // packet parses to a non-empty result.
                this.setReceiver(false);
                LogUtil.e("doTrade()setReceiver(false);");
                // Resetting lastFrame matters: readLegacyFrame returns it while the next frame is
                // incomplete, and a stale frame would otherwise be decoded again.
                this.needReadLen = 0;
                this.lastFrame = new byte[0];

                ResponsePacket packet = parseResponse(b);
                clearBuffer();

                if (packet != null && !packet.isEmpty()) {

                    // Layout from offset 2: a mode byte, an amount-length byte, the amount as
                    // text, a POS-id-length byte, and the POS id rendered as hex. Example: bytes
                    // 01 03 '1' '0' '0' 02 AB CD from offset 2 give mod 1, amount "100" and Posid
                    // as the hex of AB CD.
                    int start = 2;
                    int mod = ByteUtil.toInt(packet.slice(start, 1));
                    start++;
                    int amountlen = ByteUtil.toInt(packet.slice(start, 1));
                    start++;
                    String AmountString = new String(packet.slice(start, amountlen));
                    start += amountlen;
                    int posid_len = ByteUtil.toInt(packet.slice(start, 1));
                    start += 1;
                    String Posid = ByteUtil.toHex(packet.slice(start, posid_len));
                    LogUtil.d("mod:" + mod);
                    if (listener != null) {
                        listener.onGetPosComm(mod, AmountString, Posid);
                    }
                    LogUtil.d("MESSAGE_READ:" + ByteUtil.toHex(b));

                    this.setReceiver(true);
                }
            }
        }
    }

    /**
     * After this, getInstance builds a new channel with an empty buffer and no worker; the static
     * connected flag is not reset.
     */
    protected void clearInstance() {
        instance = null;
    }

    /**
     * Reads the global BluetoothState that the connector and stateReceiver update, not the socket
     * itself.
     */
    @Override
    protected boolean isDeviceConnected() {
        if (BluetoothState.getState() == BluetoothState.ConnectState.CONNECTED)
            return true;
        else
            return false;
    }

    @Override
    protected String getAddress() {
        return deviceAddress;
    }

    /**
     * Re-entrancy guard for disconnectInternal, which both setAddress and the failure path of
     * connect reach.
     */
    private boolean closing = false;

    /**
     * Tears down the worker only when an address is set and a worker exists; otherwise
     * deviceAddress stays unchanged. It pauses 150 ms before stopping the worker and 200 ms after
     * marking the state DISCONNECTED, so the caller blocks for at least 350 ms.
     */
    private void disconnectInternal() {
        if (closing) return;

        closing = true;
        if (deviceAddress != null && !"".equals(deviceAddress)) {
            if (socketWorker != null) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                socketWorker.running = false;
                socketWorker.close();
                BluetoothState.setState(BluetoothState.ConnectState.DISCONNECTED);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                deviceAddress = "";
            }

        }
        closing = false;
    }

    /**
     * Acts only when address matches the current deviceAddress, so a request for another device is
     * ignored; unlike disconnectInternal it does not pause.
     */
    @Override
    protected void disconnectDevice(String address) {
        if (socketWorker != null && deviceAddress.equals(address)) {
            socketWorker.running = false;
            socketWorker.close();
            BluetoothState.setState(BluetoothState.ConnectState.DISCONNECTED);
            if (deviceAddress != null && !"".equals(deviceAddress)) {
                if (deviceAddress.equals(address))
                    deviceAddress = "";
            }
        }
    }

    private boolean addressNull = false;

    /**
     * A null or empty address means disconnect. The connected flag drops and the worker is torn
     * down, and only then is the address cleared, because disconnectInternal does nothing once
     * deviceAddress is empty.
     */
    @Override
    protected void setAddress(String blueToothAddress) {
        LogUtil.d("[VPosBluetooth_2mode--]" + blueToothAddress);
        if (blueToothAddress != null && !"".equals(blueToothAddress)) {
            LogUtil.i("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
            this.deviceAddress = blueToothAddress;
        } else {
            this.addressNull = true;
            LogUtil.i("[VPosBluetooth_2mode--]------address is null");
            this.close();
            connected = false;
            this.disconnectInternal();
            this.deviceAddress = "";
        }
    }

    /**
     * 接收数据缓冲区监听
     */
    private class ReceiveBufferListener implements BluetoothSocketWorker.DataListener {

        /**
         * Runs on the worker's thread. A chunk that would push receiveLength past BUFFER_SIZE
         * (10240) is dropped whole, not truncated: with 10200 bytes held, a 50-byte chunk is
         * discarded and no doTrade runs for it.
         */
        @Override
        public void onDataReceived(byte[] buf, int len) {
            if (receiveLength + len <= BUFFER_SIZE) {

                synchronized (lock) {
                    System.arraycopy(buf, 0, receiveBuffer, receiveLength, len);

                    receiveLength += len;
                }

                // The copy holds only the len valid bytes, so the log shows just this chunk.
                byte[] temp = new byte[len];
                System.arraycopy(buf, 0, temp, 0, len);

                LogUtil.d("MESSAGE_READ" + ">>" + len + ", " + ByteUtil.toHex(temp));

                // While receiving is enabled, every chunk re-runs doTrade, which returns without
                // acting until the buffered bytes form a full frame.
                if (isReceiveEnabled()) {
                    setBusy(false);

                    doTrade();

                }

            }

        }
    }

    /**
     * Creates the channel on first call and returns the same one until clearInstance.
     */
    public static BluetoothPosChannel getInstance() {
        if (instance == null) {
            instance = new BluetoothPosChannel();
        }
        return instance;
    }

    /**
     * Field initializers, including the null dataListener, run before this body, so the listener
     * set here is kept.
     */
    private BluetoothPosChannel() {
        dataListener = new ReceiveBufferListener();
    }

    /**
     * 给设备配对
     */
    private boolean bondDevice(BluetoothDevice device) {
        // Polls the bond state up to getBondTimeout()*2 times and sleeps 500 ms on each bonding or
        // new-bond pass, so a timeout of 10 gives about 10 seconds. A bond request is made at most
        // once; seeing BOND_NONE again after it counts as failure. connect ignores the result.
        boolean isBonding = false;
        boolean bonded = false;
        try {
            // These two device models skip bonding and report success.
            if (Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t")){
                return true;
            }
            LogUtil.d("VPosBluetooth"+"bondtime====" + this.getBondTimeout());
            for (int times = 0; times < this.getBondTimeout()*2; times++) {

                if (bonded) {
                    break;
                }

                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    bonded = true;
                    isBonding = false;
                    LogUtil.d("VPosBluetooth"+"device bonded.");
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    try {
                        LogUtil.d("VPosBluetooth"+"bonding ...");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        // 如果没有配对，尝试配对
                        if (isBonding) {
                            LogUtil.d("VPosBluetooth"+"bond failed");
                            break;
                        }
                        LogUtil.d("VPosBluetooth"+"start bond device");
                        BluetoothBondHelper.bond(device);
                        isBonding = true;

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (bonded) {
                return true;
            } else {

                return false;
            }

        } catch (Exception e) {

        }
        // An exception anywhere above falls through to here and reports success.
        return true;
    }

    /**
     * Set on entry to connect and cleared on every early or failed exit; after a fresh successful
     * connection it stays true.
     */
    private boolean connecting = false;

    /**
     * 连接蓝牙
     */
    @Override
    public boolean connect() {
        // Blocks the caller until the connection succeeds, fails or times out. No context, a
        // disabled adapter or an empty address return false at once; an already CONNECTED state
        // returns true without starting anything.
        connecting = true;

        if (getContext() == null)
            return false;

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
            return connecting = false;

        if (deviceAddress != null && !"".equals(deviceAddress)) {
            if (BluetoothState.getState() == BluetoothState.ConnectState.CONNECTED) {
                connecting = false;

                this.connected = true;
                return true;
            }

            setBusy(false);

            BluetoothDevice device = BluetoothAdapter
                    .getDefaultAdapter().getRemoteDevice(deviceAddress);

            // Bonding runs before the connector starts, and its outcome does not stop the attempt.
            if (isBondRequired()) {
                bondDevice(device);
            }

            // Setting CONNECTING before the connector starts keeps the wait loop from acting on a
            // CONNECTED or CONNECTED_FAIL left over from an earlier attempt.
            BluetoothState.setState(BluetoothState.ConnectState.CONNECTING);

            connectThread = new BluetoothConnector(device);
            connectThread.start();

            // 等待连接
            int i = 0;
            // Polls every 1 ms. The counter ends the wait after about 20000 passes, at least 20
            // seconds, and shouldQuit can end it sooner.
            while (true) {
                if (BluetoothState.getState() != BluetoothState.ConnectState.NOCONNECT) {
                    LogUtil.i("!!!!!!!!BluetoothConnectState.NOCONNECT");

                    if (BluetoothState.getState() == BluetoothState.ConnectState.CONNECTED) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // After a 100 ms pause, wraps the connector's static socket in a worker
                        // whose reads feed dataListener, and records that socket in
                        // connectedSockets.
                        socketWorker = new BluetoothSocketWorker(
                                BluetoothConnector.socket, dataListener);
                        socketWorker.start();
                        this.connected = true;
                        this.connectedSockets.add(BluetoothConnector.socket);
                        break;
                    }

                    if (BluetoothState.getState() == BluetoothState.ConnectState.CONNECTED_FAIL) {
                        LogUtil.d("open false");
                        this.connected = false;
                        break;
                    }
                }

                if (shouldQuit()) {
                    this.connected = false;
                    break;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (i++ >= 20000) {
                    this.connected = false;
                    break;
                }
            }

            // If a worker from an earlier connection exists, a failed attempt tears it down and
            // clears the address, so the next connect needs setAddress again.
            if (!connected)
                disconnectInternal();

            if (!connected)
                connecting = false;

            return connected;

        } else {
            return connecting = false;

        }

    }

    private BluetoothSocketWorker socketWorker;
    private BluetoothConnector connectThread = null;

    private BluetoothSocketWorker.DataListener dataListener = null;

    /**
     * Size of the receive buffer; write also caps a message at a tenth of it, 1024 bytes.
     */
    private static final int BUFFER_SIZE = 10 * 1024;

    /**
     * The read loops use this global-state check to stop waiting once the link drops.
     */
    protected boolean isSocketConnected() {
        if (BluetoothState.getState() == BluetoothState.ConnectState.CONNECTED)
            return true;
        else
            return false;
    }

    protected boolean isAndroidMode() {
        return androidMode;
    }

    protected void setAndroidMode(boolean isAndroid) {
        this.androidMode = isAndroid;
    }

    private boolean androidMode = true;

    /**
     * Only marks the channel busy and clears the connected flag; the worker and socket stay open
     * until disconnectInternal or disconnectDevice.
     */
    @Override
    public void close() {
        LogUtil.i("[VPosBluetooth_2mode]" + " close()");
        setBusy(true);
        if (connected)

        {

            synchronized (lock) {
                this.connected = false;
            }
        }

    }

    private byte[] receiveBuffer = new byte[BUFFER_SIZE];
    /**
     * Volatile so the polling loops on the caller's thread see each append made by the worker
     * thread.
     */
    private volatile int receiveLength = 0;

    @Override
    protected void clearBuffer() {
        synchronized (lock) {
            this.receiveLength = 0;
            for (int i = 0; i < 4; i++) {
                receiveBuffer[i] = 0;
            }
        }
    }

    /**
     * 读取响应数据
     */
    @Override
    public byte[] read() {
        // Picks the 'DP' update format or the 'M' format. Any exception becomes an empty array,
        // which callers cannot tell apart from a timeout or a disconnect.
        try {
            if (isUpdateResponse()) {
                LogUtil.d("Read:readUpdateResponse");
                return readUpdateFrame();
            } else {
                return readFrame();
            }
        } catch (Exception e) {

            return new byte[0];
        }
    }

    /**
     * 读取升级响应帧
     */
    private byte[] readUpdateFrame() {
        // Waits for a frame starting 'D','P'. The value of the bytes at offsets 4 and 5, converted
        // by ByteUtil.toInt, counts the bytes beyond a 12-byte frame. It spins without sleeping
        // and leaves the buffer uncleared.
        byte b[] = new byte[0];
        try {
            if(!isWriting){
                LogUtil.d("Read:!isWrite");
                return b;
            }
            int pos = 4, needReadLen = 0, temp_len = 2;
            byte[] tmp = new byte[temp_len];

            do {
                if (!isSocketConnected()) {
                    LogUtil.d("[VPosBluetooth_2mode--]read >> is not connected");
                    return b;
                }

                if (shouldQuit()) {
                    return new byte[0];
                }

                // The header is parsed only once six bytes are present, enough to include the
                // length field.
                if (this.receiveLength >= 6)
                {
                    if (this.receiveBuffer[0] != 'D') {
                        LogUtil.d("head[0] != 'D'");
                        return new byte[0];
                    }
                    if (this.receiveBuffer[1] != 'P') {
                        LogUtil.d("head[1] != 'P'");
                        return new byte[0];

                    }

                    pos = 4;

                    for (int i = 0; i < tmp.length; i++) {
                        if (shouldQuit()) {
                            LogUtil.d("超时超时超时超时超时6");
                            return new byte[0];

                        }
                        tmp[i] = this.receiveBuffer[pos++];
                    }

                    needReadLen = ByteUtil.toInt(tmp);
                }
                // The loop ends only when receiveLength equals needReadLen + 12, and any other
                // length keeps it waiting. Example: a length of 20 waits for exactly 32 bytes.
                if (!((this.receiveLength < 13 && needReadLen != 0) || this.receiveLength != needReadLen + 12)) {
                    break;
                }

            } while (true);

            byte[] outData = new byte[needReadLen + 12];

            System.arraycopy(this.receiveBuffer, 0, outData, 0, needReadLen + 12);

            LogUtil.d("Read: " + ByteUtil.toHex(outData));

            // Check byte: the XOR of every byte except offset 11 must equal the byte at offset 11,
            // and a mismatch returns an empty array.
            byte crc = 0;
            for (int i = 0; i < outData.length; i++) {
                if (i != 11)
                    crc ^= outData[i];
            }

            LogUtil.d("crc: " + crc + ", check: " + outData[11]);

            if (crc != outData[11]) {
                LogUtil.d("-------crc error------------- " + crc);
                return new byte[0];

            }

            return outData;

        } catch (Exception e) {
            LogUtil.e("Read:" + e.toString());
            b = new byte[0];
            e.printStackTrace();
        }

        return b;

    }

    /**
     * 读取帧
     */
    private byte[] readFrame() {
        // Waits for an 'M' frame whose total size is its declared length plus 4. It starts only
        // when receiving is enabled or a write was made, and it clears the buffer once a whole
        // frame is copied. It returns empty on a wrong first byte or an overrun, leaving the
        // buffer as it is, and also on disconnect or shouldQuit.
        byte b[] = new byte[0];
        try {
            if (!isReceiveEnabled() && !isWriting) {
                return b;
            }

            int needReadLen = 0;

            do {
                if (!isSocketConnected()) {
                    LogUtil.d("[VPosBluetooth_2mode--]read >> is not connected");
                    b = new byte[0];
                    return b;
                }

                int len = this.receiveLength;

                if (len > 3) {
                    if (this.receiveBuffer[0] != 'M') {
                        break;
                    }

                    // Byte 2 is widened as unsigned and byte 1 supplies the high part. Example:
                    // 'M', 0x01, 0xC8 gives 200 + 256 + 4 = 460 expected bytes.
                    needReadLen = this.receiveBuffer[2];
                    if (needReadLen < 0) {
                        needReadLen += 0x100;
                    }
                    needReadLen += (this.receiveBuffer[1] * 0x100);
                    needReadLen += 4;

                    if (needReadLen == len) {
                        b = new byte[len];
                        System.arraycopy(this.receiveBuffer, 0, b, 0, len);
                        clearBuffer();
                        break;
                    }

                    // More bytes than the declared frame means the buffer holds something else, so
                    // the loop gives up with an empty result.
                    if (needReadLen < len) {
                        break;
                    }
                }

                // 需要退出时停止读取
                if (shouldQuit()) {
                    LogUtil.i("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    b = new byte[0];
                    return b;

                }

            } while (true);

        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }

        LogUtil.i("Read:" + ByteUtil.toHex(b));

        return b;
    }

    /**
     * Shared with doTrade, which resets both fields after it consumes a frame.
     */
    private int needReadLen = 0;
    private byte[] lastFrame = new byte[0];

    /**
     * 读取帧legacy
     */
    private byte[] readLegacyFrame() {
        // Checks the buffer once, without waiting. A complete frame is copied into lastFrame, and
        // the buffer is left for doTrade to clear. While fewer than four bytes are held or the
        // frame is incomplete, it returns whatever lastFrame holds, which doTrade keeps empty
        // between frames.
        try {

            if (!isSocketConnected()) {
                LogUtil.d("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }

            int len = this.receiveLength;

            if (len > 3) {
                if (this.receiveBuffer[0] != 'M') {

                    // A one-byte array is the marker that doTrade treats as data to discard.
                    return new byte[1];
                }

                needReadLen = this.receiveBuffer[2];
                if (needReadLen < 0) {
                    needReadLen += 0x100;
                }
                needReadLen += (this.receiveBuffer[1] * 0x100);
                needReadLen += 4;

                if (needReadLen == len) {
                    lastFrame = new byte[len];
                    System.arraycopy(this.receiveBuffer, 0, lastFrame, 0, len);
                } else if (needReadLen < len) {
                    return new byte[1];
                }
            }

            // 需要退出时清空数据
            if (shouldQuit()) {
                LogUtil.i("[VPosBluetooth_2mode--]read >> isNeedQuit");

                lastFrame = new byte[0];
            }

        } catch (Exception e) {
            lastFrame = new byte[0];
            e.printStackTrace();
        }

        return lastFrame;
    }

    private boolean blockMode = true;
    /**
     * Messages go out in pieces of this many bytes, each hex-encoded before it reaches the worker.
     */
    private static final int BLOCK_SIZE = 128;

    /**
     * 分块写入数据
     *
     * @param msgArr
     */
    @Override
    public void write(byte[] msgArr) {
        // Receiving and the write state are switched off first, so doTrade stays idle and callers
        // see failure until the last piece is sent. An empty message or one above 1024 bytes
        // returns with the write state still false.
        setReceiver(false);
        setWriteState(false);
        boolean sent = false;

        LogUtil.e("Write:" + ByteUtil.toHex(msgArr));

        if (blockMode) {
            int len = msgArr.length;
            if (len == 0 || len > BUFFER_SIZE / 10)
                return;

            // Example: 300 bytes give two full 128-byte blocks at offsets 0 and 128, each followed
            // by a 20 ms pause, then a 44-byte tail at offset 256. A failed full block aborts the
            // write, and the result of the last piece sent becomes the final write state.
            int count = len / BLOCK_SIZE, offset = 0;
            while (count-- != 0) {
                byte[] block = new byte[BLOCK_SIZE];
                System.arraycopy(msgArr, offset, block, 0, BLOCK_SIZE);
                sent = writeChunk(ByteUtil.toHex(block));
                if (!sent) {
                    setWriteState(false);
                    return;
                }

                len -= BLOCK_SIZE;
                offset += BLOCK_SIZE;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (len != 0) {
                byte[] block = new byte[len];
                System.arraycopy(msgArr, offset, block, 0, len);
                sent = writeChunk(ByteUtil.toHex(block));
            }

        } else {
            sent = writeChunk(ByteUtil.toHex(msgArr));
        }

        setWriteState(sent);
    }

    /**
     * socket 发送数据
     *
     * @param msg
     */
    private boolean writeChunk(String msg) {

        // Clears the receive buffer before every piece, so bytes that arrive while earlier pieces
        // go out are dropped and only data after the last piece remains for read. Any non-empty
        // string counts as written and sets isWriting, which the read methods require.
        clearBuffer();
        isWriting = false;

        if (msg.length() > 0) {

            if (socketWorker != null)
                socketWorker.write(msg);

            isWriting = true;

        }

        return isWriting;
    }

    @Override
    protected void destroy() {
        // The order matters. close drops the flag, disconnectInternal tears down the worker while
        // the address is still set, and onStop unregisters the receiver. onStop needs onStart to
        // have registered it, or Android throws IllegalArgumentException.
        close();
        disconnectInternal();
        onStop();
    }

    @Override
    protected Set<BluetoothSocket> getConnectedSocketList() {
        return connectedSockets;
    }

    @Override
    protected void setOpenReceiver(boolean flag) {
        openReceiver = flag;
        setReceiver(flag);

    }

    private boolean openReceiver = false;
    public boolean reconnectEnabled = false;

    protected void onStart() {
        // Registers stateReceiver, not exported, for two plain action strings; onStop must follow
        // exactly once to unregister it.
        IntentFilter filter = new IntentFilter("ACTION_CONNECT_SUCCESS");
        filter.addAction("ACTION_DATA_TO_GAME");
        getContext().registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    protected void onStop() {
        if (socketWorker != null)
            socketWorker.running = false;
        getContext().unregisterReceiver(stateReceiver);
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A connect-success broadcast sets the global state to CONNECTED, which is what the
            // wait loop in connect waits for.
            if ("ACTION_CONNECT_SUCCESS".equals(action)) {
                BluetoothState.setState(BluetoothState.ConnectState.CONNECTED);

            } else if ("ACTION_DATA_TO_GAME".equals(action)) {
                LogUtil.i("ACTION_DATA_TO_GAME");
            }
        }
    };
}
