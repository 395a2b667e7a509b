/*
 * Keeps the signed-in user's LoginBean in a static field, backed by a JSON string stored through
 * SpUtils under the key userinfo and loaded on first read.
 */
package com.dalmetix.wallet.ui.activity.user;

import android.text.TextUtils;

import com.dalmetix.wallet.bean.user.LoginBean;
import com.dalmetix.wallet.util.JsonUtil;
import com.dalmetix.wallet.util.SpUtils;

public class LoginCache {
    private static LoginBean existingLogin;

    public static LoginBean getLogin() {
        if (existingLogin != null) {
            return existingLogin;
        }
        // When nothing is stored this stays null, so every later call reads storage again until a
        // login is saved.
        existingLogin = loadLogin();
        return existingLogin;
    }

    public static boolean saveLogin(LoginBean loginBean) {
        existingLogin = loginBean;
        String json = JsonUtil.toJson(loginBean);
        if (TextUtils.isEmpty(json)) {
            return false;
        }

        return SpUtils.put("userinfo", json);
    }

    private static LoginBean loadLogin() {
        String text = (String) SpUtils.get("userinfo", "");
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return JsonUtil.fromJson(text, LoginBean.class);
    }

    //是否未登录
    // true:未登录 false:已登录
    public static boolean isNotLoggedIn() {
        return getLogin() == null;
    }

    public static void clearLogin() {
        existingLogin = null;
        // An empty stored string makes loadLogin return null, so after a restart the user still
        // reads as signed out.
        SpUtils.put("userinfo", "");
    }
}
