/*
 * Holds the outcome of one API call: the server's success flag, its message and the typed data.
 * APIUtils returns data as null whenever the call failed or the answer had none.
 */
package com.drarovik.netschool.model;

/**
 * 接口返回结果: success flag, message and data.
 */
public class JSONCallback<T> {
    private final boolean success;
    private final String msg;
    private final T data;

    public JSONCallback(boolean success, String msg, T data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
