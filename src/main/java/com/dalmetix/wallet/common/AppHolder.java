package com.dalmetix.wallet.common;

import android.app.Application;

import com.dalmetix.wallet.threading.ThreadPoolManager;

/**
 * 持有 Application 与后台线程池
 */
public class AppHolder {

    /**
     * Null until BaseApplication.onCreate calls setApp.
     */
    private static Application app;

    public static void setApp(Application application) {
        app = application;
    }

    public static Application getApp() {
        return app;
    }

    public static ThreadPoolManager getThreadPoolManager() {
        // Holds nothing itself; returns the pool manager's singleton.
        return ThreadPoolManager.getInstance();
    }
}
