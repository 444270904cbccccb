package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.List;

/**
 * 透传通道
 */
public class GvP700TransChannel extends GvP700Protocol33{
    /**
     * Transform command param to data field
     *
     * @param cmdData param
     * @return List<Byte>
     */
    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        // Pass-through: the caller supplies the whole data field, and the same list is returned.
        return cmdData;
    }

    /**
     * Resolve OBU response frame
     *
     * @param rspData response frame
     * @param outData : get output in this frame data field
     * @return GvSdkResult
     */
    @Override
    protected GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> outData) {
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
        // Six bytes are outside the data field: st, sn, ctl, two length bytes and BCC.
        result = super.checkDataFieldLen(dataFieldLen, (short)(rspData.size()-6));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //step9: fill dsrc data list
        if(dataFieldLen > 0){
            outData.addAll(rspData.subList(offset, offset+dataFieldLen));
        }

        return result;
    }
}
