/*
 * Implements the device command interface for one DSRC module by turning each call into a request
 * byte list and passing it, with the protocol, to the inherited processData. The response list is
 * read only after that call returns SUCCESS. Binary fields are packed by hand or through
 * GvConvertUtils. Card and COS commands are wrapped with protocol.composeTLV and unpacked with
 * decomposeTLV. ETC frame commands send a GvIEtcRequest's bytes and hand the reply to the matching
 * response object's parseData. Several operations return API_UNSUPPORTED without any exchange, and
 * the port is opened and closed through the dsrcCom given to the constructor.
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
 * 设备对应的模块命令接口定义
 */

public class GvM700DsrcAPI extends GvBaseDsrcAPI {
    private Context context;

    /**
     * Stores the channel in the inherited dsrcCom field; openDsrc and closeDsrc call it directly,
     * so it must be non-null before either runs.
     */
    public GvM700DsrcAPI(Context context, GvBaseDsrcCom dsrcCom) {
        this.context = context;
        this.dsrcCom = dsrcCom;
    }

    /**
     * Both init and uninit report SUCCESS without any device exchange.
     */
    @Override
    public GvSdkResult initDsrc() {
        return GvSdkResult.SUCCESS;
    }

    @Override
    public GvSdkResult unInitDsrc() {
        return GvSdkResult.SUCCESS;
    }

    /**
     * The protocol argument is ignored; opening is only dsrcCom.open(), and closeDsrc mirrors it
     * with close().
     */
    @Override
    public GvSdkResult openDsrc(GvBaseProtocol protocol) {
        return dsrcCom.open();
    }

    @Override
    public GvSdkResult closeDsrc(GvBaseProtocol protocol) {
        return dsrcCom.close();
    }

    @Override
    public GvSdkResult setSerialPortBaudRate(GvBaseProtocol protocol, int baudRate) {
        // The request is five bytes: a leading 0 followed by baudRate least significant byte
        // first, so 115200 (0x0001C200) gives 00 00 C2 01 00.
        List<Byte> reqData = new ArrayList<Byte>(5);
        reqData.add((byte) 0);
        reqData.add((byte) (baudRate & 0xff));
        reqData.add((byte) ((baudRate >> 8) & 0xff));
        reqData.add((byte) ((baudRate >> 16) & 0xff));
        reqData.add((byte) ((baudRate >> 24) & 0xff));

        List<Byte> rspData = new ArrayList<Byte>();

        GvSdkResult result = this.processData(protocol,reqData, rspData);
        // The 50 ms pause runs whether or not the exchange succeeded, so each call takes at least
        // that long; an interrupt during it is only printed and the result is still returned.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public GvSdkResult readDeviceSn(GvBaseProtocol protocol, String[] deviceSn) {
        // With a null argument a local array is used, so the caller gets the result code but never
        // sees the serial string.
        if (deviceSn == null) {
            deviceSn = new String[1];
        }
        // Cleared, because readOrWriteDeviceSn writes a non-empty slot.
        deviceSn[0] = null;

        return readOrWriteDeviceSn(protocol,deviceSn);
    }

    @Override
    public GvSdkResult writeDeviceSn(GvBaseProtocol protocol, String deviceSn) {
        if (TextUtils.isEmpty(deviceSn)){
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // Writing passes a fresh one-element array holding the serial; readOrWriteDeviceSn sends
        // its bytes and stores the device's reply into that temporary array, so only the result
        // code reaches the caller.
        return readOrWriteDeviceSn(protocol,new String[] {deviceSn});

    }

    /**
     * 无该模块属性
     * @param protocol
     * @param flag Power control flag
     * @return
     */
    @Override
    public GvSdkResult ctrlModulePower(GvBaseProtocol protocol,byte flag) {
        return null;
    }

    @Override
    public GvSdkResult getDsrcVersion(GvBaseProtocol protocol, String[] version) {
        if (version == null) {
            version = new String[]{""};
        }

        List<Byte> rspData = new ArrayList<Byte>();
        // The request body is null, and on SUCCESS the whole response is turned into the version
        // string by byteToString; a null argument leaves that string in a local array only.
        GvSdkResult result = this.processData(protocol,null, rspData);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        byte[] rspBytes = GvConvertUtils.convertListByte(rspData);
        version[0] = GvConvertUtils.byteToString(rspBytes, 0, rspBytes.length);

        return result;
    }

    /**
     * The request is two bytes, power then channel, and only the result code is returned; the
     * response is not inspected.
     */
    @Override
    public GvSdkResult setDsrcParams(GvBaseProtocol protocol, byte power, byte channel) {
        List<Byte> reqData = new ArrayList<Byte>();
        reqData.add(power);
        reqData.add(channel);

        List<Byte> rspData = new ArrayList<Byte>();

        return this.processData(protocol,reqData, rspData);
    }

    @Override
    public GvSdkResult iccReset(GvBaseProtocol protocol, byte cardNo, String[] rspInfo) {
        if (rspInfo == null) {
            rspInfo = new String[]{""};
        }

        List<Byte> reqData = new ArrayList<Byte>();
        // The single request byte is the card number; on SUCCESS the raw response bytes are stored
        // in rspInfo[0] as a hex string.
        reqData.add(cardNo);

        List<Byte> rspData = new ArrayList<Byte>();
        GvSdkResult result = this.processData(protocol,reqData, rspData);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        byte[] tmpRspDeviceBytes = GvConvertUtils.convertListByte(rspData);
        if (tmpRspDeviceBytes != null) {
            rspInfo[0] = GvConvertUtils.bytesToHexString(tmpRspDeviceBytes, tmpRspDeviceBytes.length);
        }

        return result;
    }

    @Override
    public GvSdkResult transChannel(GvBaseProtocol protocol, List<Byte> reqData, List<Byte> rspData) {
        // A null rspData is replaced by a local list, so the exchange still runs but the caller
        // cannot read the response.
        if (rspData == null) {
            rspData = new ArrayList<Byte>();
        }

        return this.processData(protocol,reqData, rspData);
    }

    @Override
    public GvSdkResult dsrcCosCommand(GvBaseProtocol protocol, boolean usePlainText, byte channelID, List<List<Byte>> reqCosCmds, List<List<Byte>> rspCosResult) {
        List<Byte> tlvCosDatas = new ArrayList<Byte>();
        // All COS commands are packed into one TLV stream and sent in a single exchange; the reply
        // is split back into reqCosCmds.size() entries in rspCosResult, so three requests expect
        // three results.
        GvSdkResult result = protocol.composeTLV(reqCosCmds, tlvCosDatas);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        List<Byte> rspData = new ArrayList<Byte>();
        result = this.processData(protocol,tlvCosDatas, rspData);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }
        result = protocol.decomposeTLV(rspData, reqCosCmds.size(), rspCosResult);
        return result;
    }

    @Override
    public GvSdkResult obuCosCommand(byte channelID, List<List<Byte>> reqCosCmds, List<List<Byte>> rspCosResult) {
        return GvSdkResult.API_UNSUPPORTED;
    }

    @Override
    public GvSdkResult obuCosCommand(GvBaseProtocol protocol, GvIEtcRequest transferReq, GvIEtcTransferChannelResponse transferRsp) {
        List<Byte> rspData = new ArrayList<Byte>();
        // The request frame's bytes are sent unchanged and, on SUCCESS, transferRsp parses the raw
        // response; a parse failure becomes the method's result.
        GvSdkResult result = this.processData(protocol,transferReq.getData(),rspData);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        result = transferRsp.parseData(rspData);
        return result;
    }

    @Override
    public GvSdkResult findObu(GvBaseProtocol protocol, GvIEtcRequest bst, GvIEtcVstResponse vst) {
        List<Byte> rspData = new ArrayList<Byte>();
        GvSdkResult result = this.processData(protocol,bst.getData(), rspData);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        result = vst.parseData(rspData);
        return result;
    }

    @Override
    public GvSdkResult findObu(ObuSysInfo obuSysInfo, CardInfo cardInfo) {
        return GvSdkResult.API_UNSUPPORTED;
    }

    @Override
    public GvSdkResult releaseObu(boolean setMMI, byte setMMIActionParam, boolean eventReport) {
        return GvSdkResult.API_UNSUPPORTED;
    }

    @Override
    public GvSdkResult setMMI(GvBaseProtocol protocol, GvIEtcRequest setMMIReq, GvIEtcResponse setMMIRsp) {
        List<Byte> rspData = new ArrayList<Byte>();
        GvSdkResult result = this.processData(protocol,setMMIReq.getData(), rspData);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        result = setMMIRsp.parseData(rspData);
        return result;
    }

    @Override
    public GvSdkResult eventReport(GvBaseProtocol protocol, GvIEtcRequest request) {
        // Only the result code matters here; the response list is created for processData and then
        // discarded.
        List<Byte> finalRspData = new ArrayList<Byte>();
        return this.processData(protocol,request.getData(), finalRspData);
    }

    @Override
    public GvSdkResult getSecure(GvBaseProtocol protocol, GvIEtcRequest getSecureReq, GvIEtcGetSecureResponse getSecureRsp) {
        List<Byte> rspData = new ArrayList<Byte>();
        GvSdkResult result = this.processData(protocol,getSecureReq.getData(), rspData);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        result = getSecureRsp.parseData(rspData);
        return result;
    }

    @Override
    public GvSdkResult getSecure(String random, byte length, List<Byte> rspData) {
        return GvSdkResult.API_UNSUPPORTED;
    }

    @Override
    public GvSdkResult updateDsrc(GvBaseProtocol protocol, String filePath) {
        return GvSdkResult.API_UNSUPPORTED;
    }

    @Override
    public GvSdkResult setUpdateParams(GvBaseProtocol protocol,int startAddr, int dataTotal, int checkSum, int segmentTotal) {
        List<Byte> reqData = new ArrayList<Byte>();
        // Four ints go through littleIntToBytes in a fixed order: start address, data total,
        // checksum, segment total.
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(startAddr)));
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(dataTotal)));
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(checkSum)));
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(segmentTotal)));
        List<Byte> rspData = new ArrayList<Byte>();

        return this.processData(protocol,reqData, rspData);
    }

    @Override
    public GvSdkResult setSegmentParams(GvBaseProtocol protocol,int segStartAddr, int segDataTotal, int segCheckSum, int segmentNum) {
        List<Byte> reqData = new ArrayList<Byte>();
        // Same field order as setUpdateParams, but for one segment and with segmentNum last.
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(segStartAddr)));
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(segDataTotal)));
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(segCheckSum)));
        reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.littleIntToBytes(segmentNum)));
        List<Byte> rspData = new ArrayList<Byte>();

        return this.processData(protocol,reqData, rspData);
    }

    @Override
    public GvSdkResult sendUpdatePkgs(GvBaseProtocol protocol,short pkgNum, List<Byte> reqPkgs) {
        List<Byte> reqData = new ArrayList<Byte>();
        // pkgNum is written low byte first, so 258 (0x0102) becomes 02 01, and the package bytes
        // follow directly; reqPkgs must be non-null because ArrayList.addAll throws on null.
        reqData.add((byte) (pkgNum & 0xff));
        reqData.add((byte) ((pkgNum >> 8) & 0xff));
        reqData.addAll(reqPkgs);
        List<Byte> rspData = new ArrayList<Byte>();

        return this.processData(protocol,reqData, rspData);
    }

    @Override
    public GvSdkResult authMf1(GvBaseProtocol protocol,byte cmdType, byte mode, String uid, byte sector, String key) {
        //认证M1卡
        List<Byte> reqData = new ArrayList<Byte>();

        reqData.add(cmdType);
        reqData.add(mode);

        // Only the last four bytes of the decoded uid are sent, so a seven-byte uid 01 02 03 04 05
        // 06 07 contributes 04 05 06 07; the uid must decode to at least four bytes or arraycopy
        // throws.
        byte[] bytes = GvConvertUtils.hexStringToBytes(uid);
        byte[] tmp = new byte[4];
        System.arraycopy(bytes, bytes.length - 4, tmp, 0, 4);
        reqData.addAll(GvConvertUtils.convertByteArray(tmp));

        reqData.add(sector);

        // Bit 0x80 of mode picks the key length: with it clear (mode 0x00) the first 6 key bytes
        // are sent, with it set (mode 0x80) just one; key must decode to at least that many bytes.
        int len = (mode & 0x80) == 0 ? 6 : 1;
        bytes = GvConvertUtils.hexStringToBytes(key);
        tmp = new byte[len];
        System.arraycopy(bytes, 0, tmp, 0, len);
        reqData.addAll(GvConvertUtils.convertByteArray(tmp));

        // The authentication command becomes a one-element list so composeTLV can wrap it like a
        // COS batch; the response is not parsed, and only the result code is returned.
        List<List<Byte>> reqTlvData = new ArrayList<List<Byte>>();
        reqTlvData.add(reqData);
        List<Byte> tlvCosDatas = new ArrayList<Byte>();
        GvSdkResult result = protocol.composeTLV(reqTlvData, tlvCosDatas);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        List<Byte> rspData = new ArrayList<Byte>();
        result = this.processData(protocol,tlvCosDatas, rspData);

        return result;
    }

    @Override
    public GvSdkResult readMf1(GvBaseProtocol protocol,byte cmdType, byte block, byte num, String[] outData) {
        List<Byte> reqData = new ArrayList<Byte>();
        // The request is cmdType, start block, then block count.
        reqData.add(cmdType);
        reqData.add(block);
        reqData.add(num);

        List<List<Byte>> reqTlvData = new ArrayList<List<Byte>>();
        reqTlvData.add(reqData);
        List<Byte> tlvCosDatas = new ArrayList<Byte>();
        GvSdkResult result = protocol.composeTLV(reqTlvData, tlvCosDatas);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        List<Byte> rspData = new ArrayList<Byte>();
        result = this.processData(protocol,tlvCosDatas, rspData);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }


        List<List<Byte>> decomposeTLVResult = new ArrayList<List<Byte>>();
        // Exactly one TLV entry is expected back.
        result = protocol.decomposeTLV(rspData, 1, decomposeTLVResult);

        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        int dataSize = decomposeTLVResult.size();
        // For each decoded entry the first two bytes are dropped and the rest is hex-encoded into
        // outData[0], so an 18-byte entry yields 16 bytes, or 32 hex characters; with several
        // entries the last one wins, and outData needs at least one slot.
        for (int i = 0; i < dataSize; i++) {
            final List<Byte> tmpDataList = decomposeTLVResult.get(i);
            byte[] tmpBytes = GvConvertUtils.convertListByte(tmpDataList.subList(2, tmpDataList.size()));
            outData[0] = GvConvertUtils.bytesToHexString(tmpBytes, tmpBytes.length);
        }

        return result;
    }

    @Override
    public GvSdkResult writeMf1(GvBaseProtocol protocol,byte cmdType, byte block, String inData) {
        // inData is decoded from hex and appended after cmdType and block, with no length
        // adjustment.
        byte[] inDataBytes = GvConvertUtils.hexStringToBytes(inData);

        List<Byte> reqData = new ArrayList<Byte>();

        reqData.add(cmdType);
        reqData.add(block);
        reqData.addAll(GvConvertUtils.convertByteArray(inDataBytes));

        List<List<Byte>> reqTlvData = new ArrayList<List<Byte>>();
        reqTlvData.add(reqData);
        List<Byte> tlvCosDatas = new ArrayList<Byte>();
        GvSdkResult result = protocol.composeTLV(reqTlvData, tlvCosDatas);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        List<Byte> rspData = new ArrayList<Byte>();
        result = this.processData(protocol,tlvCosDatas, rspData);

        return result;
    }

    @Override
    public GvSdkResult optMf1Value(GvBaseProtocol protocol,byte cmdType, byte mode, byte srcBlock, byte destBlock, int value) {
        // The field order is cmdType, mode, source block, the value bytes from littleIntToBytes,
        // then the destination block, which comes after the value rather than next to the source.
        byte[] valueBytes = GvConvertUtils.littleIntToBytes(value);

        List<Byte> reqData = new ArrayList<Byte>();

        reqData.add(cmdType);
        reqData.add(mode);
        reqData.add(srcBlock);
        reqData.addAll(GvConvertUtils.convertByteArray(valueBytes));
        reqData.add(destBlock);

        List<List<Byte>> reqTlvData = new ArrayList<List<Byte>>();
        reqTlvData.add(reqData);
        List<Byte> tlvCosDatas = new ArrayList<Byte>();
        GvSdkResult result =  protocol.composeTLV(reqTlvData, tlvCosDatas);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        List<Byte> rspData = new ArrayList<Byte>();
        result = this.processData(protocol,tlvCosDatas, rspData);
        return result;
    }

    @Override
    public GvSdkResult writeMf1Key(GvBaseProtocol protocol,byte cmdType, byte keyType, byte sector, String key) {
        // The request is cmdType, keyType, sector, then every byte decoded from key; unlike
        // authMf1, the key is not trimmed.
        byte[] inDataBytes = GvConvertUtils.hexStringToBytes(key);

        List<Byte> reqData = new ArrayList<Byte>();

        reqData.add(cmdType);
        reqData.add(keyType);
        reqData.add(sector);
        reqData.addAll(GvConvertUtils.convertByteArray(inDataBytes));
        List<List<Byte>> reqTlvData = new ArrayList<List<Byte>>();
        reqTlvData.add(reqData);
        List<Byte> tlvCosDatas = new ArrayList<Byte>();
        GvSdkResult result = protocol.composeTLV(reqTlvData, tlvCosDatas);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        List<Byte> rspData = new ArrayList<Byte>();
        result = this.processData(protocol,tlvCosDatas, rspData);

        return result;
    }

    @Override
    public GvSdkResult findCpc(GvBaseProtocol protocol, GvIEtcRequest bst, GvICpcVstResponse vst) {
        List<Byte> rspData = new ArrayList<Byte>();
        GvSdkResult result = this.processData(protocol,bst.getData(), rspData);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        result = vst.parseData(rspData);
        return result;
    }

    @Override
    public GvSdkResult getTollData(GvBaseProtocol protocol, GvIEtcRequest request, GvIEtcGetTollDataResponse response) {
        List<Byte> rspData = new ArrayList<Byte>();
        int trySearchTimes = 20;
        GvSdkResult result = GvSdkResult.UNDEFINED_ERROR;
        // Up to 20 attempts 10 ms apart, stopping at the first SUCCESS. When every attempt fails,
        // or the thread is interrupted, the last processData result is returned unparsed.
        while (trySearchTimes-- > 0) {
            // The same request bytes and the same response list are passed on every attempt.
            result = this.processData(protocol,request.getData(), rspData);
            if (result == GvSdkResult.SUCCESS) {
                break;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Catching InterruptedException clears the thread's interrupt flag; setting it
                // again lets code higher up still see the interrupt after the loop ends.
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        // Only a successful attempt reaches parsing, and the parser's result becomes the method's
        // result.
        return  response.parseData(rspData);
    }

    @Override
    public GvSdkResult setTollData(GvBaseProtocol protocol, GvIEtcRequest request, GvIEtcSetTollDataResponse response) {
        List<Byte> rspData = new ArrayList<Byte>();
        int trySearchTimes = 20;
        GvSdkResult result = GvSdkResult.UNDEFINED_ERROR;
        // Same retry rule as getTollData: at most 20 attempts, 10 ms apart, then the outcome of
        // parseData, or the last failure unparsed.
        while (trySearchTimes-- > 0) {
            result = this.processData(protocol,request.getData(), rspData);
            if (result == GvSdkResult.SUCCESS) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // As in getTollData, the interrupt flag is restored before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }
        return  response.parseData(rspData);
    }

    /**
     * An empty or null slot means read, so the request body is null; a non-empty slot means write,
     * so the bytes from stringToByte form the body. Either way the reply is stored back into the
     * same slot.
     */
    protected GvSdkResult readOrWriteDeviceSn(GvBaseProtocol protocol,String[] deviceSn) {
        List<Byte> reqData = null;
        if (TextUtils.isEmpty(deviceSn[0])){
            reqData = null;
        } else {
            reqData = new ArrayList<Byte>();
            reqData.addAll(GvConvertUtils.convertByteArray(GvConvertUtils.stringToByte(deviceSn[0])));
        }

        List<Byte> rspData = new ArrayList<Byte>();
        GvSdkResult result = this.processData(protocol,reqData, rspData);
        if (result != GvSdkResult.SUCCESS) {
            return result;
        }

        byte[] tmpRspDeviceBytes = GvConvertUtils.convertListByte(rspData);
        // A reply whose first byte is 0 is stored as an empty string, so 00 41 42 gives "";
        // otherwise the whole reply, from its first byte on, is converted with byteToString.
        if (tmpRspDeviceBytes[0] == 0){
            deviceSn[0] = "";
            return result;
        }

        deviceSn[0] = GvConvertUtils.byteToString(tmpRspDeviceBytes, 0, tmpRspDeviceBytes.length);
        return result;
    }
}
