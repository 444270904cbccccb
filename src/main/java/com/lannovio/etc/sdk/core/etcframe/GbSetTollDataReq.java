/*
 * Assembles the set-toll-data request frame from values fixed at construction. The constructor
 * copies the caller's lists and turns hasTollInfo into bit 0x80 of the option byte. getData builds
 * a new list on each call and includes the toll info offset, length and file only when that bit is
 * set.
 */
package com.lannovio.etc.sdk.core.etcframe;

import java.util.ArrayList;
import java.util.List;

public class GbSetTollDataReq implements GvIEtcRequest {
    private List<Byte> mac;
    private byte macCtlField;
    private byte llcCtlField;
    private byte secHeader;
    private byte option;
    private byte did;
    private byte actionType;  //0x06
    private byte setTollDataRq;
    private byte tollInfoOp;
    private List<Byte> rndRSE;
    private List<Byte> tacParam;
    private List<Byte> tollInfoOffset;
    private byte tollInfoLength;
    private List<Byte> tollInfoFile;
    private byte keyIDForAuthen;

    /**
     * Every list argument is read with addAll, so none may be null. The id is copied without the
     * 4-byte check the response classes apply, and the toll info length is stored as given rather
     * than taken from the file's size.
     */
    public GbSetTollDataReq(List<Byte> obuMacId, boolean hasTollInfo,
                             List<Byte> rndRSE, List<Byte> tacParam,
                             List<Byte> writeTollInfoOffset, byte writeTollInfoLen,
                             List<Byte> writeTollInfoFile, byte keyIDForAuthen) {
        mac = new ArrayList<>(4);
        macCtlField = 0x40;
        llcCtlField = 0x77;
        secHeader = (byte) 0x91;
        option = 0x05;
        did = 0x01;
        actionType = 0x06;
        setTollDataRq = 0x2c;
        this.rndRSE = new ArrayList<>(8);
        this.tacParam = new ArrayList<>(25);
        tollInfoOffset = new ArrayList<>(2);
        tollInfoFile = new ArrayList<>();

        mac.addAll(obuMacId);
        tollInfoOp = hasTollInfo?(byte) 0x80:(byte) 0x00;
        this.rndRSE.addAll(rndRSE);
        this.tacParam.addAll(tacParam);
        this.tollInfoOffset.addAll(writeTollInfoOffset);
        this.tollInfoLength = writeTollInfoLen;
        this.tollInfoFile.addAll(writeTollInfoFile);

        this.keyIDForAuthen = keyIDForAuthen;
    }

    @Override
    public List<Byte> getData() {
        List<Byte> tmpDatas = new ArrayList<>();

        tmpDatas.addAll(mac);
        tmpDatas.add(macCtlField);
        tmpDatas.add(llcCtlField);
        tmpDatas.add(secHeader);
        tmpDatas.add(option);
        tmpDatas.add(did);
        tmpDatas.add(actionType);
        tmpDatas.add(setTollDataRq);
        tmpDatas.add(tollInfoOp);
        tmpDatas.addAll(rndRSE);
        tmpDatas.addAll(tacParam);

        // With an 8-byte random and a 25-byte TAC parameter, the frame is 46 bytes without toll
        // info. With toll info, the 2-byte offset, the length byte and the file add 3 bytes plus
        // the file size.
        if ((tollInfoOp & 0x80) == 0x80) {
            tmpDatas.addAll(tollInfoOffset);
            tmpDatas.add(tollInfoLength);
            tmpDatas.addAll(tollInfoFile);
        }

        tmpDatas.add(keyIDForAuthen);

        return tmpDatas;
    }
}
