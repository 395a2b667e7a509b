/*
 * Drives the app's API client and TokenConfigManager against the local HTTP server that
 * StandIn.get() starts and StandIn.stop() shuts down, at the address held in the
 * ApiClient2.ROOT_PROPERTY system property. Requests are subscribed through RequestHelper's
 * schedulers and a BaseObserver, and replies go into thread-safe lists. await fills those lists by
 * idling Robolectric's main looper. One test binds its own server, which answers every path with
 * an error body, to show that the cached token config survives; it then runs with no server at all
 * to reach the config shipped with the app. Each test that stops the server restarts it in a
 * finally block, so later tests find it running.
 */
package com.dalmetix.wallet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalmetix.wallet.StandIn;
import com.dalmetix.wallet.bean.BaseEntity;
import com.dalmetix.wallet.blockchain.TokenConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;

/**
 * The app's API classes, as the screens call them, against the backend's stand-in (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiStubTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test begins with the server up, since tests below stop it and depend on it being
        // started again.
        StandIn.get();
    }

    /**
     * Subscribes as the screens do and runs the main looper until the observer has recorded
     * something.
     */
    private static <T extends BaseEntity> List<Object> call(Observable<T> request, final boolean onFailure) {
        // The observer's callbacks write this list and the test thread reads it, hence a
        // copy-on-write list; the first entry is either the reply entity or a Boolean from
        // handleError.
        final List<Object> seen = new CopyOnWriteArrayList<>();
        request.compose(RequestHelper.<T>applySchedulers()).subscribe(new BaseObserver<T>() {
            @Override
            protected void handleSuccess(T value) {
                seen.add(value);
            }

            @Override
            protected void handleFailure(T value) throws Exception {
                super.handleFailure(value);
                seen.add(value);
            }

            @Override
            public void handleError(Throwable t, boolean isRequestError) throws Exception {
                super.handleError(t, isRequestError);
                // Records the isRequestError flag as a Boolean, which the assertion below tells
                // apart from an entity by its type.
                seen.add(isRequestError);
            }
        });
        await(seen);
        // Failure means either an error (a Boolean first entry) or a reply whose isSuccess is
        // false; e.g. with the server down, true is recorded, and the call passes only when
        // onFailure is true.
        assertEquals(onFailure, seen.get(0) instanceof Boolean || !((BaseEntity) seen.get(0)).isSuccess());
        return seen;
    }

    private static void await(List<?> seen) {
        // Polls for up to 15 seconds, idling the main looper each round so callbacks posted to it
        // run, and sleeping 5 ms so work on other threads can move on.
        long end = System.currentTimeMillis() + 15000;
        while (seen.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no reply", !seen.isEmpty());
    }

    @Test
    public void tokenConfigFromServerThenFromShippedAsset() throws Exception {
        final List<Object> loaded = new CopyOnWriteArrayList<>();
        // The listener adds an entry each time a config load finishes, and that entry is what
        // await waits for.
        TokenConfigManager.getInstance().setListener(() -> loaded.add(true));
        TokenConfigManager.getInstance().updateConfig(context);
        await(loaded);
        // Only the server's config lists this token, so decimal 6 shows the config came from the
        // server.
        assertEquals(6, TokenConfigManager.getInstance().findToken("ETH", "0x5d1a6a5c0c9e3c0b6a8a4b3e6f1e2d3c4b5a6978").getDecimal());

        // a busy server's reply with no config keeps the cached copy
        File cache = new File(context.getFilesDir(), "token_config.json");
        // The cached copy as the load above wrote it, kept to compare after the error reply.
        byte[] cached = Files.readAllBytes(cache.toPath());
        URL root = new URL(System.getProperty(ApiClient2.ROOT_PROPERTY));
        StandIn.stop();
        // Binds to the stopped server's host and port, so the client's requests reach this server
        // instead.
        HttpServer busy = HttpServer.create(new InetSocketAddress(root.getHost(), root.getPort()), 0);
        busy.createContext("/", ex -> {
            byte[] body = "{\"status\":500,\"msg\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
            // HTTP 200 with status 500 in the body, so the failure is in the reply and not in the
            // transport.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        busy.start();
        try {
            loaded.clear();
            TokenConfigManager.getInstance().updateConfig(context);
            await(loaded);
        } finally {
            busy.stop(0);
            StandIn.get();
        }
        // The cache file must be unchanged byte for byte.
        assertEquals(new String(cached, StandardCharsets.UTF_8), new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));

        // no server and no cached copy: the shipped asset
        cache.delete();
        // With the cache deleted and no server, the load has to fall back to the asset shipped
        // with the app.
        StandIn.stop();
        try {
            loaded.clear();
            TokenConfigManager.getInstance().updateConfig(context);
            await(loaded);
        } finally {
            StandIn.get();
        }
        // The asset lacks the server's token but gives ETC a 21000 gas limit and ETH 18 decimals,
        // looked up with an empty and a null contract.
        assertNull(TokenConfigManager.getInstance().findToken("ETH", "0x5d1a6a5c0c9e3c0b6a8a4b3e6f1e2d3c4b5a6978"));
        assertEquals(21000, TokenConfigManager.getInstance().findToken("ETC", "").getGasLimit());
        assertEquals(18, TokenConfigManager.getInstance().findToken("ETH", null).getDecimal());
    }

    @Test
    public void serverNotRunningIsARequestError() {
        StandIn.stop();
        try {
            // The first entry must be true, the isRequestError flag that handleError records when
            // nothing answers.
            assertEquals(true, call(ApiClient.getApiService2().getPrices("USD"), true).get(0));
        } finally {
            StandIn.get();
        }
    }
}

