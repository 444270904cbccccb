/*
 * Groups the values reported by a consume-prepare step: the remaining card value as a hex string,
 * the offline transaction serial, the key algorithm identifier and key version, the card random
 * and two calculation data items. All seven fields are plain strings that the accessors set and
 * return with no parsing or checks, so their format is whatever the producer writes.
 */
package com.lannovio.etc.sdk.api.parking.local;

public class CardConsumePrepareRsp {
    /**
     * 卡存余值
     */
    private String storeMoneyHexStr;

    /**
     * ICC脱机交易序号
     */
    private String iccPaySerial;

    /**
     * 密钥算法标识
     */
    private String algorithmId;

    /**
     * 密钥版本号
     */
    private String keyVersion;

    /**
     * IC卡随机数
     */
    private String iccRand;

    /**
     * 计算数据1
     */
    private String calcData1;

    /**
     * 计算数据2
     */
    private String calcData2;

    /**
     * The balance stays hex text here, while DebitForPurchaseInitParams and CardInfo carry the
     * balance as an int.
     */
    public String getStoreMoneyHexStr() {
        return storeMoneyHexStr;
    }

    public void setStoreMoneyHexStr(String storeMoneyHexStr) {
        this.storeMoneyHexStr = storeMoneyHexStr;
    }

    public String getIccPaySerial() {
        return iccPaySerial;
    }

    public void setIccPaySerial(String iccPaySerial) {
        this.iccPaySerial = iccPaySerial;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }

    public String getAlgorithmId() {
        return algorithmId;
    }

    public void setAlgorithmId(String algorithmId) {
        this.algorithmId = algorithmId;
    }

    public String getIccRand() {
        return iccRand;
    }

    public void setIccRand(String iccRand) {
        this.iccRand = iccRand;
    }

    public String getCalcData1() {
        return calcData1;
    }

    public void setCalcData1(String calcData1) {
        this.calcData1 = calcData1;
    }

    public String getCalcData2() {
        return calcData2;
    }

    public void setCalcData2(String calcData2) {
        this.calcData2 = calcData2;
    }
}
