/*
 * Singleton entry point for ETC parking charges: it reads OBU and card data, reads vehicle info in
 * plain or encrypted form, and debits the card. Vehicle-info reads and consume calls are routed by
 * KeyChannel either to LocalTradeApi, which gets the PSAM settings held here, or to CloudTradeApi,
 * whose Result is passed through unchanged. Direct reads open DSRC, find the OBU and do their
 * work. Once the open has succeeded, they release the OBU and close DSRC whether or not the read
 * worked. Device failures are reported as DEVICE_SDK_RSP_ERROR with a "code-msg" message built
 * from the GvSdkResult.
 */
package com.lannovio.etc.sdk.api.parking;

import android.content.Context;

import com.lannovio.etc.sdk.api.parking.cloud.CloudTradeApi;
import com.lannovio.etc.sdk.api.parking.local.LocalTradeApi;
import com.lannovio.etc.sdk.api.parking.local.PsamConfig;
import com.lannovio.etc.sdk.core.GvDevOptConstant;
import com.lannovio.etc.sdk.core.GvHandsetSDK;
import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.EtcInfo;
import com.lannovio.etc.sdk.core.entity.KeyChannel;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;
import com.lannovio.etc.sdk.core.entity.ObuVehInfo;
import com.lannovio.etc.sdk.core.entity.TransInfo;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EtcParkingChargeAPI implements IEtcParkingChargeAPI {
    /**
     * Volatile so that, under the double-checked lock in getInstance, other threads never see a
     * partly constructed instance.
     */
    private static volatile EtcParkingChargeAPI instance;
    private GvHandsetSDK sdk;
    /**
     * Owned settings object that is never replaced; setPsamConfig copies values into it, and the
     * consume path hands this same object to LocalTradeApi.
     */
    private PsamConfig psamConfig;
    /**
     * Default is on; isVerifyObu pushes every change to both trade APIs so local and cloud trades
     * use the same setting.
     */
    private boolean isVerifyObu = true;

    LocalTradeApi localTradeApi;
    CloudTradeApi cloudTradeApi;

    private EtcParkingChargeAPI(Context context) {
        sdk = GvHandsetSDK.getInstance(context);
        psamConfig = new PsamConfig();

        // 默认参数
        psamConfig.setPsamSlot(0x02);
        psamConfig.setPsamDecodeVehKeyId("5903");
        psamConfig.setPsamDecodeVehDir("DF01");
        psamConfig.setPsamConsumeDir("DF01");

        // Both trade APIs are built on the same GvHandsetSDK, so all calls in this class drive one
        // device handle.
        localTradeApi = LocalTradeApi.getInstance(sdk);
        cloudTradeApi = CloudTradeApi.getInstance(sdk);
    }

    /**
     * The context is used only by the first successful call; later calls return the existing
     * instance and ignore their argument.
     */
    public static EtcParkingChargeAPI getInstance(Context context) {
        if (instance == null) {
            synchronized (EtcParkingChargeAPI.class) {
                if (instance == null) {
                    instance = new EtcParkingChargeAPI(context);
                }
            }
        }
        return instance;
    }

    /**
     * 是否开启日志打印
     *
     * @param enableLogger false: 关闭, true: 开启
     */
    @Override
    public void enableDebugLogger(boolean enableLogger) {
        // Guards the call even though the constructor always assigns sdk.
        if (sdk != null) {
            sdk.enableDebugLogger(enableLogger);
        }
    }

    /**
     * 设置参数
     *
     * @param config 本地PSAM参数设置
     */
    @Override
    public void setPsamConfig(PsamConfig config) {
        // A null config is ignored and the current values stay. Otherwise the values are copied
        // field by field, so the caller's object is not kept.
        if (config != null) {
            psamConfig.setPsamSlot(config.getPsamSlot());
            psamConfig.setPsamDecodeVehKeyId(config.getPsamDecodeVehKeyId());
            psamConfig.setPsamDecodeVehDir(config.getPsamDecodeVehDir());
            psamConfig.setPsamConsumeDir(config.getPsamConsumeDir());
        }
    }

    /**
     * 是否校验OBU，同步到本地及云端交易
     *
     * @param status 是否启用 (true : 启用  false : 不启用)
     */
    @Override
    public void isVerifyObu(boolean status) {
        // Stored here and forwarded to both channels so a later trade on either path follows the
        // same rule.
        isVerifyObu = status;
        localTradeApi.isVerifyObu(isVerifyObu);
        cloudTradeApi.isVerifyObu(isVerifyObu);
    }

    /**
     * 读取ETC OBU卡信息
     *
     * @return 如失败，返回相应错误码，如成功，返回EtcInfo对象
     */
    @Override
    public Result<EtcInfo> getEtcInfo() {
        // Empty holders filled in by getEtcInfoWrapper; they are wrapped into EtcInfo only when
        // the whole read returns SUCCESS.
        ObuSysInfo obuSysInfo = new ObuSysInfo();
        CardInfo cardInfo = new CardInfo();
        GvSdkResult sdkResult = getEtcInfoWrapper(obuSysInfo, cardInfo);
        if (sdkResult == GvSdkResult.SUCCESS) {
            return new Result<>(ResultCode.SUCCESS.getCode(), ResultCode.SUCCESS.getMsg(),
                    new EtcInfo(obuSysInfo, cardInfo));
        } else {
            // The device code and message are joined with a dash, e.g. a code of 5 with message
            // "timeout" gives "5-timeout".
            String errorMsg = sdkResult.getCode() + "-" + sdkResult.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg);
        }
    }

    /**
     * 读取ETC OBU卡车辆信息
     *
     * @param keyChannelEnum 密钥通道 (KeyChannel.CLOUD: 云端 ，KeyChannel.LOCAL: 本地)
     * @return 1、API参数错误
     * 2、对于本地密钥访问通道，执行失败时返回错误码及错误描述；
     * 3、对于云端密钥访问通道，返回云端交易结果；
     * 4、成功，返回ObuVehInfo对象
     */
    @Override
    public Result<ObuVehInfo> getObuVehInfo(KeyChannel keyChannelEnum) {
        Result<ObuVehInfo> result;

        // KeyChannel is switched as an enum, so a null channel throws NullPointerException here
        // instead of reaching the default branch.
        switch (keyChannelEnum) {
            case LOCAL: { // 本地
                GvSdkResult ret;
                ObuVehInfo obuVehInfo = new ObuVehInfo();

                try {
                    // A thrown exception is turned into CATCH_EXCEPTION, so this method returns a
                    // Result instead of propagating the failure.
                    ret = localTradeApi.localReadObuVehInfo(psamConfig.getPsamSlot(),
                            psamConfig.getPsamConsumeDir(), psamConfig.getPsamDecodeVehKeyId(),
                            79, "0000000000000000", obuVehInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = GvSdkResult.CATCH_EXCEPTION;
                }
                if (ret.getCode() == GvSdkResult.SUCCESS.getCode()) {
                    result = new Result<>(ResultCode.SUCCESS.getCode(), ResultCode.SUCCESS.getMsg(), obuVehInfo);
                } else {
                    String errorMsg = ret.getCode() + "-" + ret.getMsg();
                    // On failure the partly filled obuVehInfo is dropped and null is returned as
                    // data.
                    result = new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg, null);
                }

                break;
            }

            case CLOUD: { // 云端
                // The cloud Result is returned as is, including its own error codes; it is not
                // mapped to DEVICE_SDK_RSP_ERROR.
                result = cloudTradeApi.cloudReadObuVehInfo(79, "0000000000000000");
                break;
            }

            default: { // 参数错误
                result = new Result<>(ResultCode.API_PARAMS_ERROR.getCode(), ResultCode.API_PARAMS_ERROR.getMsg());
                break;
            }
        }

        return result;
    }

    /**
     * 读取ETC OBU车辆信息密文
     *
     * @return 如失败，返回相应错误码，如成功，返回车辆信息密文
     */
    @Override
    public Result<String> getObuVehCiphertext() {
        // One-slot array used as an out-parameter; readObuVehCiphertextWrapper fills slot 0 only
        // on success.
        String[] rspCiphertext = new String[1];

        // 79 is the largest length readObuVehCiphertextWrapper accepts; anything outside 1..79 is
        // rejected as API_PARAMS_ERROR.
        GvSdkResult sdkResult = readObuVehCiphertextWrapper(79, "0000000000000000", rspCiphertext);
        if (sdkResult == GvSdkResult.SUCCESS) {
            return new Result<>(ResultCode.SUCCESS.getCode(), ResultCode.SUCCESS.getMsg(), rspCiphertext[0]);
        } else {
            String errorMsg = sdkResult.getCode() + "-" + sdkResult.getMsg();
            return new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg);
        }
    }

    /**
     * ETC卡扣费
     *
     * @param keyChannelEnum     密钥通道 (KeyChannel.CLOUD: 云端 ，KeyChannel.LOCAL: 本地)
     * @param vehiclePlateNumber 车牌字符串
     * @param payMoney           应支付金额
     * @return 1、API参数错误
     * 2、对于本地密钥访问通道，执行失败时返回错误码及错误描述；
     * 3、对于云端密钥访问通道，返回云端交易结果；
     * 4、成功，返回TransInfo对象，具体交易信息；
     */
    @Override
    public Result<TransInfo> consume(KeyChannel keyChannelEnum, String vehiclePlateNumber, int payMoney) {
        Result<TransInfo> result;

        switch (keyChannelEnum) {
            case LOCAL: { // 本地
                GvSdkResult ret = null;
                TransInfo transInfo = new TransInfo();

                try {
                    // Local consume always uses the simple consume method over the OBU channel and
                    // passes the whole psamConfig object. Any exception becomes CATCH_EXCEPTION
                    // below.
                    ret = localTradeApi.localCardConsume(GvDevOptConstant.CONSUME_METHOD_SIMPLE, GvDevOptConstant.CHANNEL_TYPE_OBU,
                            psamConfig, payMoney, null,
                            vehiclePlateNumber, transInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = GvSdkResult.CATCH_EXCEPTION;
                }

                if (ret.getCode() == GvSdkResult.SUCCESS.getCode()) {
                    result = new Result<>(ResultCode.SUCCESS.getCode(), ResultCode.SUCCESS.getMsg(), transInfo);
                } else {
                    String errorMsg = ret.getCode() + "-" + ret.getMsg();
                    result = new Result<>(ResultCode.DEVICE_SDK_RSP_ERROR.getCode(), errorMsg);
                }

                break;
            }

            case CLOUD: { // 云端
                // The cloud path ignores psamConfig and returns the cloud service's Result
                // directly.
                result = cloudTradeApi.cloudCardConsume(payMoney, vehiclePlateNumber, false);
                break;
            }

            default: { // 参数错误
                result = new Result<>(GvSdkResult.API_PARAMS_ERROR.getCode(), GvSdkResult.API_PARAMS_ERROR.getMsg());
                break;
            }
        }

        return result;
    }

    /**
     * Null holders are rejected before DSRC is opened, so a parameter error never touches the
     * device.
     */
    private GvSdkResult getEtcInfoWrapper(ObuSysInfo obuSysInfo, CardInfo cardInfo) {
        if (obuSysInfo == null || cardInfo == null) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // If opening fails, the method returns at once and skips release and close, since nothing
        // was opened.
        GvSdkResult retCode = sdk.openDsrc();
        if (retCode != GvSdkResult.SUCCESS) {
            return retCode;
        }

        retCode = doFindObu(obuSysInfo, cardInfo);

        // The OBU is released before DSRC is closed. The first argument tells the SDK whether the
        // read succeeded.
        sdk.releaseObu(retCode == GvSdkResult.SUCCESS, (byte) 0, true);
        sdk.closeDsrc();

        return retCode;
    }

    private GvSdkResult doFindObu(ObuSysInfo rspObuSysInfo, CardInfo cardInfo) {
        GvSdkResult retCode;

        // 寻OBU卡，读取OBU基本信息
        retCode = sdk.findObu(rspObuSysInfo, cardInfo);
        if (retCode != GvSdkResult.SUCCESS) {
            return retCode;
        }

        // 卡状态为true时读取卡余额
        if (cardInfo.getStatus()) {
            int[] balance = new int[1];

            // Reads through the OBU's ICC channel; the balance comes back in slot 0 of the
            // one-element array.
            retCode = sdk.readCard0002(GvDevOptConstant.CHANNEL_TYPE_OBU, GvDevOptConstant.OBU_CHANNEL_ICC, balance);
            if (retCode != GvSdkResult.SUCCESS) {
                return retCode;
            }
            cardInfo.setCardBalance(balance[0]);
        }

        return retCode;
    }

    private GvSdkResult readObuVehCiphertextWrapper(int vehInfoLen, String random, String[] rspCiphertext) {
        // Validates the length range and the output array before any device access; the random hex
        // string is not checked here.
        if (vehInfoLen <= 0 || vehInfoLen > 79 || rspCiphertext == null) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        GvSdkResult retCode = sdk.openDsrc();
        if (retCode != GvSdkResult.SUCCESS) {
            return retCode;
        }

        retCode = doReadObuVehCiphertext(vehInfoLen, random, rspCiphertext);

        sdk.releaseObu(retCode == GvSdkResult.SUCCESS, (byte) 0, true);
        sdk.closeDsrc();

        return retCode;
    }

    private GvSdkResult doReadObuVehCiphertext(int vehInfoLen, String random, String[] rspCiphertext) {
        GvSdkResult retCode;

        // 寻OBU卡，读取密文车辆信息
        ObuSysInfo obuSysInfo = new ObuSysInfo();
        CardInfo cardInfo = new CardInfo();
        // The OBU and card data found here are thrown away; the find only has to succeed before
        // getSecure is called.
        retCode = sdk.findObu(obuSysInfo, cardInfo);
        if (retCode != GvSdkResult.SUCCESS) {
            return retCode;
        }
        List<Byte> rspData = new ArrayList<>();
        List<Byte> rndForMac = GvConvertUtils.convertByteArray(
                GvConvertUtils.hexStringToBytes(random));
        List<Byte> offset = Arrays.asList((byte) 0x00, (byte) 0x00);
        // vehInfoLen is cast to byte, which is lossless because the wrapper limits it to 1..79.
        // The two-byte offset is zero, so the read starts at the beginning.
        retCode = sdk.getSecure(offset, (byte)vehInfoLen, rndForMac, (byte)0, (byte) 0, rspData);
        if (retCode == GvSdkResult.SUCCESS) {
            byte[] vehEncodeBytes = GvConvertUtils.convertListByte(rspData);
            // The response bytes are hex-encoded in full. On failure slot 0 is left unset and the
            // wrapper's caller sees only the error code.
            rspCiphertext[0] = GvConvertUtils.bytesToHexString(vehEncodeBytes, vehEncodeBytes.length);
        }

        return retCode;
    }
}
