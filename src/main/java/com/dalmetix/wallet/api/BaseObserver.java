/*
 * Base RxJava observer for server responses whose entity reports success, a status and a message.
 * onSubscribe calls showLoading; onNext hands the value to dispatchResult, which calls hideLoading
 * and routes to handleSuccess or handleFailure, while onError calls hideLoading and hands the
 * throwable to handleError. Subclasses supply handleSuccess and may override the loading and
 * resetState hooks, which are empty here. ErrorCodeMapper separately turns another set of status
 * codes into localized messages.
 */
package com.dalmetix.wallet.api;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.BaseEntity;
import com.dalmetix.wallet.common.AppHolder;
import com.dalmetix.wallet.util.LogUtils;
import com.dalmetix.wallet.util.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

public abstract class BaseObserver<T extends BaseEntity> implements Observer<T> {
    /**
     * Only set by the one-argument constructor; this class never reads it, and its toasts use the
     * application context from AppHolder instead.
     */
    protected Context context;

    public BaseObserver(Context context) {
        this.context = context;
    }

    public BaseObserver() {
    }

    @Override
    public void onSubscribe(Disposable d) {
        showLoading();
    }


    @Override
    public void onNext(T value) {
        dispatchResult(value);
    }

    public void dispatchResult(T value) {
        hideLoading();
        LogUtils.d("onNext----" + value.isSuccess());

        if (value.isSuccess()) {
            // Any exception thrown by a handler is caught here: the stack trace is printed,
            // resetState runs and a generic data error toast is shown, so handler failures never
            // reach the RxJava error path.
            try {
                handleSuccess(value);
            } catch (Exception e) {
                e.printStackTrace();
                resetState();
                ToastUtils.show(AppHolder.getApp().getApplicationContext(), AppHolder.getApp().getApplicationContext().getString(R.string.data_error));
            }
        } else {
            // The default handleFailure already calls resetState, so if it then throws, resetState
            // runs a second time here; the hook has to tolerate repeated calls.
            try {
                handleFailure(value);
            } catch (Exception e) {
                e.printStackTrace();
                resetState();
                ToastUtils.show(AppHolder.getApp().getApplicationContext(), AppHolder.getApp().getApplicationContext().getString(R.string.data_error));
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        hideLoading();
        try {
            // Connection refusals, timeouts, network errors and unresolved hosts are flagged as
            // request errors; everything else, including HTTP and parsing errors, is passed with
            // false.
            if (t instanceof ConnectException
                    || t instanceof TimeoutException
                    || t instanceof NetworkErrorException
                    || t instanceof UnknownHostException) {
                handleError(t, true);
            } else {
                handleError(t, false);
            }

        } catch (Exception e1) {
            // An exception from an overridden handleError is only printed and never rethrown.
            e1.printStackTrace();
        }

    }

    /**
     * Loading is hidden in onNext and onError, so completion needs no work here.
     */
    @Override
    public void onComplete() {
    }

    /**
     * Known status codes are replaced by a localized message, otherwise the server's own message
     * is shown: status 400002 shows R.string.errormsg_400002, status 400005 shows the value's
     * getMsg().
     */
    protected void handleFailure(T value) throws Exception {
        resetState();

        String errormsg = value.getMsg();
        if (value.getStatus() == 400001) {
            errormsg = AppHolder.getApp().getApplicationContext().getString(R.string.errormsg_400001);
        } else if (value.getStatus() == 400002) {
            errormsg = AppHolder.getApp().getApplicationContext().getString(R.string.errormsg_400002);
        } else if (value.getStatus() == 400003) {
            errormsg = AppHolder.getApp().getApplicationContext().getString(R.string.errormsg_400003);
        } else if (value.getStatus() == 400004) {
            errormsg = AppHolder.getApp().getApplicationContext().getString(R.string.errormsg_400004);
        } else if (value.getStatus() == 500001) {
            errormsg = AppHolder.getApp().getApplicationContext().getString(R.string.errormsg_500001);
        } else if (value.getStatus() == 600010) {
            errormsg = AppHolder.getApp().getApplicationContext().getString(R.string.errormsg_600010);
        } else if (value.getStatus() == 700005) {
            errormsg = AppHolder.getApp().getApplicationContext().getString(R.string.errormsg_700005);
        } else if (value.getStatus() == 400012) {
            errormsg = AppHolder.getApp().getApplicationContext().getString(R.string.errormsg_400012);
        }

        ToastUtils.show(AppHolder.getApp().getApplicationContext(), errormsg);

    }

    /**
     * The base version ignores isRequestError and shows the same request error toast either way;
     * overrides can use the flag to tell network failures apart.
     */
    public void handleError(Throwable t, boolean isRequestError) throws Exception {
        resetState();
        ToastUtils.show(AppHolder.getApp().getApplicationContext(), AppHolder.getApp().getApplicationContext().getString(R.string.request_error));
    }


    /**
     * Called only when isSuccess() is true; any exception it throws is turned into the data error
     * toast by dispatchResult.
     */
    protected abstract void handleSuccess(T value) throws Exception;

    protected void showLoading() {

    }

    protected void hideLoading() {

    }

    /**
     * Called before every error toast in this class, from handleFailure, handleError and both
     * catch blocks of dispatchResult.
     */
    protected void resetState() {

    }

    /**
     * Maps its own status codes to localized strings; handleFailure does not consult it.
     */
    public static class ErrorCodeMapper {

        public static final int CODE_REDEEM_ERROR = 400005;
        public static final int CODE_REDEEM_LOCKED = 400006;
        public static final int CODE_REDEEM_USED = 400007;
        public static final int CODE_REDEEM_LIMITED = 400008;
        public static final int CODE_REDEEM_OUTDATED = 400009;

        public static final int PHONE_CHECK_CODE_ERROR = 600003;
        public static final int PHONE_CODE_SENT = 600004;
        /**
         * 600005 and 600006 have no case in getErrorMessage, so they map to an empty string.
         */
        public static final int CODE_600005 = 600005;
        public static final int CODE_600006 = 600006;
        public static final int REQUEST_ERROR = 600007;
        public static final int ACCOUNT_EXPIRED = 600009;
        public static final int PHONE_FORMAT_ERROR = 600011;
        public static final int REDPAPACKET_EXPIRED = 700003;
        public static final int REDPAPACKET_CLAIMED = 700006;
        public static final int CREATE_FAILED = 700007;
        public static final int REDPAPACKET_TRANSFER_FAILED = 700008;

        /**
         * Returns an empty string for any code without a case: 700006 gives the claimed message,
         * while 123 gives the empty string.
         */
        public static String getErrorMessage(Context context, int code) {

            String message = "";

            switch (code) {
                case CODE_REDEEM_ERROR:
                    message = context.getString(R.string.code_redeem_code_error);
                    break;
                case CODE_REDEEM_LOCKED:
                    message = context.getString(R.string.code_redeem_code_lock);
                    break;
                case CODE_REDEEM_USED:
                    message = context.getString(R.string.code_redeem_code_used);
                    break;
                case CODE_REDEEM_LIMITED:
                    message = context.getString(R.string.code_redeem_code_limited);
                    break;
                case CODE_REDEEM_OUTDATED:
                    message = context.getString(R.string.code_redeem_code_outdate);
                    break;
                case ACCOUNT_EXPIRED:
                    message = context.getString(R.string.error_code_account_expired);
                    break;
                case PHONE_CHECK_CODE_ERROR:
                    message = context.getString(R.string.error_code_phone_check_code_error);
                    break;
                case PHONE_CODE_SENT:
                    message = context.getString(R.string.error_code_phone_code_sended);
                    break;
                case REQUEST_ERROR:
                    message = context.getString(R.string.request_error);
                    break;
                case PHONE_FORMAT_ERROR:
                    message = context.getString(R.string.error_code_phone_format_error);
                    break;
                case REDPAPACKET_EXPIRED:
                    message = context.getString(R.string.error_code_redpacket_expired);
                    break;
                case REDPAPACKET_CLAIMED:
                    message = context.getString(R.string.error_code_redpacket_claimed);
                    break;
                case REDPAPACKET_TRANSFER_FAILED:
                    message = context.getString(R.string.error_code_transfer_falied);
                    break;
                case CREATE_FAILED:
                    message = context.getString(R.string.error_code_create_failed);
                    break;
            }

            return message;
        }
    }
}
