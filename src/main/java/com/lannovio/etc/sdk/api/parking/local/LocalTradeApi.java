/*
 * Runs local ETC operations on a handset: decoding OBU vehicle data through a PSAM, and debiting a
 * card either through the OBU (CHANNEL_TYPE_OBU) or over the CHANNEL_TYPE_DSRC card channel. The
 * two public methods open the DSRC link, delegate, release the OBU where one was used, and close
 * the link. The private methods chain SDK calls and return the first SDK result that is not
 * SUCCESS unchanged, besides their own parameter and check errors. A consume reaches the card,
 * checks plates, reads the balance, then runs purchase init, MAC1, debit, MAC2 verification and a
 * balance re-read in that order, filling rspTransInfo as it goes.
 */
package com.lannovio.etc.sdk.api.parking.local;

import android.text.TextUtils;

import com.lannovio.etc.sdk.api.parking.base.TradeBase;
import com.lannovio.etc.sdk.core.GvDevOptConstant;
import com.lannovio.etc.sdk.core.GvHandsetSDK;
import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;
import com.lannovio.etc.sdk.core.entity.ObuVehInfo;
import com.lannovio.etc.sdk.core.entity.TransInfo;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;
import com.lannovio.etc.sdk.core.utils.GvTimeUtils;

/**
 * Uses the sdk and isVerifyObu fields it inherits; isVerifyObu turns the OBU tear check and every
 * licence plate comparison on or off.
 */
public class LocalTradeApi extends TradeBase {

    /**
     * volatile so that the double-checked lazy creation in getInstance publishes a fully built
     * object to other threads.
     */
    private static volatile LocalTradeApi instance;

    /**
     * @param sdk GvHandsetSDK
     */
    private LocalTradeApi(GvHandsetSDK sdk) {
        this.sdk = sdk;
    }

    /**
     *  get instance
     * @return LocalTradeApi
     */
    public static LocalTradeApi getInstance(GvHandsetSDK sdk) {
        if (instance == null) {
            synchronized (LocalTradeApi.class) {
                if (instance == null) {
                    instance = new LocalTradeApi(sdk);
                }
            }
        }
        // Runs on every call, so the single instance always uses the sdk from the latest
        // getInstance call, also for callers that got the instance earlier.
        instance.sdk = sdk;
        return instance;
    }

    /**
     * 读取车辆信息
     */
    public GvSdkResult localReadObuVehInfo(int psamSlot, String psamDecodeVehDir, String psamDecodeVehKeyId,
                                           int vehInfoLen, String random, ObuVehInfo rspObuVehInfo) {

        // vehInfoLen must be 1 to 79; 79 is also the fixed length the consume path requests. Empty
        // strings or a null output object stop the call before the DSRC link is opened.
        if (TextUtils.isEmpty(psamDecodeVehDir) || TextUtils.isEmpty(psamDecodeVehKeyId)
                || TextUtils.isEmpty(random) || vehInfoLen <= 0 || vehInfoLen > 79 || rspObuVehInfo == null) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        GvSdkResult gvSdkResult = sdk.openDsrc();
        if (gvSdkResult != GvSdkResult.SUCCESS) {
            return gvSdkResult;
        }

        gvSdkResult = doLocalDecodeVehInfo(psamSlot, psamDecodeVehDir, psamDecodeVehKeyId, vehInfoLen, random, rspObuVehInfo);

        // The OBU is released, with the decode's success as the flag, before DSRC is closed; both
        // run whatever the decode returned, once openDsrc has succeeded.
        sdk.releaseObu(gvSdkResult == GvSdkResult.SUCCESS, (byte)0x00, true);

        sdk.closeDsrc();

        return gvSdkResult;
    }

    /**
     * 消费
     * @param consumeMethod 消费方式
     * @param consumeChannel 0 表示使用接触式通道进行消费，1 表示使用非接触通道进行消费
     * @param psamConfig
     * @param payMoney 消费金额
     * @param file0019 0019记录内容
     * @param vehiclePlateNumber 车牌号
     * @param rspTransInfo 返回的消费信息
     * @return 返回 SUCCESS 为成功，返回其他值为失败。
     */
    public GvSdkResult localCardConsume(int consumeMethod, int consumeChannel, PsamConfig psamConfig, int payMoney,
                                      String file0019, String vehiclePlateNumber, TransInfo rspTransInfo) {

        // Parameters are checked inside cardConsumeStrategy, after the link is open, so the
        // closeDsrc below still runs on API_PARAMS_ERROR.
        GvSdkResult gvSdkResult = sdk.openDsrc();
        if (gvSdkResult != GvSdkResult.SUCCESS) {
            return gvSdkResult;
        }

        gvSdkResult = cardConsumeStrategy(consumeMethod, consumeChannel, psamConfig, payMoney, file0019, vehiclePlateNumber, rspTransInfo);

        // Only the OBU path talks to an OBU, so only it gets released; the flag passed is whether
        // the whole consume returned SUCCESS.
        if (consumeChannel == GvDevOptConstant.CHANNEL_TYPE_OBU) {
            sdk.releaseObu(gvSdkResult == GvSdkResult.SUCCESS, (byte)0x00, true);
        }
        sdk.closeDsrc();

        return gvSdkResult;
    }

    /**
     * Finds the OBU, builds divData from its system info and asks the PSAM to decode the vehicle
     * record into rspObuVehInfo; the CardInfo filled by findObu is not read here.
     */
    private GvSdkResult doLocalDecodeVehInfo(int psamSlot, String psamDecodeVehDir, String psamDecodeVehKeyId,
                                           int vehInfoLen, String random, ObuVehInfo rspObuVehInfo) {

        LoggerHelper.i("Start read vehicle information.");

        ObuSysInfo obuSysInfo = new ObuSysInfo();
        CardInfo cardInfo = new CardInfo();

        GvSdkResult gvSdkResult = sdk.findObu(obuSysInfo, cardInfo);
        if (gvSdkResult != GvSdkResult.SUCCESS) {
            return gvSdkResult;
        }

        // divData is the serial number followed by the first 8 characters of the provider twice;
        // with provider "ABCDEFGH99" that is serial + "ABCDEFGHABCDEFGH". A provider shorter than
        // 8 characters makes substring throw.
        String divData = obuSysInfo.getSerialNumber() +
                obuSysInfo.getProvider().substring(0, 8) +
                obuSysInfo.getProvider().substring(0, 8);

        return sdk.decodeObuVehInfo(psamSlot, psamDecodeVehDir, psamDecodeVehKeyId, vehInfoLen, divData, random, rspObuVehInfo);
    }

    /**
     * 消费与读卡器连接可能有两种方式。一种是使用接触式方式连接，一种是使用非接触方式连接
     * @param consumeMethod 消费方式
     * @param consumeChannel 0,表示使用接触式通道  1,表示使用非接触式通道,通过OBU里的车牌号校验
     * @param psamConfig Psam参数
     * @param payMoney
     * @param file0019 交易数据
     * @param vehiclePlateNumber
     * @param rspTransInfo 交易流水信息
     * @return
     */
    private GvSdkResult cardConsumeStrategy(int consumeMethod, int consumeChannel, PsamConfig psamConfig, int payMoney,
                                            String file0019, String vehiclePlateNumber, TransInfo rspTransInfo) {

        // A complex consume needs the 0019 record; other methods may pass a null or empty
        // file0019.
        if (consumeMethod == GvDevOptConstant.CONSUME_METHOD_COMPLEX && TextUtils.isEmpty(file0019)) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // Only the DSRC branch uses this, to enter a directory on the card; the PSAM directory
        // comes from psamConfig instead.
        String psamConsumeDir = "1001";

        /* get icc info */
        if (consumeChannel == GvDevOptConstant.CHANNEL_TYPE_OBU) {
            ObuSysInfo obuSysInfo = new ObuSysInfo();
            CardInfo cardInfo = new CardInfo();

            GvSdkResult gvSdkResult = sdk.findObu(obuSysInfo, cardInfo);
            if (gvSdkResult != GvSdkResult.SUCCESS) {
                return gvSdkResult;
            }

            // With verification on, a tear flag of 0x00 fails the consume as a removed OBU.
            if (isVerifyObu && obuSysInfo.getTearFlag() == 0x00) {
                return GvSdkResult.THE_OBU_HAS_BEEN_REMOVED;
            }

            // Set before the card status check, so rspTransInfo carries the OBU id even when
            // CARD_NO_FIND is returned.
            rspTransInfo.setObuId(obuSysInfo.getObuId());

            if (!cardInfo.getStatus()) {
                return GvSdkResult.CARD_NO_FIND;
            }

            String divData = obuSysInfo.getSerialNumber() +
                    obuSysInfo.getProvider().substring(0, 8) +
                    obuSysInfo.getProvider().substring(0, 8);

            ObuVehInfo obuVehInfo = new ObuVehInfo();
            // Same divData as doLocalDecodeVehInfo, but with a fixed length of 79 and a random of
            // sixteen '0' characters.
            gvSdkResult = sdk.decodeObuVehInfo(psamConfig.getPsamSlot(), psamConfig.getPsamDecodeVehDir(), psamConfig.getPsamDecodeVehKeyId(),
                    79, divData, "0000000000000000", obuVehInfo);

            if (gvSdkResult != GvSdkResult.SUCCESS) {
                return gvSdkResult;
            }

            // Two plate checks in order: the OBU's plate must match the card's plate, then the
            // plate the caller passed.
            if (isVerifyObu) {
                if (!obuVehInfo.getLicencePlateNum().equals(cardInfo.getLicencePlateNum())) {
                    return GvSdkResult.OBU_CARD_LICENSE_PLATE_NUMBER_INCONFORMITY;
                }

                if (!obuVehInfo.getLicencePlateNum().equals(vehiclePlateNumber)) {
                    return GvSdkResult.CONSUME_LICENSE_PLATE_NUMBER_INCONFORMITY;
                }
            }

            int[] cardConsumeBalance = new int[1];
            // The balance read here overwrites what findObu put in cardInfo, so doCardConsume
            // checks the freshly read value.
            gvSdkResult = sdk.readCard0002(consumeChannel, GvDevOptConstant.OBU_CHANNEL_ICC, cardConsumeBalance);
            if (gvSdkResult != GvSdkResult.SUCCESS) {
                return gvSdkResult;
            }

            cardInfo.setCardBalance(cardConsumeBalance[0]);

            return doCardConsume(consumeMethod, consumeChannel, GvDevOptConstant.OBU_CHANNEL_ICC,
                    psamConfig.getPsamSlot(), psamConfig.getPsamConsumeDir(), cardInfo, payMoney, file0019, rspTransInfo);
        }

        else if (consumeChannel == GvDevOptConstant.CHANNEL_TYPE_DSRC) {
            String[] resetRetData = new String[1];

            // The DSRC branch starts with a card reset, then fills cardInfo through readCard0015
            // and enters directory 1001 before reading the balance.
            GvSdkResult gvSdkResult = sdk.iccReset((byte)0x00, resetRetData);
            if (gvSdkResult != GvSdkResult.SUCCESS) {
                return gvSdkResult;
            }

            CardInfo cardInfo = new CardInfo();

            gvSdkResult = sdk.readCard0015(GvDevOptConstant.CHANNEL_TYPE_DSRC, GvDevOptConstant.DSRC_CHANNEL_ICC, cardInfo);
            if (gvSdkResult != GvSdkResult.SUCCESS) {
                return gvSdkResult;
            }

            gvSdkResult = sdk.enterDir(GvDevOptConstant.CHANNEL_TYPE_DSRC, GvDevOptConstant.DSRC_CHANNEL_ICC, psamConsumeDir);
            if (gvSdkResult != GvSdkResult.SUCCESS) {
                return gvSdkResult;
            }

            if (isVerifyObu) {
                // vehiclePlateNumber must be non-null when verification is on, since equals is
                // called on it; only the card's plate is compared here, as no OBU is read on this
                // path.
                if (!vehiclePlateNumber.equals(cardInfo.getLicencePlateNum())) {
                    return GvSdkResult.CONSUME_LICENSE_PLATE_NUMBER_INCONFORMITY;
                }
            }

            int[] cardConsumeBalance = new int[1];
            gvSdkResult = sdk.readCard0002(GvDevOptConstant.CHANNEL_TYPE_DSRC, GvDevOptConstant.DSRC_CHANNEL_ICC, cardConsumeBalance);
            if (gvSdkResult != GvSdkResult.SUCCESS) {
                return gvSdkResult;
            }

            cardInfo.setCardBalance(cardConsumeBalance[0]);

            return doCardConsume(consumeMethod, consumeChannel, GvDevOptConstant.DSRC_CHANNEL_ICC,
                    psamConfig.getPsamSlot(), psamConfig.getPsamConsumeDir(), cardInfo, payMoney, file0019, rspTransInfo);
        }

        // Any channel value other than the OBU and DSRC constants ends here without touching the
        // device.
        return GvSdkResult.UNDEFINED_ERROR;
    }

    /**
     * 消费的主流程
     * @param consumeMethod 消费方式
     * @param consumeChannel 消费通道类型 0，表示使用接触式方式连接  1,表示使用非接触式进行连接
     * @param channelID 通道号
     * @param psamSlot PSAM卡槽位
     * @param psamConsumeDir PSAM卡应用目录
     * @param cardInfo 卡片信息
     * @param money 需要支付的金额
     * @param file0019 消费记录
     * @param rspTransInfo 返回交易流水信息
     * @return
     */
    private GvSdkResult doCardConsume(int consumeMethod, int consumeChannel, int channelID, int psamSlot, String psamConsumeDir,
                                      CardInfo cardInfo, int money, String file0019, TransInfo rspTransInfo) {

        // The balance is compared in its getUnsignedInt form and the check is strict: with a
        // balance of 500, money 500 goes on and money 501 returns CARD_INSUFFICIENT_BALANCE.
        LoggerHelper.i("卡片余额：" + GvConvertUtils.getUnsignedInt(cardInfo.getCardBalance()) + "");

        // 判断卡余额是否足够支持扣款
        if (GvConvertUtils.getUnsignedInt(cardInfo.getCardBalance()) < money) {
            return GvSdkResult.CARD_INSUFFICIENT_BALANCE;
        }

        // 获取PSAM卡终端机编号
        String[] psamTerminateID = new String[1];

        // The PSAM terminal id is read before the consume directory is entered; both use psamSlot
        // as the channel, and enterDir takes CHANNEL_TYPE_DSRC as the type.
        GvSdkResult gvSdkResult = sdk.psamGetTerminateID(psamSlot, psamTerminateID);
        if (gvSdkResult != GvSdkResult.SUCCESS) {
            LoggerHelper.e("获取本地PSAM终端机编号失败，error code : " + gvSdkResult.getCode()
                    + ", msg: " + gvSdkResult.getMsg());
            return gvSdkResult;
        }

        gvSdkResult = sdk.enterDir(GvDevOptConstant.CHANNEL_TYPE_DSRC, psamSlot, psamConsumeDir);
        if (gvSdkResult != GvSdkResult.SUCCESS) {
            LoggerHelper.i("Enter psam dir " + psamConsumeDir + " return failed. error code : " + gvSdkResult.getCode());
            return gvSdkResult;
        }

        LoggerHelper.i("PSAM终端机编号: " + psamTerminateID[0]);
        // Set only after the PSAM directory is entered, so a failed enterDir leaves TerminalNo
        // unset.
        rspTransInfo.setTerminalNo(psamTerminateID[0]);

        // 消费类型
        String debitForPurchaseInitAppType = "02";

        // 密钥索引
        String debitForPurchaseInitKeyIndex = "01";

        /* debit for purchase init */
        DebitForPurchaseInitParams debitForPurchaseInitParams = new DebitForPurchaseInitParams();
        debitForPurchaseInitParams.setConsumeMethod(consumeMethod);
        debitForPurchaseInitParams.setChannelType(consumeChannel);
        debitForPurchaseInitParams.setChannelID(channelID);
        debitForPurchaseInitParams.setCardBalance(cardInfo.getCardBalance());
        debitForPurchaseInitParams.setMoney(money);
        debitForPurchaseInitParams.setTerminalNo(psamTerminateID[0]);
        debitForPurchaseInitParams.setAppType(debitForPurchaseInitAppType);
        debitForPurchaseInitParams.setKeyIndex(debitForPurchaseInitKeyIndex);

        // On SUCCESS, outData is cut into the 4-character ICC serial (characters 8 to 12) and the
        // 8-character card random (22 to 30), so it must hold at least 30 characters.
        gvSdkResult = debitForPurchaseInit(debitForPurchaseInitParams);
        if (gvSdkResult != GvSdkResult.SUCCESS) {
            LoggerHelper.e("消费初始化失败, error code: " + gvSdkResult.getCode() + ", msg: " + gvSdkResult.getMsg());
            return gvSdkResult;
        }

        // ICC的两字节交易序号
        String iccPaySerial = debitForPurchaseInitParams.getOutData().substring(8, 12);
        rspTransInfo.setIccPaySerial(iccPaySerial);

        // 卡片的随机数
        String iccRand = debitForPurchaseInitParams.getOutData().substring(22, 30);

        LoggerHelper.i("iccPaySerial : " + iccPaySerial + "\niccRand : " + iccRand);

        // 支付金额
        String payMoney = GvConvertUtils.bytesToHexString(GvConvertUtils.bigIntToBytes(money), 4);

        // 支付日期
        String timeStampNow = GvTimeUtils.timeStampToDateString(GvTimeUtils.getUnixTimestamp(), "yyyyMMddHHmmss");
        // timeStampNow is the current time as 14 yyyyMMddHHmmss characters; the same string goes
        // to MAC1, to the debit command and to TransTime, so all three match.
        rspTransInfo.setTransTime(timeStampNow);

        // payMoney is only used for MAC1; the debit step and rspTransInfo get the int money.
        LoggerHelper.i("payMoney: " +  payMoney);
        LoggerHelper.i("Calc mac1, timeStampNow : " + timeStampNow);

        /* calc mac1 */
        CardConsumeCalcMac1Params cardConsumeCalcMac1Params = new CardConsumeCalcMac1Params();
        cardConsumeCalcMac1Params.setConsumeMethod(consumeMethod);
        cardConsumeCalcMac1Params.setPsamSlotForPurchase(psamSlot);
        cardConsumeCalcMac1Params.setIccRand(iccRand);
        cardConsumeCalcMac1Params.setIccPaySerial(iccPaySerial);
        cardConsumeCalcMac1Params.setPayMoney(payMoney);
        cardConsumeCalcMac1Params.setTimeStampNow(timeStampNow);
        cardConsumeCalcMac1Params.setCardInfo(cardInfo);

        gvSdkResult = cardConsumeCalcMac1(cardConsumeCalcMac1Params);
        if (gvSdkResult != GvSdkResult.SUCCESS) {
            LoggerHelper.e("cardConsumeCalcMac1 failed, return code: " + gvSdkResult.getCode());
            return gvSdkResult;
        }

        //  TerminalPaySerial
        String psamPaySerial = cardConsumeCalcMac1Params.getOutData().substring(0, 8);
        // The MAC1 outData holds the PSAM transaction serial in its first 8 characters and the
        // MAC1 in the next 8; both feed the debit command below.
        String mac1 = cardConsumeCalcMac1Params.getOutData().substring(8, 16);

        LoggerHelper.i("Calc mac1, psamPaySerial : " + psamPaySerial + "\nmac1 ： " + mac1);
        rspTransInfo.setPsamTransSerial(psamPaySerial);

        /* debit for purchase */
        DebitForPurchaseParams debitForPurchaseParams = new DebitForPurchaseParams();
        debitForPurchaseParams.setConsumeMethod(consumeMethod);
        debitForPurchaseParams.setChannelType(consumeChannel);
        debitForPurchaseParams.setChannelID(channelID);
        debitForPurchaseParams.setTerminalPaySerial(psamPaySerial);
        debitForPurchaseParams.setDateMac1(timeStampNow + mac1);
        debitForPurchaseParams.setFile0019(file0019);

        gvSdkResult = debitForPurchase(debitForPurchaseParams);
        if (gvSdkResult != GvSdkResult.SUCCESS) {
            LoggerHelper.e("debitForPurchase failed, return code: " + gvSdkResult.getCode());
            return gvSdkResult;
        }

        // 从返回值里获取TAC和MAC2
        String tac = debitForPurchaseParams.getOutData().substring(0, 8);
        // The debit outData holds the TAC in characters 0 to 8 and the MAC2 in 8 to 16. The TAC is
        // stored before MAC2 verification, so rspTransInfo keeps it even if verification fails.
        String mac2 = debitForPurchaseParams.getOutData().substring(8, 16);

        LoggerHelper.i("tac : " + tac + "\nmac2 : " + mac2);
        rspTransInfo.setTac(tac);

        /* verify mac2 using psam */
        gvSdkResult = cardConsumeVerifyMac2(mac2, psamSlot);

        // A failed MAC2 check returns here after the debit command has already succeeded, so
        // rspTransInfo then has the TAC and serials, but PayMoney and the new balance are not set.
        if (gvSdkResult != GvSdkResult.SUCCESS) {
            LoggerHelper.e("cardConsumeVerifyMac2 failed, return code: " + gvSdkResult.getCode());
            return gvSdkResult;
        }

        LoggerHelper.i("cardConsumeVerifyMac2 success!");

        /* get icc info */
        int[] newBalance = new int[1];
        // The balance is read again on the same channel type and channel id used for the debit,
        // and written to both cardInfo and rspTransInfo.
        gvSdkResult = sdk.readCard0002(consumeChannel, channelID, newBalance);

        if (gvSdkResult != GvSdkResult.SUCCESS) {
            LoggerHelper.e("Read icc balance failed, error code: " + gvSdkResult.getCode());
            return gvSdkResult;
        }

        cardInfo.setCardBalance(newBalance[0]);

        // 流水信息
        rspTransInfo.setPayMoney(money);
        rspTransInfo.setCardBalance(newBalance[0]);
        // Transaction type is 0x09 for CONSUME_METHOD_COMPLEX and 0x00 for any other method.
        rspTransInfo.setTransType((byte)(consumeMethod == GvDevOptConstant.CONSUME_METHOD_COMPLEX ? 0x09 : 0x00));

        // gvSdkResult is SUCCESS here, since every failure returned earlier.
        return gvSdkResult;
    }
}
