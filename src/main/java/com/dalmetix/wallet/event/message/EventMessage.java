/*
 * Event payload with public mutable fields: a match code, generic data and an optional throwable.
 */
package com.dalmetix.wallet.event.message;

public class EventMessage<T> {
    public int code;    //结果码;
    public T data;    //传递的数据;
    public Throwable error; //异常信息;

    public EventMessage(int code, T data, Throwable error) {
        this.code = code;
        this.data = data;
        this.error = error;
    }
}
