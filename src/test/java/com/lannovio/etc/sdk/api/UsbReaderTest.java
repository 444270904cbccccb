package com.lannovio.etc.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannovio.etc.sdk.api.customization.HandsetSDK;
import com.lannovio.etc.sdk.core.GvSdkResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import standin.DsrcReaderStandIn;
import standin.UsbLinkStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbLinkStandIn.Connection.class, UsbLinkStandIn.Manager.class})
public class UsbReaderTest {
    private DsrcReaderStandIn reader;
    private HandsetSDK sdk;

    @Before
    public void attach() throws Exception {
        ShadowBuild.setModel("JDN-AL00");
        reader = new DsrcReaderStandIn("stubs/data/reader.json");
        UsbLinkStandIn.attach(RuntimeEnvironment.getApplication(), reader);
        sdk = HandsetSDK.getInstance(RuntimeEnvironment.getApplication());
        UsbLinkStandIn.idle();
    }

    @Test
    public void readerOnAndOffOverUsb() throws Exception {
        assertEquals(0, sdk.openDsrc());
        assertTrue(reader.isAwake());
        String[] version = new String[1];
        assertEquals(0, sdk.getDrscVersion(version));
        assertEquals("DSRC-V2.1.0", version[0]);
        assertEquals(0, sdk.writeDeviceSn("LNV0009999"));
        String[] sn = new String[1];
        assertEquals(0, sdk.readDeviceSn(sn));
        assertEquals("LNV0009999", sn[0]);
        assertEquals(0, sdk.setDsrcParams((byte) 20, (byte) 1));
        assertEquals(GvSdkResult.API_PARAMS_ERROR.getCode(), sdk.setDsrcParams((byte) 32, (byte) 0));
        assertEquals(20, reader.power());
        assertEquals(0, sdk.sleepDsrc());
        assertTrue(!reader.isAwake());
    }
}
