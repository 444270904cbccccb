/*
 * Builds the event-report request: the OBU MAC ID set through setMac, then the MAC control, LLC
 * control, security header, option, DID and event type bytes, 10 bytes when the MAC holds 4. A
 * single shared instance comes from getInstance, and setMac must run before getData for the frame
 * to carry the ID.
 */
package com.lannovio.etc.sdk.core.etcframe;

import java.util.ArrayList;
import java.util.List;

public class GbEventReportReq implements GvIEtcRequest {

    /** OBU MAC 模块ID
     * 4bytes
     */
    private List<Byte> mac = new ArrayList<Byte>(4);

    /** OBU MAC 控制域
     * 1byte
     * 初始化：01000000
     */
    private byte macCtlField = 0x40;

    /** LLCPDU控制域
     * 1byte
     */
    private byte llcCtlField = 0x03;

    /** 安全报头
     * 1byte
     * 安全方式：不带MAC的明文
     * 1001 0001
     */
    private byte secHeader = (byte)0x91;

    /** 请求选项
     * 1byte
     */
    private byte option = 0x60;

    /** 接口DID
     * 1byte
     * 0x00
     */
    private byte did = 0x00;

    /** 事件请求类型
     * 1byte
     * 0x00:订阅
     * 0x01:取消订阅
     * 0x02:已订阅事件列表查询
     * 0x03:事件上报
     */
    private byte eventType = 0x00;







    private static GbEventReportReq instance;

    public static GbEventReportReq getInstance(){
        if (instance == null) {
            synchronized (GbEventReportReq.class) {
                if (instance == null) {
                    instance = new GbEventReportReq();
                }
            }
        }
        return instance;
    }



    /**
     * 设置obu的MacId
     * @param mac 各字节的顺序（从左往右）为：[3], [2], [1], [0]
     */
    public void setMac(List<Byte> mac) {
        // Copies the elements rather than keeping the caller's list; a null argument makes addAll
        // throw NullPointerException, and the size is not checked, so a list other than 4 bytes
        // changes the frame length.
        this.mac.clear();
        this.mac.addAll(mac);
    }




    private GbEventReportReq() {

    }

    private GbEventReportReq(List<Byte> obuMacId) {
        mac.addAll(obuMacId);
    }


    /**
     * Cleared and refilled on every getData call, so the returned list changes on the next call.
     */
    private List<Byte> tmpDatas = new ArrayList<Byte>(10);

    @Override
    public List<Byte> getData() {
        tmpDatas.clear();

        tmpDatas.addAll(mac);
        tmpDatas.add(macCtlField);
        tmpDatas.add(llcCtlField);
        tmpDatas.add(secHeader);

        tmpDatas.add(option);
        tmpDatas.add(did);
        tmpDatas.add(eventType);

        return tmpDatas;
    }


}
