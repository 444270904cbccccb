package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class GvP700Protocol33 extends GvProtocol33{
    /**
     * pack send datas
     * @param inData : command param field
     * @return List<List<Byte>>
     */
    @Override
    public List<List<Byte>> pack(List<Byte> inData) {
        List<Byte> dataField = makeDataField(inData);
        //如果数据字段大于250个字节，则需要拆包
        List<List<Byte>> dataFieldLists = super.splitePackage(dataField, FRAME_SPLITE_PACKAGE_LENGTH);
        // This advances the static counter. The responses are checked against it, so no other pack
        // may run before they are unpacked.
        byte frameSn = getPkgSn();
        List<List<Byte>> outDataLists = new ArrayList<>();
        int dataListSize = dataFieldLists.size();
        for(int i = 0; i < dataListSize; i++){
            // Bit 7 is set only on the first frame; the low 7 bits count the frames still to come.
            byte tmpCtl = (byte)((dataListSize-i-1) & 0x7F);
            if(i == 0){
                tmpCtl |= 0x80;
            }

            outDataLists.add(buildFrame(frameSn, tmpCtl, dataFieldLists.get(i)));
        }

        return outDataLists;
    }

    @Override
    public GvSdkResult unPack(List<List<Byte>> inData, List<Byte> outData) {
        // With null outData, the payloads go into a local list and are only logged.
        if(outData == null){
            outData = new ArrayList<>();
        }

        int inDataSize = inData.size();
        for(int i = 0; i < inDataSize; i++){
            // Frames are checked in order and their payloads appended. The first failure returns
            // at once, and payloads from earlier frames stay in outData.
            GvSdkResult result = checkRspFrame(inData.get(i), outData);
            if(result != GvSdkResult.SUCCESS){
                LoggerHelper.e("GvP700Protocol33, unPack, checkRspFrame result: %02X, msg: %s",
                        result.getCode() & 0xFF, result.getMsg());
                return result;
            }
        }

        byte[] tmpOutDatas = GvConvertUtils.convertListByte(outData);
        LoggerHelper.i("unPack outData[%d]: %s", outData.size(), GvConvertUtils.bytesToHexString(tmpOutDatas,tmpOutDatas.length));
        return GvSdkResult.SUCCESS;
    }

    /**
     * 根据输入参数构建报文，构建出一帧完整的报文数据
     * @param sn: 报文序号
     * @param ctl: frame control byte
     * @param dataField : the data field of the frame
     * @return List<Byte>
     */
    protected List<Byte> buildFrame(byte sn, byte ctl, List<Byte> dataField) {
        // Frame layout is: st, sn, ctl, length low, length high, data field, then BCC.
        List<Byte> frame = new ArrayList<>();
        frame.add(st);
        frame.add(sn);
        frame.add(ctl);
        frame.add((byte)(dataField.size() & 0xFF));
        frame.add((byte)((dataField.size() >> 8) & 0xFF));
        frame.addAll(dataField);
        // The BCC skips the st byte. For sn 01, ctl 80, length 01 00 and data AA, the BCC is
        // 01^80^01^00^AA = 2A.
        byte bcc = getBcc(frame, 1, frame.size());
        frame.add(bcc);
        LoggerHelper.i("buildFrame[%d]: %s", frame.size(), GvConvertUtils.bytesToHexString(GvConvertUtils.convertListByte(frame),frame.size()));
        return frame;
    }

    /**
     * Transform command param to data field
     * @param cmdData param
     * @return List<Byte>
     */
    protected abstract List<Byte> makeDataField(List<Byte> cmdData);

    /**
     * Resolve OBU response frame
     * @param rspData response frame
     * @param outData : get output in this frame data field
     * @return GvSdkResult
     */
    protected abstract GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> outData);
}
