/*
 * Price reply whose data field is a raw string. The nested DataBean declares per-coin prices, but
 * no field here holds one. Callers that want those prices must parse the string themselves. Eleven
 * coins are typed as strings and three as doubles, so a missing value reads as null for the first
 * group and 0 for the second.
 */
package com.dalmetix.wallet.bean;

public class PriceListBean extends BaseEntity {

    /**
     * Typed as String, so a JSON object under this key would fail Gson parsing. A string that
     * holds JSON text parses fine.
     */
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public static class DataBean {

        /**
         * String prices are kept exactly as given, with no numeric conversion. Missing ones are
         * null.
         */
        private String BTC;
        private String ETH;
        private String LTC;
        private String ETC;
        /**
         * BCC and BCH are separate fields, each filled from its own key.
         */
        private String BCC;
        private String BCH;
        private String XRP;
        private String DASH;
        private String XEM;
        private String MIOTA;
        private String XMR;
        /**
         * These three are doubles, unlike the strings above. Missing values read as 0, and
         * arithmetic on them needs no parsing.
         */
        private double ACT;
        private double SMC;
        private double LET;

        public String getBTC() {
            return BTC;
        }

        public void setBTC(String BTC) {
            this.BTC = BTC;
        }

        public String getETH() {
            return ETH;
        }

        public void setETH(String ETH) {
            this.ETH = ETH;
        }

        public String getLTC() {
            return LTC;
        }

        public void setLTC(String LTC) {
            this.LTC = LTC;
        }

        public String getETC() {
            return ETC;
        }

        public void setETC(String ETC) {
            this.ETC = ETC;
        }

        public String getBCC() {
            return BCC;
        }

        public void setBCC(String BCC) {
            this.BCC = BCC;
        }

        public String getBCH() {
            return BCH;
        }

        public void setBCH(String BCH) {
            this.BCH = BCH;
        }

        public String getXRP() {
            return XRP;
        }

        public void setXRP(String XRP) {
            this.XRP = XRP;
        }

        public String getDASH() {
            return DASH;
        }

        public void setDASH(String DASH) {
            this.DASH = DASH;
        }

        public String getXEM() {
            return XEM;
        }

        public void setXEM(String XEM) {
            this.XEM = XEM;
        }

        public String getMIOTA() {
            return MIOTA;
        }

        public void setMIOTA(String MIOTA) {
            this.MIOTA = MIOTA;
        }

        public String getXMR() {
            return XMR;
        }

        public void setXMR(String XMR) {
            this.XMR = XMR;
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
