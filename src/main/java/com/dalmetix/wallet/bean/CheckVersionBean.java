/*
 * A version-check reply: under data sit a version name, a download url, an md5 string, a file size
 * as a long, and two texts, desc and enDesc.
 */
package com.dalmetix.wallet.bean;

public class CheckVersionBean extends BaseEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String versionName;
        private String url;
        private String md5;
        private long fileSize;
        private String desc;
        private String enDesc;

        public String getVersionName() {
            return versionName;
        }

        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }

        public long getFileSize() {
            return fileSize;
        }

        public String getDesc() {
            return desc;
        }

        public String getEnDesc() {
            return enDesc;
        }
    }
}
