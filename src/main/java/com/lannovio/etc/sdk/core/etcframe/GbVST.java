package com.lannovio.etc.sdk.core.etcframe;

import com.lannovio.etc.sdk.core.GvObuTypeEnum;
import com.lannovio.etc.sdk.core.GvSdkResult;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: 使用VST,它表示OBU内置的基本信息及OBU当前的运行状态。</p>
 * <p>VST-ICC Response</p>
 */
public class GbVST implements GvIEtcVstResponse {

    /** 最少长度 */
    private static final int MIN_FRAME_LEN = 12;

    /** 预读系统信息文件中 EF 的长度 */
    private static final int PRE_READ_SYS_INFO_LEN = 26;

    /** 预读 DF01 下的 ICC 卡片信息文件长度 */
    private static final int PRE_READ_ICC_INFO_LEN = 43;


    /** OBU的Mac Id号 */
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
    /** 定义为0xc1 */
    private byte didOptional = (byte)0xc1;
    /** 定义为0x01 */
    private byte did = (byte)0x01;

    /**
     * 可选域指示符
     * 0x20 位为 1 时包含预读的 DF01 下 ICC 卡片信息
     * 0x80 位为 1 时包含 OBE 随机数
     */
    private byte optionIndicator = (byte)0x20;
    /**
     * 系统信息文件头
     */
    private byte sysInfoFileFlag = (byte)0x27;
    /** 系统信息，最后一个字节存放 OBU 状态的第二个字节 */
    private byte[] sysInfo = new byte[PRE_READ_SYS_INFO_LEN + 1];
    /** 预读 DF01 下的 ICC 卡片信息文件头 */
    private byte iccInfoFlag =(byte)0x28;
    /**
     * 定义为0x1d, OBE 随机数的标识
     */
    private byte rndOBEFlag = (byte)0x1d;
    /**
     * 预读 DF01 下的 ICC 卡片信息
     */
    private byte[] iccInfo = new byte[PRE_READ_ICC_INFO_LEN];
    /** OBU配置信息 */
    private byte[] obuConfiguration = new byte[4];
    /** 设备类型, 高 4 位 0x10-双芯, 0x40-单芯 */
    private byte   equipment = 0x10;
    /** 两个字节构成 OBU 状态信息 */
    private byte[] obuStatus = new byte[2];


    /** 是否有预读取信息的标识 */
    private boolean prereadCard = false;
    /**
     * 可选域指示符最高位为 1 时携带的 OBE 随机数
     */
    private byte[] rndOBE = new byte[8];


    /**
     * 按顺序解析 VST 响应帧:
     * OBU MAC ID(4 字节)、MAC 控制域、LLC 控制域、安全头、VST 子帧类型、通道、
     * 应用清单、可选域、DID、可选域指示符、系统信息文件头及系统信息、
     * 预读 ICC 卡片信息或 OBE 随机数、OBU 配置(4 字节)、设备类型、OBU 状态(2 字节)。
     *
     * @param inData 响应帧数据
     * @return 解析结果
     */
    @Override
    public GvSdkResult parseData(List<Byte> inData) {
        if (inData == null) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // 12 bytes cover the 4-byte MAC ID plus the eight fixed bytes through DID (4 + 8 = 12), so
        // the header reads below need no further length check.
        if (inData.size() < MIN_FRAME_LEN) {
            return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
        }

        int offset = 0;
        int loop;
        byte tmpByte;

        // mac id      共 4 个字节
        obuMacId.clear();
        // Both are cleared, so repeated parses neither pile up IDs nor keep an earlier ICC file.
        prereadCard = false;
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
        // ---0x C1
        tmpByte = inData.get(offset++);
        if (tmpByte != didOptional) {
            return GvSdkResult.FRAME_VST_RSP_APPLICATION_LIST_ERROR;
        }
        // ---DID 应用类型标识
        tmpByte = inData.get(offset++);
        if (tmpByte != did) {
            return GvSdkResult.FRAME_VST_RSP_DID_ERROR;
        }

        // Two more bytes are needed here: the option indicator and the system info file header.
        if (!hasBytes(inData, offset, 2)) {
            return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
        }

        // ---可选域指示符
        optionIndicator = inData.get(offset++);

        // OBU系统信息文件头 0x20 或 0x27
        sysInfoFileFlag = inData.get(offset++);
        // Only headers 0x20 and 0x27 are followed by 26 system info bytes. Any other header goes
        // straight to the optional fields, and sysInfo keeps its earlier contents.
        if (sysInfoFileFlag == 0x20 || sysInfoFileFlag == 0x27 ) {
            if (!hasBytes(inData, offset, PRE_READ_SYS_INFO_LEN)) {
                return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
            }
            for (loop = 0; loop < PRE_READ_SYS_INFO_LEN; loop++) {
                sysInfo[loop] = inData.get(offset + loop);
            }
            offset += (PRE_READ_SYS_INFO_LEN);
        }

        // 可选域指示符 0x20 位为 1 且带 ICC 信息头时，解析预读的 ICC 卡片信息
        if ( ((optionIndicator & 0x20) == 0x20) && hasBytes(inData, offset, 1)
                && (iccInfoFlag == inData.get(offset)) ) {
            offset++;
            // The ICC file is a fixed 43 bytes, and prereadCard is set only after that length is
            // confirmed.
            if (!hasBytes(inData, offset, PRE_READ_ICC_INFO_LEN)) {
                return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
            }
            prereadCard = true;
            for (loop = 0; loop < PRE_READ_ICC_INFO_LEN; loop++) {
                iccInfo[loop] = inData.get(offset + loop);
            }
            offset += (PRE_READ_ICC_INFO_LEN);
        // 可选域指示符 0x80 位为 1 且带随机数标识时，解析 OBE 随机数
        } else if ( ((optionIndicator & 0x80) == 0x80) && hasBytes(inData, offset, 1)
                && rndOBEFlag == inData.get(offset)) {
            offset++;
            // The OBE random number is a fixed 8 bytes, read only when the ICC branch was not
            // taken.
            if (!hasBytes(inData, offset, 8)) {
                return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
            }
            for (loop = 0; loop < 8; loop++) {
                rndOBE[loop] = inData.get(offset + loop);
            }
            offset += 8;
        }
        // 4 + 1 + 2 = 7 bytes: OBU configuration, equipment type and two status bytes. A header
        // byte is consumed only by the branch it matched.
        if (!hasBytes(inData, offset, 4 + 1 + 2)) {
            return GvSdkResult.FRAME_VST_RSP_LEN_ERROR;
        }
        // OBU配置信息
        for (loop = 0; loop < 4; loop++) {
            obuConfiguration[loop] = inData.get(offset + loop);
        }
        offset += 4;
        // 单片or双片
        equipment = inData.get(offset++);
        // OBU状态信息
        obuStatus[0] = inData.get(offset++);
        obuStatus[1] = inData.get(offset++);
        // The 27th byte of sysInfo carries the second OBU status byte, so getObuSysInfo gives 26
        // system info bytes plus this one.
        sysInfo[sysInfo.length - 1] = obuStatus[1];
        return GvSdkResult.SUCCESS;
    }

    /**
     * Compares size minus offset rather than offset plus count, so a large count cannot overflow
     * the sum.
     */
    private static boolean hasBytes(List<Byte> data, int offset, int count) {
        return offset >= 0 && count >= 0 && data.size() - offset >= count;
    }


    /** 获取VST响应中的OBU系统信息 */
    @Override
    public byte[] getObuSysInfo() {
        // Returns the internal array, not a copy, and later parses overwrite it in place.
        return sysInfo;
    }

    /** 获取VST-GB响应中的预读的ICC卡信息 */
    @Override
    public byte[] getIccInfo() {
        return iccInfo;
    }

    /** 获取 OBU 当前状态 */
    @Override
    public byte[] getObuStatus() {
        return obuStatus;
    }

    /** 获取OBU MAC ID号 */
    @Override
    public List<Byte> getObuId() {
        return obuMacId;
    }

    /** 获取OBU设备标识 */
    @Override
    public byte getObuEquipment() {
        return equipment;
    }

    /** VST响应中是否包含预取的标识 */
    @Override
    public boolean hasPreread() {
        return prereadCard;
    }

    /** 获取OBE随机数 */
    @Override
    public byte[] getRndOBE() {
        return rndOBE;
    }


    @Override
    public GvObuTypeEnum getObuType() {
        // Only the high nibble decides, e.g. 0x41 masks to 0x40, SINGLE_CHIP. Before any parse,
        // the default 0x10 gives DOUBLE_CHIP.
        byte tmp = (byte)(equipment & 0xf0);

        if (tmp == (byte)0x40) {
            return GvObuTypeEnum.SINGLE_CHIP;
        } else if (tmp == (byte)0x10) {
            return GvObuTypeEnum.DOUBLE_CHIP;
        } else {
            return GvObuTypeEnum.UNDEFINDED;
        }
    }
}
