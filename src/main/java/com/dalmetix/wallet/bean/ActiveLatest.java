/*
 * A reply wrapper for an announcement: the base status fields plus a nested record with an id, a
 * url, a flag for opening in the app, and the zhContent, enContent and defaultContent texts.
 */
package com.dalmetix.wallet.bean;

/**
 * The latest announcement; data is null when there is none.
 */
public class ActiveLatest extends BaseEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String url;
        private boolean openInApp;
        /**
         * The three content strings are separate fields, and nothing here picks one of them for
         * the caller.
         */
        private String zhContent;
        private String enContent;
        private String defaultContent;

        public int getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public boolean isOpenInApp() {
            return openInApp;
        }

        public String getZhContent() {
            return zhContent;
        }

        public String getEnContent() {
            return enContent;
        }

        public String getDefaultContent() {
            return defaultContent;
        }
    }
}
