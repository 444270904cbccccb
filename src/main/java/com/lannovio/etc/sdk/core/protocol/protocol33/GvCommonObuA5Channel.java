/*
 * Prefixes each payload with a timeout and a flag byte, then hands the result to the parent's
 * data-field framing under command pair 0xC3/0xD3.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 请求外部IC卡与OBU交易指令
 */

public class GvCommonObuA5Channel extends GvP700CtrlDevChannel{
    private short timeout;
    private byte flag;
    public GvCommonObuA5Channel(byte subCmd, short timeout, byte flag) {
        super((byte) 0xC3, (byte) 0xD3, subCmd);
        this.timeout = timeout;
        this.flag = flag;
    }

    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        List<Byte> tmp = new ArrayList<>();

        //超时时间
        tmp.add((byte)(timeout & 0xff));
        // The timeout goes low byte first, so 500 (0x01F4) becomes F4 01, and cmdData must be
        // non-null.
        tmp.add((byte) ((timeout >> 8) & 0xFF));
        tmp.add(flag);

        tmp.addAll(cmdData);

        return super.makeDataField(tmp);
    }
}
