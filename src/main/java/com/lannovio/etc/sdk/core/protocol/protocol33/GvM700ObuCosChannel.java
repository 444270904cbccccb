/*
 * Frames commands as main code, length, sub command and data, and parses replies as code, status,
 * length, sub command and data. All codes live in static fields, so every instance shares them.
 * getInstance builds the single instance on first use and afterwards only swaps the static sub
 * command, so callers get the sub command of the latest getInstance call.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class GvM700ObuCosChannel extends GvM700Protocol33 {
    // 指令码
    private static byte mainReqCmd;
    private static byte mainRspCmd;

    private static byte subCmd;

    private static GvM700ObuCosChannel instance;

    /**
     * Leaves the static codes as they are.
     */
    private GvM700ObuCosChannel() {}

    private GvM700ObuCosChannel(byte subCmd) {
        this((byte) 0xC3, (byte) 0xD3, subCmd);
    }

    public static GvM700ObuCosChannel getInstance(byte subCmd) {
        if (instance == null) {
            synchronized (GvM700ObuCosChannel.class) {
                if (instance == null) {
                    instance = new GvM700ObuCosChannel(subCmd);
                }
            }
        } else {
            // The main codes set on first creation stay, and only the sub command changes, for
            // every caller at once.
            GvM700ObuCosChannel.subCmd = subCmd;
        }

        return instance;
    }

    protected GvM700ObuCosChannel(byte mainReqCmd, byte mainRspCmd, byte subCmd) {
        GvM700ObuCosChannel.mainReqCmd = mainReqCmd;
        GvM700ObuCosChannel.mainRspCmd = mainRspCmd;
        // Because these writes go to static fields, constructing any instance, subclasses
        // included, replaces the codes the shared instance sends and checks.
        GvM700ObuCosChannel.subCmd = subCmd;
    }

    /**
     * Cleared on each makeDataField call, so the returned list is overwritten by the next pack.
     */
    private List<Byte> tmp = new ArrayList<Byte>();

    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        // 清空，用于保存数据的临时对象
        tmp.clear();

        // 指令码
        tmp.add(mainReqCmd);
        // 指令长度
        short cmdLen;
        if (cmdData == null) {
            cmdLen = 1; // 仅命令字
        } else {
            cmdLen = (short)(cmdData.size() + 1); // 命令字长度 + 数据长度
        }
        tmp.add((byte)(cmdLen & 0x00FF));
        tmp.add((byte)((cmdLen >> 8) & 0x00FF));
        // 子指令
        tmp.add(subCmd);
        // 指定数据
        if (cmdData != null) {
            tmp.addAll(cmdData);
        }
        return tmp;
    }

    @Override
    protected GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> outData) {
        int offset = 0;
        GvSdkResult result;

        // 检查主指令码
        result = super.checkFrameCmd(mainRspCmd, rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // 检查执行状态信息
        LoggerHelper.i("Frame status: " + String.format("%02X", rspData.get(offset)));
        result = super.checkFrameExecStatus(rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // 指令长度
        short rspCmdLen = GvConvertUtils.convertLen(rspData.get(offset++), rspData.get(offset++));

        // 检查子指令码
        result = super.checkFrameCmd(subCmd, rspData.get(offset++));
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // 取得指令返回
        if (rspCmdLen > 1) {
            // Copies from index 5 to the end of the frame.
            outData.addAll(rspData.subList(offset, rspData.size()));
        }

        return result;
    }
}
