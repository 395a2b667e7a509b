/*
 * Supplies the shared six-digit password screen. It finds the title bar, prompt, input and
 * forget-password views, and colors the leading caution word of the tip. It then calls two hooks
 * that subclasses override: getPageTag once the views are ready, and afterInputFinish each time
 * the input reaches six characters. checkPwdLock gives subclasses a lockout gate. The gate is
 * built on the process-wide error counter in UrlConstants and on the last failure time stored
 * under pwdErrorTime.
 */
package com.dalmetix.wallet.ui.activity.password;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.common.AppHolder;
import com.dalmetix.wallet.common.constants.UrlConstants;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.ui.activity.TipsActivity;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.widget.view.PasswordInputView;

/**
 * 又一个输入密码的界面
 */
public class BasePwdActivity extends BaseActivity implements View.OnClickListener{
    public TextView tv_user_title;
    public TextView tv_prompt;
    public PasswordInputView view_pwd_input;
    public TextView tv_psw_tips;
    public TextView tv_forget_pwd;       //忘记密码

    @Override
    public int layoutId() {
        return R.layout.activity_pwd;
    }

    @Override
    public void initView() {
        findViewById(R.id.title_ib_left).setOnClickListener(this);
        tv_user_title = findViewById(R.id.tv_user_title);
        tv_user_title.setText(R.string.transaction_pwd);
        tv_prompt = findViewById(R.id.tv_prompt);
        view_pwd_input = findViewById(R.id.view_pwd_input);
        view_pwd_input.addTextChangedListener(inputWatcher);
        tv_psw_tips = findViewById(R.id.tv_psw_tips);
        String tag = getString(R.string.be_careful);
        String tips = tag + " " + getString(R.string.password_tips);
        // Only the characters from 0 up to tag.length() are colored, so the caution word takes
        // main_brown while the separating space and the tip text keep the default color.
        CharSequence ss = NumberUtils.colorText(tips, 0, tag.length(), getResources().getColor(R.color.main_brown));
        tv_psw_tips.setText(ss);
        tv_forget_pwd = findViewById(R.id.tv_forget_pwd);
        tv_forget_pwd.setOnClickListener(this);

        // Runs last so a subclass override can retitle, hide or show any of the views bound above.
        getPageTag();
    }

    @Override
    public void initData() {

    }

    public void getPageTag(){ }

    public void afterInputFinish(){ }

    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only an exact length of six fires the hook. When a hook clears the field with
            // setText(""), this watcher runs again at length 0 and does nothing, so resetting the
            // input inside the hook cannot recurse.
            if (view_pwd_input.getText().length()==6){
                afterInputFinish();
            }

        }
    };

    //错误5次后锁定10分钟
    public boolean checkPwdLock(){
        long curTime = System.currentTimeMillis();
        // When nothing is stored, the default is curTime, so lockTime comes out as 0.
        long errorTime = (long) SpUtils.get("pwdErrorTime", curTime);
        long lockTime = curTime - errorTime;
        if (UrlConstants.pwdErrorCount>= 5){
            // Five or more errors lock input for 600000 ms, which is ten minutes measured from the
            // latest failure. Once that window has passed, the counter is reset and input is
            // allowed again.
            if (lockTime< 600000L){
                view_pwd_input.setText("");
                // The remaining minutes round up. For example, a lockTime of 90000 gives
                // (600000-90000)/60000 = 8, plus 1, so the toast says 9.
                ToastUtils.show(BasePwdActivity.this, String.format(getResources().getString(R.string.pwd_error_lock), (600000L-lockTime)/(1000*60) + 1 ));
                return false;
            }else {
                //重置错误次数
                UrlConstants.pwdErrorCount=0;
                SpUtils.put("pwdEroorNum", 0);
            }
        }else if ( UrlConstants.pwdErrorCount>0 && lockTime > 3600000L){   //超过1小时重置错误次数
                UrlConstants.pwdErrorCount = 0;
                SpUtils.put("pwdEroorNum", 0);
        }
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_ib_left:
                finish();
                break;
            case R.id.tv_forget_pwd:
                intent2Activity(BasePwdActivity.this, TipsActivity.class, "tips_pagefrom_key", "tips_forger_pwd");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shuts down every pool of the shared thread pool manager when this screen is destroyed.
        AppHolder.getThreadPoolManager().shutdownAll();
    }
}
