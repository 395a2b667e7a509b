/*
 * Sends debug logs under one shared tag, and only when the build flag allows it.
 */
package com.dalmetix.wallet.util;

import android.util.Log;

import com.dalmetix.wallet.BuildConfig;

/**
 * 日志工具类，只在 BuildConfig.LOG_ENABLED 时输出
 */
public class LogUtils {

    private static String tag = "Wallet";

    /**
     * The tag is static, so changing it affects every later log call in the process.
     */
    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void d(String msg) {
        if (BuildConfig.LOG_ENABLED) {
            Log.d(tag, msg);
        }
    }

    /**
     * Alias of d; it behaves identically.
     */
    public static void debug(String msg) {
        d(msg);
    }
}
