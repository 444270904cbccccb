/*
 * A request of six string fields: a sub-merchant number, an OBU id, an issue value, secret info, a
 * card id and a card network number. It only stores these values and offers no logic.
 */
package com.lannovio.etc.sdk.api.parking.cloud.xlapi.model;

public class ObuVehDecryptReq {
    private String sub_merchant_no;
    private String obu_id;
    /**
     * Named issue, not issue_id as in GetConsumeMacReq, so code that copies between the two
     * classes must map this name by hand.
     */
    private String issue;
    /**
     * Held as an opaque string. This class neither encodes nor inspects it.
     */
    private String secret_info;
    private String card_id;
    private String card_net_no;

    public String getSub_merchant_no() {
        return sub_merchant_no;
    }

    public void setSub_merchant_no(String sub_merchant_no) {
        this.sub_merchant_no = sub_merchant_no;
    }

    public String getObu_id() {
        return obu_id;
    }

    public void setObu_id(String obu_id) {
        this.obu_id = obu_id;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getSecret_info() {
        return secret_info;
    }

    public void setSecret_info(String secret_info) {
        this.secret_info = secret_info;
    }

    public String getCard_id() {
        return card_id;
    }

    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }

    public String getCard_net_no() {
        return card_net_no;
    }

    public void setCard_net_no(String card_net_no) {
        this.card_net_no = card_net_no;
    }
}
