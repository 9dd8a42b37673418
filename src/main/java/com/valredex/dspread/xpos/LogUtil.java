/*
 * Writes debug, info and error messages to the Android log under one tag, which the tests search.
 */
package com.valredex.dspread.xpos;

import android.util.Log;

/**
 * 日志输出
 */
public class LogUtil {

    private static final String TAG = "VPos";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
