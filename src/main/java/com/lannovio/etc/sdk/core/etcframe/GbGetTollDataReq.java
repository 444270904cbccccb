/*
 * Builds a getTollData request frame from values fixed at construction; unlike the other request
 * classes it is created per use with a public constructor, and getData returns a new list each
 * time. Two flag bytes decide the optional parts: option becomes 0x0D with access credentials or
 * 0x05 without, and tollInfoOp is 0xA0 or 0x20 depending on whether the toll-info offset and
 * length are sent. The LLC byte stays fixed at 0x77.
 */
package com.lannovio.etc.sdk.core.etcframe;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取扣款信息帧请求
 *
 */
public class GbGetTollDataReq implements GvIEtcRequest {

	/** OBU MAC 模块ID 4bytes*/
	private List<Byte> mac = new ArrayList<Byte>(4);
	
	/** OBU MAC 控制域 1byte。
	 * 初始化：01000000*/
	private byte macCtlField = 0x40;
	
	/**LLC 控制域1byte*/
	private byte llcCtlField = 0x77;
	
	/** 安全报头1byte,安全方式：不带MAC的明文：1001 0001*/
	private byte secHeader = (byte) 0x91;
	
	/** 请求选项，1byte*/
	private byte option = 0x00;
	
	/** 接口DID，1byte。0x01*/
	private byte did = 0x01;
	
	/** 数据操作类型码，1byte*/
	private byte actionType = 0x05;
	
	/** 访问凭证，8bytes，无该选项时不需要发送该字段*/
	private List<Byte> accessCredentials = new ArrayList<Byte>(8);
	
	/** getTollData 请求扣费信息，1byte
	 * 0010 1010*/
	private byte getTollDataRq = 0x2a;
	
	/** 预过滤控制，1byte*/
	private byte tollInfoOp;
	
	/** 交易类型，1byte*/
	private byte transType;
	
	/** 读取车辆信息扩展文件偏移，2bytes[0]-->[1]高位-->低位
	 */
	private List<Byte> vehInfoOffset = new ArrayList<Byte>(2);
	
	/** 读取车辆信息扩展文件长度*/
	private byte vehInfoLength;
	
	/**
	 * 读取收费信息偏移
	 */
	private List<Byte> tollInfoOffset = new ArrayList<Byte>(2);
	
	/**
	 * 读取收费信息长度
	 */
	private byte tollInfoLength;
	
	/**
	 * 认证密钥索引，1byte
	 */
	private byte keyIdForAC;
	
	
	
	public GbGetTollDataReq(List<Byte> obuMacId,
			List<Byte> accessCredentials,
			boolean hasTollInfo,
			byte transType,
			List<Byte> readVehInfoOffset,
			byte readVehInfoLen,
			List<Byte> readTollInfoOffset,
			byte readTollInfoLen,
			byte keyIDForAC) {
		// Every list argument except accessCredentials goes to addAll, so null throws
		// NullPointerException; readTollInfoOffset must be non-null even when hasTollInfo is
		// false.
		this.mac.addAll(obuMacId);
		if (accessCredentials == null) {
			this.option = 0x05;
		}else {
			this.option = 0x0D;
			this.accessCredentials.addAll(accessCredentials);
		}
		
		this.tollInfoOp = hasTollInfo ? (byte)(0xA0) : (byte)(0x20);
		
		this.transType = transType;
		
		this.vehInfoOffset.addAll(readVehInfoOffset);
		
		this.vehInfoLength = readVehInfoLen;
		
		this.tollInfoOffset.addAll(readTollInfoOffset);
		
		this.tollInfoLength = readTollInfoLen;
		
		this.keyIdForAC = keyIDForAC;
	}


	@Override
	public List<Byte> getData() {
		
		List<Byte> tmpDatas = new ArrayList<Byte>();
		
		tmpDatas.addAll(mac);
		tmpDatas.add(macCtlField);
		tmpDatas.add(llcCtlField);
		tmpDatas.add(secHeader);
		tmpDatas.add(option);
		tmpDatas.add(did);
		tmpDatas.add(actionType);
		
		// Bit 0x08 of option marks credentials: 0x0D & 0x08 is 0x08, so the 8 bytes follow, while
		// 0x05 gives 0 and none are sent.
		if ((option & (byte)(0x08)) == (byte)(0x08)) {
			tmpDatas.addAll(accessCredentials);
		}
		
		tmpDatas.add(getTollDataRq);
		tmpDatas.add(tollInfoOp);
		tmpDatas.add(transType);
		tmpDatas.addAll(vehInfoOffset);
		tmpDatas.add(vehInfoLength);
		
		// 带收费信息时追加其偏移和长度
		if ((tollInfoOp & (byte)(0x80)) == (byte)(0x80)) {
			tmpDatas.addAll(tollInfoOffset);
			tmpDatas.add(tollInfoLength);
		}
		
		// With a 4-byte MAC and 2-byte offsets the frame is 17 bytes with neither option, and 28
		// with both credentials and toll info.
		tmpDatas.add(keyIdForAC);
		
		return tmpDatas;
	}

}
