/*
 * Frames requests and checks responses for the human-machine interface command pair 0xC7/0xD7,
 * which carries no sub-command. makeDataField writes 0xC7, a little-endian length of the payload
 * alone, and then the payload. checkRspFrame checks the header, sequence number, checksum, 0xD7,
 * status and total length, then appends the cmdLen payload bytes to cmdExecuteData.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 设置人机界面 公共数据封装类
 */
public class GvCommonDevMMIChannel extends GvP700Protocol33 {
    /**
     * 组织请求数据域
     * @param cmdData  为待打包的数据
     * @return  返回组织好的数据域
     */
    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        // cmdData must be non-null, since its size is read directly. Example: a 2-byte payload is
        // sent as C7 02 00 d1 d2.
        List<Byte> tmpDatas = new ArrayList<>();
        tmpDatas.add( (byte)0xC7);

        //长度域是低字节在前，高字节在后，所以需要转换下
        short cmdLen = (short)cmdData.size();
        //字节低位
        tmpDatas.add((byte)(cmdLen & 0xFF));
        //字节高位
        tmpDatas.add((byte)((cmdLen >> 8) & 0xFF));

        tmpDatas.addAll(cmdData);

        return tmpDatas;
    }

    /**
     * 校验指令响应数据的合法性
     * @param rspData  为指令执行响应后的数据
     * @param cmdExecuteData 为返回去除帧头和校验码的数据段
     * @return 返回校验结果
     */
    @Override
    protected GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> cmdExecuteData) {
        // Response offsets are: 0 header, 1 sequence number, 2 skipped, 3-4 total length, 5
        // command, 6 status, 7-8 command length, and 9 onward data.
        int i = 0;
        short rspFrameDataFieldLen;
        short cmdLen;
        GvSdkResult checkResult;

        checkResult = super.checkFrameHeader(rspData.get(i++));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        checkResult = super.checkFrameSN(rspData.get(i++));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        byte rspBcc = rspData.get(rspData.size() - 1);

        checkResult = super.checkFrameBcc(rspBcc, rspData, 1, (rspData.size() - 1));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }
        i++;
        short transLen = GvConvertUtils.convertLen(rspData.get(i++), rspData.get(i++));
        checkResult = super.checkFrameCmd((byte)0xD7, rspData.get(i++));
        if (checkResult != GvSdkResult.SUCCESS) {
               return checkResult;
        }
        LoggerHelper.i("checkRspFrame, frame status: %02X", rspData.get(i));
        checkResult = super.checkFrameExecStatus(rspData.get(i++));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        cmdLen = GvConvertUtils.convertLen(rspData.get(i++), rspData.get(i++));

        // 计算帧数据长度域SaveArea字段长度
        rspFrameDataFieldLen = (short)(cmdLen + 4);

        // Example: cmdLen 5 expects a total length of 9, counting the command, status and two
        // length bytes.
        checkResult = super.checkDataFieldLen(transLen, rspFrameDataFieldLen);
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        // Copies cmdLen bytes after the length field; there is no sub-command, so even one byte is
        // data.
        if (cmdLen > 0) {
            cmdExecuteData.addAll(rspData.subList(i, i + cmdLen));
        }

        return checkResult;
    }
}
