/*
 * Base for a link to a payment terminal: subclasses supply the transport (connect, read, write,
 * close, bonding), while this class holds the flags that pace one exchange and checks 'M' response
 * frames. shouldQuit turns true once busy is set or more than five seconds pass since the last
 * setBusy(false) or setWriteState(false), so a wait loop polling it stops in either case.
 * setContext stores the Context and then runs the onStart hook, so hooks see the Context already
 * set.
 */
package com.valredex.dspread.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Arrays;
import java.util.Set;

/**
 * 与终端通信的通道基类
 */
public abstract class PosChannelBase {

    /**
     * 终端发起交易时的回调
     */
    public interface PosCommListener {
        /**
         * Called with the mode, the amount as text and the terminal id of a trade that the
         * terminal starts.
         */
        void onGetPosComm(int mode, String amount, String posId);
    }

    /** 一次交互的超时时间（毫秒） */
    private static final long TIMEOUT_MS = 5000;

    protected PosCommListener listener;

    private Context context;
    private volatile boolean receiveEnabled = false;
    private volatile boolean busy = false;
    /**
     * Starts at construction, so the first window runs from creation until setBusy(false) or
     * setWriteState(false) restarts it.
     */
    private volatile long exchangeStart = System.currentTimeMillis();
    private volatile boolean updateResponse = false;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
        onStart();
    }

    protected void onStart() {
    }

    protected void setReceiver(boolean enabled) {
        receiveEnabled = enabled;
    }

    protected boolean isReceiveEnabled() {
        return receiveEnabled;
    }

    /**
     * busy 为 false 时开始新的一次交互并重新计时
     */
    protected void setBusy(boolean busy) {
        this.busy = busy;
        if (!busy) {
            exchangeStart = System.currentTimeMillis();
        }
    }

    /**
     * 写入开始（false）时重新计时
     */
    protected void setWriteState(boolean written) {
        if (!written) {
            exchangeStart = System.currentTimeMillis();
        }
    }

    /**
     * 通道关闭或本次交互超时时需要退出等待
     */
    protected boolean shouldQuit() {
        // With a start at t=0, waits go on through t=5000 and quit at t=5001; busy set to true
        // quits at once, whatever the clock.
        return busy || System.currentTimeMillis() - exchangeStart > TIMEOUT_MS;
    }

    protected boolean isUpdateResponse() {
        return updateResponse;
    }

    protected void setUpdateResponse(boolean updateResponse) {
        this.updateResponse = updateResponse;
    }

    /** 配对超时（秒） */
    protected int getBondTimeout() {
        return 10;
    }

    protected boolean isBondRequired() {
        return true;
    }

    /**
     * 解析 'M' 帧：校验字节为之前所有字节的异或，错误时返回 null
     */
    protected ResponsePacket parseResponse(byte[] frame) {
        byte check = 0;
        // The XOR covers every byte but the last, the 'M' and both length bytes included; an empty
        // frame indexes -1 and throws.
        for (int i = 0; i < frame.length - 1; i++) {
            check ^= frame[i];
        }
        if (check != frame[frame.length - 1]) {
            LogUtil.d("check byte error");
            return null;
        }
        // Drops the 'M', the two length bytes and the check byte: for the 7-byte frame M 00 03 a b
        // c x the payload is a b c.
        return new ResponsePacket(Arrays.copyOfRange(frame, 3, frame.length - 1));
    }

    protected abstract boolean isDeviceConnected();

    protected abstract String getAddress();

    protected abstract void disconnectDevice(String address);

    protected abstract void setAddress(String address);

    public abstract boolean connect();

    public abstract void close();

    protected abstract void clearBuffer();

    public abstract byte[] read();

    public abstract void write(byte[] data);

    protected abstract void destroy();

    protected abstract Set<BluetoothSocket> getConnectedSocketList();

    protected abstract void setOpenReceiver(boolean flag);
}
