/*
 * A send reply: the base status fields plus, under data, a single result string.
 */
package com.dalmetix.wallet.bean.trade;

import com.dalmetix.wallet.bean.BaseEntity;

public class TradeResultBean extends BaseEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * The id of the transaction that was sent.
         */
        private String result;

        public String getResult() {
            return result;
        }
    }
}
