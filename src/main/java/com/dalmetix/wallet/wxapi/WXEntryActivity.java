package com.dalmetix.wallet.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalmetix.wallet.common.ShareHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The screen WeChat opens to answer a share (the OpenSDK looks for <package>.wxapi.WXEntryActivity).
 * It shows nothing: it hands the answer to ShareHelper and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareHelper.handleIntent(this, getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ShareHelper.handleIntent(this, intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        ShareHelper.onResult(resp.errCode);
    }
}
