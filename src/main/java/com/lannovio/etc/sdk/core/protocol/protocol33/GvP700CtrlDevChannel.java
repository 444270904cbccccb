/*
 * Builds the request data field for a command channel that carries a sub command, and parses that
 * channel's response frames. makeDataField writes the main request command, a two-byte length (low
 * byte first) covering the sub command and parameters, the sub command, and then the parameters.
 * The GvP700Protocol33 base then frames and splits this field. checkRspFrame walks one response
 * frame from its start, returns at the first failed check, and appends the payload that follows
 * the sub command to outData. Subclasses swap the command pair through the protected constructor.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class GvP700CtrlDevChannel extends GvP700Protocol33{
    private byte mainReqCmd;
    private byte mainRspCmd;
    private byte subCmd;

    /**
     * Uses the 0xC1 request and 0xD1 response command pair.
     */
    public GvP700CtrlDevChannel(byte subCmd){
        this.mainReqCmd = (byte) 0xC1;
        this.mainRspCmd = (byte) 0xD1;
        this.subCmd = subCmd;
    }

    /**
     * Lets subclasses pick another request/response command pair while keeping this layout and
     * parsing.
     */
    protected GvP700CtrlDevChannel(byte mainReqCmd, byte mainRspCmd, byte subCmd){
        this.mainReqCmd = mainReqCmd;
        this.mainRspCmd = mainRspCmd;
        this.subCmd = subCmd;
    }

    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        List<Byte> tmp = new ArrayList<>();
        tmp.add(mainReqCmd);
        // The length also counts the sub command byte, so null data gives 1 and three parameter
        // bytes give 4, written as 0x04 0x00.
        short cmdLen = (cmdData == null)?(short)1:(short)(cmdData.size() + 1);
        tmp.add((byte)(cmdLen & 0xFF));
        tmp.add((byte)((cmdLen >> 8) & 0xFF));
        tmp.add(subCmd);
        if(cmdData != null) tmp.addAll(cmdData);
        return tmp;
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
        // The BCC runs from the serial number up to, but not including, the trailing BCC byte, so
        // the header byte is left out.
        result = super.checkFrameBcc(rspBcc, rspData, 1, rspData.size() - 1);
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //skip pkg ctl
        offset++;
        //step4: resolve data field length
        short dataFieldLen = GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));
        //step5: check command
        result = super.checkFrameCmd(mainRspCmd, rspData.get(offset++));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        // Reads the status byte without advancing, so the next check still consumes it.
        LoggerHelper.i("checkRspFrame, frame status: %02X", rspData.get(offset));

        //step6: check execute frameStatus
        result = super.checkFrameExecStatus(rspData.get(offset++));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //step7: resolve dsrc data length
        short rspCmdLen = GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));
        // The outer length must equal the inner length plus 4: the response command, the status
        // byte and the two inner length bytes.
        result = super.checkDataFieldLen(dataFieldLen, (short)(rspCmdLen + 4));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //step8: check dsrc command
        result = super.checkFrameCmd(subCmd, rspData.get(offset++));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //step9: fill dsrc data list
        if(rspCmdLen > 1){
            outData.addAll(rspData.subList(offset, offset+rspCmdLen-1));
        }

        return result;
    }
}
