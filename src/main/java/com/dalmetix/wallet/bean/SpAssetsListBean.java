/*
 * Snapshot of five fixed assets, each with a price, a balance and a money value, plus a total kept
 * as a preformatted string. Each asset getter creates and stores an empty entry on first access.
 * Callers can therefore set values without null checks, and the entry persists.
 */
package com.dalmetix.wallet.bean;

public class SpAssetsListBean {
    private DataBean BTC;
    private DataBean ETH;
    private DataBean ACT;
    private DataBean SMC;
    private DataBean LET;
    /**
     * Defaults to "0.00". It is not computed from the entries, so callers must set it.
     */
    private String totalMoney = "0.00"; //总额

    public String getTotalMoney() {
        return totalMoney;
    }

    public void setTotalMoney(String totalMoney) {
        this.totalMoney = totalMoney;
    }

    public DataBean getBTC() {
        // Reading an asset also stores it. After setting it to null, the next get re-creates an
        // entry of zeros.
        if (BTC == null) {
            BTC = new DataBean();
        }

        return BTC;
    }

    public void setBTC(DataBean BTC) {
        this.BTC = BTC;
    }

    public DataBean getETH() {
        if (null == ETH) {
            ETH = new DataBean();
        }
        return ETH;
    }

    public void setETH(DataBean ETH) {
        this.ETH = ETH;
    }

    public DataBean getACT() {
        if (ACT == null) {
            ACT = new DataBean();
        }
        return ACT;
    }

    public void setACT(DataBean ACT) {
        this.ACT = ACT;
    }

    public DataBean getSMC() {
        if (SMC == null) {
            SMC = new DataBean();
        }
        return SMC;
    }

    public void setSMC(DataBean SMC) {
        this.SMC = SMC;
    }

    public DataBean getLET() {
        if (LET == null) {
            LET = new DataBean();
        }
        return LET;
    }

    public void setLET(DataBean LET) {
        this.LET = LET;
    }

    public static class DataBean {

        private double price = 0;
        private double balance = 0d;
        /**
         * Nothing here multiplies price by balance. For example, price 2 with balance 3 still
         * leaves money at 0 until it is set.
         */
        private double money = 0;

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public double getBalance() {
            return balance;
        }

        public void setBalance(double balance) {
            this.balance = balance;
        }

        public double getMoney() {
            return money;
        }

        public void setMoney(double money) {
            this.money = money;
        }
    }
}
