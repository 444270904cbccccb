/*
 * A request with a sub-merchant number, a serial number and a verify MAC, along with the phy_id
 * and psam_id that GetConsumeMacRsp also holds. Fields are plain strings with no validation.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi.model;

public class VerifyConsumeMacReq {
    private String sub_merchant_no;
    private String serial_number;
    /**
     * The only field here with no same-named field in the other request classes shown.
     */
    private String verify_mac;
    private String phy_id;
    private String psam_id;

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

    public String getVerify_mac() {
        return verify_mac;
    }

    public void setVerify_mac(String verify_mac) {
        this.verify_mac = verify_mac;
    }

    public String getPhy_id() {
        return phy_id;
    }

    public void setPhy_id(String phy_id) {
        this.phy_id = phy_id;
    }

    public String getPsam_id() {
        return psam_id;
    }

    public void setPsam_id(String psam_id) {
        this.psam_id = psam_id;
    }
}
