/*
 * Response contract for a transfer-channel exchange, returning each APDU reply as its own byte
 * list.
 */
package com.lannovio.etc.sdk.core.etcframe;

import java.util.List;

public interface GvIEtcTransferChannelResponse extends GvIEtcResponse {

    /** 获取返回的 APDU 列表 */
    public List<List<Byte>> getApduLists();
}
