/*
 * A result object that holds a consume MAC and a consume serial. It also holds phy_id, psam_id and
 * serial_number, spelled exactly as in GetConsumeMacReq and GetTerminalInfoRsp.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi.model;

public class GetConsumeMacRsp {
    /**
     * A string field with a plain setter, so nothing checks its length or format and null stays
     * null.
     */
    private String consume_mac;
    private String consume_serial;
    private String phy_id;
    private String psam_id;
    private String serial_number;

    public String getConsume_mac() {
        return consume_mac;
    }

    public void setConsume_mac(String consume_mac) {
        this.consume_mac = consume_mac;
    }

    public String getConsume_serial() {
        return consume_serial;
    }

    public void setConsume_serial(String consume_serial) {
        this.consume_serial = consume_serial;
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

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }
}
