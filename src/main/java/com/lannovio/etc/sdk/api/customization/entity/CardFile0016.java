/*
 * Holds the fields of card file 0016, decoded from the hex text of a read response. setCard0016
 * cuts the text at fixed offsets, two hex characters per byte. It keeps the flags, ID number and
 * ID type as hex, and turns only the name bytes into text.
 */
package com.lannovio.etc.sdk.api.customization.entity;

import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.io.UnsupportedEncodingException;

public class CardFile0016 {

    /**
     * Raw hex of the whole file; setHexStr0016 replaces it without reparsing the other fields.
     */
    private String hexStr0016;
    //身份类型标识 1
    private String idFalg;
    //员工卡标识 1
    private String staffFlag;
    //姓名 20
    private String name;
    //身份证号码 32
    private String idNumer;
    //证件类型 1
    private String idType;


    public String getIdFalg() {
        return idFalg;
    }

    public void setIdFalg(String idFalg) {
        this.idFalg = idFalg;
    }

    public String getStaffFlag() {
        return staffFlag;
    }

    public void setStaffFlag(String staffFlag) {
        this.staffFlag = staffFlag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdNumer() {
        return idNumer;
    }

    public void setIdNumer(String idNumer) {
        this.idNumer = idNumer;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idTyep) {
        this.idType = idTyep;
    }

    public String getHexStr0016() {
        return hexStr0016;
    }

    public void setHexStr0016(String hexStr0016) {
        this.hexStr0016 = hexStr0016;
    }

    /**
     * 根据16进制字符串设置卡相关信息
     */
    public void setCard0016(String hex0016) {
        // Needs at least 110 hex characters, the 55 bytes that readCard0016 in HandsetSDK checks
        // for: the flag bytes at 0-4, the name at 4-44, the ID number at 44-108 and the type at
        // 108-110. Shorter input throws StringIndexOutOfBoundsException.
        this.hexStr0016 = hex0016;
        //身份类型标识 1
        this.idFalg = hex0016.substring(0,2);
        //员工卡标识 1
        this.staffFlag = hex0016.substring(2,4);
        //姓名 20
        byte[] binName = GvConvertUtils.hexStringToBytes(hexStr0016.substring(4,44));
        try {
            this.name = new String(binName,"GB2312");
        } catch (UnsupportedEncodingException e) {
            // If GB2312 is unavailable, the name keeps its previous value and parsing goes on.
            e.printStackTrace();
        }
        //身份证号 32
        this.idNumer = hex0016.substring(44,108);
        //证件类型 1
        this.idType = hex0016.substring(108,110);
    }

    @Override
    public String toString() {
        return "CardFile0016{" +
                "idFalg='" + idFalg + '\'' +
                ", staffFlag='" + staffFlag + '\'' +
                ", name='" + name + '\'' +
                ", idNumer='" + idNumer + '\'' +
                ", idType='" + idType + '\'' +
                '}';
    }
}
