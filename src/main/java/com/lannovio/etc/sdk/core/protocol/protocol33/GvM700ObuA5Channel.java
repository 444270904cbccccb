/*
 * Prefixes each command with a two-byte timeout (low byte first) and a flag byte. It then hands
 * the result to the control-device framing under codes 0xC3 and 0xD3.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import java.util.ArrayList;
import java.util.List;

public class GvM700ObuA5Channel extends GvM700CtrlDevChannel {
    // 超时时间
    private short timeout;
    // 标志
    private byte flag;

    public GvM700ObuA5Channel (byte subCmd, short timeout, byte flag) {
        super((byte) 0xC3, (byte) 0xD3, subCmd);
        this.timeout = timeout;
        this.flag = flag;
    }

    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        List<Byte> tmp = new ArrayList<>();
        tmp.add((byte)(timeout & 0x00FF));
        tmp.add((byte)((timeout >> 8) & 0x00FF));
        tmp.add(flag);

        // The prefix adds 3 to the length the parent writes, so 2 command bytes give a length of
        // 6.
        tmp.addAll(cmdData);

        return super.makeDataField(tmp);
    }
}
