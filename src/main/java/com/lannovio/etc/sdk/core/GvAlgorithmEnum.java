/*
 * Names the two encryption algorithm types the SDK supports, DES and SM4.
 */
package com.lannovio.etc.sdk.core;

/**
 * 加密算法类型
 */
public enum GvAlgorithmEnum {
	DES,
	SM4
}
