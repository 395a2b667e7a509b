/*
 * A token-config reply: under data sit a version string and two lists, defaultCoins and tokens.
 * TokensBean extends DefaultCoinsBean, so each token carries the same symbol, full name, chain,
 * contract id and image fields, plus its decimal and gas values.
 */
package com.dalmetix.wallet.bean;

import java.util.List;

/**
 * The token config: the coins a new wallet shows, and every token the app supports.
 */
public class TokenConfigBean extends BaseEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String version;
        private List<DefaultCoinsBean> defaultCoins;
        private List<TokensBean> tokens;

        public String getVersion() {
            return version;
        }

        public List<DefaultCoinsBean> getDefaultCoins() {
            return defaultCoins;
        }

        public List<TokensBean> getTokens() {
            return tokens;
        }

        public static class DefaultCoinsBean {
            private String symbol;
            private String fullName;
            private String blockChain;
            private String contractId;
            private String image;

            public String getSymbol() {
                return symbol;
            }

            public String getFullName() {
                return fullName;
            }

            public String getBlockChain() {
                return blockChain;
            }

            public String getContractId() {
                return contractId;
            }

            public String getImage() {
                return image;
            }
        }

        /**
         * It inherits every field and getter of DefaultCoinsBean, so a TokensBean can be passed
         * wherever a DefaultCoinsBean is expected.
         */
        public static class TokensBean extends DefaultCoinsBean {
            private int decimal;
            /**
             * gasLimit is an int while gasPrice is a double, so the limit is a whole count and the
             * price may carry a fraction of a gwei.
             */
            private int gasLimit;
            /**
             * In gwei.
             */
            private double gasPrice;

            public int getDecimal() {
                return decimal;
            }

            public int getGasLimit() {
                return gasLimit;
            }

            public double getGasPrice() {
                return gasPrice;
            }
        }
    }
}
