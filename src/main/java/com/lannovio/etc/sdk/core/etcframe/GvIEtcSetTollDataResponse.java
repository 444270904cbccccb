/*
 * Response contract for a toll-data write, giving the returned TAC and authenticator bytes after
 * parsing.
 */
package com.lannovio.etc.sdk.core.etcframe;

import java.util.List;

public interface GvIEtcSetTollDataResponse extends GvIEtcResponse {

    /** 获取写交易标识码 */
    public List<Byte> getTac();

    /** 获取写认证码 */
    public List<Byte> getAuthenticator();
}
