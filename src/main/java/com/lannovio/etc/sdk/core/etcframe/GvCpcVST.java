/*
 * Parses a CPC VST response frame into fields that the getters read back. parseData walks the
 * bytes with one running offset. It reads four MAC ID bytes, fixed header bytes checked against
 * expected values, the channel and an option indicator. It then reads up to four length-prefixed
 * preread files chosen by indicator bits 0x80, 0x40, 0x20 and 0x10, and finally one equipment byte
 * and two status bytes. Each step checks the remaining length first and returns an error code at
 * the first problem, leaving any fields already set in place.
 */
package com.lannovio.etc.sdk.core.etcframe;

import com.lannovio.etc.sdk.core.GvSdkResult;

import java.util.ArrayList;
import java.util.List;

public class GvCpcVST implements GvICpcVstResponse {

    /** 最少长度 */
    private static final int MIN_FRAME_LEN = 12;

    /** OBU's mac id. */
    private List<Byte> obuMacId = new ArrayList<>(4);
    /** 定义为0xc0 */
    private byte macCtlField = (byte)0xc0;
    /** 定义为0x03 */
    private byte llcCtlField = (byte)0x03;
    /** 定义为0x91 */
    private byte secHeader = (byte)0x91;
    /** 定义为0xd0，表示VST子帧类型 */
    private byte vstFlag = (byte)0xd0;
    /** 通道 */
    private byte channel = (byte)0x00;
    /** 定义为0x01，表示必备应用清单子帧 */
    private byte applicationList = (byte)0x01;
    /** 定义为0xc2 */
    private byte didOptional = (byte)0xc2;
    /** 定义为0x01 */
    private byte did = (byte)0x01;

    /** Option Indicator */
    private byte optionIndicator = (byte)0x00;

    /** 预取 ef01 in 3f00 */
    private List<Byte> ef01In3F00 = new ArrayList<>();

    /** 预取 ef03 in df01 */
    private List<Byte> ef03InDF01 = new ArrayList<>();

    /** 预取 ef01 in df01 */
    private List<Byte> ef01InDF01 = new ArrayList<>();

    /** 预取 ef02 in df01 */
    private List<Byte> ef02InDF01 = new ArrayList<>();

    /** Equipment Info */
    private byte equipmentInfo;

    /** Equipment status (2 bytes) */
    private byte[] equipmentStatus = new byte[2];

    public GvCpcVST () {
    }

    /**
     * The getters return the stored lists themselves, which the next parseData clears and refills,
     * so copy them to keep earlier results.
     */
    @Override
    public List<Byte> getCpcEf01In3F00() {
        return ef01In3F00;
    }

    @Override
    public List<Byte> getCpcEf03InDF01() {
        return ef03InDF01;
    }

    @Override
    public List<Byte> getCpcEf01InDF01() {
        return ef01InDF01;
    }

    @Override
    public List<Byte> getCpcEf02InDF01() {
        return ef02InDF01;
    }

    @Override
    public List<Byte> getObuId() {
        return obuMacId;
    }

    @Override
    public byte getEquipmentInfo() {
        return equipmentInfo;
    }

    @Override
    public byte[] getEquipmentStatus() {
        return equipmentStatus;
    }

    /**
     * On an error return, the MAC ID and some preread files may already be set while equipmentInfo
     * and equipmentStatus still hold the previous parse's values. Read the getters only after
     * SUCCESS.
     */
    @Override
    public GvSdkResult parseData(List<Byte> inData) {
        if (inData == null) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // Twelve bytes cover the MAC ID and the eight fixed bytes up to the DID, so the reads
        // before the option indicator need no further length checks.
        if (inData.size() < MIN_FRAME_LEN) {
            return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
        }

        int offset = 0;
        int loop;
        byte tmpByte;

        // The lists are cleared, so a second parse does not append to the first one's bytes.
        obuMacId.clear();
        ef01In3F00.clear();
        ef03InDF01.clear();
        ef01InDF01.clear();
        ef02InDF01.clear();

        // mac id      共 4 个字节
        for (loop = 0; loop < 4; loop++) {
            obuMacId.add(inData.get(loop));
        }
        offset += 4;

        tmpByte = inData.get(offset++);
        if (tmpByte != macCtlField) {
            return GvSdkResult.FRAME_VST_RSP_MAC_CTRL_FIELD_ERROR;
        }
        tmpByte = inData.get(offset++);
        if (tmpByte != llcCtlField) {
            return GvSdkResult.FRAME_VST_RSP_LLC_CTRL_FIELD_ERROR;
        }
        tmpByte = inData.get(offset++);
        if (tmpByte != secHeader) {
            return GvSdkResult.FRAME_VST_RSP_SEC_HEADER_ERROR;
        }

        tmpByte = inData.get(offset++);
        if (tmpByte != vstFlag) {
            return GvSdkResult.FRAME_VST_RSP_FLAG_ERROR;
        }

        channel = inData.get(offset++);

        tmpByte = inData.get(offset++);
        if (tmpByte != applicationList) {
            return GvSdkResult.FRAME_VST_RSP_APPLICATION_LIST_ERROR;
        }
        // ---0x C2
        tmpByte = inData.get(offset++);
        // A mismatch here reports the same code as the application-list byte, so callers cannot
        // tell these two apart by the result.
        if (tmpByte != didOptional) {
            return GvSdkResult.FRAME_VST_RSP_APPLICATION_LIST_ERROR;
        }
        // ---DID 应用类型标识
        tmpByte = inData.get(offset++);
        if (tmpByte != did) {
            return GvSdkResult.FRAME_VST_RSP_DID_ERROR;
        }

        // The option indicator is the thirteenth byte, so a frame of exactly twelve bytes stops
        // here.
        if (!hasBytes(inData, offset, 1)) {
            return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
        }

        // ---option indicator
        optionIndicator = inData.get(offset++);

        // 预取的长度字段
        byte prereadLen = 0;
        int len;

        // Bits are tested in a fixed order, and each present file consumes a length byte plus that
        // many data bytes, so the files must appear in the frame in this order.
        if ((optionIndicator & 0x80) == 0x80) {
            if (!hasBytes(inData, offset, 1)) {
                return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
            }
            prereadLen = inData.get(offset++);
            // Masking reads the length as unsigned: byte 0x96 gives 150 rather than -106, and 0
            // gives an empty list.
            len = prereadLen & 0xff;
            if (!hasBytes(inData, offset, len)) {
                return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
            }
            for (loop = 0; loop < len; loop++) {
                ef01In3F00.add(inData.get(offset + loop));
            }
            offset += len;
        }

        if ((optionIndicator & 0x40) == 0x40) {
            if (!hasBytes(inData, offset, 1)) {
                return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
            }
            prereadLen = inData.get(offset++);
            len = prereadLen & 0xff;
            if (!hasBytes(inData, offset, len)) {
                return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
            }
            for (loop = 0; loop < len; loop++) {
                ef03InDF01.add(inData.get(offset + loop));
            }
            offset += len;
        }

        if ((optionIndicator & 0x20) == 0x20) {
            if (!hasBytes(inData, offset, 1)) {
                return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
            }
            prereadLen = inData.get(offset++);
            len = prereadLen & 0xff;
            if (!hasBytes(inData, offset, len)) {
                return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
            }
            for (loop = 0; loop < len; loop++) {
                ef01InDF01.add(inData.get(offset + loop));
            }
            offset += len;
        }

        if ((optionIndicator & 0x10) == 0x10) {
            if (!hasBytes(inData, offset, 1)) {
                return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
            }
            prereadLen = inData.get(offset++);
            len = prereadLen & 0xff;
            if (!hasBytes(inData, offset, len)) {
                return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
            }
            for (loop = 0; loop < len; loop++) {
                ef02InDF01.add(inData.get(offset + loop));
            }
            offset += len;
        }

        // For example, indicator 0x80 with length 0x1E puts the indicator at 12, the length at 13
        // and the data at 14 to 43. These three trailing bytes then sit at 44 to 46, so the frame
        // needs at least 47 bytes.
        if (!hasBytes(inData, offset, 3)) {
            return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
        }

        equipmentInfo = inData.get(offset++);
        equipmentStatus[0] = inData.get(offset++);
        equipmentStatus[1] = inData.get(offset++);

        return GvSdkResult.SUCCESS;
    }

    /**
     * Comparing size minus offset with count avoids overflowing offset plus count, and a negative
     * argument always fails.
     */
    private static boolean hasBytes(List<Byte> data, int offset, int count) {
        return offset >= 0 && count >= 0 && data.size() - offset >= count;
    }
}
