/*
 * Carries the results of one payment transaction as plain fields with getters and setters:
 * identifiers, amounts, type, time, and the serial numbers and codes returned. Amounts are ints in
 * fen per the field comments, and every field starts as null or 0 until set. The class does no
 * validation or conversion, so the string fields keep whatever format the caller supplies.
 */
package com.lannovio.etc.sdk.core.entity;

public class TransInfo {

    /**OBU 编号
     */
    private String obuId;

    /**终端机编号
     */
    private String terminalNo;

    /**消费金额 单位：分
     */
    private int payMoney;

    /**卡片余额 单位：分
     */
    private int cardBalance;

    /**交易类型
     */
    private byte transType;

    /**交易时间
     */
    private String transTime;

    /**ICC 交易序列号
     */
    private String iccPaySerial;

    /**PSAM 交易序列号
     */
    private String psamTransSerial;

    /**TAC 码
     */
    private String tac;

    /**MAC2
     */
    private String mac2;

    public String getObuId() {
        return obuId;
    }

    public void setObuId(String obuId) {
        this.obuId = obuId;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public int getPayMoney() {
        return payMoney;
    }

    /**
     * Stored as given; a negative or oversized amount is not rejected, and nothing ties it to
     * cardBalance.
     */
    public void setPayMoney(int payMoney) {
        this.payMoney = payMoney;
    }

    public int getCardBalance() {
        return cardBalance;
    }

    public void setCardBalance(int cardBalance) {
        this.cardBalance = cardBalance;
    }

    public byte getTransType() {
        return transType;
    }

    /**
     * Java bytes are signed, so a type code above 0x7F reads back as a negative number; mask with
     * 0xFF to get 0 to 255.
     */
    public void setTransType(byte transType) {
        this.transType = transType;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public String getIccPaySerial() {
        return iccPaySerial;
    }

    public void setIccPaySerial(String iccPaySerial) {
        this.iccPaySerial = iccPaySerial;
    }

    public String getPsamTransSerial() {
        return psamTransSerial;
    }

    public void setPsamTransSerial(String psamTransSerial) {
        this.psamTransSerial = psamTransSerial;
    }

    public String getTac() {
        return tac;
    }

    public void setTac(String tac) {
        this.tac = tac;
    }

    public String getMac2() {
        return mac2;
    }

    public void setMac2(String mac2) {
        this.mac2 = mac2;
    }
}
