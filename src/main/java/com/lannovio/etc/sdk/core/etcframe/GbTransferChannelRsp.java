/*
 * Parses a transfer-channel response. It checks the OBU id and channel id given to the constructor
 * and the fixed header bytes, then reads a count byte and that many length-prefixed APDUs into the
 * list that getApduLists returns. Each length is bounds-checked before its bytes are copied, so a
 * short frame yields a length error instead of an index exception.
 */
package com.lannovio.etc.sdk.core.etcframe;

import com.lannovio.etc.sdk.core.GvSdkResult;

import java.util.ArrayList;
import java.util.List;

public class GbTransferChannelRsp implements GvIEtcTransferChannelResponse {
    /**
     * Four id bytes, seven header bytes and the channel id. The APDU count must follow, so a frame
     * of exactly 12 bytes still fails the length check before the count.
     */
    private static final int MIN_FRAME_LEN = 12;
    private List<Byte> mac;
    private byte macCtlField;
    private byte llcCtlField;
    private byte statusField;
    private byte secHeader;
    private byte actionResponse;
    private byte did;
    private byte channelRsFlag;
    private byte channelID;
    private List<List<Byte>> apduLists;
    private byte obuStatus;

    /**
     * An id that is null or not 4 bytes leaves the id list empty, and every parse then fails the
     * id check. channelID is the value the response must echo at index 11.
     */
    public GbTransferChannelRsp(List<Byte> obuMacId, byte channelID) {
        mac = new ArrayList<>(4);
        macCtlField = (byte) 0xE0;
        llcCtlField = (byte) 0xF7;
        statusField = 0x00;
        secHeader = (byte) 0x91;
        actionResponse = 0x18;
        did = 0x01;
        channelRsFlag = 0x19;
        this.channelID = 0x01;
        this.apduLists = new ArrayList<>();

        if (obuMacId != null && 4 == obuMacId.size()) {
            mac.addAll(obuMacId);
        }

        this.channelID = channelID;
    }

    @Override
    public GvSdkResult parseData(List<Byte> inData) {
        if (null == inData) {
            return GvSdkResult.API_PARAMS_ERROR;
        }
        int inDataSize = inData.size();

        if (inDataSize < MIN_FRAME_LEN) {
            return GvSdkResult.FRAME_TRANSFER_CHANNEL_RSP_LEN_ERROR;
        }

        for (int i = 0; i < 4; i ++) {
            if (mac.size() != 4 || !mac.get(i).equals(inData.get(i))) {
                return GvSdkResult.FRAME_TRANSFER_CHANNEL_RSP_MAC_ADDR_ERROR;
            }
        }

        int offset = 4;
        byte tmpByte = inData.get(offset ++);
        int apduCount;
        int apduLen;

        if (tmpByte != macCtlField) {
            return GvSdkResult.FRAME_TRANSFER_CHANNEL_RSP_MAC_CTRL_FIELD_ERROR;
        }

        // LLC control field is skipped without a check
        tmpByte = inData.get(offset ++);

        tmpByte = inData.get(offset ++);
        if (tmpByte != statusField) {
            return GvSdkResult.FRAME_TRANSFER_CHANNEL_RSP_STATUS_FIELD_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != secHeader) {
            return GvSdkResult.FRAME_TRANSFER_CHANNEL_RSP_SEC_HEADER_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != actionResponse) {
            return GvSdkResult.FRAME_TRANSFER_CHANNEL_RSP_ACTION_RESPONSE_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != did) {
            return GvSdkResult.FRAME_TRANSFER_CHANNEL_RSP_DID_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != channelRsFlag) {
            return GvSdkResult.FRAME_TRANSFER_CHANNEL_RSP_FLAG_ERROR;
        }

        tmpByte = inData.get(offset ++);
        if (tmpByte != channelID) {
            return GvSdkResult.FRAME_TRANSFER_CHANNEL_RSP_CHANNELID_ERROR;
        }

        if (offset >= inDataSize) {
            return GvSdkResult.FRAME_TRANSFER_CHANNEL_RSP_LEN_ERROR;
        }
        // Masked to 0–255, so a count byte of 0x80 reads as 128 rather than a negative number.
        apduCount = inData.get(offset ++) & 0xFF;
        // Cleared, so a second parse does not append to the first one's APDUs.
        this.apduLists.clear();
        for (int i = 0; i < apduCount; i++ ) {
            // A failure inside this loop returns with the APDUs read so far already in the list.
            if (offset >= inDataSize) {
                return GvSdkResult.FRAME_TRANSFER_CHANNEL_RSP_LEN_ERROR;
            }
            apduLen = inData.get(offset ++) & 0xFF;
            // Compares the length with the bytes left after the length byte. For the bytes 02 03 a
            // b c 01 d after the channel id, the APDUs are [a b c] and [d], and any later bytes
            // are ignored.
            if (apduLen > inDataSize - offset) {
                return GvSdkResult.FRAME_TRANSFER_CHANNEL_RSP_LEN_ERROR;
            }
            List<Byte> tmpApdu = new ArrayList<>(apduLen);
            for (int j = 0; j < apduLen; j++) {
                tmpApdu.add(inData.get(offset + j));
            }
            offset += apduLen;
            this.apduLists.add(tmpApdu);
        }

        return GvSdkResult.SUCCESS;
    }

    /**
     * Returns the live list, which is refilled by each parse that gets past the count byte.
     */
    @Override
    public List<List<Byte>> getApduLists() {
        return apduLists;
    }
}
