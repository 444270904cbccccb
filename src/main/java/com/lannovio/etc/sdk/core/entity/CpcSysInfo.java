/*
 * Splits a hex string of at least 50 characters into provider, card id, version and date fields,
 * also rebuilding the provider as text. setCpcInfo is the only parser; reserve, the MAC and the OK
 * flag come only from their setters.
 */
package com.lannovio.etc.sdk.core.entity;

import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

public class CpcSysInfo {
	private String provider;
	private String providerGbkValue;
	private String cardId;
	private String cardVersion;
	private String signedDate;
	private String expiredDate;
	private String reserve;
	
	private String hexEF01;
	private String hexCpcMac;
	
	private boolean bOK;
	
	/**
	 * Null or shorter input is ignored and the fields keep their earlier values. Character ranges:
	 * 0-15 provider, 16-31 card id, 32-33 version, 34-41 signed date, 42-49 expired date; anything
	 * beyond 50 characters stays only in hexEF01.
	 */
	public void setCpcInfo(String hexEF01) {
		if (null != hexEF01 && hexEF01.length() >= 50) {
			this.hexEF01 = hexEF01;
			
			provider = hexEF01.substring(0, 16);
			
			// The 16 provider hex characters are turned back into 8 bytes so byteToString can
			// render them as text.
			byte change[] = GvConvertUtils.hexStringToBytes(provider);
			providerGbkValue = GvConvertUtils.byteToString(change, 0, 8);
			
			cardId = hexEF01.substring(16, 32);
			cardVersion = hexEF01.substring(32, 34);
			signedDate = hexEF01.substring(34, 42);
			expiredDate = hexEF01.substring(42, 50);

			return;
		}
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getProviderGbkValue() {
		return providerGbkValue;
	}

	public void setProviderGbkValue(String providerGbkValue) {
		this.providerGbkValue = providerGbkValue;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getCardVersion() {
		return cardVersion;
	}

	public void setCardVersion(String cardVersion) {
		this.cardVersion = cardVersion;
	}

	public String getSignedDate() {
		return signedDate;
	}

	public void setSignedDate(String signedDate) {
		this.signedDate = signedDate;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}
	
	public String getHexEF01() {
		return hexEF01;
	}
	
	public void setHexEF01(String hexEF01) {
		this.hexEF01 = hexEF01;
	}
	
	public String getCpcMac() {
		return hexCpcMac;
	}
	
	public void setCpcMac(String hexCpcMac) {
		this.hexCpcMac = hexCpcMac;
	}
	
	public boolean isOK() {
		return bOK;
	}
	
	/**
	 * Parsing never sets this flag, so callers must mark the result OK themselves.
	 */
	public void setOK(boolean bOK) {
		this.bOK = bOK;
	}
}
