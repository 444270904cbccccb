/*
 * Two choices, LOCAL and CLOUD, with no behaviour attached here.
 */
package com.lannovio.etc.sdk.core.entity;

public enum KeyChannel {
	LOCAL,
	CLOUD,
}
