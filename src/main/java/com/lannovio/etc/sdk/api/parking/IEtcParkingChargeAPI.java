/*
 * Contract for the parking-charge entry point: logging and PSAM or OBU-check settings, card and
 * vehicle reads, and a consume call whose KeyChannel selects local or cloud key handling.
 */
package com.lannovio.etc.sdk.api.parking;

import com.lannovio.etc.sdk.api.parking.local.PsamConfig;
import com.lannovio.etc.sdk.core.entity.EtcInfo;
import com.lannovio.etc.sdk.core.entity.KeyChannel;
import com.lannovio.etc.sdk.core.entity.ObuVehInfo;
import com.lannovio.etc.sdk.core.entity.TransInfo;

public interface IEtcParkingChargeAPI {
    void enableDebugLogger(boolean enableLogger);
    void setPsamConfig(PsamConfig psamConfig);

    void isVerifyObu(boolean isVerifyObu);

    Result<EtcInfo> getEtcInfo();

    Result<ObuVehInfo> getObuVehInfo(KeyChannel keyChannelEnum);

    Result<String> getObuVehCiphertext();

    Result<TransInfo> consume(KeyChannel keyChannelEnum, String vehiclePlateNumber, int payMoney);
}
