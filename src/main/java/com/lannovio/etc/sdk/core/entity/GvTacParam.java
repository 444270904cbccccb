/*
 * Assembles the fixed-width byte block used for a TAC: 4 bytes amount, 1 type, 6 terminal id, 4
 * serial number, 7 time and 3 station id, 25 bytes in all. Lists start empty, so an unset field
 * simply drops out of toList, and output shrinks. For example, with only transType set, toBytes
 * yields 1 byte.
 */
package com.lannovio.etc.sdk.core.entity;

import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class GvTacParam {
	/**
	 * The numbers passed to the constructors are initial capacities only; each list starts empty.
	 */
	private List<Byte> transAmount = new ArrayList<Byte>(4);
	private byte transType;
	private List<Byte> terminalId = new ArrayList<Byte>(6);
	private List<Byte> transSn = new ArrayList<Byte>(4);
	private List<Byte> transTime = new ArrayList<Byte>(7);
	private List<Byte> transStationID = new ArrayList<Byte>(3);
	
	/**
	 * The getters return the internal lists themselves, so a caller's edits bypass the size checks
	 * and change what toList emits.
	 */
	public List<Byte> getTransAmount() {
		return transAmount;
	}
	
	/**
	 * Each setter replaces the bytes, so the object can be reused. A wrong-sized or null input is
	 * silently ignored.
	 */
	public void setTransAmount(List<Byte> transAmount) {
		if (null != transAmount && transAmount.size() == 4) {
			this.transAmount.clear();
			this.transAmount.addAll(transAmount);
		}
	}
	
	public byte getTransType() {
		return transType;
	}
	
	public void setTransType(byte transType) {
		this.transType = transType;
	}
	
	public List<Byte> getTerminalId() {
		return terminalId;
	}
	
	public void setTerminalId(List<Byte> terminalId) {
		if (null != terminalId && terminalId.size() == 6) {
			this.terminalId.clear();
			this.terminalId.addAll(terminalId);
		}
	}
	
	public List<Byte> getTransSn() {
		return transSn;
	}
	
	public void setTransSn(List<Byte> transSn) {
		if (null != transSn && transSn.size() == 4) {
			this.transSn.clear();
			this.transSn.addAll(transSn);
		}
	}
	
	public List<Byte> getTransTime() {
		return transTime;
	}
	
	public void setTransTime(List<Byte> transTime) {
		if (null != transTime && transTime.size() == 7) {
			this.transTime.clear();
			this.transTime.addAll(transTime);
		}
	}
	
	public List<Byte> getTransStationID() {
		return transStationID;
	}
	
	public void setTransStationID(List<Byte> transStationID) {
		if (null != transStationID && transStationID.size() == 3) {
			this.transStationID.clear();
			this.transStationID.addAll(transStationID);
		}
	}
	
	/**
	 * The concatenation order is fixed and defines the byte layout, so reordering these lines
	 * changes every produced block.
	 */
	public List<Byte> toList() {
		List<Byte> tmp = new ArrayList<Byte>(25);
		
		tmp.addAll(transAmount);
		tmp.add(transType);
		tmp.addAll(terminalId);
		tmp.addAll(transSn);
		tmp.addAll(transTime);
		tmp.addAll(transStationID);
		
		return tmp;
	}
	
	public byte[] toBytes() {
		return GvConvertUtils.convertListByte(toList());
	}
	
	/**
	 * Hex of the same bytes toBytes builds, covering whatever lengths the lists hold at call time.
	 */
	public String toHexString() {
		byte[] tmp = toBytes();
		return GvConvertUtils.bytesToHexString(tmp, tmp.length);
	}
}
