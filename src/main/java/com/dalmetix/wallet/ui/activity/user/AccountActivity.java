/*
 * Shows the signed-in account's masked phone number and nickname from LoginCache, opens
 * NicknameActivity to edit the nickname, and signs out through a LogoutDialog. Clicks from the
 * back button, the nickname row and the logout button all pass through one onClick switch. The
 * dialog reports the user's choice back through onFragmentInteraction. Signing out clears
 * LoginCache and then finishes the activity.
 */
package com.dalmetix.wallet.ui.activity.user;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.user.LoginBean;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.widget.dialog.LogoutDialog;

public class AccountActivity extends BaseActivity implements View.OnClickListener, LogoutDialog.LogoutListener {

    private TextView usernameView, nicknameView ;

    @Override
    public int layoutId() {
        return R.layout.activity_account;
    }

    @Override
    public void initView() {
        ImageButton mBackIBtn = (ImageButton) findViewById(R.id.title_ib_left);
        TextView tv_title = (TextView) findViewById(R.id.tv_user_title);

        tv_title.setText(R.string.account_manager);
        mBackIBtn.setOnClickListener(this);

        usernameView = (TextView) findViewById(R.id.txt_username);
        nicknameView = (TextView) findViewById(R.id.txt_nickname);
        LinearLayout modifyNickname = (LinearLayout) findViewById(R.id.lin_nickname);
        modifyNickname.setOnClickListener(this);
        Button logoutBtn = (Button) findViewById(R.id.btn_loginout);
        logoutBtn.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // With no cached login nothing is set, so the views keep their layout text.
        LoginBean bean = LoginCache.getLogin();
        if (bean != null) {
            String username = bean.getData().getPhone();
            // Keeps the first three characters and everything from the eighth on, so 13812345678
            // becomes 138****5678; the stored phone must have at least seven characters for
            // substring to succeed.
            String phone = username.substring(0, 3) + "****" + username.substring(7);
            usernameView.setText(phone);
            String nickName = bean.getData().getNick();
            nicknameView.setText(nickName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown again on return, so a nickname saved in NicknameActivity appears here
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_nickname:
                //修改昵称
                intent2Activity(AccountActivity.this, NicknameActivity.class, "nickname_key", "nickname_change_value");
                break;
            case R.id.btn_loginout:
                //退出登录
                showLogoutDialog();
                break;
            case R.id.title_ib_left:
                //返回
                finish();
                break;
        }
    }

    private void showLogoutDialog() {
        LogoutDialog dialog = LogoutDialog.create();
        dialog.setListener(this);
        dialog.show(getFragmentManager(), initTag());
    }

    private void logout() {
        // The cache is cleared before finishing, so any isNotLoggedIn check made after this point
        // reports signed out.
        LoginCache.clearLogin();
        finish();
    }

    @Override
    public void onFragmentInteraction(int index) {
        // Only index 0 signs out; any other index reported by the dialog is ignored.
        switch (index) {
            case 0:
                //退出登录
                logout();
                break;
        }
    }
}
