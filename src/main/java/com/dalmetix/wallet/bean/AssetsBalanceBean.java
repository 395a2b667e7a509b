package com.dalmetix.wallet.bean;

public class AssetsBalanceBean extends BaseEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Sent as a string; whole coins, or the chain's smallest unit (see the callers).
         */
        private String balance;
        private boolean balance_updated;

        /**
         * Kept as text, so callers convert it; a String avoids double rounding of long balances.
         */
        public String getBalance() {
            return balance;
        }

        public boolean isBalance_updated() {
            return balance_updated;
        }
    }
}
