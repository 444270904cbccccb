/*
 * Parses one raw entry/exit record of at least 30 bytes into vehicle, plate, toll gate, lane, time
 * and status fields, and keeps the whole record as hex. Getters give both raw int codes and
 * Chinese text for plate colour, DSRC status and entry/exit status. The status flag and the
 * worker, shift, axle, mass and reserve fields are never filled by parsing, only by their own
 * setters.
 */
package com.lannovio.etc.sdk.core.entity;

import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CpcEntryExitInfo {
	private boolean bOK;
	
	private int vehicleType;
	private String hexPlateNumber;
	private int plateColor;
	private String hexRoadNetworkNumber;
	private String hexTollGate;
	private int laneNumber;
	private int entryTime;
	private int dsrcStatus;
	private int entryExitStatus;
	private int vehicleClass;
	
	private String wokerId;
	private int entryShift;
	private int vehAxle;
	private int vehTotalMass;
	private int vehLimitWeight;
	private byte specialVehInfo;
	private String reserve;
	
	private String hexEF01Info;
	
	public CpcEntryExitInfo() {
		init();
	}
	
	/**
	 * The hex strings start empty rather than null, so their getters return "" before any parse;
	 * the ints start at 0.
	 */
	private void init() {
		bOK = false;

		hexPlateNumber = "";
		hexRoadNetworkNumber = "";
		hexTollGate = ""; 
		
		hexEF01Info = "";
	}
	
	public void setStatus(boolean status) {
		bOK = status;
	}
	
	public boolean getStatus() {
		return bOK;
	}
	
	/**
	 * Input that is null or shorter than 30 bytes changes nothing. Bytes 0 to 25 are decoded; any
	 * later bytes appear only in hexEF01Info. The status flag is not set here.
	 */
	public void setEntryExitInfo(byte[] EF01) {
		if (null != EF01 && EF01.length >= 30) { 
			hexEF01Info = GvConvertUtils.bytesToHexString(EF01, EF01.length);

			// Masking with 0xFF keeps each single-byte code in 0..255 instead of letting the sign
			// carry over.
			vehicleType = (int) EF01[0] & 0xFF;
			
			// Despite the field name, the plate comes from bytes 1-12 through byteToString, not as
			// hex.
			hexPlateNumber = GvConvertUtils.byteToString(EF01, 1, 12);

			plateColor = (int)EF01[13] & 0xFF;

			hexRoadNetworkNumber =  GvConvertUtils.bytesToHexString(EF01, 14, 2);

			hexTollGate = GvConvertUtils.bytesToHexString(EF01, 16, 2);

			laneNumber = (int)EF01[18] & 0xFF;

			// Bytes 19-22 are joined big-endian: 00 00 01 00 gives 256. A first byte of 0x80 or
			// more gives a negative int.
			entryTime = 0;
			for (int i = 0; i < 4; i ++) {
				entryTime = entryTime << 8 | ((int)EF01[19+i] & 0xFF);
			}

			dsrcStatus = (int)EF01[23] & 0xFF;
			
			entryExitStatus = (int)EF01[24] & 0xFF;
			
			vehicleClass = (int)EF01[25] & 0xFF;
			
			return;
		}
	}
	
	public String getPlateNumber() {
		return hexPlateNumber;
	}
	
	public int getPlateColor() {
		return plateColor;
	}
	
	public String getPlateColorAsString() {
		String str;
		
		// Codes 0 to 6 each map to a fixed colour name; 0xFF and every other value fall through to
		// the default text.
		switch(plateColor) {
		case 0:
			str = "蓝色";
			break;
		case 1:
			str = "黄色";
			break;
		case 2:
			str = "黑色";
			break;
		case 3:
			str = "白色";
			break;
		case 4:
			str = "渐变绿色";
			break;
		case 5:
			str = "黄绿双拼色";
			break;
		case 6:
			str = "蓝白渐变";
			break;
			
		case 0xFF:
		default:
			str = "未定";
			break;
		}
		
		return str;
	}
	
	public int getVehicleClass() {
		return vehicleClass;
	}
	
	public int getVehicleType() {
		return vehicleType;
	}
	
	public String getRoadNetworkNumber() {
		return hexRoadNetworkNumber;
	}
	
	public String getTollGate() {
		return hexTollGate;
	}
	
	public int getLaneNumber() {
		return laneNumber;
	}
	
	public int getEntryTime() {
		return entryTime;
	}
	
	public String getEntryTimeWithFormat() {
		// entryTime is taken as seconds and multiplied as a long, so large values do not overflow
		// int. The text uses the JVM default time zone.
		Date date = new Date(entryTime * 1000L);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateStr = sdf.format(date);
		
		return dateStr;
	}
	
	public int getDsrcStatus() {
		return dsrcStatus;
	}
	
	public String getDsrcStatusAsString() {
		// Only the value 1 gives the open text; 0 and every other value give the closed text.
		String str = "关闭";
		
		if (dsrcStatus == 1) {
			str = "打开";
		}
		
		return str;
	}
	
	public int getEntryExitStatusIntValue() {
		return entryExitStatus;
	}
	
	public String getEntryExitStatus() {
		String str;
		
		// Only codes 1 and 2 have names; every other value, including the default 0, maps to the
		// undefined text.
		if (entryExitStatus == 1) {
			str = "封闭式MTC入口";
		} else if (entryExitStatus == 2) {
			str = "封闭式MTC出口";
		} else {
			str = "未定义";
		}
		
		return str;
	}
	
	public String getHexEF01Info() {
		return hexEF01Info;
	}

	public String getWokerId() {
		return wokerId;
	}

	/**
	 * wokerId and the fields after it are plain stored values that parsing never touches.
	 */
	public void setWokerId(String wokerId) {
		this.wokerId = wokerId;
	}

	public int getEntryShift() {
		return entryShift;
	}

	public void setEntryShift(int entryShift) {
		this.entryShift = entryShift;
	}

	public int getVehAxle() {
		return vehAxle;
	}

	public void setVehAxle(int vehAxle) {
		this.vehAxle = vehAxle;
	}

	public int getVehTotalMass() {
		return vehTotalMass;
	}

	public void setVehTotalMass(int vehTotalMass) {
		this.vehTotalMass = vehTotalMass;
	}

	public int getVehLimitWeight() {
		return vehLimitWeight;
	}

	public void setVehLimitWeight(int vehLimitWeight) {
		this.vehLimitWeight = vehLimitWeight;
	}

	public byte getSpecialVehInfo() {
		return specialVehInfo;
	}

	public void setSpecialVehInfo(byte specialVehInfo) {
		this.specialVehInfo = specialVehInfo;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}
}
