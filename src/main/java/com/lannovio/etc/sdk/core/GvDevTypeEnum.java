/*
 * Names the two ways a handset connects to the device: serial or USB.
 */
package com.lannovio.etc.sdk.core;

/**
 * 手机连接类型
 */
public enum GvDevTypeEnum {
	HANDSET_TYPE_SERIAL,
	HANDSET_TYPE_USB
}
