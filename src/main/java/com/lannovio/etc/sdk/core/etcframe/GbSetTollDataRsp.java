/*
 * Checks a set-toll-data response frame against the OBU id given to the constructor and the fixed
 * header bytes, then copies out a 4-byte TAC, an 8-byte authenticator and a status byte. parseData
 * returns the error code for a frame shorter than 24 bytes or for the first mismatch. On success
 * it refills the lists that getTac and getAuthenticator return.
 */
package com.lannovio.etc.sdk.core.etcframe;

import com.lannovio.etc.sdk.core.GvSdkResult;

import java.util.ArrayList;
import java.util.List;

public class GbSetTollDataRsp implements GvIEtcSetTollDataResponse {
    /**
     * Four id bytes, seven header bytes, a 4-byte TAC, an 8-byte authenticator and 1 status byte.
     */
    private static final int MIN_FRAME_LEN = 24;
    private List<Byte> mac;
    private byte macCtlField;
    private byte llcCtlField;
    private byte statusField;
    private byte secHeader;
    private byte actionResponse;
    private byte did;
    private byte setTollDataRs;
    private List<Byte> tacInfo;
    private List<Byte> authenticator;
    private byte returnStatus;

    /**
     * An id that is null or not exactly 4 bytes leaves the id list empty, so every parse then
     * fails the id check.
     */
    public GbSetTollDataRsp(List<Byte> obuMacId) {
        mac = new ArrayList<>(4);
        macCtlField = (byte) 0xE0;
        llcCtlField = (byte) 0xF7;
        statusField = 0x00;
        secHeader = (byte) 0x91;
        actionResponse = 0x18;
        did = 0x01;
        setTollDataRs = 0x2D;
        tacInfo = new ArrayList<>(4);
        authenticator = new ArrayList<>(8);

        if (obuMacId != null && 4 == obuMacId.size()) {
            mac.addAll(obuMacId);
        }
    }

    /**
     * Returns the live list. Every failure in parseData returns before the lists are cleared, so a
     * failed parse leaves the last successful TAC in place.
     */
    @Override
    public List<Byte> getTac() {
        return tacInfo;
    }

    /**
     * Follows the same rule as the TAC list: it is refilled only by a successful parse.
     */
    @Override
    public List<Byte> getAuthenticator() {
        return authenticator;
    }

    @Override
    public GvSdkResult parseData(List<Byte> inData) {
        if (null == inData) {
            return GvSdkResult.API_PARAMS_ERROR;
        }
        int inDataSize = inData.size();

        if (inDataSize < MIN_FRAME_LEN) {
            return GvSdkResult.FRAME_SET_TOLL_DATA_RSP_LEN_ERROR;
        }

        // Runs only after the length check, so indices 0–3 exist. With an empty id list, the size
        // test fails on the first pass.
        for (int i = 0; i < 4; i ++) {
            if (mac.size() != 4 || !mac.get(i).equals(inData.get(i))) {
                return GvSdkResult.FRAME_SET_TOLL_DATA_RSP_MAC_ADDR_ERROR;
            }
        }

        byte tmpByte;
        int offset = 4;

        // Each header byte is compared in frame order, and the first mismatch returns its own
        // code, so a caller can tell which field was wrong.
        tmpByte = inData.get(offset ++);
        if (tmpByte != macCtlField) {
            return GvSdkResult.FRAME_SET_TOLL_DATA_RSP_MAC_CTRL_FIELD_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != llcCtlField) {
            return GvSdkResult.FRAME_SET_TOLL_DATA_RSP_LLC_CTRL_FIELD_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != statusField) {
            return GvSdkResult.FRAME_SET_TOLL_DATA_RSP_STATUS_FIELD_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != secHeader) {
            return GvSdkResult.FRAME_SET_TOLL_DATA_RSP_SEC_HEADER_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != actionResponse) {
            return GvSdkResult.FRAME_SET_TOLL_DATA_RSP_ACTION_RESPONSE_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != did) {
            return GvSdkResult.FRAME_SET_TOLL_DATA_RSP_DID_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != setTollDataRs) {
            return GvSdkResult.FRAME_SET_TOLL_DATA_RSP_FLAG_ERROR;
        }

        // Everything from here on is fixed width and the 24-byte minimum was checked up front, so
        // no further bounds checks are needed. The TAC is at indices 11–14, the authenticator at
        // 15–22 and the status at 23. Bytes past index 23 are ignored. Both lists are cleared, so
        // a second parse does not append to the first one's bytes.
        tacInfo.clear();
        authenticator.clear();
        for (int loopIndex = 0; loopIndex < 4; loopIndex ++) {
            tacInfo.add(inData.get(offset + loopIndex));
        }

        offset += 4;

        for (int loopIndex = 0; loopIndex < 8; loopIndex ++) {
            authenticator.add(inData.get(offset + loopIndex));
        }

        offset += 8;

        returnStatus = inData.get(offset);

        return GvSdkResult.SUCCESS;
    }
}
