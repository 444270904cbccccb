/*
 * Pairs an ObuSysInfo with a CardInfo; the no-argument constructor leaves both null until set.
 */
package com.lannovio.etc.sdk.core.entity;

public class EtcInfo {
	private ObuSysInfo obuSysInfo;
	private CardInfo cardInfo;

	public EtcInfo() {

	}

	public EtcInfo(ObuSysInfo obuSysInfo, CardInfo cardInfo) {
		this.obuSysInfo = obuSysInfo;
		this.cardInfo = cardInfo;
	}

	public ObuSysInfo getObuSysInfo() {
		return obuSysInfo;
	}

	public void setObuSysInfo(ObuSysInfo obuSysInfo) {
		this.obuSysInfo = obuSysInfo;
	}

	public CardInfo getCardInfo() {
		return cardInfo;
	}

	public void setCardInfo(CardInfo cardInfo) {
		this.cardInfo = cardInfo;
	}
}
