/*
 * Reads and writes SharedPreferences through the application context. It uses the default file
 * unless a file name is given. The type of the default value picks the getter, and the type of the
 * value picks the setter; anything not int, long, boolean or float is stored as a string. Every
 * write commits synchronously and returns whether it succeeded.
 */
package com.dalmetix.wallet.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmetix.wallet.common.AppHolder;

import java.util.Map;

/**
 * SharedPreferences 工具类：默认文件，或按名字的文件（如 "forever_spfile"）；写入同步提交，返回是否成功
 */
public class SpUtils {

    public static final String FILE_NAME = "wallet_spfile";

    /**
     * Opens the file through the application from AppHolder, so callers need no Context.
     */
    private static SharedPreferences sp(String fileName) {
        return AppHolder.getApp().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static <T> T get(String key, T defaultObject) {
        return get(key, defaultObject, FILE_NAME);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defaultObject, String fileName) {
        SharedPreferences sp = sp(fileName);
        Object value;
        // A stored value whose type differs from the default's type makes the typed getter throw
        // ClassCastException.
        if (defaultObject instanceof Integer) {
            value = sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            value = sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            value = sp.getFloat(key, (Float) defaultObject);
        } else {
            // A null default or any other type is read as a string. For a Double default, the
            // caller therefore gets a String, and assigning it to Double fails.
            value = sp.getString(key, defaultObject == null ? null : defaultObject.toString());
        }
        // Unchecked cast: T is not checked here, so a wrong T fails only where the caller uses the
        // result.
        return (T) value;
    }

    public static boolean put(String key, Object value) {
        return put(key, value, FILE_NAME);
    }

    public static boolean put(String key, Object value, String fileName) {
        SharedPreferences.Editor editor = sp(fileName).edit();
        putValue(editor, key, value);
        // commit writes before returning. Its boolean tells the caller whether the value reached
        // disk.
        return editor.commit();
    }

    /**
     * Same as put into the default file.
     */
    public static boolean commit(String key, Object value) {
        return put(key, value);
    }

    public static boolean putString(String key, String value) {
        return put(key, value);
    }

    /**
     * Both strings go into one commit, so either both are saved or neither is.
     */
    public static boolean putStrings(String key1, String value1, String key2, String value2) {
        return sp(FILE_NAME).edit().putString(key1, value1).putString(key2, value2).commit();
    }

    /**
     * All entries share one commit. An empty map still commits and writes nothing new.
     */
    public static boolean putAll(Map<String, String> values) {
        SharedPreferences.Editor editor = sp(FILE_NAME).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        return editor.commit();
    }

    /**
     * Uses the caller's context rather than AppHolder, but always targets the default file.
     */
    public static boolean remove(Context context, String key) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    private static void putValue(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Double and other objects are saved as their toString. A null value goes to putString
            // with null, which removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
    }
}
