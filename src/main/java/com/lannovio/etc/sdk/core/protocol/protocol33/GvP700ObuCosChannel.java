/*
 * A control channel with the 0xC3/0xD3 command pair and a sub command chosen by the caller.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

public class GvP700ObuCosChannel extends GvP700CtrlDevChannel{
    public GvP700ObuCosChannel(byte subCmd){
        super((byte) 0xC3, (byte) 0xD3, subCmd);
    }
}
