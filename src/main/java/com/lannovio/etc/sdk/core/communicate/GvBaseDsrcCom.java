/*
 * Abstract contract for a DSRC link: subclasses initialise and open a channel, exchange byte
 * packets through transmit, then close it. Connection and permission checks pass by default.
 */
package com.lannovio.etc.sdk.core.communicate;

import android.content.Context;

import com.lannovio.etc.sdk.core.GvSdkResult;

import java.util.List;

public abstract class GvBaseDsrcCom {
    public abstract GvSdkResult initCom(Context context);

    public abstract GvSdkResult unInit();

    public abstract GvSdkResult open();

    public abstract GvSdkResult close();

    /**
     * Each inner list of reqData is one request packet; implementations append each response frame
     * to rspData as its own inner list.
     */
    public abstract GvSdkResult transmit(List<List<Byte>> reqData, List<List<Byte>> rspData);

    protected abstract GvSdkResult send(List<Byte> reqData);

    protected abstract GvSdkResult recv(List<Byte> rspData);

    public boolean getConnStatus() {
        return true;
    }
    public boolean getConnPermission() {
        return true;
    }

    public GvSdkResult requestUsbPermission() {
        return GvSdkResult.API_UNSUPPORTED;
    }
}
