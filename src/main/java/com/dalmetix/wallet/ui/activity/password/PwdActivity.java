/*
 * Verifies or changes the wallet password for four entry points chosen by the pwd_pagefrom_key
 * extra: backup, password change, new-asset activation and private-key export. Each check compares
 * the MD5 of the typed digits with the stored walletPwd hash. Each check is gated by checkPwdLock,
 * and it updates the shared error counter and the failure time that the gate reads. The password
 * change walks through three entries tracked by step. It decrypts the stored mnemonic with the old
 * password, then re-encrypts it with the confirmed new one. Activation runs on a worker thread and
 * writes the derived address and public key before opening the asset screen.
 */
package com.dalmetix.wallet.ui.activity.password;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.blockchain.account.HdExtendedKey;
import com.dalmetix.wallet.blockchain.account.MnemonicManager;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;
import com.dalmetix.wallet.blockchain.tx.Address;
import com.dalmetix.wallet.blockchain.tx.TransactionUtils;
import com.dalmetix.wallet.common.AppHolder;
import com.dalmetix.wallet.common.constants.UrlConstants;
import com.dalmetix.wallet.util.CryptoUtils;
import com.dalmetix.wallet.util.Md5Util;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.ui.activity.ACTActivity;
import com.dalmetix.wallet.ui.activity.create_import.CreateWalletResultActivity;
import com.dalmetix.wallet.ui.activity.setting.ExportPrivateKeyActivity;

import java.util.Arrays;
import java.util.List;

/**
 * 输入密码的界面
 */
public class PwdActivity extends BasePwdActivity implements View.OnClickListener{
    /**
     * 第1步：输入旧密码
     * 第2步：第一次输入密码
     * 第3步：第二次输入密码
     */
    private int step=1;
    /**
     * Must be present in the launching intent, because every branch calls equals on it. An unknown
     * value leaves the default title and makes afterInputFinish do nothing.
     */
    private String pageFrom;
    /**
     * Only filled for the new-asset flow, then forwarded unchanged to ACTActivity.
     */
    private AssetsBean.DataBean assetsBean;
    /**
     * Holds the decrypted mnemonic between step 1 and step 3 of a password change, and holds the
     * activation task's decrypted mnemonic.
     */
    private String mnemonic="";
    private List<String> mnemonicWords;
    /**
     * The typed password. It is the first new entry during a change, and the verified password for
     * export, backup and activation.
     */
    private String plainPassword;


    @Override
    public void getPageTag(){
        pageFrom = getIntent().getStringExtra("pwd_pagefrom_key");
        if (pageFrom.equals("pwd_pagefrom_backup")){
            tv_user_title.setText(R.string.wallet_backup);
            tv_prompt.setText(R.string.please_input_pwd);
            tv_psw_tips.setVisibility(View.GONE);
        }else if (pageFrom.equals("pwd_pagefrom_update")){
            tv_user_title.setText(R.string.modify_pwd);
            tv_prompt.setText(R.string.please_input_original_pwd);
            tv_psw_tips.setVisibility(View.GONE);
            tv_forget_pwd.setVisibility(View.VISIBLE);
        }else if (pageFrom.equals("pwd_pagefrom_newasset")){
            assetsBean = (AssetsBean.DataBean) getIntent().getSerializableExtra("customListBean");
            tv_user_title.setText(R.string.activate_new_assets);
            tv_prompt.setText(R.string.pwd_activate_new_assets);
            tv_psw_tips.setVisibility(View.GONE);
        }else if (pageFrom.equals("pwd_pagefrom_export_privatekey")){
            tv_user_title.setText(R.string.export_peivate_key);
            tv_prompt.setText(R.string.please_input_pwd);
            tv_psw_tips.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterInputFinish() {
        super.afterInputFinish();
        // Change and export are handled in the first branch. Backup and new-asset share the else
        // branch.
        if(!pageFrom.equals("pwd_pagefrom_backup") && !pageFrom.equals("pwd_pagefrom_newasset")) {
            if (pageFrom.equals("pwd_pagefrom_update")) {
                if (step == 1) {       //原始密码
                    // While locked, the entry is cleared and nothing is compared or counted.
                    if( checkPwdLock()){}else{return;}
                    try {
                        String saved_pwd = (String) SpUtils.get("walletPwd", "");
                        String input_pwd = view_pwd_input.getText().toString();
                        if (saved_pwd.equals(Md5Util.md5String(input_pwd))) {
                            // The mnemonic is decrypted with the old plain password now, because
                            // step 3 needs it to re-encrypt under the new password.
                            mnemonic = CryptoUtils.decryptString(input_pwd, (String) SpUtils.get("mnemonicWord", ""));
                            //清空错误次数
                            UrlConstants.pwdErrorCount = 0;
                            SpUtils.put("pwdEroorNum", 0);
                            step = 2;
                            view_pwd_input.setText("");
                            tv_prompt.setText(getString(R.string.please_set_new_pwd));
                            // The forget link only makes sense for the old password, so it is
                            // hidden once that password is accepted.
                            tv_forget_pwd.setVisibility(View.GONE);
                        } else {
                            //错误次数加1
                            UrlConstants.pwdErrorCount++;
                            //记录错误次数
                            SpUtils.put("pwdEroorNum", UrlConstants.pwdErrorCount);
                            // Stores the time of this failure, so the ten-minute lock and the
                            // one-hour reset in checkPwdLock count from the latest mistake.
                            SpUtils.put("pwdErrorTime", System.currentTimeMillis());
                            view_pwd_input.setText("");
                            // Only the fifth failure announces the ten-minute lock. After that,
                            // checkPwdLock blocks further attempts until the window ends, so the
                            // count does not pass 5 in this code.
                            if (UrlConstants.pwdErrorCount == 5) {
                                ToastUtils.show(PwdActivity.this, String.format(getResources().getString(R.string.pwd_error_lock), 10) );
                            } else {
                                ToastUtils.show(PwdActivity.this, getString(R.string.pwd_error_please_retry));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(PwdActivity.this, getString(R.string.pwd_error_please_retry));
                        view_pwd_input.setText("");
                    }

                } else if (step == 2) {
                    step = 3;
                    // The first new entry is kept only in memory until the confirmation in step 3.
                    plainPassword = view_pwd_input.getText().toString();
                    tv_prompt.setText(getString(R.string.please_confirm_new_pwd));
                    view_pwd_input.setText("");
                } else if (step == 3) {
                    if (plainPassword.equals(view_pwd_input.getText().toString())) {
                        String newEncode="";
                        try{
                            // Encrypts the mnemonic decrypted in step 1. Every failure path below
                            // returns to step 2 and keeps that mnemonic, so the old password is
                            // not asked for again.
                            newEncode = CryptoUtils.encryptString(plainPassword, mnemonic);
                            if (TextUtils.isEmpty(newEncode)){
                                ToastUtils.show(PwdActivity.this, getString(R.string.pwd_encrypt_error));
                                step = 2;
                                view_pwd_input.setText("");
                                tv_prompt.setText(getString(R.string.please_set_new_pwd));
                                return;
                            }
                            // The new hash and the re-encrypted mnemonic are written in one call,
                            // and its boolean alone decides success.
                            boolean saveSuccess = SpUtils.putStrings("walletPwd", Md5Util.md5String(plainPassword), "mnemonicWord", newEncode);
                            if (saveSuccess){
                                ToastUtils.show(PwdActivity.this, getString(R.string.pwd_modify_success));
                                finish();
                            }else {
                                ToastUtils.show(PwdActivity.this, getString(R.string.pwd_encrypt_error));
                                step = 2;
                                view_pwd_input.setText("");
                                tv_prompt.setText(getString(R.string.please_set_new_pwd));
                            }
                        }catch (Exception e){
                            ToastUtils.show(PwdActivity.this, getString(R.string.pwd_encrypt_error));
                            step = 2;
                            view_pwd_input.setText("");
                            tv_prompt.setText(getString(R.string.please_set_new_pwd));
                            return;
                        }
                    } else {
                        ToastUtils.show(PwdActivity.this, getString(R.string.two_pwd_notSame));
                        // A mismatch restarts at step 2, not step 3, so both new entries must be
                        // typed again.
                        step = 2;
                        view_pwd_input.setText("");
                        tv_prompt.setText(getString(R.string.please_set_new_pwd));
                    }
                }
            }else if (pageFrom.equals("pwd_pagefrom_export_privatekey")){
                if( checkPwdLock()){}else{return;}
                try {
                    String saved_pwd = (String) SpUtils.get("walletPwd", "");
                    plainPassword = view_pwd_input.getText().toString();
                    if (saved_pwd.equals(Md5Util.md5String(plainPassword))) {
                        //清空错误次数
                        UrlConstants.pwdErrorCount = 0;
                        SpUtils.put("pwdEroorNum", 0);
                        // Export only verifies the password. The plain password is passed on, and
                        // ExportPrivateKeyActivity does the rest.
                        intent2Activity(PwdActivity.this, ExportPrivateKeyActivity.class, "password", plainPassword);
                        finish();
                    } else {
                        //错误次数加1
                        UrlConstants.pwdErrorCount++;
                        //记录错误次数
                        SpUtils.put("pwdEroorNum",  UrlConstants.pwdErrorCount);
                        SpUtils.put("pwdErrorTime", System.currentTimeMillis());
                        view_pwd_input.setText("");
                        if ( UrlConstants.pwdErrorCount == 5) {
                            ToastUtils.show(PwdActivity.this, String.format(getResources().getString(R.string.pwd_error_lock), 10) );
                        } else {
                            ToastUtils.show(PwdActivity.this, getString(R.string.pwd_error_please_retry));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(PwdActivity.this, getString(R.string.pwd_error_please_retry));
                    view_pwd_input.setText("");
                }
            }
        } else {     //备份钱包和激活新资产
            if( checkPwdLock()){}else{return;}

            try {
                String saved_pwd = (String) SpUtils.get("walletPwd", "");
                plainPassword = view_pwd_input.getText().toString();
                // A failure is counted only when a hash is stored. An empty walletPwd sends any
                // six digits to the success branch.
                if (!TextUtils.isEmpty(saved_pwd) && !saved_pwd.equals(Md5Util.md5String(plainPassword))) {
                    //错误次数加1
                    UrlConstants.pwdErrorCount++;
                    //记录错误次数
                    SpUtils.put("pwdEroorNum", UrlConstants.pwdErrorCount);
                    SpUtils.put("pwdErrorTime", System.currentTimeMillis());
                    view_pwd_input.setText("");
                    if (UrlConstants.pwdErrorCount == 5) {
                        ToastUtils.show(PwdActivity.this, String.format(getResources().getString(R.string.pwd_error_lock), 10));
                    } else {
                        ToastUtils.show(PwdActivity.this, getString(R.string.pwd_error_please_retry));
                    }
                } else {
                    //清空错误次数
                    UrlConstants.pwdErrorCount = 0;
                    SpUtils.put("pwdEroorNum", 0);
                    if (pageFrom.equals("pwd_pagefrom_newasset")) {
                        showProgrsssBar();
                        // Shows the progress bar and submits activateTask. That task reads
                        // plainPassword, which was set above.
                        AppHolder.getThreadPoolManager().getWorkExecutor().submit(activateTask);       //后台激活新资产
                    } else {
                        intent = new Intent(PwdActivity.this, CreateWalletResultActivity.class);
                        intent.putExtra("backup_pagefrom_key", "backup_pagefrom_backup");
                        // Backup hands the typed password to CreateWalletResultActivity.
                        intent.putExtra("password", view_pwd_input.getText().toString());
                        startActivity(intent);
                        finish();
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.show(PwdActivity.this, getString(R.string.pwd_error_please_retry));
                view_pwd_input.setText("");
            }
        }
    }


    /**
     * Runs on the work executor. It decrypts the stored mnemonic with the verified password and
     * splits it on single spaces into words. It then derives the master key and address. Every
     * failure posts to the UI thread to close the progress bar and show a toast.
     */
    private Runnable activateTask = new Runnable() {
        @Override
        public void run() {
                mnemonic = CryptoUtils.decryptString(plainPassword, (String) SpUtils.get("mnemonicWord", ""));

                //获取助记词
                mnemonicWords = Arrays.asList(mnemonic.split(" "));
                //获取masterkey
                HdExtendedKey masterKey = MnemonicManager.createMasterKey(PwdActivity.this, mnemonicWords, "");
                if (masterKey != null) {
                    Address ltcAddr = TransactionUtils.toAddress(masterKey);
                    if (ltcAddr == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressBar();
                                ToastUtils.show(PwdActivity.this, getString(R.string.activate_fail));
                            }
                        });

                    } else {
                        // Only the result of the ltcAddress write decides success. The result of
                        // the walletPublicKey write below is not checked.
                        boolean saved = SpUtils.putString("ltcAddress", ltcAddr.getAddress());
                        SpUtils.putString("walletPublicKey", BitcoinCodec.encode(ltcAddr.getPublicKey()));
                        if (!saved) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressBar();
                                    ToastUtils.show(PwdActivity.this, getString(R.string.activate_fail));
                                }
                            });

                        } else {
                            Intent intent = new Intent(PwdActivity.this, ACTActivity.class);
                            // The asset bean received in getPageTag goes to ACTActivity unchanged.
                            intent.putExtra("customListBean", assetsBean);
                            startActivity(intent);
                            finish();
                        }
                    }

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressBar();
                            ToastUtils.show(PwdActivity.this, getString(R.string.data_error));
                        }
                    });

                }
        }
    };
}
