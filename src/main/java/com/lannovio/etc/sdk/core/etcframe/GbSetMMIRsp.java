/*
 * Validates the set-MMI response frame using one shared instance, whose expected OBU id must be
 * set through setObuId before parseData runs. The frame must be exactly 12 bytes. parseData
 * compares the id and then the fixed header bytes in order, and returns the error for the first
 * mismatch or SUCCESS. Nothing from the frame is stored, so the result code is the whole outcome.
 */
package com.lannovio.etc.sdk.core.etcframe;

import com.lannovio.etc.sdk.core.GvSdkResult;

import java.util.ArrayList;
import java.util.List;

public class GbSetMMIRsp implements GvIEtcResponse {
    private static final int FRAME_LEN = 12;
    private List<Byte> mac;
    private byte macCtlField;
    private byte llcCtlField;
    private byte statusField;
    private byte secHeader;
    private byte actionRsp;
    private byte did;
    private byte setMMIFlag;

    public static GbSetMMIRsp getInstance() {
        if (null == instance) {
            synchronized (GbSetMMIRsp.class) {
                if (null == instance) {
                    instance = new GbSetMMIRsp();
                }
            }
        }
        return  instance;
    }

    /**
     * A null or wrong-size id is ignored, and the previous expected id stays.
     */
    public void setObuId(List<Byte> obuId) {
        if (null == obuId || 4 != obuId.size()) {
            return;
        }
        mac.clear();
        mac.addAll(obuId);
    }

    private static GbSetMMIRsp instance;
    private GbSetMMIRsp() {
        mac = new ArrayList<>(4);
        macCtlField = (byte) 0xE0;
        llcCtlField = (byte) 0xf7;
        statusField = 0x00;
        secHeader = (byte) 0x91;
        actionRsp = 0x18;
        did = 0x01;
        setMMIFlag = 0x1b;
    }

    /**
     * Sets the same expected header as the no-argument constructor, and also keeps the id when it
     * is exactly 4 bytes.
     */
    private GbSetMMIRsp(List<Byte> obuId) {
        mac = new ArrayList<>(4);
        macCtlField = (byte) 0xE0;
        llcCtlField = (byte) 0xf7;
        statusField = 0x00;
        secHeader = (byte) 0x91;
        actionRsp = 0x18;
        did = 0x01;
        setMMIFlag = 0x1b;

        if (null != obuId && 4 == obuId.size()) {
            mac.addAll(obuId);
        }
    }

    @Override
    public GvSdkResult parseData(List<Byte> inData) {
        if (null == inData) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        // Four id bytes plus seven header bytes reach index 10. The byte at index 11 is required
        // by this length check but never read.
        if (inData.size() != FRAME_LEN) {
            return GvSdkResult.FRAME_SETMMI_RSP_LEN_ERROR;
        }

        // The first 4 bytes must equal the id last set through setObuId; before any, no frame
        // matches.
        for (int i = 0; i < 4; i ++) {
            if (mac.size() != 4 || !mac.get(i).equals(inData.get(i))) {
                return GvSdkResult.FRAME_SETMMI_RSP_MAC_ADDR_ERROR;
            }
        }

        int offset = 4;
        byte tmpByte = inData.get(offset ++);
        if (tmpByte != macCtlField) {
            return GvSdkResult.FRAME_SETMMI_RSP_MAC_CTRL_FIELD_ERROR;
        }

        // LLC control field is skipped without a check
        tmpByte = inData.get(offset ++);

        tmpByte = inData.get(offset ++);
        if (tmpByte != statusField) {
            return GvSdkResult.FRAME_SETMMI_RSP_STATUS_FIELD_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != secHeader) {
            return GvSdkResult.FRAME_SETMMI_RSP_SEC_HEADER_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != actionRsp) {
            return GvSdkResult.FRAME_SETMMI_RSP_ACTION_RESPONSE_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != did) {
            return GvSdkResult.FRAME_SETMMI_RSP_DID_ERROR;
        }

        tmpByte = inData.get(offset ++);
        // The flag is the last byte checked, so reaching SUCCESS means indices 0 to 10 matched,
        // apart from the LLC byte at index 5.
        if (tmpByte != setMMIFlag) {
            return GvSdkResult.FRAME_SETMMI_RSP_FLAG_ERROR;
        }

        return GvSdkResult.SUCCESS;
    }

    /**
     * Returns the live id list, so changes made through it alter the id that parseData expects.
     */
    public List<Byte> getMac() {
        return mac;
    }
}
