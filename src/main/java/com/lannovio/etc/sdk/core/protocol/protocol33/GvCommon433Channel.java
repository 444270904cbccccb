/*
 * Frames requests and checks responses for the antenna RF command pair 0xC4/0xD4 on top of the
 * protocol base it extends. makeDataField lays out 0xC4, the antenna index, a little-endian length
 * and the sub-command before the payload. checkRspFrame walks a response byte by byte, requiring
 * 0xD4, a good status, the same antenna index and the same sub-command, then appends the payload
 * to cmdExecuteData. The antIndex and subCmd set at construction are used on both sides, so one
 * instance serves one antenna and one sub-command.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 请求天线射频 公共数据封装类
 */
public class GvCommon433Channel extends GvP700Protocol33{
    private byte antIndex;
    private byte subCmd;

    public GvCommon433Channel(byte antIndex, byte subCmd) {
        this.antIndex = antIndex;
        this.subCmd = subCmd;
    }

    /**
     * 组织请求数据域
     *
     * @param cmdData 为待打包的数据
     * @return 返回组织好的数据域
     */
    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        // The length counts the sub-command byte plus the payload, so a null payload gives 1.
        // Example: a 2-byte payload is sent as C4 ant 03 00 sub d1 d2.
        List<Byte> tmp = new ArrayList<>();
        tmp.add((byte) 0xC4);

        //组织数据域
        short cmdLen;
        if (cmdData == null) {
            cmdLen = 1;
        } else {
            cmdLen = (short)(cmdData.size() + 1);
        }
        //长度域是低字节在前，高字节在后，所以需要转换下
        //天线索引
        tmp.add(antIndex);
        tmp.add((byte) (cmdLen & 0xFF));
        tmp.add((byte) ((cmdLen >> 8) & 0xFF));
        tmp.add(subCmd);

        if (cmdData != null) {
            tmp.addAll(cmdData);
        }
        return tmp;
    }

    /**
     * 校验指令响应数据的合法性
     *
     * @param rspData        为指令执行响应后的数据
     * @param cmdExecuteData 为返回去除帧头和校验码的数据段
     * @return 返回校验结果
     */
    @Override
    protected GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> cmdExecuteData) {
        // Response offsets are: 0 header, 1 sequence number, 2 skipped, 3-4 total length, 5
        // command, 6 status, 7 antenna index, 8-9 command length, 10 sub-command, and 11 onward
        // data, with the BCC as the last byte.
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

        // The checksum is checked before any length field is read, so a corrupted frame fails
        // there first.
        byte rspBcc = rspData.get(rspData.size() - 1);

        checkResult = super.checkFrameBcc(rspBcc, rspData, 1, (rspData.size() - 1));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        // Skips the byte at index 2 without checking it.
        i++;
        short transLen = GvConvertUtils.convertLen(rspData.get(i++), rspData.get(i++));

        checkResult = super.checkFrameCmd((byte) 0xD4, rspData.get(i++));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }
        LoggerHelper.i("checkRspFrame, frame status: %02X", rspData.get(i));
        checkResult = super.checkFrameExecStatus(rspData.get(i++));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }
        byte rspAntIndex = rspData.get(i++); //天线索引
        if(rspAntIndex != antIndex) {
            return GvSdkResult.FRAME_433_CHANNEL_RSP_ANT_INDEX_ERROR;
        }
        cmdLen = GvConvertUtils.convertLen(rspData.get(i++), rspData.get(i++));
        // 计算帧数据长度域SaveArea字段长度: command, status, antenna index, two length bytes
        rspFrameDataFieldLen = (short)(cmdLen + 1 + 1 + 1 + 2);
        // cmdLen 3 expects a transLen of 8.
        checkResult = super.checkDataFieldLen(transLen, rspFrameDataFieldLen);
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        checkResult = super.checkFrameCmd(subCmd, rspData.get(i++));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        // cmdLen counts the sub-command byte, so cmdLen - 1 data bytes follow it; a length of 1
        // or less copies nothing.
        if (cmdLen > 1) {
            cmdExecuteData.addAll(rspData.subList(i, i + cmdLen - 1));
        }

        return checkResult;
    }
}
