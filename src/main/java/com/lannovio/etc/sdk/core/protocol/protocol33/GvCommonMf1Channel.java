/*
 * Passes request command 0xC5, response command 0xD5, the plaintext flag and the card number to
 * its parent.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

public class GvCommonMf1Channel extends GvP700DsrcCosChannel {
    public GvCommonMf1Channel(boolean isPlainText, byte icNum) {
        super((byte)0xC5, (byte) 0xD5, isPlainText, icNum);
    }
}
