/*
 * Drives the DSRC module over USB by delegating to the GvUsbManage singleton, and registers itself
 * as that object's permission listener. initCom must run first, because transmit, the status
 * checks and requestUsbPermission all use usbManage. initCom also asks for USB permission when a
 * device is already connected. transmit sends each request with retries, then reads frames until
 * one has a flag byte at index 2 whose low seven bits are zero.
 */
package com.lannovio.etc.sdk.core.communicate;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class GvP700UsbCom extends GvBaseDsrcCom implements GvUsbManage.RequestUsbPermissionListerner {
    private GvUsbManage usbManage;

    @Override
    public GvSdkResult initCom(Context context) {
        usbManage = GvUsbManage.getInstance(context);
        usbManage.initUsb(this);

        // Returns DSRC_USB_DISSCONN when no device is connected at init time; in that case
        // sendOnePkg asks for permission later.
        return requestUsbPermission();
    }

    @Override
    public GvSdkResult unInit() {
        if (usbManage != null) {
            usbManage.unInitUsb();
        }

        return GvSdkResult.SUCCESS;
    }

    @Override
    public GvSdkResult open() {
        // USB setup happens in initCom, so open and close are not supported here.
        return GvSdkResult.API_UNSUPPORTED;
    }

    @Override
    public GvSdkResult close() {
        return GvSdkResult.API_UNSUPPORTED;
    }

    @Override
    public GvSdkResult transmit(List<List<Byte>> reqData, List<List<Byte>> rspData) {
        int pkgCount = reqData.size();
        for (int i = 0; i < pkgCount; i++) {
            LoggerHelper.i("transmit[%d]: %s", reqData.get(i).size(),
                    GvConvertUtils.bytesToHexString(GvConvertUtils.convertListByte(reqData.get(i)), reqData.get(i).size()));

            GvSdkResult result = send(reqData.get(i));
            if (result != GvSdkResult.SUCCESS) {
                LoggerHelper.e("transmit, dsrcCom.send failed, result code: %02X, msg: %s", result.getCode() & 0xFF, result.getMsg());
                return result;
            }
        }

        List<Byte> tmpRspDatas = new ArrayList<>();
        GvSdkResult result;
        do {
            tmpRspDatas.clear();
            result = recv(tmpRspDatas);
            if (result != GvSdkResult.SUCCESS) {
                LoggerHelper.e("transmit, dsrcCom.recv failed, result code: %02X, msg: %s", result.getCode() & 0xFF, result.getMsg());
                return result;
            }
            // The frame is copied before the next pass clears tmpRspDatas. For example, a byte 2
            // of 0x01 requests another frame, while 0x80 ends the loop.
            rspData.add(new ArrayList<>(tmpRspDatas));
        } while((tmpRspDatas.get(2) & (byte) 0x7F) != 0x00);

        return result;
    }

    @Override
    protected synchronized GvSdkResult send(List<Byte> reqData) {
        // Allows up to 10 attempts for each packet.
        return sendOnePkg(reqData, 10);
    }

    @Override
    protected synchronized GvSdkResult recv(List<Byte> rspData) {
        return usbManage.recv(rspData);
    }

    /**
     * Each attempt does one of three things: waits 2 s while the device is disconnected, requests
     * permission and waits 5 s, or sends. Ten attempts with no device therefore block about 20 s.
     * The last attempt's result is returned, for example DSRC_USB_PERMISSION_DENIED if permission
     * never arrives. A trySendTimes of 0 returns DSRC_USB_TRANSMIT_FAILED.
     */
    protected GvSdkResult sendOnePkg(List<Byte> inData, int trySendTimes) {
        try {
            GvSdkResult result = GvSdkResult.DSRC_USB_TRANSMIT_FAILED;
            for (int i = 0; i < trySendTimes; i++) {
                if (!usbManage.getUsbConnectedStatus()) {
                    result =  GvSdkResult.DSRC_USB_DISSCONN;
                    LoggerHelper.i("transmit, USB disconnected!");
                    Thread.sleep(2000);
                } else if (!usbManage.hasUsbPermission()) {
                    result = GvSdkResult.DSRC_USB_PERMISSION_DENIED;
                    LoggerHelper.i("transmit, USB permission denied!");
                    usbManage.requestUsbPermission();
                    Thread.sleep(5000);
                } else {
                    result = usbManage.send(inData);
                    if (result == GvSdkResult.SUCCESS) {
                        return result;
                    } else {
                        LoggerHelper.i("transmit, send failed, try again!");
                    }
                }
            }

            LoggerHelper.i("transmit failed!");

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            LoggerHelper.e("sendOnePkg catch exception: " + e.getMessage());
            return GvSdkResult.CATCH_EXCEPTION;
        }
    }

    @Override
    public boolean getConnStatus() {
        return usbManage.getUsbConnectedStatus();
    }

    @Override
    public boolean getConnPermission() {
        return usbManage.getUsbPermissionFlag();
    }

    @Override
    public GvSdkResult requestUsbPermission() {
        try {
            // A request is made only when a device is connected. SUCCESS means the request was
            // issued, not that permission was granted.
            if (usbManage.getUsbConnectedStatus()) {
                LoggerHelper.i("Usb connected!");
                usbManage.requestUsbPermission();
                return GvSdkResult.SUCCESS;
            } else {
                LoggerHelper.i("Usb disconnected!");
                return GvSdkResult.DSRC_USB_DISSCONN;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerHelper.e("requestUsbPermission catch exception: " + e.getMessage());
            return GvSdkResult.CATCH_EXCEPTION;
        }
    }

    @Override
    public void onRequestPermissionResult(boolean result, UsbDevice device) {
    }
}
