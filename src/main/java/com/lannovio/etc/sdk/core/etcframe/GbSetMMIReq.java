/*
 * Builds the set-MMI request frame from one shared instance. Callers set the OBU id, DID and
 * action parameter through setters, and getData lays them out between fixed header bytes. Because
 * the instance and its output list are shared, settings and the returned list persist from one
 * caller to the next.
 */
package com.lannovio.etc.sdk.core.etcframe;

import java.util.ArrayList;
import java.util.List;

public class GbSetMMIReq extends GbBaseData implements GvIEtcRequest {
    private List<Byte> mac;
    private byte macCtlField;
    private byte secHeader;
    private byte option;
    private byte did;
    private byte actionType;
    private byte setMMIFlag;
    private byte actionParamter;

    public static GbSetMMIReq getInstance() {
        if (null == instance) {
            synchronized (GbSetMMIReq.class) {
                if (null == instance) {
                    instance = new GbSetMMIReq();
                }
            }
        }
        return  instance;
    }

    /**
     * An id that is null or not 4 bytes is ignored, and the previous id stays.
     */
    public void setObuId(List<Byte> obuId) {
        if (null != obuId && 4 == obuId.size()) {
            mac.clear();
            mac.addAll(obuId);
        }
    }

    public void setDid(byte did) {
        this.did = did;
    }

    public void setActionParamter(byte actionParamter) {
        this.actionParamter = actionParamter;
    }

    private GbSetMMIReq() {
        mac = new ArrayList<>(4);
        macCtlField = 0x40;
        secHeader = (byte) 0x91;
        option = 0x05;
        did = 0x01;
        actionType = 0x04;
        setMMIFlag = 0x1a;
        actionParamter = 0x1a;
    }

    public static GbSetMMIReq instance;

    /**
     * Reused by every getData call, so a list returned earlier is cleared and refilled by the next
     * call.
     */
    private List<Byte> tmpDatas = new ArrayList<>();
    @Override
    public List<Byte> getData() {
        tmpDatas.clear();

        tmpDatas.addAll(mac);
        tmpDatas.add(macCtlField);
        tmpDatas.add(makeLlcCtrlField());
        tmpDatas.add(secHeader);
        tmpDatas.add(option);
        tmpDatas.add(did);
        tmpDatas.add(actionType);
        tmpDatas.add(setMMIFlag);
        tmpDatas.add(actionParamter);

        return tmpDatas;
    }
}
