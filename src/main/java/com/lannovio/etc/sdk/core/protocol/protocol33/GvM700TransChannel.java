/*
 * Sends command data exactly as given and returns every received byte unchanged, through one
 * shared instance created on first use.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;

import java.util.List;

// M700透传通道协议
public class GvM700TransChannel extends GvM700Protocol33 {

    private static GvM700TransChannel instance;

    public static GvM700TransChannel getInstance() {
        if (instance == null) {
            synchronized (GvM700TransChannel.class){
                if (instance == null) {
                    instance = new GvM700TransChannel();
                }
            }
        }
        return instance;
    }

    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        return cmdData;
    }

    @Override
    protected GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> outData) {
        // An empty packet fails with FRAME_RSP_LEN_ERROR, which makes unPack stop before any later
        // packets.
        if (rspData.size() > 0) {
            outData.addAll(rspData);
            return GvSdkResult.SUCCESS;
        }
        return GvSdkResult.FRAME_RSP_LEN_ERROR;
    }
}
