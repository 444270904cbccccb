/*
 * A request body of eleven string fields that carries ConsumeParams' ten values under snake_case
 * names, plus a sub-merchant number. It has no logic: each field has one getter and one setter
 * that read or replace it as given.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi.model;

/**
 * Each accessor name repeats its field's underscore spelling exactly, as in getSub_merchant_no.
 * Renaming a field or accessor changes the property name that reflection-based tools, such as JSON
 * mappers, see for this object.
 */
public class GetConsumeMacReq {
    /**
     * Of the eleven fields, this is the only one with no counterpart in ConsumeParams, so a caller
     * copying from that class must set it separately.
     */
    private String sub_merchant_no;
    private String serial_number;
    private String random;
    private String trade_serial;
    private String money;
    private String trade_time;
    private String trade_card;
    private String issue_id;
    private String phy_id;
    private String psam_id;
    /**
     * Nothing requires it to be set before the object is used, and an unset field simply stays
     * null.
     */
    private String check_mac2;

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

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getTrade_serial() {
        return trade_serial;
    }

    public void setTrade_serial(String trade_serial) {
        this.trade_serial = trade_serial;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getTrade_time() {
        return trade_time;
    }

    public void setTrade_time(String trade_time) {
        this.trade_time = trade_time;
    }

    public String getTrade_card() {
        return trade_card;
    }

    public void setTrade_card(String trade_card) {
        this.trade_card = trade_card;
    }

    public String getIssue_id() {
        return issue_id;
    }

    public void setIssue_id(String issue_id) {
        this.issue_id = issue_id;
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

    public String getCheck_mac2() {
        return check_mac2;
    }

    public void setCheck_mac2(String check_mac2) {
        this.check_mac2 = check_mac2;
    }
}
