/*
 * Immutable outcome of a parking-API call: an int code, its message and optional data. The
 * two-argument constructor leaves data null.
 */
package com.lannovio.etc.sdk.api.parking;

/**
 * 停车收费接口的返回结果：code为0表示成功，data为成功时的数据。
 */
public class Result<T> {
    private int code;
    private String msg;
    private T data;

    public Result(int code, String msg) {
        this(code, msg, null);
    }

    public Result(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
