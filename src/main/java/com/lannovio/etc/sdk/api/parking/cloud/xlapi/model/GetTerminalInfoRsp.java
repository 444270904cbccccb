/*
 * A result holding phy_id, psam_id and serial_number, the three identifiers that GetConsumeMacReq
 * and VerifyConsumeMacReq also carry under the same names.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi.model;

public class GetTerminalInfoRsp {
    private String phy_id;
    private String psam_id;
    private String serial_number;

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

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }
}
