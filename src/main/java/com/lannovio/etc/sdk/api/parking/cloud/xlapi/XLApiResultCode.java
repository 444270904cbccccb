/*
 * Cloud-call outcomes: post sets SUCCESS, ERROR_RSP_FAILED and ERROR_RSP_EXCEPTION itself, and
 * forwards any other code from httpPost.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi;

/**
 * 云端接口调用结果码。
 */
public enum XLApiResultCode {
    SUCCESS,
    /** 服务端返回了非成功的业务码 */
    ERROR_RSP_FAILED,
    ERROR_RSP_NULL,
    ERROR_RSP_EXCEPTION_TIMEOUT,
    ERROR_RSP_EXCEPTION_UNKNOWN_HOST,
    ERROR_RSP_EXCEPTION_IO,
    ERROR_RSP_EXCEPTION
}
