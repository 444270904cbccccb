/*
 * Plain mutable holder for the values of one card record: toll network, station and lane numbers,
 * timestamps, gantry number, plate, vehicle and amount fields, plus the whole record as a hex
 * string. Each field is set and read only through its own setter and getter, with no parsing or
 * checks, so callers fill it one field at a time. Most fields are strings, while vehicleAlex,
 * totalMass and transAmounts are ints.
 */
package com.lannovio.etc.sdk.core.entity;

public class CardFile0019 {
	/**
	 * The string fields start null, and no setter checks their length, format or content, so a
	 * getter returns whatever was last stored.
	 */
	private String complexConsumeFlag;
	private String recordLen;
	private String appLockFlag;
	private String tollNetNo;
	private String tollStationNo;
	private String tollLaneNo;
	private String timestamp; 
	
	private String vehicleModel; 
	private String entryExitStatus; 
	private String etcGantryNo; 

	private String passGantryTimestamp; 

	private String vehiclePlateNumber; 
	private String vehiclePlateColor;
 
	/**
	 * The int fields start at 0, so an unset vehicleAlex, totalMass or transAmounts reads the same
	 * as a stored zero.
	 */
	private int vehicleAlex; 
	private int totalMass;

	private String vehicleStatus;

	private int transAmounts;

	/**
	 * Setting this hex form does not fill any other field, and setting the other fields does not
	 * rebuild it, so keeping the two in step is up to the caller.
	 */
	private String cardFile0019HexStr;
	
	public String getComplexConsumeFlag() {
		return complexConsumeFlag;
	}

	public void setComplexConsumeFlag(String complexConsumeFlag) {
		this.complexConsumeFlag = complexConsumeFlag;
	}

	public String getRecordLen() {
		return recordLen;
	}

	public void setRecordLen(String recordLen) {
		this.recordLen = recordLen;
	}

	public String getAppLockFlag() {
		return appLockFlag;
	}

	public void setAppLockFlag(String appLockFlag) {
		this.appLockFlag = appLockFlag;
	}

	public String getTollNetNo() {
		return tollNetNo;
	}

	public void setTollNetNo(String tollNetNo) {
		this.tollNetNo = tollNetNo;
	}

	public String getTollStationNo() {
		return tollStationNo;
	}

	public void setTollStationNo(String tollStationNo) {
		this.tollStationNo = tollStationNo;
	}

	public String getTollLaneNo() {
		return tollLaneNo;
	}

	public void setTollLaneNo(String tollLaneNo) {
		this.tollLaneNo = tollLaneNo;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getVehicleModel() {
		return vehicleModel;
	}

	public void setVehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}

	public String getEntryExitStatus() {
		return entryExitStatus;
	}

	public void setEntryExitStatus(String entryExitStatus) {
		this.entryExitStatus = entryExitStatus;
	}

	public String getEtcGantryNo() {
		return etcGantryNo;
	}

	public void setEtcGantryNo(String etcGantryNo) {
		this.etcGantryNo = etcGantryNo;
	}

	public String getPassGantryTimestamp() {
		return passGantryTimestamp;
	}

	public void setPassGantryTimestamp(String passGantryTimestamp) {
		this.passGantryTimestamp = passGantryTimestamp;
	}

	public String getVehiclePlateNumber() {
		return vehiclePlateNumber;
	}

	public void setVehiclePlateNumber(String vehiclePlateNumber) {
		this.vehiclePlateNumber = vehiclePlateNumber;
	}

	public String getVehiclePlateColor() {
		return vehiclePlateColor;
	}

	public void setVehiclePlateColor(String vehiclePlateColor) {
		this.vehiclePlateColor = vehiclePlateColor;
	}

	public int getVehicleAlex() {
		return vehicleAlex;
	}

	/**
	 * Any int is accepted, including negative values; nothing here limits the range.
	 */
	public void setVehicleAlex(int vehicleAlex) {
		this.vehicleAlex = vehicleAlex;
	}

	public int getTotalMass() {
		return totalMass;
	}

	public void setTotalMass(int totalMass) {
		this.totalMass = totalMass;
	}

	public String getVehicleStatus() {
		return vehicleStatus;
	}

	public void setVehicleStatus(String vehicleStatus) {
		this.vehicleStatus = vehicleStatus;
	}

	public int getTransAmounts() {
		return transAmounts;
	}

	public void setTransAmounts(int transAmounts) {
		this.transAmounts = transAmounts;
	}

	public String getCardFile0019HexStr() {
		return cardFile0019HexStr;
	}

	public void setCardFile0019HexStr(String cardFile0019HexStr) {
		this.cardFile0019HexStr = cardFile0019HexStr;
	}
}
