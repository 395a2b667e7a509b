/*
 * Runs UpdateService's download handling against a local HTTP server whose file does not match the
 * announced MD5. The service must show the mismatch toast and start no activity, so the download
 * is not offered for install.
 */
package com.dalmetix.wallet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.common.AppHolder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    @Test
    public void apkWhoseMd5DiffersIsReportedNotOffered() throws Exception {
        AppHolder.setApp(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body is 30 bytes, the same as the announced Key_Apk_size, so only the MD5
                // differs.
                byte[] body = "not the apk that was announced".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            Intent intent = new Intent();
            intent.putExtra("Key_Down_Url", "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
            intent.putExtra("updateApkMd5", "0123456789abcdef0123456789abcdef");
            intent.putExtra("Key_Apk_size", 30L);
            UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
            // Called directly, so the download runs on the test thread; idling the main looper
            // afterwards runs what the service posted there, such as the toast.
            service.onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(service.getString(R.string.update_md5_mismatch), ShadowToast.getTextOfLatestToast());
            // No activity may have been started.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }
}
