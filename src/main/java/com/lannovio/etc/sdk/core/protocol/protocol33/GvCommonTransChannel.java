/*
 * Passes command data through unchanged as the frame's data field. For responses it checks the
 * header, sequence number and BCC before trusting the two-byte data-field length, then copies
 * exactly that many bytes into outData.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.List;

public class GvCommonTransChannel extends GvP700Protocol33 {

    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        return cmdData;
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
        // The BCC is the last byte, and the check is given the range from index 1 to just before
        // it.
        result = super.checkFrameBcc(rspBcc, rspData, 1, rspData.size() - 1);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // 控制字
        offset++;

        // 数据域
        short dataFieldLen = GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));
        // 帧长减去帧头、包序号、控制字、长度(2字节)和BCC共6字节
        result = super.checkDataFieldLen(dataFieldLen, (short)(rspData.size() - 6));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }
        if (dataFieldLen > 0 ) {
            outData.addAll(rspData.subList(offset, offset + dataFieldLen));
        }

        return result;
    }
}
