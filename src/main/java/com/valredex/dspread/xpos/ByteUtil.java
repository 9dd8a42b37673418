/*
 * Converts between byte arrays, uppercase hex strings and big-endian unsigned integers, with no
 * other state than a fixed digit table.
 */
package com.valredex.dspread.xpos;

/**
 * 字节与十六进制、整数之间的转换
 */
public class ByteUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two digits, high half first; the & 0x0F stops sign extension, so
            // (byte) 0xAB gives "AB" and never a negative index.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转字节
     */
    public static byte[] fromHex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Two digits make one byte; parseInt accepts either case and throws
            // NumberFormatException on a pair that is not hex.
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    /**
     * 大端无符号整数
     */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Earlier bytes shift up, so {0x01, 0x02} gives 258; past four bytes the first ones
            // fall off the int, and four bytes starting at 0x80 give a negative value.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
