package com.dalmetix.wallet;

import com.dalmetix.wallet.api.ApiClient2;
import com.dalmetix.wallet.stubs.WalletStub;

import java.io.IOException;

/**
 * The backend's stand-in (stubs/) shared by all tests of a run: ApiClient2 reads the base-URL
 * setting once, so the server keeps one port and the setting points at it before the first
 * request. stop() and a later get() give a fresh server on the same port.
 */
public final class StandIn {

    private static WalletStub stub;
    private static int port;

    public static synchronized WalletStub get() {
        if (stub == null) {
            try {
                // On the first call port is still 0; later calls pass the port the first server
                // got, so the root ApiClient2 already read stays valid.
                stub = WalletStub.start(port);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            port = stub.port();
            System.setProperty(ApiClient2.ROOT_PROPERTY, stub.root());
        }
        return stub;
    }

    public static synchronized void stop() {
        get().stop();
        // Cleared so the next get() starts a new server on the recorded port.
        stub = null;
    }

    private StandIn() {
    }
}
