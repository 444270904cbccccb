/*
 * Wraps a handset DSRC reader in one process-wide instance. The constructor picks a serial or USB
 * transport by exact Build.MODEL match and initialises it. Later calls build a GvBaseProtocol,
 * plus request/response frames for OBU or CPC traffic, and hand them to that GvBaseDsrcAPI.
 * cosChannel sends hex APDU strings to a reader slot or through the found OBU, writes the hex
 * replies back over the caller's array and checks their status words; the card, PSAM and
 * vehicle-data helpers are sequences of such calls. findObu or findCpc must succeed before any
 * OBU-side call, since they store the obuId those frames carry.
 */
package com.lannovio.etc.sdk.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lannovio.etc.sdk.BuildConfig;
import com.lannovio.etc.sdk.core.communicate.GvM700SerialComV2;
import com.lannovio.etc.sdk.core.communicate.GvP700UsbCom;
import com.lannovio.etc.sdk.core.dsrcapi.GvBaseDsrcAPI;
import com.lannovio.etc.sdk.core.dsrcapi.GvM700DsrcAPI;
import com.lannovio.etc.sdk.core.dsrcapi.GvP700DsrcAPI;
import com.lannovio.etc.sdk.core.entity.CardFile0019;
import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.CpcPrereadFile;
import com.lannovio.etc.sdk.core.entity.CpcPrereadInfo;
import com.lannovio.etc.sdk.core.entity.CpcSysInfo;
import com.lannovio.etc.sdk.core.entity.GvTacParam;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;
import com.lannovio.etc.sdk.core.entity.ObuVehInfo;
import com.lannovio.etc.sdk.core.etcframe.GbBST;
import com.lannovio.etc.sdk.core.etcframe.GbEventReportReq;
import com.lannovio.etc.sdk.core.etcframe.GbGetSecureReq;
import com.lannovio.etc.sdk.core.etcframe.GbGetSecureRsp;
import com.lannovio.etc.sdk.core.etcframe.GbGetTollDataReq;
import com.lannovio.etc.sdk.core.etcframe.GbGetTollDataRsp;
import com.lannovio.etc.sdk.core.etcframe.GbSetMMIReq;
import com.lannovio.etc.sdk.core.etcframe.GbSetMMIRsp;
import com.lannovio.etc.sdk.core.etcframe.GbSetTollDataReq;
import com.lannovio.etc.sdk.core.etcframe.GbSetTollDataRsp;
import com.lannovio.etc.sdk.core.etcframe.GbTransferChannelReq;
import com.lannovio.etc.sdk.core.etcframe.GbTransferChannelRsp;
import com.lannovio.etc.sdk.core.etcframe.GbVST;
import com.lannovio.etc.sdk.core.etcframe.GvCpcBST;
import com.lannovio.etc.sdk.core.etcframe.GvCpcVST;
import com.lannovio.etc.sdk.core.etcframe.GvICpcVstResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcGetTollDataResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcRequest;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcSetTollDataResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcTransferChannelResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcVstResponse;
import com.lannovio.etc.sdk.core.logger.DiskLogAdapter;
import com.lannovio.etc.sdk.core.logger.GvFormatStrategy;
import com.lannovio.etc.sdk.core.logger.Logger;
import com.lannovio.etc.sdk.core.protocol.GvBaseProtocol;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvCommonCtrlDevChannel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvCommonMf1Channel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvCommonObuA5Channel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvCommonObuCosChannel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvCommonTransChannel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvCommonUpdateDevChannel;
import com.lannovio.etc.sdk.core.protocol.protocol33.GvP700DsrcCosChannel;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Every caller shares this instance state. sdkInitFlag, devType and dsrcAPI are fixed in the
 * constructor. obuId is refilled by each findObu or findCpc and read by every OBU-side frame.
 * dsrcChannel is stored by setDsrcParams for the BST, and the two COS lists are reused by each
 * cosChannel call. The methods that talk to dsrcAPI directly are synchronized on this instance;
 * cosChannel and the helpers built on it are not.
 */
public class GvHandsetSDK {
    /**
     * 当前SDKr设备初始化标志
     */
    private volatile boolean sdkInitFlag = false;

    /**
     * 单例模式实体句柄
     */
    private static volatile GvHandsetSDK INSTANCE;

    // 设备类型
    private GvDevTypeEnum devType;

    // DSRC API业务层
    private GvBaseDsrcAPI dsrcAPI;

    // 上下文环境
    private Context context;

    // OBU的MAC信息
    private List<Byte> obuId = new ArrayList<>();

    // DSRC设备连接的通道
    private byte dsrcChannel;

    /**
     * 单例获取当前引用句柄
     *
     * @param context 全局Context
     * @return GvHandsetSDK
     */
    public static GvHandsetSDK getInstance(Context context) {
        // Double-checked locking. The volatile INSTANCE lets later callers skip the lock, and the
        // second null test inside the lock stops two first callers from each building an SDK. The
        // context argument is used only by the call that builds the instance; later calls ignore
        // it.
        if (INSTANCE == null) {
            synchronized (GvHandsetSDK.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GvHandsetSDK(context);
                }
            }
        }

        return INSTANCE;
    }

    /**
     * 私有构造方法
     *
     * @param context 全局Context
     */
    private GvHandsetSDK(Context context) {
        // Runs once per process, because the constructor runs only once, so a single disk adapter
        // is registered before the transport is built and initDsrc runs.
        initLogger();

        // Only the application context is kept, so the long-lived singleton doesn't hold on to
        // whatever Activity or Service context the first caller passed in.
        this.context = context.getApplicationContext();

        // Build.MODEL is matched exactly against four constants: two select the serial path and
        // two the USB path. For any other model devType and dsrcAPI stay null. initDsrc then
        // reports API_UNSUPPORTED, and the other device calls, which use dsrcAPI and devType
        // without a null check, need one of these models.
        if (Build.MODEL.equals(SdkConstant.DEV_MODEL_M700)
                || Build.MODEL.equals(SdkConstant.DEV_MODEL_P700_SERIAL)) {

            //串口
            devType = GvDevTypeEnum.HANDSET_TYPE_SERIAL;
            Log.e("tag", "type serial");
            // On the serial path the M700 DSRC API is paired with the serial transport; openDsrc
            // and closeDsrc later give it a null protocol.
            dsrcAPI = new GvM700DsrcAPI(this.context, new GvM700SerialComV2());

        } else if (Build.MODEL.equals(SdkConstant.DEV_MODEL_P700) || Build.MODEL.equals(SdkConstant.DEV_MODEL_P700_M5)) {

            Log.e("tag", "type usb");
            //usb
            devType = GvDevTypeEnum.HANDSET_TYPE_USB;
            // On the USB path the P700 DSRC API is paired with the USB transport. doUpdateDsrc
            // also tests for this devType to poll USB connection and permission between retries.
            dsrcAPI = new GvP700DsrcAPI(this.context, new GvP700UsbCom());
        }
        //初始化dsrc
        sdkInitFlag = (initDsrc() == GvSdkResult.SUCCESS);
    }

    /**
     * 初始化日志，写入磁盘
     */
    private void initLogger() {
        // Every formatted line is tagged "HandsetSdk"; the adapter goes into Logger's process-wide
        // adapter list.
        GvFormatStrategy formatStrategy = GvFormatStrategy.newBuilder().tag("HandsetSdk").build();
        Logger.addLogAdapter(new DiskLogAdapter(formatStrategy));
    }

    /**
     * 获得设备类型
     *
     * @return 设备类型
     */
    public GvDevTypeEnum getDevType() {
        // Null when Build.MODEL matched none of the four supported models.
        return devType;
    }

    /**
     * 初始化DSRC设备
     *
     * @return 操作结果
     */
    public synchronized GvSdkResult initDsrc() {
        // Idempotent: once a successful init has set sdkInitFlag, later calls return SUCCESS
        // without touching the device. The flag is cleared only by a successful unInitDsrc.
        if (sdkInitFlag) {
            return GvSdkResult.SUCCESS;
        } else if (dsrcAPI == null) {
            // No transport fits this Build.MODEL, so there is no reader to initialise.
            return GvSdkResult.API_UNSUPPORTED;
        } else {
            GvSdkResult result = dsrcAPI.initDsrc();
            // On failure the flag stays false, so the next initDsrc call tries the device init
            // again.
            sdkInitFlag = (result == GvSdkResult.SUCCESS);
            return result;
        }
    }

    /**
     * 关闭DSRC设备
     *
     * @return 操作结果
     */
    public synchronized GvSdkResult unInitDsrc() {
        // Only an initialised device is shut down; otherwise SUCCESS is returned at once with no
        // device call.
        if (sdkInitFlag) {
            GvSdkResult result = dsrcAPI.unInitDsrc();
            // The flag drops to false only when the device reports SUCCESS. Any other result keeps
            // it true, so a later unInitDsrc tries again and initDsrc keeps returning early.
            sdkInitFlag = !(result == GvSdkResult.SUCCESS);
            return result;
        } else {
            return GvSdkResult.SUCCESS;
        }
    }

    /**
     * 打开或关闭日志
     *
     * @param enableLogger 是否启用
     */
    public void enableDebugLogger(boolean enableLogger) {
        // Sets a static flag on LoggerHelper, so it affects every user of LoggerHelper in the
        // process, not just this instance.
        LoggerHelper.debugEnable = enableLogger;
    }

    /**
     * 查询SDK版本
     *
     * @return SDK版本号
     */
    public String getSdkVersion() {
        // Comes from the SDK module's build configuration, not from the DSRC device;
        // getDsrcVersion is the call that asks the device.
        return BuildConfig.VERSION_NAME;
    }

    public void startKeepObuAlive(ObuKeepAlive obuKeepAlive, int coil) {
        // The channel is set first: the timer's first tick runs at once and must not select on
        // the channel of the previous run (a select on the ICC breaks a purchase in progress).
        obuKeepAlive.setChannelID(coil);
        // The caller keeps the ObuKeepAlive object and must pass the same one to stopKeepObuAlive
        // to end it.
        obuKeepAlive.start();
        LoggerHelper.i("Start keeping obu alive!");
    }

    public void stopKeepObuAlive(ObuKeepAlive obuKeepAlive) {
        // 1--请求停止, 2--已停止
        obuKeepAlive.setTaskStatus(1);
        // Polls up to 40 times at 50 ms, so it waits at most about 2 s for the task to report
        // status 2.
        int tryTimes = 40;
        do {
            tryTimes--;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is only printed. The loop keeps polling, and the interrupt flag
                // cleared by the exception is not restored.
                e.printStackTrace();
            }

            if (obuKeepAlive.getTaskStatus() == 2) {
                break;
            }

        } while (tryTimes >= 1);

        // Runs whether or not the task confirmed status 2 within the wait.
        obuKeepAlive.stop();
        LoggerHelper.i("Stop keeping obu alive!");
    }

    /*******************************************************************************************
     *
     *　　　　　　　　　　　　　　　　　　基础RSU操作
     *
     *******************************************************************************************/

    /**
     * 打开DSRC设备
     *
     * @return 操作结果
     */
    public synchronized GvSdkResult openDsrc() {
        LoggerHelper.i("openDsrc!!!");
        GvBaseProtocol protocolForOpenDsrc = null;
        // The protocol depends on the transport: the serial API gets null and the USB API gets a
        // control-channel protocol with byte 0xA4. A devType outside the two cases returns
        // OPEN_DSRC_FAILED; a null devType makes the switch throw NullPointerException.
        switch (devType) {
            case HANDSET_TYPE_SERIAL: {
                protocolForOpenDsrc = null;
                break;
            }
            case HANDSET_TYPE_USB: {
                protocolForOpenDsrc = new GvCommonCtrlDevChannel((byte) 0xA4);
                break;
            }
            default:
                return GvSdkResult.OPEN_DSRC_FAILED;
        }

        return dsrcAPI.openDsrc(protocolForOpenDsrc);
    }

    /**
     * 关闭DSRC设备
     *
     * @return 操作结果
     */
    public synchronized GvSdkResult closeDsrc() {
        LoggerHelper.i("closeDsrc!!!");
        GvBaseProtocol protocolForCloseDsrc = null;
        // Mirrors openDsrc and passes the identical 0xA4 control-channel protocol on USB, so open
        // and close differ only in which dsrcAPI method is called.
        switch (devType) {
            case HANDSET_TYPE_SERIAL: {
                protocolForCloseDsrc = null;
                break;
            }
            case HANDSET_TYPE_USB: {
                protocolForCloseDsrc = new GvCommonCtrlDevChannel((byte) 0xA4);
                break;
            }
            default:
                return GvSdkResult.CLOSE_DSRC_FAILED;
        }

        return dsrcAPI.closeDsrc(protocolForCloseDsrc);
    }

    public synchronized GvSdkResult readDeviceSn(final String[] deviceSn) {
        // Read and write of the serial number both use control-channel byte 0xA0; the direction
        // comes only from which dsrcAPI method is called. deviceSn is an output array filled by
        // dsrcAPI.
        GvBaseProtocol protocol = new GvCommonCtrlDevChannel((byte) 0xA0);
        return dsrcAPI.readDeviceSn(protocol, deviceSn);
    }

    public synchronized GvSdkResult writeDeviceSn(final String deviceSn) {
        // deviceSn is passed on unchecked, so its format is validated, if at all, inside dsrcAPI.
        GvBaseProtocol protocol = new GvCommonCtrlDevChannel((byte) 0xA0);
        return dsrcAPI.writeDeviceSn(protocol, deviceSn);
    }

    public synchronized GvSdkResult ctrlModulePower(final byte powerFlag) {
        // Not implemented for either transport: it always returns API_UNSUPPORTED, and powerFlag
        // is ignored.
        return GvSdkResult.API_UNSUPPORTED;
    }

    public synchronized GvSdkResult getDsrcVersion(final String[] version) {
        // dsrcAPI writes the version string into the caller's array.
        GvBaseProtocol protocol = new GvCommonCtrlDevChannel((byte) 0xA3);
        return dsrcAPI.getDsrcVersion(protocol, version);
    }

    public synchronized GvSdkResult setDsrcParams(final byte power, final byte channel) {
        // power is a signed byte, so only 0 to 31 inclusive pass; values 0x80 to 0xFF are negative
        // and fail the check.
        boolean checkPower = (power < 0 | power > 31) == false;
        // Only channels 0 and 1 pass; any other value returns API_PARAMS_ERROR without contacting
        // the device.
        boolean checkChannel = (channel == 0 || channel == 1);

        if (checkPower && checkChannel) {
            // Power and channel go to the device together in one control-channel command, 0xA6.
            GvBaseProtocol protocol = new GvCommonCtrlDevChannel((byte) 0xA6);
            GvSdkResult result = dsrcAPI.setDsrcParams(protocol, power, channel);

            // The channel is stored only after the device accepts it, because findObu and findCpc
            // put dsrcChannel into the BST they broadcast. A rejected call leaves the previous
            // channel, which is 0 until the first success.
            if (result == GvSdkResult.SUCCESS) {
                dsrcChannel = channel;
            }
            return result;
        } else {
            return GvSdkResult.API_PARAMS_ERROR;
        }
    }

    public synchronized GvSdkResult iccReset(final byte cardNo, final String[] rspInfo) {
        // readCpuCardUid calls this with cardNo 0. rspInfo[0] receives the reset answer as a hex
        // string, which readCpuCardUid converts back to bytes.
        GvBaseProtocol protocol = new GvCommonCtrlDevChannel((byte) 0xA8);
        return dsrcAPI.iccReset(protocol, cardNo, rspInfo);
    }

    /**
     * 读取CPU卡的UID值：该函数基于iccReset函数的底层实现，只返回UID
     *
     * @param cardUid 卡UID
     * @return 操作结果
     */
    public GvSdkResult readCpuCardUid(final String[] cardUid) {
        String[] rspInfo = new String[1];

        // Not synchronized itself; the device call inside iccReset is. The answer is parsed as
        // follows: byte 0 is not used and byte 1 is the PICC type letter. For type A come two ATQA
        // bytes, one SAK byte, one UID length byte and the UID.
        final GvSdkResult result = iccReset((byte) 0, rspInfo);

        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        final byte[] rspBytes = GvConvertUtils.hexStringToBytes(rspInfo[0]);

        // Example: answer bytes 00 41 04 00 28 04 11 22 33 44. The type is 'A' (0x41), the SAK
        // 0x28 and the length 4, so index reaches 6 and cardUid[0] holds the hex of 11 22 33 44.
        int index = 1;
        byte piccType = rspBytes[index++];
        try {
            if (piccType == 'A') {
                LoggerHelper.i("PICC Type A!");
                // ATQA
                index += 2;
                // SAK
                byte sak = rspBytes[index++];
                // Per ISO/IEC 14443-3, SAK bit 0x20 set with bit 0x04 clear means a complete UID
                // on an ISO/IEC 14443-4 card, and bit 0x04 clear alone means a complete UID.
                // Either way the result is only logged and parsing goes on.
                if ((sak & 0x24) == 0x20) {
                    LoggerHelper.i("UID完整且支持ISO14443-4：CPU卡");
                } else if ((sak & 0x04) == 0x00) {
                    LoggerHelper.i("UID完整：逻辑加密卡");
                }

                // UID Length
                byte uidLen = rspBytes[index++];
                // ISO/IEC 14443 UIDs are single, double or triple size, so only 4, 7 or 10 bytes
                // are accepted. A length byte above 0x7F is negative here and also fails.
                if ((uidLen != 4) && (uidLen != 7) && (uidLen != 10)) {
                    return GvSdkResult.CARD_UID_LEN_ERROR;
                }
                final byte[] uid = new byte[uidLen];
                // If the answer is shorter than index + uidLen, arraycopy throws and the catch
                // below returns READ_CARD_UID_FAILD.
                System.arraycopy(rspBytes, index, uid, 0, uidLen);
                cardUid[0] = GvConvertUtils.bytesToHexString(uid, uidLen);
            } else if (piccType == 'B') {
                LoggerHelper.i("PICC Type B!");
                // Type B cards are recognised, but their UID isn't extracted, so the call reports
                // READ_CARD_UID_FAILD.
                return GvSdkResult.READ_CARD_UID_FAILD;
            }
            return GvSdkResult.SUCCESS;
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerHelper.e("readCpuCardUid catch exception: " + ex.getMessage());
        }
        return GvSdkResult.READ_CARD_UID_FAILD;
    }

    /**
     * 透传任意字节信息
     *
     * @param reqData 请求数据
     * @param rspData 响应数据
     * @return 操作结果
     */
    public synchronized GvSdkResult transChannel(final List<Byte> reqData, List<Byte> rspData) {
        if (reqData == null) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // reqData goes to a GvCommonTransChannel protocol with no OBU id or channel added here;
        // rspData is handed to dsrcAPI as given.
        GvBaseProtocol protocol = new GvCommonTransChannel();
        return dsrcAPI.transChannel(protocol, reqData, rspData);
    }

    /**
     * 发送COS指令到CPU卡：允许使用明文或密文.
     *
     * @param isPlainText 是否为明文
     * @param channel     通道号
     * @param reqCosCmds  请求COS指令序列
     * @param rspCosData  响应数据
     * @return 操作结果
     */
    public synchronized GvSdkResult dsrcCosCommand(boolean isPlainText,
                                                   byte channel,
                                                   final List<List<Byte>> reqCosCmds,
                                                   List<List<Byte>> rspCosData) {

        // Both lists are required because dsrcAPI fills rspCosData in place. cosChannel reads the
        // k-th reply at index k of the list it passes.
        if ((reqCosCmds == null) || (rspCosData == null)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // isPlainText and channel go into both the protocol object and the API call; cosChannel
        // always passes false for isPlainText.
        GvBaseProtocol protocol = new GvP700DsrcCosChannel(isPlainText, channel);
        return dsrcAPI.dsrcCosCommand(protocol, isPlainText, channel, reqCosCmds, rspCosData);
    }

    /**
     * 发送COS指令到OBU
     *
     * @param channel    天线通道号
     * @param reqCosCmds 请求COS指令序列
     * @param rspCosData 响应数据
     * @return 操作结果
     */
    public synchronized GvSdkResult obuCosCommand(byte channel, final List<List<Byte>> reqCosCmds, List<List<Byte>> rspCosData) {
        // An empty command list is rejected as well as null, unlike dsrcCosCommand.
        if ((reqCosCmds == null) || (reqCosCmds.size() == 0)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        if (rspCosData == null) {
            // A null rspCosData gets a local list, so the commands still run but the replies don't
            // reach the caller.
            rspCosData = new ArrayList<>();
        }

        // The frame pair is addressed with the obuId from the last successful findObu or findCpc;
        // before any of them has succeeded, obuId is empty.
        GvIEtcRequest req = new GbTransferChannelReq(obuId, channel, reqCosCmds);
        GvIEtcTransferChannelResponse rsp = new GbTransferChannelRsp(obuId, channel);

        GvBaseProtocol protocol = new GvCommonObuCosChannel((byte) 0xA2);
        GvSdkResult result = dsrcAPI.obuCosCommand(protocol, req, rsp);
        if (result == GvSdkResult.SUCCESS) {
            // Replies are appended, not copied over, so rspCosData keeps whatever it already held.
            // cosChannel clears its list before each call, so reply k sits at index k.
            rspCosData.addAll(rsp.getApduLists());
        }

        return result;
    }

    /*********************************************************************************************
     *
     *                                   简易版本速赋API
     *
     *********************************************************************************************/
    // 请求COS指令集
    private List<List<Byte>> reqCosCmds = new ArrayList<>(128);
    // 响应COS指令集
    private List<List<Byte>> rspCosCmds = new ArrayList<>(128);

    /**
     * 发送COS指令到设备，响应结果写回cosCmds
     *
     * @param channelType 通道类型: 0--TRANS_CHANNEL(经DSRC设备发送), 1--TRANS_OBU_CHANNEL(经OBU发送)
     * @param channelID   通道号
     * @param cosNum      需要传送的cos指令数
     * @param cosCmds     cos指令集
     * @return 操作结果
     */
    public GvSdkResult cosChannel(final int channelType,
                                  final int channelID,
                                  final int cosNum,
                                  final String[] cosCmds) {
        // cosCmds is both input and output. The first cosNum hex commands are sent, and on success
        // each is replaced by the matching reply as hex, status word included. cosNum must not
        // exceed cosCmds.length, and after a success there must be a reply for every command, or
        // the loops throw.
        if (null == cosCmds) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        GvSdkResult sdkRet = GvSdkResult.SUCCESS;
        // With one try the loop body runs once; the continue on failure therefore just ends the
        // loop and keeps the failing result.
        int execCosCmdTryTimes = 1;

        LoggerHelper.i("[GvEtcDevOpt.cosChannel] channelType = " + channelType + " ChannelID = " + channelID);

        // Both shared lists are emptied first, so replies left over from an earlier call can't
        // shift the indexes read below.
        reqCosCmds.clear();
        rspCosCmds.clear();

        for (int i = 0; i < execCosCmdTryTimes; i++) {
            reqCosCmds.clear();

            for (int j = 0; j < cosNum; j++) {
                LoggerHelper.i("cosChannel, cosCmds[%d]: %s", j, cosCmds[j]);
                // Example: "0084000008" becomes the five bytes 00 84 00 00 08 and is added as one
                // List<Byte>.
                final byte[] tmpCosCmds = GvConvertUtils.hexStringToBytes(cosCmds[j]);
                reqCosCmds.add(GvConvertUtils.convertByteArray(tmpCosCmds));
            }

            // CHANNEL_TYPE_DSRC sends the batch through the reader with isPlainText false.
            // CHANNEL_TYPE_OBU sends it through obuCosCommand, which needs a found OBU. Either way
            // channelID is narrowed to a byte and used as the slot or antenna channel.
            switch (channelType) {
                case GvDevOptConstant.CHANNEL_TYPE_DSRC:
                    sdkRet = dsrcCosCommand(false, (byte) channelID, reqCosCmds, rspCosCmds);
                    break;

                case GvDevOptConstant.CHANNEL_TYPE_OBU:
                    sdkRet = obuCosCommand((byte) channelID, reqCosCmds, rspCosCmds);
                    break;

                default:
                    break;
            }

            if (sdkRet != GvSdkResult.SUCCESS) {
                continue;
            }

            // Each reply overwrites its request slot; for example, reply bytes 11 22 90 00 turn
            // cosCmds[k] into the hex of those four bytes.
            for (int k = 0; k < reqCosCmds.size(); k++) {
                final byte[] tmpRspCos = GvConvertUtils.convertListByte(rspCosCmds.get(k));
                cosCmds[k] = GvConvertUtils.bytesToHexString(tmpRspCos, tmpRspCos.length);
            }
            break;
        }

        if (sdkRet == GvSdkResult.SUCCESS) {
            // A transport success is not enough: every reply's status word is checked next. A card
            // that answered with an error status still fails the call, and its replies stay in
            // cosCmds for the caller to inspect.
            return judgeCosRspStatus(cosNum, cosCmds);
        } else {
            LoggerHelper.e("Send cos to dsrc failed, sdk return: %02X, msg: %s", sdkRet.getCode(), sdkRet.getMsg());
            return sdkRet;
        }
    }

    /**
     * Checks replies in order and stops at the first one whose last four hex characters aren't
     * "9000", the ISO 7816 normal-completion status; later replies aren't looked at. Any
     * exception, such as a null entry or one shorter than four characters, becomes
     * CATCH_EXCEPTION.
     */
    public GvSdkResult judgeCosRspStatus(int cosNum, final String[] cosRsps) {
        if (null == cosRsps) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        try {
            for (int i = 0; i < cosNum; i++) {
                LoggerHelper.i("judgeCosRspStatus, cosRsps[%d]: %s", i, cosRsps[i]);
                final String cosRspStatus = cosRsps[i].substring(cosRsps[i].length() - 4, cosRsps[i].length());
                if (cosRspStatus.equals("9000")) {
                    continue;
                } else {
                    LoggerHelper.e("judgeCosRspStatus, cos response status code: " + cosRspStatus);
                    final int cosStatusIntValue = Integer.parseInt(cosRspStatus, 16);
                    // Families whose low byte carries a count in ISO 7816 are grouped. Values from
                    // COS_SW_6100's code up to below COS_SW_6200's map to COS_SW_6100, the 6Cxx
                    // range maps to COS_SW_6C00, and 63C0 to 63CF map to COS_SW_63C0. Every other
                    // word goes through GvSdkResult.valueOf.
                    if (cosStatusIntValue >= GvSdkResult.COS_SW_6100.getCode() && cosStatusIntValue < GvSdkResult.COS_SW_6200.getCode()) {
                        return GvSdkResult.COS_SW_6100;
                    } else if (cosStatusIntValue >= GvSdkResult.COS_SW_6C00.getCode() && cosStatusIntValue < GvSdkResult.COS_SW_6D00.getCode()) {
                        return GvSdkResult.COS_SW_6C00;
                    } else if (cosStatusIntValue >= GvSdkResult.COS_SW_63C0.getCode() && cosStatusIntValue <= 0x63CF) {
                        return GvSdkResult.COS_SW_63C0;
                    } else {
                        return GvSdkResult.valueOf(cosStatusIntValue);
                    }
                }
            }

            return GvSdkResult.SUCCESS;
        } catch (Exception e) {
            LoggerHelper.e("Judge cos response status catch exception: " + e.getMessage());
            return GvSdkResult.CATCH_EXCEPTION;
        }
    }

    /**
     * 发现OBU
     *
     * @param obuSysInfo OBU系统信息
     * @param cardInfo   ICC卡信息
     * @return 操作结果
     */
    public synchronized GvSdkResult findObu(ObuSysInfo obuSysInfo, CardInfo cardInfo) {
        // The BST comes from GbBST.getInstance() and is reconfigured on every call, so channel,
        // beacon id and pre-read flag are overwritten each time. needPretreat is set only when
        // cardInfo is given; hasPreread on the reply decides whether card data came back.
        GvSdkResult result = GvSdkResult.FIND_OBU_FAILED;

        GbBST gbBST = GbBST.getInstance();
        gbBST.setChannel(dsrcChannel);
        // A fresh time-based beacon id with first byte 0x02 is made for each call; findCpc uses
        // first byte 0xA0.
        gbBST.setBeaconId(createRsuBeaconId(false));
        gbBST.setNeedPretreat(cardInfo != null);
        GvIEtcVstResponse gbVST = new GbVST();

        GvBaseProtocol protocol = new GvCommonObuCosChannel((byte) 0xA0);

        // obuId is cleared before the search. After a failed search it stays empty, so releaseObu
        // reports FIND_OBU_FAILED instead of addressing an OBU found earlier.
        obuId.clear();

        // Up to 10 attempts, reusing the same BST and VST objects with no delay between them; only
        // the last result is kept.
        for (int i = 0; i < 10; i++) {
            result = dsrcAPI.findObu(protocol, gbBST, gbVST);
            if (result == GvSdkResult.SUCCESS) {
                break;
            }
        }

        if (result == GvSdkResult.SUCCESS) {
            // obuId now holds the VST's OBU id and is the address used by every OBU-side call
            // until the next find.
            obuId.addAll(gbVST.getObuId());
            final byte[] tmpObuId = GvConvertUtils.convertListByte(obuId);

            obuSysInfo.setSysInfoBytes(gbVST.getObuSysInfo());
            obuSysInfo.setObuId(GvConvertUtils.bytesToHexString(tmpObuId, tmpObuId.length));

            // cardInfo's status tells the caller whether card data came with the VST; when it
            // didn't, cardInfo's 0015 bytes are left as they were.
            if (cardInfo != null) {
                if (gbVST.hasPreread()) {
                    cardInfo.setStatus(true);
                    cardInfo.setCard0015InfoBytes(gbVST.getIccInfo());
                } else {
                    cardInfo.setStatus(false);
                }
            }
            return GvSdkResult.SUCCESS;
        } else {
            return GvSdkResult.FIND_OBU_FAILED;
        }
    }

    /**
     * 发现OBU(扩展版本)
     *
     * @param obuSysInfo     OBU系统信息
     * @param cardInfo       ICC卡信息
     * @param obuConfigInfo  OBU配置信息
     * @return 操作结果
     */
    public synchronized GvSdkResult findObu(ObuSysInfo obuSysInfo, CardInfo cardInfo, byte[] obuConfigInfo) {
        // Same search as findObu, but instead of filling a CardInfo it packs the VST fields into
        // obuConfigInfo, which the caller allocates; cardInfo only switches the pre-read flag on.
        GvSdkResult result = GvSdkResult.FIND_OBU_FAILED;

        GbBST gbBST = GbBST.getInstance();
        gbBST.setChannel(dsrcChannel);
        gbBST.setBeaconId(createRsuBeaconId(false));
        gbBST.setNeedPretreat(cardInfo != null);
        GvIEtcVstResponse gbVST = new GbVST();

        GvBaseProtocol protocol = new GvCommonObuCosChannel((byte) 0xA0);

        obuId.clear();

        for (int i = 0; i < 10; i++) {
            result = dsrcAPI.findObu(protocol, gbBST, gbVST);
            if (result == GvSdkResult.SUCCESS) {
                break;
            }
        }

        if (result == GvSdkResult.SUCCESS) {
            obuId.addAll(gbVST.getObuId());
            final byte[] tmpObuId = GvConvertUtils.convertListByte(obuId);

            obuSysInfo.setSysInfoBytes(gbVST.getObuSysInfo());
            obuSysInfo.setObuId(GvConvertUtils.bytesToHexString(tmpObuId, tmpObuId.length));

            // Layout: bytes 0 to 3 are the first four OBU id bytes, byte 4 the equipment byte,
            // then the status bytes, then 26 bytes of system info. Any ICC pre-read data goes at
            // fixed offset 33. With a one-byte status, system info spans bytes 6 to 31 and byte 32
            // is left unchanged.
            int index = 0;
            for (int i = 0; i < 4; i++) {
                obuConfigInfo[index] = gbVST.getObuId().get(index);
                index++;
            }

            obuConfigInfo[index++] = gbVST.getObuEquipment();
            System.arraycopy(gbVST.getObuStatus(), 0, obuConfigInfo, index, gbVST.getObuStatus().length);
            index += gbVST.getObuStatus().length;
            System.arraycopy(gbVST.getObuSysInfo(), 0, obuConfigInfo, index, 26);

            if (gbVST.hasPreread()) {
                System.arraycopy(gbVST.getIccInfo(), 0, obuConfigInfo, 32 + 1, gbVST.getIccInfo().length);
            }

            return GvSdkResult.SUCCESS;
        } else {
            return GvSdkResult.FIND_OBU_FAILED;
        }
    }

    /**
     * 释放OBU
     *
     * @param needSetMMI       是否EV置MMI
     * @param setMMIActionParam EV置MMI参数值
     * @param needEventReport  是否EV上报事件
     * @return 操作结果
     */
    public synchronized GvSdkResult releaseObu(boolean needSetMMI, byte setMMIActionParam, boolean needEventReport) {
        // No frame is sent unless an OBU was found since the last find. setMMI is called with did
        // 1. When both steps are requested, eventReport runs even if setMMI failed, and its result
        // is the one returned; with neither, the result is SUCCESS.
        GvSdkResult result = GvSdkResult.SUCCESS;

        if (obuId.size() == 0) {
            return GvSdkResult.FIND_OBU_FAILED;
        }

        if (needSetMMI) {
            result = setMMI((byte) 1, setMMIActionParam);
        }

        if (needEventReport) {
            result = this.eventReport();
        }

        return result;
    }

    /**
     * 获取安全信息
     *
     * @param offset            偏移地址
     * @param length            长度
     * @param rndForMac         随机数
     * @param keyIDForAuthen    鉴权秘钥标识
     * @param keyIDForEncypt    加密秘钥标识
     * @param outData           安全返回数据
     * @return 操作结果
     */
    public synchronized GvSdkResult getSecure(final List<Byte> offset, byte length, final List<Byte> rndForMac,
                                              byte keyIDForAuthen, byte keyIDForEncypt, List<Byte> outData) {
        // A null outData is replaced by a local list, so the request still goes out but the caller
        // gets only the status.
        if (outData == null) {
            outData = new ArrayList<>();
        }

        // The request and response objects come from getInstance() and get the current obuId on
        // every call, so they never keep the address of an earlier OBU.
        final GbGetSecureReq secureReq = GbGetSecureReq.getInstance();
        secureReq.setMac(obuId).setOffset(offset).setLength(length)
                .setRndForMac(rndForMac).setKeyIDForAuthen(keyIDForAuthen).setKeyIDForEncypt(keyIDForEncypt);

        GbGetSecureRsp secureRsp = GbGetSecureRsp.getInstance();
        secureRsp.setMac(obuId);

        final GvBaseProtocol protocol = new GvCommonObuCosChannel((byte) 0xA1);
        GvSdkResult result = dsrcAPI.getSecure(protocol, secureReq, secureRsp);

        // outData is cleared only on success, so a failed call leaves the caller's earlier
        // contents in place.
        if (result == GvSdkResult.SUCCESS) {
            outData.clear();
            outData.addAll(secureRsp.getFile());
        }

        return result;
    }

    /**
     * 发送MMI指令
     *
     * @param did               显示或声音标识
     * @param actionParam       参数
     * @return 操作结果
     */
    public synchronized GvSdkResult setMMI(byte did, byte actionParam) {
        // The request and response both carry the obuId from the last find; did and actionParam
        // are passed through unchanged.
        GbSetMMIReq setMMIReq = GbSetMMIReq.getInstance();
        setMMIReq.setObuId(obuId);
        setMMIReq.setDid(did);
        setMMIReq.setActionParamter(actionParam);
        GbSetMMIRsp setMMIRsp = GbSetMMIRsp.getInstance();
        setMMIRsp.setObuId(obuId);

        GvBaseProtocol protocol = new GvCommonObuCosChannel((byte) 0xA3);
        return dsrcAPI.setMMI(protocol, setMMIReq, setMMIRsp);
    }

    /**
     * 事件上报
     *
     * @return 操作结果
     */
    public synchronized GvSdkResult eventReport() {
        // Only a request is built here; unlike the other OBU frames, no response object is
        // created.
        GbEventReportReq eventReportReq = GbEventReportReq.getInstance();
        eventReportReq.setMac(obuId);

        GvBaseProtocol protocol = new GvCommonObuCosChannel((byte) 0xA4);
        return dsrcAPI.eventReport(protocol, eventReportReq);
    }

    /**
     * 更新DSRC模块
     *
     * @param filePath 模块文件路径
     * @return 操作结果
     */
    public synchronized GvSdkResult updateDsrc(final String filePath) {
        // Three update-channel protocols are built and handed to doUpdateDsrc in its parameter
        // order: 0xA0 for the whole-image parameters, 0xA2 for each segment's parameters and 0xA1
        // for each packet.
        GvBaseProtocol protocolForSetUpdateParams = new GvCommonUpdateDevChannel((byte) 0xA0);
        GvBaseProtocol protocolForSetSegmentParams = new GvCommonUpdateDevChannel((byte) 0xA2);
        GvBaseProtocol protocolForSendUpdatePkg = new GvCommonUpdateDevChannel((byte) 0xA1);

        switch (devType) {
            // The two transports differ only in base address and retry wait: 0x4000 with 200 ms
            // for serial, 0x6000 with 3000 ms for USB.
            case HANDSET_TYPE_SERIAL: {
                return doUpdateDsrc(protocolForSetUpdateParams,
                        protocolForSetSegmentParams,
                        protocolForSendUpdatePkg,
                        filePath, 0x4000, 200);
            }

            case HANDSET_TYPE_USB: {
                return doUpdateDsrc(protocolForSetUpdateParams,
                        protocolForSetSegmentParams,
                        protocolForSendUpdatePkg,
                        filePath, 0x6000, 3000);
            }
            default:
                return GvSdkResult.OBU_EVENT_REPORT_FAILED;
        }
    }

    /*******************************************************************************************
     *
     *                                 ETC功能封装
     *
     *******************************************************************************************/
    /**
     * 进入目录
     *
     * @param channelType 通道类型：0--TRANS_CHANNEL, 1--TRANS_OBU_CHANNEL.
     * @param channelID   通道号
     * @param targetDir   目录ID：主目录    ：3F00
     *                    -PSAM卡密钥目录   ：DF01
     *                    -PBOC_ETC应用目录 ：1001
     * @return 操作结果
     */
    public GvSdkResult enterDir(final int channelType, final int channelID, final String targetDir) {
        // Selects the master file 3F00 first and then the target, so the path doesn't depend on
        // the card's current directory. Example: "1001" sends "00A40000023F00" then
        // "00A40000021001", an ISO 7816 SELECT by file id with Lc 2. For "3F00" only the first
        // command is sent.
        final String MAIN_DIR = "3F00";

        String[] cosCmds = new String[2];
        int cosNums = 0;
        cosCmds[cosNums++] = "00A4000002" + MAIN_DIR;
        if (!(targetDir.equals(MAIN_DIR))) {
            cosCmds[cosNums++] = "00A4000002" + targetDir;
        }

        final GvSdkResult result = cosChannel(channelType, channelID, cosNums, cosCmds);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("Enter targetDir " + targetDir + " return failed. error code: " + result.getCode());
        }

        return result;
    }

    /**
     * 校验PIN码.
     *
     * @param channelType 通道类型：0--TRANS_CHANNEL, 1--TRANS_OBU_CHANNEL.
     * @param channelID   通道号
     * @param pinCode     PIN码
     * @return 操作结果
     */
    public GvSdkResult verifyPin(final int channelType, final int channelID, final String pinCode) {
        String[] cosCmds = new String[1];
        int cosNums = 0;
        // Lc is the PIN's byte count, half its hex length: "123456" becomes "0020000003123456", an
        // ISO 7816 VERIFY. An odd-length pinCode rounds Lc down.
        cosCmds[cosNums++] = String.format("00200000%02X%s", pinCode.length() >> 1, pinCode);

        final GvSdkResult result = cosChannel(channelType, channelID, cosNums, cosCmds);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("Verify pinCode return failed. error code : " + result.getCode());
        }

        return result;
    }

    /**
     * 读取ICC卡文件0015、0019和0002
     *
     * @param channelType   通道类型：0--TRANS_CHANNEL, 1--TRANS_OBU_CHANNEL.
     * @param channelID     通道号
     * @param file0015HexStr    文件0015，16进制字符串，不包括SW
     * @param file0019HexStr    文件0019，16进制字符串，不包括SW
     * @param file0002HexStr    文件0002，16进制字符串，不包括SW
     * @return 操作结果
     */
    public GvSdkResult readICC(final int channelType,
                               final int channelID,
                               final String[] file0015HexStr,
                               final String[] file0019HexStr,
                               final String[] file0002HexStr) {
        // The three reads go in one cosChannel batch, so a bad status on any of them fails the
        // whole call and no output is set.
        if ((file0015HexStr == null) || (file0019HexStr == null) || (file0002HexStr == null)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // Each length becomes the Le byte: 0x32 = 50 bytes of file 0015, 0x2B = 43 bytes of the
        // 0019 record and 4 bytes for 0002.
        final byte readICC0015Length = 0x32;
        final byte readICC0019Length = 0x2B;
        final byte readICC0002Length = 0x04;

        String[] cosCmds = new String[3];
        int cosNums = 0;
        // READ BINARY with P1 0x95 names the file by short identifier (bit 0x80 set, SFI 0x15).
        // READ RECORD with P1 01 and P2 0xCC reads record 1 of SFI 0x19, since 0x19 << 3 | 4 =
        // 0xCC.
        cosCmds[cosNums++] = String.format("00B09500%02X", readICC0015Length);
        cosCmds[cosNums++] = String.format("00B201CC%02X", readICC0019Length);
        cosCmds[cosNums++] = String.format("805C0002%02X", readICC0002Length);

        final GvSdkResult result = cosChannel(channelType, channelID, cosNums, cosCmds);
        if (result == GvSdkResult.SUCCESS) {
            // The last four hex characters of each reply are the status word, already checked by
            // cosChannel, and are cut off.
            file0015HexStr[0] = cosCmds[0].substring(0, cosCmds[0].length() - 4);
            file0019HexStr[0] = cosCmds[1].substring(0, cosCmds[1].length() - 4);
            file0002HexStr[0] = cosCmds[2].substring(0, cosCmds[2].length() - 4);
        }
        return result;
    }

    /**
     * 读取ICC卡余额
     *
     * @param channelType   通道类型：0--TRANS_CHANNEL, 1--TRANS_OBU_CHANNEL.
     * @param channelID     通道号
     * @param balance       余额
     * @return 操作结果
     */
    public GvSdkResult readCard0002(final int channelType, final int channelID, final int[] balance) {
        if (balance == null) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        final byte readICC0002Length = 0x04;

        String[] cosCmds = new String[1];
        int cosNums = 0;
        // The same 4-byte read of file 0002 that readICC sends as its third command.
        cosCmds[cosNums++] = String.format("805C0002%02X", readICC0002Length);

        final GvSdkResult result = cosChannel(channelType, channelID, cosNums, cosCmds);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("Read balance(file 0002) failed, error code: " + result.getCode());
            return result;
        }

        final int rspCosIndex = cosNums - 1;

        // Example: reply "000003E89000" leaves "000003E8", whose four bytes bytesToBigInt turns
        // into balance[0].
        final String newBalanceStr = cosCmds[rspCosIndex].substring(0, cosCmds[rspCosIndex].length() - 4);
        balance[0] = GvConvertUtils.bytesToBigInt(GvConvertUtils.hexStringToBytes(newBalanceStr));

        return GvSdkResult.SUCCESS;
    }

    /**
     * 读取ICC卡文件0015
     *
     * @param channelType   通道类型：0--TRANS_CHANNEL, 1--TRANS_OBU_CHANNEL.
     * @param channelID     通道号
     * @param cardInfo      卡信息
     * @return 操作结果
     */
    public GvSdkResult readCard0015(final int channelType, final int channelID, CardInfo cardInfo) {
        // Unlike readICC, this selects 3F00 and then 1001 itself before reading, and asks for 0x2B
        // = 43 bytes of 0015 instead of 50.
        final String targetDir = "1001";

        GvSdkResult result = enterDir(channelType, channelID, targetDir);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        final byte readICC0015Length = 0x2B;

        String[] cosCmds = new String[1];
        int cosNums = 0;
        cosCmds[cosNums++] = String.format("00B09500%02X", readICC0015Length);

        result = cosChannel(channelType, channelID, cosNums, cosCmds);
        if (result == GvSdkResult.SUCCESS) {
            final int rspCosIndex = cosNums - 1;

            String rsp0015 = cosCmds[rspCosIndex].substring(0, cosCmds[rspCosIndex].length() - 4);
            // The data must be exactly 43 bytes, that is 86 hex characters; any other length
            // returns READ_CARD_INFO_RSP_LEN_ERROR and cardInfo is not touched.
            if (rsp0015.length() / 2 != readICC0015Length) {
                return GvSdkResult.READ_CARD_INFO_RSP_LEN_ERROR;
            }

            cardInfo.setCard0015InfoBytes(GvConvertUtils.hexStringToBytes(rsp0015));
        }

        return result;
    }

    /**
     * 读取ICC卡文件0019
     *
     * @param channelType   通道类型：0--TRANS_CHANNEL, 1--TRANS_OBU_CHANNEL.
     * @param channelID     通道号
     * @param file0019      文件0019，输出参数
     * @return 操作结果
     */
    public GvSdkResult readCard0019(final int channelType, final int channelID, CardFile0019 file0019) {
        // Reads the same record as readICC's second command and then parses it.
        if (file0019 == null) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        final byte readICC0019Length = 0x2B;

        String[] cosCmds = new String[1];
        int cosNums = 0;
        cosCmds[cosNums++] = String.format("00B201CC%02X", readICC0019Length);

        GvSdkResult result = cosChannel(channelType, channelID, cosNums, cosCmds);
        if (result == GvSdkResult.SUCCESS) {
            final int rspCosIndex = cosNums - 1;

            String rspFile0019 =  cosCmds[rspCosIndex].substring(0, cosCmds[rspCosIndex].length() - 4);
            // The raw hex is stored before parsing, so it is kept on file0019 even when
            // parseCardFile0019 fails.
            file0019.setCardFile0019HexStr(rspFile0019);
            result = parseCardFile0019(rspFile0019, file0019);
        }

        return result;
    }

    /**
     * 读取卡上指定文件路径(如001A)的内容
     *
     * @param channelType   通道类型：0--TRANS_CHANNEL, 1--TRANS_OBU_CHANNEL.
     * @param channelID     通道号
     * @param pathFile      指定文件路径，如001A
     * @param offset        地址偏移量，0即从文件0开始读取数据
     * @param readLen       需要读取数据的长度，范围是[1,0xFF]
     * @param rspData       返回数据，不包括SW
     * @return 操作结果
     */
    public GvSdkResult readPathFile(final int channelType, final int channelID,
                                    final String pathFile, short offset, byte readLen, String[] rspData) {
        // Two separate cosChannel calls: an ISO 7816 SELECT by two-byte file id, then READ BINARY
        // on the selected file. If the select fails, the read is not sent.
        String[] cosCmds = new String[1];
        cosCmds[0] = "00A4000002" + pathFile;

        GvSdkResult result = cosChannel(channelType, channelID, 1, cosCmds);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // P1P2 carry the 16-bit offset and the last byte is the length. Formatter prints a
        // negative short or byte as its unsigned value, so readLen (byte) 0xFF gives "FF".
        // Example: offset 0x0010 and readLen 0x20 give "00B0001020".
        cosCmds[0] = String.format("00B0%04X%02X", offset, readLen);
        result = cosChannel(channelType, channelID, 1, cosCmds);
        if (result == GvSdkResult.SUCCESS) {
            rspData[0] = cosCmds[0].substring(0, cosCmds[0].length() - 4);
        }

        return result;
    }

    /**
     * 更新卡上指定文件路径(如001A)的内容
     *
     * @param channelType   通道类型：0--TRANS_CHANNEL, 1--TRANS_OBU_CHANNEL.
     * @param channelID     通道号
     * @param pathFile      指定文件路径，如001A
     * @param offset        地址偏移量，0即从文件0开始写入数据
     * @param writeLen      需要写入数据的长度，范围是[1,0xFF]
     * @param writeData     待写入数据
     * @return 操作结果
     */
    public GvSdkResult updatePathFile(final int channelType, final int channelID,
                                      final String pathFile, short offset, byte writeLen, final String writeData) {
        String[] cosCmds = new String[1];
        cosCmds[0] = "00A4000002" + pathFile;

        GvSdkResult result = cosChannel(channelType, channelID, 1, cosCmds);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // Same select-then-act pattern with ISO 7816 UPDATE BINARY. writeLen goes out as Lc as
        // given, not computed from writeData, so the caller must keep the two consistent.
        String instData = String.format("00D6%04X%02X%s", offset, writeLen, writeData);
        cosCmds[0] = instData;
        return cosChannel(channelType, channelID, 1, cosCmds);
    }

    /**
     * 验证Mifare1 CPU卡
     *
     * @param isPlainText   是否为明文
     * @param channel       通道号
     * @param mode          指定秘钥类型：0--keyA认证，1--KeyB认证
     * @param psamRndRnd    卡UID，至少8个字符
     * @param sector        Mifare1卡的扇区地址[0，0xFF]
     * @param keyAOrB       KeyA或者KeyB
     * @return 操作结果
     */
    public GvSdkResult authMf1(boolean isPlainText, byte channel, byte mode, final String psamRndRnd, byte sector, final String keyAOrB) {
        // keyAOrB must be 12 hex characters, the 6-byte Mifare key, and psamRndRnd at least 8
        // characters; nothing else is checked here.
        if (TextUtils.isEmpty(keyAOrB) || keyAOrB.length() !=12
                || TextUtils.isEmpty(psamRndRnd) || psamRndRnd.length() < 8) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        GvBaseProtocol protocol = new GvCommonMf1Channel(isPlainText, channel);
        // Authentication uses sub-command 0xA1, while readMf1 and writeMf1 use 0xA2 and 0xA3 on
        // the same kind of protocol.
        return dsrcAPI.authMf1(protocol, (byte) 0xA1, mode, psamRndRnd, sector, keyAOrB);
    }

    /**
     * 读数据.
     *
     * @param isPlainText   是否为明文
     * @param channel       通道号
     * @param sector        Mifare1卡的扇区地址[0，0xFF]
     * @param block         Mifare1卡的区内块地址[0，0xFF]
     * @param readLen       需要读取的数据长度，最大0xFF
     * @param rspData       Mifare1卡响应数据
     * @return 操作结果
     */
    public GvSdkResult readMf1(boolean isPlainText, byte channel,
                               byte sector, byte block, byte readLen, String[] rspData) {
        // sector and block are widened from signed bytes, so values of 0x80 and above are negative
        // and getMf1DesBlock returns -1. A result of 0, from sector 0 block 0 or a sector of 40 or
        // more, is refused too.
        int desBlock = getMf1DesBlock(sector, block);
        if ((desBlock <= 0) || (rspData == null)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        GvBaseProtocol protocol = new GvCommonMf1Channel(isPlainText, channel);
        // The linear block number is narrowed to a byte; the highest value, 255 for sector 39
        // block 15, still fits.
        return dsrcAPI.readMf1(protocol, (byte) 0xA2, (byte) desBlock, readLen, rspData);
    }

    /**
     * 写数据.
     *
     * @param isPlainText   是否为明文
     * @param channel       通道号
     * @param sector        Mifare1卡的扇区地址[0，0xFF]
     * @param block         Mifare1卡的区内块地址[0，0xFF]
     * @param writeData     待写入的数据
     * @return 操作结果
     */
    public GvSdkResult writeMf1(boolean isPlainText, byte channel,
                                byte sector, byte block, final String writeData) {
        int desBlock = getMf1DesBlock(sector, block);
        // The same block mapping and refusals as readMf1 apply; empty writeData is rejected, but
        // its length isn't checked here.
        if ((desBlock <= 0) || TextUtils.isEmpty(writeData)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        GvBaseProtocol protocol = new GvCommonMf1Channel(isPlainText, channel);
        return dsrcAPI.writeMf1(protocol, (byte) 0xA3, (byte) desBlock, writeData);
    }

    /**
     * 发现CPC设备
     *
     * @param cpcInfo               输出参数，CPC的信息，包括：发行方标识、卡号、卡类型、发行日期、有效期至、预留字段
     * @param prereadFileInfo       输入输出，需要预读取CPC卡的文件的信息
     * @param useVariableBeaconId   是否随机生成BST SID域
     * @param broadcastPathInfo     输入参数，BST中的路径信息
     * @param ackParamsInfo         输入参数，BST中的应答参数信息
     * @return 操作结果
     */
    public GvSdkResult findCpc(CpcSysInfo cpcInfo, HashMap<CpcPrereadFile, CpcPrereadInfo> prereadFileInfo,
                               boolean useVariableBeaconId, final List<Byte> broadcastPathInfo, final List<Byte> ackParamsInfo) {
        // Only cpcInfo and prereadFileInfo are required; the path and ack lists go into the BST as
        // given.
        if ((cpcInfo == null) || (prereadFileInfo == null)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        byte[] rsuId = null;

        // Two modes. A variable beacon id uses a time-based id with first byte 0xA0 and the 0xA0
        // OBU channel. A fixed id A0 00 00 00 uses the 0xA5 channel with timeout 20 and flag 7.
        if (useVariableBeaconId) {
            rsuId = createRsuBeaconId(true);
        } else {
            rsuId = new byte[]{(byte) 0xA0, 0x00, 0x00, 0x00};
        }

        GvIEtcRequest req = new GvCpcBST(dsrcChannel, rsuId, prereadFileInfo, broadcastPathInfo, ackParamsInfo);
        GvICpcVstResponse rsp = new GvCpcVST();

        GvBaseProtocol protocol = null;
        if (useVariableBeaconId) {
            protocol = new GvCommonObuCosChannel((byte) 0xA0);
        } else {
            short timeout = 20;
            byte flag = 7;
            protocol = new GvCommonObuA5Channel((byte) 0xA5, timeout, flag);
        }

        // obuId is cleared before the search and set to the CPC's MAC only on success, so later
        // OBU-side frames address this CPC.
        obuId.clear();
        GvSdkResult result = dsrcAPI.findCpc(protocol, req, rsp);

        if (result == GvSdkResult.SUCCESS) {
            obuId.addAll(rsp.getObuId());
            final byte[] cpcMac = GvConvertUtils.convertListByte(obuId);
            LoggerHelper.i("CPC MAC: " + GvConvertUtils.bytesToHexString(cpcMac, cpcMac.length));

            final List<Byte>  cpcEf01In3F00 = rsp.getCpcEf01In3F00();
            int index = 0;

            if (cpcEf01In3F00.size() > 0) {
                try {
                    // EF01 under 3F00 is sliced as 8 bytes issuer, 8 bytes card id, 1 version
                    // byte, 4 bytes issue date, 4 bytes expiry and 5 reserved bytes, 30 in all.
                    // Shorter data makes a subList throw; fields set before that stay set, and the
                    // result stays SUCCESS.
                    byte[] tmp = GvConvertUtils.convertListByte(cpcEf01In3F00.subList(index, index + 8));
                    cpcInfo.setProvider(GvConvertUtils.bytesToHexString(tmp, tmp.length));
                    index += 8;

                    tmp = GvConvertUtils.convertListByte(cpcEf01In3F00.subList(index, index + 8));
                    cpcInfo.setCardId(GvConvertUtils.bytesToHexString(tmp, tmp.length));
                    index += 8;

                    cpcInfo.setCardVersion(String.format("%02X", cpcEf01In3F00.get(index++)));

                    tmp = GvConvertUtils.convertListByte(cpcEf01In3F00.subList(index, index + 4));
                    cpcInfo.setSignedDate(GvConvertUtils.bytesToHexString(tmp, tmp.length));
                    index += 4;

                    tmp = GvConvertUtils.convertListByte(cpcEf01In3F00.subList(index, index + 4));
                    cpcInfo.setExpiredDate(GvConvertUtils.bytesToHexString(tmp, tmp.length));
                    index += 4;

                    tmp = GvConvertUtils.convertListByte(cpcEf01In3F00.subList(index, index + 5));
                    cpcInfo.setReserve(GvConvertUtils.bytesToHexString(tmp, tmp.length));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            // Pre-read DF01 files are copied only into entries the caller put in the map, and only
            // when the reply holds data for them; keys are never added or removed.
            if ((rsp.getCpcEf03InDF01().size() > 0)
                    && prereadFileInfo.containsKey(CpcPrereadFile.EF03)) {
                prereadFileInfo.get(CpcPrereadFile.EF03).setReadData(rsp.getCpcEf03InDF01());
            }

            if ((rsp.getCpcEf01InDF01().size() > 0)
                    && prereadFileInfo.containsKey(CpcPrereadFile.EF01)) {
                prereadFileInfo.get(CpcPrereadFile.EF01).setReadData(rsp.getCpcEf01InDF01());
            }

            if ((rsp.getCpcEf02InDF01().size() > 0)
                    && prereadFileInfo.containsKey(CpcPrereadFile.EF02)) {
                prereadFileInfo.get(CpcPrereadFile.EF02).setReadData(rsp.getCpcEf02InDF01());
            }
        }

        return result;
    }

    /**
     * 获取收费数据
     *
     * @param accessCredentials 操作请求的授权码
     * @param needTransaction   是否需要进行交易
     * @param transactionType   交易类型
     * @param vehRdOffset       车辆信息读偏移字节
     * @param vehRdLen          车辆信息需要读取的长度
     * @param tollRdOffset      收费文件读偏移字节
     * @param tollRdLen         应用文件需要读取的长度
     * @param keyIdForAC        PSAM卡授权码密钥索引
     * @param rspVehData        返回的车辆信息数据
     * @param rspTollData       返回的应用文件数据
     *
     * @return 操作结果
     */
    public GvSdkResult getTollData(final List<Byte> accessCredentials, final boolean needTransaction,
                                   byte transactionType,
                                   final List<Byte> vehRdOffset, byte vehRdLen,
                                   final List<Byte> tollRdOffset, byte tollRdLen, byte keyIdForAC,
                                   List<Byte> rspVehData, List<Byte> rspTollData) {
        // Null output lists are replaced by local ones, so the frame still runs but the data isn't
        // returned. Lists passed in are appended to, not cleared.
        if (rspVehData == null) {
            rspVehData = new ArrayList<>();
        }

        if (rspTollData == null) {
            rspTollData = new ArrayList<>();
        }

        GvIEtcRequest req = new GbGetTollDataReq(obuId, accessCredentials, needTransaction, transactionType,
                vehRdOffset, vehRdLen, tollRdOffset, tollRdLen, keyIdForAC);
        // The response object gets vehRdLen and tollRdLen along with obuId; the vehicle and toll
        // data are then read back through getVehFile and getTollFile.
        GvIEtcGetTollDataResponse rsp = new GbGetTollDataRsp(obuId, vehRdLen, tollRdLen);

        short timeout = 20;
        byte flag = 7;
        // The same 0xA5 channel settings, timeout 20 and flag 7, that setTollData and the fixed-id
        // findCpc use.
        final GvBaseProtocol protocol = new GvCommonObuA5Channel((byte) 0xA5, timeout, flag);

        GvSdkResult result = dsrcAPI.getTollData(protocol, req, rsp);

        if (result == GvSdkResult.SUCCESS) {
            rspVehData.addAll(rsp.getVehFile());
            rspTollData.addAll(rsp.getTollFile());
        }

        return result;
    }

    /**
     * 写入收费数据
     *
     * @param needTransaction   是否需要进行交易
     * @param randRSE           RSE伪随机数
     * @param tacParam          TAC计算参数
     * @param writeOffset       写偏移字节
     * @param writeAppFile      写入文件数据
     * @param keyIdForAuthen    PSAM卡写入密钥索引
     * @param tac               返回的TAC
     * @param authenticator     返回的授权码
     *
     * @return 操作结果
     */
    public GvSdkResult setTollData(boolean needTransaction, final List<Byte> randRSE, final GvTacParam tacParam,
                                   final List<Byte> writeOffset, final List<Byte> writeAppFile,
                                   byte keyIdForAuthen, String[] tac, String[] authenticator) {
        // Every input and output array is required.
        if ((randRSE == null) || (tacParam == null) || (writeOffset == null) || (writeAppFile == null)
                ||(tac == null) || (authenticator == null)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // The write length in the frame is writeAppFile.size() cast to a byte, so 200 is sent as
        // 0xC8 and sizes of 256 or more wrap.
        GvIEtcRequest req = new GbSetTollDataReq(obuId, needTransaction, randRSE, tacParam.toList(),
                writeOffset, (byte) writeAppFile.size(), writeAppFile, keyIdForAuthen);
        GvIEtcSetTollDataResponse rsp = new GbSetTollDataRsp(obuId);

        short timeout = 20;
        byte flag = 7;
        final GvBaseProtocol protocol = new GvCommonObuA5Channel((byte) 0xA5, timeout, flag);

        GvSdkResult result = dsrcAPI.setTollData(protocol, req, rsp);

        // On success the TAC and authenticator byte lists become hex strings in tac[0] and
        // authenticator[0]; on failure both arrays are left unchanged.
        if (result == GvSdkResult.SUCCESS) {
            final byte[] tmpTacBytes = GvConvertUtils.convertListByte(rsp.getTac());
            final byte[] tmpAuthenticatorBytes = GvConvertUtils.convertListByte(rsp.getAuthenticator());

            tac[0] = GvConvertUtils.bytesToHexString(tmpTacBytes, tmpTacBytes.length);
            authenticator[0] = GvConvertUtils.bytesToHexString(tmpAuthenticatorBytes, tmpAuthenticatorBytes.length);
        }

        return result;
    }

    /*******************************************************************************************
     *
     *                                 本地算法封装
     *
     *******************************************************************************************/

    /**
     * 本地PSAM卡分散加密密钥.
     *
     * @param psamSlot      psam卡槽
     * @param protectKey    保护密钥标识, 4个16进制字符
     * @param dispData      分散因子数据
     * @return 操作结果
     */
    public GvSdkResult localPsamDivKey(int psamSlot, final String protectKey, final String dispData) {
        // protectKey supplies P1P2 as four hex characters, and dispData must be 16 or 32 hex
        // characters. Lc is 8 when the first protectKey byte is 0x39 or less and 16 when it is
        // larger. As a signed byte, a first byte of 0x80 or more is negative and takes 8.
        if ((protectKey.length() != 4) || (psamSlot < 1) || (dispData == null)
                || ((dispData.length() != 0x10) && (dispData.length() != 0x20))) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        final byte[] buf = GvConvertUtils.hexStringToBytes(protectKey);
        int length = 0x08;
        if (buf[0] > 0x39) {
            length = 0x10;
        }

        String[] cosCmds = new String[1];
        int cosNums = 0;
        // Example: protectKey "2701" gives length 8, so "801A270108" is followed by the first 16
        // characters of dispData. "4801" gives 16 and takes 32 characters, so it needs the
        // 32-character dispData.
        cosCmds[cosNums++] = String.format("801A%s%02X%s", protectKey, length, dispData.substring(0, length * 2));

        // psamSlot is used as the reader channel. The callers that follow this with other PSAM
        // commands pass the same slot.
        return cosChannel(GvDevOptConstant.CHANNEL_TYPE_DSRC, psamSlot, cosNums, cosCmds);
    }

    /**
     * 本地PSAM卡解密数据
     *
     * @param psamSlot  psam卡槽
     * @param data      待解密数据
     * @param rspData   返回数据
     * @return 操作结果
     */
    public GvSdkResult localPsamDecode(int psamSlot, final String data, String[] rspData) {
        // Only slots 1 to 4. Lc is the data's byte count cast to a byte: 300 hex characters give
        // 150, which is negative as a byte but formats as "96".
        if ((psamSlot < 1) || (psamSlot > 4) || (data == null) || (rspData == null)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        String[] cosCmds = new String[1];
        int cosNums = 0;
        cosCmds[cosNums++] = String.format("80FA8000%02X%s", (byte) (data.length() >> 1), data);

        final GvSdkResult result = cosChannel(GvDevOptConstant.CHANNEL_TYPE_DSRC, psamSlot, cosNums, cosCmds);
        if (result == GvSdkResult.SUCCESS) {
            final int rspCosIndex = cosNums - 1;
            // The reply minus its status word goes to rspData[0]; decodeObuVehInfo splits it
            // further into MAC and plaintext.
            rspData[0] = cosCmds[rspCosIndex].substring(0, cosCmds[rspCosIndex].length() - 4);
            LoggerHelper.i("DecodeVeh, length: " + (rspData[0].length() >> 1) + "data: " + rspData[0]);
        }
        return result;
    }

    /**
     * 本地PSAM计算MAC
     *
     * @param psamSlot   psam卡槽
     * @param initVec    初始向量
     * @param macData    计算MAC的原数据
     * @param macLen     计算的mac的长度，只能为 4和8
     * @param rspMac     最终计算的MAC
     * @return 操作结果
     */
    public GvSdkResult localPsamCalcMAC(int psamSlot, final String initVec, final String macData, int macLen, String[] rspMac) {
        // The MAC input is initVec followed by macData, and Lc counts both: 16 + 32 hex characters
        // give 24 bytes, sent as "18". P1 is 05 for a 4-byte MAC and 08 for an 8-byte one.
        if ((psamSlot < 1) || (psamSlot > 4)
                || TextUtils.isEmpty(initVec) || TextUtils.isEmpty(macData)
                || ((macLen != 4) && (macLen != 8))) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        String[] cosCmds = new String[1];
        int cosNums = 0;
        if (macLen == 4) {
            cosCmds[cosNums++] = String.format(Locale.CHINESE, "80FA0500%02X%s%s", (byte) ((macData.length() + initVec.length()) / 2), initVec, macData);
        } else if (macLen == 8) {
            cosCmds[cosNums++] = String.format(Locale.CHINESE, "80FA0800%02X%s%s", (byte) ((macData.length() + initVec.length()) / 2), initVec, macData);
        }

        GvSdkResult result = cosChannel(GvDevOptConstant.CHANNEL_TYPE_DSRC, psamSlot, cosNums, cosCmds);
        if (result == GvSdkResult.SUCCESS) {
            final int rspCosIndex = cosNums - 1;
            // Only the reply data, without its status word, goes to rspMac[0]; the logged length
            // shows whether 4 or 8 bytes came back.
            rspMac[0] = cosCmds[rspCosIndex].substring(0, cosCmds[rspCosIndex].length() - 4);
            LoggerHelper.i("MAC, length: " + (rspMac[0].length() >> 1) + "data:" + rspMac[0]);
        }
        return result;
    }

    /**
     * 本地PSAM获取终端机ID
     *
     * @param psamSlot   psam卡槽
     * @param terminalID 终端ID
     * @return 操作结果
     */
    public GvSdkResult psamGetTerminateID(int psamSlot, String[] terminalID) {
        if ((null == terminalID) || (psamSlot < 1) || (psamSlot > 4)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        String[] cosCmds = new String[2];
        int cosNums = 0;
        // Selects the PSAM master file, then reads 6 bytes of the file with short id 0x16 (P1
        // 0x96). The terminal id is the second reply.
        cosCmds[cosNums++] = "00A40000023F00";
        cosCmds[cosNums++] = "00B0960006";

        final GvSdkResult result = cosChannel(GvDevOptConstant.CHANNEL_TYPE_DSRC, psamSlot, cosNums, cosCmds);

        if (result == GvSdkResult.SUCCESS) {
            final int rspCosIndex = cosNums - 1;
            terminalID[0] = cosCmds[rspCosIndex].substring(0, cosCmds[rspCosIndex].length() - 4);
        }
        return result;
    }

    /**
     * 解密OBU车辆信息
     *
     * @param psamSlot          psam卡槽
     * @param psamDir           psam卡目录
     * @param psamKeyID         psam卡的密钥索引
     * @param vehFileReadLen    车辆信息的读取长度
     * @param driverCardSn      分散因子数据
     * @param rsuRandomNuber    RSU随机数
     * @param rspVehData        返回的车辆信息明文
     * @return 操作结果
     */
    public GvSdkResult decodeObuVehInfo(int psamSlot,
                                        final String psamDir,
                                        final String psamKeyID,
                                        int vehFileReadLen,
                                        final String driverCardSn,
                                        final String rsuRandomNuber,
                                        ObuVehInfo rspVehData) {

        // Steps in order: read the encrypted vehicle file from the OBU with getSecure, select
        // psamDir in the PSAM, derive the key from driverCardSn, decrypt, derive again, compute an
        // 8-byte MAC over the plaintext and compare, then parse. The first failing step ends the
        // call, and the OBU step needs a prior findObu.
        List<Byte> getSecureRsp = new ArrayList<>();

        final List<Byte> rndForMac = GvConvertUtils.convertByteArray(GvConvertUtils.hexStringToBytes(rsuRandomNuber));
        // Reading starts at offset 00 00 with key id 0 for both authentication and encryption;
        // vehFileReadLen is narrowed to a byte.
        final List<Byte> offset = Arrays.asList((byte) 0x00, (byte) 0x00);

        GvSdkResult result = getSecure(offset, (byte) vehFileReadLen, rndForMac, (byte) 0x00, (byte) 0x00, getSecureRsp);

        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        final byte[] vehEncodeBytes = GvConvertUtils.convertListByte(getSecureRsp);
        final String vehEncodeHexStr = GvConvertUtils.bytesToHexString(vehEncodeBytes, vehEncodeBytes.length);
        LoggerHelper.i("vehEncode length: " + (vehEncodeHexStr.length() >> 1) + "bytes, data: " + vehEncodeHexStr);

        result = enterDir(GvDevOptConstant.CHANNEL_TYPE_DSRC, psamSlot, psamDir);

        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("Enter psam directory DF01 failed.");
            return result;
        } else {
            LoggerHelper.i("Enter psam directory DF01 success.");
        }

        result = localPsamDivKey(psamSlot, psamKeyID, driverCardSn);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("localPsamDivKey return failed. error code : " + result.getCode());
            return result;
        }

        String[] vehDecode = new String[1];
        result = localPsamDecode(psamSlot, vehEncodeHexStr, vehDecode);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("localPsamDecode return failed. error code : " + result.getCode());
            return result;
        }

        // The decrypted hex is read as one skipped byte (characters 0 and 1), MAC1 in the next 8
        // bytes (characters 2 to 17) and the vehicle plaintext from character 18 on.
        final String mac1 = vehDecode[0].substring(2, 18);
        LoggerHelper.i("MAC1 : " + mac1);

        final String vehInfoPlaintext = vehDecode[0].substring(18);
        rspVehData.setVehicleInfoPlaintext(vehInfoPlaintext);
        LoggerHelper.i("vehInfoPlaintext : " + vehInfoPlaintext);

        // The key is derived a second time before the MAC step, with the same key id and
        // diversification data.
        result = localPsamDivKey(psamSlot, psamKeyID, driverCardSn);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("localPsamDivKey return failed. error code : " + result.getCode());
            return result;
        }

        String calcMacData = rsuRandomNuber + vehInfoPlaintext;
        LoggerHelper.i("localPsamCalcMAC8 calcMacData " + (calcMacData.length()/2) + "bytes, data : " + calcMacData);
        String[] mac2 = new String[1];
        // rsuRandomNuber is passed as the initial vector and the plaintext as data; calcMacData
        // only feeds the log line above.
        result = localPsamCalcMAC(psamSlot, rsuRandomNuber, vehInfoPlaintext, 8, mac2);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("localPsamCalcMAC8 return failed. error code : " + result.getCode());
            return result;
        }
        LoggerHelper.i("MAC2 : " + mac2[0]);

        // A mismatch between MAC1, decrypted from the OBU data, and MAC2, computed by the PSAM,
        // stops before parsing. The plaintext has already been stored in rspVehData by then.
        if (!mac1.equals(mac2[0])) {
            LoggerHelper.e("Check mac error.");
            return GvSdkResult.READ_VEH_CHECK_MAC_FAILED;
        }

        result = parseVehicleInfo(GvConvertUtils.hexStringToBytes(vehInfoPlaintext), rspVehData);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("[EtcDevOpt.doLocalPsamDecodeVehInfo] Parse vehicle information failed.");
            return result;
        }

        // The summary is only logged; it leaves out axles, VIN and the truck weights.
        StringBuilder sb = new StringBuilder();
        sb.append("Vehicle plate number : " + rspVehData.getLicencePlateNum()).append("\r\n");
        sb.append("Vehicle plate color : " + rspVehData.getLicencePlateColor()).append("\r\n");
        sb.append("Vehicle type : " + rspVehData.getVehicleType()).append("\r\n");
        sb.append("Vehicle user type : " + rspVehData.getVehicleUserType()).append("\r\n");
        sb.append("Vehicle length : " + rspVehData.getVehicleLength()).append("\r\n");
        sb.append("Vehicle width : " + rspVehData.getVehicleWidth()).append("\r\n");
        sb.append("Vehicle height : " + rspVehData.getVehicleHeight()).append("\r\n");
        sb.append("Vehicle wheels : " + rspVehData.getVehicleWheels()).append("\r\n");
        sb.append("Vehicle wheelbase : " + rspVehData.getVehicleWheelBase()).append("\r\n");
        sb.append("Vehicle weight or seat limits : " + rspVehData.getWeitghtOrSeatLimits()).append("\r\n");
        sb.append("Vehicle description : " + rspVehData.getVehicleDescription()).append("\r\n");
        sb.append("Vehicle engine number : " + rspVehData.getVehicleEngineNumber());

        LoggerHelper.i(sb.toString());

        return result;
    }

    /**
     * 解析车辆信息明文
     *
     * @param srcData       车辆信息明文数据
     * @param rspVehData    解析后的车辆信息
     * @return 操作结果
     */
    public GvSdkResult parseVehicleInfo(byte[] srcData, ObuVehInfo rspVehData) {

        if ((null == srcData) || (null == rspVehData)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // srcData must hold at least 79 bytes, since both layouts below read fixed slices and then
        // copy the rest up to byte 79 as reserve.
        final int readVehInfoLen = 79;

        int tmpIntValue;
        int index = 0;
        byte[] tmp = new byte[readVehInfoLen];

        // Bytes 0 to 11 are the plate, stored both as text and as hex. After the skip below, the
        // colour is byte 13, the vehicle type byte 14 and the user type byte 15; byte 12 is not
        // read.
        rspVehData.setLicencePlateNum(GvConvertUtils.byteToString(srcData, 0, 12));
        rspVehData.setLicencePlateNumAsHex(GvConvertUtils.bytesToHexString(srcData, 12));
        index += 12;

        //Vehicle plate color
        index++;
        // The colour code is looked up in a fixed table of codes 0 to 6, so 1 gives 黄色. Any other
        // value, including bytes above 0x7F, which are negative here, gives 未定义.
        tmpIntValue = srcData[index];

        HashMap<Integer, String> tmpMap = new HashMap<>(16);
        rspVehData.setLicencePlateColorAsInt(tmpIntValue);
        int plateColorMapIndex = 0;
        tmpMap.put(plateColorMapIndex++, "蓝色");
        tmpMap.put(plateColorMapIndex++, "黄色");
        tmpMap.put(plateColorMapIndex++, "黑色");
        tmpMap.put(plateColorMapIndex++, "白色");
        tmpMap.put(plateColorMapIndex++, "渐变绿色");
        tmpMap.put(plateColorMapIndex++, "黄绿双拼色");
        tmpMap.put(plateColorMapIndex++, "蓝白渐变色");

        if (tmpMap.containsKey(tmpIntValue)) {
            rspVehData.setLicencePlateColor(tmpMap.get(tmpIntValue));
        } else {
            rspVehData.setLicencePlateColor("未定义");
        }

        //Vehicle type
        index++;
        tmpIntValue = srcData[index++];
        tmpMap.clear();
        rspVehData.setVehicleTypeAsInt(tmpIntValue);
        // Passenger classes use codes 1 to 6, trucks 11 to 16 and special-purpose vehicles 21 to
        // 26. The raw code is stored as an int as well.
        tmpMap.put(1, "一类客车");
        tmpMap.put(2, "二类客车");
        tmpMap.put(3, "三类客车");
        tmpMap.put(4, "四类客车");
        tmpMap.put(5, "五类客车");
        tmpMap.put(6, "六类客车");

        tmpMap.put(11, "一类货车");
        tmpMap.put(12, "二类货车");
        tmpMap.put(13, "三类货车");
        tmpMap.put(14, "四类货车");
        tmpMap.put(15, "五类货车");
        tmpMap.put(16, "六类货车");

        tmpMap.put(21, "一类专项作业车/牵引车");
        tmpMap.put(22, "二类专项作业车/牵引车");
        tmpMap.put(23, "三类专项作业车/牵引车");
        tmpMap.put(24, "四类专项作业车/牵引车");
        tmpMap.put(25, "五类专项作业车/牵引车");
        tmpMap.put(26, "六类专项作业车/牵引车");

        if (tmpMap.containsKey(tmpIntValue)) {
            rspVehData.setVehicleType(tmpMap.get(tmpIntValue));
        } else {
            rspVehData.setVehicleType("未定义");
        }
        // vehType picks the layout below: codes under 0x0B (11) use the passenger layout, and
        // every other code, special vehicles and unknown codes included, uses the truck layout.
        final int vehType = tmpIntValue;

        //Vehicle user type
        tmpIntValue = srcData[index++];
        tmpMap.clear();
        rspVehData.setVehicleUserTypeAsInt(tmpIntValue);
        tmpMap.put(0, "普通用户");
        tmpMap.put(6, "公务车用户");
        tmpMap.put(8, "军警车用户");
        tmpMap.put(10, "紧急车用户");
        tmpMap.put(12, "免费用户");
        tmpMap.put(14, "车队用户");
        tmpMap.put(24, "集装箱用户");
        tmpMap.put(26, "应急救援车");
        tmpMap.put(27, "牵引车用户");
        if (tmpMap.containsKey(tmpIntValue)) {
            rspVehData.setVehicleUserType(tmpMap.get(tmpIntValue));
        } else {
            rspVehData.setVehicleUserType("未定义");
        }

        byte[] vehicleParam = null;
        if (vehType < 0x0B) {
            LoggerHelper.i("解析客车信息");

            rspVehData.setMyVehType(0);
            // Each numeric field is placed right-aligned in a zeroed 4-byte buffer before
            // bytesToBigInt, so one-, two- and three-byte fields all decode as four bytes; for
            // example, length bytes 12 34 become 00 00 12 34.
            vehicleParam = new byte[4];

            //车长
            vehicleParam[0] = 0;
            vehicleParam[1] = 0;
            vehicleParam[2] = srcData[index++];
            vehicleParam[3] = srcData[index++];
            rspVehData.setVehicleLength(GvConvertUtils.bytesToBigInt(vehicleParam));

            //车宽
            vehicleParam[0] = 0;
            vehicleParam[1] = 0;
            vehicleParam[2] = 0;
            vehicleParam[3] = srcData[index++];
            rspVehData.setVehicleWidth(GvConvertUtils.bytesToBigInt(vehicleParam));

            //车高
            vehicleParam[0] = 0;
            vehicleParam[1] = 0;
            vehicleParam[2] = 0;
            vehicleParam[3] = srcData[index++];
            rspVehData.setVehicleHeight(GvConvertUtils.bytesToBigInt(vehicleParam));

            //车轮数
            vehicleParam[0] = 0;
            vehicleParam[1] = 0;
            vehicleParam[2] = 0;
            vehicleParam[3] = srcData[index++];
            rspVehData.setVehicleWheels(GvConvertUtils.bytesToBigInt(vehicleParam));

            //车轴数
            vehicleParam[0] = 0;
            vehicleParam[1] = 0;
            vehicleParam[2] = 0;
            vehicleParam[3] = srcData[index++];
            rspVehData.setVehicleAxles(GvConvertUtils.bytesToBigInt(vehicleParam));

            //车轴距
            vehicleParam[0] = 0;
            vehicleParam[1] = 0;
            vehicleParam[2] = srcData[index++];
            vehicleParam[3] = srcData[index++];
            rspVehData.setVehicleWheelBase(GvConvertUtils.bytesToBigInt(vehicleParam));

            //核载重量或者乘坐人数
            vehicleParam[0] = 0;
            vehicleParam[1] = srcData[index++];
            vehicleParam[2] = srcData[index++];
            vehicleParam[3] = srcData[index++];
            rspVehData.setWeitghtOrSeatLimits(GvConvertUtils.bytesToBigInt(vehicleParam));

            //车辆特征描述
            System.arraycopy(srcData, index, tmp, 0, 16);
            rspVehData.setVehicleDescription(GvConvertUtils.byteToString(tmp, 0, 16));
            index += 16;

            //车辆发动机号
            System.arraycopy(srcData, index, tmp, 0, 16);
            rspVehData.setVehicleEngineNumber(GvConvertUtils.byteToString(tmp, 0, 16));
            index += 16;
        } else {
            LoggerHelper.i("解析货车信息");

            // In the truck layout length, width and height take two bytes each, followed by three
            // 3-byte weights, one seat byte, a 17-byte VIN and a 16-byte description. It ends at
            // index 65, so the reserve is 14 bytes.
            rspVehData.setMyVehType(1);
            vehicleParam = new byte[4];

            //车长
            vehicleParam[0] = 0;
            vehicleParam[1] = 0;
            vehicleParam[2] = srcData[index++];
            vehicleParam[3] = srcData[index++];
            rspVehData.setVehicleLength(GvConvertUtils.bytesToBigInt(vehicleParam));

            //车宽
            vehicleParam[0] = 0;
            vehicleParam[1] = 0;
            vehicleParam[2] = srcData[index++];
            vehicleParam[3] = srcData[index++];
            rspVehData.setVehicleWidth(GvConvertUtils.bytesToBigInt(vehicleParam));

            //车高
            vehicleParam[0] = 0;
            vehicleParam[1] = 0;
            vehicleParam[2] = srcData[index++];
            vehicleParam[3] = srcData[index++];
            rspVehData.setVehicleHeight(GvConvertUtils.bytesToBigInt(vehicleParam));

            //核定载质量
            vehicleParam[0] = 0;
            vehicleParam[1] = srcData[index++];
            vehicleParam[2] = srcData[index++];
            vehicleParam[3] = srcData[index++];
            rspVehData.setVehicleWeightLimits(GvConvertUtils.bytesToBigInt(vehicleParam));

            //整车自重
            vehicleParam[0] = 0;
            vehicleParam[1] = srcData[index++];
            vehicleParam[2] = srcData[index++];
            vehicleParam[3] = srcData[index++];
            rspVehData.setCurbWeight(GvConvertUtils.bytesToBigInt(vehicleParam));

            //总质量
            vehicleParam[0] = 0;
            vehicleParam[1] = srcData[index++];
            vehicleParam[2] = srcData[index++];
            vehicleParam[3] = srcData[index++];
            rspVehData.setTotalMass(GvConvertUtils.bytesToBigInt(vehicleParam));

            //乘坐人数
            rspVehData.setSeatLimits(srcData[index++]);

            //车辆VIN码
            rspVehData.setVin(GvConvertUtils.byteToString(srcData, index, 17));
            index += 17;

            //车辆特征描述
            rspVehData.setVehicleDescription(GvConvertUtils.byteToString(srcData, index, 16));
            index += 16;
        }

        // Whatever lies between the last parsed field and byte 79 goes to reserve as hex; tmp is
        // 79 bytes long, so it always fits.
        int reserveLen = readVehInfoLen - index;
        if (reserveLen > 0) {
            System.arraycopy(srcData, index, tmp, 0, reserveLen);
            rspVehData.setReserve(GvConvertUtils.bytesToHexString(tmp, reserveLen));
        }

        return GvSdkResult.SUCCESS;
    }

    public GvSdkResult parseCardFile0019(final String cardFile0019HexStr, CardFile0019 rspFile0019) {
        // Works on hex characters, two per byte, and needs at least 78 of them (39 bytes). Fields
        // are cut at fixed character offsets: the plate, characters 42 to 65, is decoded as 12
        // bytes of text, and the three-byte total mass at 70 to 75 is right-aligned into four
        // bytes before bytesToBigInt.
        if (TextUtils.isEmpty(cardFile0019HexStr) || (cardFile0019HexStr.length() < 78) || (rspFile0019 == null)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        try {
            rspFile0019.setComplexConsumeFlag(cardFile0019HexStr.substring(0, 2));
            rspFile0019.setRecordLen(cardFile0019HexStr.substring(2, 4));
            rspFile0019.setAppLockFlag(cardFile0019HexStr.substring(4, 6));
            rspFile0019.setTollNetNo(cardFile0019HexStr.substring(6, 10));
            rspFile0019.setTollStationNo(cardFile0019HexStr.substring(10, 14));
            rspFile0019.setTollLaneNo(cardFile0019HexStr.substring(14, 16));
            rspFile0019.setTimestamp(cardFile0019HexStr.substring(16, 24));
            rspFile0019.setVehicleModel(cardFile0019HexStr.substring(24, 26));
            rspFile0019.setEntryExitStatus(cardFile0019HexStr.substring(26, 28));
            rspFile0019.setEtcGantryNo(cardFile0019HexStr.substring(28, 34));
            rspFile0019.setPassGantryTimestamp(cardFile0019HexStr.substring(34, 42));

            byte[] tmpVehPlateNumBytes = GvConvertUtils.hexStringToBytes(cardFile0019HexStr.substring(42, 66));
            rspFile0019.setVehiclePlateNumber(GvConvertUtils.byteToString(tmpVehPlateNumBytes, 0, 12));

            rspFile0019.setVehiclePlateColor(cardFile0019HexStr.substring(66, 68));
            // The axle count is parsed from two hex characters, so parseInt throws on non-hex
            // input, and the catch below turns that into CATCH_EXCEPTION with the earlier fields
            // already set.
            rspFile0019.setVehicleAlex(Integer.parseInt(cardFile0019HexStr.substring(68, 70), 16));

            String tmpStr = cardFile0019HexStr.substring(70, 76);
            byte[] tmpBytes = new byte[4];
            byte[] tmpBytes2 = GvConvertUtils.hexStringToBytes(tmpStr);
            tmpBytes[0] = 0;
            tmpBytes[1] = tmpBytes2[0];
            tmpBytes[2] = tmpBytes2[1];
            tmpBytes[3] = tmpBytes2[2];
            rspFile0019.setTotalMass(GvConvertUtils.bytesToBigInt(tmpBytes));
            rspFile0019.setVehicleStatus(cardFile0019HexStr.substring(76, 78));

            // The transaction amount is read only when the string is exactly 86 characters (43
            // bytes, the length readCard0019 asks for); every other length of 78 or more leaves it
            // unset.
            if (cardFile0019HexStr.length() == 86) {
                tmpStr = cardFile0019HexStr.substring(78, 86);
                tmpBytes = GvConvertUtils.hexStringToBytes(tmpStr);
                rspFile0019.setTransAmounts(GvConvertUtils.bytesToBigInt(tmpBytes));
            }

            return GvSdkResult.SUCCESS;
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerHelper.e(ex.getMessage());
            return GvSdkResult.CATCH_EXCEPTION;
        }
    }

    /*******************************************************************************************
     *
     *                                  安全认证相关指令
     *
     *******************************************************************************************/

    /**
     * 获得随机数
     * @param channelType   COS切换通道的参数
     * @param slot          通道号或psam卡槽
     * @param rndLen        需要cos给出的随机数的大小
     * @param rspRnd        待返回的随机数
     * @return 操作结果
     */
    public GvSdkResult getChallenge(final int channelType, final int slot, final byte rndLen, String[] rspRnd) {
        // Only 4, 8 or 16 random bytes may be requested. The command is ISO 7816 GET CHALLENGE
        // with that count as Le, e.g. "0084000008".
        if ((rspRnd == null) || ((rndLen != 0x04) && (rndLen != 0x08) && (rndLen != 0x10))) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        String[] cosCmds = new String[1];
        int cosNums = 0;
        cosCmds[cosNums++] = String.format("00840000%02X", rndLen);
        GvSdkResult result = cosChannel(channelType, slot, cosNums, cosCmds);

        if (result == GvSdkResult.SUCCESS) {
            final int rspCosIndex = cosNums - 1;
            // The random bytes, minus the status word, go to rspRnd[0] as hex, so 8 bytes give 16
            // characters.
            rspRnd[0] = cosCmds[rspCosIndex].substring(0, cosCmds[rspCosIndex].length() - 4);
        }
        return result;
    }

    /**
     * 计算访问许可
     * @param accessCredentialsSlot psam卡槽
     * @param protectKey            保护密钥标识
     * @param dispData              分散因子数据
     * @param rndObe                OBE产生的的随机数
     * @param rspData               返回的访问许可
     * @return 操作结果
     */
    public GvSdkResult calcAccessCredentials(int accessCredentialsSlot, final String protectKey, final String dispData,
                                             final String rndObe, List<Byte> rspData) {

        // rndObe must be 16 hex characters (8 bytes). Order matters: DF01 is selected on the PSAM
        // slot, the key is derived from protectKey and dispData, and only then does 80FA run on
        // the random number.
        if ((rndObe == null) || (rndObe.length() != 16) || (rspData == null)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        GvSdkResult result = enterDir(GvDevOptConstant.CHANNEL_TYPE_DSRC, accessCredentialsSlot, "DF01");
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        result = localPsamDivKey(accessCredentialsSlot, protectKey, dispData);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("calcAccessCredentials, localPsamDivKey failed, return code: %d, msg: %s",
                                result.getCode() & 0xFF, result.getMsg());
            return result;
        }

        // Eight zero bytes are appended, making the 16-byte input that Lc 0x10 announces.
        final String tmpPsamRndRnd = rndObe + "0000000000000000";

        String[] cosCmds = new String[1];
        int cosNums = 0;
        cosCmds[cosNums++] = String.format("80FA000010%s", tmpPsamRndRnd);
        result = cosChannel(GvDevOptConstant.CHANNEL_TYPE_DSRC, accessCredentialsSlot, cosNums, cosCmds);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("calcAccessCredentials, 80FA failed,return code: %d, msg: %s",
                    result.getCode() & 0xFF, result.getMsg());
        }

        try {
            final String tmpAccessCredentials = cosCmds[0].substring(0, cosCmds[0].length() - 4);
            LoggerHelper.i("80FA Response: " + tmpAccessCredentials);
            final byte[] tmpACBytes = GvConvertUtils.hexStringToBytes(tmpAccessCredentials);

            // 前8字节与后8字节异或得到访问许可
            int posStart = 8;
            // The 16-byte reply is folded to 8 bytes by XORing byte i with byte i+8; e.g. 0x3C and
            // 0x0F give 0x33. The results are appended to rspData, which isn't cleared first.
            for (int i = 0; i < posStart; i++) {
                final byte accessCredential = (byte)(tmpACBytes[i] ^ tmpACBytes[i + posStart]);
                rspData.add(accessCredential);
            }
            return result;

        } catch (Exception e) {
            LoggerHelper.e("calcAccessCredentials, catch exception: " + e.getMessage());
            return GvSdkResult.CATCH_EXCEPTION;
        }
    }

    /**
     * 计算授权码
     * @param authenticatorSlot     psam卡槽
     * @param protectKey            保护密钥标识
     * @param dispData              分散因子数据
     * @param rndRSE                RSE随机数
     * @param authenticatorData     需要计算MAC的数据
     * @param rspData               返回的授权码
     * @return 操作结果
     */
    public GvSdkResult calcAuthenticator(int authenticatorSlot, final String protectKey, final String dispData,
                                         final String rndRSE, final String authenticatorData,
                                         String[] rspData) {
        if ((rndRSE == null) || (rndRSE.length() != 16)
                || (authenticatorData == null) || (rspData == null)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // The key is derived on the given slot without selecting a directory first, unlike
        // calcAccessCredentials; the 80FA below uses the P1 08 that localPsamCalcMAC sends for an
        // 8-byte MAC.
        GvSdkResult result = localPsamDivKey(authenticatorSlot, protectKey, dispData);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("calcAccessCredentials, localPsamDivKey failed, return code: %d, msg: %s",
                                        result.getCode() & 0xFF, result.getMsg());
            return result;
        }

        final String tmpPsamRndRnd = rndRSE + "0000000000000000";

        String[] cosCmds = new String[1];
        int cosNums = 0;
        // Lc is 16 bytes for the padded random number plus the data's byte count: 32 hex
        // characters of data give 16 + 16 = 32, formatted "20".
        cosCmds[cosNums++] = String.format("80FA0800%02X%s%s",
                                            tmpPsamRndRnd.length() / 2 + authenticatorData.length() / 2,
                                            tmpPsamRndRnd, authenticatorData);
        result = cosChannel(GvDevOptConstant.CHANNEL_TYPE_DSRC, authenticatorSlot, cosNums, cosCmds);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("calcAuthenticator, 80FA failed,return code: %d, msg: %s",
                    result.getCode() & 0xFF, result.getMsg());
        }

        final int rspCosIndex = cosNums - 1;
        rspData[0] = cosCmds[rspCosIndex].substring(0, cosCmds[rspCosIndex].length() - 4);
        return result;
    }

    /**
     * SAM卡加密/解密数据.
     * @param algorithm 算法
     * @param psamSlot  psam卡槽
     * @param inData    输入数据
     * @param outData   输出数据
     * @return 操作结果
     */
    public GvSdkResult psamCipherData(GvAlgorithmEnum algorithm, int psamSlot,
                                      final List<Byte> inData, List<Byte> outData) {
        if ((algorithm == null) || (psamSlot < 1) || (psamSlot > 4)
                || (inData == null) || inData.isEmpty() || (outData == null)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // The data is padded with 80 00 .. to the algorithm's block: 8 bytes for DES, 16 for SM4.
        // The key is the one set by the last localPsamDivKey, as for localPsamDecode.
        final int blockSize = (algorithm == GvAlgorithmEnum.SM4) ? 16 : 8;
        final StringBuilder data = new StringBuilder(GvConvertUtils.bytesToHexString(
                GvConvertUtils.convertListByte(inData), inData.size())).append("80");
        // Example for DES: 5 input bytes plus 80 make 6, and two 00 bytes bring the data to 8. 8
        // input bytes plus 80 make 9, so seven 00 bytes follow and the data grows to 16.
        while ((data.length() / 2) % blockSize != 0) {
            data.append("00");
        }
        // The padded length must fit the one-byte Lc. With 8- or 16-byte blocks that means at most
        // 248 or 240 bytes.
        if (data.length() / 2 > 0xFF) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        String[] cosCmds = new String[1];
        int cosNums = 0;
        // Unlike localPsamDecode this uses P1 00; outData is replaced only on success.
        cosCmds[cosNums++] = String.format("80FA0000%02X%s", data.length() / 2, data);

        final GvSdkResult result = cosChannel(GvDevOptConstant.CHANNEL_TYPE_DSRC, psamSlot, cosNums, cosCmds);
        if (result == GvSdkResult.SUCCESS) {
            final int rspCosIndex = cosNums - 1;
            final String cipher = cosCmds[rspCosIndex].substring(0, cosCmds[rspCosIndex].length() - 4);
            outData.clear();
            outData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.hexStringToBytes(cipher)));
        }
        return result;
    }

    /**
     * 外部认证
     * @param channel   COS切换通道的参数
     * @param slot      通道号或psam卡槽
     * @param keyIndex  密钥索引
     * @param externMAC 外部认证数据，8字节
     * @return 操作结果
     */
    public GvSdkResult externalAuthenticate(int channel, int slot, byte keyIndex, final List<Byte> externMAC) {
        // The MAC must be exactly 8 bytes. The command is ISO 7816 EXTERNAL AUTHENTICATE with
        // keyIndex as P2 and Lc 08, e.g. keyIndex 1 gives "0082000108" followed by the 16 hex MAC
        // characters.
        if ((externMAC == null) || (externMAC.size() != 8)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        final byte[] tmpExternMAC = GvConvertUtils.convertListByte(externMAC);
        final String tmpExternMACStr = GvConvertUtils.bytesToHexString(tmpExternMAC, 8);

        String[] cosCmds = new String[1];
        int cosNums = 0;
        cosCmds[cosNums++] = String.format("008200%02X08%s", keyIndex, tmpExternMACStr);

        // 外部认证，返回卡片的认证结果
        GvSdkResult result = cosChannel(channel, slot, cosNums, cosCmds);
        if (result != GvSdkResult.SUCCESS) {
            LoggerHelper.e("External authenticate failed, error code: " + result.getCode());
        }

        return result;
    }

    /*******************************************************************************************
     *
     *                                     Private Methods
     *
     *******************************************************************************************/
    /**
     * 构建BST中的Beacon ID, 首字节取值0xA0或0x02，其余字节取自当前时间
     *
     * @param isForCpc 是否是应用于CPC
     * @return Beacon ID值
     */
    private byte[] createRsuBeaconId(boolean isForCpc) {
        // The three low bytes are the low 24 bits of the millisecond clock; for an OBU,
        // 0x1234567890 gives 02 56 78 90. They wrap every 2^24 ms, about 4.66 hours, so ids repeat
        // across that span.
        byte[] beaconId = new byte[4];
        long currentTime = System.currentTimeMillis();
        beaconId[0] = isForCpc ?(byte) (0xA0) : (byte) (0x02);
        beaconId[1] = (byte) (currentTime >> 16);
        beaconId[2] = (byte) (currentTime >> 8);
        beaconId[3] = (byte) (currentTime >> 0);

        return beaconId;
    }

    /**
     * 读文件数据
     *
     * @param filePath 文件路径
     * @return 文件数据
     */
    private byte[] readFile(final String filePath) {
        // A missing path returns null, which doUpdateDsrc reports as FILE_DOES_NOT_EXIST. The
        // buffer is sized from available() and filled by a single read call.
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        byte[] buffer = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(filePath);
            buffer = new byte[fin.available()];
            fin.read(buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        return buffer;
    }

    /**
     * 返回校验和值
     *
     * @param buffer 数据缓冲区
     * @param offset 偏移值
     * @param size   数据大小
     * @return 校验和，越界时返回0
     */
    private int getCheckSum(byte[] buffer, int offset, int size) {
        // Adds the bytes as unsigned values and returns the bitwise complement of the int sum.
        // Example: bytes 01 FF sum to 256, so the result is ~256 = -257 (0xFFFFFEFF). A range past
        // the end of the buffer returns 0 instead of throwing.
        int sum = 0;
        int resuSize = offset + size;
        if (resuSize > buffer.length) {
            return 0;
        }
        for (int i = offset; i < resuSize; i++) {
            sum += buffer[i] & 0xFF;
        }
        return ~sum;
    }

    /**
     * 执行更新设备
     *
     * @param protocolForSetUpdateParams   设置升级参数协议
     * @param protocolForSetSegmentParams  设置分段升级参数协议
     * @param protocolForSendUpdatePkg     发送升级包协议
     * @param filename                     文件名
     * @param base                         基地址
     * @param timeout                      设置升级参数失败后的等待时间
     * @return 操作结果
     */
    private GvSdkResult doUpdateDsrc(GvBaseProtocol protocolForSetUpdateParams, GvBaseProtocol protocolForSetSegmentParams, GvBaseProtocol protocolForSendUpdatePkg, final String filename, int base, int timeout) {
        // Order: the whole-image parameters first, then, for each 1 KiB segment, its parameters
        // followed by its packets. Any failure after the parameter step returns at once, and the
        // rest of the image isn't sent.
        byte[] buffer = readFile(filename);
        if (buffer == null) {
            return GvSdkResult.FILE_DOES_NOT_EXIST;
        }

        int fileSize = buffer.length;
        int checkSum = getCheckSum(buffer, 0, fileSize);
        // Segments are 1024 bytes with a partial last one: a 2500-byte file gives 3 segments of
        // 1024, 1024 and 452 bytes.
        int fileSegmentTotal = fileSize / 1024;
        if (fileSize % 1024 != 0) {
            fileSegmentTotal += 1;
        }

        int unitNo = 0;
        // unitNo is 0, so start is just base masked to 28 bits, e.g. 0x6000 for USB; it then
        // advances by each segment's size.
        int start = unitNo << 28 | (base & 0xFFFFFFF);

        GvSdkResult ret = GvSdkResult.UPDATE_DSRC_FAILED;
        // The image parameters are tried up to 3 times, sleeping timeout ms after each failure,
        // the third included.
        for (int i = 0, tryTimes = 3; i < tryTimes; i++) {
            ret = dsrcAPI.setUpdateParams(protocolForSetUpdateParams, start, fileSize, checkSum, fileSegmentTotal);
            if (ret == GvSdkResult.SUCCESS) {
                break;
            }

            LoggerHelper.i("Return 0xCD, wait: " + timeout);
            try {
                Thread.sleep(timeout);

                // On USB, between tries, the connection is checked up to 10 times: it waits 2 s
                // while disconnected and 5 s after each permission request, and stops checking
                // once connected with permission.
                if (devType == GvDevTypeEnum.HANDSET_TYPE_USB) {
                    int tryReqUsbPermission = 10;
                    for (int j = 0; j < tryReqUsbPermission; j++) {
                        if (dsrcAPI.getConnStatus()) {
                            if (dsrcAPI.getConnPermission() == true) {
                                LoggerHelper.i("UpdateBin: hasUsbPermission");
                                break;
                            } else {
                                dsrcAPI.requestUsbPermission();
                                LoggerHelper.i("UpdateBin: requestUsbPermission");
                                Thread.sleep(5000);
                            }
                        } else {
                            LoggerHelper.i("UpdateBin: usb disconnected, waiting 2s");
                            Thread.sleep(2000);
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt during any of these waits is printed, and the retry loop carries
                // on.
                ex.printStackTrace();
            }
        }
        if (ret != GvSdkResult.SUCCESS) {
            return ret;
        }

        int segmentSize = 1024;
        int packetSize = 192;
        int index = 0;

        for (int unitNumber = 0; unitNumber < fileSegmentTotal; unitNumber++) {
            int size = 0;
            // fileSize counts the bytes still to send, so only the final segment can be shorter
            // than 1024.
            if (fileSize >= segmentSize) {
                size = segmentSize;
            } else {
                size = fileSize;
            }

            // Each segment gets its own checksum by the same rule as the whole image; it is sent
            // with the segment's unit number before the segment's packets.
            int segmentCheckSum = getCheckSum(buffer, index, size);
            ret = dsrcAPI.setSegmentParams(protocolForSetSegmentParams, start, size, segmentCheckSum, unitNumber);
            if (ret != GvSdkResult.SUCCESS) {
                return ret;
            }

            final byte[] buf = new byte[size];
            System.arraycopy(buffer, index, buf, 0, size);

            ret = sendUpdateDsrcPkgs(protocolForSendUpdatePkg, buf, packetSize);
            if (ret != GvSdkResult.SUCCESS) {
                return ret;
            }

            fileSize -= size;
            start += size;
            index += size;
        }

        return ret;
    }

    /**
     * 发送升级DSRC包
     * @param protocol     协议
     * @param updatePkg    升级包数据
     * @param pkgMaxSize   单个包最大长度
     * @return             操作结果
     */
    private GvSdkResult sendUpdateDsrcPkgs(GvBaseProtocol protocol, byte[] updatePkg, int pkgMaxSize) {
        // Splits one segment into packets of at most pkgMaxSize bytes, numbered from 0 and
        // restarting for each segment. 1024 bytes at 192 give five full packets and one of 64,
        // sequence 0 to 5. The first failure ends the segment.
        GvSdkResult ret = GvSdkResult.SUCCESS;

        int currentIndex = 0;
        int currentNum = 0;
        int nUpdatePkgSize = updatePkg.length;

        while (nUpdatePkgSize > 0) {
            int nPkgSize = nUpdatePkgSize > pkgMaxSize ? pkgMaxSize : nUpdatePkgSize;
            final byte[] data = new byte[nPkgSize];

            System.arraycopy(updatePkg, currentIndex, data, 0, nPkgSize);
            LoggerHelper.i("sendUpdateDsrcPkgs: " + GvConvertUtils.bytesToHexString(data, data.length));

            short nPkgSeq = (short) (currentNum);
            ret = dsrcAPI.sendUpdatePkgs(protocol, nPkgSeq, GvConvertUtils.convertByteArray(data));
            if (ret != GvSdkResult.SUCCESS) {
                return ret;
            }

            ++currentNum;
            nUpdatePkgSize -= nPkgSize;
            currentIndex += nPkgSize;
        }

        return ret;
    }

    /**
     * 获得Mifare1实际块地址
     * @param sector 扇区地址
     * @param block  区内块地址
     * @return       -1--参数错误, 扇区超出范围时为0, 否则--实际块地址
     */
    private int getMf1DesBlock(int sector, int block) {
        // Maps sector and block to a linear block number for the Mifare Classic 4K layout: 32
        // sectors of 4 blocks, then 8 sectors of 16. Example: sector 5 block 2 gives 22; sector 33
        // block 2 gives 128 + 16 + 2 = 146.
        int desBlock = 0;

        if ((sector < 0) || (block < 0)) {
            return - 1;
        }

        if (sector < 32) {
            if (block >= 0x04) {
                return - 1;
            }
            desBlock = sector * 4 + block;
        } else if (sector < 40) {
            if (block >= 0x10) {
                return -1;
            }
            desBlock = (sector - 32) * 16 + 128 + block;
        }

        // A sector of 40 or more matches neither branch and returns 0, which readMf1 and writeMf1
        // refuse, as they do -1.
        return desBlock;
    }
}
