package com.lannovio.etc.sdk.core.protocol.protocol33;

public class GvM700UpdateDevChannel extends GvM700CtrlDevChannel {

    public GvM700UpdateDevChannel(byte subCmd) {
        // The codes are written into the parent's static fields for every instance.
        super((byte) -58, (byte) -42, subCmd);
    }

}
