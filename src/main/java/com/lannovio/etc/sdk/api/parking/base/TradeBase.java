/*
 * Shared card-purchase steps for local trades. Each one formats a single hex command, sends it
 * through sdk.cosChannel and returns the device code. Card-side steps use the channel type and ID
 * from their parameter object, while the MAC1 and MAC2 steps go to the PSAM slot over the DSRC
 * channel type. cosChannel writes the response back into the same String array, and that response
 * is where outData comes from. sdk is only declared here and must be assigned by a subclass before
 * any step runs. obuKeepAlive and isVerifyObu are not read in this class.
 */
package com.lannovio.etc.sdk.api.parking.base;

import com.lannovio.etc.sdk.api.parking.local.CardConsumeCalcMac1Params;
import com.lannovio.etc.sdk.api.parking.local.DebitForPurchaseInitParams;
import com.lannovio.etc.sdk.api.parking.local.DebitForPurchaseParams;
import com.lannovio.etc.sdk.core.GvDevOptConstant;
import com.lannovio.etc.sdk.core.GvHandsetSDK;
import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.ObuKeepAlive;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

public class TradeBase {
    protected GvHandsetSDK sdk;
    protected boolean isVerifyObu = true;
    protected ObuKeepAlive obuKeepAlive;

    public void isVerifyObu(boolean isVerifyObu) {
        this.isVerifyObu = isVerifyObu;
    }

    protected GvSdkResult debitForPurchaseInit(DebitForPurchaseInitParams params) {
        if (null == params) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // 消费金额转换为4字节十六进制字符串
        String transMoney = GvConvertUtils.bytesToHexString(GvConvertUtils.bigIntToBytes(params.getMoney()), 4);
        LoggerHelper.i("transMoney: " + transMoney);

        // 进目录1001
        GvSdkResult retCode;
        // The init command is sent only after directory 1001 has been entered on the same channel;
        // if that fails, no init command is sent.
        retCode = sdk.enterDir(params.getChannelType(), params.getChannelID(), "1001");
        if (retCode != GvSdkResult.SUCCESS) {
            LoggerHelper.e("Enter 1001 failed, return code: " + retCode.getCode());
            return retCode;
        }

        // 消费初始化，按消费方式选择指令
        int cosNums = 0;
        String[] cosCmds = new String[1];
        // Both branches build the same command except for one header byte, which is picked by the
        // consume method.
        if (params.getConsumeMethod() == GvDevOptConstant.CONSUME_METHOD_COMPLEX) {
            cosCmds[cosNums++] = String.format("805003%s0B%s%s%s",
                    params.getAppType(),
                    params.getKeyIndex(),
                    transMoney, // 金额
                    params.getTerminalNo()); // 终端机编号
        } else if (params.getConsumeMethod() == GvDevOptConstant.CONSUME_METHOD_SIMPLE) {
            cosCmds[cosNums++] = String.format("805001%s0B%s%s%s",
                    params.getAppType(),
                    params.getKeyIndex(),
                    transMoney, // 金额
                    params.getTerminalNo()); // 终端机编号
        }

        retCode = sdk.cosChannel(params.getChannelType(), params.getChannelID(),
                cosNums, cosCmds);
        // On success cosCmds[0] holds the card's reply rather than the command, and trimming its
        // last four hex characters leaves the reply data.
        if (retCode == GvSdkResult.SUCCESS) {
            params.setOutData(cosCmds[cosNums - 1]
                    .substring(0, cosCmds[cosNums - 1].length() - 4)); // 去掉SW1 SW2
        }

        return retCode;
    }

    protected GvSdkResult cardConsumeCalcMac1(CardConsumeCalcMac1Params params) {
        if (null == params || null == params.getCardInfo()) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // Mac1计算，在psam中进行
        String iccInternalId = params.getCardInfo().getCardId().substring(4); // 去掉前4位
        LoggerHelper.i("Calc mac1, iccardId : " + iccInternalId);
        // The first eight characters of the provider are doubled, giving a 16-character field at
        // the end of the command; provider must be at least eight characters long.
        String iccProvider = params.getCardInfo().getProvider().substring(0, 8); // 前8位
        iccProvider = iccProvider + iccProvider; // 重复拼接
        LoggerHelper.i("Calc mac1, iccProvider : " + iccProvider);
        // Fixed values, written by %02X as the two-character fields "01" and "00".
        byte keyVersion = 0x01, algorithmFlag = 0x00;

        // mac1计算
        GvSdkResult retCode;
        int cosNums = 0;
        String[] cosCmds = new String[1];
        // The two formats differ only in the one byte after the amount ("09" or "06"). The other
        // fields come preformatted as hex strings from params.
        if (params.getConsumeMethod() == GvDevOptConstant.CONSUME_METHOD_COMPLEX) {
            String cmd8070 = String.format("8070000024%s%s%s09%s%02X%02X%s%s",
                    params.getIccRand(), // 随机数
                    params.getIccPaySerial(), // 交易序号
                    params.getPayMoney(), // 交易金额
                    params.getTimeStampNow(), // 交易时间
                    keyVersion, algorithmFlag, // 密钥版本号和算法标识
                    iccInternalId,
                    iccProvider);
            cosCmds[cosNums++] = cmd8070;
        } else if (params.getConsumeMethod() == GvDevOptConstant.CONSUME_METHOD_SIMPLE) {
            String cmd8070 = String.format("8070000024%s%s%s06%s%02X%02X%s%s",
                    params.getIccRand(), // 随机数
                    params.getIccPaySerial(), // 交易序号
                    params.getPayMoney(), // 交易金额
                    params.getTimeStampNow(), // 交易时间
                    keyVersion, algorithmFlag, // 密钥版本号和算法标识
                    iccInternalId,
                    iccProvider);
            cosCmds[cosNums++] = cmd8070;
        }
        retCode = sdk.cosChannel(GvDevOptConstant.CHANNEL_TYPE_DSRC,
                params.getPsamSlotForPurchase(), // psam卡通道
                cosNums, cosCmds);
        if (retCode != GvSdkResult.SUCCESS) {
            LoggerHelper.e("cardConsumeCalcMac1 failed. error code : " + retCode.getCode());
            return retCode;
        }
        // Unlike the init and debit steps, the full PSAM reply is stored, status words included,
        // so callers must trim it themselves.
        params.setOutData(cosCmds[0]);
        return retCode;
    }

    protected GvSdkResult debitForPurchase(DebitForPurchaseParams params) {
        if (null == params) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // 写 0019，然后执行扣款
        GvSdkResult retCode;
        int cosNums = 0;
        String[] cosCmds = new String[1];

        if (params.getConsumeMethod() == GvDevOptConstant.CONSUME_METHOD_COMPLEX) {
            // Only the complex method writes file 0019, and it needs non-blank content. The first
            // six characters are dropped before the rest is appended to the write command.
            if (params.getFile0019() == null || "".equals(params.getFile0019().trim())) {
                return GvSdkResult.API_PARAMS_ERROR;
            }
            // 写0019文件
            cosCmds[cosNums++] = String.format("80DCAAC82BAA2900%s",
                    params.getFile0019().substring(6)); // 去掉前6位
            retCode = sdk.cosChannel(params.getChannelType(), params.getChannelID(),
                    cosNums, cosCmds);
            if (retCode != GvSdkResult.SUCCESS) {
                LoggerHelper.e("Write 0019 failed. error code : " + retCode.getCode());
                return retCode;
            }
        }

        // 扣款指令
        cosNums = 0;
        // The debit command takes the terminal serial plus the date and MAC1 string exactly as
        // given, with no length checks.
        cosCmds[cosNums++] = String.format("805401000F%s%s",
                params.getTerminalPaySerial(), // 终端交易序号
                params.getDateMac1()); // 时间 + Mac1
        retCode = sdk.cosChannel(params.getChannelType(), params.getChannelID(),
                cosNums, cosCmds);
        if (retCode != GvSdkResult.SUCCESS) {
            LoggerHelper.e("Consume failed. error code : " + retCode);
        } else {
            // 去掉SW1 SW2
            params.setOutData(cosCmds[cosNums - 1]
                    .substring(0, cosCmds[cosNums - 1].length() - 4));
        }

        return retCode;
    }

    /**
     * Sends MAC2 to the PSAM for checking; only the return code is kept, and the PSAM reply is not
     * read.
     */
    protected GvSdkResult cardConsumeVerifyMac2(String mac2, int psamSlotForPurchase) {
        String cmd8072;
        int cosNums = 0;
        String[] cosCmds = new String[1];

        GvSdkResult retCode;
        // 调用psam卡做mac2的校验
        cmd8072 = String.format("8072000004%s", mac2);
        cosCmds[cosNums++] = cmd8072;
        retCode = sdk.cosChannel(GvDevOptConstant.CHANNEL_TYPE_DSRC,
                psamSlotForPurchase, cosNums, cosCmds);
        if (retCode != GvSdkResult.SUCCESS) {
            LoggerHelper.e("cardConsumeVerifyMac2 failed. error code : " + retCode.getCode());
            return retCode;
        }
        LoggerHelper.i("cardConsumeVerifyMac2 success.");

        return retCode;
    }
}
