package com.dalmetix.wallet;

import com.dalmetix.wallet.api.ApiClient2;
import com.dalmetix.wallet.stubs.WalletStub;

import java.io.IOException;

/**
 * The backend's stand-in (stubs/) shared by all tests of a run: ApiClient2 reads the base-URL
 * setting once, so one server is started and the setting points at it before the first request.
 */
public final class StandIn {

    private static WalletStub stub;

    public static synchronized WalletStub get() {
        if (stub == null) {
            try {
                stub = WalletStub.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(ApiClient2.ROOT_PROPERTY, stub.root());
        }
        return stub;
    }

    private StandIn() {
    }
}
