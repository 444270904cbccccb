package com.lannovio.etc.sdk.api.parking.cloud.xlapi.model;

/**
 * Reply to VerifyConsumeMacReq. Only its result code matters to the caller, so it carries the
 * trade serial alone.
 */
public class VerifyConsumeMacRsp {
    private String serial_number;

    public String getSerial_number() {
        return serial_number;
    }
}
