/*
 * Runs ETC parking transactions in which the handset reads the OBU and card locally while a remote
 * service, reached through IXLBizApi, decrypts vehicle data and supplies the purchase MAC. Both
 * public entry points open DSRC, run a private worker and then release the OBU and close DSRC,
 * whatever the worker returned. doCloudCardConsume first calls doCloudDecodeVehInfo, so a consume
 * always finds the OBU and decrypts vehicle info before touching the card purse. Results are
 * written into shared entity fields of the singleton, and each remote call is bracketed by start
 * and stop keep-alive calls on the OBU.
 */
package com.lannovio.etc.sdk.api.parking.cloud;

import android.text.TextUtils;

import com.lannovio.etc.sdk.api.parking.Result;
import com.lannovio.etc.sdk.api.parking.ResultCode;
import com.lannovio.etc.sdk.api.parking.base.TradeBase;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.IXLBizApi;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.XLApiResult;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.XLApiResultCode;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.XLBizApiImpl;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.ConsumeParams;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.GetConsumeMacRsp;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.GetTerminalInfoRsp;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.ObuVehDecryptRsp;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.VerifyConsumeMacRsp;
import com.lannovio.etc.sdk.api.parking.local.DebitForPurchaseInitParams;
import com.lannovio.etc.sdk.api.parking.local.DebitForPurchaseParams;
import com.lannovio.etc.sdk.core.GvDevOptConstant;
import com.lannovio.etc.sdk.core.GvHandsetSDK;
import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.ObuKeepAlive;
import com.lannovio.etc.sdk.core.entity.CardFile0019;
import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;
import com.lannovio.etc.sdk.core.entity.ObuVehInfo;
import com.lannovio.etc.sdk.core.entity.TransInfo;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;
import com.lannovio.etc.sdk.core.utils.GvTimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Process-wide singleton; sdk, obuKeepAlive and isVerifyObu come from TradeBase and the entity
 * fields below are reused by every call rather than created per call.
 */
public class CloudTradeApi extends TradeBase {

    private static volatile CloudTradeApi instance;
    /**
     * The four entity objects are allocated once and overwritten on each trade, so a Result
     * returned earlier shares its data object with later calls and changes when the next trade
     * runs.
     */
    private ObuSysInfo obuSysInfo = new ObuSysInfo();
    private CardInfo cardInfo = new CardInfo();
    private ObuVehInfo obuVehInfo = new ObuVehInfo();
    private TransInfo transInfo = new TransInfo();

    /**
     * Slot and PSAM id are first taken from the decrypt response, then replaced by getTerminalInfo
     * during a consume, and are sent back in the MAC requests.
     */
    private String cloudPsamSlot;
    private String cloudPsamId;
    private String tradeId;
    /**
     * Holds the last failure as "code-msg"; it is the same text placed in the failing Result.
     */
    private String errorMsg;

    private IXLBizApi xlBizApi;

    private CloudTradeApi(GvHandsetSDK sdk) {
        this.sdk = sdk;
        this.obuKeepAlive = new ObuKeepAlive(sdk);
        // obuKeepAlive and xlBizApi are built only here, so they keep the sdk given to the first
        // getInstance call even after instance.sdk is replaced.
        this.xlBizApi = XLBizApiImpl.getInstance();
    }

    /**
     * Double-checked locking over the volatile field creates one instance; every later call only
     * swaps in the sdk argument, which is assigned outside the lock.
     */
    public static CloudTradeApi getInstance(GvHandsetSDK sdk) {
        if (instance == null) {
            synchronized (CloudTradeApi.class) {
                if (instance == null) {
                    instance = new CloudTradeApi(sdk);
                }
            }
        }
        instance.sdk = sdk;
        return instance;
    }

    /**
     * vehInfoLen must be 1 to 79 and random a non-empty hex string, otherwise API_PARAMS_ERROR is
     * returned before the device is touched.
     */
    public Result<ObuVehInfo> cloudReadObuVehInfo(int vehInfoLen, String random) {

        if (vehInfoLen <= 0 || vehInfoLen > 79 || TextUtils.isEmpty(random)) {
            return new Result<>(ResultCode.API_PARAMS_ERROR.getCode(), ResultCode.API_PARAMS_ERROR.getMsg(), null);
        }

        GvSdkResult sdkResult = sdk.openDsrc();
        if (sdkResult != GvSdkResult.SUCCESS) {
            errorMsg = sdkResult.getCode() + "-" + sdkResult.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
        }

        // The card-present check is requested here, so an OBU without a detected card fails even
        // though only vehicle data is read.
        Result<ObuVehInfo> result = doCloudDecodeVehInfo(vehInfoLen, random, true);

        // The first argument tells releaseObu whether the trade succeeded; release and close run
        // on both success and failure paths of the worker.
        sdk.releaseObu(result.getCode() == ResultCode.SUCCESS.getCode(), (byte) 0, true);
        sdk.closeDsrc();
        return result;
    }


    /**
     * payMoney is compared with the card balance in the same units the card reports; needCheckMac
     * adds a remote verification of the card's MAC2 after the debit.
     */
    public Result<TransInfo> cloudCardConsume(int payMoney, String vehiclePlateNumber, boolean needCheckMac) {

        GvSdkResult sdkResult = sdk.openDsrc();
        if (sdkResult != GvSdkResult.SUCCESS) {
            errorMsg = sdkResult.getCode() + "-" + sdkResult.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
        }
        Result<TransInfo> result = doCloudCardConsume(payMoney, vehiclePlateNumber, needCheckMac);
        sdk.releaseObu(result.getCode() == ResultCode.SUCCESS.getCode(), (byte) 0, true);
        sdk.closeDsrc();
        return result;
    }


    /**
     * Finds the OBU and card, reads encrypted vehicle data with getSecure, has the remote service
     * decrypt it and fills obuVehInfo; it also records the PSAM slot and id from the response.
     */
    private Result<ObuVehInfo> doCloudDecodeVehInfo(int vehInfoLen, String random, boolean isCheckCard) {
        GvSdkResult sdkResult = sdk.findObu(obuSysInfo, cardInfo);
        if (sdkResult != GvSdkResult.SUCCESS) {
            errorMsg = sdkResult.getCode() + "-" + sdkResult.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
        }

        // cardInfo.getStatus() is filled by findObu above; when it is false the call reports
        // CARD_NO_FIND instead of the SDK result.
        if (isCheckCard && !cardInfo.getStatus()) {
            errorMsg = GvSdkResult.CARD_NO_FIND.getCode() + "-" + GvSdkResult.CARD_NO_FIND.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
        }

        // Built from the first eight characters of the OBU provider string taken twice, e.g.
        // provider "ABCDEFGH..." gives "ABCDEFGHABCDEFGH"; a provider shorter than eight
        // characters throws.
        String issue = obuSysInfo.getProvider().substring(0, 8) + obuSysInfo.getProvider().substring(0, 8);
        List<Byte> rspData = new ArrayList<>();
        // random is converted from hex to bytes, so a 16-character hex string becomes eight bytes
        // for getSecure.
        List<Byte> rndForMac = GvConvertUtils.convertByteArray(GvConvertUtils.hexStringToBytes(random));
        List<Byte> offset = Arrays.asList(new Byte[]{0x00, 0x00});
        // Reads from offset 0x0000 for vehInfoLen bytes; rspData is filled in place by the SDK.
        sdkResult = sdk.getSecure(offset, (byte) vehInfoLen, rndForMac, (byte) 0x00, (byte) 0x00, rspData);
        if (sdkResult != GvSdkResult.SUCCESS) {
            errorMsg = sdkResult.getCode() + "-" + sdkResult.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
        }

        byte[] vehEncodeBytes = GvConvertUtils.convertListByte(rspData);
        String vehEncode = GvConvertUtils.bytesToHexString(vehEncodeBytes, vehEncodeBytes.length);
        // Shifting the hex length right by one gives bytes, e.g. 158 hex characters log as 79
        // bytes.
        LoggerHelper.i("vehEncode length: " + (vehEncode.length() >> 1) + "bytes, data: " + vehEncode);
        // The keep-alive is stopped right after the remote call returns, before its result is
        // checked, so no return path leaves it running.
        sdk.startKeepObuAlive(obuKeepAlive, GvDevOptConstant.OBU_CHANNEL_ICC);
        XLApiResult<ObuVehDecryptRsp> xlApiResult = this.xlBizApi.obuVehDecrypt(obuSysInfo.getSerialNumber(), issue, cardInfo.getCardId(), vehEncode);
        sdk.stopKeepObuAlive(obuKeepAlive);
        // Success is decided by equals on the remote result code, so a null code throws here.
        if (!xlApiResult.getCode().equals(XLApiResultCode.SUCCESS)) {
            errorMsg = xlApiResult.getCode() + "-" + xlApiResult.getMsg();
            return new Result<>(ResultCode.THIRD_PARTY_SERVICE_RSP_ERROR.getCode(), errorMsg, null);
        }

        ObuVehDecryptRsp obuVehDecryptRsp = xlApiResult.getData();
        obuVehInfo.setLicencePlateNum(obuVehDecryptRsp.getPlate_no());
        obuVehInfo.setLicencePlateNumAsHex(GvConvertUtils.string2HexString(obuVehDecryptRsp.getPlate_no()));
        obuVehInfo.setLicencePlateColor(obuVehDecryptRsp.getPlate_color());
        // The numeric fields go through Integer.parseInt, which throws NumberFormatException on
        // empty or non-numeric response values; that exception is not caught in this class.
        obuVehInfo.setLicencePlateColorAsInt(Integer.parseInt(obuVehDecryptRsp.getPlate_color()));
        obuVehInfo.setVehicleType(obuVehDecryptRsp.getCar_type());
        obuVehInfo.setVehicleTypeAsInt(Integer.parseInt(obuVehDecryptRsp.getCar_type()));
        obuVehInfo.setVehicleUserType(obuVehDecryptRsp.getOwner_type());
        obuVehInfo.setVehicleUserTypeAsInt(Integer.parseInt(obuVehDecryptRsp.getOwner_type()));
        obuVehInfo.setVehicleLength(Integer.parseInt(obuVehDecryptRsp.getLength()));
        obuVehInfo.setVehicleWidth(Integer.parseInt(obuVehDecryptRsp.getWidth()));
        obuVehInfo.setVehicleHeight(Integer.parseInt(obuVehDecryptRsp.getHeight()));
        obuVehInfo.setVehicleWheels(Integer.parseInt(obuVehDecryptRsp.getWheel_count()));
        obuVehInfo.setVehicleAxles(Integer.parseInt(obuVehDecryptRsp.getAxle_count()));
        obuVehInfo.setVehicleWheelBase(Integer.parseInt(obuVehDecryptRsp.getAxle_length()));
        obuVehInfo.setWeitghtOrSeatLimits(Integer.parseInt(obuVehDecryptRsp.getWeight()));
        obuVehInfo.setVehicleDescription(obuVehDecryptRsp.getDesc());
        obuVehInfo.setVehicleEngineNumber(obuVehDecryptRsp.getEngine());
        obuVehInfo.setIsBlack(Integer.parseInt(obuVehDecryptRsp.getIs_black()));

        // These values are overwritten by getTerminalInfo when called from doCloudCardConsume.
        this.cloudPsamSlot = obuVehDecryptRsp.getPhy_id();
        this.cloudPsamId = obuVehDecryptRsp.getPsam_id();
        return new Result<>(ResultCode.SUCCESS.getCode(), "云解密车辆信息成功", obuVehInfo);
    }

    /**
     * Order matters: vehicle decrypt, optional OBU checks, enter directory "1001", balance read,
     * file 0019 read, terminal info, purchase init on the card, remote MAC1, debit, optional MAC2
     * check, balance re-read.
     */
    private Result<TransInfo> doCloudCardConsume(int payMoney, String vehiclePlateNumber, boolean needCheckMac) {
        // Uses the maximum length 79 accepted by cloudReadObuVehInfo and a fixed random string,
        // and requires a card; any failure code and message are passed through unchanged.
        Result<ObuVehInfo> decodeVehInfoResult = doCloudDecodeVehInfo(79, "0000000000000000", true);
        if (decodeVehInfoResult.getCode() != ResultCode.SUCCESS.getCode()) {
            return new Result<>(decodeVehInfoResult.getCode(), decodeVehInfoResult.getMsg(), null);
        }

        // With isVerifyObu set, the OBU tear flag must be non-zero and the decrypted plate must
        // match both the card's plate and the caller's plate, compared exactly with equals.
        if (this.isVerifyObu) {
            if (obuSysInfo.getTearFlag() == 0x00) {
                errorMsg = GvSdkResult.THE_OBU_HAS_BEEN_REMOVED.getCode() + "-" + GvSdkResult.THE_OBU_HAS_BEEN_REMOVED.getMsg();
                return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
            }

            // A null decrypted plate would throw here, and a null vehiclePlateNumber simply fails
            // the second comparison.
            if (!obuVehInfo.getLicencePlateNum().equals(cardInfo.getLicencePlateNum())) {
                errorMsg = GvSdkResult.OBU_CARD_LICENSE_PLATE_NUMBER_INCONFORMITY.getCode() + "-" + GvSdkResult.OBU_CARD_LICENSE_PLATE_NUMBER_INCONFORMITY.getMsg();
                return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
            }
            if (!obuVehInfo.getLicencePlateNum().equals(vehiclePlateNumber)) {
                errorMsg = GvSdkResult.CONSUME_LICENSE_PLATE_NUMBER_INCONFORMITY.getCode() + "-" + GvSdkResult.CONSUME_LICENSE_PLATE_NUMBER_INCONFORMITY.getMsg();
                return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
            }
        }

        GvSdkResult sdkResult = sdk.enterDir(GvDevOptConstant.CHANNEL_TYPE_OBU, GvDevOptConstant.OBU_CHANNEL_ICC, "1001");
        if (sdkResult != GvSdkResult.SUCCESS) {
            errorMsg = sdkResult.getCode() + "-" + sdkResult.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
        }

        // One-element array used as an out parameter filled by readCard0002.
        int[] balance = new int[1];
        sdkResult = sdk.readCard0002(GvDevOptConstant.CHANNEL_TYPE_OBU, GvDevOptConstant.OBU_CHANNEL_ICC, balance);
        if (sdkResult != GvSdkResult.SUCCESS) {
            errorMsg = sdkResult.getCode() + "-" + sdkResult.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
        }

        cardInfo.setCardBalance(balance[0]);
        // A balance equal to payMoney passes; only a strictly smaller balance is rejected with
        // CARD_INSUFFICIENT_BALANCE.
        if (GvConvertUtils.getUnsignedInt(cardInfo.getCardBalance()) < payMoney) {
            errorMsg = GvSdkResult.CARD_INSUFFICIENT_BALANCE.getCode() + "-" + GvSdkResult.CARD_INSUFFICIENT_BALANCE.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
        }

        // File 0019 is read before the purchase so its hex content can be passed to
        // debitForPurchase later.
        CardFile0019 file0019 = new CardFile0019();
        sdkResult = sdk.readCard0019(GvDevOptConstant.CHANNEL_TYPE_OBU, GvDevOptConstant.OBU_CHANNEL_ICC, file0019);
        if (sdkResult != GvSdkResult.SUCCESS) {
            errorMsg = sdkResult.getCode() + "-" + sdkResult.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
        }

        // String concatenation of OBU serial number and current Unix timestamp, e.g. "S1" + 100
        // gives "S1100"; the same id is used for terminal info, MAC request and MAC2 verify.
        tradeId = obuSysInfo.getSerialNumber() + GvTimeUtils.getUnixTimestamp();
        sdk.startKeepObuAlive(obuKeepAlive, GvDevOptConstant.OBU_CHANNEL_ICC);
        XLApiResult<GetTerminalInfoRsp> getTerminalInfoRspXLApiResult = this.xlBizApi.getTerminalInfo(this.tradeId);
        sdk.stopKeepObuAlive(obuKeepAlive);
        if (!getTerminalInfoRspXLApiResult.getCode().equals(XLApiResultCode.SUCCESS)) {
            errorMsg = getTerminalInfoRspXLApiResult.getCode() + "-" + getTerminalInfoRspXLApiResult.getMsg();
            return new Result<>(ResultCode.THIRD_PARTY_SERVICE_RSP_ERROR.getCode(), errorMsg, null);
        }

        this.cloudPsamSlot = getTerminalInfoRspXLApiResult.getData().getPhy_id();
        this.cloudPsamId = getTerminalInfoRspXLApiResult.getData().getPsam_id();
        // The terminal number given to purchase init and stored in transInfo is the remote PSAM
        // id.
        transInfo.setTerminalNo(cloudPsamId);
        transInfo.setObuId(obuSysInfo.getObuId());

        String appType = "02";
        String keyIndex = "01";
        DebitForPurchaseInitParams debitForPurchaseInitParams = new DebitForPurchaseInitParams();
        debitForPurchaseInitParams.setConsumeMethod(GvDevOptConstant.CONSUME_METHOD_COMPLEX);
        debitForPurchaseInitParams.setChannelType(GvDevOptConstant.CHANNEL_TYPE_OBU);
        debitForPurchaseInitParams.setChannelID(GvDevOptConstant.OBU_CHANNEL_ICC);
        debitForPurchaseInitParams.setCardBalance(cardInfo.getCardBalance());
        debitForPurchaseInitParams.setMoney(payMoney);
        debitForPurchaseInitParams.setTerminalNo(cloudPsamId);
        debitForPurchaseInitParams.setAppType(appType);
        debitForPurchaseInitParams.setKeyIndex(keyIndex);
        // debitForPurchaseInit comes from TradeBase and fills outData in the params object, which
        // is parsed by fixed offsets below.
        sdkResult = debitForPurchaseInit(debitForPurchaseInitParams);
        if (sdkResult != GvSdkResult.SUCCESS) {
            LoggerHelper.e("消费初始化失败, error code: " + sdkResult.getCode() + ", msg: " + sdkResult.getMsg());
            errorMsg = sdkResult.getCode() + "-" + sdkResult.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
        }

        // outData is a hex string: characters 8-11 give the two-byte card payment serial and
        // characters 22-29 the four-byte card random, so it must be at least 30 characters long.
        String iccPaySerial = debitForPurchaseInitParams.getOutData().substring(8, 12);
        transInfo.setIccPaySerial(iccPaySerial);
        String iccRand = debitForPurchaseInitParams.getOutData().substring(22, 30);
        LoggerHelper.i("iccPaySerial : " + iccPaySerial + "\niccRand : " + iccRand);

        // Formatted as yyyyMMddHHmmss (14 characters); the same string goes to the remote MAC
        // request and as the prefix of DateMac1, so both sides use one timestamp.
        String tradeTime = GvTimeUtils.timeStampToDateString(GvTimeUtils.getUnixTimestamp(), "yyyyMMddHHmmss");
        transInfo.setTransTime(tradeTime);

        // The keep-alive here runs on the ESAM channel, unlike the ICC channel used for the
        // earlier remote calls.
        sdk.startKeepObuAlive(obuKeepAlive, GvDevOptConstant.OBU_CHANNEL_ESAM);
        ConsumeParams consumeParams = new ConsumeParams();
        consumeParams.setSerialNumber(tradeId);
        consumeParams.setRandom(iccRand);
        consumeParams.setTradeSerial(iccPaySerial);
        consumeParams.setMoney(payMoney + "");
        consumeParams.setTradeTime(tradeTime);
        // The card id loses its first four characters and the issuer takes the first eight of the
        // card provider; shorter strings throw StringIndexOutOfBoundsException.
        consumeParams.setTradeCard(cardInfo.getCardId().substring(4));
        consumeParams.setIssueId(cardInfo.getProvider().substring(0, 8));
        consumeParams.setPhyId(cloudPsamSlot);
        consumeParams.setPsamId(cloudPsamId);
        consumeParams.setCheckMac2(needCheckMac ? "1" : "0");
        XLApiResult<GetConsumeMacRsp> getConsumeMacRspXLApiResult = this.xlBizApi.getConsumeMac(consumeParams);
        sdk.stopKeepObuAlive(obuKeepAlive);
        if (!getConsumeMacRspXLApiResult.getCode().equals(XLApiResultCode.SUCCESS)) {
            errorMsg = getConsumeMacRspXLApiResult.getCode() + "-" + getConsumeMacRspXLApiResult.getMsg();
            return new Result<>(ResultCode.THIRD_PARTY_SERVICE_RSP_ERROR.getCode(), errorMsg, null);
        }
        // The remote consume serial is both stored as the PSAM serial and used as the terminal pay
        // serial for the debit.
        transInfo.setPsamTransSerial(getConsumeMacRspXLApiResult.getData().getConsume_serial());

        DebitForPurchaseParams debitForPurchaseParams = new DebitForPurchaseParams();
        debitForPurchaseParams.setConsumeMethod(GvDevOptConstant.CONSUME_METHOD_COMPLEX);
        debitForPurchaseParams.setChannelType(GvDevOptConstant.CHANNEL_TYPE_OBU);
        debitForPurchaseParams.setChannelID(GvDevOptConstant.OBU_CHANNEL_ICC);
        debitForPurchaseParams.setTerminalPaySerial(getConsumeMacRspXLApiResult.getData().getConsume_serial());
        // DateMac1 is the 14-character trade time followed by the MAC1 from the service, e.g. time
        // + "11223344".
        debitForPurchaseParams.setDateMac1(tradeTime + getConsumeMacRspXLApiResult.getData().getConsume_mac());
        debitForPurchaseParams.setFile0019(file0019.getCardFile0019HexStr());
        sdkResult = debitForPurchase(debitForPurchaseParams);
        if (sdkResult != GvSdkResult.SUCCESS) {
            LoggerHelper.e("debitForPurchase failed, return code: " + sdkResult.getCode());
            errorMsg = sdkResult.getCode() + "-" + sdkResult.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
        }

        // The debit's outData starts with the 8-hex-character TAC followed by the 8-hex-character
        // MAC2.
        String tac = debitForPurchaseParams.getOutData().substring(0, 8);
        String mac2 = debitForPurchaseParams.getOutData().substring(8, 16);
        LoggerHelper.i("tac : " + tac + ", mac2 : " + mac2);
        transInfo.setTac(tac);

        // Only when needCheckMac is true is MAC2 sent to the service with the same tradeId, slot
        // and PSAM id used to obtain MAC1.
        if (needCheckMac) {
            sdk.startKeepObuAlive(obuKeepAlive, GvDevOptConstant.OBU_CHANNEL_ESAM);
            XLApiResult<VerifyConsumeMacRsp> verifyConsumeMacRspXLApiResult = this.xlBizApi.verifyConsumeMac(tradeId, mac2, cloudPsamSlot, cloudPsamId);
            sdk.stopKeepObuAlive(obuKeepAlive);
            if (!verifyConsumeMacRspXLApiResult.getCode().equals(XLApiResultCode.SUCCESS)) {
                errorMsg = verifyConsumeMacRspXLApiResult.getCode() + "-" + verifyConsumeMacRspXLApiResult.getMsg();
                return new Result<>(ResultCode.THIRD_PARTY_SERVICE_RSP_ERROR.getCode(), errorMsg, null);
            }
        }

        // A failed re-read is only logged; newBalance then keeps its initial 0, which is stored as
        // the card and transaction balance while the result still reports success.
        int[] newBalance = new int[1];
        sdkResult = sdk.readCard0002(GvDevOptConstant.CHANNEL_TYPE_OBU, GvDevOptConstant.OBU_CHANNEL_ICC, newBalance);
        if (sdkResult != GvSdkResult.SUCCESS) {
            LoggerHelper.e("Read icc balance failed, error code: " + sdkResult.getCode());
        }
        cardInfo.setCardBalance(newBalance[0]);

        transInfo.setPayMoney(payMoney);
        transInfo.setCardBalance(newBalance[0]);
        // Transaction type is set to the fixed code 0x09 for every successful consume.
        transInfo.setTransType((byte) 0x09);
        return new Result<>(ResultCode.SUCCESS.getCode(), "ETC消费成功", transInfo);
    }
}
