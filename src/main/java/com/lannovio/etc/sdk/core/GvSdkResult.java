/*
 * Single outcome type for the SDK, covering device, transport, frame-parsing, SDK-level and card
 * (COS) failures. Each constant pairs a numeric code with a Chinese message. valueOf(int) scans
 * the constants in declaration order and returns the first exact match, falling back to
 * UNDEFINED_ERROR. Codes must therefore stay unique: a duplicate would hide every later constant
 * from valueOf. One-byte codes 0x00 to 0xFF hold the SDK's own statuses, while the COS entries use
 * two-byte SW1SW2 values, so the two ranges cannot collide.
 */
package com.lannovio.etc.sdk.core;

/**
 * SDK操作结果。设备状态字节与COS状态字(SW1SW2)按其数值作为结果码，valueOf据此查找，
 * 未定义的值返回UNDEFINED_ERROR。
 */
public enum GvSdkResult {
    SUCCESS(0x00, "操作成功"),

    // DSRC设备执行状态
    DSRC_POWER_ON_FAILED(0x01, "DSRC模块上电失败"),
    /**
     * Device execution statuses occupy 0x01 to 0x0F, with no gaps.
     */
    OPEN_DSRC_FAILED(0x02, "打开DSRC设备失败"),
    CLOSE_DSRC_FAILED(0x03, "关闭DSRC设备失败"),
    FIND_OBU_FAILED(0x04, "寻找OBU失败"),
    OBU_EVENT_REPORT_FAILED(0x05, "OBU事件上报失败"),
    UPDATE_DSRC_FAILED(0x06, "升级DSRC模块失败"),
    CARD_NO_FIND(0x07, "未找到ICC卡"),
    READ_CARD_UID_FAILD(0x08, "读取卡UID失败"),
    CARD_UID_LEN_ERROR(0x09, "卡UID长度错误"),
    READ_CARD_INFO_RSP_LEN_ERROR(0x0A, "读取卡信息响应长度错误"),
    READ_VEH_CHECK_MAC_FAILED(0x0B, "车辆信息MAC校验失败"),
    THE_OBU_HAS_BEEN_REMOVED(0x0C, "OBU已被拆卸"),
    OBU_CARD_LICENSE_PLATE_NUMBER_INCONFORMITY(0x0D, "OBU与卡片车牌号不一致"),
    CONSUME_LICENSE_PLATE_NUMBER_INCONFORMITY(0x0E, "消费车牌号与OBU车牌号不一致"),
    CARD_INSUFFICIENT_BALANCE(0x0F, "卡片余额不足"),

    // 通讯
    DSRC_UART_OPEN_FAILED(0x20, "打开串口失败"),
    /**
     * Serial-port failures use 0x20 to 0x23 and USB failures use 0x24 to 0x29.
     */
    DSRC_UART_TRANSMIT_FAILED(0x21, "串口发送数据失败"),
    DSRC_UART_RECV_DATA_FAILED(0x22, "串口接收数据失败"),
    DSRC_UART_RECV_DATA_TIMEOUT(0x23, "串口接收数据超时"),
    DSRC_USB_CONN_FAILED(0x24, "USB连接失败"),
    DSRC_USB_DISSCONN(0x25, "USB未连接"),
    DSRC_USB_PERMISSION_DENIED(0x26, "USB权限被拒绝"),
    DSRC_USB_SEND_DATA_FAILED(0x27, "USB发送数据失败"),
    DSRC_USB_RECV_DATA_FAILED(0x28, "USB接收数据失败"),
    DSRC_USB_TRANSMIT_FAILED(0x29, "USB传输失败"),

    // 帧校验
    FRAME_ST_ERROR(0x30, "帧头错误"),
    /**
     * General frame checks use 0x30 to 0x38; each specific frame type below has its own 0x10-wide
     * block.
     */
    FRAME_SN_ERROR(0x31, "帧序号错误"),
    FRAME_BCC_ERROR(0x32, "帧BCC校验错误"),
    FRAME_TYPE_ERROR(0x33, "帧类型错误"),
    FRAME_RSP_LEN_ERROR(0x34, "响应帧长度错误"),
    FRAME_TLV_REQ_LEN_ERROR(0x35, "TLV请求长度超限"),
    FRAME_TLV_RSP_HEADER_ERROR(0x36, "TLV响应头错误"),
    FRAME_TLV_RSP_LEN_ERROR(0x37, "TLV响应长度错误"),
    FRAME_433_CHANNEL_RSP_ANT_INDEX_ERROR(0x38, "433通道响应天线号错误"),

    /**
     * VST reply checks use 0x40 to 0x46; in this block and the four that follow, the low nibble 0
     * is the length check.
     */
    FRAME_VST_RSP_LEN_ERROR(0x40, "VST长度错误"),
    FRAME_VST_RSP_MAC_CTRL_FIELD_ERROR(0x41, "VST MAC控制域错误"),
    FRAME_VST_RSP_LLC_CTRL_FIELD_ERROR(0x42, "VST LLC控制域错误"),
    FRAME_VST_RSP_SEC_HEADER_ERROR(0x43, "VST段头错误"),
    FRAME_VST_RSP_FLAG_ERROR(0x44, "VST帧类型错误"),
    FRAME_VST_RSP_APPLICATION_LIST_ERROR(0x45, "VST应用列表错误"),
    FRAME_VST_RSP_DID_ERROR(0x46, "VST DID错误"),

    /**
     * GetSecure reply checks use 0x50 to 0x59.
     */
    FRAME_GET_SECURE_RSP_LEN_ERROR(0x50, "GetSecure响应长度错误"),
    FRAME_GET_SECURE_RSP_MAC_ADDR_ERROR(0x51, "GetSecure响应MAC地址错误"),
    FRAME_GET_SECURE_RSP_MAC_CTRL_FIELD_ERROR(0x52, "GetSecure响应MAC控制域错误"),
    FRAME_GET_SECURE_RSP_SEC_HEADER_ERROR(0x53, "GetSecure响应段头错误"),
    FRAME_GET_SECURE_RSP_FLAG_ERROR(0x54, "GetSecure响应帧类型错误"),
    FRAME_GET_SECURE_RSP_DID_ERROR(0x55, "GetSecure响应DID错误"),
    FRAME_GET_SECURE_RSP_ACTION_RESPONSE_ERROR(0x56, "GetSecure响应ActionResponse错误"),
    FRAME_GET_SECURE_RSP_FID_ERROR(0x57, "GetSecure响应FID错误"),
    FRAME_GET_SECURE_RSP_FILE_LEN_ERROR(0x58, "GetSecure响应文件长度错误"),
    FRAME_GET_SECURE_RSP_STATUS_FIELD_ERROR(0x59, "GetSecure响应状态域错误"),

    /**
     * TransferChannel reply checks use 0x60 to 0x68.
     */
    FRAME_TRANSFER_CHANNEL_RSP_LEN_ERROR(0x60, "TransferChannel响应长度错误"),
    FRAME_TRANSFER_CHANNEL_RSP_MAC_ADDR_ERROR(0x61, "TransferChannel响应MAC地址错误"),
    FRAME_TRANSFER_CHANNEL_RSP_MAC_CTRL_FIELD_ERROR(0x62, "TransferChannel响应MAC控制域错误"),
    FRAME_TRANSFER_CHANNEL_RSP_SEC_HEADER_ERROR(0x63, "TransferChannel响应段头错误"),
    FRAME_TRANSFER_CHANNEL_RSP_FLAG_ERROR(0x64, "TransferChannel响应帧类型错误"),
    FRAME_TRANSFER_CHANNEL_RSP_DID_ERROR(0x65, "TransferChannel响应DID错误"),
    FRAME_TRANSFER_CHANNEL_RSP_ACTION_RESPONSE_ERROR(0x66, "TransferChannel响应ActionResponse错误"),
    FRAME_TRANSFER_CHANNEL_RSP_CHANNELID_ERROR(0x67, "TransferChannel响应通道号错误"),
    FRAME_TRANSFER_CHANNEL_RSP_STATUS_FIELD_ERROR(0x68, "TransferChannel响应状态域错误"),

    /**
     * SetMMI reply checks use 0x70 to 0x77.
     */
    FRAME_SETMMI_RSP_LEN_ERROR(0x70, "SetMMI响应长度错误"),
    FRAME_SETMMI_RSP_MAC_ADDR_ERROR(0x71, "SetMMI响应MAC地址错误"),
    FRAME_SETMMI_RSP_MAC_CTRL_FIELD_ERROR(0x72, "SetMMI响应MAC控制域错误"),
    FRAME_SETMMI_RSP_SEC_HEADER_ERROR(0x73, "SetMMI响应段头错误"),
    FRAME_SETMMI_RSP_FLAG_ERROR(0x74, "SetMMI响应帧类型错误"),
    FRAME_SETMMI_RSP_DID_ERROR(0x75, "SetMMI响应DID错误"),
    FRAME_SETMMI_RSP_ACTION_RESPONSE_ERROR(0x76, "SetMMI响应ActionResponse错误"),
    FRAME_SETMMI_RSP_STATUS_FIELD_ERROR(0x77, "SetMMI响应状态域错误"),

    /**
     * GetTollData reply checks use 0x80 to 0x88.
     */
    FRAME_GET_TOLL_DATA_RSP_LEN_ERROR(0x80, "GetTollData响应长度错误"),
    FRAME_GET_TOLL_DATA_RSP_MAC_ADDR_ERROR(0x81, "GetTollData响应MAC地址错误"),
    FRAME_GET_TOLL_DATA_RSP_MAC_CTRL_FIELD_ERROR(0x82, "GetTollData响应MAC控制域错误"),
    FRAME_GET_TOLL_DATA_RSP_LLC_CTRL_FIELD_ERROR(0x83, "GetTollData响应LLC控制域错误"),
    FRAME_GET_TOLL_DATA_RSP_SEC_HEADER_ERROR(0x84, "GetTollData响应段头错误"),
    FRAME_GET_TOLL_DATA_RSP_FLAG_ERROR(0x85, "GetTollData响应帧类型错误"),
    FRAME_GET_TOLL_DATA_RSP_DID_ERROR(0x86, "GetTollData响应DID错误"),
    FRAME_GET_TOLL_DATA_RSP_ACTION_RESPONSE_ERROR(0x87, "GetTollData响应ActionResponse错误"),
    FRAME_GET_TOLL_DATA_RSP_STATUS_FIELD_ERROR(0x88, "GetTollData响应状态域错误"),

    /**
     * SetTollData reply checks use 0x90 to 0x98, mirroring the GetTollData layout one block
     * higher.
     */
    FRAME_SET_TOLL_DATA_RSP_LEN_ERROR(0x90, "SetTollData响应长度错误"),
    FRAME_SET_TOLL_DATA_RSP_MAC_ADDR_ERROR(0x91, "SetTollData响应MAC地址错误"),
    FRAME_SET_TOLL_DATA_RSP_MAC_CTRL_FIELD_ERROR(0x92, "SetTollData响应MAC控制域错误"),
    FRAME_SET_TOLL_DATA_RSP_LLC_CTRL_FIELD_ERROR(0x93, "SetTollData响应LLC控制域错误"),
    FRAME_SET_TOLL_DATA_RSP_SEC_HEADER_ERROR(0x94, "SetTollData响应段头错误"),
    FRAME_SET_TOLL_DATA_RSP_FLAG_ERROR(0x95, "SetTollData响应帧类型错误"),
    FRAME_SET_TOLL_DATA_RSP_DID_ERROR(0x96, "SetTollData响应DID错误"),
    FRAME_SET_TOLL_DATA_RSP_ACTION_RESPONSE_ERROR(0x97, "SetTollData响应ActionResponse错误"),
    FRAME_SET_TOLL_DATA_RSP_STATUS_FIELD_ERROR(0x98, "SetTollData响应状态域错误"),

    // SDK
    API_PARAMS_ERROR(0xA0, "接口参数错误"),
    /**
     * SDK-level errors use 0xA0 to 0xA3.
     */
    API_UNSUPPORTED(0xA1, "接口不支持"),
    CATCH_EXCEPTION(0xA2, "发生异常"),
    FILE_DOES_NOT_EXIST(0xA3, "文件不存在"),
    /**
     * UNDEFINED_ERROR is also valueOf's fallback, so valueOf(0xFF) and valueOf(0x1234) both return
     * it and cannot be told apart.
     */
    UNDEFINED_ERROR(0xFF, "未定义的错误"),

    // COS状态字
    COS_SW_6100(0x6100, "COS响应61xx：还有数据可返回"),
    /**
     * COS entries store whole SW1SW2 words. valueOf matches exact values only, so 0x6105 itself
     * returns UNDEFINED_ERROR; only 0x6100 maps to COS_SW_6100.
     */
    COS_SW_6200(0x6200, "COS响应6200：数据可能被破坏"),
    /**
     * Likewise, valueOf matches only 0x63C0 to this entry; 0x63C2 returns UNDEFINED_ERROR.
     */
    COS_SW_63C0(0x63C0, "COS响应63Cx：校验失败，剩余重试次数x"),
    COS_SW_6C00(0x6C00, "COS响应6Cxx：Le长度错误"),
    COS_SW_6D00(0x6D00, "COS响应6D00：指令不支持");

    private final int code;
    private final String msg;

    GvSdkResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Linear scan over all constants on every call. The first constant whose code equals the
     * argument wins.
     */
    public static GvSdkResult valueOf(int code) {
        for (GvSdkResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return UNDEFINED_ERROR;
    }
}
