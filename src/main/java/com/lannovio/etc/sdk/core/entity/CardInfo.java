/*
 * Decodes a raw card record of at least 43 bytes into named fields, keeping the array itself for
 * toString. setCard0015InfoBytes is the only place that fills the parsed fields from bytes; the
 * plain setters overwrite single fields without touching the array. status and cardBalance are
 * never derived from the bytes and must be set on their own.
 */
package com.lannovio.etc.sdk.core.entity;

import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

public class CardInfo {
	private String provider;
	private String cardType;
	private String cardVersion;
	private String cardId;
	private String signedDate;
	private String expiredDate;

	private String licencePlateNum;
	private String licencePlateNumAsHex;

	private String vehicleUserType;
	private int vehicleUserTypeAsInt;

	private String licencePlateColor;
	private int licencePlateColorAsInt;

	private String vehicleType;
	private int vehicleTypeAsInt;

	private String reserve;

	/**
	 * status and cardBalance are set only through their setters; parsing the byte record leaves
	 * them unchanged.
	 */
	private boolean status;
	private int cardBalance;

	private byte[] card0015InfoBytes;

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardVersion() {
		return cardVersion;
	}

	public void setCardVersion(String cardVersion) {
		this.cardVersion = cardVersion;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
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

	public String getLicencePlateNum() {
		return licencePlateNum;
	}

	public void setLicencePlateNum(String licencePlateNum) {
		this.licencePlateNum = licencePlateNum;
	}

	public String getLicencePlateNumAsHex() {
		return licencePlateNumAsHex;
	}

	public void setLicencePlateNumAsHex(String licencePlateNumAsHex) {
		this.licencePlateNumAsHex = licencePlateNumAsHex;
	}

	public String getVehicleUserType() {
		return vehicleUserType;
	}

	public void setVehicleUserType(String vehicleUserType) {
		this.vehicleUserType = vehicleUserType;
	}

	public int getVehicleUserTypeAsInt() {
		return vehicleUserTypeAsInt;
	}

	public void setVehicleUserTypeAsInt(int vehicleUserTypeAsInt) {
		this.vehicleUserTypeAsInt = vehicleUserTypeAsInt;
	}

	public String getLicencePlateColor() {
		return licencePlateColor;
	}

	public void setLicencePlateColor(String licencePlateColor) {
		this.licencePlateColor = licencePlateColor;
	}

	public int getLicencePlateColorAsInt() {
		return licencePlateColorAsInt;
	}

	public void setLicencePlateColorAsInt(int licencePlateColorAsInt) {
		this.licencePlateColorAsInt = licencePlateColorAsInt;
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}

	public int getVehicleTypeAsInt() {
		return vehicleTypeAsInt;
	}

	public void setVehicleTypeAsInt(int vehicleTypeAsInt) {
		this.vehicleTypeAsInt = vehicleTypeAsInt;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	public int getCardBalance() {
		return cardBalance;
	}

	public void setCardBalance(int cardBalance) {
		this.cardBalance = cardBalance;
	}

	public byte[] getCard0015InfoBytes() {
		return card0015InfoBytes;
	}

	/**
	 * Arrays that are null or shorter than 43 bytes are ignored without error, and every field
	 * keeps its earlier value. Byte layout: 0-7 provider, 8 card type, 9 card version, 10-19 card
	 * id, 20-23 signed date, 24-27 expired date, 28-39 plate, 40 user type, then 41-42 depending
	 * on the version byte.
	 */
	public void setCard0015InfoBytes(byte[] card0015InfoBytes) {
		if ((null != card0015InfoBytes) && (card0015InfoBytes.length >= 43)) {
			// The caller's array is kept by reference, so later writes to it show in toString but
			// not in the fields already parsed.
			this.card0015InfoBytes = card0015InfoBytes;

			provider = GvConvertUtils.bytesToHexString(card0015InfoBytes, 0, 8);
			cardType = GvConvertUtils.bytesToHexString(card0015InfoBytes, 8, 1);
			cardVersion = GvConvertUtils.bytesToHexString(card0015InfoBytes, 9, 1);
			cardId = GvConvertUtils.bytesToHexString(card0015InfoBytes, 10, 10);
			signedDate = GvConvertUtils.bytesToHexString(card0015InfoBytes, 20, 4);
			expiredDate = GvConvertUtils.bytesToHexString(card0015InfoBytes, 24, 4);
			// The same 12 plate bytes are stored twice: once converted to text by byteToString,
			// once as hex.
			licencePlateNum = GvConvertUtils.byteToString(card0015InfoBytes, 28, 12);
			licencePlateNumAsHex = GvConvertUtils.bytesToHexString(card0015InfoBytes, 28, 12);

			vehicleUserType = GvConvertUtils.bytesToHexString(card0015InfoBytes, 40, 1);
			// The byte is widened with its sign, so values 0x80 to 0xFF give negative ints; for
			// example 0x81 gives -127.
			vehicleUserTypeAsInt = card0015InfoBytes[40];

			// The version byte picks the layout. For example, 0x40 reads colour from byte 41 and
			// vehicle type from byte 42, while 0x3F reads colour from byte 42. Because bytes are
			// signed, versions 0x80 and above also take the else branch.
			if (card0015InfoBytes[9] >= 0x40) {
				licencePlateColor = GvConvertUtils.bytesToHexString(card0015InfoBytes, 41, 1);
				licencePlateColorAsInt = card0015InfoBytes[41];

				vehicleType = GvConvertUtils.bytesToHexString(card0015InfoBytes, 42, 1);
				vehicleTypeAsInt = card0015InfoBytes[42];
			} else {
				licencePlateColor = GvConvertUtils.bytesToHexString(card0015InfoBytes, 42, 1);
				licencePlateColorAsInt = card0015InfoBytes[42];
			}

			// reserve is filled only at exactly 50 bytes; for lengths 43-49 or above 50 it keeps
			// its earlier value.
			if (card0015InfoBytes.length == 50) {
				reserve = GvConvertUtils.bytesToHexString(card0015InfoBytes, 43, 7);
			}
		}
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	@Override
	public String toString() {
		if (null != card0015InfoBytes) {
			// Hex of the whole stored array; null until a valid array has been given.
			return GvConvertUtils.bytesToHexString(card0015InfoBytes, card0015InfoBytes.length);
		} else {
			return null;
		}
	}
}
