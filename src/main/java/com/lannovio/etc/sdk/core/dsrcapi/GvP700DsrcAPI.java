/*
 * Adapts a P700 DSRC device to the SDK's generic DSRC API. Most supported operations follow one
 * path: build a request byte list, pass it with the caller's protocol to the inherited
 * processData, stop on any non-SUCCESS status, and otherwise decode the reply into an output
 * array, list or response object. Connection setup and teardown go straight to the inherited
 * dsrcCom, using the Context kept by the constructor. The COS and MF1 card commands first wrap
 * their payload through protocol.composeTLV, and the toll-data calls retry on failure. Several
 * methods return API_UNSUPPORTED without contacting the device.
 */
package com.lannovio.etc.sdk.core.dsrcapi;

import android.content.Context;
import android.text.TextUtils;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.communicate.GvBaseDsrcCom;
import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;
import com.lannovio.etc.sdk.core.etcframe.GvICpcVstResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcGetSecureResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcGetTollDataResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcRequest;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcSetTollDataResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcTransferChannelResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcVstResponse;
import com.lannovio.etc.sdk.core.protocol.GvBaseProtocol;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DSRC设备 API的实现，P700的DSRC设备
 */
public class GvP700DsrcAPI extends GvBaseDsrcAPI {
    /* 休眠/唤醒DSRC设备 */
   private final static byte WAKEUP_DSRC = 0x01;   /* 唤醒DSRC*/
   /**
    * Sent as the only request byte by wakeUpOrSleepDevice, so openDsrc sends 0x01 and closeDsrc
    * sends 0x00.
    */
   private final static byte SLEEP_DSRC = 0x00;    /* 休眠DSRC*/

   /**
    * Read only by initDsrc, where it is handed to dsrcCom.initCom.
    */
   private Context context;

    /**
     * 构造函数
     * @param context: 上下文
     * @param dsrcCom: 底层消息发送处理
     */
    public GvP700DsrcAPI(Context context,GvBaseDsrcCom dsrcCom) {
        this.context = context;
        // dsrcCom is the inherited field; assigning it here is what gives initDsrc and unInitDsrc,
        // and presumably processData, a channel to talk through.
        this.dsrcCom = dsrcCom;
    }

    // ----------------------------以下是DSRC设备管理相关API--------------------------------
    /**
     * 初始化DSRC设备（建立和DSRC设备的通讯连接）
     * @return 返回初始化的结果，成功/失败
     */
    @Override
    public GvSdkResult initDsrc() {
        // The result is whatever the communication layer reports; no state in this class changes
        // on success or failure.
        return dsrcCom.initCom(context);
    }

    /**
     * 与DSRC 设备解绑（断开和DSRC设备的通讯连接）
     * @return
     */
    @Override
    public GvSdkResult unInitDsrc() {
        return dsrcCom.unInit();
    }

    /**
     * 唤醒DSRC设备
     * @param protocol:DSRC设备应用协议
     * @return 返回执行结果，成功/失败
     */
    @Override
    public GvSdkResult openDsrc(GvBaseProtocol protocol) {
        return wakeUpOrSleepDevice(protocol, WAKEUP_DSRC);
    }

    /**
     * 休眠DSRC设备
     * @param protocol:DSRC设备应用协议
     * @return
     */
    @Override
    public GvSdkResult closeDsrc(GvBaseProtocol protocol) {
        return wakeUpOrSleepDevice(protocol, SLEEP_DSRC);
    }

    /**
     * 设置串口波特率
     * @param protocol:DSRC设备应用协议
     * @param nBaudRate:串口波特率
     * @return
     */
    @Override
    public GvSdkResult setSerialPortBaudRate(GvBaseProtocol protocol, int nBaudRate) {
        // Baud rate changes are not offered for this device; the argument is ignored and nothing
        // is sent.
        return GvSdkResult.API_UNSUPPORTED;
    }

    /**
     * 读取DSRC设备的SN
     * @param protocol:DSRC设备应用协议
     * @param result:[0]返回设备SN的串.
     * @return
     */
    @Override
    public GvSdkResult readDeviceSn(GvBaseProtocol protocol, String[] result) {
        // A null array is replaced by a local one, so the SN is still read but never reaches the
        // caller. Slot 0 is cleared first, because readOrWriteDeviceSn writes a non-empty slot.
        if (result == null)
            result = new String[1];
        result[0] = null;

        // On SUCCESS slot 0 holds the SN text decoded from the reply, or an empty string when the
        // reply's first byte is zero.
        return readOrWriteDeviceSn(protocol, result);
    }

    /**
     * 写入DSRC设备的SN
     * @param protocol:DSRC设备应用协议
     * @param inDeviceSn: 设备SN的串
     * @return
     */
    @Override
    public GvSdkResult writeDeviceSn(GvBaseProtocol protocol, String inDeviceSn) {
        // An empty SN must be refused here because readOrWriteDeviceSn treats an empty slot as a
        // read request, so writing "" would silently turn into a read.
        if (TextUtils.isEmpty(inDeviceSn)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        String[] strArr = new String[]{inDeviceSn};
        // The wrapper array is local, so the device's reply to the write lands in it and is never
        // returned to the caller; only the status comes back.
        return readOrWriteDeviceSn(protocol, strArr);
    }

    /**
     * 控制模块电源，打开或关闭电源
     * @param protocol:DSRC设备应用协议
     * @param powerOnOff:0x00代表关闭模块电源，0x01代表打开模块电源
     * @return
     */
    @Override
    public GvSdkResult ctrlModulePower(GvBaseProtocol protocol, byte powerOnOff) {
        // Module power cannot be switched on this device; powerOnOff is ignored.
        return GvSdkResult.API_UNSUPPORTED;
    }

    /**
     * 获取DSRC版本号
     * @param protocol:DSRC设备应用协议
     * @param outVersion:[0]返回DSRC的版本号
     * @return
     */
    @Override
    public GvSdkResult getDsrcVersion(GvBaseProtocol protocol, String[] outVersion) {
        // A null output array is swapped for a local one, so the version is still requested but
        // cannot reach the caller.
        if (outVersion == null)
            outVersion = new String[]{""};

        List<Byte> recvDatas = new ArrayList<Byte>();
        // A null request payload is passed, so only the protocol decides what is sent for this
        // query.
        GvSdkResult ret = processData(protocol, null, recvDatas);
        if (ret != GvSdkResult.SUCCESS) {
            return ret;
        }

        byte[] tmpRspDeviceBytes = GvConvertUtils.convertListByte(recvDatas);

        int len = tmpRspDeviceBytes.length;
        // The whole reply, from byte 0 to its length, becomes the version string; no header bytes
        // are stripped.
        outVersion[0] = GvConvertUtils.byteToString(tmpRspDeviceBytes, 0, len);

        return ret;
    }

    /*
     * 功能：   ICC复位
     * 参数：   1、protocol:DSRC设备应用协议
     *         2、DsrcICCardNo 外置卡类型
     *         3、rsp返回复位应答信息
     * 返回值 ： GvSDKResult 成功 或 错误码
     */
    @Override
    public GvSdkResult iccReset(GvBaseProtocol protocol, byte DsrcICCardNo, String[] rsp) {
        // As with getDsrcVersion, a null output array is replaced locally and the reset answer is
        // then lost.
        if (rsp == null)
            rsp = new String[]{""};

        List<Byte> bytesrc = new ArrayList<Byte>();
        // The request payload is exactly one byte, the external card type.
        bytesrc.add(DsrcICCardNo);
        //发送数据包
        List<Byte> recvDatas = new ArrayList<Byte>();
        GvSdkResult ret = processData(protocol, bytesrc, recvDatas);
        if (ret != GvSdkResult.SUCCESS) {
            return ret;
        }

        byte[] tmpRspDeviceBytes = GvConvertUtils.convertListByte(recvDatas);
        if (tmpRspDeviceBytes != null) {
            // The reply is returned as hex text covering every byte, so a 3-byte answer becomes a
            // 6-character string.
            rsp[0] = GvConvertUtils.bytesToHexString(tmpRspDeviceBytes, tmpRspDeviceBytes.length);
        }

        return ret;
    }

    /**
     * 透传的CPU卡操作命令
     * @param reqData:CPU卡的操作命令数据包
     * @param rspData:返回CPU卡的操作返回数据包
     * @return
     */
    @Override
    public GvSdkResult transChannel(GvBaseProtocol protocol, List<Byte> reqData, List<Byte> rspData) {
        // A null rspData is replaced by a throwaway list, so the command still runs but its reply
        // is dropped; otherwise the caller's list receives the reply.
        if (rspData == null)
            rspData = new ArrayList<Byte>();
        return processData(protocol, reqData, rspData);
    }

    /**
     * 功能：   COS命令集
     * 参数：   1、protocol:DSRC设备应用协议
     *         2、usePlainText:是否使用明文长度 T:是 F:否
     *         3、channelID：RSU的数据包包头channelID
     *         4、reqCosCmds: 请求的CPU命令集
     *         5、rspCosResult: 应答CPU命令集
     * 返回值 ： GvSDKResult 成功 或 错误码
     */
    @Override
    public GvSdkResult dsrcCosCommand(GvBaseProtocol protocol, boolean usePlainText, byte channelID,
                               List<List<Byte>> reqCosCmds, /* OUT */List<List<Byte>> rspCosResult) {
        List<Byte> tlvCosDatas = new ArrayList<Byte>();
        //组装指令结构
        GvSdkResult ret = protocol.composeTLV(reqCosCmds, tlvCosDatas);
        if (ret != GvSdkResult.SUCCESS) {
            return ret;
        }

        //发送TLV格式数据包
        List<Byte> recvDatas = new ArrayList<Byte>();
        ret = processData(protocol, tlvCosDatas, recvDatas);
        if (ret != GvSdkResult.SUCCESS) {
            return ret;
        }

        //解析应答包数据结构
        ret = protocol.decomposeTLV(recvDatas, reqCosCmds.size(), rspCosResult);
        return ret;
    }

    /*
     * 功能：   OBU COS命令集
     * 参数：   1、channelID:OBU的数据包包头channelID
     *         2、reqCosCmds: 请求的CPU命令集
     *         3、rspCosResult: 应答CPU命令集
     * 返回值 ： GvSDKResult 成功 或 错误码
     */
    @Override
    public GvSdkResult obuCosCommand(byte channelID,
                              List<List<Byte>> reqCosCmds,
                              /* OUT */ List<List<Byte>> rspCosResult) {
        // P700设备不支持，调用接口CosCommand
        return GvSdkResult.API_UNSUPPORTED;
    }

    /*
     * 功能：   透传的CPU卡操作命令；
     * 参数：   1、protocol:DSRC设备应用协议
     *         2、transferReq: 透传操作的请求数据包
     *         3、transferRsp:  透传应答的返回数据包
     * 返回值 ： GvSDKResult 成功 或 错误码
     */
    @Override
    public GvSdkResult obuCosCommand(GvBaseProtocol protocol, GvIEtcRequest transferReq,
                              /* OUT */GvIEtcTransferChannelResponse transferRsp) {
        List<Byte> recvDatas = new ArrayList<Byte>();
        // The request object supplies its own finished byte frame, so no TLV wrapping is done for
        // this transfer channel.
        GvSdkResult ret = processData(protocol, transferReq.getData(), recvDatas);
        if (ret != GvSdkResult.SUCCESS) {
            return ret;
        }

        //解析数据结构
        ret = transferRsp.parseData(recvDatas);
        return ret;
    }

    /*
     * 功能：   设置DSRC 一些固定参数
     * 参数：   1、protocol:DSRC设备应用协议
     *         2、power:功率
     *         3、channel:信道
     * 返回值 ： GvSDKResult 成功 或 错误码
     */
    @Override
    public GvSdkResult setDsrcParams(GvBaseProtocol protocol, byte power, byte channel) {
        List<Byte> recvDatas;

        List<Byte> reqData = new ArrayList<Byte>();
        // Payload order is fixed: power first, then channel, two bytes in all.
        reqData.add(power);
        reqData.add(channel);

        recvDatas = new ArrayList<Byte>();
        GvSdkResult ret = processData(protocol, reqData, recvDatas);
        // The reply is collected but not inspected; only the exchange status reaches the caller.
        return ret;
    }

    /*
     * 功能：   寻找发现OBU
     * 参数：   1、protocol:DSRC设备应用协议
     *         2、bst:请求OBU基本信息
     *         3、vst:返回OBU基本信息
     * 返回值 ： GvSDKResult 成功 或 错误码
     */
    @Override
    public GvSdkResult findObu(GvBaseProtocol protocol, GvIEtcRequest bst, GvIEtcVstResponse vst) {
        List<Byte> recvDatas = new ArrayList<>();
        // The BST request's own bytes are sent unchanged, and vst is filled only when the exchange
        // succeeds.
        GvSdkResult ret = processData(protocol, bst.getData(), recvDatas);
        if (ret != GvSdkResult.SUCCESS) {
            return ret;
        }
        // 解析数据结构
        ret = vst.parseData(recvDatas);
        return ret;
    }

    /**
     * 寻找并获取OBU ID
     */
    @Override
    public GvSdkResult findObu(ObuSysInfo obuBasic, CardInfo workingCardInfo) {
        // P700设备不支持，需适配协议实现
        return GvSdkResult.API_UNSUPPORTED;
    }

    /**
     * 释放当前发现的OBU
     * @param setMMI:是否需要设置MMI界面
     * @param setMMIActionParam:设置MMI的动作参数
     * @param eventReport:是否需要上报事件
     * @return
     */
    @Override
    public GvSdkResult releaseObu(boolean setMMI, byte setMMIActionParam, boolean eventReport) {
        // P700设备不支持，需适配协议实现
        return GvSdkResult.API_UNSUPPORTED;
    }

    /**
     * MMI设置接口
     *
     * @param protocol:DSRC设备应用协议
     * @param setMMIReq MMI设置请求
     * @param setMMIRsp MMI设置应答
     */
    @Override
    public GvSdkResult setMMI(GvBaseProtocol protocol,
                              GvIEtcRequest setMMIReq,
                              GvIEtcResponse setMMIRsp) {
        List<Byte> recvDatas = new ArrayList<>();
        // The MMI request frame comes fully built from setMMIReq; this method only moves bytes and
        // delegates parsing.
        GvSdkResult recvResult = processData(
                protocol, setMMIReq.getData(), recvDatas);
        if (recvResult != GvSdkResult.SUCCESS) {
            return recvResult;
        }
        // The response object decides whether the reply is valid, so a well-delivered but rejected
        // reply still surfaces as its parse status.
        recvResult = setMMIRsp.parseData(recvDatas);
        return recvResult;
    }

    /**
     * 上报事件
     */
    @Override
    public GvSdkResult eventReport(GvBaseProtocol protocol,
                                   GvIEtcRequest request) {
        List<Byte> finalRspData = new ArrayList<>();
        // An event report expects no useful payload back; the reply list is local and discarded.
        return processData(protocol, request.getData(), finalRspData);
    }

    /**
     * CPC安全认证报文交互
     * @param getSecureReq 报文请求
     * @param getSecureRsp 报文响应
     */
    @Override
    public GvSdkResult getSecure(GvBaseProtocol protocol,
                                 GvIEtcRequest getSecureReq,
                                 GvIEtcGetSecureResponse getSecureRsp) {
        List<Byte> recvDatas = new ArrayList<>();
        // The security request is sent as given and getSecureRsp parses the reply only after a
        // SUCCESS exchange.
        GvSdkResult recvResult = processData(
                protocol,  getSecureReq.getData(), recvDatas);
        if (recvResult != GvSdkResult.SUCCESS) {
            return recvResult;
        }

        recvResult = getSecureRsp.parseData(recvDatas);
        return recvResult;
    }

    /**
     * The serial-number-based security call is unsupported here; outSignature is left as the
     * caller passed it.
     */
    @Override
    public GvSdkResult getSecure(String cpcSn, byte safeMode, List<Byte> outSignature) {
        // P700设备不支持，需适配协议实现
        return GvSdkResult.API_UNSUPPORTED;
    }

    /**
     * 升级DSRC模块，需要适配重写
     */
    @Override
    public GvSdkResult updateDsrc(GvBaseProtocol protocol, String upgradeFilepath) {
        // P700设备不支持，需适配协议实现
        return GvSdkResult.API_UNSUPPORTED;
    }

    /**
     * The payload is the four ints in fixed order, startAddr, dataTotal, crc32 and
     * numPkgsPerSegment, each converted by littleIntToBytes and appended back to back.
     */
    @Override
    public GvSdkResult setUpdateParams(GvBaseProtocol protocol, int startAddr, int dataTotal, int crc32, int numPkgsPerSegment) {
        List<Byte> recvDatas;
        List<Byte> reqData = new ArrayList<Byte>();
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(startAddr)));
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(dataTotal)));
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(crc32)));
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(numPkgsPerSegment)));

        recvDatas = new ArrayList<Byte>();
        GvSdkResult ret = processData(protocol, reqData, recvDatas);
        return ret;
    }

    /**
     * Same layout as setUpdateParams except that the last int is segmentNum, so the device must
     * tell the two apart by the protocol in use.
     */
    @Override
    public GvSdkResult setSegmentParams(GvBaseProtocol protocol, int startAddr, int dataTotal, int crc32, int segmentNum) {
        List<Byte> recvDatas;
        List<Byte> reqData = new ArrayList<Byte>();
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(startAddr)));
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(dataTotal)));
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(crc32)));
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(segmentNum)));

        recvDatas = new ArrayList<Byte>();
        GvSdkResult ret = processData(protocol, reqData, recvDatas);
        return ret;
    }

    @Override
    public GvSdkResult sendUpdatePkgs(GvBaseProtocol protocol, short sequence, List<Byte> pkgsData) {
        List<Byte> recvDatas;
        List<Byte> reqData = new ArrayList<Byte>();
        // The sequence goes low byte first: sequence 0x0102 sends 0x02 then 0x01, ahead of the
        // package bytes.
        reqData.add((byte) (sequence & 0xFF));
        reqData.add((byte) ((sequence >> 8) & 0xFF));
        // pkgsData is appended as is; a null list here throws before anything is sent.
        reqData.addAll(pkgsData);

        recvDatas = new ArrayList<Byte>();
        GvSdkResult ret = processData(protocol, reqData, recvDatas);
        return ret;
    }

    @Override
    public GvSdkResult authMf1(GvBaseProtocol protocol, byte channelID, byte authMode, String cardID, byte blockNo, String key) {
        List<Byte> reqData = new ArrayList<Byte>();
        reqData.add(channelID);
        reqData.add(authMode);

        // Only the last four bytes of the decoded card ID are sent: a 7-byte ID contributes its
        // bytes at indexes 3 to 6. An ID shorter than four bytes makes arraycopy throw
        // IndexOutOfBoundsException.
        byte[] cardBytes = GvConvertUtils.hexStringToBytes(cardID);
        byte[] copy = new byte[4];
        System.arraycopy(cardBytes, cardBytes.length - 4, copy, 0, copy.length);
        reqData.addAll(GvConvertUtils.convertByteArray(copy));

        reqData.add(blockNo);

        // The high bit of authMode chooses the key length: 0x60 has it clear and sends 6 key
        // bytes, 0x81 has it set and sends 1. The key must decode to at least that many bytes, and
        // any extra bytes are ignored.
        int keyLen = (authMode & 0x80) == 0 ? 6 : 1;
        byte[] keyBytes = GvConvertUtils.hexStringToBytes(key);
        copy = new byte[keyLen];
        System.arraycopy(keyBytes, 0, copy, 0, keyLen);
        reqData.addAll(GvConvertUtils.convertByteArray(copy));

        List<List<Byte>> reqTlvData = new ArrayList<>();// 需要传入的TVL格式的数据
        // The whole authentication payload becomes a single TLV element, wrapped by composeTLV
        // like a one-command COS call.
        reqTlvData.add(reqData);
        List<Byte> tlvCosDatas = new ArrayList<Byte>();
        GvSdkResult result = protocol.composeTLV(reqTlvData, tlvCosDatas);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        //发送TLV格式数据包
        List<Byte> recvDatas = new ArrayList<Byte>();
        // Authentication success is judged from the exchange status alone; the reply bytes are not
        // decoded.
        result = processData(protocol, tlvCosDatas, recvDatas);

        return result;
    }

    @Override
    public GvSdkResult readMf1(GvBaseProtocol protocol, byte channelID, byte blockNo, byte remaining, String[] result) {
        List<Byte> reqData = new ArrayList<Byte>();
        reqData.add(channelID);
        reqData.add(blockNo);
        // Payload is channel, block number and the remaining byte, three bytes in all.
        reqData.add(remaining);

        List<List<Byte>> reqTlvData = new ArrayList<>();// 需要传入的TVL格式的数据
        reqTlvData.add(reqData);
        List<Byte> tlvCosDatas = new ArrayList<Byte>();
        GvSdkResult sdkResult = protocol.composeTLV(reqTlvData, tlvCosDatas);
        if (sdkResult != GvSdkResult.SUCCESS) {
            return sdkResult;
        }

        //发送TLV格式数据包
        List<Byte> recvDatas = new ArrayList<Byte>();
        sdkResult = processData(protocol, tlvCosDatas, recvDatas);
        if (sdkResult != GvSdkResult.SUCCESS) {
            return sdkResult;
        }

        //解析应答包数据结构
        List<List<Byte>> decompTLVRet = new ArrayList<>();
        // Exactly one TLV entry is expected back, matching the single request element.
        sdkResult = protocol.decomposeTLV(recvDatas, 1, decompTLVRet);
        if (sdkResult != GvSdkResult.SUCCESS) {
            return sdkResult;
        }

        for (int i = 0, nSize = decompTLVRet.size(); i < nSize; i++) {
            List<Byte> dataList = decompTLVRet.get(i);
            // The first two bytes of each entry are dropped before hex conversion; an entry
            // shorter than two bytes makes subList throw. If several entries came back, the last
            // one overwrites result[0], and a null result array throws here.
            byte[] tmpDataBytes = GvConvertUtils.convertListByte(dataList.subList(2, dataList.size()));
            result[0] = GvConvertUtils.bytesToHexString(tmpDataBytes, tmpDataBytes.length);
        }

        return sdkResult;
    }

    @Override
    public GvSdkResult writeMf1(GvBaseProtocol protocol, byte channelID, byte blockNo, String value) {
        byte[] valueBytes = GvConvertUtils.hexStringToBytes(value);

        List<Byte> reqData = new ArrayList<Byte>();
        reqData.add(channelID);
        reqData.add(blockNo);
        // The value's decoded bytes follow channel and block directly; their length is not checked
        // against any block size.
        reqData.addAll(GvConvertUtils.convertByteArray(valueBytes));

        List<List<Byte>> reqTlvData = new ArrayList<>();// 需要传入的TVL格式的数据
        reqTlvData.add(reqData);
        List<Byte> tlvCosDatas = new ArrayList<Byte>();
        GvSdkResult sdkResult = protocol.composeTLV(reqTlvData, tlvCosDatas);
        if (sdkResult != GvSdkResult.SUCCESS) {
            return sdkResult;
        }

        //发送TLV格式数据包
        List<Byte> recvDatas = new ArrayList<Byte>();
        sdkResult = processData(protocol, tlvCosDatas, recvDatas);

        return sdkResult;
    }

    @Override
    public GvSdkResult optMf1Value(GvBaseProtocol protocol, byte channelID, byte optType, byte blockA, byte blockB, int value) {
        // The value is converted by littleIntToBytes and sits between blockA and blockB, giving
        // the order channel, optType, blockA, value bytes, blockB.
        byte[] valueBytes = GvConvertUtils.littleIntToBytes(value);

        List<Byte> reqData = new ArrayList<Byte>();
        reqData.add(channelID);
        reqData.add(optType);
        reqData.add(blockA);
        reqData.addAll(GvConvertUtils.convertByteArray(valueBytes));
        reqData.add(blockB);

        List<List<Byte>> reqTlvData = new ArrayList<>();// 需要传入的TVL格式的数据
        reqTlvData.add(reqData);
        List<Byte> tlvCosDatas = new ArrayList<Byte>();
        GvSdkResult sdkResult = protocol.composeTLV(reqTlvData, tlvCosDatas);
        if (sdkResult != GvSdkResult.SUCCESS) {
            return sdkResult;
        }

        //发送TLV格式数据包
        List<Byte> recvDatas = new ArrayList<Byte>();
        // As with the other MF1 writes, only the status is returned; the reply is not decoded.
        sdkResult = processData(protocol, tlvCosDatas, recvDatas);

        return sdkResult;
    }

    @Override
    public GvSdkResult writeMf1Key(GvBaseProtocol protocol, byte channelID, byte keyType, byte sector, String keys) {
        byte[] keyBytes = GvConvertUtils.hexStringToBytes(keys);

        List<Byte> reqData = new ArrayList<Byte>();
        reqData.add(channelID);
        reqData.add(keyType);
        reqData.add(sector);
        // The key bytes follow channel, key type and sector unchanged, with no length check.
        reqData.addAll(GvConvertUtils.convertByteArray(keyBytes));

        List<List<Byte>> reqTlvData = new ArrayList<>();// 需要传入的TVL格式的数据
        reqTlvData.add(reqData);
        List<Byte> tlvCosDatas = new ArrayList<Byte>();
        GvSdkResult sdkResult = protocol.composeTLV(reqTlvData, tlvCosDatas);
        if (sdkResult != GvSdkResult.SUCCESS) {
            return sdkResult;
        }

        //发送TLV格式数据包
        List<Byte> recvDatas = new ArrayList<Byte>();
        sdkResult = processData(protocol, tlvCosDatas, recvDatas);

        return sdkResult;
    }

    @Override
    public GvSdkResult findCpc(GvBaseProtocol protocol, GvIEtcRequest bst, GvICpcVstResponse vst) {
        List<Byte> recvDatas = new ArrayList<>();
        // Works like findObu but fills a CPC-specific VST response.
        GvSdkResult ret = processData(protocol, bst.getData(), recvDatas);
        if (ret != GvSdkResult.SUCCESS) {
            return ret;
        }

        // 解析数据结构
        ret = vst.parseData(recvDatas);
        return ret;
    }

    @Override
    public GvSdkResult getTollData(GvBaseProtocol protocol, GvIEtcRequest request, GvIEtcGetTollDataResponse response) {
        // The same list is handed to every attempt, so parsing sees whatever the final successful
        // attempt left in it.
        List<Byte> recvDatas = new ArrayList<>();
        // Up to 20 attempts are made, 10 ms apart, so there is at most about 190 ms of sleeping.
        // When every attempt fails, or the thread is interrupted, the last attempt's status is
        // returned and nothing is parsed.
        int trySearchTimes = 20;
        // This starting value never reaches the caller, because the loop always runs and the first
        // attempt overwrites it.
        GvSdkResult ret = GvSdkResult.UNDEFINED_ERROR;
        // 失败时重试，最多20次
        while (trySearchTimes-- > 0) {
            ret = processData(protocol, request.getData(), recvDatas);
            if (ret == GvSdkResult.SUCCESS) {
                break;
            }
            try {
                // A sleep follows every failed attempt, including a failed 20th, before the loop
                // test ends the retries.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The interrupt flag is set again after being cleared by the exception, so code
                // further up can still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (ret != GvSdkResult.SUCCESS) {
            return ret;
        }

        // 解析数据结构
        return response.parseData(recvDatas);
    }

    @Override
    public GvSdkResult setTollData(GvBaseProtocol protocol, GvIEtcRequest request, GvIEtcSetTollDataResponse response) {
        // Same retry pattern as getTollData, with the shared recvDatas list passed to each
        // attempt.
        List<Byte> recvDatas = new ArrayList<>();
        // The retry loop matches getTollData: up to 20 attempts, 10 ms apart, and a failed last
        // attempt, or an interrupt, returns its status without parsing.
        int trySearchTimes = 20;
        GvSdkResult ret = GvSdkResult.UNDEFINED_ERROR;
        // 失败时重试，最多20次
        while (trySearchTimes-- > 0) {
            ret = processData(protocol, request.getData(), recvDatas);
            if (ret == GvSdkResult.SUCCESS) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (ret != GvSdkResult.SUCCESS) {
            return ret;
        }

        // 解析数据结构
        return response.parseData(recvDatas);
    }

    /**
     * 唤醒或休眠DSRC设备
     *
     * @param wake: 1:唤醒    0:休眠
     * @return 返回执行结果，成功/失败
     */
    protected GvSdkResult wakeUpOrSleepDevice(GvBaseProtocol protocol, byte wake) {
        List<Byte> recvDatas;

        List<Byte> reqData = new ArrayList<Byte>();
        // The one-byte payload is the whole command: WAKEUP_DSRC or SLEEP_DSRC.
        reqData.add(wake);

        recvDatas = new ArrayList<Byte>();
        GvSdkResult ret = processData(protocol, reqData, recvDatas);
        return ret;
    }

    /**
     * 读取或写入设置的DSRC设备的SN
     * @param protocol:DSRC设备应用协议
     * @param deviceSn : 读取返回设备SN/写入设置的SN
     * @return 返回执行结果，成功/失败
     */
    protected GvSdkResult readOrWriteDeviceSn(GvBaseProtocol protocol, String[] deviceSn) {
        List<Byte> recvDatas;

        List<Byte> reqData = null;
        // The slot decides the direction: empty or null means read and sends a null payload, while
        // non-empty text is converted by stringToByte and sent as a write.
        if (!TextUtils.isEmpty(deviceSn[0])) {
            reqData = new ArrayList<Byte>();
            reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.stringToByte(deviceSn[0])));
        }

        recvDatas = new ArrayList<Byte>();
        GvSdkResult ret = processData(protocol, reqData, recvDatas);

        if (ret != GvSdkResult.SUCCESS) {
            return ret;
        }

        byte[] tmpRspDeviceBytes = GvConvertUtils.convertListByte(recvDatas);
        // A zero first byte means the device reports no SN, so an empty string is stored;
        // otherwise every reply byte is decoded into the text.
        if (tmpRspDeviceBytes[0] == 0) {
            deviceSn[0] = "";
        } else {
            int len = tmpRspDeviceBytes.length;
            deviceSn[0] = GvConvertUtils.byteToString(tmpRspDeviceBytes, 0, len);
        }

        return ret;
    }

    /**
     * Static, so one value is shared by every instance of this class rather than kept per device
     * object.
     */
    private static byte setMMILLCField = 0x77;

    private byte getSetMMILLCCtlField() {
        // XOR with 0x80 flips only the high bit, so successive calls return 0xF7, 0x77, 0xF7 and
        // so on, starting from 0x77.
        setMMILLCField ^= 0x80;
        return setMMILLCField;
    }
}
