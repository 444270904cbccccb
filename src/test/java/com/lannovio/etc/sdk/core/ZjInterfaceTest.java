/*
 * Drives GvInterface_ZJ against the reader attached over the shadowed USB link and checks each
 * DevResult's code, data and error text along with the reader's own state: opening and setting up
 * the device, PSAM and user-card APDUs, OBU find, command and release, and the background
 * keep-alive. A code of 0 is success, -1 marks a refused slot or buffer, and -2 a card status
 * other than 9000, whose status word goes into err_msg.
 */
package com.lannovio.etc.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import standin.DsrcReaderStandIn;
import standin.UsbLinkStandIn;

/**
 * GvInterface_ZJ and the OBU keep-alive, with the reader stand-in on USB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbLinkStandIn.Connection.class, UsbLinkStandIn.Manager.class})
public class ZjInterfaceTest {
    private DsrcReaderStandIn reader;
    private GvInterface_ZJ zj;

    @Before
    public void attach() throws Exception {
        reader = UsbLinkStandIn.attachReader();
        zj = GvInterface_ZJ.getInstance(RuntimeEnvironment.getApplication());
        UsbLinkStandIn.idle();
    }

    @Test
    public void openInitAndCloseDevice() {
        // Opening wakes the reader and sets its sleep time to 0.
        assertEquals(0, zj.openDevice().getResult_code());
        assertTrue(reader.isAwake());
        assertEquals(0, reader.sleepTimeMs());
        // The second argument becomes the reader's power; a first argument of 3 is refused.
        DevResult init = zj.initDevice(0, 10);
        assertEquals(0, init.getResult_code());
        assertEquals("02LNV0001234", init.getData());
        assertEquals(10, reader.power());
        assertEquals(GvSdkResult.API_PARAMS_ERROR.getCode(), zj.initDevice(3, 10).getResult_code());
        assertEquals(0, zj.closeDevice().getResult_code());
        assertEquals("1.0.1", zj.getVersion().getData());
    }

    @Test
    public void samAndCardCommands() {
        assertEquals(-1, zj.resetSam(6).getResult_code());
        assertEquals(0, zj.resetSam(1).getResult_code());
        assertEquals(0, zj.openCard().getResult_code());

        // P1 0x96 has bit 0x80 set, so this reads 6 bytes from short file id 0x16 in the PSAM.
        DevResult sam = zj.samCommand(1, "00B0960006");
        assertEquals(0, sam.getResult_code());
        assertEquals("010203040506", sam.getData());
        DevResult missing = zj.samCommand(1, "00A40000020015");
        assertEquals(-2, missing.getResult_code());
        assertEquals("6A82", missing.getErr_msg());
        assertEquals(-1, zj.samCommand(5, "00B0960006").getResult_code());

        // Selecting application 1001 first lets get-balance read the purse; 000007D0 is 2000.
        zj.cpuCommand("00A40000021001");
        DevResult balance = zj.cpuCommand("805C000204");
        assertEquals(0, balance.getResult_code());
        assertEquals("000007D0", balance.getData());
    }

    @Test
    public void obuCommandsAfterFindObu() {
        // A 75-byte buffer is refused and a 76-byte one accepted.
        assertEquals(-1, zj.findObu(new byte[75]).getResult_code());
        assertEquals(0, zj.findObu(new byte[76]).getResult_code());
        DevResult select = zj.obuCommand("00A40000021001", 1);
        assertEquals(0, select.getResult_code());
        assertEquals("9000", select.getErr_msg());
        // Release with both flags set makes the OBU count exactly one SetMMI.
        assertEquals(0, zj.releaseObu(true, true).getResult_code());
        assertEquals(1, reader.obu().setMmiCount);
    }

    @Test
    public void keepObuPowerSelectsUntilStopped() throws Exception {
        zj.findObu(new byte[76]);
        zj.startKeepObuPower(1, 50);
        Thread.sleep(400);
        zj.stopKeepObuPower();
        // Each keep-alive select of 3F00 reaches the reader log as this entry; after stop, the
        // count must stay the same for another 200 ms, so the loop has ended.
        int selects = Collections.frequency(reader.log, "C3A2:00A40000023F00");
        assertTrue("selects: " + selects, selects >= 3);
        Thread.sleep(200);
        assertEquals(selects, Collections.frequency(reader.log, "C3A2:00A40000023F00"));
        assertEquals(0, reader.obu().setMmiCount);
    }

    @Test
    public void keepObuPowerUsesSetMmiForObuIdsFrom03() throws Exception {
        // An OBU id starting 0x03 switches the keep-alive from selecting 3F00 to sending SetMMI.
        reader.obu().mac[0] = 0x03;
        zj.findObu(new byte[76]);
        zj.startKeepObuPower(1, 50);
        Thread.sleep(400);
        zj.stopKeepObuPower();
        assertTrue("SetMMI: " + reader.obu().setMmiCount, reader.obu().setMmiCount >= 3);
        assertEquals(0, Collections.frequency(reader.log, "C3A2:00A40000023F00"));
    }
}
