/*
 * Exposes an RxJava CompositeDisposable that presenters add their request subscriptions to.
 */
package com.dalmetix.wallet.presenter.view;

import io.reactivex.disposables.CompositeDisposable;

public interface HasCompositeDisposable {
    CompositeDisposable getCompositeDisposable();
}
