/*
 * Fixed parking-API outcomes numbered 0 to 3, each pairing an int code with a message that fit
 * Result's code and msg fields.
 */
package com.lannovio.etc.sdk.api.parking;

/**
 * 停车收费接口的结果码。
 */
public enum ResultCode {
    SUCCESS(0, "成功"),
    API_PARAMS_ERROR(1, "接口参数错误"),
    DEVICE_SDK_RSP_ERROR(2, "设备SDK返回错误"),
    THIRD_PARTY_SERVICE_RSP_ERROR(3, "第三方服务返回错误");

    private final int code;
    private final String msg;

    ResultCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
