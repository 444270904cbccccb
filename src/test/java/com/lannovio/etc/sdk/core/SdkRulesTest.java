/*
 * Checks the byte layouts and status-word rules that GvHandsetSDK and its entities parse. It
 * covers the 79-byte vehicle record in its passenger and truck forms, card file 0019 with and
 * without its trailing amount, the mapping from COS status words to GvSdkResult, and the layouts
 * of card file 0015 and the OBU system info. Every test runs on pure data; the SDK singleton is
 * only needed for its parse methods, and it is created lazily after the model is set in
 * @BeforeClass.
 */
package com.lannovio.etc.sdk.core;

import static org.junit.Assert.assertEquals;

import com.lannovio.etc.sdk.core.entity.CardFile0019;
import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;
import com.lannovio.etc.sdk.core.entity.ObuVehInfo;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.Charset;

/**
 * The parsing and status rules the reader calls rest on, through GvHandsetSDK.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    /**
     * The plate and text fields are GBK bytes, so the test builds them the way the parser reads
     * them.
     */
    private static final Charset GBK = Charset.forName("GBK");
    private static GvHandsetSDK sdk;

    @BeforeClass
    public static void model() {
        ShadowBuild.setModel("JDN-AL00");
    }

    private static GvHandsetSDK sdk() {
        if (sdk == null) {
            sdk = GvHandsetSDK.getInstance(RuntimeEnvironment.getApplication());
        }
        return sdk;
    }

    /**
     * Builds the 79-byte record: the plate from offset 0, the color at 13, the vehicle type at 14,
     * the user type at 15, and the type-specific block from 16. The rest stays zero and ends up as
     * reserve.
     */
    private static byte[] record(String plate, int color, int type, int userType, String blockHex) {
        byte[] rec = new byte[79];
        byte[] plateBytes = plate.getBytes(GBK);
        System.arraycopy(plateBytes, 0, rec, 0, plateBytes.length);
        rec[13] = (byte) color;
        rec[14] = (byte) type;
        rec[15] = (byte) userType;
        byte[] block = GvConvertUtils.hexStringToBytes(blockHex);
        System.arraycopy(block, 0, rec, 16, block.length);
        return rec;
    }

    @Test
    public void parseVehicleInfoReadsPassengerAndTruckLayouts() {
        // Passenger: length 4500, width 18, height 15, 4 wheels, 2 axles, wheelbase 2700, 5 seats,
        // then description and engine number of 16 bytes each.
        String passenger = "1194" + "12" + "0F" + "04" + "02" + "0A8C" + "000005"
                + GvConvertUtils.bytesToHexString(pad("SEDAN", 16), 16)
                + GvConvertUtils.bytesToHexString(pad("ENG123", 16), 16);
        ObuVehInfo info = new ObuVehInfo();
        // Type byte 1 selects the passenger layout (getMyVehType 0): 0x1194 = 4500, 0x0A8C = 2700,
        // and 000005 = 5 seats. The block is 43 bytes, so 79 - 16 - 43 = 20 bytes are reserve,
        // which is 40 hex characters.
        assertEquals(GvSdkResult.SUCCESS, sdk().parseVehicleInfo(record("京A12345", 0, 1, 0, passenger), info));
        assertEquals("京A12345", info.getLicencePlateNum());
        assertEquals("蓝色", info.getLicencePlateColor());
        assertEquals("一类客车", info.getVehicleType());
        assertEquals("普通用户", info.getVehicleUserType());
        assertEquals(0, info.getMyVehType());
        assertEquals(4500, info.getVehicleLength());
        assertEquals(2700, info.getVehicleWheelBase());
        assertEquals(5, info.getWeitghtOrSeatLimits());
        assertEquals("ENG123", info.getVehicleEngineNumber());
        assertEquals(40, info.getReserve().length());

        // Truck: length, width, height 2 bytes each, load, curb weight and total mass 3 each,
        // seats, VIN 17, description 16.
        String truck = "2EE0" + "00FA" + "0190" + "002710" + "001F40" + "004E20" + "03"
                + GvConvertUtils.bytesToHexString(pad("LVSHCAMB1CE012345", 17), 17)
                + GvConvertUtils.bytesToHexString(pad("BOX", 16), 16);
        info = new ObuVehInfo();
        // Type byte 12 selects the truck layout (getMyVehType 1): 0x2EE0 = 12000, 0x002710 =
        // 10000, 0x004E20 = 20000. The block is 49 bytes, which leaves 14 reserve bytes, or 28 hex
        // characters.
        assertEquals(GvSdkResult.SUCCESS, sdk().parseVehicleInfo(record("粤B9876挂", 1, 12, 6, truck), info));
        assertEquals("粤B9876挂", info.getLicencePlateNum());
        assertEquals("黄色", info.getLicencePlateColor());
        assertEquals("二类货车", info.getVehicleType());
        assertEquals("公务车用户", info.getVehicleUserType());
        assertEquals(1, info.getMyVehType());
        assertEquals(12000, info.getVehicleLength());
        assertEquals(10000, info.getVehicleWeightLimits());
        assertEquals(20000, info.getTotalMass());
        assertEquals(3, info.getSeatLimits());
        assertEquals("LVSHCAMB1CE012345", info.getVin());
        assertEquals(28, info.getReserve().length());

        assertEquals(GvSdkResult.API_PARAMS_ERROR, sdk().parseVehicleInfo(null, info));
    }

    private static byte[] pad(String text, int len) {
        byte[] out = new byte[len];
        byte[] src = text.getBytes(GBK);
        System.arraycopy(src, 0, out, 0, src.length);
        return out;
    }

    @Test
    public void parseCardFile0019SplitsTheRecordAndTheTrailingAmount() {
        String file0019 = "AA2900" + "4401" + "0203" + "05" + "5F5E1000" + "01" + "03" + "123456" + "5F5E1010"
                + GvConvertUtils.bytesToHexString(pad("京A12345", 12), 12) + "00" + "02" + "00C350" + "00"
                + "000003E8";
        CardFile0019 f = new CardFile0019();
        assertEquals(GvSdkResult.SUCCESS, sdk().parseCardFile0019(file0019, f));
        assertEquals("4401", f.getTollNetNo());
        assertEquals("03", f.getEntryExitStatus());
        assertEquals("京A12345", f.getVehiclePlateNumber());
        assertEquals(2, f.getVehicleAlex());
        assertEquals(50000, f.getTotalMass());
        assertEquals(1000, f.getTransAmounts());

        CardFile0019 shortForm = new CardFile0019();
        // 78 hex characters is 39 bytes, the record without its trailing amount, so the amount
        // reads as 0. 76 characters is 38 bytes, which is too short and is refused.
        assertEquals(GvSdkResult.SUCCESS, sdk().parseCardFile0019(file0019.substring(0, 78), shortForm));
        assertEquals(0, shortForm.getTransAmounts());
        assertEquals(GvSdkResult.API_PARAMS_ERROR, sdk().parseCardFile0019(file0019.substring(0, 76), f));
    }

    @Test
    public void judgeCosRspStatusMapsStatusWords() {
        // Only the last 4 hex characters of each response count. Any response not ending in 9000
        // is mapped: 61xx to COS_SW_6100, 63Cx to COS_SW_63C0, 6Cxx to COS_SW_6C00, 6D00 to
        // itself, and others to UNDEFINED_ERROR. A response shorter than a status word gives
        // CATCH_EXCEPTION.
        assertEquals(GvSdkResult.SUCCESS, sdk().judgeCosRspStatus(2, new String[]{"01029000", "9000"}));
        assertEquals(GvSdkResult.COS_SW_6100, sdk().judgeCosRspStatus(2, new String[]{"9000", "6110"}));
        assertEquals(GvSdkResult.COS_SW_63C0, sdk().judgeCosRspStatus(1, new String[]{"63C2"}));
        assertEquals(GvSdkResult.COS_SW_6C00, sdk().judgeCosRspStatus(1, new String[]{"6C2B"}));
        assertEquals(GvSdkResult.COS_SW_6D00, sdk().judgeCosRspStatus(1, new String[]{"6D00"}));
        assertEquals(GvSdkResult.UNDEFINED_ERROR, sdk().judgeCosRspStatus(1, new String[]{"6A82"}));
        assertEquals(GvSdkResult.CATCH_EXCEPTION, sdk().judgeCosRspStatus(1, new String[]{"90"}));
    }

    @Test
    public void cardAndObuInfoByteLayouts() {
        // File 0015 layout: provider 8 bytes, card type 1, version 1, card id 10, start and expiry
        // dates 4 each, plate 12, an unasserted byte, plate color 01 and vehicle type 02.
        byte[] f0015 = GvConvertUtils.hexStringToBytes("C9BDB6AB44010001" + "16" + "40" + "44011234567890123456"
                + "20200101" + "20300101" + GvConvertUtils.bytesToHexString(pad("京A12345", 12), 12) + "00" + "01" + "02");
        CardInfo card = new CardInfo();
        card.setCard0015InfoBytes(f0015);
        assertEquals("C9BDB6AB44010001", card.getProvider());
        assertEquals("16", card.getCardType());
        assertEquals("44011234567890123456", card.getCardId());
        assertEquals("20300101", card.getExpiredDate());
        assertEquals("京A12345", card.getLicencePlateNum());
        assertEquals(1, card.getLicencePlateColorAsInt());
        assertEquals(2, card.getVehicleTypeAsInt());

        // OBU system info layout: provider 8 bytes, two 1-byte fields, serial number 8, signed and
        // expiry dates 4 each, and the tear flag as the last byte.
        byte[] sys = GvConvertUtils.hexStringToBytes("C9BDB6AB44010001" + "01" + "02" + "4401020304050607"
                + "20200101" + "20300101" + "01");
        ObuSysInfo obu = new ObuSysInfo();
        obu.setSysInfoBytes(sys);
        assertEquals("C9BDB6AB44010001", obu.getProvider());
        assertEquals("4401020304050607", obu.getSerialNumber());
        assertEquals("20200101", obu.getSignedDate());
        assertEquals("20300101", obu.getExpiredDate());
        assertEquals(1, obu.getTearFlag());
    }
}
