package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class GvP700433Channel extends GvP700Protocol33 {
    // 射频通道
    private byte antIndex;
    private byte subCmd;

    public GvP700433Channel(byte antIndex, byte subCmd) {
        this.antIndex = antIndex;
        this.subCmd = subCmd;
    }

    /**
     * Layout: command 0xC4, antenna, length low, length high, sub command, data. The length counts
     * the sub command plus the data.
     */
    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        List<Byte> tmp = new ArrayList<Byte>();

        // 指令码
        tmp.add((byte) 0xC4);
        // 天线号
        tmp.add(antIndex);
        // 指令长度
        short cmdLen;
        if (cmdData == null) {
            cmdLen = 1; // 仅命令字
        } else {
            cmdLen = (short)(cmdData.size() + 1); // 命令字长度 + 数据长度
        }

        tmp.add((byte)(cmdLen & 0x00FF));
        tmp.add((byte)((cmdLen >> 8) & 0x00FF));
        // 子指令
        tmp.add(subCmd);
        // 指定数据
        if (cmdData != null) {
            tmp.addAll(cmdData);
        }
        return tmp;
    }

    /**
     * Response layout: header, SN, control, length at 3 and 4, command at 5, status at 6, antenna
     * at 7, command length at 8 and 9, sub command at 10, data from 11.
     */
    @Override
    protected GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> outData) {
        int offset = 0;
        GvSdkResult result;

        // 帧头、包序号
        result = super.checkFrameHeader(rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }
        result = super.checkFrameSN(rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // 检查BCC
        byte bcc = rspData.get(rspData.size() - 1);
        // BCC is checked before any payload field, over index 1 up to the BCC byte.
        result = super.checkFrameBcc(bcc, rspData, 1, rspData.size() - 1);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // 控制字
        offset++;

        // 数据域
        short dataFieldLen = GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));
        // 主指令码
        result = super.checkFrameCmd((byte) 0xD4, rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }
        // P700 状态信息
        LoggerHelper.i("checkRspFrame, frame status: %02X", rspData.get(offset));
        result = super.checkFrameExecStatus(rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }
        // 天线号
        byte rspAntIndex = rspData.get(offset++);
        // The response must come from the same antenna the request named.
        if (rspAntIndex != antIndex) {
            return GvSdkResult.FRAME_433_CHANNEL_RSP_ANT_INDEX_ERROR;
        }
        // 指令长度
        short rspCmdLen = GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));
        // The frame's data-field length must equal the command length plus 5: command, status,
        // antenna and the two length bytes.
        result = super.checkDataFieldLen(dataFieldLen, (short)(rspCmdLen + 5));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }
        // 子指令码
        result = super.checkFrameCmd(this.subCmd, rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        if (rspCmdLen > 1 ) {
            // rspCmdLen counts the sub command, so rspCmdLen - 1 data bytes follow it.
            outData.addAll(rspData.subList(offset, offset + rspCmdLen - 1));
        }

        return result;
    }
}
