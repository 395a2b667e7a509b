package com.dalmetix.wallet.bean;

/**
 * An item in the settings page. It has an icon and a name.
 */
public class SettingItem {

    /**
     * 设置项的Icon
     */
    public int itemIcon;

    /**
     * 设置项的名称
     */
    public String itemName;
}
