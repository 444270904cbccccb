/*
 * Device reply holding a status code, an error text and a data string. Every field has a setter,
 * so an instance can be filled field by field. toString wraps both strings in quotes, so null
 * prints as 'null'.
 */
package com.lannovio.etc.sdk.core;

/**
 * GvInterface_ZJ的返回结果：result_code为0表示成功。
 */
public class DevResult {
    private int result_code;
    private String err_msg;
    private String data;

    public int getResult_code() {
        return result_code;
    }

    public void setResult_code(int result_code) {
        this.result_code = result_code;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public void setErr_msg(String err_msg) {
        this.err_msg = err_msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "DevResult{result_code=" + result_code + ", err_msg='" + err_msg + "', data='" + data + "'}";
    }
}
