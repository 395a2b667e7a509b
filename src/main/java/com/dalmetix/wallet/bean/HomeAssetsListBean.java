/*
 * Rows for an asset list, each with an image number, a name, a price, an amount and an account
 * value. Unlike AssetsBean, getAssetsList returns null while unset, so callers must check it
 * before iterating.
 */
package com.dalmetix.wallet.bean;

import java.util.List;

public class HomeAssetsListBean {

    private List<AssetsListBean> assetsList;

    public List<AssetsListBean> getAssetsList() {
        return assetsList;
    }

    public void setAssetsList(List<AssetsListBean> assetsList) {
        this.assetsList = assetsList;
    }

    public static class AssetsListBean {
        /**
         * Stored as an int, unlike the String image field in AssetsBean.
         */
        private int assetsImg;
        private String assetsName;
        private double assetsPrice;
        private double assetsNum;
        /**
         * Kept as its own value. Nothing here derives it from price times amount.
         */
        private double assetsAccount;

        public int getAssetsImg() {
            return assetsImg;
        }

        public void setAssetsImg(int assetsImg) {
            this.assetsImg = assetsImg;
        }

        public String getAssetsName() {
            return assetsName;
        }

        public void setAssetsName(String assetsName) {
            this.assetsName = assetsName;
        }

        public double getAssetsPrice() {
            return assetsPrice;
        }

        public void setAssetsPrice(double assetsPrice) {
            this.assetsPrice = assetsPrice;
        }

        public double getAssetsNum() {
            return assetsNum;
        }

        public void setAssetsNum(double assetsNum) {
            this.assetsNum = assetsNum;
        }

        public double getAssetsAccount() {
            return assetsAccount;
        }

        public void setAssetsAccount(double assetsAccount) {
            this.assetsAccount = assetsAccount;
        }
    }
}
