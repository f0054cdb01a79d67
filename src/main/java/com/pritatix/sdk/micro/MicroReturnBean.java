/*
 * The getters only read the fields. A field that is never set stays 0, null or false.
 */
package com.pritatix.sdk.micro;

/**
 * The community server's answer: {"code":2000,"msg":"...","data":{"enterUrl":"...","isShow":true}}.
 */
public class MicroReturnBean {
    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String enterUrl;
        private boolean isShow;

        public String getEnterUrl() {
            return enterUrl;
        }

        /**
         * The getter is "is" plus the field name isShow.
         */
        public boolean isIsShow() {
            return isShow;
        }
    }
}
