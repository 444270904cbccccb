/*
 * Carries the inputs and the result of the purchase-initialise step. doCardConsume sets every
 * field except outData, hands the object to debitForPurchaseInit and, on SUCCESS, reads outData to
 * get the card's transaction serial and random.
 */
package com.lannovio.etc.sdk.api.parking.local;

public class DebitForPurchaseInitParams {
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
     * 卡片余额
     */
    private int cardBalance;

    /**
     * 消费金额
     */
    private int money;

    /**
     * 终端机编号
     */
    private String terminalNo;

    /**
     * 消费类型
     */
    private String appType;

    /**
     * 密钥索引号
     */
    private String keyIndex;

    /**
     * 返回消费初始化信息
     */
    private String outData;

    public int getConsumeMethod() {
        return consumeMethod;
    }

    public void setConsumeMethod(int consumeMethod) {
        this.consumeMethod = consumeMethod;
    }

    /**
     * Receives the consumeChannel value that LocalTradeApi compares with
     * GvDevOptConstant.CHANNEL_TYPE_OBU and CHANNEL_TYPE_DSRC; channelID then gives the card
     * channel used within that type.
     */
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

    /**
     * Set from CardInfo as a raw int; doCardConsume has already compared its getUnsignedInt form
     * with money and stopped if the balance was lower.
     */
    public int getCardBalance() {
        return cardBalance;
    }

    public void setCardBalance(int cardBalance) {
        this.cardBalance = cardBalance;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    /**
     * doCardConsume always sets "02" here and "01" as keyIndex.
     */
    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(String keyIndex) {
        this.keyIndex = keyIndex;
    }

    /**
     * After a successful init this must hold at least 30 characters, because doCardConsume reads
     * characters 8 to 12 and 22 to 30.
     */
    public String getOutData() {
        return outData;
    }

    public void setOutData(String outData) {
        this.outData = outData;
    }
}
