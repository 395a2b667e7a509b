/*
 * Account creation reply. data holds a raw string, while dataEntity holds an object with a wallet
 * key, account, public key and address, each of which defaults to an empty string.
 */
package com.dalmetix.wallet.bean;

public class CreateAccountBean extends BaseEntity {
    private String data;

    /**
     * Under Gson's default naming this field is read from a "dataEntity" key, not from "data".
     * Nothing in this class fills it from the string.
     */
    private DataBean dataEntity;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public DataBean getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DataBean dataEntity) {
        this.dataEntity = dataEntity;
    }

    public static class DataBean {
        /**
         * The empty-string defaults mean these getters return "" rather than null when a value was
         * never set or was missing from the reply.
         */
        private String walletKey = "";  //钱包秘钥
        private String walletAccount = ""; //钱包账号
        private String walletPubKey = ""; //钱包公钥
        private String walletAddress = ""; //钱包地址


        public String getWalletKey() {
            return walletKey;
        }

        public void setWalletKey(String walletKey) {
            this.walletKey = walletKey;
        }

        public String getWalletAccount() {
            return walletAccount;
        }

        public void setWalletAccount(String walletAccount) {
            this.walletAccount = walletAccount;
        }

        public String getWalletPubKey() {
            return walletPubKey;
        }

        public void setWalletPubKey(String walletPubKey) {
            this.walletPubKey = walletPubKey;
        }

        public String getWalletAddress() {
            return walletAddress;
        }

        public void setWalletAddress(String walletAddress) {
            this.walletAddress = walletAddress;
        }
    }
}
