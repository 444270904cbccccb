/*
 * Follows a USB reader through unplug and replug. After a detach, unInitDsrc still succeeds, but
 * initDsrc returns DSRC_USB_DISSCONN because no device is left to find. After a new attach and an
 * ACTION_USB_DEVICE_ATTACHED broadcast that carries the device, openDsrc succeeds again without a
 * new permission step. UsbLinkStandIn.idle() is called after each attach and before openDsrc.
 */
package com.lannovio.etc.sdk.api;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lannovio.etc.sdk.core.GvHandsetSDK;
import com.lannovio.etc.sdk.core.GvSdkResult;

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
public class UsbDisconnectTest {
    @Test
    public void unpluggedReaderGivesTheDisconnectCode() throws Exception {
        ShadowBuild.setModel("JDN-AL00");
        UsbDevice device = UsbLinkStandIn.attach(RuntimeEnvironment.getApplication(),
                new DsrcReaderStandIn(DsrcReaderStandIn.DATA_FILE));
        GvHandsetSDK sdk = GvHandsetSDK.getInstance(RuntimeEnvironment.getApplication());
        UsbLinkStandIn.idle();
        assertEquals(GvSdkResult.SUCCESS, sdk.openDsrc());

        UsbLinkStandIn.detach(RuntimeEnvironment.getApplication(), device);
        // The order matters: unInitDsrc gives up the old connection, so the next initDsrc has to
        // find a device again, and with none attached it returns the disconnect code.
        assertEquals(GvSdkResult.SUCCESS, sdk.unInitDsrc());
        assertEquals(GvSdkResult.DSRC_USB_DISSCONN, sdk.initDsrc());

        // Plugged in again with the permission kept: the SDK opens the new device itself.
        device = UsbLinkStandIn.attach(RuntimeEnvironment.getApplication(),
                new DsrcReaderStandIn(DsrcReaderStandIn.DATA_FILE));
        // The device travels in EXTRA_DEVICE, so the attach handling has the new UsbDevice without
        // a lookup.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        UsbLinkStandIn.idle();
        assertEquals(GvSdkResult.SUCCESS, sdk.openDsrc());
    }
}
