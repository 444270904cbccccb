/*
 * A generic envelope pairing a biz_id and a waste_sn with a payload of type T. T has no bound, so
 * any object, such as a GetTerminalInfoReq, can be set as params.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi.model;

public class RequestData<T> {
    private String biz_id;
    private String waste_sn;
    private T params;

    public String getBiz_id() {
        return biz_id;
    }

    public void setBiz_id(String biz_id) {
        this.biz_id = biz_id;
    }

    public String getWaste_sn() {
        return waste_sn;
    }

    public void setWaste_sn(String waste_sn) {
        this.waste_sn = waste_sn;
    }

    public T getParams() {
        return params;
    }

    public void setParams(T params) {
        this.params = params;
    }
}
