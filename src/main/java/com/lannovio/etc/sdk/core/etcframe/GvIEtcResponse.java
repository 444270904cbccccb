/*
 * Base contract for incoming frames: parseData fills the implementing object from bytes and
 * reports a GvSdkResult.
 */
package com.lannovio.etc.sdk.core.etcframe;

import com.lannovio.etc.sdk.core.GvSdkResult;

import java.util.List;

public interface GvIEtcResponse {

    /** 用于上层应用调用解析返回的二进制命令帧数据 */
    public GvSdkResult parseData(List<Byte> inData);
}
