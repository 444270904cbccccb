package com.lannovio.etc.sdk.core.protocol;

import static org.junit.Assert.assertEquals;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvCommonCtrlDevChannel;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private static List<Byte> bytes(String hex) {
        return GvConvertUtils.convertByteArray(GvConvertUtils.hexStringToBytes(hex));
    }

    @Test
    public void tlvComposeThenDecomposeRoundTrips() {
        GvCommonCtrlDevChannel channel = new GvCommonCtrlDevChannel((byte) 0xA3);
        List<Byte> longCmd = new ArrayList<>(Collections.nCopies(200, (byte) 0x5A));
        List<Byte> tlv = new ArrayList<>();
        assertEquals(GvSdkResult.SUCCESS, channel.composeTLV(Arrays.asList(bytes("00A40000023F00"), longCmd), tlv));
        // 7 + 2 for the first entry, 200 + 3 for the second: 212 = 0x81 D4.
        assertEquals("8081D40107", GvConvertUtils.bytesToHexString(GvConvertUtils.convertListByte(tlv), 5));
        assertEquals("0281C8", GvConvertUtils.bytesToHexString(GvConvertUtils.convertListByte(tlv), 12, 3));

        // The reader answers with header 0x81 instead of 0x80.
        tlv.set(0, (byte) 0x81);
        List<List<Byte>> out = new ArrayList<>();
        assertEquals(GvSdkResult.SUCCESS, channel.decomposeTLV(tlv, 2, out));
        assertEquals(bytes("00A40000023F00"), out.get(0));
        assertEquals(longCmd, out.get(1));

        assertEquals(GvSdkResult.FRAME_TLV_RSP_HEADER_ERROR, channel.decomposeTLV(bytes("8002010100"), 1, out));
        List<Byte> tooLong = new ArrayList<>(Collections.nCopies(0x180, (byte) 0));
        assertEquals(GvSdkResult.FRAME_TLV_REQ_LEN_ERROR, channel.composeTLV(Collections.singletonList(tooLong), new ArrayList<>()));
    }

    /** Builds the reader's D1 reply to the request frame, with data after the echoed sub command. */
    private static List<Byte> reply(byte sn, String dataHex) {
        int cmdLen = 1 + dataHex.length() / 2;
        List<Byte> frame = bytes(String.format("33%02X00%02X00D100%02X00A3%s", sn, cmdLen + 4, cmdLen, dataHex));
        byte bcc = 0;
        for (int i = 1; i < frame.size(); i++) {
            bcc ^= frame.get(i);
        }
        frame.add(bcc);
        return frame;
    }

    @Test
    public void p700FrameChecksSnBccAndStatus() {
        GvCommonCtrlDevChannel channel = new GvCommonCtrlDevChannel((byte) 0xA3);
        List<Byte> request = channel.pack(null).get(0);
        // 33 SN 80 04 00 | C1 01 00 A3 | BCC
        assertEquals(10, request.size());
        byte sn = request.get(1);

        List<Byte> out = new ArrayList<>();
        assertEquals(GvSdkResult.SUCCESS, channel.unPack(Collections.singletonList(reply(sn, "56322E31")), out));
        assertEquals(bytes("56322E31"), out);

        List<Byte> badBcc = reply(sn, "56322E31");
        badBcc.set(badBcc.size() - 1, (byte) (badBcc.get(badBcc.size() - 1) ^ 0x01));
        assertEquals(GvSdkResult.FRAME_BCC_ERROR, channel.unPack(Collections.singletonList(badBcc), new ArrayList<>()));

        assertEquals(GvSdkResult.FRAME_SN_ERROR,
                channel.unPack(Collections.singletonList(reply((byte) (sn + 1), "56322E31")), new ArrayList<>()));

        // A non-zero reader status maps through GvSdkResult.valueOf.
        List<Byte> failed = reply(sn, "");
        failed.set(6, (byte) GvSdkResult.FIND_OBU_FAILED.getCode());
        failed.set(failed.size() - 1, (byte) (failed.get(failed.size() - 1) ^ failed.get(6)));
        assertEquals(GvSdkResult.FIND_OBU_FAILED, channel.unPack(Collections.singletonList(failed), new ArrayList<>()));
    }
}
