/*
 * A request holding a sub-merchant number and a serial number, the same two names that open
 * GetConsumeMacReq. Both are plain strings with no checks.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi.model;

public class GetTerminalInfoReq {
    private String sub_merchant_no;
    private String serial_number;

    public String getSub_merchant_no() {
        return sub_merchant_no;
    }

    public void setSub_merchant_no(String sub_merchant_no) {
        this.sub_merchant_no = sub_merchant_no;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }
}
