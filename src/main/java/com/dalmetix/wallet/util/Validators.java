/*
 * Format checks for address strings and 11-digit phone numbers.
 */
package com.dalmetix.wallet.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validators {

    /**
     * 地址是否有效：以ACT开头，长度为35、36、67或68，且只含字母和数字
     */
    public static boolean isValidAddress(String address) {
        return !TextUtils.isEmpty(address)
                && address.startsWith("ACT")
                && (address.length() == 67
                || address.length() == 68
                || address.length() == 35
                || address.length() == 36)
                && Pattern.compile("^[a-zA-Z0-9]+$").matcher(address).matches();
    }

    public static boolean isValidPhone(String phone) {
        // matches() needs the whole string to fit: a listed prefix plus 8 digits, 11 in all.
        // 15[^4,\D] allows 150–159 except 154, so "13812345678" passes and "15412345678" fails.
        Pattern pattern = Pattern.compile("^((13[0-9])|(14[57])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}");
        if (phone == null || phone.equals("")) {
            return false;
        } else {
            Matcher matcher = pattern.matcher(phone);
            return matcher.matches();
        }
    }

}
