/*
 * Runs local-key parking flows, where the reader's PSAM in slot 2 decrypts the vehicle record,
 * checks its MAC and signs the debits. The API tests go through EtcParkingChargeAPI with OBU
 * verification switched on in setup. The rest call LocalTradeApi or GvHandsetSDK's PSAM commands
 * directly: a contact-card consume in slot 0, padded DES and SM4 encryption, and the access
 * credentials and authenticator. The reader object's OBU, card and slot state is checked after
 * each flow.
 */
package com.lannovio.etc.sdk.api.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannovio.etc.sdk.api.parking.local.LocalTradeApi;
import com.lannovio.etc.sdk.api.parking.local.PsamConfig;
import com.lannovio.etc.sdk.core.GvAlgorithmEnum;
import com.lannovio.etc.sdk.core.GvHandsetSDK;
import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.entity.EtcInfo;
import com.lannovio.etc.sdk.core.entity.KeyChannel;
import com.lannovio.etc.sdk.core.entity.ObuVehInfo;
import com.lannovio.etc.sdk.core.entity.TransInfo;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DsrcReaderStandIn;
import standin.UsbLinkStandIn;

/**
 * Parking with the reader's PSAM (local keys), through EtcParkingChargeAPI and LocalTradeApi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbLinkStandIn.Connection.class, UsbLinkStandIn.Manager.class})
public class LocalParkingTest {
    private DsrcReaderStandIn reader;
    private EtcParkingChargeAPI api;
    private GvHandsetSDK core;

    @Before
    public void attach() throws Exception {
        reader = UsbLinkStandIn.attachReader();
        api = EtcParkingChargeAPI.getInstance(RuntimeEnvironment.getApplication());
        core = GvHandsetSDK.getInstance(RuntimeEnvironment.getApplication());
        UsbLinkStandIn.idle();
        // With verification on, consume checks the plate and the OBU's tear status;
        // consumeRefusesWrongPlateLowBalanceAndTornObu turns it off at the end to show that the
        // checks go away.
        api.isVerifyObu(true);
    }

    @Test
    public void getEtcInfoReadsObuCardAndBalance() {
        Result<EtcInfo> r = api.getEtcInfo();
        assertEquals(r.getMsg(), 0, r.getCode());
        assertEquals("4401190100001234", r.getData().getObuSysInfo().getSerialNumber());
        assertEquals("京A12345", r.getData().getCardInfo().getLicencePlateNum());
        assertEquals(1000, r.getData().getCardInfo().getCardBalance());
    }

    @Test
    public void vehicleRecordIsDecryptedAndCheckedByThePsam() {
        Result<ObuVehInfo> r = api.getObuVehInfo(KeyChannel.LOCAL);
        assertEquals(r.getMsg(), 0, r.getCode());
        assertEquals("京A12345", r.getData().getLicencePlateNum());
        assertEquals("一类客车", r.getData().getVehicleType());
        assertEquals(4500, r.getData().getVehicleLength());

        // With the vehicle record tampered, the PSAM's MAC check fails. The call returns
        // DEVICE_SDK_RSP_ERROR, and the message starts with READ_VEH_CHECK_MAC_FAILED's code and
        // "-".
        reader.obu().tamperVehicleRecord = true;
        r = api.getObuVehInfo(KeyChannel.LOCAL);
        assertEquals(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), r.getCode());
        assertTrue(r.getMsg(), r.getMsg().startsWith(GvSdkResult.READ_VEH_CHECK_MAC_FAILED.getCode() + "-"));
    }

    @Test
    public void vehicleCiphertextComesBackWhole() {
        Result<String> r = api.getObuVehCiphertext();
        assertEquals(0, r.getCode());
        // 2 × (1 + 8 + 79) = 176 hex characters: the length byte, the 8-byte MAC and the 79-byte
        // record, the same layout getSecure returns.
        assertEquals(2 * (1 + 8 + 79), r.getData().length());
    }

    @Test
    public void consumeDebitsTheObuCard() {
        Result<TransInfo> r = api.consume(KeyChannel.LOCAL, "京A12345", 150);
        assertEquals(r.getMsg(), 0, r.getCode());
        // 1000 - 150 = 850. The TAC is 4 bytes (8 hex characters), and the terminal number is the
        // PSAM's 010203040506.
        assertEquals(850, r.getData().getCardBalance());
        assertEquals(8, r.getData().getTac().length());
        assertEquals("010203040506", r.getData().getTerminalNo());
        assertEquals(850, reader.obu().icc().balance());
    }

    @Test
    public void consumeRefusesWrongPlateLowBalanceAndTornObu() {
        // Each refusal leaves the card at 1000. A wrong plate and 2000 > 1000 fail first; then
        // status[1] = 0 marks the OBU as removed. Once verification is off, the wrong plate passes
        // and 1000 - 10 = 990.
        Result<TransInfo> r = api.consume(KeyChannel.LOCAL, "粤B00000", 10);
        assertTrue(r.getMsg(), r.getMsg().startsWith(GvSdkResult.CONSUME_LICENSE_PLATE_NUMBER_INCONFORMITY.getCode() + "-"));
        r = api.consume(KeyChannel.LOCAL, "京A12345", 2000);
        assertTrue(r.getMsg(), r.getMsg().startsWith(GvSdkResult.CARD_INSUFFICIENT_BALANCE.getCode() + "-"));

        reader.obu().status[1] = 0x00;
        r = api.consume(KeyChannel.LOCAL, "京A12345", 10);
        assertTrue(r.getMsg(), r.getMsg().startsWith(GvSdkResult.THE_OBU_HAS_BEEN_REMOVED.getCode() + "-"));
        api.isVerifyObu(false);
        r = api.consume(KeyChannel.LOCAL, "粤B00000", 10);
        assertEquals(r.getMsg(), 0, r.getCode());
        assertEquals(990, reader.obu().icc().balance());
    }

    @Test
    public void contactCardConsumeWithMethodZeroWritesFile0019() {
        PsamConfig psam = new PsamConfig();
        psam.setPsamSlot(2);
        psam.setPsamDecodeVehKeyId("5903");
        psam.setPsamDecodeVehDir("DF01");
        psam.setPsamConsumeDir("DF01");
        // 43 bytes (86 hex characters), in the same layout that SdkRulesTest parses, ending in
        // 00000064, an amount of 100 that matches the debit below.
        String file0019 = "AA2900" + "4401" + "0909" + "07" + "5F5E2000" + "01" + "04" + "654321" + "5F5E2010"
                + "BEA94131323334350000000000" + "02" + "000000" + "00" + "00000064";
        TransInfo trans = new TransInfo();
        // The slot 0 card starts at 2000, so a debit of 100 leaves 1900. Afterwards, file 0019 in
        // directory 1001 holds exactly the 43 given bytes.
        GvSdkResult result = LocalTradeApi.getInstance(core).localCardConsume(0, 0, psam, 100, file0019, "京A12345", trans);
        assertEquals(GvSdkResult.SUCCESS, result);
        assertEquals(1900, trans.getCardBalance());
        assertEquals(0x09, trans.getTransType());
        assertEquals(file0019, GvConvertUtils.bytesToHexString(reader.slot(0).file("1001", "0019"), 43));

        // A null file0019 is refused with API_PARAMS_ERROR.
        assertEquals(GvSdkResult.API_PARAMS_ERROR,
                LocalTradeApi.getInstance(core).localCardConsume(0, 0, psam, 100, null, "京A12345", trans));
    }

    @Test
    public void psamCipherDataEncryptsPaddedBlocks() {
        // Selecting DF01 and deriving the key in slot 2 must come before psamCipherData, which
        // encrypts with that derived key.
        assertEquals(GvSdkResult.SUCCESS, core.enterDir(0, 2, "DF01"));
        assertEquals(GvSdkResult.SUCCESS, core.localPsamDivKey(2, "2801", "0102030405060708"));
        List<Byte> out = new ArrayList<>();
        assertEquals(GvSdkResult.SUCCESS, core.psamCipherData(GvAlgorithmEnum.DES, 2,
                Arrays.asList((byte) 1, (byte) 2, (byte) 3), out));
        assertEquals(8, out.size());
        String[] plain = new String[1];
        assertEquals(GvSdkResult.SUCCESS, core.localPsamDecode(2,
                GvConvertUtils.bytesToHexString(GvConvertUtils.convertListByte(out), out.size()), plain));
        // Decryption shows the padding: 3 data bytes, then 80, then zeros up to one 8-byte DES
        // block.
        assertEquals("0102038000000000", plain[0]);

        assertEquals(GvSdkResult.SUCCESS, core.psamCipherData(GvAlgorithmEnum.SM4, 2, Arrays.asList((byte) 1), out));
        // One byte under SM4 fills one 16-byte block. The list is refilled and not appended to, so
        // its size is 16 and not 8 + 16 = 24.
        assertEquals(16, out.size());
        assertEquals(GvSdkResult.API_PARAMS_ERROR, core.psamCipherData(GvAlgorithmEnum.DES, 5, Arrays.asList((byte) 1), out));
    }

    @Test
    public void accessCredentialsAndAuthenticatorComeFromThePsam() {
        List<Byte> ac1 = new ArrayList<>();
        List<Byte> ac2 = new ArrayList<>();
        // Both calls share the key and factor and differ only in the last random byte, which is
        // what lets the XOR comparison below isolate its effect.
        assertEquals(GvSdkResult.SUCCESS, core.calcAccessCredentials(2, "2801", "0102030405060708", "0000000000000000", ac1));
        assertEquals(GvSdkResult.SUCCESS, core.calcAccessCredentials(2, "2801", "0102030405060708", "00000000000000FF", ac2));
        assertEquals(8, ac1.size());
        // The credential folds the PSAM's 16-byte answer in halves, so the randoms' difference stays.
        assertEquals((byte) 0xFF, (byte) (ac1.get(7) ^ ac2.get(7)));
        assertEquals(ac1.get(0), ac2.get(0));

        String[] auth = new String[1];
        // The authenticator must equal localPsamCalcMAC over the data padded with zeros to 16
        // bytes, with the same AABBCCDD initial value and the same derived key. A random of 1 byte
        // ("00") is refused.
        assertEquals(GvSdkResult.SUCCESS, core.calcAuthenticator(2, "2801", "0102030405060708",
                "1122334455667788", "AABBCCDD", auth));
        core.localPsamDivKey(2, "2801", "0102030405060708");
        String[] mac = new String[1];
        assertEquals(GvSdkResult.SUCCESS, core.localPsamCalcMAC(2, "11223344556677880000000000000000", "AABBCCDD", 8, mac));
        assertEquals(mac[0], auth[0]);
        assertEquals(GvSdkResult.API_PARAMS_ERROR, core.calcAccessCredentials(2, "2801", "0102030405060708", "00", ac1));
    }
}
