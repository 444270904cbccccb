/*
 * A plain mutable holder for the ten string values of a consume operation, read and written only
 * through its getters and setters. Its fields match GetConsumeMacReq by meaning but use camelCase,
 * and it lacks that class's sub-merchant number.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi.model;

/**
 * No constructor is declared, so Java supplies the no-argument one, and every field starts as null
 * until its setter runs.
 */
public class ConsumeParams {
    private String serialNumber;
    private String random;
    private String tradeSerial;
    /**
     * Kept as text, like every field here: nothing parses, trims or range-checks the amount, so
     * any string, including null, passes through unchanged.
     */
    private String money;
    private String tradeTime;
    private String tradeCard;
    private String issueId;
    private String phyId;
    private String psamId;
    /**
     * The setter stores whatever it is given, and no check ties it to the other fields.
     */
    private String checkMac2;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getTradeSerial() {
        return tradeSerial;
    }

    public void setTradeSerial(String tradeSerial) {
        this.tradeSerial = tradeSerial;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }

    public String getTradeCard() {
        return tradeCard;
    }

    public void setTradeCard(String tradeCard) {
        this.tradeCard = tradeCard;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public String getPhyId() {
        return phyId;
    }

    public void setPhyId(String phyId) {
        this.phyId = phyId;
    }

    public String getPsamId() {
        return psamId;
    }

    public void setPsamId(String psamId) {
        this.psamId = psamId;
    }

    public String getCheckMac2() {
        return checkMac2;
    }

    public void setCheckMac2(String checkMac2) {
        this.checkMac2 = checkMac2;
    }
}
