/*
 * The four form values that post hands to HttpUtils.httpPost. sign must be computed from this same
 * appid, data and versions. Only getters are shown, so the values are fixed at construction.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi.model;

/**
 * 提交给云端的表单：appid、业务数据data(JSON)、签名sign和接口版本versions。
 */
public class Request {
    private String appid;
    private String data;
    private String sign;
    private String versions;

    public Request(String appid, String data, String sign, String versions) {
        this.appid = appid;
        this.data = data;
        this.sign = sign;
        this.versions = versions;
    }

    public String getAppid() {
        return appid;
    }

    public String getData() {
        return data;
    }

    public String getSign() {
        return sign;
    }

    public String getVersions() {
        return versions;
    }
}
