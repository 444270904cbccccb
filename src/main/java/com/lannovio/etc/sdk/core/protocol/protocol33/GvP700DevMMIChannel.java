/*
 * Builds and parses frames for a channel with the fixed 0xC7 request and 0xD7 response commands
 * and no sub command. makeDataField writes the command, a two-byte length (low byte first) equal
 * to the parameter count, and then the parameters. checkRspFrame checks the header, serial number,
 * BCC, response command and execution status in that order and returns at the first failure. It
 * then compares the outer length with the inner one and appends the whole inner payload to
 * outData.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class GvP700DevMMIChannel extends GvP700Protocol33{
    public GvP700DevMMIChannel(){

    }

    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        List<Byte> tmpDatas = new ArrayList<>();
        tmpDatas.add((byte) 0xC7);
        // No sub command is counted here, so four parameter bytes give the length bytes 0x04 0x00.
        short cmdLen = (short)cmdData.size();
        tmpDatas.add((byte)(cmdLen & 0xFF));
        tmpDatas.add((byte)((cmdLen >> 8) & 0xFF));
        tmpDatas.addAll(cmdData);
        return tmpDatas;
    }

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
        short dataFieldLen = GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));
        //step5: check main channel command 0xD7
        result = super.checkFrameCmd((byte) 0xD7, rspData.get(offset++));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        LoggerHelper.i("checkRspFrame, frame status: %02X", rspData.get(offset));

        //step6: check execute frameStatus
        result = super.checkFrameExecStatus(rspData.get(offset++));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //step7: resolve sub channel data length
        short rspCmdLen = GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));
        // The outer length must equal the inner length plus 4: the response command, the status
        // byte and the two inner length bytes.
        result = super.checkDataFieldLen(dataFieldLen, (short)(rspCmdLen + 4));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //step9: fill sub channel data list (no sub command here, so one byte is data too)
        if(rspCmdLen > 0){
            // The payload starts right after the inner length bytes, at frame index 9, and every
            // counted byte is copied.
            outData.addAll(rspData.subList(offset, offset+rspCmdLen));
        }

        return result;
    }
}
