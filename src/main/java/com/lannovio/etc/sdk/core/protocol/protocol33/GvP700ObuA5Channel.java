/*
 * Prepends a timeout and a flag to the parameters before the 0xC3/0xD3 control channel wraps them
 * with its command, length and sub command.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import java.util.ArrayList;
import java.util.List;

public class GvP700ObuA5Channel extends GvP700CtrlDevChannel{
    private short timeout;
    private byte flag;

    public GvP700ObuA5Channel(byte subCmd, short timeout, byte flag){
        super((byte) 0xC3, (byte) 0xD3, subCmd);
        this.timeout = timeout;
        this.flag = flag;
    }

    @Override
    protected List<Byte> makeDataField(List<Byte> cmdData) {
        List<Byte> tmp = new ArrayList<>();

        // The timeout is written low byte first, so 500 (0x01F4) becomes 0xF4 0x01; these three
        // bytes are sent even when cmdData is null.
        tmp.add((byte)(timeout & 0xFF));
        tmp.add((byte)((timeout >> 8) & 0xFF));
        tmp.add(flag);

        if(cmdData != null) tmp.addAll(cmdData);
        return super.makeDataField(tmp);
    }
}
