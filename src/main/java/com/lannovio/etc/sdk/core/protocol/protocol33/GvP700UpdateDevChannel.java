/*
 * Sends control-style requests with the 0xC6/0xD6 command pair and a sub command, but parses
 * replies more briefly than GvP700CtrlDevChannel. It checks the header, serial number, BCC,
 * response command and execution status, and returns the first result that is not SUCCESS. The
 * length bytes are read but not checked, and nothing is appended to outData.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.List;

public class GvP700UpdateDevChannel extends GvP700CtrlDevChannel{
    public GvP700UpdateDevChannel(byte subCmd){super((byte) 0xC6, (byte) 0xD6, subCmd);}

    @Override
    protected GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> outData){
        int offset = 0;
        GvSdkResult result;

        //step1：check frame header
        result = super.checkFrameHeader(rspData.get(offset++));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //step2：check frame sn
        result = super.checkFrameSN(rspData.get(offset++));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //step3：check bcc
        byte rspBcc = rspData.get((rspData.size() - 1));
        result = super.checkFrameBcc(rspBcc, rspData, 1, rspData.size() - 1);
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //skip pkg ctl
        offset++;
        //step4: resolve data field length
        GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));
        //step5: check main channel command 0xD6
        result = super.checkFrameCmd((byte) 0xD6, rspData.get(offset++));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        // The status byte is logged before the status check consumes it.
        LoggerHelper.i("checkRspFrame, frame status: %02X", rspData.get(offset));
        //step6: check execute frameStatus
        result = super.checkFrameExecStatus(rspData.get(offset++));

        // This is the execution status result, which is SUCCESS only when the status byte is 0x00.
        return result;
    }
}
