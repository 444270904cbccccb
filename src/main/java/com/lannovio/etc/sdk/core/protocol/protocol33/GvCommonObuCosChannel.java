/*
 * Passes command pair 0xC3/0xD3 and the sub-command to its parent.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

public class GvCommonObuCosChannel extends GvP700CtrlDevChannel{
    public GvCommonObuCosChannel(byte subCmd) {
        super((byte) 0xC3, (byte) 0xD3, subCmd);
    }

}
