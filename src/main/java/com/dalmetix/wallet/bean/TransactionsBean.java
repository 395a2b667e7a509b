/*
 * A transaction-list reply shaped differently from TradeListBean: under data, txs holds one
 * TxsBean per transaction. Each entry carries a hash, from and to addresses, a nonce kept as a
 * string, a value, a timestamp, and success and pending flags.
 */
package com.dalmetix.wallet.bean;

import java.io.Serializable;
import java.util.List;

/**
 * BTC、BCH、ETH、ETC 与 ERC-20 的交易列表
 */
public class TransactionsBean extends BaseEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private List<TxsBean> txs;

        public List<TxsBean> getTxs() {
            return txs;
        }

        public void setTxs(List<TxsBean> txs) {
            this.txs = txs;
        }

        /**
         * TxsBean implements Serializable, and every field is a String, a number or a boolean, so
         * an entry can be passed on as one serialized value.
         */
        public static class TxsBean implements Serializable {

            private String hash;
            private String from;
            private String to;
            private String nonce;
            /**
             * value is a double; nothing in this bean gives it a sign rule or a unit.
             */
            private double value;
            /**
             * 秒
             */
            private long timestamp;
            private boolean success;
            private boolean pending;

            public String getHash() {
                return hash;
            }

            public void setHash(String hash) {
                this.hash = hash;
            }

            public String getFrom() {
                return from;
            }

            public void setFrom(String from) {
                this.from = from;
            }

            public String getTo() {
                return to;
            }

            public void setTo(String to) {
                this.to = to;
            }

            public String getNonce() {
                return nonce;
            }

            public void setNonce(String nonce) {
                this.nonce = nonce;
            }

            public double getValue() {
                return value;
            }

            public void setValue(double value) {
                this.value = value;
            }

            public long getTimestamp() {
                return timestamp;
            }

            public void setTimestamp(long timestamp) {
                this.timestamp = timestamp;
            }

            /**
             * success has a getter but no setter, while pending has both, so code can mark an
             * entry pending but can't change its success flag.
             */
            public boolean isSuccess() {
                return success;
            }

            public boolean isPending() {
                return pending;
            }

            public void setPending(boolean pending) {
                this.pending = pending;
            }
        }
    }
}
