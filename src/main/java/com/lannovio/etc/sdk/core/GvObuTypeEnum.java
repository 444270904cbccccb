/*
 * Names the OBU kinds: single chip, double chip, CPC, or undefined.
 */
package com.lannovio.etc.sdk.core;

/**
 * 车载单元类型
 */
public enum GvObuTypeEnum {
	SINGLE_CHIP,
	DOUBLE_CHIP,
	CPC,
    UNDEFINDED
}
