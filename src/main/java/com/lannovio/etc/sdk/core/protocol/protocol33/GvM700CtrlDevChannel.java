/*
 * Frames device-control commands as main command, two-byte length, sub command and data. It parses
 * responses laid out as main response code, status, length, sub command and data. The three codes
 * are fixed per instance, and subclasses reuse both methods with their own main codes through the
 * protected constructor.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class GvM700CtrlDevChannel extends GvM700Protocol33 {
    /**
     * Each instance, subclasses included, keeps the codes it was constructed with.
     */
    private byte mainReqCmd;
    private byte mainRspCmd;

    private byte subCmd;

    public GvM700CtrlDevChannel(byte subCmd) {
        this((byte) 0xC1, (byte) 0xD1, subCmd);
    }

    protected GvM700CtrlDevChannel(byte mainReqCmd, byte mainRspCmd, byte subCmd) {
        this.mainReqCmd = mainReqCmd;
        this.mainRspCmd = mainRspCmd;
        this.subCmd = subCmd;
    }

    /**
     * Reused by every makeDataField call, so the list returned by one call is cleared and refilled
     * by the next. Packed output must be consumed before packing again.
     */
    private List<Byte> tmp = new ArrayList<Byte>();

    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        // 清空，用于保存数据的临时对象
        tmp.clear();

        // 指令码
        tmp.add(mainReqCmd);
        // 指令长度
        short cmdLen;
        if (cmdData == null) {
            cmdLen = 1; // 仅命令字
        } else {
            cmdLen = (short)(cmdData.size() + 1); // 命令字长度 + 数据长度
        }
        // The length counts the sub command plus the data, low byte first, so 2 data bytes give
        // C1, 03, 00, subCmd, d0, d1.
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

    @Override
    protected GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> outData) {
        int offset = 0;
        GvSdkResult result;

        result = super.checkFrameCmd(mainRspCmd, rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        LoggerHelper.i("Frame status: " + String.format("%02X", rspData.get(offset)));
        result = super.checkFrameExecStatus(rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }
        // Unlike the request, the response puts the status before the length, so the length sits
        // at indexes 2 and 3 and the sub command at index 4.
        short rspCmdLen = GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));
        result = super.checkFrameCmd(subCmd, rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // A length of 1 means only the sub command came back. Above that, every remaining byte of
        // the frame is copied, not just rspCmdLen - 1 of them.
        if (rspCmdLen > 1 ) {
            outData.addAll(rspData.subList(offset, rspData.size()));
        }

        return result;
    }
}
