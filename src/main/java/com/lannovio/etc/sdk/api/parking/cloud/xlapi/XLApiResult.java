/*
 * Outcome of one cloud call, typed by XLApiResultCode rather than an int. XLBizApiImpl.post sets
 * data only on SUCCESS and leaves it null on every failure path.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi;

/**
 * 云端接口调用结果：结果码、描述及成功时的数据。
 */
public class XLApiResult<T> {
    private XLApiResultCode code;
    private String msg;
    private T data;

    public XLApiResult(XLApiResultCode code, String msg) {
        this(code, msg, null);
    }

    public XLApiResult(XLApiResultCode code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public XLApiResultCode getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
