/*
 * Builds the getSecure request frame that asks an OBU for encrypted file data. The shared instance
 * from getInstance is configured with the chainable setters, which return the same object, and
 * getData then writes the MAC ID, the control bytes, the fixed request codes, offset, length,
 * random number and the two key IDs. The LLC byte comes from the inherited alternating counter, so
 * each getData call advances it. With a 4-byte MAC, a 2-byte offset and a 4-byte random number the
 * frame is 22 bytes.
 */
package com.lannovio.etc.sdk.core.etcframe;

import java.util.ArrayList;
import java.util.List;

public class GbGetSecureReq extends GbBaseData implements GvIEtcRequest {
	
	/**OBU MAC 模块ID 4bytes*/
	private List<Byte> mac = new ArrayList<Byte>(4);
	
	/**OBU MAC 控制域 1byte。
	 * 初始化：01000000*/
	private byte macCtlField = 0x40;
	
	/** 安全报头1byte,安全方式：不带MAC的明文：1001 0001*/
	private byte secHeader = (byte) 0x91;
	
	/** 请求选项，1byte*/
	private byte option = 0x05;
	
	/** 接口DID，1byte。0x01*/
	private byte did = 0x01;
	
	/** 数据操作类型码，1byte*/
	private byte actionType = 0x00;
	
	/**
	 * getSecure 请求标志，1byte
	 */
	private byte getSecureFlag = 0x14;
	
	/**
	 * 密钥ID标识，1byte
	 */
	private byte keyIDForEncryptOp = (byte)0x80;
	
	/**
	 * getSecure 文件ID，1byte
	 */
	private byte fid = 0x01;
	
	/**
	 * 操作偏移量，2bytes，[1] [2] 第一个字节为高位，第二个字节为低位
	 */
	private List<Byte> offset = new ArrayList<Byte>(2);
	
	/**
	 * 操作长度,1byte
	 */
	private byte length;
	
	/**
	 * Mac校验随机数RNDfor MAC,4bytes
	 */
	private List<Byte> rndForMac = new ArrayList<Byte>(4);
	
	/**
	 * MAC计算的密钥ID
	 */
	private byte keyIDForAuthen;
	
	/**
	 * 密钥ID
	 */
	private byte keyIDForEncypt;
	
	private static GbGetSecureReq instance;
	
	public static GbGetSecureReq getInstance() {
		if (instance == null) {
			synchronized (GbGetSecureReq.class) {
				if (instance == null) {
					instance = new GbGetSecureReq();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 设置MAC
	 * @param mac
	 */
	public GbGetSecureReq setMac(List<Byte> mac) {
		// Stores the caller's list itself, not a copy, so later changes to that list show up in
		// the next frame; the same holds for setOffset and setRndForMac.
		this.mac = mac;
		return this;
	}
	
	/**
	 * 设置offset
	 * @param offset
	 * @return
	 */
	public GbGetSecureReq setOffset(List<Byte> offset) {
		this.offset = offset;
		return this;
	}
	
	/**
	 * 设置length
	 * @param length
	 * @return
	 */
	public GbGetSecureReq setLength(byte length) {
		this.length = length;
		return this;
	}
	
	/**
	 * 设置Mac校验随机数
	 * @param rndForMac
	 * @return
	 */
	public GbGetSecureReq setRndForMac(List<Byte> rndForMac) {
		this.rndForMac = rndForMac;
		return this;
	}
	
	/**
	 * 设置MAC计算的密钥ID
	 * @param keyIDForAuthen
	 * @return
	 */
	public GbGetSecureReq setKeyIDForAuthen(byte keyIDForAuthen) {
		this.keyIDForAuthen = keyIDForAuthen;
		return this;
	}
	
	
	/**
	 * 设置密钥ID
	 * @param keyIDForEncypt
	 * @return
	 */
	public GbGetSecureReq setKeyIDForEncypt(byte keyIDForEncypt) {
		this.keyIDForEncypt = keyIDForEncypt;
		return this;
	}
	
	
	private GbGetSecureReq() {

	}

	private GbGetSecureReq(List<Byte> obuMacId, List<Byte> offset, byte length, 
			List<Byte> rndForMac, byte keyIDForAuthen, byte keyIDForEncypt) {
		this.mac.addAll(obuMacId);
		this.offset.addAll(offset);
		this.length = length;
		this.rndForMac.addAll(rndForMac);
		this.keyIDForAuthen = keyIDForAuthen;
		this.keyIDForEncypt = keyIDForEncypt;
	}

	/**
	 * Cleared at the start of getData and returned directly, so one call's result is replaced by
	 * the next.
	 */
	private List<Byte> tmpDatas = new ArrayList<Byte>();
	
	@Override
	public List<Byte> getData() {
		tmpDatas.clear();
		
		tmpDatas.addAll(mac);
		tmpDatas.add(macCtlField);
		tmpDatas.add(makeLlcCtrlField());
		
		tmpDatas.add(secHeader);
		tmpDatas.add(option);
		tmpDatas.add(did);
		tmpDatas.add(actionType);
		tmpDatas.add(getSecureFlag);
		tmpDatas.add(keyIDForEncryptOp);
		tmpDatas.add(fid);
		// List fields are appended as they stand with no size check; before setOffset and
		// setRndForMac are called they are empty and add no bytes.
		tmpDatas.addAll(offset);
		tmpDatas.add(length);
		tmpDatas.addAll(rndForMac);
		tmpDatas.add(keyIDForAuthen);
		tmpDatas.add(keyIDForEncypt);
		
		return tmpDatas;
	}
	

	

}
