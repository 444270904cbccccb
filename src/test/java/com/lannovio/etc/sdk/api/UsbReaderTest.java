/*
 * Exercises reader, OBU, card-slot and PSAM calls over USB. Each test starts with a reader
 * attached by UsbLinkStandIn.attachReader, plus both SDK singletons: HandsetSDK, which returns int
 * codes, and GvHandsetSDK, which returns GvSdkResult. Calls on the OBU's card need a successful
 * findObu first, as releaseObuSetsMmiOnlyWhenAsked shows. The reader object records what it
 * received (power, wake state, counters and a command log), so the assertions check both the SDK's
 * answers and what actually reached the device.
 */
package com.lannovio.etc.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannovio.etc.sdk.api.customization.HandsetSDK;
import com.lannovio.etc.sdk.api.customization.entity.CardFile0016;
import com.lannovio.etc.sdk.core.GvHandsetSDK;
import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.entity.CardFile0019;
import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.DsrcReaderStandIn;
import standin.UsbLinkStandIn;

/**
 * Reader, OBU and card calls on a JDN-AL00 handset, through HandsetSDK and GvHandsetSDK, with the
 * reader stand-in on the USB link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbLinkStandIn.Connection.class, UsbLinkStandIn.Manager.class})
public class UsbReaderTest {
    private DsrcReaderStandIn reader;
    private HandsetSDK sdk;
    private GvHandsetSDK core;

    @Before
    public void attach() throws Exception {
        // idle() runs after both getInstance calls, so the tests only start once the attach
        // handling has been given its turn.
        reader = UsbLinkStandIn.attachReader();
        sdk = HandsetSDK.getInstance(RuntimeEnvironment.getApplication());
        core = GvHandsetSDK.getInstance(RuntimeEnvironment.getApplication());
        UsbLinkStandIn.idle();
    }

    // Turns hex into the List<Byte> form that the list-based SDK calls take and fill; for example,
    // "9000" becomes [0x90, 0x00].
    private static List<Byte> bytes(String hex) {
        return GvConvertUtils.convertByteArray(GvConvertUtils.hexStringToBytes(hex));
    }

    @Test
    public void readerOnAndOffOverUsb() throws Exception {
        assertEquals(0, sdk.openDsrc());
        assertTrue(reader.isAwake());
        String[] version = new String[1];
        assertEquals(0, sdk.getDrscVersion(version));
        assertEquals("DSRC-V2.1.0", version[0]);
        // writeDeviceSn and then readDeviceSn shows the serial number round trip through the
        // reader.
        assertEquals(0, sdk.writeDeviceSn("LNV0009999"));
        String[] sn = new String[1];
        assertEquals(0, sdk.readDeviceSn(sn));
        assertEquals("LNV0009999", sn[0]);
        // The array of an earlier read, holding another SN, still only reads.
        sn[0] = "LNV0000001";
        assertEquals(0, sdk.readDeviceSn(sn));
        assertEquals("LNV0009999", sn[0]);
        assertEquals(0, sdk.setDsrcParams((byte) 20, (byte) 1));
        assertEquals(20, reader.power());
        // Power 32 is refused with API_PARAMS_ERROR, and so is a second byte of 2, while 20 with 1
        // is accepted above.
        assertEquals(GvSdkResult.API_PARAMS_ERROR, core.setDsrcParams((byte) 32, (byte) 0));
        assertEquals(GvSdkResult.API_PARAMS_ERROR, core.setDsrcParams((byte) 5, (byte) 2));
        assertEquals(0, sdk.sleepDsrc());
        assertFalse(reader.isAwake());
    }

    @Test
    public void findObuReadsSystemInfoAndPrereadCard() throws Exception {
        ObuSysInfo obu = new ObuSysInfo();
        CardInfo card = new CardInfo();
        assertEquals(0, sdk.findObu(obu, card));
        assertEquals("A1B2C3D4", obu.getObuId());
        assertEquals("4401190100001234", obu.getSerialNumber());
        assertEquals(1, obu.getTearFlag());
        assertTrue(card.getStatus());
        assertEquals("44011901230000012345", card.getCardId());
        assertEquals("京A12345", card.getLicencePlateNum());

        // The three-argument findObu fills a 76-byte config array. Its first 5 bytes are the OBU
        // id A1B2C3D4 followed by 40. Bytes 5-6 are 0001. The 8 bytes at offset 7 and the 8 at
        // offset 33 both hold the provider value that card file 0015 reports in
        // cardFilesThroughTheObu.
        byte[] config = new byte[76];
        assertEquals(GvSdkResult.SUCCESS, core.findObu(new ObuSysInfo(), new CardInfo(), config));
        assertEquals("A1B2C3D440", GvConvertUtils.bytesToHexString(config, 5));
        assertEquals("0001", GvConvertUtils.bytesToHexString(config, 5, 2));
        assertEquals("C9BDB6AB44010001", GvConvertUtils.bytesToHexString(config, 7, 8));
        assertEquals("C9BDB6AB44010001", GvConvertUtils.bytesToHexString(config, 33, 8));

        // With the OBU absent, HandsetSDK returns the int form of FIND_OBU_FAILED, obtained
        // through getCode().
        reader.obu().present = false;
        assertEquals(GvSdkResult.FIND_OBU_FAILED.getCode(), sdk.findObu(new ObuSysInfo(), new CardInfo()));
    }

    @Test
    public void releaseObuSetsMmiOnlyWhenAsked() throws Exception {
        // releaseObu fails while the last findObu failed. After a successful findObu, each call
        // sends one event report, and only a true first argument adds a SetMMI, so the counters go
        // from 0/1 to 1/2.
        reader.obu().present = false;
        sdk.findObu(new ObuSysInfo(), new CardInfo());
        assertEquals(GvSdkResult.FIND_OBU_FAILED.getCode(), sdk.releaseObu(true, (byte) 0, true));
        reader.obu().present = true;
        sdk.findObu(new ObuSysInfo(), new CardInfo());
        assertEquals(0, sdk.releaseObu(false, (byte) 0, true));
        assertEquals(0, reader.obu().setMmiCount);
        assertEquals(1, reader.obu().eventReports);
        assertEquals(0, sdk.releaseObu(true, (byte) 0, true));
        assertEquals(1, reader.obu().setMmiCount);
        assertEquals(2, reader.obu().eventReports);
    }

    @Test
    public void cardFilesThroughTheObu() throws Exception {
        sdk.findObu(new ObuSysInfo(), new CardInfo());
        CardInfo card = new CardInfo();
        assertEquals(0, sdk.readCard0015(1, 1, card));
        assertEquals("C9BDB6AB44010001", card.getProvider());
        int[] balance = new int[1];
        assertEquals(0, sdk.readCard0002(1, 1, balance));
        assertEquals(1000, balance[0]);
        CardFile0019 f0019 = new CardFile0019();
        assertEquals(0, sdk.readCard0019(1, 1, f0019));
        assertEquals("京A12345", f0019.getVehiclePlateNumber());
        CardFile0016 f0016 = new CardFile0016();
        assertEquals(0, sdk.readCard0016(1, 1, f0016));
        assertEquals("张三", f0016.getName().trim());

        String[] f15 = new String[1];
        String[] f19 = new String[1];
        String[] f02 = new String[1];
        // Directory 1001 is entered before readICC, which fills three files: f15 is 100 hex
        // characters (50 bytes), and f02 is 000003E8, a balance of 1000 that matches readCard0002.
        core.enterDir(1, 1, "1001");
        assertEquals(GvSdkResult.SUCCESS, core.readICC(1, 1, f15, f19, f02));
        assertEquals(100, f15[0].length());
        assertEquals("000003E8", f02[0]);
        // Entering a directory the card lacks returns UNDEFINED_ERROR as an int, while the right
        // PIN succeeds and a wrong one maps to COS_SW_63C0.
        assertEquals(GvSdkResult.UNDEFINED_ERROR.getCode(), sdk.enterDir(1, 1, "1002"));
        assertEquals(GvSdkResult.SUCCESS, core.verifyPin(1, 1, "123456"));
        assertEquals(GvSdkResult.COS_SW_63C0, core.verifyPin(1, 1, "654321"));
    }

    @Test
    public void cardCommandsOnTheReaderSlots() throws Exception {
        // UPDATE BINARY of 44 bytes goes in a 63-byte frame, one full USB packet.
        String data = String.join("", Collections.nCopies(44, "A5"));
        assertEquals(GvSdkResult.SUCCESS, core.updatePathFile(0, 0, "0016", (short) 0, (byte) 44, data));
        String[] file = new String[1];
        // Reading the same 44 bytes back from offset 0 shows that the write reached file 0016 in
        // slot 0.
        assertEquals(GvSdkResult.SUCCESS, core.readPathFile(0, 0, "0016", (short) 0, (byte) 44, file));
        assertEquals(data, file[0]);

        String[] uid = new String[1];
        assertEquals(GvSdkResult.SUCCESS, core.readCpuCardUid(uid));
        assertEquals("8E9F0A1B", uid[0]);
        String[] atr = new String[1];
        assertEquals(0, sdk.iccReset((byte) 1, atr));
        assertEquals("013B6A00008131FE45", atr[0]);

        List<List<Byte>> rsp = new ArrayList<>();
        // Both APDUs go in one call and give one response each; the second response carries
        // 000007D0 (2000) followed by the status word 9000.
        assertEquals(0, sdk.dsrcCosCommand(false, (byte) 0,
                Arrays.asList(bytes("00A40000021001"), bytes("805C000204")), rsp));
        assertEquals(bytes("000007D09000"), rsp.get(1));

        String[] terminal = new String[1];
        // Slot 2 holds the PSAM; its terminal id is the same 010203040506 that local consumes
        // report.
        assertEquals(GvSdkResult.SUCCESS, core.psamGetTerminateID(2, terminal));
        assertEquals("010203040506", terminal[0]);

        // The raw trans channel carries a whole control request: C1, length 1, sub command A3.
        List<Byte> raw = new ArrayList<>();
        assertEquals(0, sdk.transChannel(bytes("C10100A3"), raw));
        assertEquals(bytes("D1000C00A3" + GvConvertUtils.string2HexString("DSRC-V2.1.0")), raw);

        String[] rnd = new String[1];
        // 8 random bytes come back as 16 hex characters; a length of 5 is refused before any
        // result is returned.
        assertEquals(GvSdkResult.SUCCESS, core.getChallenge(0, 0, (byte) 8, rnd));
        assertEquals(16, rnd[0].length());
        assertEquals(GvSdkResult.API_PARAMS_ERROR, core.getChallenge(0, 0, (byte) 5, rnd));
        assertTrue(core.externalAuthenticate(0, 0, (byte) 1, bytes("0000000000000000")) != GvSdkResult.SUCCESS);
    }

    @Test
    public void obuCosCommandAndSecureRead() throws Exception {
        sdk.findObu(new ObuSysInfo(), new CardInfo());
        List<List<Byte>> rsp = new ArrayList<>();
        // The log entry "C3A2:" plus the APDU shows that the command reached the reader on the OBU
        // path, and not on a card slot.
        assertEquals(0, sdk.obuCosCommand((byte) 1, Collections.singletonList(bytes("00A40000023F00")), rsp));
        assertEquals(bytes("9000"), rsp.get(0));
        assertTrue(reader.log.contains("C3A2:00A40000023F00"));

        List<Byte> secure = new ArrayList<>();
        assertEquals(0, sdk.getSecure(Arrays.asList((byte) 0, (byte) 0), (byte) 79,
                bytes("0000000000000000"), (byte) 0, (byte) 0, secure));
        // length byte, MAC1 of 8 and the 79-byte record, encrypted
        assertEquals(1 + 8 + 79, secure.size());
    }

    @Test
    public void replyWithBadBccIsRejected() throws Exception {
        // Only the next reply is corrupted: the first call returns FRAME_BCC_ERROR, and the repeat
        // succeeds, so the failure does not persist.
        reader.corruptNextReply();
        assertEquals(GvSdkResult.FRAME_BCC_ERROR.getCode(), sdk.getDrscVersion(new String[1]));
        assertEquals(0, sdk.getDrscVersion(new String[1]));
    }
}
