/*
 * Base RxJava observer for request results. onNext and onError both call the onRequestFinished
 * hook, and errors also print a stack trace and show a request-error toast.
 */
package com.dalmetix.wallet.api;

import android.content.Context;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.common.AppHolder;
import com.dalmetix.wallet.util.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

public class BaseObserver2<T> implements Observer<T> {

    /**
     * Kept for subclasses, since the toast below uses the application context instead.
     */
    protected Context context;

    public BaseObserver2(Context context) {
        this.context = context;
    }

    @Override
    public void onSubscribe(@NonNull Disposable d) {
    }

    @Override
    public void onNext(@NonNull T value) {
        onRequestFinished();
    }

    @Override
    public void onError(@NonNull Throwable e) {
        // The hook runs first, so subclass cleanup happens before the toast is shown.
        onRequestFinished();
        e.printStackTrace();
        ToastUtils.show(AppHolder.getApp().getApplicationContext(), AppHolder.getApp().getApplicationContext().getString(R.string.request_error));
    }

    @Override
    public void onComplete() {
    }

    /**
     * Called when a response or an error arrives; subclasses may override.
     */
    protected void onRequestFinished() {
    }
}
