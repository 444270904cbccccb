/*
 * Builds and parses frames for a card command channel whose request puts a data type byte between
 * the command and the length. The constructors pack plain text into bit 0 of the data type and
 * iccNo into its high four bits. makeDataField writes the command, the data type, a two-byte
 * length (low byte first) equal to the command byte count, and then the command bytes.
 * checkRspFrame validates one response frame in a fixed order, skips the echoed data type byte and
 * appends the inner payload to outData.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class GvP700DsrcCosChannel extends GvP700Protocol33{
    private byte mainReqCmd;
    private byte mainRspCmd;
    private byte dataType;

    public GvP700DsrcCosChannel(boolean usePlainText, byte iccNo){
        this.mainReqCmd = (byte) 0xC2;
        this.mainRspCmd = (byte) 0xD2;
        this.dataType = 0x00;
        if(usePlainText){
            this.dataType |= 0x01;
        }

        // Example: plain text with iccNo 2 gives 0x01 | 0x20 = 0x21.
        this.dataType |= (iccNo << 4);
    }

    /**
     * Lets subclasses choose the command pair while keeping the same data type packing and
     * response parsing.
     */
    protected GvP700DsrcCosChannel(byte mainReqCmd, byte mainRspCmd, boolean usePlainText, byte iccNo){
        this.mainReqCmd = mainReqCmd;
        this.mainRspCmd = mainRspCmd;
        this.dataType = 0x00;
        if(usePlainText){
            this.dataType |= 0x01;
        }
        this.dataType |= (iccNo << 4);
    }

    /**
     * Resolve OBU response frame
     * @param rspData response frame
     * @param outData : get output in this frame data field
     * @return GvSdkResult
     */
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

        //step7: skip dataType byte
        offset++;

        //step9: resolve dsrc data length
        short rspCmdLen = GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));
        // The outer length must equal the inner length plus 5: the response command, status, data
        // type and two inner length bytes.
        result = super.checkDataFieldLen(dataFieldLen, (short)(rspCmdLen + 5));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //step11: fill dsrc data list
        if(rspCmdLen > 0){
            // The payload begins at frame index 10, after the data type and inner length bytes;
            // the response's data type byte is not compared with the requested one.
            outData.addAll(rspData.subList(offset, offset+rspCmdLen));
        }

        return result;
    }

    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData){
        List<Byte> tmp = new ArrayList<>();
        tmp.add(mainReqCmd);
        short cmdLen = (short)cmdData.size();

        // The data type comes before the length, so the length bytes sit at data field indexes 2
        // and 3.
        tmp.add(dataType);

        tmp.add((byte)(cmdLen & 0xFF));
        tmp.add((byte)((cmdLen >> 8) & 0xFF));

        tmp.addAll(cmdData);
        return tmp;
    }
}
