/*
 * Response contract for toll-data reads, exposing the vehicle file and the toll file after
 * parsing.
 */
package com.lannovio.etc.sdk.core.etcframe;

import java.util.List;

public interface GvIEtcGetTollDataResponse extends GvIEtcResponse {

    /** 获取读车辆基本属性数据响应 */
    public List<Byte> getVehFile();

    /** 获取读单次缴费信息数据响应 */
    public List<Byte> getTollFile();
}
