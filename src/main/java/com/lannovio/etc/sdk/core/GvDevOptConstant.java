/*
 * Integer constants for channel types, the channel numbers under each type, and the two consume
 * methods.
 */
package com.lannovio.etc.sdk.core;

/**
 * 设备操作关键常量
 */
public class GvDevOptConstant {
	// 设置DSRC关键参数时需要的常量
	public static final int CHANNEL_TYPE_DSRC = 0;
	public static final int DSRC_CHANNEL_ICC = 0;

	public static final int CHANNEL_TYPE_OBU = 1;
	/**
	 * The ICC channel number depends on its type: it is 1 under the OBU type but 0 under DSRC.
	 */
	public static final int OBU_CHANNEL_ICC = 1;
	public static final int OBU_CHANNEL_ESAM = 2;

	// 消费方法参数
	public static final int CONSUME_METHOD_COMPLEX = 0;	// 复杂交易
	public static final int CONSUME_METHOD_SIMPLE = 1;	// 简单交易
}
