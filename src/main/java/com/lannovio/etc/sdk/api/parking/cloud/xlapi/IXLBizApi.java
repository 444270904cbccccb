package com.lannovio.etc.sdk.api.parking.cloud.xlapi;

import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.ConsumeParams;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.GetConsumeMacRsp;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.GetTerminalInfoRsp;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.ObuVehDecryptRsp;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.VerifyConsumeMacRsp;

/**
 * 云端密钥服务的业务接口。
 */
public interface IXLBizApi {
    /**
     * 云端解密OBU车辆信息
     *
     * @param obuId      OBU合同序列号
     * @param issue      发行方标识
     * @param cardId     ICC卡号
     * @param secretInfo 车辆信息密文
     */
    XLApiResult<ObuVehDecryptRsp> obuVehDecrypt(String obuId, String issue, String cardId, String secretInfo);

    /**
     * 获取云端PSAM卡槽及卡号
     *
     * @param serialNumber 交易流水号
     */
    XLApiResult<GetTerminalInfoRsp> getTerminalInfo(String serialNumber);

    /**
     * 云端计算消费MAC1
     */
    XLApiResult<GetConsumeMacRsp> getConsumeMac(ConsumeParams params);

    /**
     * 云端校验消费MAC2
     */
    XLApiResult<VerifyConsumeMacRsp> verifyConsumeMac(String serialNumber, String mac2, String phyId, String psamId);
}
