package com.lannovio.etc.sdk.core;

import static org.junit.Assert.assertEquals;

import com.lannovio.etc.sdk.core.communicate.GvUsbManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * A handset with no reader the SDK knows: a model outside the four, and no USB device attached.
 */
@RunWith(RobolectricTestRunner.class)
public class NoReaderTest {
    @Test
    public void otherModelsStartWithoutATransport() {
        ShadowBuild.setModel("Pixel 7");
        GvHandsetSDK sdk = GvHandsetSDK.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(GvSdkResult.API_UNSUPPORTED, sdk.initDsrc());
    }

    @Test
    public void permissionRequestWithoutTheDeviceSaysNotFound() {
        assertEquals(-10000, GvUsbManage.getInstance(RuntimeEnvironment.getApplication()).requestUsbPermission());
    }
}
