/*
 * Runs the M700 control-device framing with request code 0xC6 and response 0xD6.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

public class GvM700UpdateDevChannel extends GvM700CtrlDevChannel {

    public GvM700UpdateDevChannel(byte subCmd) {
        super((byte) 0xC6, (byte) 0xD6, subCmd);
    }

}
