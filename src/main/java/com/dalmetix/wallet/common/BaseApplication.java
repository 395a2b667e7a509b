package com.dalmetix.wallet.common;

import android.app.Application;

import com.dalmetix.wallet.record.TxRecordUtil;
import com.dalmetix.wallet.util.LocaleUtil;
import com.dalmetix.wallet.util.SpUtils;

/**
 * The app's start: the holder of the application, the chosen monetary unit and language, and the
 * transaction record store.
 */
public class BaseApplication extends Application {

    public static BaseApplication instance;

    /**
     * The unit prices are asked in; SelectMonetaryUnitActivity saves the user's choice.
     */
    public static String monetaryUnit = "CNY";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the steps below, and anything they call, can reach the application.
        instance = this;
        AppHolder.setApp(this);
        // A unit saved in "forever_spfile" replaces the "CNY" default; the cast expects a String
        // there.
        monetaryUnit = (String) SpUtils.get("selectedMonetaryUnit", monetaryUnit, "forever_spfile");
        // The saved locale is applied before the record store is initialised.
        LocaleUtil.setLocale(this, LocaleUtil.getSavedLocale(this));
        TxRecordUtil.getInstance().init(this);
    }
}
