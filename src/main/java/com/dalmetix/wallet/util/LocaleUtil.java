/*
 * Applies the app's display locale and persists the choice as Gson JSON in the forever_spfile
 * preferences, the same file name UuidHelper uses. setLocale compares the locale with the current
 * resources configuration, updates that configuration in place and saves it. getSavedLocale reads
 * the stored JSON back. getLanguageIndex reduces the current locale to 1 for Chinese and 2 for
 * anything else.
 */
package com.dalmetix.wallet.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.gson.Gson;

import java.util.Locale;

public class LocaleUtil {
    public static final Locale CHINESE = Locale.CHINESE;
    public static final Locale ENGLISH = Locale.ENGLISH;
    public static final Locale RUSSIAN = new Locale("ru");
    private static final String PREFS_NAME = "forever_spfile";
    private static final String PREF_KEY_LOCALE = "LOCALE_KEY";

    public static Locale getSavedLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // Gson turns the empty default into null, so this returns null when nothing has been
        // saved.
        String json = prefs.getString(PREF_KEY_LOCALE, "");
        return localeFromJson(json);
    }

    public static Locale getCurrentLocale(Context context) {
        // From API 24 the first entry of the locale list is used, because older versions expose a
        // single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    public static void saveLocale(Context context, Locale locale) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE).edit();
        String json = localeToJson(locale);
        editor.putString(PREF_KEY_LOCALE, json);
        editor.apply();
    }

    private static String localeToJson(Locale locale) {
        Gson gson = new Gson();
        return gson.toJson(locale);
    }

    private static Locale localeFromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Locale.class);
    }

    public static void setLocale(Context context, Locale locale) {
        // Nothing is updated or saved when the locale is null or already current.
        if (LocaleUtil.isLocaleChanged(context, locale)) {
            Configuration config = context.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            context.getResources().updateConfiguration(config, dm);
            saveLocale(context, locale);
        }
    }

    public static boolean isLocaleChanged(Context context, Locale locale) {
        // Locale.equals compares country and variant too, so a current zh_CN against CHINESE
        // counts as changed.
        if (locale != null && !getCurrentLocale(context).equals(locale))
            return true;
        return false;
    }

    /**
     * @param context
     * @return 1, 中文
     * 2, 其他语言
     */
    public static int getLanguageIndex(Context context) {
        String lan = getCurrentLocale(context).getLanguage();
        // Only the language is compared, so zh_CN and zh_TW both give 1, while en or ru give 2.
        if (lan.equals(CHINESE.getLanguage())) {
            return 1;
        } else {
            return 2;
        }
    }
}
