/*
 * Uses the card channel layout of GvP700DsrcCosChannel with the 0xC5 request and 0xD5 response
 * commands.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

public class GvP700Mf1Channel extends GvP700DsrcCosChannel{
    public GvP700Mf1Channel(boolean usePlainText, byte iccNo){
        super((byte) 0xC5, (byte) 0xD5, usePlainText, iccNo);
    }
}
