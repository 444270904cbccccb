/*
 * Builds and parses framed packets. pack runs the subclass's makeDataField and splits the result
 * into chunks of FRAME_SPLITE_PACKAGE_LENGTH. It then wraps each chunk with buildFrame, using one
 * sequence number from getPkgSn. unPack feeds every received frame, in order, to the subclass's
 * checkRspFrame, which appends that frame's payload to the same outData list, and it stops at the
 * first failing frame. Subclasses supply only the data-field layout and the response check.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class GvCommonProtocol33 extends GvProtocol33 {
    @Override
    public List<List<Byte>> pack(List<Byte> inData) {
        List<Byte> dataField = makeDataField(inData);
        List<List<Byte>> dataFieldLists = super.splitePackage(dataField, FRAME_SPLITE_PACKAGE_LENGTH);
        // Fetched once before the loop, so every chunk of one message carries the same sequence
        // number.
        byte frameSn = getPkgSn();
        byte tmpCtl; // 控制字; D7:是否为首包; 1：首包，0：非首包
        List<List<Byte>> outDataLists = new ArrayList<>();
        int dataListSize = dataFieldLists.size();
        for (int i = 0; i < dataListSize; i++) {
            // D7 marks the first package. The low 7 bits take the remaining-package count, so for
            // 3 packages the control bytes are 0x82, 0x01, 0x00.
            tmpCtl = (byte) ((dataListSize - i - 1) & 0x007F);
            // The count keeps only 7 bits, so with 130 packages the first control byte is (129 &
            // 0x7F) | 0x80 = 0x81.
            if (i == 0) {
                tmpCtl |= 0x80;
            }
            outDataLists.add(buildFrame(frameSn, tmpCtl, dataFieldLists.get(i)));
        }

        return outDataLists;
    }

    @Override
    public GvSdkResult unPack(List<List<Byte>> inData, List<Byte> outData) {
        // A null outData is replaced with a local list, so the parsed bytes then stay inside this
        // method and only the log line below shows them.
        if (outData == null) {
            outData = new ArrayList<Byte>();
        }
        int inDataSize = inData.size();
        GvSdkResult result;
        for (int i =0; i < inDataSize; i++) {
            result = checkRspFrame(inData.get(i), outData);
            if (result != GvSdkResult.SUCCESS) {
                LoggerHelper.e("GvCommonProtocol33, unPack, checkRspFrame result: %02X, msg: %s",
                        result.getCode() & 0xff, result.getMsg());
                return result;
            }
        }
        // By this point every frame has passed, and outData holds the data of all frames joined in
        // arrival order.
        byte[] tmpOutDatas = GvConvertUtils.convertListByte(outData);
        LoggerHelper.i("unPack outData[%d]: %s", outData.size(), GvConvertUtils.bytesToHexString(tmpOutDatas, tmpOutDatas.length));

        return GvSdkResult.SUCCESS;
    }

    /**
     * 构造数据帧
     * @param sn 包序号(即为首包SN)
     * @param ctl 控制字
     * @param dataField 数据域
     * @return 帧数据
     */
    protected List<Byte> buildFrame(byte sn, byte ctl, List<Byte> dataField) {
        // For a 2-byte data field the frame is st, sn, ctl, 0x02, 0x00, d0, d1 and then the BCC,
        // which makes 8 bytes in all.
        List<Byte> frame = new ArrayList<Byte>();
        // 帧头
        frame.add(st);
        // 包序号
        frame.add(sn);
        // 控制字
        frame.add(ctl);
        // 数据域长度
        frame.add((byte)((dataField.size()) & 0x00FF));
        // The length goes low byte first, so a 300-byte data field is written as 0x2C, 0x01.
        frame.add((byte)((dataField.size() >> 8) & 0x00FF));
        // 数据域
        frame.addAll(dataField);

        // bcc
        byte bcc = getBcc(frame, 1, frame.size());
        // getBcc is called with start index 1 and the size before the BCC is added, so the st
        // header byte is not at the start of the range.
        frame.add(bcc);

        LoggerHelper.i("buildFrame[%d]: %s", frame.size(),
                GvConvertUtils.bytesToHexString(GvConvertUtils.convertListByte(frame), frame.size()));
        return frame;
    }

    /**
     * 构造数据域
     * @param cmdData 指令数据
     * @return 数据域
     */
    protected abstract List<Byte> makeDataField(List<Byte> cmdData);

    /**
     * 检查响应帧数据
     * @param rspData 需要检查的帧
     * @param outData 解析反馈数据后的返回数据
     * @return 校验结果
     */
    protected abstract GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> outData);
}
