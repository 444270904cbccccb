/*
 * Finds a USB device by fixed vendor and product IDs, gets the user's permission for it, opens its
 * first interface, and exchanges length-framed data over two bulk endpoints. One process-wide
 * instance is built from the application context. initUsb must run first: it registers the
 * receiver that reacts to attach, detach and permission broadcasts, and unInitUsb unregisters it.
 * Permission answers arrive asynchronously: the receiver updates the volatile status flags, opens
 * the device and calls the listener. send, recv and the receiver's open paths all hold the
 * instance lock, so opening cannot swap the connection or endpoints mid-transfer.
 */
package com.lannovio.etc.sdk.core.communicate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 类说明：
 * 用户处理USB类
 */
public class GvUsbManage {

    /**
     * USB接口的厂商ID(注意：该ID主要看硬件支不支持，有的厂家的USB是不支持该ID的)
     */
    public static final int USB_VENDORID = 0x0471;  //1137

    /**
     * USB接口的产品ID(注意：该ID主要看硬件支不支持，有的厂家的USB是不支持该ID的)
     */
    public static final int USB_PRODUCTID = 0x1230; //4656

    /**
     * Timeout in milliseconds given to each bulkTransfer, so every single frame can block a send
     * or recv for up to three seconds.
     */
    public static final int USB_TRANS_TIMEOUT = 3000;

    /**
     * Payload bytes per frame: the header byte's low six bits hold the length, and 0x3F is 63.
     */
    public static final int USB_PACKAGE_LEN = 63;
    /**
     * One header byte plus a full payload, 64 bytes, which is the size of the buffers handed to
     * bulkTransfer.
     */
    public static final int USB_BUF_LEN = USB_PACKAGE_LEN + 1;

    /**
     * Action of the PendingIntent the system broadcasts back with the permission answer; the
     * receiver's filter uses the same string.
     */
    private static final String ACTION_DEVICE_PERMISSION =  "com.lannovio.etc.smartcity.USB_PERMISSION";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private volatile static GvUsbManage INSTANCE;

    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    private Context mContext;
    /**
     * Last device matched by vendor and product ID; looked up again on construction, attach,
     * permission request when null, and open.
     */
    private UsbDevice mUsbDevice;
    /**
     * Set by openUsbDevice; send and recv return DSRC_USB_CONN_FAILED while it or their endpoint
     * is null.
     */
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mInEndpoint;
    private UsbEndpoint mOutEndpoint;

    /**
     * The connection and permission flags start true and are only corrected by broadcasts or
     * hasUsbPermission, so they read true before any check has run.
     */
    private volatile boolean mUsbConnectedStatus = true;
    private volatile boolean mUsbPermission = true;
    /**
     * Set after a permission request is sent, cleared when its broadcast answer arrives or by
     * unInitUsb, so callers can poll for the answer.
     */
    private volatile boolean mWaitingStatus = true;
    /**
     * Set by unInitUsb or setBreakLoopFlag and cleared by initUsb; this class only stores it and
     * hands it out through getBreakLoopFlag.
     */
    private volatile boolean mNeedBreakLoop = false;

    /**
     * Receives a permission answer: true with the device openUsbDevice looked up, or false with
     * the current device, which is null when no matching device was found.
     */
    public interface RequestUsbPermissionListerner {
        void onRequestPermissionResult(boolean grantedFlag, UsbDevice usbDevice);
    }
    private RequestUsbPermissionListerner mListerner;

    private GvUsbManage() {
    }

    /**
     * Keeps the application context, not the caller's, so the singleton holds no Activity; the
     * device lookup here may find nothing, and attach and request calls retry it.
     */
    private GvUsbManage(Context context) {
        LoggerHelper.i("GvUsbManage onstructor!!!");
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_DEVICE_PERMISSION), 0);
        mUsbDevice = getUsbDevice(mUsbManager);
    }

    /**
     * 对象实例化
     */
    public static GvUsbManage getInstance(Context context) {
        // Only the first call's context is used; later calls return the existing instance whatever
        // context they pass.
        if (INSTANCE == null) {
            synchronized(GvUsbManage.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GvUsbManage(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 初始化USB通信，并注册广播，用于接收USB不同状态时的通知
     */
    public void initUsb(RequestUsbPermissionListerner listerner) {
        // The listener is stored before the receiver is registered, so the first broadcast can
        // already report to it.
        mListerner = listerner;
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(ACTION_DEVICE_PERMISSION);
        mContext.registerReceiver(mUsbReceiver, usbFilter);
        // Clears a break request left by an earlier unInitUsb so a new wait can proceed.
        synchronized (this) {
            mNeedBreakLoop = false;
        }
    }

    /**
     *	反初始化USB通信，并注销广播
     */
    public void unInitUsb() {
        // Ends any pending wait and asks waiting callers to stop, since once the receiver is gone
        // no permission answer will clear mWaitingStatus.
        synchronized (this) {
            mWaitingStatus = false;
            mNeedBreakLoop = true;
        }
        // unregisterReceiver throws IllegalArgumentException when initUsb has not registered the
        // receiver first.
        mContext.unregisterReceiver(mUsbReceiver);
    }

    /**
     * 配置监听
     */
    public void setListerner(RequestUsbPermissionListerner listerner) {
        // Replaces the listener used by later broadcasts and permission requests.
        mListerner = listerner;
    }

    /**
     * 获取USB硬件是否已经连接
     * @return	true为连接上了，false为未连接上
     */
    public boolean getUsbConnectedStatus() {
        return mUsbConnectedStatus;
    }

    /**
     * 获取USB权限，因需要通过线程获取，所以只能用状态量返回，不能直接通过返回值显示
     * @return 通过mUsbPermission最终判断USB权限是否获取成功，true为成功，false为失败
     */
    public boolean getUsbPermissionFlag() {
        return mUsbPermission;
    }

    /**
     * 获取当前的线程等待状态量
     * @return	true为当前异步线程还未执行，false为异步线程已经执行
     */
    public boolean getWaitingStatus() {
        return mWaitingStatus;
    }

    /**
     * 设置循环结束标志，不让再等待USB权限回复
     */
    public synchronized void setBreakLoopFlag(boolean needBreak) {
        this.mNeedBreakLoop = needBreak;
    }

    /**
     * 得到循环结束标志，不让再等待USB权限回复
     */
    public boolean getBreakLoopFlag() {
        return mNeedBreakLoop;
    }

    /**
     * 广播，用于接收插入和拔出USB的不同状态的通知，如插入拔出USB，用户授权USB权限，更新当前状态量，通知上层
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LoggerHelper.i("BroadcastReceiver!!! action: " + action);

            if (ACTION_DEVICE_PERMISSION.equals(action)) {
                // The manager's lock, which send and recv hold, so the connection is not replaced
                // mid-transfer.
                synchronized (GvUsbManage.this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A grant whose extra carries no device changes nothing except ending the wait
                    // below.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            LoggerHelper.i("usb EXTRA_PERMISSION_GRANTED");
                            mUsbPermission = true;
                            // openUsbDevice looks the device up again instead of using the extra's
                            // device, and the listener gets that looked-up device.
                            openUsbDevice();
                            if (mListerner != null) {
                                mListerner.onRequestPermissionResult(true, mUsbDevice);
                            }
                        }
                    }
                    else {
                        LoggerHelper.i("usb EXTRA_PERMISSION_GRANTED null!!!");
                        mUsbPermission = false;
                        if (mListerner != null) {
                            mListerner.onRequestPermissionResult(false, mUsbDevice);
                        }
                    }
                    // Cleared for every permission answer, granted or not, so pollers of
                    // getWaitingStatus stop.
                    mWaitingStatus = false;
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                LoggerHelper.i("ACTION_USB_DEVICE_ATTACHED");
                // Any attached USB device lands here; if no match is found, hasUsbPermission is
                // false and requestUsbPermission reports -10000 to the listener with a null
                // device.
                mUsbConnectedStatus = true;
                // The device object of this attach replaces the one of the last.
                mUsbDevice = getUsbDevice(mUsbManager);
                // When permission is already held, no broadcast will open the device, so it is
                // opened here, under the lock send and recv hold.
                if (hasUsbPermission()) {	//Usb permission has already been granted
                    LoggerHelper.i("Has usb permission!");
                    synchronized (GvUsbManage.this) {
                        openUsbDevice();
                    }
                }
                else {	//Usb permission is denied
                    requestUsbPermission();
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                LoggerHelper.i("ACTION_USB_DEVICE_DETACHED");
                // Any detach, of this device or another, marks the link down and closes the open
                // connection.
                mUsbConnectedStatus = false;
                closeUsbChannel();
            }
        }
    };

    /**
     * 申请获取Usb权限
     * @return 0：成功；-10000：未找到USB设备；-10001：申请时发生异常
     */
    public int requestUsbPermission() {
        // The return value only tells whether the request was sent; the grant itself arrives later
        // through the permission broadcast.
        try {
            LoggerHelper.i("GvUsbManage, requestUsbPermission()!!!");
            if (mUsbDevice == null) {
                mUsbDevice = getUsbDevice(mUsbManager);
            }
            //If connected success, then get the usb permission
            if (mUsbDevice != null) {
                // The answer comes back as a broadcast of mPermissionIntent, handled by the
                // receiver's permission branch.
                mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
                synchronized (this) {
                    mWaitingStatus = true;
                }
            }
            else {
                if (mListerner != null) {
                    mListerner.onRequestPermissionResult(false, null);
                }
                return -10000;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return -10001;
        }
        return 0;
    }

    /**
     * 判断是否有USB权限，有权限才能进行数据交换
     *
     * @return true代表有usb权限，false代表无usb权限
     */
    public synchronized boolean hasUsbPermission() {
        // The result is also stored in mUsbPermission, which getUsbPermissionFlag returns.
        if (mUsbManager == null || mUsbDevice == null) {
            mUsbPermission = false;
            return false;
        }

        if (mUsbManager.hasPermission(mUsbDevice)) {
            mUsbPermission = true;
        } else {    //Usb permission denied
            LoggerHelper.i("hasUsbPermission(): Usb permission denied!!!");
            mUsbPermission = false;
            return false;
        }
        return true;
    }

    /**
     * 发送数据
     *
     * @param inData 数据内容
     * @return 发送结果
     */
    public synchronized GvSdkResult send(List<Byte> inData) {
        if (mConnection == null || mOutEndpoint == null) {
            return GvSdkResult.DSRC_USB_CONN_FAILED;
        }
        // An empty list sends no frame and still returns SUCCESS.
        int reqDataLen = inData.size();
        byte[] reqData = convertListByte(inData);
        byte[] sendBuf = new byte[USB_BUF_LEN];

        int offset = 0;
        while (reqDataLen > 0) {
            int sendDataLen;
            if (reqDataLen > USB_PACKAGE_LEN) {
                sendDataLen = USB_PACKAGE_LEN;
                // Each frame starts with one header byte and carries at most 63 payload bytes. A
                // full 63-byte frame with more to come sets bit 0x80. For 100 bytes that is 0xBF
                // plus 63 bytes, then 0x25 plus 37 bytes; 63 bytes go as one frame 0x3F.
                sendBuf[0] = (byte) (0x80 | sendDataLen);
            }
            else {
                sendDataLen = reqDataLen;
                sendBuf[0] = (byte) (sendDataLen);
            }
            // The payload goes after the header byte; offset walks through reqData up to 63 bytes
            // at a time.
            System.arraycopy(reqData, offset, sendBuf, 1, sendDataLen);
            int willSendDataLen = sendDataLen + 1;
            LoggerHelper.i("usb send[%d]: %s", willSendDataLen, GvConvertUtils.bytesToHexString(sendBuf, willSendDataLen));
            // A failed frame ends the send with the earlier frames already transferred.
            int ret = mConnection.bulkTransfer(mOutEndpoint, sendBuf, willSendDataLen, USB_TRANS_TIMEOUT);
            if (ret < 0) {
                return GvSdkResult.DSRC_USB_SEND_DATA_FAILED;
            }
            else {
                reqDataLen -= sendDataLen;
                offset += sendDataLen;
            }
        }
        return GvSdkResult.SUCCESS;
    }

    /**
     * 接收数据
     *
     * @param rspData 数据内容
     * @return 接收结果
     */
    public synchronized GvSdkResult recv(List<Byte> rspData) {
        if (mConnection == null || mInEndpoint == null) {
            return GvSdkResult.DSRC_USB_CONN_FAILED;
        }

        //统一接收数据处理
        if (rspData == null) {
            rspData = new ArrayList<Byte>();
        }
        // Payload bytes are appended to rspData without clearing it, so earlier contents stay in
        // front.
        byte[] retData =  new byte[USB_BUF_LEN];
        byte cont_flag = 0x00;
        do {
            // Each read waits up to USB_TRANS_TIMEOUT for one frame of at most 64 bytes.
            int ret = mConnection.bulkTransfer(mInEndpoint, retData, USB_BUF_LEN, USB_TRANS_TIMEOUT);
            if (ret < 0) {
                return GvSdkResult.DSRC_USB_RECV_DATA_FAILED;
            }
            // The header's low six bits give the payload length; bit 0x80 says another frame
            // follows.
            cont_flag = retData[0];
            // checkUsbFrame strips the header and moves the payload to the start of retData, so
            // retLen counts payload bytes only.
            int retLen = checkUsbFrame(retData, cont_flag);
            LoggerHelper.i("usb recv[%d]: %s", retLen, GvConvertUtils.bytesToHexString(retData, retLen));
            for (int i = 0; i < retLen; i++) {
                rspData.add(retData[i]);
            }
        }
        while ((cont_flag & 0x80) != 0);
        return GvSdkResult.SUCCESS;
    }

    /**
     * Reads recvData as length-prefixed chunks up to the header's length and packs their payloads
     * at the front. With recv's 64-byte buffer the first chunk is the frame itself. For header
     * 0x25, dataLen and recvLen are 37, bytes 1..37 are copied, offset becomes 38 and the loop
     * ends, returning 37. A header with zero low bits returns 0 and copies nothing.
     */
    private int checkUsbFrame(byte[] recvData, int dataLen) {
        int offset = 0;
        byte[] usbBuffData = new byte[1048 * 2];
        int recvTotalLen = 0;
        int recvLen = 0;

        dataLen &= 0x3f;
        while (offset < dataLen) {
            recvLen = recvData[offset++] & 0x3f;
            // Stops instead of copying past either array when a length byte reaches beyond
            // recvData or the scratch buffer.
            if (recvLen > recvData.length - offset || recvLen > usbBuffData.length - recvTotalLen) {
                break;
            }
            System.arraycopy(recvData, offset, usbBuffData, recvTotalLen, recvLen);
            offset += recvLen;
            recvTotalLen += recvLen;
        }
        // Overwrites the front of recvData in place; bytes past recvTotalLen keep their old
        // values.
        System.arraycopy(usbBuffData, 0, recvData, 0, recvTotalLen);
        return recvTotalLen;
    }

    /**
     * 类型转换，将List<Byte>类型转换成byte[]类型
     */
    private byte[] convertListByte(List<Byte> inData) {
        // A null element in the list throws NullPointerException when unboxed below.
        int inDataLen = inData.size();
        byte[] outData = new byte[inDataLen];
        for (int i = 0; i < inDataLen; i++) {
            outData[i] = inData.get(i);
        }
        return outData;
    }

    /**
     * 利用vid和pid获取USB设备
     */
    private UsbDevice getUsbDevice(UsbManager usbManager) {
        // The lookup uses the mUsbManager field; every caller here passes that same object as the
        // parameter.
        if (mUsbManager == null) {
            LoggerHelper.i("UsbManager null");
            return null;
        }
        UsbDevice usbDevice = null;
        HashMap<String, UsbDevice> map = mUsbManager.getDeviceList();
        // If several attached devices match, the one seen last in the map's iteration order is
        // returned; no match gives null.
        for (UsbDevice device : map.values()) {
            LoggerHelper.i("device vid:" + device.getVendorId() + ", pid:" + device.getProductId() + ", deviceName: " + device.getDeviceName());
            if (USB_VENDORID == device.getVendorId() && USB_PRODUCTID == device.getProductId()) {
                usbDevice = device;
            }
        }
        return usbDevice;
    }

    /**
     * 请求USB权限后，只有获取权限的前提下，才能获得connect
     */
    private boolean openUsbDevice(){
        // Returns false at the first missing piece without calling the listener.
        if (mUsbManager == null) {
            LoggerHelper.e("openUsbDevice, mUsbManager == null");
            return false;
        }
        mUsbDevice = getUsbDevice(mUsbManager);
        if (mUsbDevice == null)
        {
            LoggerHelper.e("openUsbDevice, mUsbDevice == null");
            return false;
        }
        //共有2条通道，一个in，一个out
        UsbInterface usbInterface = mUsbDevice.getInterface(0);
        if (usbInterface == null)
        {
            LoggerHelper.e("openUsbDevice, usbInterface == null");
            return false;
        }
        // The previous connection is closed before the endpoints are replaced, so a reopen after
        // an attach or a second grant leaves no earlier connection open.
        closeUsbChannel();
        // Endpoints are taken by index, 0 for IN and 1 for OUT, with no direction check, so the
        // device must list them in that order.
        mInEndpoint = usbInterface.getEndpoint(0);
        if (mInEndpoint == null)
        {
            LoggerHelper.e("openUsbDevice, mInEndpoint == null");
            return false;
        }
        mOutEndpoint = usbInterface.getEndpoint(1);
        if (mOutEndpoint == null)
        {
            LoggerHelper.e("openUsbDevice, mOutEndpoint == null");
            return false;
        }

        mConnection = mUsbManager.openDevice(mUsbDevice);
        if (mConnection == null) {
            LoggerHelper.e("openUsbDevice, mConnection == null");
            return false;
        }

        // Passing true for force lets the claim detach a kernel driver bound to the interface.
        if (mConnection.claimInterface(usbInterface, true)) {
            LoggerHelper.e("ObuInterface openUsbDevice successful");
            return true;
        } else {
            mConnection.close();
            return false;
        }

    }

    /**
     * 关闭USB通道
     */
    private void closeUsbChannel() {
        if (mConnection != null) {
            mConnection.close();
        }
    }

}
