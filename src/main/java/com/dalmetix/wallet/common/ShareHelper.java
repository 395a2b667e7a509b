package com.dalmetix.wallet.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalmetix.wallet.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shares a web page to a WeChat chat through the WeChat OpenSDK. The app id is the string
 * resource wechat_app_id. WeChat answers through wxapi.WXEntryActivity, which hands the answer on
 * to the callback of the last share.
 */
public class ShareHelper {

    /**
     * The answer to one share. For each share, exactly one of these is called, or none if release
     * runs before WeChat answers.
     */
    public interface ShareCallback {
        void onSuccess();

        void onCancel();

        void onError();
    }

    /**
     * There is one api and one waiting callback for the whole app. A new share replaces the
     * callback of an earlier share that has not been answered.
     */
    private static IWXAPI api;
    private static ShareCallback callback;

    /**
     * Created and registered on first use. It holds the application context, not the activity.
     */
    private static IWXAPI getApi(Context context) {
        if (api == null) {
            String appId = context.getString(R.string.wechat_app_id);
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
            api.registerApp(appId);
        }
        return api;
    }

    /**
     * With no WeChat installed, or a request WeChat refuses, the callback hears onError at once.
     */
    public static void shareToWeixinWithCallback(Activity activity, String desc, String title, String url,
                                                 int thumbRes, ShareCallback shareCallback) {
        // Stored before any check, so the early onResult calls below reach this callback.
        callback = shareCallback;
        IWXAPI wxApi = getApi(activity);
        if (!wxApi.isWXAppInstalled()) {
            onResult(BaseResp.ErrCode.ERR_UNSUPPORT);
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = desc;
        Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), thumbRes);
        if (thumb != null) {
            // WeChat refuses thumbnails over 32 KB.
            Bitmap scaled = Bitmap.createScaledBitmap(thumb, 120, 120, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
            message.thumbData = out.toByteArray();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond clock makes each request's transaction distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // true only means WeChat took the request. The outcome arrives later through handleIntent
        // and onResult.
        if (!wxApi.sendReq(req)) {
            onResult(BaseResp.ErrCode.ERR_SENT_FAILED);
        }
    }

    /**
     * Called by WXEntryActivity with the intent WeChat started it with.
     */
    public static void handleIntent(Context context, Intent intent, IWXAPIEventHandler handler) {
        getApi(context).handleIntent(intent, handler);
    }

    /**
     * Hands WeChat's answer to the waiting callback, once.
     */
    public static void onResult(int errCode) {
        // Cleared before calling out, so a second answer for the same share finds nothing and is
        // dropped.
        ShareCallback shareCallback = callback;
        callback = null;
        if (shareCallback == null) {
            return;
        }
        // Every other code ends in onError, including ERR_UNSUPPORT and ERR_SENT_FAILED raised by
        // the share itself.
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            shareCallback.onSuccess();
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            shareCallback.onCancel();
        } else {
            shareCallback.onError();
        }
    }

    /**
     * Called when the sharing screen goes: it forgets the callback and lets go of WeChat.
     */
    public static void release(Activity activity) {
        // After this, a late answer from WeChat reaches no one. The next share creates and
        // registers a new api.
        callback = null;
        if (api != null) {
            api.detach();
            api = null;
        }
    }
}
