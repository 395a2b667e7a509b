/*
 * A sign-in reply: under data sit the token, phone, nick and photo of the user.
 */
package com.dalmetix.wallet.bean.user;

import com.dalmetix.wallet.bean.BaseEntity;

/**
 * The signed-in user; LoginCache keeps it as JSON.
 */
public class LoginBean extends BaseEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String token;
        private String phone;
        private String nick;
        private String photo;

        public String getToken() {
            return token;
        }

        public String getPhone() {
            return phone;
        }

        public String getNick() {
            return nick;
        }

        /**
         * nick is the only field with a setter, so it alone can be changed in a kept copy after
         * sign-in.
         */
        public void setNick(String nick) {
            this.nick = nick;
        }

        public String getPhoto() {
            return photo;
        }
    }
}
