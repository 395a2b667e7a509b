/*
 * Lets a signed-in user set their nickname and saves it both on the server and in LoginCache.
 * initData prefills the field from the cached login. It also uses the nickname_key extra to decide
 * whether leaving is allowed. The first-time value hides the back button and makes onBackPressed
 * do nothing, so a successful submit is then the only way to close the screen. A submit posts the
 * token and the new nickname as JSON; on success it writes the nickname into the cached LoginBean
 * and finishes.
 */
package com.dalmetix.wallet.ui.activity.user;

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
import com.dalmetix.wallet.bean.ObjectDataBean;
import com.dalmetix.wallet.bean.user.LoginBean;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.ui.base.BaseActivity;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

public class NicknameActivity extends BaseActivity implements View.OnClickListener {
    private EditText nicknameInput;
    private ImageButton backButton;
    /**
     * False only when the screen is opened with the first-time extra; it controls both the back
     * button's visibility and onBackPressed.
     */
    private boolean canGoBack;

    @Override
    public int layoutId() {
        return R.layout.activity_nickname;
    }

    @Override
    public void initView() {
        backButton = (ImageButton) findViewById(R.id.title_ib_left);
        TextView tv_title = (TextView) findViewById(R.id.tv_user_title);
        tv_title.setText(R.string.set_nickname);
        nicknameInput = (EditText) findViewById(R.id.edt_nickname);
        Button submitBtn = (Button) findViewById(R.id.btn_nextstep);
        submitBtn.setOnClickListener(this);

        backButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Requires a cached login, since the result is dereferenced without a null check.
        LoginBean bean = LoginCache.getLogin();
        nicknameInput.setText(bean.getData().getNick());

        String from = getIntent().getStringExtra("nickname_key");
        if ("nickname_change_first_value".equals(from)) {
            canGoBack = false;
        } else {
            canGoBack = true;
        }

        if (!canGoBack) {
            //登录后，设置昵称，按系统返回键，将无反应
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_nextstep:
                //提交
                submitNickname();
                break;
            case R.id.title_ib_left:
                finish();
                break;
        }
    }

    private void submitNickname() {

        // The text is not trimmed, so a nickname made only of spaces passes the empty check and is
        // sent as typed.
        final String nickname = nicknameInput.getText().toString();

        if (TextUtils.isEmpty(nickname))
            ToastUtils.show(this, R.string.nickname_format_error);
        else {

            LoginBean loginBean = LoginCache.getLogin();

            Map<String, String> params = new HashMap<>();
            params.put("token", loginBean.getData().getToken());
            params.put("nickName", nickname);

            showProgrsssBar();
            ApiClient.getApiService2()
                    .updateNickname(RequestHelper.createJsonBody(params))
                    .compose(RequestHelper.applySchedulers())
                    .subscribe(new BaseObserver() {
                        @Override
                        protected void handleSuccess(BaseEntity bean) throws Exception {
                            handleUpdate((ObjectDataBean) bean);
                        }

                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            compositeDisposable.add(d);
                        }

                        protected void handleUpdate(ObjectDataBean response) throws Exception {
                            dismissProgressBar();

                            LoginBean bean = LoginCache.getLogin();

                            // Updating the cached bean and saving it lets AccountActivity show the
                            // new nickname when it resumes, without another request.
                            bean.getData().setNick(nickname);

                            LoginCache.saveLogin(bean);

                            finish();

                        }

                        @Override
                        protected void hideLoading() {
                            super.hideLoading();
                            dismissProgressBar();
                        }
                    });
        }

    }

    @Override
    public void onBackPressed() {

        // With canGoBack false the system back press is swallowed, so nothing happens.
        if (canGoBack) super.onBackPressed();

    }
}
