package standin;

import android.app.Application;

import com.lannovio.etc.sdk.api.customization.HandsetSDK;
import com.lannovio.etc.sdk.api.parking.EtcParkingChargeAPI;
import com.lannovio.etc.sdk.api.parking.Result;
import com.lannovio.etc.sdk.core.GvHandsetSDK;
import com.lannovio.etc.sdk.core.entity.CardFile0019;
import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.EtcInfo;
import com.lannovio.etc.sdk.core.entity.KeyChannel;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;
import com.lannovio.etc.sdk.core.entity.ObuVehInfo;
import com.lannovio.etc.sdk.core.entity.TransInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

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
        String dataFile = System.getProperty("example.data", "stubs/data/reader.json");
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
        // A fresh array: readDeviceSn writes whatever SN its slot already holds.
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
    }

    static void print(String what, int code) {
        System.out.println(what + ": " + (code == 0 ? "OK" : "error " + code));
    }
}
