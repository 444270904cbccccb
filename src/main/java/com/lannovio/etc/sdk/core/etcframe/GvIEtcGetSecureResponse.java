/*
 * Response contract for a secure read: after parsing, getFile yields the file bytes that were
 * read.
 */
package com.lannovio.etc.sdk.core.etcframe;

import java.util.List;

public interface GvIEtcGetSecureResponse extends GvIEtcResponse {

    /** 获取读取的文件数据 */
    public List<Byte> getFile();
}
