/*
 * Reply carrying per-asset balances as doubles in a nested object, on top of the fields inherited
 * from BaseEntity.
 */
package com.dalmetix.wallet.bean;

public class BalanceBean extends BaseEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        /**
         * Gson maps by field name by default, so these uppercase names are the reply's keys. A key
         * missing from the reply leaves its 0 default.
         */
        private double ACT = 0.00000000d;
        private double SMC = 0.00;
        private double LET = 0.00;
        private double USC = 0.00;

        public double getUSC() {
            return USC;
        }

        public void setUSC(double USC) {
            this.USC = USC;
        }

        public double getACT() {
            return ACT;
        }

        public void setACT(double ACT) {
            this.ACT = ACT;
        }

        public double getSMC() {
            return SMC;
        }

        public void setSMC(double SMC) {
            this.SMC = SMC;
        }

        public double getLET() {
            return LET;
        }

        public void setLET(double LET) {
            this.LET = LET;
        }
    }
}
