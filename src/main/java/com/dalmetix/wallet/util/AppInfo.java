/*
 * Reads the app's version name and code from the package manager and reports whether external
 * storage is mounted.
 */
package com.dalmetix.wallet.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.dalmetix.wallet.common.AppHolder;

public class AppInfo {

    /**
     * Resolved once when the class loads, so AppHolder must already hold the application by the
     * first use of AppInfo.
     */
    private static Context appContext = AppHolder.getApp().getApplicationContext();

    //获取app版本名称VersionName
    public static String getVersionName() {
        String appVersionName = null;
        try {
            appVersionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            // Removes the "-debug" suffix, e.g. "1.2.0-debug" becomes "1.2.0". The method returns
            // null if the package lookup fails.
            if (appVersionName.contains("debug")){
                appVersionName = appVersionName.replace("-debug", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersionName = null;
        }
        return appVersionName;
    }

    //获取app版本号versionCode
    public static int getVersionCode() {
        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        try {
            versionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).
                    versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    //返回SD卡是否存在以及可以存在状态
    public static boolean isExternalStorageMounted(){
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        if(Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){
            return true;
        }else {
            return false;
        }
    }
}
