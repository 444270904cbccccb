/*
 * Shared constants: the log tag, the SDK version string, device model strings and integer handset
 * type codes.
 */
package com.lannovio.etc.sdk.core;

/**
 * SDK常量
 */
public class SdkConstant {
	/**
	 * Tag that ObuKeepAlive passes to Log.i.
	 */
	public static final String LOG_TAG = "Lannovio";

	// SDK版本
	public static final String SDK_VERSION = "5.0.1";

	// ==============================================================================================================================
	// 机器型号
	public static final String DEV_MODEL_M900 = "TC4_DVT";
	public static final String DEV_MODEL_M700 = "M700";
	public static final String DEV_MODEL_M800 = "M800";
	public static final String DEV_MODEL_P700 = "JDN-AL00";
	public static final String DEV_MODEL_P700_M5 = "JDN2-AL00";
	public static final String DEV_MODEL_P700_SERIAL = "P700";

	// ==============================================================================================================================
	// 类型
	public static final int HANDSET_TYPE_M700 = 0;
	public static final int HANDSET_TYPE_P700 = 1;
	public static final int HANDSET_TYPE_M900 = 2;
	public static final int HANDSET_TYPE_P700_M5 = 3;
}
