/*
 * An SMS-request reply: under data is a single isSend flag, read through isIsSend.
 */
package com.dalmetix.wallet.bean.user;

import com.dalmetix.wallet.bean.BaseEntity;

public class SendSmsBean extends BaseEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private boolean isSend;

        public boolean isIsSend() {
            return isSend;
        }
    }
}
