/*
 * One page of red-packet records: under data, totalElements is a long count, and content holds
 * this page's entries. Each ContentBean carries two ids, the sender's nickname and phone, a time,
 * a coin type, two amounts, status and type strings, remaining and total counts, and a remark.
 */
package com.dalmetix.wallet.bean.redpacket;

import com.dalmetix.wallet.bean.BaseEntity;

import java.util.List;

/**
 * One page of red packets, received ("to-me") or sent ("from-me").
 */
public class SendRedListsBean extends BaseEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * It is kept apart from the content list, so it can differ from the number of entries on
         * this page.
         */
        private long totalElements;
        private List<ContentBean> content;

        public long getTotalElements() {
            return totalElements;
        }

        public List<ContentBean> getContent() {
            return content;
        }

        /**
         * ContentBean has getters only, so code can read an entry but can't change it.
         */
        public static class ContentBean {
            private String id;
            private String redPacketId;
            private String fromNickname;
            private String phone;
            /**
             * Seconds since the epoch, as TimeUtils formats them.
             */
            private long createTime;
            private String coinType;
            /**
             * amount and realAmount are both doubles held side by side, and nothing here relates
             * one to the other.
             */
            private double amount;
            private double realAmount;
            /**
             * status and redPacketType are plain strings, not enums, so whatever value the reply
             * sends is kept as it is.
             */
            private String status;
            private String redPacketType;
            /**
             * Nothing here checks that remainingCount stays within totalCount.
             */
            private int remainingCount;
            private int totalCount;
            private String remark;

            public String getId() {
                return id;
            }

            public String getRedPacketId() {
                return redPacketId;
            }

            public String getFromNickname() {
                return fromNickname;
            }

            public String getPhone() {
                return phone;
            }

            public long getCreateTime() {
                return createTime;
            }

            public String getCoinType() {
                return coinType;
            }

            public double getAmount() {
                return amount;
            }

            public double getRealAmount() {
                return realAmount;
            }

            public String getStatus() {
                return status;
            }

            public String getRedPacketType() {
                return redPacketType;
            }

            public int getRemainingCount() {
                return remainingCount;
            }

            public int getTotalCount() {
                return totalCount;
            }

            public String getRemark() {
                return remark;
            }
        }
    }
}
