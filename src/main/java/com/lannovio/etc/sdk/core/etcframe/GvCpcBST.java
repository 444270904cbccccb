/*
 * Builds the outgoing BST beacon frame for CPC cards. The constructor fixes the channel, beacon ID
 * and which optional parts are present, raising one option-indicator bit per part. getData then
 * serializes the fields in a fixed order, appends only the parts whose flags are set, and stamps
 * the current time on each call. With no optional parts the frame is 24 bytes. Each preread file
 * adds an offset byte and a length byte, and the broadcast and acknowledge lists add their own
 * lengths.
 */
package com.lannovio.etc.sdk.core.etcframe;

import com.lannovio.etc.sdk.core.entity.CpcPrereadFile;
import com.lannovio.etc.sdk.core.entity.CpcPrereadInfo;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GvCpcBST implements GvIEtcRequest {

    /** OBU MAC ID. size is 4 */
    private byte[] mac = {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
    private byte macCtlField = (byte)0x50;
    private byte llcCtlField = (byte)0x03;
    private byte secHeader = (byte)0x91;
    /** BST Flag */
    private byte bstFlag = (byte)0xc0;
    /** beacon id */
    private byte[] beaconId = new byte[4];
    /** unix time */
    private byte[] unixTime;
    /** channel */
    private byte channel = (byte)0x00;
    /** Mand Applications */
    private byte mandApplications = (byte)0x01;
    /** Application ID */
    private byte applicationID = (byte)0x42;
    /** ICC TransMode */
    private byte iccTransMode = (byte)0x87;
    /** Pretreat Para */
    private byte pretreatPara = (byte)0x31;

    /** Option Indicator */
    private byte optionIndicator = (byte)0x00;
    /** 预取 ef01 in 3f00 */
    private byte ef01LenIn3F00 = (byte)0x1E;
    /** 预取 ef03 in df01 offset */
    private byte ef03Offset = (byte)0x00;
    /** 预取 ef03 in df01 length */
    private byte ef03Len = (byte)0x0A;
    /** 预取 ef01 in df01 offset */
    private byte ef01Offset = (byte)0x00;
    /** 预取 ef01 in df01 length */
    private byte ef01Len = (byte)0x0A;
    /** 预取 ef02 in df01 offset */
    private byte ef02Offset = (byte)0x00;
    /** 预取 ef02 in df01 length */
    private byte ef02Len = (byte)0x0A;
    /** Profile List */
    private byte profileList = (byte)0x00;



    /**
     * Each flag decides both the option-indicator bit set in the constructor and whether getData
     * appends the matching bytes, so the bits and the appended parts always agree.
     */
    private boolean pretreatEf03Flag  = false;
    private boolean pretreatEf01Flag  = false;
    private boolean pretreatEf02Flag  = false;
    private boolean broadcastFlag     = false;
    private boolean ackParamFlag      = false;

    /**
     * These are the instance's own lists, filled by copying the caller's elements, so later
     * changes to the caller's lists do not alter the frame.
     */
    private List<Byte> broadcastPathInfo = new ArrayList<>(2);
    private List<Byte> ackParamInfo = new ArrayList<>(2);

    public GvCpcBST(byte channel, byte[] beaconId,
                    HashMap<CpcPrereadFile, CpcPrereadInfo> cpcPrereadInfoMap,
                    List<Byte> broadcastPathInfo,
                    List<Byte> ackParamInfo)
    {
        this.channel = channel;
        // Only a four-byte ID is used, and its first byte is replaced by 0xa0, so
        // {0x12,0x34,0x56,0x78} becomes {0xa0,0x34,0x56,0x78}. A null or differently sized ID
        // leaves all four bytes zero.
        if (beaconId != null && beaconId.length == 4) {
            this.beaconId[0] = (byte) 0xa0;
            for (int i = 1; i < beaconId.length; i++)
                this.beaconId[i] = beaconId[i];
        }

        if (cpcPrereadInfoMap != null) {
            CpcPrereadInfo cpcPrereadInfo;

            // A present key sets the file's bit and takes the offset and length from its entry.
            // The bits are EF03 0x80, EF01 0x40 and EF02 0x20, so a map holding EF03 and EF02
            // gives 0xA0.
            if (cpcPrereadInfoMap.containsKey(CpcPrereadFile.EF03)) {
                cpcPrereadInfo = cpcPrereadInfoMap.get(CpcPrereadFile.EF03);
                pretreatEf03Flag = true;
                this.optionIndicator = (byte)((this.optionIndicator | 0x80) & 0xff);
                this.ef03Offset = cpcPrereadInfo.getOffset();
                this.ef03Len = cpcPrereadInfo.getReadLen();
            }

            if (cpcPrereadInfoMap.containsKey(CpcPrereadFile.EF01)) {
                cpcPrereadInfo = cpcPrereadInfoMap.get(CpcPrereadFile.EF01);
                pretreatEf01Flag = true;
                this.optionIndicator = (byte)((this.optionIndicator | 0x40) & 0xff);
                this.ef01Offset = cpcPrereadInfo.getOffset();
                this.ef01Len = cpcPrereadInfo.getReadLen();
            }

            if (cpcPrereadInfoMap.containsKey(CpcPrereadFile.EF02)) {
                cpcPrereadInfo = cpcPrereadInfoMap.get(CpcPrereadFile.EF02);
                pretreatEf02Flag = true;
                this.optionIndicator = (byte)((this.optionIndicator | 0x20) & 0xff);
                this.ef02Offset = cpcPrereadInfo.getOffset();
                this.ef02Len = cpcPrereadInfo.getReadLen();
            }
        }

        // Any non-null list, even an empty one, sets bit 0x10; an empty list then adds no bytes
        // while the bit stays set.
        if (broadcastPathInfo != null) {
            this.broadcastFlag = true;
            this.optionIndicator = (byte) ((this.optionIndicator | 0x10) & 0xff);
            this.broadcastPathInfo.clear();
            this.broadcastPathInfo.addAll(broadcastPathInfo);
        }

        // Same rule as the broadcast list, with bit 0x08.
        if (ackParamInfo != null) {
            this.ackParamFlag = true;
            this.optionIndicator = (byte) ((this.optionIndicator | 0x08) & 0xff);
            this.ackParamInfo.clear();
            this.ackParamInfo.addAll(ackParamInfo);
        }
    }

    @Override
    public List<Byte> getData() {
        List<Byte> tmpBstData = new ArrayList<>();

        tmpBstData.addAll(GvConvertUtils.convertByteArray(mac));
        tmpBstData.add(macCtlField);
        tmpBstData.add(llcCtlField);
        tmpBstData.add(secHeader);
        tmpBstData.add(bstFlag);
        tmpBstData.addAll(GvConvertUtils.convertByteArray(beaconId));
        // The time is taken when the frame is serialized, not at construction, so each call
        // carries the moment its frame was built.
        unixTime = getUnixTime();
        tmpBstData.addAll(GvConvertUtils.convertByteArray(unixTime));
        tmpBstData.add(channel);
        tmpBstData.add(mandApplications);
        tmpBstData.add(applicationID);
        tmpBstData.add(iccTransMode);
        tmpBstData.add(pretreatPara);
        tmpBstData.add(optionIndicator);
        tmpBstData.add(ef01LenIn3F00);
        // The offset and length pairs follow the bit order 0x80, 0x40, 0x20, then come the
        // broadcast and acknowledge data, and the profile list byte always closes the frame.
        if (pretreatEf03Flag) {
            tmpBstData.add(ef03Offset);
            tmpBstData.add(ef03Len);
        }
        if (pretreatEf01Flag) {
            tmpBstData.add(ef01Offset);
            tmpBstData.add(ef01Len);
        }
        if (pretreatEf02Flag) {
            tmpBstData.add(ef02Offset);
            tmpBstData.add(ef02Len);
        }
        if (broadcastFlag) {
            tmpBstData.addAll(broadcastPathInfo);
        }
        if (ackParamFlag) {
            tmpBstData.addAll(ackParamInfo);
        }
        tmpBstData.add(profileList);

        return tmpBstData;
    }

    /**
     * Gives seconds since the epoch as the low 32 bits in big-endian order: 1600000000 is
     * 0x5F5E1000, giving 5F 5E 10 00.
     */
    private byte[] getUnixTime() {
        long tt = System.currentTimeMillis() / 1000L;
        byte[] tmpTimes = new byte[4];
        // The byte cast keeps only bits 24 to 31, whatever the mask leaves above them.
        tmpTimes[0] = (byte)((tt & 0xff000000) >> 24);
        tmpTimes[1] = (byte) ((tt & 0xff0000) >> 16);
        tmpTimes[2] = (byte) ((tt & 0xff00) >> 8);
        tmpTimes[3] = (byte) (tt & 0xff);

        return tmpTimes;
    }
}
