/*
 * Holds the PSAM settings for a card consume. One slot serves every PSAM step of the consume, and
 * the class also holds the directory and key id for decoding OBU vehicle data and the directory
 * entered on the PSAM before the purchase.
 */
package com.lannovio.etc.sdk.api.parking.local;

public class PsamConfig {

    /**
     * 本地PSAM卡槽位
     */
    private int psamSlot;

    /**
     * PSAM车辆密钥索引号
     */
    private String psamDecodeVehKeyId;

    /**
     * 解密车辆应用目录
     */
    private String psamDecodeVehDir;

    /**
     * 扣费应用目录
     */
    private String psamConsumeDir;

    public int getPsamSlot() {
        return psamSlot;
    }

    public void setPsamSlot(int psamSlot) {
        this.psamSlot = psamSlot;
    }

    /**
     * Read only on the OBU channel, together with the decode directory.
     */
    public String getPsamDecodeVehKeyId() {
        return psamDecodeVehKeyId;
    }

    public void setPsamDecodeVehKeyId(String psamDecodeVehKeyId) {
        this.psamDecodeVehKeyId = psamDecodeVehKeyId;
    }

    public String getPsamDecodeVehDir() {
        return psamDecodeVehDir;
    }

    public void setPsamDecodeVehDir(String psamDecodeVehDir) {
        this.psamDecodeVehDir = psamDecodeVehDir;
    }

    public String getPsamConsumeDir() {
        return psamConsumeDir;
    }

    public void setPsamConsumeDir(String psamConsumeDir) {
        this.psamConsumeDir = psamConsumeDir;
    }
}
