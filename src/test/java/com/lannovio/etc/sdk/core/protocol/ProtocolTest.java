/*
 * Builds and parses protocol-33 frames in memory with no device: TLV packing of several APDUs,
 * splitting long requests over frames, the serial number, BCC and status checks on replies for the
 * control, antenna and MMI channels, M700 frames, and GB and CPC VST parsing. reply and withBcc
 * hand-build reader answers in the form unPack expects, so each failure case changes one field of
 * an otherwise valid frame.
 */
package com.lannovio.etc.sdk.core.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.etcframe.GbVST;
import com.lannovio.etc.sdk.core.etcframe.GvCpcVST;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvCommon433Channel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvCommonCtrlDevChannel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvCommonDevMMIChannel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvM700CtrlDevChannel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvM700UpdateDevChannel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvP700433Channel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvP700DevMMIChannel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvP700Protocol33;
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
        // Offset 12 is header 1 + length 2 + first entry 9; the second entry starts with tag 02
        // and long-form length 81 C8, which is 200.
        assertEquals("0281C8", GvConvertUtils.bytesToHexString(GvConvertUtils.convertListByte(tlv), 12, 3));

        // The reader answers with header 0x81 instead of 0x80.
        tlv.set(0, (byte) 0x81);
        List<List<Byte>> out = new ArrayList<>();
        // Decomposing takes the entry count, here 2, and gives each entry's data without tag or
        // length.
        assertEquals(GvSdkResult.SUCCESS, channel.decomposeTLV(tlv, 2, out));
        assertEquals(bytes("00A40000023F00"), out.get(0));
        assertEquals(longCmd, out.get(1));

        // A reply header of 0x80, the request header, is refused.
        assertEquals(GvSdkResult.FRAME_TLV_RSP_HEADER_ERROR, channel.decomposeTLV(bytes("8002010100"), 1, out));
        // Cut short inside the second entry: a length error.
        assertEquals(GvSdkResult.FRAME_TLV_RSP_LEN_ERROR, channel.decomposeTLV(tlv.subList(0, 20), 2, out));
        // A single entry of 0x180 bytes is too long to compose.
        List<Byte> tooLong = new ArrayList<>(Collections.nCopies(0x180, (byte) 0));
        assertEquals(GvSdkResult.FRAME_TLV_REQ_LEN_ERROR, channel.composeTLV(Collections.singletonList(tooLong), new ArrayList<>()));
    }

    @Test
    public void longRequestFramesCountTheFramesToCome() {
        // 5 bytes of command and length, then 600 of data: frames of 250, 250 and 105 bytes.
        List<List<Byte>> frames = new GvCommonCtrlDevChannel((byte) 0xA0)
                .pack(new ArrayList<>(Collections.nCopies(600, (byte) 0x11)));
        assertEquals(3, frames.size());
        // Byte 2 counts the frames still to come, with bit 0x80 on the first frame: 0x80 | 2, then
        // 1, then 0.
        assertEquals((byte) 0x82, (byte) frames.get(0).get(2));
        assertEquals((byte) 0x01, (byte) frames.get(1).get(2));
        assertEquals((byte) 0x00, (byte) frames.get(2).get(2));
    }

    /** Builds the reader's D1 reply to the request frame, with data after the echoed sub command. */
    private static List<Byte> reply(byte sn, String dataHex) {
        // Frame: 33, SN, 00, two-byte length low byte first, D1, status, two-byte sub command
        // length, A3, data; for 4 data bytes cmdLen is 5 and the frame length 9, counted from D1
        // to the end of the data.
        int cmdLen = 1 + dataHex.length() / 2;
        return withBcc(String.format("33%02X00%02X00D100%02X00A3%s", sn, cmdLen + 4, cmdLen, dataHex));
    }

    private static List<Byte> withBcc(String frameHex) {
        List<Byte> frame = bytes(frameHex);
        byte bcc = 0;
        // The BCC is the XOR of every byte after the 0x33 head.
        for (int i = 1; i < frame.size(); i++) {
            bcc ^= frame.get(i);
        }
        frame.add(bcc);
        return frame;
    }

    @Test
    public void p700FrameChecksSnBccAndStatus() {
        GvCommonCtrlDevChannel channel = new GvCommonCtrlDevChannel((byte) 0xA3);
        // A single frame with no data is 10 bytes; its serial number at index 1 must come back in
        // the reply.
        List<Byte> request = channel.pack(null).get(0);
        // 33 SN 80 04 00 | C1 01 00 A3 | BCC
        assertEquals(10, request.size());
        byte sn = request.get(1);

        List<Byte> out = new ArrayList<>();
        // unPack returns only the data after the echoed sub command.
        assertEquals(GvSdkResult.SUCCESS, channel.unPack(Collections.singletonList(reply(sn, "56322E31")), out));
        assertEquals(bytes("56322E31"), out);

        List<Byte> badBcc = reply(sn, "56322E31");
        // Flipping the low bit of the BCC is enough to fail the check.
        badBcc.set(badBcc.size() - 1, (byte) (badBcc.get(badBcc.size() - 1) ^ 0x01));
        assertEquals(GvSdkResult.FRAME_BCC_ERROR, channel.unPack(Collections.singletonList(badBcc), new ArrayList<>()));

        // A reply carrying the next serial number instead of the request's is refused.
        assertEquals(GvSdkResult.FRAME_SN_ERROR,
                channel.unPack(Collections.singletonList(reply((byte) (sn + 1), "56322E31")), new ArrayList<>()));

        // A non-zero reader status maps through GvSdkResult.valueOf.
        List<Byte> failed = reply(sn, "");
        failed.set(6, (byte) GvSdkResult.FIND_OBU_FAILED.getCode());
        // The status byte was 0, so XORing the new value into the BCC keeps it right and the
        // status check, not the BCC check, decides.
        failed.set(failed.size() - 1, (byte) (failed.get(failed.size() - 1) ^ failed.get(6)));
        assertEquals(GvSdkResult.FIND_OBU_FAILED, channel.unPack(Collections.singletonList(failed), new ArrayList<>()));
    }

    @Test
    public void antennaAndMmiChannelsReturnTheWholeData() {
        // D4 reply from antenna 2: status, antenna, length of sub command 10 and data, then data.
        for (GvP700Protocol33 channel : new GvP700Protocol33[]{
                new GvCommon433Channel((byte) 2, (byte) 0x10), new GvP700433Channel((byte) 2, (byte) 0x10)}) {
            // Frame: D4, status 00, antenna 02, length 04 00, sub command 10, data 0A0B0C; both
            // antenna channel classes must return just the 3 data bytes.
            byte sn = channel.pack(null).get(0).get(1);
            List<Byte> out = new ArrayList<>();
            assertEquals(GvSdkResult.SUCCESS, channel.unPack(Collections.singletonList(
                    withBcc(String.format("33%02X000900D400020400100A0B0C", sn))), out));
            assertEquals(bytes("0A0B0C"), out);
        }
        // D7 reply with no sub command: one byte of length 1 is data.
        for (GvP700Protocol33 channel : new GvP700Protocol33[]{new GvCommonDevMMIChannel(), new GvP700DevMMIChannel()}) {
            // Frame: D7, status 00, length 01 00, then the data byte 5A.
            byte sn = channel.pack(bytes("01")).get(0).get(1);
            List<Byte> out = new ArrayList<>();
            assertEquals(GvSdkResult.SUCCESS, channel.unPack(Collections.singletonList(
                    withBcc(String.format("33%02X000500D70001005A", sn))), out));
            assertEquals(bytes("5A"), out);
        }
    }

    @Test
    public void m700ChannelsKeepTheirOwnCodes() {
        GvM700CtrlDevChannel version = new GvM700CtrlDevChannel((byte) 0xA3);
        new GvM700UpdateDevChannel((byte) 0xA1);
        // The M700 channel packs the bare command C1 01 00 A3 with no 33 head, serial number or
        // BCC, unlike the 10-byte P700 control frame.
        assertEquals(bytes("C10100A3"), version.pack(null).get(0));
    }

    private static final String VST_HEAD = "A1B2C3D4" + "C00391D0" + "00" + "01C101" + "20"
            + "27" + String.join("", Collections.nCopies(26, "11"));

    @Test
    public void vstFramesTakeOnlyTheFieldsTheyHold() {
        GbVST vst = new GbVST();
        String icc = "28" + String.join("", Collections.nCopies(43, "22"));
        // A frame with the ICC file present reports pre-read data.
        assertEquals(GvSdkResult.SUCCESS, vst.parseData(bytes(VST_HEAD + icc + "01020304" + "40" + "0001")));
        assertTrue(vst.hasPreread());
        // The ICC bit is set but no ICC file follows: configuration comes next.
        assertEquals(GvSdkResult.SUCCESS, vst.parseData(bytes(VST_HEAD + "01020304" + "10" + "0002")));
        assertEquals(0x10, vst.getObuEquipment());
        assertFalse(vst.hasPreread());

        GvCpcVST cpc = new GvCpcVST();
        String cpcFrame = "A1B2C3D4" + "C00391D0" + "00" + "01C201" + "80" + "02" + "4401" + "00" + "0000";
        assertEquals(GvSdkResult.SUCCESS, cpc.parseData(bytes(cpcFrame)));
        // A second parse of the same frame still leaves EF01 as 4401 alone, so parsing replaces
        // fields rather than adding to the previous call's values.
        assertEquals(GvSdkResult.SUCCESS, cpc.parseData(bytes(cpcFrame)));
        assertEquals(bytes("4401"), cpc.getCpcEf01In3F00());
        // The OBU id is the first 4 bytes of the frame.
        assertEquals(bytes("A1B2C3D4"), cpc.getObuId());
    }
}
