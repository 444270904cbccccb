/*
 * Decrypted vehicle record that post decodes from the response's data object. With the default
 * Gson used there, each field is filled from the JSON key of the same name. Keys absent from the
 * JSON leave their fields null. Only getters are shown, so instances are populated by Gson alone.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi.model;

/**
 * Reply to ObuVehDecryptReq: the decrypted vehicle record, numbers as decimal strings, with the
 * PSAM slot (phy_id) and PSAM id the server used.
 */
public class ObuVehDecryptRsp {
    /**
     * Field names must match the server's JSON keys exactly; renaming one, for example plate_no to
     * plateNo, would leave that value null after decoding.
     */
    private String plate_no;
    private String plate_color;
    private String car_type;
    private String owner_type;
    private String length;
    private String width;
    private String height;
    private String wheel_count;
    private String axle_count;
    private String axle_length;
    private String weight;
    private String desc;
    private String engine;
    private String is_black;
    /**
     * Reported by the server, not taken from the request; obuVehDecrypt sends neither a slot nor a
     * PSAM id.
     */
    private String phy_id;
    private String psam_id;

    public String getPlate_no() {
        return plate_no;
    }

    public String getPlate_color() {
        return plate_color;
    }

    public String getCar_type() {
        return car_type;
    }

    public String getOwner_type() {
        return owner_type;
    }

    public String getLength() {
        return length;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getWheel_count() {
        return wheel_count;
    }

    public String getAxle_count() {
        return axle_count;
    }

    public String getAxle_length() {
        return axle_length;
    }

    public String getWeight() {
        return weight;
    }

    public String getDesc() {
        return desc;
    }

    public String getEngine() {
        return engine;
    }

    public String getIs_black() {
        return is_black;
    }

    public String getPhy_id() {
        return phy_id;
    }

    public String getPsam_id() {
        return psam_id;
    }
}
