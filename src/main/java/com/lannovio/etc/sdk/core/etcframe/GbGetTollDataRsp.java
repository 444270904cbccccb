/*
 * Checks a get-toll-data response frame against the OBU id and header bytes fixed in the
 * constructor, then copies out the vehicle file, the optional toll file and the trailing status
 * byte. The constructor sets how many bytes each file takes, so the frame is cut with the lengths
 * the caller requested rather than lengths carried in the frame. parseData fills the lists that
 * getVehFile and getTollFile return, and any parse that passes the vehicle length check replaces
 * their contents.
 */
package com.lannovio.etc.sdk.core.etcframe;

import com.lannovio.etc.sdk.core.GvSdkResult;

import java.util.ArrayList;
import java.util.List;

public class GbGetTollDataRsp implements GvIEtcGetTollDataResponse {
    /**
     * Four id bytes, seven header bytes, the toll info option byte and the status byte, which is
     * the size of a frame whose two files are empty.
     */
    private static final int MIN_FRAME_LEN = 13;

    private List<Byte> mac;
    private byte macCtlField;
    private byte llcCtlField;
    private byte statusField;
    private byte secHeader;
    private byte actionResponse;
    private byte did;
    private byte getTollDataRs;
    private byte tollInfoOp;
    private List<Byte> vehFile;
    private List<Byte> tollFile;
    private byte returnStatus;
    private byte vehFileLen;
    private byte tollFileLen;

    /**
     * An id that is null or not exactly 4 bytes leaves the id list empty, and every later
     * parseData call then fails the id check. The two lengths set how many file bytes parseData
     * reads.
     */
    public GbGetTollDataRsp(List<Byte> obuMacId, byte readVehFileLen, byte readTollFileLen) {
        mac = new ArrayList<>(4);
        macCtlField = (byte) 0xE0;
        llcCtlField = (byte) 0xF7;
        statusField = 0x00;
        secHeader = (byte) 0x91;
        actionResponse = 0x18;
        did = 0x01;
        getTollDataRs = 0x2B;
        vehFile = new ArrayList<>();
        tollFile = new ArrayList<>();

        if (obuMacId != null && 4 == obuMacId.size()) {
            mac.addAll(obuMacId);
        }

        vehFileLen = readVehFileLen;
        tollFileLen = readTollFileLen;
    }

    @Override
    public List<Byte> getVehFile() {
        return vehFile;
    }

    @Override
    public List<Byte> getTollFile() {
        return tollFile;
    }

    @Override
    public GvSdkResult parseData(List<Byte> inData) {
        if (null == inData) {
            return GvSdkResult.API_PARAMS_ERROR;
        }
        int inDataSize = inData.size();

        if (inDataSize < MIN_FRAME_LEN) {
            return GvSdkResult.FRAME_GET_TOLL_DATA_RSP_LEN_ERROR;
        }

        // The first 4 bytes must equal the OBU id given to the constructor; with no id kept, no
        // frame matches.
        for (int i = 0; i < 4; i ++) {
            if (mac.size() != 4 || !mac.get(i).equals(inData.get(i))) {
                return GvSdkResult.FRAME_GET_TOLL_DATA_RSP_MAC_ADDR_ERROR;
            }
        }

        byte tmpByte;
        int offset = 4;

        tmpByte = inData.get(offset ++);
        if (tmpByte != macCtlField) {
            return GvSdkResult.FRAME_GET_TOLL_DATA_RSP_MAC_CTRL_FIELD_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != llcCtlField) {
            return GvSdkResult.FRAME_GET_TOLL_DATA_RSP_LLC_CTRL_FIELD_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != statusField) {
            return GvSdkResult.FRAME_GET_TOLL_DATA_RSP_STATUS_FIELD_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != secHeader) {
            return GvSdkResult.FRAME_GET_TOLL_DATA_RSP_SEC_HEADER_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != actionResponse) {
            return GvSdkResult.FRAME_GET_TOLL_DATA_RSP_ACTION_RESPONSE_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != did) {
            return GvSdkResult.FRAME_GET_TOLL_DATA_RSP_DID_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != getTollDataRs) {
            return GvSdkResult.FRAME_GET_TOLL_DATA_RSP_FLAG_ERROR;
        }

        // Taken without a check; its top bit decides below whether a toll file follows the vehicle
        // file.
        tollInfoOp = inData.get(offset ++);

        if (offset + vehFileLen > inDataSize) {
            return GvSdkResult.FRAME_GET_TOLL_DATA_RSP_LEN_ERROR;
        }

        // Cleared, so a second parse does not append to the first one's files.
        vehFile.clear();
        tollFile.clear();
        for (int loopIndex = 0; loopIndex < vehFileLen; loopIndex ++) {
            vehFile.add(inData.get(offset + loopIndex));
        }

        offset += vehFileLen;

        // Without bit 0x80 the toll file is skipped, its list stays empty and the status byte
        // follows the vehicle file directly.
        if ((tollInfoOp & 0x80) == 0x80) {
            if (offset + tollFileLen > inDataSize) {
                return GvSdkResult.FRAME_GET_TOLL_DATA_RSP_LEN_ERROR;
            }
            for (int loopIndex = 0; loopIndex < tollFileLen; loopIndex ++) {
                tollFile.add(inData.get(offset + loopIndex));
            }

            offset += tollFileLen;
        }

        // The status byte sits right after the files. With a vehicle file of 3, a toll file of 2
        // and bit 0x80 set, the files take indices 12–16 and offset ends at 17, so the frame needs
        // at least 18 bytes. Bytes past the status are ignored.
        if (offset < 0 || offset >= inDataSize) {
            return GvSdkResult.FRAME_GET_TOLL_DATA_RSP_LEN_ERROR;
        }

        returnStatus = inData.get(offset);

        return GvSdkResult.SUCCESS;
    }

}
