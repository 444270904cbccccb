/*
 * Runs one Robolectric test that sets the handset model from example.model and builds a reader
 * from the data file; M700 and P700 reach that reader over a socat serial pair, which the finally
 * block closes, and every other model reaches it over the shadowed USB link. The SDK calls then
 * run in order: open the reader, read its versions and serial, find the OBU and card, read card
 * files, send a SELECT through the OBU, then release the OBU and put the reader to sleep. Next
 * come parking reads and a consume with local keys, then the same with cloud keys; the plate used
 * is empty when the local vehicle read gave no data. Last come a firmware update with 2500 seeded
 * random bytes, checked against what the reader stored, then Mifare and CPC calls and the
 * GvInterface_ZJ facade, with each int code printed as OK for 0 or as an error.
 */
package standin;

import android.app.Application;

import com.lannovio.etc.sdk.api.customization.HandsetSDK;
import com.lannovio.etc.sdk.api.parking.EtcParkingChargeAPI;
import com.lannovio.etc.sdk.api.parking.Result;
import com.lannovio.etc.sdk.core.GvHandsetSDK;
import com.lannovio.etc.sdk.core.GvInterface_ZJ;
import com.lannovio.etc.sdk.core.entity.CardFile0019;
import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.CpcSysInfo;
import com.lannovio.etc.sdk.core.entity.EtcInfo;
import com.lannovio.etc.sdk.core.entity.KeyChannel;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;
import com.lannovio.etc.sdk.core.entity.ObuVehInfo;
import com.lannovio.etc.sdk.core.entity.TransInfo;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The example: under Robolectric, a JDN-AL00 handset with the reader stand-in on its USB link
 * (or, with -Dexample.model=M700, an M700 on the serial line), driven through HandsetSDK. Run it
 * with the README's example command; -Dexample.data names another data file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbLinkStandIn.Connection.class, UsbLinkStandIn.Manager.class})
public class Example {
    @Test
    public void run() throws Exception {
        String model = System.getProperty("example.model", "JDN-AL00");
        String dataFile = System.getProperty("example.data", DsrcReaderStandIn.DATA_FILE);
        ShadowBuild.setModel(model);
        Application app = RuntimeEnvironment.getApplication();
        DsrcReaderStandIn reader = new DsrcReaderStandIn(dataFile);
        // M700 and P700 reach the reader over the serial line, the others over USB.
        boolean serial = model.equals("M700") || model.equals("P700");
        SerialLinkStandIn serialLink = serial ? new SerialLinkStandIn(reader) : null;
        if (!serial) {
            UsbLinkStandIn.attach(app, reader);
        }
        try {
            run(app, reader);
        } finally {
            if (serialLink != null) {
                serialLink.close();
            }
        }
    }

    private void run(Application app, DsrcReaderStandIn reader) throws Exception {
        HandsetSDK sdk = HandsetSDK.getInstance(app);
        UsbLinkStandIn.idle();
        GvHandsetSDK core = GvHandsetSDK.getInstance(app);

        print("openDsrc", sdk.openDsrc());
        System.out.println("SDK version: " + sdk.getSdkVersion());
        String[] text = new String[1];
        print("getDrscVersion", sdk.getDrscVersion(text));
        System.out.println("DSRC version: " + text[0]);
        String[] sn = new String[1];
        print("readDeviceSn", sdk.readDeviceSn(sn));
        System.out.println("Device SN: " + sn[0]);
        print("setDsrcParams(power 20, channel 0)", sdk.setDsrcParams((byte) 20, (byte) 0));

        ObuSysInfo obu = new ObuSysInfo();
        CardInfo card = new CardInfo();
        print("findObu", sdk.findObu(obu, card));
        System.out.println("OBU id: " + obu.getObuId() + ", provider: " + obu.getProvider()
                + ", serial: " + obu.getSerialNumber() + ", valid " + obu.getSignedDate() + "-" + obu.getExpiredDate()
                + ", tear flag: " + obu.getTearFlag());
        System.out.println("Card 0015: id " + card.getCardId() + ", plate " + card.getLicencePlateNum()
                + ", type " + card.getCardType() + ", expires " + card.getExpiredDate());

        int[] balance = new int[1];
        print("readCard0002", sdk.readCard0002(1, 1, balance));
        System.out.println("Balance: " + balance[0]);
        CardFile0019 f0019 = new CardFile0019();
        print("readCard0019", sdk.readCard0019(1, 1, f0019));
        System.out.println("0019: station " + f0019.getTollStationNo() + ", plate " + f0019.getVehiclePlateNumber()
                + ", entry/exit " + f0019.getEntryExitStatus());

        String[] cos = {"00A40000023F00"};
        print("cosChannel through the OBU", core.cosChannel(1, 1, 1, cos).getCode());
        System.out.println("SELECT 3F00 answered: " + cos[0]);

        print("releaseObu", sdk.releaseObu(true, (byte) 0, true));
        print("sleepDsrc", sdk.sleepDsrc());

        // Parking with the reader's PSAM; each call opens and closes the reader itself.
        EtcParkingChargeAPI parking = EtcParkingChargeAPI.getInstance(app);
        Result<EtcInfo> etc = parking.getEtcInfo();
        System.out.println("getEtcInfo: " + etc.getCode() + " " + etc.getMsg()
                + (etc.getData() == null ? "" : ", balance " + etc.getData().getCardInfo().getCardBalance()));
        Result<ObuVehInfo> veh = parking.getObuVehInfo(KeyChannel.LOCAL);
        System.out.println("getObuVehInfo(LOCAL): " + veh.getCode() + " " + veh.getMsg() + (veh.getData() == null ? ""
                : ", plate " + veh.getData().getLicencePlateNum() + ", " + veh.getData().getVehicleType()));
        int amount = Integer.parseInt(System.getProperty("example.amount", "150"));
        String plate = veh.getData() == null ? "" : veh.getData().getLicencePlateNum();
        Result<TransInfo> pay = parking.consume(KeyChannel.LOCAL, plate, amount);
        System.out.println("consume(LOCAL, " + plate + ", " + amount + "): " + pay.getCode() + " " + pay.getMsg());
        if (pay.getData() != null) {
            System.out.println("TAC " + pay.getData().getTac() + ", balance before " + balance[0]
                    + ", after " + pay.getData().getCardBalance());
        }

        // Parking with cloud keys, against the key service stand-in unless -Dexample.cloud=off.
        CloudServerStandIn server = "off".equals(System.getProperty("example.cloud")) ? null : new CloudServerStandIn(reader.data());
        try {
            Result<ObuVehInfo> cloudVeh = parking.getObuVehInfo(KeyChannel.CLOUD);
            System.out.println("getObuVehInfo(CLOUD): " + cloudVeh.getCode() + " " + cloudVeh.getMsg()
                    + (cloudVeh.getData() == null ? "" : ", plate " + cloudVeh.getData().getLicencePlateNum()));
            Result<TransInfo> cloudPay = parking.consume(KeyChannel.CLOUD, plate, amount);
            System.out.println("consume(CLOUD, " + plate + ", " + amount + "): " + cloudPay.getCode() + " " + cloudPay.getMsg()
                    + (cloudPay.getData() == null ? "" : ", TAC " + cloudPay.getData().getTac()
                    + ", balance " + cloudPay.getData().getCardBalance()));
        } finally {
            if (server != null) {
                server.close();
            }
        }

        // Reader firmware update with a made-up 2500-byte file, a Mifare 1 block, a CPC's toll file.
        print("openDsrc", sdk.openDsrc());
        File firmware = File.createTempFile("dsrc", ".bin");
        byte[] image = new byte[2500];
        new Random(1).nextBytes(image);
        Files.write(firmware.toPath(), image);
        print("updateDsrc(2500 bytes)", sdk.updateDsrc(firmware.getPath()));
        System.out.println("Reader holds the file: " + Arrays.equals(image, reader.updatedImage()));
        print("authMf1(sector 1)", core.authMf1(false, (byte) 0, (byte) 0x60, "7A1B2C3D", (byte) 1, "FFFFFFFFFFFF").getCode());
        print("writeMf1(sector 1, block 2)", core.writeMf1(false, (byte) 0, (byte) 1, (byte) 2, "00112233445566778899AABBCCDDEEFF").getCode());
        String[] block = new String[1];
        print("readMf1(sector 1, block 2)", core.readMf1(false, (byte) 0, (byte) 1, (byte) 2, (byte) 16, block).getCode());
        System.out.println("Mifare block: " + block[0]);
        CpcSysInfo cpc = new CpcSysInfo();
        print("findCpc", core.findCpc(cpc, new HashMap<>(), false, null, null).getCode());
        System.out.println("CPC card id: " + cpc.getCardId());
        List<Byte> vehicle = new ArrayList<>();
        List<Byte> toll = new ArrayList<>();
        List<Byte> origin = Arrays.asList((byte) 0, (byte) 0);
        print("getTollData", core.getTollData(null, true, (byte) 0x09, origin, (byte) 14, origin, (byte) 16, (byte) 1,
                vehicle, toll).getCode());
        System.out.println("CPC vehicle file: " + GvConvertUtils.bytesToHexString(GvConvertUtils.convertListByte(vehicle), vehicle.size())
                + ", toll file: " + GvConvertUtils.bytesToHexString(GvConvertUtils.convertListByte(toll), toll.size()));
        print("sleepDsrc", sdk.sleepDsrc());

        // The second facade, GvInterface_ZJ.
        GvInterface_ZJ zj = GvInterface_ZJ.getInstance(app);
        System.out.println("openDevice: " + zj.openDevice());
        System.out.println("initDevice(0, 10): " + zj.initDevice(0, 10));
        System.out.println("findObu: " + zj.findObu(new byte[76]));
        System.out.println("samCommand(1, select 3F00): " + zj.samCommand(1, "00A40000023F00"));
        System.out.println("samCommand(1, read terminal id): " + zj.samCommand(1, "00B0960006"));
        System.out.println("closeDevice: " + zj.closeDevice());
    }

    static void print(String what, int code) {
        System.out.println(what + ": " + (code == 0 ? "OK" : "error " + code));
    }
}
