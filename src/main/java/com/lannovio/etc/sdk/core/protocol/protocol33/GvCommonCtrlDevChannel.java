/*
 * Frames requests and checks responses for device-control commands. The request/response command
 * pair defaults to 0xC1/0xD1, and subclasses can pass another pair through the protected
 * constructor. makeDataField writes the request command, a little-endian length counting the
 * sub-command and payload, the sub-command and then the payload. checkRspFrame checks the header,
 * sequence number, checksum, response command, status, lengths and sub-command in that order, then
 * appends the payload bytes that follow the sub-command to cmdExecuteData.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 请求控制设备 公共数据封装类
 */
public class GvCommonCtrlDevChannel extends GvP700Protocol33 {
    private byte mainReqCmd;
    private byte mainRspCmd;
    private byte subCmd;

    public GvCommonCtrlDevChannel(byte subCmd) {
        this((byte) 0xC1, (byte) 0xD1, subCmd);
    }

    protected GvCommonCtrlDevChannel(byte mainReqCmd, byte mainRspCmd, byte subCmd) {
        this.mainReqCmd = mainReqCmd;
        this.mainRspCmd = mainRspCmd;
        this.subCmd = subCmd;
    }

    /**
     * 组织请求数据域
     * @param cmdData  为待打包的数据
     * @return  返回组织好的数据域
     */
    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        List<Byte> tmp = new ArrayList<>();
        tmp.add(mainReqCmd);

        // Example: a 3-byte payload gives cmdLen 4, written as 04 00 before the sub-command, and a
        // null payload gives 1.
        short cmdLen;
        //组织数据域
        if(cmdData == null){
            cmdLen = 1;
        }else {
            cmdLen = (short) (cmdData.size() + 1);
        }

        // 长度域是低字节在前，高字节在后，所以需要转换下
        tmp.add((byte) (cmdLen & 0xFF));
        tmp.add((byte) ((cmdLen >> 8) & 0xFF));

        tmp.add(subCmd);

        if (cmdData != null) {
            tmp.addAll(cmdData);
        }

        return tmp;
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
        // command, 6 status, 7-8 command length, 9 sub-command, and 10 onward data.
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
        checkResult = super.checkFrameCmd(mainRspCmd, rspData.get(i++));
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

        // The data field is the command, status and two length bytes plus cmdLen, so cmdLen 3
        // expects a total length of 7.
        checkResult = super.checkDataFieldLen(transLen, rspFrameDataFieldLen);
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        checkResult = super.checkFrameCmd(subCmd, rspData.get(i++));
        if (checkResult != GvSdkResult.SUCCESS) {
            return checkResult;
        }

        // cmdLen includes the sub-command, so cmdLen - 1 payload bytes are copied, and a length of
        // 1 copies none.
        if (cmdLen > 1) {
            cmdExecuteData.addAll(rspData.subList(i, i + (cmdLen - 1)));
        }

        return checkResult;
    }
}
