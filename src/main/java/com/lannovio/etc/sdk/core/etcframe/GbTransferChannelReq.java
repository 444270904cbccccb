/*
 * Builds a transfer-channel request frame that carries a channel id and a list of APDUs. After the
 * header comes a one-byte APDU count, then each APDU behind a one-byte length prefix. The
 * constructor keeps the id only when it is exactly 4 bytes and copies the outer APDU list. getData
 * builds a new frame list on each call.
 */
package com.lannovio.etc.sdk.core.etcframe;

import java.util.ArrayList;
import java.util.List;

public class GbTransferChannelReq extends GbBaseData implements GvIEtcRequest {
    private List<Byte> mac;
    private byte macCtlField;
    private byte secHeader;
    private byte option;
    private byte did;
    private byte actionType;  //0x03
    private byte channelRqFlag;
    private byte channelID;
    private List<List<Byte>> apduLists;

    public GbTransferChannelReq(List<Byte> obuId, byte channelID, List<List<Byte>> apduLists) {
        mac = new ArrayList<>(4);
        macCtlField = 0x40;
        secHeader = (byte) 0x91;
        option = 0x05;
        did = 0x01;
        actionType = 0x03;
        channelRqFlag = 0x18;
        this.channelID = 0x01;
        this.apduLists = new ArrayList<>();

        if (null != obuId && 4 == obuId.size()) {
            mac.addAll(obuId);
        }

        this.channelID = channelID;
        // Only the outer list is copied, so the inner APDU lists are shared with the caller.
        // apduLists must not be null.
        this.apduLists.addAll(apduLists);
    }

    @Override
    public List<Byte> getData() {
        List<Byte> tmpDatas = new ArrayList<>();

        tmpDatas.addAll(mac);
        tmpDatas.add(macCtlField);
        tmpDatas.add(makeLlcCtrlField());
        tmpDatas.add(secHeader);
        tmpDatas.add(option);
        tmpDatas.add(did);
        tmpDatas.add(actionType);
        tmpDatas.add(channelRqFlag);
        tmpDatas.add(channelID);
        int apduListSize = apduLists.size();
        // The count and each length keep only their low 8 bits, so a count of 300 would be written
        // as 44. Two APDUs of 5 and 3 bytes give 02, 05, five bytes, 03, three bytes.
        tmpDatas.add((byte) apduListSize);

        for (int i = 0; i < apduListSize; i ++) {
            tmpDatas.add((byte) apduLists.get(i).size());
            tmpDatas.addAll(apduLists.get(i));
        }

        return tmpDatas;
    }
}
