/*
 * Provides the framing base for protocol 0x33: the start byte, a serial number counter, XOR BCC
 * calculation, and splitting of long data fields. It also has one checker per response field, each
 * returning SUCCESS or a specific error result. The counter is static, so every channel instance
 * shares it. checkFrameSN compares a response with the value from the latest getPkgSn call, so
 * responses must be checked after the matching request was packed.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.protocol.GvBaseProtocol;

import java.util.ArrayList;
import java.util.List;

public abstract class GvProtocol33 extends GvBaseProtocol {
    /**
     * This is the largest data field carried by one frame; longer fields are split into chunks of
     * this size.
     */
    protected static final int FRAME_SPLITE_PACKAGE_LENGTH = 250;
    protected byte st = 0x33;
    protected byte[] len = new byte[2];
    /**
     * Static, so it is shared by every instance of every subclass.
     */
    protected static byte pkgSn = 0x00;

    protected byte getPkgSn(){
        // Example: from 0x0F the increment gives 0x10, which exceeds 0x0F and resets to 0x00, so
        // the numbers cycle 1 to 15 and then 0.
        return (++pkgSn > 0x0F) ? (pkgSn = 0x00):pkgSn;
    }

    /**
     * calculate inData bcc
     * @param inData source data
     * @param start first index, inclusive
     * @param end last index, exclusive
     * @return byte bcc, or -1 if the range is invalid
     */
    protected byte getBcc(List<Byte> inData, int start, int end){
        // Invalid input yields -1 (0xFF) instead of throwing.
        if(inData == null || start >= end || end > inData.size()){
            return -1;
        }

        byte bcc = 0x00;
        for (int i = start; i < end; i++) {
            // XORs the bytes from start inclusive to end exclusive; for example, 0x01 and 0x02
            // give 0x03.
            bcc ^= inData.get(i);
        }

        return bcc;
    }

    /**
     * split 'inData' according to 'packageSize'
     * @param inData : need spite data field
     * @param packageSize : spite package size
     * @return List<List<Byte>>
     */
    protected List<List<Byte>> splitePackage(List<Byte> inData, int packageSize){
        int inDataLen = inData.size();
        // Ceiling division: 600 bytes with size 250 give 3 chunks of 250, 250 and 100 bytes, and
        // an empty list gives 0 chunks.
        int num = (inDataLen + packageSize -1) / packageSize;
        List<List<Byte>> splitePkgList = new ArrayList<List<Byte>>(num);

        if(num == 1){
            // A single chunk is the input list itself, not a copy.
            splitePkgList.add(inData);
        }else{
            for(int i=0; i < num; i++){
                int fromIndex =  ((i * packageSize));
                int toIndex = (i + 1) * packageSize < inDataLen ? (i + 1) * packageSize : inDataLen;
                // The subList chunks are views backed by inData.
                splitePkgList.add(inData.subList(fromIndex, toIndex));
            }
        }

        return splitePkgList;
    }

    protected GvSdkResult checkFrameHeader(byte header){
        return (header == st) ? GvSdkResult.SUCCESS:GvSdkResult.FRAME_ST_ERROR;
    }

    protected GvSdkResult checkFrameSN(byte sn){
        // pkgSn holds the value set by the last getPkgSn call.
        LoggerHelper.i("checkFrameSN, sn: %02x, currentPkgSn: %02x", sn, pkgSn);
        return (sn == pkgSn) ? GvSdkResult.SUCCESS:GvSdkResult.FRAME_SN_ERROR;
    }

    protected GvSdkResult checkFrameBcc(byte rspBcc, List<Byte> srcData, int start, int end){
        byte myCalcBcc = getBcc(srcData, start, end);
        return (rspBcc == myCalcBcc) ? GvSdkResult.SUCCESS:GvSdkResult.FRAME_BCC_ERROR;
    }

    protected GvSdkResult checkFrameCmd(byte expectantCmd, byte rspCmd){
        return (expectantCmd == rspCmd) ? GvSdkResult.SUCCESS:GvSdkResult.FRAME_TYPE_ERROR;
    }

    protected GvSdkResult checkFrameExecStatus(byte rspStatus){
        if(rspStatus == 0x00){
            return GvSdkResult.SUCCESS;
        }else{
            LoggerHelper.i("Dsrc exec status error: " + GvSdkResult.valueOf(rspStatus & 0xFF).getMsg());
            // A non-zero status byte is looked up by its unsigned value, so 0x85 looks up code
            // 133.
            return GvSdkResult.valueOf(rspStatus & 0xFF);
        }
    }

    protected GvSdkResult checkDataFieldLen(short expectantLen, short rspLen){
        return (expectantLen == rspLen) ? GvSdkResult.SUCCESS:GvSdkResult.FRAME_RSP_LEN_ERROR;
    }
}
