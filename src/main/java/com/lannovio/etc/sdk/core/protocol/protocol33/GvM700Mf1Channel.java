/*
 * Reuses the GvM700DsrcCosChannel framing and parsing with request code 0xC5 and response code
 * 0xD5.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

public class GvM700Mf1Channel extends GvM700DsrcCosChannel {

    public GvM700Mf1Channel(boolean usePlainText, byte iccNo) {
        super((byte) 0xC5, (byte) 0xD5, usePlainText, iccNo);
    }
}
