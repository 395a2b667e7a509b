/*
 * A redemption history reply: under data, content holds one entry per redeemed code, with its
 * amount as a double, its coin type and its creation time.
 */
package com.dalmetix.wallet.bean;

import java.util.List;

public class RedeemHistoryBean extends BaseEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<DataListBean> content;

        /**
         * Returns the held list itself, not a copy, so any change a caller makes to it shows in
         * this bean.
         */
        public List<DataListBean> getContent() {
            return content;
        }

        public static class DataListBean {
            private String code;
            private double amount;
            private String coinType;
            /**
             * Seconds since the epoch, as TimeUtils formats them.
             */
            private long createTime;

            public String getCode() {
                return code;
            }

            public double getAmount() {
                return amount;
            }

            public String getCoinType() {
                return coinType;
            }

            public long getCreateTime() {
                return createTime;
            }
        }
    }
}
