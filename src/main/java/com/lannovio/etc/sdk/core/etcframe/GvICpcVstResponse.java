package com.lannovio.etc.sdk.core.etcframe;

import java.util.List;

/**
 * Each preread list is filled only when its option bit was set in the parsed frame.
 */
public interface GvICpcVstResponse extends GvIEtcResponse {

    /** 获取 3f00 下的预取的 ef01 文件 */
    List<Byte> getCpcEf01In3F00();

    /** 获取 df01 下的预取的 ef03 文件 */
    List<Byte> getCpcEf03InDF01();

    /** 获取 df01 下的预取的 ef01 文件 */
    List<Byte> getCpcEf01InDF01();

    /** 获取 df01 下的预取的 ef02 文件 */
    List<Byte> getCpcEf02InDF01();

    /** 获取 OBU mac id */
    List<Byte> getObuId();

    /** 获取 Equipment Info */
    byte getEquipmentInfo();

    /** 获取 Equipment Status */
    byte[] getEquipmentStatus();
}
