/*
 * Contract for outgoing frames: getData returns the whole binary command frame as a byte list.
 */
package com.lannovio.etc.sdk.core.etcframe;

import java.util.List;

public interface GvIEtcRequest {

    /** 用于上层应用调用获取二进制命令帧数据 */
    public List<Byte> getData();
}
