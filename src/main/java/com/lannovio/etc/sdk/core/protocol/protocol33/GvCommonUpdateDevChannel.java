/*
 * Checks update-device responses in order: header, sequence number and BCC, then the 0xD6 command
 * code and the execution status. No payload is copied into outData, so a successful result only
 * reports that the device accepted the command. A failure at any step returns that step's result
 * at once.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.List;

public class GvCommonUpdateDevChannel extends GvP700CtrlDevChannel {

    public GvCommonUpdateDevChannel(byte subCmd) {
        // The response must carry 0xD6, the same response code passed to the parent.
        super((byte) 0xC6, (byte) 0xD6, subCmd);
    }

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
        byte rspBcc = rspData.get(rspData.size() - 1);
        result = super.checkFrameBcc(rspBcc, rspData, 1, rspData.size() - 1);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // 控制字
        offset++;

        // 数据域长度（未使用）
        GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));

        // 检查指令码
        result = super.checkFrameCmd((byte) 0xD6, rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // 检查状态
        LoggerHelper.i("checkRspFrame, frame status: %02X", rspData.get(offset));
        // The status byte is the last field checked, and any bytes after it are ignored.
        result = super.checkFrameExecStatus(rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        return result;
    }

}
