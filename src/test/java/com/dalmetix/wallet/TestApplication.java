package com.dalmetix.wallet;

import com.dalmetix.wallet.common.BaseApplication;
import com.dalmetix.wallet.record.TxRecordUtil;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new application for every test but keeps static state: the record store
 * that BaseApplication initialises once per process is let go first, then the app starts as usual.
 */
public class TestApplication extends BaseApplication {

    @Override
    public void onCreate() {
        try {
            Field instance = TxRecordUtil.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // The static instance is set to null, so BaseApplication's once-per-process set-up
            // builds a store for this test's application.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Must come after the reset, or the previous test's store would be kept.
        super.onCreate();
    }
}
