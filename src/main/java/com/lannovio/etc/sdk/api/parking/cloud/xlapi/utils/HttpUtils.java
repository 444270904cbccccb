/*
 * Sends one form-encoded POST with OkHttp and turns every outcome into an XLApiResult instead of
 * throwing from inside the call. A 2xx response yields SUCCESS with the body text. Any other
 * status yields ERROR_RSP_NULL. Timeouts, unknown hosts, other I/O errors and remaining exceptions
 * each map to their own result code.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi.utils;

import com.lannovio.etc.sdk.api.parking.cloud.xlapi.XLApiResult;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.XLApiResultCode;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.model.Request;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtils {
    private static String TAG = "LANNOVIO";
    /**
     * The caller must supply a non-null params. The form is built before the try block, so a
     * failure while building it is not turned into a result.
     */
    public XLApiResult<String> httpPost(String url, Request params) {
        // A new client is built on each call with a 5-second connect timeout and a 10-second read
        // timeout. Calls share no state.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)    //连接超时
                .readTimeout(10, TimeUnit.SECONDS)      //读超时
                .build();
        // Sends four multipart form parts: appid, data, sign and versions, taken from params in
        // that order.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("appid", params.getAppid())
                .addFormDataPart("data", params.getData())
                .addFormDataPart("sign", params.getSign())
                .addFormDataPart("versions", params.getVersions()).build();
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(requestBody).build();

        // The response is closed on every path, so a failed call does not hold its connection.
        try (Response response = client.newCall(request).execute()) {
            // isSuccessful is true only for status codes 200 to 299. For example, a 404 or 500
            // falls into the else branch.
            if (null != response && response.isSuccessful()) {
                // string() reads the whole body into memory. If reading fails, the IOException is
                // caught below and returned as ERROR_RSP_EXCEPTION_IO.
                return new XLApiResult<>(XLApiResultCode.SUCCESS, "网络请求成功！", response.body().string());
            }
            else {
                // A non-2xx status is reported with the same code and message as an empty
                // response, and the data is null.
                return new XLApiResult<>(XLApiResultCode.ERROR_RSP_NULL, "网络请求失败，响应为空！", null);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return new XLApiResult<>(XLApiResultCode.ERROR_RSP_EXCEPTION_TIMEOUT, "连接超时，请检查网络连接");

        } catch (UnknownHostException e) {
            e.printStackTrace();
            return new XLApiResult<>(XLApiResultCode.ERROR_RSP_EXCEPTION_UNKNOWN_HOST, "网络异常，请尝试使用其他网络");
        } catch (IOException e) {
            e.printStackTrace();
            return new XLApiResult<>(XLApiResultCode.ERROR_RSP_EXCEPTION_IO, "网络异常，请检查网络连接");
        } catch (Exception e) {
            e.printStackTrace();
            return new XLApiResult<>(XLApiResultCode.ERROR_RSP_EXCEPTION, e.getMessage());
        }
    }
}
