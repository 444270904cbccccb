/*
 * Carries the inputs and the result of the MAC1 step of a card purchase. doCardConsume in
 * LocalTradeApi sets every input field from the purchase-init response, the amount and the current
 * time. It then passes the object to cardConsumeCalcMac1 and, after a SUCCESS return, reads
 * outData back; the class only stores values and checks none of them.
 */
package com.lannovio.etc.sdk.api.parking.local;

import com.lannovio.etc.sdk.core.entity.CardInfo;

public class CardConsumeCalcMac1Params {

    /**
     * 消费方式
     */
    private int consumeMethod;

    /**
     * 交易使用的PSAM卡槽位
     */
    private int psamSlotForPurchase;

    /**
     * ICC的两字节交易序号 iccPaySerial
     */
    private String iccPaySerial;

    /**
     * IC卡随机数
     */
    private String iccRand;

    /**
     * 支付金额
     */
    private String payMoney;

    /**
     * 交易日期和时间
     */
    private String timeStampNow;

    /**
     * 卡片信息
     */
    private CardInfo cardInfo;

    /**
     * Psam计算结果
     */
    private String outData;


    public int getConsumeMethod() {
        return consumeMethod;
    }

    public void setConsumeMethod(int consumeMethod) {
        this.consumeMethod = consumeMethod;
    }

    public int getPsamSlotForPurchase() {
        return psamSlotForPurchase;
    }

    public void setPsamSlotForPurchase(int psamSlotForPurchase) {
        this.psamSlotForPurchase = psamSlotForPurchase;
    }

    /**
     * doCardConsume sets this to characters 22 to 30 of the purchase-init outData, and sets
     * iccPaySerial to characters 8 to 12 of it.
     */
    public String getIccRand() {
        return iccRand;
    }

    public void setIccRand(String iccRand) {
        this.iccRand = iccRand;
    }

    public String getIccPaySerial() {
        return iccPaySerial;
    }

    public void setIccPaySerial(String iccPaySerial) {
        this.iccPaySerial = iccPaySerial;
    }

    /**
     * Unlike the int amount used by the other steps, this is a hex string built by bigIntToBytes
     * and bytesToHexString with 4 as the length argument.
     */
    public String getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(String payMoney) {
        this.payMoney = payMoney;
    }

    public String getTimeStampNow() {
        return timeStampNow;
    }

    public void setTimeStampNow(String timeStampNow) {
        this.timeStampNow = timeStampNow;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    /**
     * doCardConsume reads the first 8 characters as the PSAM transaction serial and the next 8 as
     * MAC1, so a value shorter than 16 characters makes those substring calls throw.
     */
    public String getOutData() {
        return outData;
    }

    public void setOutData(String outData) {
        this.outData = outData;
    }
}
