/*
 * Drives HandsetSDK over a serial link. Setup sets the device model, builds a reader from its data
 * file, joins the reader to the SDK through a SerialLinkStandIn, and takes the SDK singleton.
 * Teardown puts the reader to sleep before it closes the link. Each test opens the reader first.
 * The tests then check the version, serial number, power setting, OBU lookup and balance, and
 * finally the timeout code when a reply is cut short.
 */
package com.lannovio.etc.sdk.api;

import static org.junit.Assert.assertEquals;

import com.lannovio.etc.sdk.api.customization.HandsetSDK;
import com.lannovio.etc.sdk.core.GvDevTypeEnum;
import com.lannovio.etc.sdk.core.GvHandsetSDK;
import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.DsrcReaderStandIn;
import standin.SerialLinkStandIn;

/**
 * Reader calls on an M700 handset: GvM700SerialComV2 over SerialPort (its native library
 * replaced by stubs/native) to the reader stand-in on a pty pair.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialReaderTest {
    private DsrcReaderStandIn reader;
    private SerialLinkStandIn link;
    private HandsetSDK sdk;

    @Before
    public void connect() throws Exception {
        // The model must be set before getInstance, because the SDK picks the serial transport
        // from it; the first test checks this through getDevType.
        ShadowBuild.setModel("M700");
        reader = new DsrcReaderStandIn(DsrcReaderStandIn.DATA_FILE);
        link = new SerialLinkStandIn(reader);
        sdk = HandsetSDK.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void disconnect() throws Exception {
        // sleepDsrc runs before link.close() so that the sleep command still has an open link to
        // travel over.
        sdk.sleepDsrc();
        link.close();
    }

    @Test
    public void readerOnAndOffOverSerial() throws Exception {
        assertEquals(GvDevTypeEnum.HANDSET_TYPE_SERIAL, sdk.getDevType());
        assertEquals(0, sdk.openDsrc());
        String[] version = new String[1];
        assertEquals(0, sdk.getDrscVersion(version));
        assertEquals("DSRC-V2.1.0", version[0]);
        String[] sn = new String[1];
        assertEquals(0, sdk.readDeviceSn(sn));
        assertEquals("LNV0001234", sn[0]);
        assertEquals(0, sdk.setDsrcParams((byte) 12, (byte) 1));
        // power() reports the value the reader received, so this shows that the first byte of
        // setDsrcParams, 12, arrived as the power.
        assertEquals(12, reader.power());
        assertEquals(0, sdk.sleepDsrc());
    }

    @Test
    public void findObuAndReadBalanceOverSerial() throws Exception {
        assertEquals(0, sdk.openDsrc());
        ObuSysInfo obu = new ObuSysInfo();
        CardInfo card = new CardInfo();
        assertEquals(0, sdk.findObu(obu, card));
        assertEquals("A1B2C3D4", obu.getObuId());
        assertEquals("京A12345", card.getLicencePlateNum());
        int[] balance = new int[1];
        assertEquals(0, sdk.readCard0002(1, 1, balance));
        assertEquals(1000, balance[0]);
    }

    @Test
    public void replyCutShortTimesOut() throws Exception {
        assertEquals(0, sdk.openDsrc());
        // The reply to getDsrcVersion is cut short, so the read waits out its time limit. The core
        // singleton is called here because it returns the GvSdkResult itself, which is what the
        // timeout constant is compared with.
        reader.truncateNextReply();
        assertEquals(GvSdkResult.DSRC_UART_RECV_DATA_TIMEOUT,
                GvHandsetSDK.getInstance(RuntimeEnvironment.getApplication()).getDsrcVersion(new String[1]));
    }
}
