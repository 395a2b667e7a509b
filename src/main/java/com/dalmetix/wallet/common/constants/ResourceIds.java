/*
 * Holds fixed arrays that other code reads by index: the coin names and the drawable ids for three
 * settings lists. An array's position is its meaning, so adding or moving an entry changes what
 * every later index points to.
 */
package com.dalmetix.wallet.common.constants;

import com.dalmetix.wallet.R;

public class ResourceIds {

    /**
     * 链名，顺序固定：地址的存储键与区块浏览器都按下标取
     */
    public static final String[] coinNames = {"ACT", "LTC", "BTC", "BCH", "ETC", "ETH"};

    /**
     * 设置列表的图标，与 menu_item_name 一一对应
     */
    public static final int[] menuIcons = {R.drawable.ic_menu_red_packet, R.drawable.ic_menu_redeem,
            R.drawable.ic_menu_wallet_tools, R.drawable.ic_menu_system_setting, R.drawable.ic_menu_join_us,
            R.drawable.ic_menu_share, R.drawable.ic_menu_help, R.drawable.ic_menu_about};

    /**
     * Three icons for the settings list, read by position like the other arrays here.
     */
    public static final int[] settingsMenuIcons = {R.drawable.ic_menu_modify_pwd, R.drawable.ic_menu_language,
            R.drawable.ic_menu_monetary_unit};

    /**
     * Three icons for the security list. Any text list shown with them must keep the same order
     * and length.
     */
    public static final int[] securityMenuIcons = {R.drawable.ic_menu_backup, R.drawable.ic_menu_export_key,
            R.drawable.ic_menu_delete_wallet};
}
