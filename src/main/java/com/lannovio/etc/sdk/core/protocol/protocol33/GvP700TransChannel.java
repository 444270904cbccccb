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

        List<Byte> tmpList = rspData;
        //step1：check frame header
        result = super.checkFrameHeader(tmpList.get(offset++));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //step2：check frame sn
        result = super.checkFrameSN(tmpList.get(offset++));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //step3：check bcc
        byte rspBcc = tmpList.get((tmpList.size() - 1));
        result = super.checkFrameBcc(rspBcc, tmpList, 1, tmpList.size() - 1);
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //skip pkg ctl
        offset++;
        //step4: resolve data field length
        short dataFieldLen = GvConvertUtils.convertLen(tmpList.get(offset++), tmpList.get(offset++));
        // Six bytes are outside the data field: st, sn, ctl, two length bytes and BCC.
        result = super.checkDataFieldLen(dataFieldLen, (short)(tmpList.size()-6));
        if(result != GvSdkResult.SUCCESS){
            return result;
        }

        //step9: fill dsrc data list
        if(dataFieldLen > 0){
            outData.addAll(tmpList.subList(offset, offset+dataFieldLen));
        }

        return result;
    }
}
