/*
 * Provides the base every screen extends. onCreate registers the screen with ActivityRouter, sets
 * the layout from layoutId(), then calls initView and then initData. Subclasses can therefore look
 * up views in initView and fill them in initData. onDestroy undoes this: it dismisses any progress
 * dialog, clears Rx subscriptions and leaves the router. It also offers helpers for starting
 * screens, showing a blocking progress dialog and colouring the status bar.
 */
package com.dalmetix.wallet.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dalmetix.wallet.common.ActivityRouter;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of every screen: sets the layout, then initView and initData, and keeps the screen in
 * ActivityRouter while it lives.
 */
public abstract class BaseActivity extends Activity {

    protected Intent intent;
    /**
     * Subscriptions added here are disposed in onDestroy, so callbacks do not reach a destroyed
     * screen.
     */
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Created on first use and reused after that.
     */
    private ProgressDialog progressDialog;

    public abstract int layoutId();

    public abstract void initView();

    public abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the layout is set, so the router knows about the screen even if
        // initView or initData throws.
        ActivityRouter.getInstance().add(this);
        setContentView(layoutId());
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Dismisses before the window goes away, so a showing dialog is not left attached to a
        // destroyed activity.
        dismissProgressBar();
        compositeDisposable.clear();
        ActivityRouter.getInstance().remove(this);
        super.onDestroy();
    }

    public void intent2Activity(Context context, Class<?> cls) {
        startActivity(new Intent(context, cls));
    }

    /**
     * Carries a single string extra; for example, ExportPrivateKeyActivity reads "password" this
     * way.
     */
    public void intent2Activity(Context context, Class<?> cls, String key, String value) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(key, value);
        startActivity(intent);
    }

    public void showProgrsssBar() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // Not cancelable, so the back key cannot hide it; only dismissProgressBar can.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void dismissProgressBar() {
        // Checks isShowing, so calling this with no dialog, or twice, does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void initStatusBarBg(int colorRes) {
        // setStatusBarColor exists only from Lollipop on; older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(colorRes));
        }
    }

    /**
     * Gives the subclass's simple name, such as "AboutUsActivity".
     */
    public String initTag() {
        return getClass().getSimpleName();
    }
}
