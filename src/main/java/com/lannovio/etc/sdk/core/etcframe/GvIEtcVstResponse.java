/*
 * Read-only view of a parsed VST response: OBU ID, system info, preread ICC info, OBE random
 * number, status, equipment byte and chip type. GbVST fills these in parseData, so read them only
 * after it returns SUCCESS.
 */
package com.lannovio.etc.sdk.core.etcframe;

import com.lannovio.etc.sdk.core.GvObuTypeEnum;

import java.util.List;

public interface GvIEtcVstResponse extends GvIEtcResponse {

    public byte[] getObuSysInfo();

    public byte[] getIccInfo();

    public byte[] getObuStatus();

    /** 获取obu mac id */
    public List<Byte> getObuId();

    /** VST响应中是否包含预取的标识 */
    public boolean hasPreread();

    /** 获取OBE随机数 */
    public byte[] getRndOBE();

    /** 获取VST响应中OBU设备类型 */
    public GvObuTypeEnum getObuType();

    /** 获取VST响应中OBU设备标识 */
    public byte getObuEquipment();
}
