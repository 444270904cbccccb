/*
 * Carries the inputs and the result of the final debit step. doCardConsume sets it from the MAC1
 * result and sends it through debitForPurchase. On SUCCESS it reads the TAC from outData and
 * passes the MAC2 on to PSAM verification.
 */
package com.lannovio.etc.sdk.api.parking.local;

public class DebitForPurchaseParams {

    /**
     * 消费方式
     */
    private int consumeMethod;

    /**
     * 消费通道类型
     * 0，接触式
     * 1，非接式
     */
    private int channelType;

    /**
     * 通道号
     */
    private int channelID;

    /**
     * 终端交易序号
     */
    private String terminalPaySerial;

    /**
     * mac1 以及交易日期时间
     */
    private String dateMac1;

    /**
     * 消费记录
     */
    private String file0019;

    /**
     * 返回的TAC，Mac2
     * |-- tac --|-- mac2 --|
     *     4bytes     4bytes
     */
    private String outData;

    public int getConsumeMethod() {
        return consumeMethod;
    }

    public void setConsumeMethod(int consumeMethod) {
        this.consumeMethod = consumeMethod;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getChannelID() {
        return channelID;
    }

    public void setChannelID(int channelID) {
        this.channelID = channelID;
    }

    public String getTerminalPaySerial() {
        return terminalPaySerial;
    }

    public void setTerminalPaySerial(String terminalPaySerial) {
        this.terminalPaySerial = terminalPaySerial;
    }

    /**
     * doCardConsume builds this as the 14-character yyyyMMddHHmmss time followed by the
     * 8-character MAC1, 22 characters in all.
     */
    public String getDateMac1() {
        return dateMac1;
    }

    public void setDateMac1(String dateMac1) {
        this.dateMac1 = dateMac1;
    }

    /**
     * May be null or empty unless the consume method is CONSUME_METHOD_COMPLEX, the only case in
     * which cardConsumeStrategy rejects an empty record.
     */
    public String getFile0019() {
        return file0019;
    }

    public void setFile0019(String file0019) {
        this.file0019 = file0019;
    }

    public String getOutData() {
        return outData;
    }

    public void setOutData(String outData) {
        this.outData = outData;
    }
}
