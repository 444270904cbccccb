/*
 * Frames card-command data with a type byte that holds the plain-text flag in bit 0 and the card
 * number in bits 4 to 7. Responses are stripped of their header, so only the card's reply reaches
 * outData. getInstance hands out one shared instance and rewrites its type byte on each call, so
 * every holder of that instance sends with the settings of the latest call. Subclasses choose
 * other command codes through the protected constructor.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class GvM700DsrcCosChannel extends GvM700Protocol33 {
    // 数据类型
    // D0: 发送指令数据类型，0：密文；1：明文
    // D4-D7: 卡号
    private byte dataType = 0;

    // 指令码
    private byte mainReqCmd;
    private byte mainRspCmd;

    private static GvM700DsrcCosChannel instance;

    public static GvM700DsrcCosChannel getInstance(boolean usePlainText, byte iccNo) {
        if (instance == null) {
            synchronized (GvM700DsrcCosChannel.class) {
                if (instance == null) {
                    instance = new GvM700DsrcCosChannel();
                }
            }
        }

        instance.setUsePlainText(usePlainText);
        instance.setIccNo(iccNo);

        return instance;
    }

    public GvM700DsrcCosChannel setUsePlainText(boolean usePlainText) {
        if (usePlainText) {
            dataType |= 0x01;
        } else {
            dataType &= ~0x01;
        }

        return this;
    }

    public GvM700DsrcCosChannel setIccNo(byte iccNo) {
        // Bits 0 to 3 are kept and the card number is shifted into the high nibble, so iccNo 2
        // with plain text on gives 0x21.
        dataType = (byte) ((dataType & 0x0F) | (iccNo << 4));

        return this;
    }

    private GvM700DsrcCosChannel() {
        this.mainReqCmd = (byte) 0xC2;
        this.mainRspCmd = (byte) 0xD2;
    }

    private GvM700DsrcCosChannel(boolean usePlainText, byte iccNo) {
        this((byte) 0xC2, (byte) 0xD2, usePlainText, iccNo);
    }

    protected GvM700DsrcCosChannel(byte mainReqCmd, byte mainRspCmd, boolean usePlainText, byte iccNo) {
        this.mainReqCmd = mainReqCmd;
        this.mainRspCmd = mainRspCmd;

        dataType = 0;

        if (usePlainText) {
            dataType |= 0x01;
        }

        // Here the shifted value is masked with 0xF0, so only the low 4 bits of iccNo reach the
        // type byte.
        dataType |= (iccNo << 4) & 0xF0;
    }

    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        List<Byte> tmp = new ArrayList<Byte>();

        // 指令码
        tmp.add(mainReqCmd);
        // 指令长度
        short cmdLen = (short)cmdData.size();

        // 类型
        tmp.add(dataType);

        // Unlike the control channel, the length counts only the command data and follows the type
        // byte, so 5 data bytes give C2, type, 05, 00 and then the data.
        tmp.add((byte)(cmdLen & 0x00FF));
        tmp.add((byte)((cmdLen >> 8) & 0x00FF));

        tmp.addAll(cmdData);
        return tmp;
    }

    @Override
    protected GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> outData) {
        int offset = 0;
        GvSdkResult result;

        result = super.checkFrameCmd(mainRspCmd, rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }
        LoggerHelper.i("Frame status: " + String.format("%02X", rspData.get(offset)));

        result = super.checkFrameExecStatus(rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // 类型
        offset++;

        short rspCmdLen = GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));
        if (rspCmdLen > 0) {
            // Whenever the length is positive, all bytes after it are copied, so the copy is
            // bounded by the frame size, not by rspCmdLen.
            outData.addAll(rspData.subList(offset, rspData.size()));
        }

        return result;
    }
}
