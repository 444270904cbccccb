package com.lannovio.etc.sdk.core.entity;

import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

/**
 * OBU系统信息：VST中的26字节系统信息文件，加上第27字节的OBU状态(拆卸标志)。
 */
public class ObuSysInfo {
	/**
	 * Unset until setSysInfoBytes receives at least 27 bytes. Each string field holds uppercase
	 * hex, so provider, for example, is 16 characters for its 8 bytes.
	 */
	private String provider;
	private String contractType;
	private String contractVersion;
	private String serialNumber;
	private String signedDate;
	private String expiredDate;
	private int tearFlag;
	private String obuId;
	private byte[] sysInfoBytes;

	public String getProvider() {
		return provider;
	}

	public String getContractType() {
		return contractType;
	}

	public String getContractVersion() {
		return contractVersion;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSignedDate() {
		return signedDate;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	/**
	 * 0x00表示OBU已被拆卸。
	 */
	public int getTearFlag() {
		return tearFlag;
	}

	public String getObuId() {
		return obuId;
	}

	public void setObuId(String obuId) {
		this.obuId = obuId;
	}

	/**
	 * Layout by offset: 0-7 provider, 8 contract type, 9 contract version, 10-17 serial number,
	 * 18-21 signed date, 22-25 expiry date, 26 tear flag. Arrays shorter than 27 bytes are ignored.
	 */
	public void setSysInfoBytes(byte[] sysInfoBytes) {
		if ((null != sysInfoBytes) && (sysInfoBytes.length >= 27)) {
			// The copy means later changes to the caller's array affect neither this stored array
			// nor toString. Bytes beyond the 27th are kept too.
			this.sysInfoBytes = sysInfoBytes.clone();
			provider = GvConvertUtils.bytesToHexString(sysInfoBytes, 0, 8);
			contractType = GvConvertUtils.bytesToHexString(sysInfoBytes, 8, 1);
			contractVersion = GvConvertUtils.bytesToHexString(sysInfoBytes, 9, 1);
			serialNumber = GvConvertUtils.bytesToHexString(sysInfoBytes, 10, 8);
			signedDate = GvConvertUtils.bytesToHexString(sysInfoBytes, 18, 4);
			expiredDate = GvConvertUtils.bytesToHexString(sysInfoBytes, 22, 4);
			// & 0xFF yields 0 to 255, so a flag byte of 0x80 reads as 128 rather than -128.
			tearFlag = sysInfoBytes[26] & 0xFF;
		}
	}

	@Override
	public String toString() {
		// Prints every stored byte, including any beyond the 27th, and returns null until a valid
		// array has been set. An array that was too short leaves the earlier values unchanged.
		return (null != sysInfoBytes) ? GvConvertUtils.bytesToHexString(sysInfoBytes, sysInfoBytes.length) : null;
	}
}
