/*
 * Holds the payload of a checked response frame and hands out copies of its sub-ranges by start
 * and length.
 */
package com.valredex.dspread.xpos;

import java.util.Arrays;

/**
 * 响应帧的数据部分
 */
public class ResponsePacket {

    private final byte[] payload;

    public ResponsePacket(byte[] payload) {
        this.payload = payload;
    }

    public boolean isEmpty() {
        return payload.length == 0;
    }

    public byte[] slice(int start, int length) {
        return Arrays.copyOfRange(payload, start, start + length);
    }
}
