/*
 * Builds a TLS socket factory and its matching X509 trust manager for OkHttp. Optional CA
 * certificate streams are loaded into an in-memory trust store, and an optional BKS key store
 * supplies client keys. When CAs are given, a server chain is checked against the platform's
 * default store first and then against those CAs. Otherwise the platform's default trust manager
 * is used directly. Checked security exceptions in createSslConfig become AssertionError, while
 * failures inside the loaders are printed and treated as if nothing had been given.
 */
package com.dalmetix.wallet.api;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslHelper {

    public static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }

    public static SslConfig createSslConfig(InputStream[] trustedCaList,
                                            InputStream localCA, String localCAPassword) {
        SslConfig sslConfig = new SslConfig();
        try {

            // A null result, from no streams or a failed load, sends control to the default-trust
            // branch below.
            TrustManager[] tms = loadTrustManagers(trustedCaList);
            // The result is null unless both a stream and a password are given and the store
            // loads. A null array is passed to init unchanged.
            KeyManager[] kms = loadKeyManagers(localCA, localCAPassword);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            X509TrustManager trustManager;
            if (tms != null) {
                trustManager = new FallbackTrustManager(findX509TrustManager(tms));
            } else {
                // No custom CAs given: use the platform's default trust store
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted CAs.
                tmf.init((KeyStore) null);
                trustManager = findX509TrustManager(tmf.getTrustManagers());
            }
            // A null SecureRandom lets the context choose its default randomness source.
            sslContext.init(kms,
                    new TrustManager[]{trustManager},
                    null);

            SSLSocketFactory socketFactory = sslContext.getSocketFactory();

            sslConfig.socketFactory = socketFactory;
            sslConfig.trustManager = trustManager;
        } catch (NoSuchAlgorithmException | KeyManagementException
                | KeyStoreException e) {

            // Wrapping the exceptions in an unchecked error means callers, such as the field
            // initializer in ApiClient2, need no throws clause.
            throw new AssertionError(e);
        }

        return sslConfig;
    }

    private static TrustManager[] loadTrustManagers(InputStream... cas) {
        // A null array or zero streams means no custom trust.
        if (cas == null || cas.length <= 0) {
            return null;
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) creates an empty store that is filled in memory.
            keyStore.load(null);

            int index = 0;
            for (InputStream ca : cas) {
                // Aliases are the positions "0", "1" and so on, so each certificate gets its own
                // entry.
                keyStore.setCertificateEntry(Integer.toString(index++),
                        cf.generateCertificate(ca));
                // A stream that fails to parse jumps to the catch below, so the whole list is
                // dropped, not just that entry.
                if (ca != null) {
                    try {
                        ca.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            return tmf.getTrustManagers();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static KeyManager[] loadKeyManagers(InputStream serverP12,
                                                String password) {
        if (serverP12 == null || password == null) {
            return null;
        }

        try {
            // The store is read in BKS format, and the same password opens both the store and its
            // keys.
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(serverP12, password.toCharArray());
            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyFactory.init(keyStore, password.toCharArray());
            return keyFactory.getKeyManagers();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static X509TrustManager findX509TrustManager(
            TrustManager[] tms) {
        // Returns the first X509 manager in array order, or null when there is none.
        for (TrustManager tm : tms) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }

        return null;
    }

    /**
     * Accepts a server chain when either the platform store or the custom store accepts it.
     */
    private static class FallbackTrustManager implements X509TrustManager {
        private X509TrustManager defaultTrustManager;
        private X509TrustManager customTrustManager;

        public FallbackTrustManager(X509TrustManager customTrustManager)
                throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            defaultTrustManager = findX509TrustManager(tmf.getTrustManagers());
            this.customTrustManager = customTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            try {
                // The default store is tried first. Only its CertificateException leads to the
                // custom check, and any exception from that check propagates to the caller.
                defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException ce) {
                customTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Delegates on each call, so the result follows whatever HttpsURLConnection currently holds as
     * its default verifier.
     */
    public static class DefaultHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
