/*
 * Small helpers shared by API calls: a transformer that sets RxJava threading, and a builder for
 * JSON request bodies.
 */
package com.dalmetix.wallet.api;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import com.dalmetix.wallet.util.JsonUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RequestHelper {

    public static <T> ObservableTransformer<T, T> applySchedulers() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // Subscription, and so the network call, runs on the io scheduler; emissions are
                // delivered on the Android main thread, where observer callbacks such as
                // BaseObserver's can touch views.
                return upstream
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    public static RequestBody createJsonBody(Map<String, String> params) {
        String json = JsonUtil.toJsonNoHtmlEscape(params);
        // The map is serialised via JsonUtil and sent as UTF-8 JSON; values can only be strings.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
    }
}
