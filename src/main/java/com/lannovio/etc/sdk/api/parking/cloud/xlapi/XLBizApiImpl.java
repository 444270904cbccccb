/*
 * Client for the four operations of the cloud key service. Each public method copies its arguments
 * and the configured sub-merchant number into a request model, then calls post with a biz id and a
 * waste serial. post wraps these in RequestData, serializes it to JSON, signs that exact text and
 * sends the form through HttpUtils. Settings are read from the classpath once, when getInstance
 * first builds the singleton, and stay fixed afterwards. Each result carries a transport failure,
 * a server failure code, a parse failure, or the data decoded into the reply class.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.ConsumeParams;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.GetConsumeMacReq;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.GetConsumeMacRsp;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.GetTerminalInfoReq;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.GetTerminalInfoRsp;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.ObuVehDecryptReq;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.ObuVehDecryptRsp;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.Request;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.RequestData;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.VerifyConsumeMacReq;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.VerifyConsumeMacRsp;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.utils.HttpUtils;
import com.lannovio.etc.sdk.core.LoggerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.UUID;

/**
 * 云端密钥服务客户端。服务地址、appid、签名密钥、接口版本和子商户号读自 xlapi.properties。
 * 请求表单的data为RequestData{biz_id, waste_sn, params}的JSON，
 * sign = MD5("appid=" + appid + "&data=" + data + "&versions=" + versions + "&key=" + key)，大写十六进制。
 * 响应为JSON {"code": "0", "msg": ..., "data": {...}}，code为"0"表示成功。
 */
public class XLBizApiImpl implements IXLBizApi {
    /**
     * Looked up at the classpath root through this class's class loader, so the file must be
     * packaged as a resource rather than read from disk.
     */
    public static final String SETTINGS_FILE = "xlapi.properties";

    /**
     * biz_id values that post writes into RequestData, one per operation; post also puts them in
     * its request and response log lines.
     */
    public static final String BIZ_OBU_VEH_DECRYPT = "obu_veh_decrypt";
    public static final String BIZ_GET_TERMINAL_INFO = "get_terminal_info";
    public static final String BIZ_GET_CONSUME_MAC = "get_consume_mac";
    public static final String BIZ_VERIFY_CONSUME_MAC = "verify_consume_mac";

    /**
     * volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a reference to a half-built instance.
     */
    private static volatile XLBizApiImpl instance;

    private final Gson gson = new Gson();
    private final HttpUtils httpUtils = new HttpUtils();
    /**
     * These five settings are null when their key is absent. String concatenation in sign then
     * inserts the text "null"; for example, a missing appid signs "appid=null&data=...".
     */
    private final String serverUrl;
    private final String appid;
    private final String key;
    private final String versions;
    private final String subMerchantNo;

    /**
     * The only place settings are read, so the values are fixed for the life of the singleton.
     */
    private XLBizApiImpl() {
        Properties settings = loadSettings();
        serverUrl = settings.getProperty("server_url");
        appid = settings.getProperty("appid");
        key = settings.getProperty("key");
        versions = settings.getProperty("versions");
        subMerchantNo = settings.getProperty("sub_merchant_no");
    }

    public static XLBizApiImpl getInstance() {
        // The first check avoids locking once the instance exists, and the second, under the lock,
        // stops two threads that both saw null from building two clients.
        if (instance == null) {
            synchronized (XLBizApiImpl.class) {
                if (instance == null) {
                    instance = new XLBizApiImpl();
                }
            }
        }
        return instance;
    }

    /**
     * 读取随库发布的设置文件。
     */
    public static Properties loadSettings() {
        // A missing resource leaves this Properties empty. A read error is logged and whatever was
        // loaded is returned, so callers never get an exception from here.
        Properties settings = new Properties();
        try (InputStream in = XLBizApiImpl.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            LoggerHelper.e("Load " + SETTINGS_FILE + " failed: " + e.getMessage());
        }
        return settings;
    }

    /**
     * 请求签名。
     */
    public static String sign(String appid, String data, String versions, String key) {
        try {
            // NoSuchAlgorithmException is a checked exception, so it is wrapped in an unchecked
            // one and sign needs no throws clause.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(("appid=" + appid + "&data=" + data + "&versions=" + versions
                    + "&key=" + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF widens the byte to its unsigned value 0 to 255, and %02X pads to two
                // digits. The 16-byte MD5 digest therefore always becomes 32 uppercase hex
                // characters.
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public XLApiResult<ObuVehDecryptRsp> obuVehDecrypt(String obuId, String issue, String cardId, String secretInfo) {
        ObuVehDecryptReq req = new ObuVehDecryptReq();
        req.setSub_merchant_no(subMerchantNo);
        req.setObu_id(obuId);
        req.setIssue(issue);
        req.setSecret_info(secretInfo);
        // cardId also feeds card_net_no just below; a null id, or one shorter than 4 characters,
        // is copied whole, so "12" stays "12".
        req.setCard_id(cardId);
        // The first 4 hex chars of the card id are its network number.
        req.setCard_net_no(cardId == null || cardId.length() < 4 ? cardId : cardId.substring(0, 4));
        // This operation has no caller serial, so a random UUID with its four dashes removed
        // becomes the 32-character waste_sn, and it differs on every call.
        return post(BIZ_OBU_VEH_DECRYPT, UUID.randomUUID().toString().replace("-", ""), req, ObuVehDecryptRsp.class);
    }

    @Override
    public XLApiResult<GetTerminalInfoRsp> getTerminalInfo(String serialNumber) {
        GetTerminalInfoReq req = new GetTerminalInfoReq();
        req.setSub_merchant_no(subMerchantNo);
        req.setSerial_number(serialNumber);
        // The caller's serial number is sent twice: as waste_sn and as serial_number inside
        // params.
        return post(BIZ_GET_TERMINAL_INFO, serialNumber, req, GetTerminalInfoRsp.class);
    }

    @Override
    public XLApiResult<GetConsumeMacRsp> getConsumeMac(ConsumeParams params) {
        GetConsumeMacReq req = new GetConsumeMacReq();
        req.setSub_merchant_no(subMerchantNo);
        // A null params throws NullPointerException here, before any request is built or sent.
        req.setSerial_number(params.getSerialNumber());
        req.setRandom(params.getRandom());
        req.setTrade_serial(params.getTradeSerial());
        req.setMoney(params.getMoney());
        req.setTrade_time(params.getTradeTime());
        req.setTrade_card(params.getTradeCard());
        req.setIssue_id(params.getIssueId());
        req.setPhy_id(params.getPhyId());
        req.setPsam_id(params.getPsamId());
        req.setCheck_mac2(params.getCheckMac2());
        return post(BIZ_GET_CONSUME_MAC, params.getSerialNumber(), req, GetConsumeMacRsp.class);
    }

    @Override
    public XLApiResult<VerifyConsumeMacRsp> verifyConsumeMac(String serialNumber, String mac2, String phyId, String psamId) {
        VerifyConsumeMacReq req = new VerifyConsumeMacReq();
        req.setSub_merchant_no(subMerchantNo);
        req.setSerial_number(serialNumber);
        // The caller's MAC2 travels under the field name verify_mac.
        req.setVerify_mac(mac2);
        req.setPhy_id(phyId);
        req.setPsam_id(psamId);
        return post(BIZ_VERIFY_CONSUME_MAC, serialNumber, req, VerifyConsumeMacRsp.class);
    }

    /**
     * Shared send-and-parse path for all four operations. P is the request model placed in params,
     * and rspClass is the type into which the response's data object is decoded.
     */
    private <P, T> XLApiResult<T> post(String bizId, String wasteSn, P params, Class<T> rspClass) {
        RequestData<P> requestData = new RequestData<>();
        requestData.setBiz_id(bizId);
        requestData.setWaste_sn(wasteSn);
        requestData.setParams(params);
        // The signature covers exactly these characters, and the same string is sent as data, so
        // nothing may change data between signing and sending.
        String data = gson.toJson(requestData);
        LoggerHelper.i("XLBizApi request " + bizId + ": " + data);

        XLApiResult<String> httpResult = httpUtils.httpPost(serverUrl, new Request(appid, data, sign(appid, data, versions, key), versions));
        // Any non-SUCCESS code from httpPost is passed up unchanged with its message, and no body
        // parsing is attempted.
        if (httpResult.getCode() != XLApiResultCode.SUCCESS) {
            return new XLApiResult<>(httpResult.getCode(), httpResult.getMsg());
        }

        String body = httpResult.getData();
        LoggerHelper.i("XLBizApi response " + bizId + ": " + body);
        try {
            // Gson returns null for a null body. The rsp.get call that follows then throws inside
            // the try, so a null body, malformed JSON or a missing "code" key each end as
            // ERROR_RSP_EXCEPTION.
            JsonObject rsp = gson.fromJson(body, JsonObject.class);
            // code is read as a string, so both "code": "0" and a numeric "code": 0 yield "0" and
            // count as success.
            String code = rsp.get("code").getAsString();
            String msg = rsp.has("msg") ? rsp.get("msg").getAsString() : "";
            if (!"0".equals(code)) {
                // The server code and message are joined with a colon; for example, code "1001"
                // with msg "x" gives the message "1001:x".
                return new XLApiResult<>(XLApiResultCode.ERROR_RSP_FAILED, code + ":" + msg);
            }
            // If the response has no "data" key, or its value is null, Gson decodes it to null, so
            // a SUCCESS result can still carry null data.
            return new XLApiResult<>(XLApiResultCode.SUCCESS, msg, gson.fromJson(rsp.get("data"), rspClass));
        } catch (RuntimeException e) {
            return new XLApiResult<>(XLApiResultCode.ERROR_RSP_EXCEPTION, "响应解析失败: " + e.getMessage());
        }
    }
}
