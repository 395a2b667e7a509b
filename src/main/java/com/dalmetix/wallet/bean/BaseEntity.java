/*
 * Holds the status code, message and success flag that the reply beans extend. The setters let the
 * fields be filled in code, and the getters read them back.
 */
package com.dalmetix.wallet.bean;

/**
 * 所有接口返回的外层：status、msg、success；子类加上 data
 */
public class BaseEntity {

    private int status;
    private String msg;
    private boolean success;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
