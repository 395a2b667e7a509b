/*
 * Holds a count of wrong password entries in one mutable static that the whole process shares.
 */
package com.dalmetix.wallet.common.constants;

public class UrlConstants {

    /**
     * 密码输错的次数
     */
    public static int pwdErrorCount = 0;
}
