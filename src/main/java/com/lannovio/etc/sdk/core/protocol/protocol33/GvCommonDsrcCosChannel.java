/*
 * Frames requests and checks responses for card commands sent through an ICC slot. The command
 * pair is 0xC2/0xD2 by default, and subclasses can pass another pair. The constructor packs the
 * plaintext flag and slot number into one dataType byte that goes into every request.
 * makeDataField writes the request command, dataType, a little-endian payload length and the
 * payload. checkRspFrame checks the header, sequence number, checksum, response command, status
 * and total length, then appends the cmdLen payload bytes to cmdExecuteData.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 请求射频 DSRC CPU卡 公共数据封装类
 */
public class GvCommonDsrcCosChannel extends GvP700Protocol33 {
    private byte dataType;
    private byte mainReqCmd;
    private byte mainRspCmd;

    /**
     * 构造函数
     * @param isNonciphered 是否明文指令
     * @param iccNo ICC卡槽号
     */
    public GvCommonDsrcCosChannel(boolean isNonciphered, byte iccNo) {
        this((byte)0xC2, (byte) 0xD2, isNonciphered, iccNo);
    }

    /**
     * dataType holds the plaintext flag in bit 0 and iccNo shifted into bits 4 and up; bits
     * shifted past the byte are dropped by the narrowing in the compound assignment. Example:
     * plaintext with iccNo 2 gives 0x21.
     */
    protected GvCommonDsrcCosChannel(byte mainReqCmd, byte mainRspCmd, boolean isNonciphered, byte iccNo) {
        this.mainReqCmd = mainReqCmd;
        this.mainRspCmd = mainRspCmd;
        dataType = 0x00;
        if (isNonciphered) {
            dataType |= (0x01);
        }
        dataType |= (iccNo << 4);
    }

    /**
     * 校验指令响应数据的合法性
     * @param rspData  为指令执行响应后的数据
     * @param cmdExecuteData 为返回去除帧头和校验码的数据段
     * @return 返回校验结果
     */
    @Override
    protected GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> cmdExecuteData) {
        // Response offsets are: 0 header, 1 sequence number, 2 skipped, 3-4 total length, 5
        // command, 6 status, 7 ICC index, 8-9 command length, and 10 onward data.
        int i = 0;
        short rspFrameDataFieldLen;
        short cmdLen;
        GvSdkResult checkResult;

        checkResult = super.checkFrameHeader(rspData.get(i++));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        checkResult = super.checkFrameSN(rspData.get(i++));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        byte rspBcc = rspData.get(rspData.size() - 1);

        checkResult = super.checkFrameBcc(rspBcc, rspData, 1, (rspData.size() - 1));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }
        i++;

        short transLen = GvConvertUtils.convertLen(rspData.get(i++), rspData.get(i++));

        checkResult = super.checkFrameCmd(mainRspCmd, rspData.get(i++));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }
        LoggerHelper.i("checkRspFrame, frame status: %02X", rspData.get(i));
        checkResult = super.checkFrameExecStatus(rspData.get(i++));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        // The ICC index in the response is skipped, not compared with dataType.
        i++; //跳过ICC索引
        cmdLen = GvConvertUtils.convertLen(rspData.get(i++), rspData.get(i++));

        // 计算帧数据长度域SaveArea字段长度
        rspFrameDataFieldLen = (short)(cmdLen + 1 + 1 + 2 + 1);
        // The field length is cmdLen plus the command, status, ICC index and two length bytes, so
        // cmdLen 10 expects 15.
        checkResult = super.checkDataFieldLen(transLen, rspFrameDataFieldLen);
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        if (cmdLen > 0) {
            cmdExecuteData.addAll(rspData.subList(i, i +  cmdLen));
        }

        return checkResult;
    }

    /**
     * 组织请求帧数据域
     * @param cmdData  为待打包的数据
     * @return  返回组织好的数据域
     */
    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        List<Byte> tmp = new ArrayList<>();
        tmp.add(mainReqCmd);

       // cmdData must be non-null, and the length counts only the payload. Example: 4 bytes with
       // dataType 0x21 are sent as C2 21 04 00 d1..d4.
       short cmdLen = (short)cmdData.size();

        tmp.add(dataType);
        //字节低位
        tmp.add((byte)(cmdLen & 0xFF));
        //字节高位
        tmp.add((byte)((cmdLen >> 8) & 0xFF));

       tmp.addAll(cmdData);

        return tmp;
    }
}
