/*
 * Drives the DSRC module through the native M910bLib. open and close map to DsrcOpen and
 * DsrcClose, and transmit sends the request packets one at a time with DoCommand, collecting one
 * response per request. send and recv are not used, and initCom and unInit do nothing.
 */
package com.lannovio.etc.sdk.core.communicate;

import android.content.Context;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import etc.lannovio.lib.M910bLib;

import java.util.ArrayList;
import java.util.List;

public class GvM700SerialCom extends GvBaseDsrcCom {
    /**
     * Size of the native response buffer; a DoCommand result above this count is treated as a
     * failure.
     */
    private static final int MAX_RSP_BUFF_SIZE = 512;

    @Override
    public GvSdkResult initCom(Context context) {
        return GvSdkResult.SUCCESS;
    }

    @Override
    public GvSdkResult unInit() {
        return GvSdkResult.SUCCESS;
    }

    @Override
    public GvSdkResult open() {
        // A negative return from DsrcOpen is reported as a power-on failure, while zero counts as
        // success.
        return (M910bLib.DsrcOpen() >= 0) ? GvSdkResult.SUCCESS : GvSdkResult.DSRC_POWER_ON_FAILED;
    }

    @Override
    public GvSdkResult close() {
        M910bLib.DsrcClose();
        return GvSdkResult.SUCCESS;
    }

    /**
     * Scratch list reused for every packet; transmit copies it before adding it to rspData, so
     * later packets do not overwrite earlier responses.
     */
    private List<Byte> tmpRspData = new ArrayList<>(128);

    @Override
    public GvSdkResult transmit(List<List<Byte>> reqData, List<List<Byte>> rspData) {
        for (int i = 0; i < reqData.size(); i++) {
            tmpRspData.clear();
            GvSdkResult result = transmitOnePkg(reqData.get(i), tmpRspData);
            // Stops at the first failing packet; responses already gathered stay in rspData.
            if (result != GvSdkResult.SUCCESS) {
                return result;
            }
            rspData.add(new ArrayList<>(tmpRspData));
        }

        return GvSdkResult.SUCCESS;
    }

    @Override
    protected GvSdkResult send(List<Byte> reqData) {
        return GvSdkResult.API_UNSUPPORTED;
    }

    @Override
    protected GvSdkResult recv(List<Byte> rspData) {
        return GvSdkResult.API_UNSUPPORTED;
    }

    // Private method
    private GvSdkResult transmitOnePkg(List<Byte> reqData, List<Byte> rspData) {
        byte[] tmpReqDatas = GvConvertUtils.convertListByte(reqData);
        byte[] tmpRspDatas = new byte[MAX_RSP_BUFF_SIZE];

        LoggerHelper.i("transmit request: " + GvConvertUtils.bytesToHexString(tmpReqDatas, tmpReqDatas.length));

        int ret = M910bLib.DoCommand(tmpReqDatas, tmpReqDatas.length, tmpRspDatas);
        // ret is the response length. Zero, a negative value or more than 512 bytes all return a
        // UART transmit failure and add nothing to rspData.
        if (ret > 0 && ret <= MAX_RSP_BUFF_SIZE) {
            rspData.clear();
            for(int j = 0; j < ret; j++) {
                rspData.add(tmpRspDatas[j]);
            }

           LoggerHelper.i("transmit response: " + GvConvertUtils.bytesToHexString(tmpRspDatas, rspData.size()));

           return GvSdkResult.SUCCESS;
        } else {
            return GvSdkResult.DSRC_UART_TRANSMIT_FAILED;
        }
    }
}
