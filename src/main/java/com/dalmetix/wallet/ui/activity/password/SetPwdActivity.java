/*
 * Sets the transaction password when a wallet is created or imported, chosen by the
 * pwd_pagefrom_key extra. The six digits must be typed twice and match. A mismatch starts over,
 * while a match submits walletTask to the shared work executor. That task takes a new mnemonic
 * (create) or the one passed in (import) and derives a master key, then bitcoin, Achain and
 * Ethereum key pairs and one more address from it. It stores the addresses, the public key and the
 * password hash together, and for import also the encrypted mnemonic and its MD5. Then it opens
 * CreateWalletResultActivity.
 */
package com.dalmetix.wallet.ui.activity.password;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.blockchain.account.HdExtendedKey;
import com.dalmetix.wallet.blockchain.account.MnemonicManager;
import com.dalmetix.wallet.blockchain.achain.ACTAccount;
import com.dalmetix.wallet.blockchain.achain.ACTHelper;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinAddressChecker;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinKey;
import com.dalmetix.wallet.blockchain.ethereum.EthUtils;
import com.dalmetix.wallet.blockchain.ethereum.KeyPair;
import com.dalmetix.wallet.blockchain.tx.Address;
import com.dalmetix.wallet.blockchain.tx.TransactionUtils;
import com.dalmetix.wallet.common.AppHolder;
import com.dalmetix.wallet.util.CryptoUtils;
import com.dalmetix.wallet.util.Md5Util;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.ui.activity.create_import.CreateWalletResultActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置交易密码
 */

public class SetPwdActivity extends BasePwdActivity {
    private String pageFrom;
    private boolean firstInput = true;
    private String password;
    /**
     * For import this is the mnemonic passed by the launching intent. For create it is built in
     * walletTask from the generated words.
     */
    private String mnemonic="";
    private List<String> mnemonicWords;

    @Override
    public void getPageTag(){
        // The base hook does nothing, so this call only keeps the chain intact.
        super.getPageTag();
        pageFrom = getIntent().getStringExtra("pwd_pagefrom_key");
        if (pageFrom.equals("pwd_pagefrom_createkey")){
            tv_user_title.setText(R.string.create_wallet);
        }else if (pageFrom.equals("pwd_pagefrom_importkey")){
            tv_user_title.setText(R.string.import_wallet);
            // The launching intent must carry mnemonicWord for import, because it is split at once
            // on single spaces.
            mnemonic = getIntent().getStringExtra("mnemonicWord");
            mnemonicWords = Arrays.asList(mnemonic.split(" "));
        }
    }


    @Override
    public void afterInputFinish() {
        super.afterInputFinish();
        // The first entry is remembered, then the field is cleared for the confirmation.
        if (firstInput){
            password = view_pwd_input.getText().toString();
            tv_prompt.setText(R.string.please_confirm_transaction_pwd);
            tv_psw_tips.setVisibility(View.GONE);
            view_pwd_input.setText("");
            firstInput = false;
        }else {
            if (password.equals(view_pwd_input.getText().toString())){
                view_pwd_input.setText("");
                showProgrsssBar();
                // The input is already cleared, so the watcher does not fire while the task runs.
                AppHolder.getThreadPoolManager().getWorkExecutor().submit(walletTask);
            }else {
                ToastUtils.show(this, getString(R.string.two_pwd_notSame));
                tv_prompt.setText(R.string.please_input_pwd);
                tv_psw_tips.setVisibility(View.VISIBLE);
                // A mismatch discards the first entry and shows the tips again, so the user sets a
                // password from scratch.
                firstInput = true;
                view_pwd_input.setText("");
            }
        }
    }

    private Runnable walletTask = new Runnable() {
        @Override
        public void run() {
            if (pageFrom.equals("pwd_pagefrom_createkey")){
                //创建助记词，获取mnemonic，以及四类密钥信息
                mnemonicWords = MnemonicManager.newMnemonic(SetPwdActivity.this);
                if (mnemonicWords == null || mnemonicWords.size()==0){
                    showCreateFailed();
                    return;
                }
                //获取明文钱包助记词
                mnemonic = "";
                for (String mnemonicWord : mnemonicWords) {
                    mnemonic = mnemonic + " " + mnemonicWord;
                }
                // The loop adds a space before every word, so trim removes the leading one. For
                // example, ["a","b"] becomes " a b" and then "a b".
                mnemonic = mnemonic.trim();
            }

            //获取masterkey
            HdExtendedKey masterKey = MnemonicManager.createMasterKey(SetPwdActivity.this, mnemonicWords, "");
            if (masterKey!=null){
                //比特币keypair
                BitcoinKey btckeyPair = BitcoinAddressChecker.toBitcoinKey(masterKey);
                //Achain钱包账户
                ACTAccount walletKeyPair = ACTHelper.toAccount(masterKey);
                //以太坊keypair
                KeyPair ethKeyPair = EthUtils.createKeyPair(masterKey);
                //莱特币地址
                Address ltcAddr = TransactionUtils.toAddress(masterKey);
                // All four derivations must succeed, or nothing is written.
                if (btckeyPair==null || walletKeyPair==null || ethKeyPair==null || ltcAddr==null){
                    showCreateFailed();
                    return;
                }
               String walletPubKey = BitcoinCodec.encode(btckeyPair.getPublicKey());
                try {
                    String md5Pwd = Md5Util.md5String(password);

                    //将数据存入SP
                    Map<String, String> addressMap = new HashMap<>();
                    addressMap.put("walletAddress", walletKeyPair.getEncodedAddress());
                    addressMap.put("btcAddress", btckeyPair.getAddress());
                    addressMap.put("ethAddress", ethKeyPair.getAddress());
                    addressMap.put("ltcAddress", ltcAddr.getAddress());
                    addressMap.put("walletPublicKey", walletPubKey);
                    addressMap.put("walletPwd", md5Pwd);
                    // Addresses, the public key from the bitcoin key pair, and the password MD5
                    // are written in one putAll, and its boolean decides success.
                    boolean saveSuccess = SpUtils.putAll(addressMap);

                    if (!saveSuccess){
                        showCreateFailed();
                    }else {
                        intent = new Intent(SetPwdActivity.this, CreateWalletResultActivity.class);
                        if (pageFrom.equals("pwd_pagefrom_createkey")) {
                            intent.putExtra("backup_pagefrom_key", "backup_pagefrom_createkey");
                            intent.putExtra("password", password);
                            // On create, the plain mnemonic is only passed to the result screen.
                            // This task does not store it.
                            intent.putExtra("mnemonicWord", mnemonic);
                        } else if (pageFrom.equals("pwd_pagefrom_importkey")) {
                            // On import, the mnemonic is stored only after encryption with the new
                            // password, and an empty ciphertext counts as failure.
                            String encryptMnemonicWord = CryptoUtils.encryptString(password, mnemonic);
                            if (TextUtils.isEmpty(encryptMnemonicWord)){
                                showCreateFailed();
                                return;
                            }
                            boolean saved = SpUtils.putString("mnemonicWord", encryptMnemonicWord);
                            boolean md5Saved = false;
                            try {
                                String mnemonic_md5 = Md5Util.md5String(mnemonic);
                                md5Saved = SpUtils.putString("md5_mnemonicWord", mnemonic_md5);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Both the ciphertext and the MD5 of the plain mnemonic must be
                            // stored. If the MD5 throws, md5Saved stays false and the import
                            // fails.
                            if (!saved || !md5Saved) {
                                showCreateFailed();
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressBar();
                                }
                            });
                            intent.putExtra("backup_pagefrom_key", "backup_pagefrom_importkey");
                        }

                        startActivity(intent);
                        finish();

                    }
                } catch (Exception e) {
                    showCreateFailed();
                    e.printStackTrace();
                    return;
                }
            } else {
                showCreateFailed();
            }

        }
    };

    /**
     * Called from the worker thread, so the progress bar and toast are posted to the UI thread. It
     * leaves firstInput false and keeps password, so the next six digits are compared with the
     * first entry again and may rerun walletTask.
     */
    private void showCreateFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressBar();
                ToastUtils.show(SetPwdActivity.this, getString(R.string.create_import_fail_try_agin));
            }
        });
    }
}
