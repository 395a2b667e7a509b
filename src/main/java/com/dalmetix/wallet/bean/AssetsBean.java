/*
 * Serializable holder for a list of asset entries. Each entry has a chain, a contract id, two
 * names, a price, an amount, an image string and a selection flag. Because the outer class is
 * serialized with its list, DataBean must also stay Serializable, and so must its field types. The
 * list getter never returns null, so callers can iterate or add to it directly.
 */
package com.dalmetix.wallet.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AssetsBean implements Serializable {

    private List<DataBean> assetslist;

    public List<DataBean> getAssetslist() {
        // The created list is stored, not just returned, so items added through the getter persist
        // in the bean.
        if (null == assetslist) {
            assetslist = new ArrayList<>();
        }

        return assetslist;
    }

    /**
     * Null is accepted here. The next getter call replaces it with a new empty list.
     */
    public void setAssetslist(List<DataBean> assetslist) {
        this.assetslist = assetslist;
    }

    public static class DataBean implements Serializable {
        private String blockChain;
        private String contractId;
        private String name;
        private String projectName;
        /**
         * Price and amount are stored separately, and no total is derived from them here.
         */
        private double assetsPrice;
        private double assetsNum;
        /**
         * Starts unselected, and only the setter changes it.
         */
        private boolean checkedStatus = false; //选中状态
        private String image;

        public String getBlockChain() {
            return blockChain;
        }

        public void setBlockChain(String blockChain) {
            this.blockChain = blockChain;
        }

        public String getContractId() {
            return contractId;
        }

        public void setContractId(String contractId) {
            this.contractId = contractId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isCheckedStatus() {
            return checkedStatus;
        }

        public void setCheckedStatus(boolean checkedStatus) {
            this.checkedStatus = checkedStatus;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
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

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }
}
