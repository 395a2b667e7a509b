/*
 * Reply with untyped data: Gson yields maps, lists, strings, doubles or booleans.
 */
package com.dalmetix.wallet.bean;

public class ObjectDataBean extends BaseEntity{
    Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
