/*
 * Holds one vehicle record read from an OBU as plain mutable fields, with a getter and a setter
 * for each. Plate colour, vehicle type and user type are each kept twice, as display text and as
 * an integer code, and the class never derives one form from the other, so whoever fills the
 * object must set both. Most string fields start as the empty string and numeric fields as 0, but
 * vin, reserve and vehicleInfoPlaintext start as null. No setter checks ranges or how one field
 * relates to another.
 */
package com.lannovio.etc.sdk.core.entity;

/**
 * 从OBU读取到的车辆信息
 *
 */
public class ObuVehInfo {
	/**
	 * 自定义车辆信息类型:
	 * 0：成功读取到车牌信息
	 * 1：成功读取到车型信息
	 * 2：成功读取到VIN信息
	 * 3：成功读取到车辆信息扩展文件
	 */
	private int myVehType;


	/**
	 * Stored as an int rather than a boolean and left at 0 until setIsBlack is called; no code in
	 * this class gives its values a meaning or checks them.
	 */
	private int isBlack;





	/**
	 * 车牌号
	 */
	private String licencePlateNum = "";
	/**
	 * 车牌号的十六进制ASCII码
	 */
	private String licencePlateNumAsHex = "";
	/**
	 * 车牌颜色，蓝、黄、黑、白、渐变绿，黄绿双拼，蓝白渐变，临时车牌，未知，无车牌
	 */
	private String licencePlateColor = "";
	/**
	 * 车牌颜色的Integer值，其值为0-9
	 */
	private int licencePlateColorAsInt = 0;
	
	/**
	 * 车辆类型
	 */
	private String vehicleType = "";
	/**
	 * 车辆类型的Integer值，其值为0-16
	 */
	private int vehicleTypeAsInt = 0;

	/**
	 * 用户类型： 0：未知; 1:个人; 2:公商
	 */
	private String vehicleUserType = "";
	/**
	 * 用户类型的Integer值，其值为0-2
	 */
	private int vehicleUserTypeAsInt = 0;

	/**
	 * 车辆长度，cm
	 */
	private int vehicleLength = 0;
	/**
	 * 车辆宽度，cm
	 */
	private int vehicleWidth = 0;
	/**
	 * 车辆高度，cm
	 */
	private int vehicleHeight = 0;
	/**
	 * 车辆轮数，个
	 */
	private int vehicleWheels = 0;
	/**
	 * 车辆轴数，个
	 */
	private int vehicleAxles = 0;

	/**
	 * 车辆轮轴
	 */
	private int vehicleWheelBase = 0;

	/**
	 * 车辆轮限/座位限制
	 */
	private int weitghtOrSeatLimits = 0;

	/**
	 * 车辆描述
	 */
	private String vehicleDescription = "";
	/**
	 * 发动机号
	 */
	private String vehicleEngineNumber = "";

	/**
	 * 车辆限重
	 */
	private int vehicleWeightLimits ;
	/**
	 * 车辆自重
	 */
	private int curbWeight ;
	/**
	 * 车辆总质量
	 */
	private int totalMass ;
	/**
	 * 车辆座位限制
	 */
	private int seatLimits ;

	/**
	 * VIN:车辆识别代号
	 */
	private String vin ;

	/**
	 * 保留：车辆 ID，车架号
	 */
	private String reserve ;

	/**
	 * 易读的车辆信息
	 */
	private String vehicleInfoPlaintext;

	
	public int getMyVehType() {
		return myVehType;
	}

	/**
	 * Takes any int; the 0 to 3 codes listed on the field are not enforced here.
	 */
	public void setMyVehType(int myVehType) {
		this.myVehType = myVehType;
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

	/**
	 * Independent of licencePlateNum: setting one does not update the other, so the caller must
	 * keep the text and its hex ASCII form consistent.
	 */
	public void setLicencePlateNumAsHex(String licencePlateNumAsHex) {
		this.licencePlateNumAsHex = licencePlateNumAsHex;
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

	/**
	 * No range check against 0-9, and licencePlateColor is not updated from this value; both forms
	 * must be set separately.
	 */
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

	/**
	 * Accepts values outside 0-16 unchanged and leaves the vehicleType text as it was.
	 */
	public void setVehicleTypeAsInt(int vehicleTypeAsInt) {
		this.vehicleTypeAsInt = vehicleTypeAsInt;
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

	/**
	 * Same rule as the other coded pairs: the int is stored as given and vehicleUserType is not
	 * touched.
	 */
	public void setVehicleUserTypeAsInt(int vehicleUserTypeAsInt) {
		this.vehicleUserTypeAsInt = vehicleUserTypeAsInt;
	}

	public int getVehicleLength() {
		return vehicleLength;
	}

	public void setVehicleLength(int vehicleLength) {
		this.vehicleLength = vehicleLength;
	}

	public int getVehicleWidth() {
		return vehicleWidth;
	}

	public void setVehicleWidth(int vehicleWidth) {
		this.vehicleWidth = vehicleWidth;
	}

	public int getVehicleHeight() {
		return vehicleHeight;
	}

	public void setVehicleHeight(int vehicleHeight) {
		this.vehicleHeight = vehicleHeight;
	}

	public int getVehicleWheels() {
		return vehicleWheels;
	}

	public void setVehicleWheels(int vehicleWheels) {
		this.vehicleWheels = vehicleWheels;
	}

	public int getVehicleAxles() {
		return vehicleAxles;
	}

	public void setVehicleAxles(int vehicleAxles) {
		this.vehicleAxles = vehicleAxles;
	}

	public int getVehicleWheelBase() {
		return vehicleWheelBase;
	}

	public void setVehicleWheelBase(int vehicleWheelBase) {
		this.vehicleWheelBase = vehicleWheelBase;
	}

	public int getWeitghtOrSeatLimits() {
		return weitghtOrSeatLimits;
	}

	/**
	 * This combined limit is a separate field from vehicleWeightLimits and seatLimits; setting any
	 * one of them leaves the other two unchanged.
	 */
	public void setWeitghtOrSeatLimits(int weitghtOrSeatLimits) {
		this.weitghtOrSeatLimits = weitghtOrSeatLimits;
	}

	public String getVehicleDescription() {
		return vehicleDescription;
	}

	public void setVehicleDescription(String vehicleDescription) {
		this.vehicleDescription = vehicleDescription;
	}

	public String getVehicleEngineNumber() {
		return vehicleEngineNumber;
	}

	public void setVehicleEngineNumber(String vehicleEngineNumber) {
		this.vehicleEngineNumber = vehicleEngineNumber;
	}

	public int getVehicleWeightLimits() {
		return vehicleWeightLimits;
	}

	public void setVehicleWeightLimits(int vehicleWeightLimits) {
		this.vehicleWeightLimits = vehicleWeightLimits;
	}

	public int getCurbWeight() {
		return curbWeight;
	}

	public void setCurbWeight(int curbWeight) {
		this.curbWeight = curbWeight;
	}

	public int getTotalMass() {
		return totalMass;
	}

	public void setTotalMass(int totalMass) {
		this.totalMass = totalMass;
	}

	public int getSeatLimits() {
		return seatLimits;
	}

	public void setSeatLimits(int seatLimits) {
		this.seatLimits = seatLimits;
	}

	/**
	 * Returns null rather than an empty string if setVin has never been called, unlike the plate
	 * and type text fields.
	 */
	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	public String getVehicleInfoPlaintext() {
		return vehicleInfoPlaintext;
	}

	/**
	 * This is the only field toString reads, so the object prints whatever text is set here,
	 * whatever the other fields hold.
	 */
	public void setVehicleInfoPlaintext(String vehicleInfoPlaintext) {
		this.vehicleInfoPlaintext = vehicleInfoPlaintext;
	}

	public int getIsBlack() {
		return isBlack;
	}

	public void setIsBlack(int isBlack) {
		this.isBlack = isBlack;
	}

	/**
	 * Returns vehicleInfoPlaintext directly, which is null until set; string concatenation then
	 * shows "null", while calling a method on the result throws NullPointerException.
	 */
	@Override
	public String toString() {
		return vehicleInfoPlaintext;
	}
}
