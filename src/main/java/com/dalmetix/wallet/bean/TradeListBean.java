/*
 * A transaction-list reply: under data, dataList holds one DataListBean per transaction, with its
 * tx_id, signed amount, time, block number, fee, a confirmation flag, and the froms and tos
 * address lists. The entries and their address holders implement Serializable, so a whole entry
 * with its lists can be passed on as one serialized value. The outer bean and DataBean do not
 * implement it.
 */
package com.dalmetix.wallet.bean;

import java.io.Serializable;
import java.util.List;

/**
 * ACT 链与 LTC 的交易列表
 */
public class TradeListBean extends BaseEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private List<DataListBean> dataList;

        public List<DataListBean> getDataList() {
            return dataList;
        }

        public void setDataList(List<DataListBean> dataList) {
            this.dataList = dataList;
        }

        /**
         * Serializing needs every field to be serializable too. The two lists hold FromsBean and
         * TosBean, which implement it, and the list object held at run time must be serializable
         * as well.
         */
        public static class DataListBean implements Serializable {

            private String tx_id;
            /**
             * 转出为负数
             */
            private double amount;
            /**
             * 秒
             */
            private long time;
            /**
             * block_no, fee and is_confirmed have getters but no setters, unlike tx_id, amount,
             * time and the address lists.
             */
            private int block_no;
            private double fee;
            private boolean is_confirmed;
            private List<FromsBean> froms;
            private List<TosBean> tos;

            public String getTx_id() {
                return tx_id;
            }

            public void setTx_id(String tx_id) {
                this.tx_id = tx_id;
            }

            public double getAmount() {
                return amount;
            }

            public void setAmount(double amount) {
                this.amount = amount;
            }

            public long getTime() {
                return time;
            }

            public void setTime(long time) {
                this.time = time;
            }

            public int getBlock_no() {
                return block_no;
            }

            public double getFee() {
                return fee;
            }

            public boolean is_confirmed() {
                return is_confirmed;
            }

            public List<FromsBean> getFroms() {
                return froms;
            }

            public void setFroms(List<FromsBean> froms) {
                this.froms = froms;
            }

            public List<TosBean> getTos() {
                return tos;
            }

            public void setTos(List<TosBean> tos) {
                this.tos = tos;
            }

            /**
             * FromsBean and TosBean hold the same single address field but are separate types, so
             * a froms list can't be given where a tos list is expected.
             */
            public static class FromsBean implements Serializable {

                private String address;

                public String getAddress() {
                    return address;
                }

                public void setAddress(String address) {
                    this.address = address;
                }
            }

            public static class TosBean implements Serializable {

                private String address;

                public String getAddress() {
                    return address;
                }

                public void setAddress(String address) {
                    this.address = address;
                }
            }
        }
    }
}
