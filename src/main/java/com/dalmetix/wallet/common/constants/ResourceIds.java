package com.dalmetix.wallet.common.constants;

public class ResourceIds {

    /**
     * 链名，顺序固定：地址的存储键与区块浏览器都按下标取
     */
    public static final String[] coinNames = {"ACT", "LTC", "BTC", "BCH", "ETC", "ETH"};
}
