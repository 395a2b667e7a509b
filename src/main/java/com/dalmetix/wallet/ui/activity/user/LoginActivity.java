/*
 * Signs a user in, or registers them, with a phone number and an SMS verification code. Tapping
 * the get-code text validates the number and requests an SMS. When the server confirms the SMS was
 * sent, a 120-second CountDownTimer disables that text and shows the seconds left until it can be
 * tapped again. Tapping login checks the inputs, posts phone and code as JSON, and stores the
 * returned LoginBean in LoginCache. If that account has no nickname yet, it opens NicknameActivity
 * in its first-time mode before closing. Each request's Disposable is added to
 * compositeDisposable.
 */
package com.dalmetix.wallet.ui.activity.user;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.api.ApiClient;
import com.dalmetix.wallet.api.BaseObserver;
import com.dalmetix.wallet.api.RequestHelper;
import com.dalmetix.wallet.bean.BaseEntity;
import com.dalmetix.wallet.bean.user.LoginBean;
import com.dalmetix.wallet.bean.user.SendSmsBean;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.util.Validators;
import com.dalmetix.wallet.ui.base.BaseActivity;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    //总共获取验证码间隔
    private final static long TOTAL_COUNTDOWN_MS = 120 * 1000;
    //倒计时刷新间隔
    private final static long TICK_INTERVAL_MS = 1000;
    /**
     * Non-null only while a countdown is running; cancelCountDown sets it back to null, so a new
     * timer never overlaps an old one.
     */
    private CountDownTimer countDownTimer;
    private TextView getCodeView;
    private EditText phoneInput, codeInput;

    @Override
    public int layoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initView() {
        initViews();
    }

    private void initViews() {
        ImageButton mBackIBtn = (ImageButton) findViewById(R.id.title_ib_left);
        TextView tv_title = (TextView) findViewById(R.id.tv_user_title);
        tv_title.setText(R.string.login);

        getCodeView = (TextView) findViewById(R.id.tv_get_code);
        phoneInput = (EditText) findViewById(R.id.et_input_phone);
        codeInput = (EditText) findViewById(R.id.et_input_code);
        Button loginBtn = (Button) findViewById(R.id.btn_login);

        getCodeView.setOnClickListener(this);
        loginBtn.setOnClickListener(this);

        mBackIBtn.setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    private void sendSmsCode(String phone) {
        ApiClient.getApiService2()
                .sendSms(phone)
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity bean) throws Exception {
                        handleSendSms((SendSmsBean) bean);
                    }

                    @Override
                    protected void handleFailure(BaseEntity bean) throws Exception {
                        handleSendError((SendSmsBean) bean);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        compositeDisposable.add(d);
                    }

                    protected void handleSendSms(SendSmsBean bean) throws Exception {
                        // The countdown starts only when the server reports the SMS as sent;
                        // otherwise the get-code text stays tappable.
                        if (bean.getData().isIsSend())
                            startCountDown();
                    }

                    protected void handleSendError(SendSmsBean bean) throws Exception {
                        // The status code is mapped to a local message first; when the mapper
                        // gives none, the server's own msg text is shown instead.
                        String error = BaseObserver.ErrorCodeMapper.getErrorMessage(LoginActivity.this, bean.getStatus());
                        if (TextUtils.isEmpty(error)) error = bean.getMsg().toString();
                        ToastUtils.show(LoginActivity.this, error);
                    }
                });

    }

    private void login() {
        Map<String, String> params = new HashMap<>();
        // Both values are trimmed, matching the checks in onClick, so surrounding spaces are not
        // sent.
        params.put("phone", phoneInput.getText().toString().trim());
        params.put("verifyCode", codeInput.getText().toString().trim());

        showProgrsssBar();
        ApiClient.getApiService2()
                .loginOrRegister(RequestHelper.createJsonBody(params))
                .compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity bean) throws Exception {
                        handleLogin((LoginBean) bean);
                    }

                    @Override
                    protected void handleFailure(BaseEntity bean) throws Exception {
                        handleLoginError((LoginBean) bean);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        compositeDisposable.add(d);
                    }

                    protected void handleLogin(LoginBean bean) throws Exception {
                        // The progress bar is closed first, so it is gone whether or not the
                        // nickname screen follows.
                        dismissProgressBar();
                        LoginCache.saveLogin(bean);

                        //登录成功，查询用户是否设置昵称
                        if (TextUtils.isEmpty(bean.getData().getNick())) {
                            //设置昵称
                            intent2Activity(LoginActivity.this, NicknameActivity.class, "nickname_key", "nickname_change_first_value");
                        }
                        // Finishes whether or not NicknameActivity was just opened for an empty
                        // nickname, so the login screen leaves the back stack either way; that
                        // screen, opened with the first-time extra, hides its back button and
                        // ignores the back key.
                        finish();

                    }

                    protected void handleLoginError(LoginBean bean) throws Exception {
                        dismissProgressBar();
                        String error = BaseObserver.ErrorCodeMapper.getErrorMessage(LoginActivity.this, bean.getStatus());
                        if (TextUtils.isEmpty(error)) error = bean.getMsg().toString();
                        ToastUtils.show(LoginActivity.this, error);
                    }

                    @Override
                    protected void hideLoading() {
                        // Dismissing here as well closes the progress bar whenever BaseObserver
                        // calls hideLoading, not only on the success and failure paths.
                        super.hideLoading();
                        dismissProgressBar();
                    }
                });

    }

    private void startCountDown() {
        // Cancelling first means a second successful send restarts the full 120 seconds instead of
        // running two timers against the same view.
        cancelCountDown();

        countDownTimer = new CountDownTimer(TOTAL_COUNTDOWN_MS, TICK_INTERVAL_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateCountDownView(false, millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // The -1 is ignored when finish is true; it only fills the unused parameter.
                updateCountDownView(true, -1);
            }
        };
        countDownTimer.start();
    }

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Also restores the tappable resend text, so cancelling leaves the view in its idle state.
        updateCountDownView(true, -1);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so onTick no longer updates the view after the activity is destroyed.
        cancelCountDown();
        super.onDestroy();
    }

    private void updateCountDownView(boolean finish, long millisUntilFinished) {
        if (finish) {
            getCodeView.setClickable(true);
            getCodeView.setText(R.string.resend_phone_code);
        } else {
            getCodeView.setClickable(false);
            // Integer division floors the remaining time, so 119,500 ms shows as 119 seconds.
            String remainTime = getString(R.string.resend_remain_time_tips,
                    millisUntilFinished / TICK_INTERVAL_MS);
            getCodeView.setText(remainTime);
        }
    }

    @Override
    public void onClick(View v) {
        // The phone number is read for every click, but the code only for login, since requesting
        // an SMS needs just the number.
        String phone = phoneInput.getText().toString().trim();
        String smsCode = "";

        switch (v.getId()) {
            //获取验证码
            case R.id.tv_get_code:

                if ((Validators.isValidPhone(phone))) {
                    sendSmsCode(phone);
                } else {
                    ToastUtils.show(LoginActivity.this, getString(R.string.mobile_error));
                }

                break;
            //登录
            case R.id.btn_login:
                smsCode = codeInput.getText().toString().trim();

                // Checks run in order: empty phone, empty code, then phone format. The first
                // failure shows its toast and stops, and login is sent only when all three pass.
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.show(LoginActivity.this, getString(R.string.input_phone));
                    break;
                }
                if (TextUtils.isEmpty(smsCode)) {
                    ToastUtils.show(LoginActivity.this, getString(R.string.input_smsCode));
                    break;
                }
                if (!Validators.isValidPhone(phone)) {
                    ToastUtils.show(LoginActivity.this, getString(R.string.mobile_error));
                    break;
                }

                login();

                break;
            case R.id.title_ib_left:
                finish();
                break;
        }
    }
}
