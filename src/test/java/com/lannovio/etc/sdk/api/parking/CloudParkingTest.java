/*
 * Runs cloud-key parking flows. EtcParkingChargeAPI and CloudTradeApi go through the reader
 * attached over USB and through a key server built from the same data object as the reader. Setup
 * attaches the reader, takes the API singleton, runs idle() and then starts the server; teardown
 * closes the server. The tests cover fetching the vehicle record with one server request and a
 * consume that debits the card. They also cover server-side errors and IO errors, which come back
 * as THIRD_PARTY_SERVICE_RSP_ERROR with the XLApi code at the start of the message.
 */
package com.lannovio.etc.sdk.api.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannovio.etc.sdk.api.parking.cloud.CloudTradeApi;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.XLApiResultCode;
import com.lannovio.etc.sdk.core.GvHandsetSDK;
import com.lannovio.etc.sdk.core.entity.KeyChannel;
import com.lannovio.etc.sdk.core.entity.ObuVehInfo;
import com.lannovio.etc.sdk.core.entity.TransInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import standin.CloudServerStandIn;
import standin.DsrcReaderStandIn;
import standin.UsbLinkStandIn;

/**
 * Parking with cloud keys: CloudTradeApi through XLBizApiImpl and HttpUtils to the key service
 * stand-in, with the reader stand-in on USB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbLinkStandIn.Connection.class, UsbLinkStandIn.Manager.class})
public class CloudParkingTest {
    private DsrcReaderStandIn reader;
    private CloudServerStandIn server;
    private EtcParkingChargeAPI api;

    @Before
    public void start() throws Exception {
        reader = UsbLinkStandIn.attachReader();
        api = EtcParkingChargeAPI.getInstance(RuntimeEnvironment.getApplication());
        UsbLinkStandIn.idle();
        // The server shares reader.data(), so a test that removes an entry from that data changes
        // what the server answers.
        server = new CloudServerStandIn(reader.data());
    }

    @After
    public void stop() {
        server.close();
    }

    private int keepAliveSelects() {
        // Counts the select-3F00 commands in the reader's log, which is how the keep-alive's
        // traffic is measured.
        return Collections.frequency(reader.log, "C3A2:00A40000023F00");
    }

    @Test
    public void vehicleRecordComesFromTheServer() {
        Result<ObuVehInfo> r = api.getObuVehInfo(KeyChannel.CLOUD);
        assertEquals(r.getMsg(), 0, r.getCode());
        assertEquals("京A12345", r.getData().getLicencePlateNum());
        assertEquals(1, r.getData().getVehicleTypeAsInt());
        assertEquals(4500, r.getData().getVehicleLength());
        assertEquals(1, server.requests);
    }

    @Test
    public void consumeDebitsTheCardWithServerMacsAndKeepsTheObuAwake() throws Exception {
        // 1000 - 150 = 850. The result, and the card itself, must both show it.
        Result<TransInfo> r = api.consume(KeyChannel.CLOUD, "京A12345", 150);
        assertEquals(r.getMsg(), 0, r.getCode());
        assertEquals(850, r.getData().getCardBalance());
        assertEquals("0A0B0C0D0E0F", r.getData().getTerminalNo());
        assertEquals("000001F5", r.getData().getPsamTransSerial());
        assertEquals(850, reader.obu().icc().balance());
        // The flow's own enterDir calls select 3F00 twice; the rest come from the keep-alive.
        assertTrue(keepAliveSelects() > 2);
        // The log size is taken, and after 300 ms it must be unchanged, so no command reaches the
        // reader once consume has returned.
        int seen = reader.log.size();
        Thread.sleep(300);
        assertEquals("keep-alive stopped after the last call", seen, reader.log.size());
    }

    @Test
    public void serverErrorsReachTheCaller() {
        // Removing the vehicle entry keyed by the OBU serial number 4401190100001234 makes the
        // server answer with code 2001, which reaches the message after ERROR_RSP_FAILED.
        reader.data().getAsJsonObject("cloud").getAsJsonObject("vehicles").remove("4401190100001234");
        Result<ObuVehInfo> r = api.getObuVehInfo(KeyChannel.CLOUD);
        assertEquals(ResultCode.THIRD_PARTY_SERVICE_RSP_ERROR.getCode(), r.getCode());
        assertTrue(r.getMsg(), r.getMsg().startsWith(XLApiResultCode.ERROR_RSP_FAILED + "-2001"));

        // With the server closed, the same call fails on IO, and the message starts with
        // ERROR_RSP_EXCEPTION_IO.
        server.close();
        r = api.getObuVehInfo(KeyChannel.CLOUD);
        assertEquals(ResultCode.THIRD_PARTY_SERVICE_RSP_ERROR.getCode(), r.getCode());
        assertTrue(r.getMsg(), r.getMsg().startsWith(XLApiResultCode.ERROR_RSP_EXCEPTION_IO + "-"));
    }

    @Test
    public void mac2RejectedByTheServer() {
        reader.obu().icc().corruptMac2 = true;
        // CloudTradeApi is called directly, bypassing EtcParkingChargeAPI, and the MAC2 check the
        // server rejects surfaces as code 3001.
        Result<TransInfo> r = CloudTradeApi.getInstance(GvHandsetSDK.getInstance(RuntimeEnvironment.getApplication()))
                .cloudCardConsume(100, "京A12345", true);
        assertEquals(ResultCode.THIRD_PARTY_SERVICE_RSP_ERROR.getCode(), r.getCode());
        assertTrue(r.getMsg(), r.getMsg().startsWith(XLApiResultCode.ERROR_RSP_FAILED + "-3001"));
    }
}
