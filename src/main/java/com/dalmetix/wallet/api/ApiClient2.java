/*
 * Builds Retrofit service proxies for two base URLs that share one OkHttpClient, held by a lazily
 * created singleton. Each request first passes a header interceptor that adds app version and
 * client fields, then a logging interceptor that writes every line through LogUtils. Connections
 * use TLS from SslHelper with the platform trust store, and connect, read and write timeouts of 30
 * seconds each. createService targets the primary URL and createBackupService the backup URL, and
 * both set full body logging before building.
 */
package com.dalmetix.wallet.api;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import com.dalmetix.wallet.util.AppInfo;
import com.dalmetix.wallet.util.LogUtils;

public class ApiClient2 {
   private static final int TIMEOUT_SECONDS = 30;

    /**
     * A root URL ending in "/" (e.g. the stand-in's "http://127.0.0.1:8080/") that both services
     * use instead of the hosts below: the primary at root + "api/", the backup at root.
     */
    public static final String ROOT_PROPERTY = "wallet.api.root";

    private static String BASE_URL = System.getProperty(ROOT_PROPERTY) == null
            ? "https://api.wallet.example/api/" : System.getProperty(ROOT_PROPERTY) + "api/";
   /**
    * The second host is used only when the property is absent. With the property set, the backup
    * is the bare root.
    */
   private static String BACKUP_BASE_URL = System.getProperty(ROOT_PROPERTY, "https://api2.wallet.example/");
    private ApiClient2() {
    }

    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            LogUtils.d("RxJava---" + message);
        }
    });
    Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder requestBuilder = chain.request().newBuilder();
                // Headers are added to a builder copied from the incoming request, and the rebuilt
                // request is what proceeds down the chain.
                requestBuilder.addHeader("kcash-versioncode", String.valueOf(AppInfo.getVersionCode()));
                requestBuilder.addHeader("kcash-versionname", String.valueOf(AppInfo.getVersionName()));
                requestBuilder.addHeader("kcash-client", "android");
                return chain.proceed(requestBuilder.build());
            }
        };
    /**
     * Passing no CA streams and no key store leads createSslConfig into its platform-default trust
     * branch.
     */
    SslHelper.SslConfig sslConfig = SslHelper.createSslConfig(null, null, null);
    /**
     * The client is built once per instance. Interceptors run in the order added, so the logged
     * request already carries the added headers.
     */
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
           .sslSocketFactory(sslConfig.socketFactory, sslConfig.trustManager)
            .addInterceptor(headerInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build();

    /**
     * Holder for the lazily created singleton instance.
     */
    private static class SingletonHolder {
        /**
         * The JVM initializes the holder class on first access, so the instance is created once,
         * at the first getInstance call, without explicit locking.
         */
        private final static ApiClient2 INSTANCE = new ApiClient2();
    }
    public static final ApiClient2 getInstance() {
        return ApiClient2.SingletonHolder.INSTANCE;
    }

    public <T> T createBackupService(Class<T> clazz) {
        // The level is set on the shared interceptor, so it affects every service using this
        // client, not only the one being built.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        return new Retrofit.Builder()
                .baseUrl(BACKUP_BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(clazz);
    }

    public <T> T createService(Class<T> clazz) {
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // A new Retrofit is built on each call. Gson parses bodies, and the RxJava2 adapter lets
        // interface methods return Observable.
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(clazz);
    }
}
