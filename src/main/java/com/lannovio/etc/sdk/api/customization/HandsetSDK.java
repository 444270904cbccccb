package com.lannovio.etc.sdk.api.customization;

import android.content.Context;

import com.lannovio.etc.sdk.BuildConfig;
import com.lannovio.etc.sdk.api.customization.entity.CardFile0016;
import com.lannovio.etc.sdk.core.GvDevTypeEnum;
import com.lannovio.etc.sdk.core.GvHandsetSDK;
import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.entity.CardFile0019;
import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;

import java.util.List;

/**
 * Forwards each call to the shared GvHandsetSDK and returns only the numeric code of its result.
 * Array and list parameters are out-parameters that the call fills.
 */
public class HandsetSDK {
    private boolean enableLogger = true;

    /**
     * The field is volatile so the double-checked creation in getInstance publishes a fully built
     * instance.
     */
    private static volatile HandsetSDK instance;
    /**
     * This is static and set by the constructor, so every instance uses what
     * GvHandsetSDK.getInstance returned for the first context.
     */
    private static GvHandsetSDK gvHandsetSDK;

    private HandsetSDK(Context context) {
        gvHandsetSDK = GvHandsetSDK.getInstance(context);
        // Logging starts enabled; enableDebugLogger can switch it off later.
        gvHandsetSDK.enableDebugLogger(enableLogger);
    }

    /**
     * Only the context of the first call is used. Later contexts are ignored.
     */
    public static HandsetSDK getInstance(Context context) {
        if (instance == null) {
            synchronized (HandsetSDK.class) {
                if (instance == null) {
                    instance = new HandsetSDK(context);
                }
            }
        }
        return instance;
    }

    /**
     * Switch sdk logger
     * @param enableLogger enable/disable logger
     */
    public void enableDebugLogger(boolean enableLogger) {
        gvHandsetSDK.enableDebugLogger(enableLogger);
    }

    /**
     * @return dsrc device type
     */
    public GvDevTypeEnum getDevType() {
        return gvHandsetSDK.getDevType();
    }

    /**
     * 打开dsrc设备
     * @return the success code of open device
     */
    public int openDsrc() {
        GvSdkResult result = gvHandsetSDK.openDsrc();
        return result.getCode();
    }

    /**
     * 休眠dsrc设备
     * @return the success code of sleep device
     */
    public int sleepDsrc() {
        // Sleep is carried out by closeDsrc.
        GvSdkResult result = gvHandsetSDK.closeDsrc();
        return result.getCode();
    }

    /**
     * 唤醒dsrc设备
     * @return the success code of wake device
     */
    public int wakeupDsrc() {
        // Wakeup makes the same call as openDsrc.
        GvSdkResult result = gvHandsetSDK.openDsrc();
        return result.getCode();
    }

    /**
     * @return sdk version
     */
    public String getSdkVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * 获取DSRC版本
     * @param version the dsrc version, must is size of 1, and exec result is in version[0]
     *                param cannot is null
     * @return the success code of exec
     * @throws Exception exec exception
     */
    public int getDrscVersion(String[] version) throws Exception {
        // Only null is rejected here. The one-element length the doc asks for is not checked.
        if (version == null) {
            throw new Exception("version param is null");
        }

        GvSdkResult result = gvHandsetSDK.getDsrcVersion(version);
        return result.getCode();
    }

    /**
     * 读取硬件SN
     * @param sn the dsrc hardware sn, must is size of 1, and exec result is in sn[0]
     *           param cannot is null
     * @return the success code of exec
     * @throws Exception exec exception
     */
    public int readDeviceSn(String[] sn) throws Exception {
        if (sn == null) {
            throw new Exception("sn param is null");
        }

        GvSdkResult result = gvHandsetSDK.readDeviceSn(sn);
        return result.getCode();
    }

    /**
     * 写硬件SN
     * @param sn the dsrc hardware sn, cannot be null or empty
     * @return the success code of exec
     * @throws Exception exec exception
     */
    public int writeDeviceSn(String sn) throws Exception {
        // An empty serial number is rejected the same way as null, with the same message.
        if (sn == null || sn.length() <= 0) {
            throw new Exception("sn param is null");
        }

        GvSdkResult result = gvHandsetSDK.writeDeviceSn(sn);
        return result.getCode();
    }

    /**
     * dsrc声测+寻卡
     * @param obuSysInfo return the obu system info if state 9000
     * @param cardInfo return the base card info if state 9000
     * @return the success code of exec
     * @throws Exception exec exception
     */
    public int findObu(ObuSysInfo obuSysInfo, CardInfo cardInfo) throws Exception {
        if (obuSysInfo == null) {
            throw new Exception("the params of ObuSysInfo is null");
        }
        if (cardInfo == null) {
            throw new Exception("the params of CardInfo is null");
        }

        GvSdkResult result = gvHandsetSDK.findObu(obuSysInfo, cardInfo);
        return result.getCode();
    }

    /**
     * 释放已放置的obu卡
     * @param setMMI 是否设置MMI按键
     * @param setMMIActionParam 用来设置MMI按键的行为
     * @param eventReport 是否开启事件上报
     * @return the success code of exec
     */
    public int releaseObu(boolean setMMI, byte setMMIActionParam, boolean eventReport) {
        GvSdkResult result = gvHandsetSDK.releaseObu(setMMI, setMMIActionParam, eventReport);
        return result.getCode();
    }

    /**
     * 升级dsrc
     * @param  filePath 升级文件路径
     * @return the success code of exec
     * @throws Exception exec exception
     */
    public int updateDsrc(String filePath) throws Exception {
        if (filePath == null || filePath.length() <= 0) {
            throw new Exception("filePath param is null");
        }

        GvSdkResult result = gvHandsetSDK.updateDsrc(filePath);
        return result.getCode();
    }

    /**
     * 卡复位
     * @param cardNo the type of card
     * @param rspInfo return the obu card reset status if state 9000,
     *                must ensure param is array, size of 1, and exec result is in rspInfo[0]
     * @return the success code of exec
     * @throws Exception exec exception
     */
    public int iccReset(byte cardNo, String[] rspInfo) throws Exception {
        if (rspInfo == null) {
            throw new Exception("rspInfo param is null");
        }

        GvSdkResult result = gvHandsetSDK.iccReset(cardNo, rspInfo);
        return result.getCode();
    }

    /**
     * 发送AB命令
     * @return the success code of exec
     */
    public int transChannel(List<Byte> reqData, List<Byte> rspData) {
        // The lists are passed through unchecked.
        GvSdkResult result = gvHandsetSDK.transChannel(reqData, rspData);
        return result.getCode();
    }

    /**
     * 发送AB命令
     * @return the success code of exec
     */
    public int obuCosCommand(byte channelID, List<List<Byte>> reqCosCmds, List<List<Byte>> rspCosResult) {
        GvSdkResult result = gvHandsetSDK.obuCosCommand(channelID, reqCosCmds, rspCosResult);
        return result.getCode();
    }

    public int dsrcCosCommand(boolean usePlainText,byte channelID, List<List<Byte>> reqCosCmds, List<List<Byte>> rspCosResult) {
        GvSdkResult result = gvHandsetSDK.dsrcCosCommand(usePlainText, channelID, reqCosCmds, rspCosResult);
        return result.getCode();
    }

    /**
     * 设置dsrc参数
     * @param channel must <= 1
     * @return the success code of exec
     * @throws Exception exec exception
     */
    public int setDsrcParams(byte power, byte channel) throws Exception {
        // Power must be positive (1..127 as a signed byte), and channel must be 0 or 1.
        if( power <= 0 || channel < 0 || channel > 1) {
            throw new Exception("power or channel param is error");
        }
        GvSdkResult result = gvHandsetSDK.setDsrcParams(power, channel);
        return result.getCode();
    }

    /**
     * 发送单条Cos指令
     * @param cosNum num of cos
     * @param cosCmds param cannot is null, return cos respond
     * @return the success code of exec
     * @throws Exception exec exception
     */
    public int cosChannel(int opType, int channelID, int cosNum, String[] cosCmds) throws Exception {
        // cosCmds must hold exactly cosNum commands. Per the doc, the same array receives the
        // responses.
        if (cosCmds == null || cosNum <= 0 || cosCmds.length != cosNum) {
            throw new Exception("cosNum or cosCmds param is error");
        }

        GvSdkResult result = gvHandsetSDK.cosChannel(opType, channelID, cosNum, cosCmds);
        return result.getCode();
    }

    /**
     * 读取dsrc 0015卡文件的数据
     * @param cardInfo return cardInfo if state 9000, param cannot is null
     * @return the success code of exec
     * @throws Exception exec exception
     */
    public int readCard0015(int opType, int channelID, CardInfo cardInfo) throws Exception {
        if (cardInfo == null) {
            throw new Exception("cardInfo param is null");
        }

        GvSdkResult result = gvHandsetSDK.readCard0015(opType, channelID, cardInfo);
        return result.getCode();
    }

    /**
     * 读取card 0002的余额
     * @param balance return cardBalance if state 9000, param cannot is null
     * @return the success code of exec
     * @throws Exception exec exception
     */
    public int readCard0002(int opType, int channelID, int[] balance) throws Exception {
        if (balance == null) {
            throw new Exception("balance param is null");
        }

        // The 0002 balance is read inside directory 1001. If entering the directory fails, that
        // code is returned and nothing is read.
        String targetDir = "1001";
        GvSdkResult result = gvHandsetSDK.enterDir(opType, channelID, targetDir);
        if (result != GvSdkResult.SUCCESS) {
            return result.getCode();
        }

        result = gvHandsetSDK.readCard0002(opType, channelID, balance);
        return result.getCode();
    }

    /**
     * 读取card 0016的卡信息
     * @param cardFile0016 return cardFile0016 if state 9000, param cannot is null
     * @return the success code of exec
     * @throws Exception exec exception
     */
    public int readCard0016(int opType, int channelID, CardFile0016 cardFile0016) throws Exception {
        if (cardFile0016 == null) {
            throw new Exception("card file 0016 param is null");
        }

        // File 0016 is read from directory 3F00, not 1001.
        String targetDir = "3F00";
        GvSdkResult result = gvHandsetSDK.enterDir(opType, channelID, targetDir);
        if (result != GvSdkResult.SUCCESS) {
            return result.getCode();
        }

        // number of bytes to read from card file 0016
        int readICC0016Length = 0x37;
        int cosNums = 0;
        String[] cosCmds = new String[1];
        // Builds "00B0960037", an ISO 7816 READ BINARY. P1 0x96 selects short file 0x16 at offset
        // 0, and the last byte is the length.
        cosCmds[cosNums++] = String.format("00B09600%02X", readICC0016Length);
        // On success, cosChannel replaces cosCmds[0] with the response hex.
        result = gvHandsetSDK.cosChannel(opType, channelID, cosNums, cosCmds);
        // The response is 110 data characters followed by a four-character status word, which is
        // cut off before the length check.
        if (result == GvSdkResult.SUCCESS) {
            // get the last data in array
            int rspCosIndex = cosNums - 1;
            // rsp data length X + 2 bytes
            String rsp0016 = cosCmds[rspCosIndex].substring(0, cosCmds[rspCosIndex].length() - 4);
            //如果响应长度不对则返回失败
            if (rsp0016.length() / 2 != readICC0016Length) {
                // On a length mismatch, cardFile0016 is left unchanged and this distinct code is
                // returned.
                return GvSdkResult.READ_CARD_INFO_RSP_LEN_ERROR.getCode();
            }
            cardFile0016.setCard0016(rsp0016);
        }
        // If the read fails, cardFile0016 is untouched and the cosChannel code is returned.
        return result.getCode();
    }

    /**
     * 读取card 0019的签发信息
     * @param file0019 return cardFile0019 if state 9000, param cannot is null
     * @return the success code of exec
     * @throws Exception exec exception
     */
    public int readCard0019(int opType, int channelID, CardFile0019 file0019) throws Exception {
        if (file0019 == null) {
            throw new Exception("file0019 param is null");
        }

        // File 0019 is read from directory 1001, like the balance file.
        String targetDir = "1001";
        GvSdkResult result = gvHandsetSDK.enterDir(opType, channelID, targetDir);
        if (result != GvSdkResult.SUCCESS) {
            return result.getCode();
        }

        result = gvHandsetSDK.readCard0019(opType, channelID, file0019);
        return result.getCode();
    }

    /**
     * 获取安全字段信息
     * @param offset 挑战因子
     * @param offsetLen 挑战因子的长度
     * @param rndForMac MAC计算因子
     * @param keyIDForAuthen 认证密钥ID
     * @param keyIDForEncypt 加密密钥ID
     * @param outData OBU的RND数据
     * @return the success code of exec
     */
    public int getSecure(List<Byte> offset,byte offsetLen, List<Byte> rndForMac,byte keyIDForAuthen,
                 byte keyIDForEncypt, List<Byte> outData) {
        GvSdkResult result = gvHandsetSDK.getSecure(offset, offsetLen, rndForMac, keyIDForAuthen, keyIDForEncypt, outData);
        return result.getCode();
    }

    /**
     * 进入目录（OBU通信）
     * @param targetDir 目标目录名
     * @return the success code of exec
     */
    public int enterDir(int opType, int channelID, String targetDir) {
        GvSdkResult result = gvHandsetSDK.enterDir(opType, channelID, targetDir);
        return result.getCode();
    }

}
