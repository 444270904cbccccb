/*
 * Runs the SDK against the reader attached through the shadowed USB classes and checks both the
 * results and what the reader recorded: a DSRC firmware update, Mifare 1 authenticate, read and
 * write, CPC discovery with pre-read files, and CPC toll data written then read back. Before each
 * test, attach connects a reader and fetches the public HandsetSDK and core GvHandsetSDK
 * singletons; most checks go through the core object, whose calls return GvSdkResult, while
 * HandsetSDK.updateDsrc returns a plain int. Out values come back through one-element arrays or
 * lists the caller passes in.
 */
package com.lannovio.etc.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lannovio.etc.sdk.api.customization.HandsetSDK;
import com.lannovio.etc.sdk.core.entity.CpcPrereadFile;
import com.lannovio.etc.sdk.core.entity.CpcPrereadInfo;
import com.lannovio.etc.sdk.core.entity.CpcSysInfo;
import com.lannovio.etc.sdk.core.entity.GvTacParam;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import standin.DsrcReaderStandIn;
import standin.UsbLinkStandIn;

/**
 * Reader firmware update, Mifare 1 cards, CPC and toll data, with the reader stand-in on USB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbLinkStandIn.Connection.class, UsbLinkStandIn.Manager.class})
public class UpdateMf1CpcTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DsrcReaderStandIn reader;
    private GvHandsetSDK core;
    private HandsetSDK sdk;

    @Before
    public void attach() throws Exception {
        reader = UsbLinkStandIn.attachReader();
        sdk = HandsetSDK.getInstance(RuntimeEnvironment.getApplication());
        core = GvHandsetSDK.getInstance(RuntimeEnvironment.getApplication());
        UsbLinkStandIn.idle();
    }

    // Turns hex into the List<Byte> form the SDK entities take and return, so results compare with
    // List.equals.
    private static List<Byte> bytes(String hex) {
        return GvConvertUtils.convertByteArray(GvConvertUtils.hexStringToBytes(hex));
    }

    @Test
    public void updateDsrcSendsTheWholeFile() throws Exception {
        // A fixed seed gives the same 2500-byte image on every run.
        byte[] firmware = new byte[2500];
        new Random(7).nextBytes(firmware);
        File file = tmp.newFile("dsrc.bin");
        Files.write(file.toPath(), firmware);
        assertEquals(0, sdk.updateDsrc(file.getPath()));
        // The reader's copy must match byte for byte, so every piece of the file arrived, in
        // order.
        assertArrayEquals(firmware, reader.updatedImage());

        assertEquals(GvSdkResult.FILE_DOES_NOT_EXIST, core.updateDsrc(new File(tmp.getRoot(), "none.bin").getPath()));
    }

    @Test
    public void mifareWriteThenReadBack() {
        // Key type 0x60 is Mifare key A; with card serial 7A1B2C3D, the all-FF transport key opens
        // sector 1.
        assertEquals(GvSdkResult.SUCCESS, core.authMf1(false, (byte) 0, (byte) 0x60, "7A1B2C3D", (byte) 1, "FFFFFFFFFFFF"));
        String[] block = new String[1];
        assertEquals(GvSdkResult.SUCCESS, core.readMf1(false, (byte) 0, (byte) 1, (byte) 0, (byte) 16, block));
        assertEquals("000102030405060708090A0B0C0D0E0F", block[0]);
        assertEquals(GvSdkResult.SUCCESS, core.writeMf1(false, (byte) 0, (byte) 1, (byte) 2, "A1A2A3A4A5A6A7A8A9AAABACADAEAFB0"));
        assertEquals(GvSdkResult.SUCCESS, core.readMf1(false, (byte) 0, (byte) 1, (byte) 2, (byte) 16, block));
        assertEquals("A1A2A3A4A5A6A7A8A9AAABACADAEAFB0", block[0]);

        // After authentication fails with a wrong key, the next read of sector 1 fails too, so the
        // earlier authentication no longer counts.
        assertEquals(GvSdkResult.UNDEFINED_ERROR, core.authMf1(false, (byte) 0, (byte) 0x60, "7A1B2C3D", (byte) 1, "000000000000"));
        assertEquals(GvSdkResult.UNDEFINED_ERROR, core.readMf1(false, (byte) 0, (byte) 1, (byte) 2, (byte) 16, block));
        // A key of 2 bytes instead of 6 is refused as a parameter error.
        assertEquals(GvSdkResult.API_PARAMS_ERROR, core.authMf1(false, (byte) 0, (byte) 0x60, "7A1B2C3D", (byte) 1, "FFFF"));
    }

    @Test
    public void mifareSectorAndBlockRules() {
        String[] block = new String[1];
        // Sector 0 and sector 40 are refused, and so is block 4 of sector 5, since sectors below
        // 32 hold only blocks 0 to 3.
        assertEquals(GvSdkResult.API_PARAMS_ERROR, core.readMf1(false, (byte) 0, (byte) 0, (byte) 0, (byte) 16, block));
        assertEquals(GvSdkResult.API_PARAMS_ERROR, core.readMf1(false, (byte) 0, (byte) 40, (byte) 0, (byte) 16, block));
        assertEquals(GvSdkResult.API_PARAMS_ERROR, core.readMf1(false, (byte) 0, (byte) 5, (byte) 4, (byte) 16, block));
        // Sector 33 block 3 is block (33 - 32) * 16 + 128 + 3 = 147.
        assertEquals(GvSdkResult.SUCCESS, core.authMf1(false, (byte) 0, (byte) 0x60, "7A1B2C3D", (byte) 33, "A0A1A2A3A4A5"));
        assertEquals(GvSdkResult.SUCCESS, core.writeMf1(false, (byte) 0, (byte) 33, (byte) 3, "0F0E0D0C0B0A09080706050403020100"));
        assertArrayEquals(GvConvertUtils.hexStringToBytes("0F0E0D0C0B0A09080706050403020100"), reader.mf1Block(147));
    }

    // Asks for 14 bytes of EF01 from offset 0 and 4 bytes of EF03 from offset 2; findCpc stores
    // what it reads into these entries, so each call gets a fresh map.
    private static HashMap<CpcPrereadFile, CpcPrereadInfo> preread() {
        HashMap<CpcPrereadFile, CpcPrereadInfo> files = new HashMap<>();
        files.put(CpcPrereadFile.EF01, new CpcPrereadInfo(CpcPrereadFile.EF01, (byte) 0, (byte) 14));
        files.put(CpcPrereadFile.EF03, new CpcPrereadInfo(CpcPrereadFile.EF03, (byte) 2, (byte) 4));
        return files;
    }

    @Test
    public void findCpcFillsSysInfoAndPrereadFiles() {
        // Both beacon modes must give the same system info and pre-read data.
        for (boolean variableBeacon : new boolean[]{false, true}) {
            CpcSysInfo info = new CpcSysInfo();
            HashMap<CpcPrereadFile, CpcPrereadInfo> files = preread();
            assertEquals(GvSdkResult.SUCCESS, core.findCpc(info, files, variableBeacon, null, null));
            assertEquals("C9BDB6AB44010001", info.getProvider());
            assertEquals("4401000000001234", info.getCardId());
            assertEquals(bytes("BEA9413132333435000000000001"), files.get(CpcPrereadFile.EF01).getReadData());
            assertEquals(bytes("11111111"), files.get(CpcPrereadFile.EF03).getReadData());
        }
        // With the card marked absent, the search fails with FIND_OBU_FAILED.
        reader.cpc().present = false;
        assertEquals(GvSdkResult.FIND_OBU_FAILED, core.findCpc(new CpcSysInfo(), preread(), true, null, null));
    }

    @Test
    public void tollDataWrittenIsReadBack() {
        // Finds the CPC first so the toll file calls have a card to work on.
        core.findCpc(new CpcSysInfo(), preread(), false, null, null);
        GvTacParam tac = new GvTacParam();
        // Amount 0x64 is 100, and the transaction type is 0x09.
        tac.setTransAmount(bytes("00000064"));
        tac.setTransType((byte) 0x09);
        tac.setTerminalId(bytes("010203040506"));
        tac.setTransSn(bytes("00000001"));
        tac.setTransTime(bytes("20261216120000"));
        tac.setTransStationID(bytes("440102"));
        String[] tacOut = new String[1];
        String[] auth = new String[1];
        // Writes the 10 bytes AABB...2233 at the two-byte offset 00 04 and returns a TAC and an
        // auth code as hex.
        assertEquals(GvSdkResult.SUCCESS, core.setTollData(true, bytes("0102030405060708"), tac,
                Arrays.asList((byte) 0, (byte) 4), bytes("AABBCCDDEEFF00112233"), (byte) 1, tacOut, auth));
        // 8 hex characters is a 4-byte TAC; 16 is an 8-byte auth code.
        assertEquals(8, tacOut[0].length());
        assertEquals(16, auth[0].length());

        List<Byte> veh = new ArrayList<>();
        List<Byte> toll = new ArrayList<>();
        // Reads 14 bytes of vehicle data and 16 bytes of toll data, both from offset 0.
        assertEquals(GvSdkResult.SUCCESS, core.getTollData(null, true, (byte) 0x09, Arrays.asList((byte) 0, (byte) 0),
                (byte) 14, Arrays.asList((byte) 0, (byte) 0), (byte) 16, (byte) 1, veh, toll));
        assertEquals(bytes("BEA9413132333435000000000001"), veh);
        // The 16 bytes read show the write in place: 4 zero bytes, the 10 bytes written at offset
        // 4, then 2 zero bytes up to the end.
        assertEquals(bytes("00000000AABBCCDDEEFF00112233" + "0000"), toll);
    }
}
