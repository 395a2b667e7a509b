/*
 * Hands out shared Retrofit service instances built by ApiClient2; each nested holder class
 * creates its instance on the first call to the matching getter, and JVM class initialization
 * makes that creation happen once.
 */
package com.dalmetix.wallet.api;

public class ApiClient {

    private ApiClient() {
    }

    public static ApiService2 getApiService2() {
        return ApiService2Holder.INSTANCE;
    }

    public static ApiService getApiService() {
        return ApiServiceHolder.INSTANCE;
    }

    private static class ApiService2Holder {
        private static final ApiService2 INSTANCE = ApiClient2.getInstance().createBackupService(ApiService2.class);
    }

    private static class ApiServiceHolder {
        private static final ApiService INSTANCE = ApiClient2.getInstance().createService(ApiService.class);
    }
}
