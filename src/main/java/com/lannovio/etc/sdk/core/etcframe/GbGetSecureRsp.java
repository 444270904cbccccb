/*
 * Parses and checks a getSecure response frame and keeps the encrypted file bytes it carries.
 * After setMac stores the expected OBU ID, parseData walks the frame byte by byte and returns a
 * specific error code at the first header byte that does not match, skipping the LLC byte. On
 * success it copies the file data for getFile. The last 9 bytes are excluded from the file and not
 * stored.
 */
package com.lannovio.etc.sdk.core.etcframe;

import com.lannovio.etc.sdk.core.GvSdkResult;

import java.util.ArrayList;
import java.util.List;

public class GbGetSecureRsp implements GvIEtcGetSecureResponse {

	/**最小帧长度*/
	private static final int MIN_FRAME_LEN = 21;
	
	/** OBU MAC 模块ID 4bytes*/
	private List<Byte> mac = new ArrayList<Byte>(4);
	
	/** OBU MAC 控制域 1byte。1110 0000*/
	private byte macCtlField = (byte)0xE0;
	
	/**LLC 控制域1byte, 【发送】时由LLC层设置，【接收】时由LLC层解析 1111 0111*/
	private byte llcCtlField = (byte)0xF7;
	
	/** 车辆状态应答，1byte。0x00*/
	private byte statusField = 0x00;
	
	/** 安全报头1byte,安全方式：不带MAC的明文：1001 0001*/
	private byte secHeader = (byte)0x91;
	
	/** 操作应答动作参数1byte。0x18*/
	private byte actionResponse = 0x18;
	
	/** 接口DID，1byte。0x01*/
	private byte did = 0x01;
	
	/**
	 * getSecure 响应标志，固定为：0x15
	 */
	private byte getSecureRsFlag = 0x15;
	
	/**
	 * getSecure 返回文件ID，固定为：0x01
	 */
	private byte fid = 0x01;
	
	/**
	 * 密文数据读取结果
	 */
	private List<Byte> file = new ArrayList<Byte>();
	
	/**
	 * 密文验证结果，8bytes
	 */
	private List<Byte> authenticator = new ArrayList<Byte>(8);
	
	/**
	 * 返回状态
	 */
	private byte returnStatus;
	
	
	private static GbGetSecureRsp instance;
	
	
	public static GbGetSecureRsp getInstance() {
		
		if (instance == null) {
			synchronized (GbGetSecureRsp.class) {
				if (instance == null) {
					instance = new  GbGetSecureRsp();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 设置OBUid  各字节的顺序（从左往右）为：[3], [2], [1], [0]
	 * @param mac
	 */
	public void setMac(List<Byte> mac) {
		// A null list, or one not exactly 4 bytes long, is ignored and leaves the previous MAC in
		// place.
		if (mac == null || mac.size() != 4) {
			return;
		}
		
		this.mac.clear();
		this.mac.addAll(mac);
	}
	
	private GbGetSecureRsp() {

	}

	private GbGetSecureRsp(List<Byte> obuMacId) {
		if (obuMacId == null || obuMacId.size() != 4) {
			return;
		}
		this.mac.addAll(obuMacId);
	}
	

	@Override
	public GvSdkResult parseData(List<Byte> inData) {
		if (inData == null) {
			return GvSdkResult.API_PARAMS_ERROR;
		}
		
		int offset = 0;
		byte tmpByte;
		int inDataSize = inData.size();
		int fileLen = 0;
		
		if (inDataSize < MIN_FRAME_LEN) {
			return GvSdkResult.FRAME_GET_SECURE_RSP_LEN_ERROR;
		}
		
		//1.校验OBUmac和控制字段
		for (int i = 0; i < 4; ++i) {
			// setMac with 4 bytes must run before parsing; with an empty mac list no frame matches.
			if (mac.size() != 4 || !mac.get(i).equals(inData.get(i))) {
				return GvSdkResult.FRAME_GET_SECURE_RSP_MAC_ADDR_ERROR;
			}
		}
		offset = 4;
		
		// Both sides of each comparison are signed bytes, so 0xE0 in the frame matches the
		// (byte)0xE0 field.
		tmpByte = inData.get(offset++);
		if (tmpByte != macCtlField) {
			return GvSdkResult.FRAME_GET_SECURE_RSP_MAC_CTRL_FIELD_ERROR;
		}
		
		// LLC控制域不校验
		tmpByte = inData.get(offset++);
		
		//2.校验状态字段
		tmpByte = inData.get(offset++);
		if (tmpByte != statusField) {
			return GvSdkResult.FRAME_GET_SECURE_RSP_STATUS_FIELD_ERROR;
		}
		
		//3.校验安全报头
		tmpByte = inData.get(offset++);
		if (tmpByte != secHeader) {
			return GvSdkResult.FRAME_GET_SECURE_RSP_SEC_HEADER_ERROR;
		}
		
		//4.校验操作应答动作参数
		tmpByte = inData.get(offset++);
		if (tmpByte != actionResponse) {
			return GvSdkResult.FRAME_GET_SECURE_RSP_ACTION_RESPONSE_ERROR;
		}
		
		//5.校验接口DID
		tmpByte = inData.get(offset++);
		if (tmpByte != did) {
			return GvSdkResult.FRAME_GET_SECURE_RSP_DID_ERROR;
		}
		
		//6.校验响应标志
		tmpByte = inData.get(offset++);
		if (tmpByte != getSecureRsFlag) {
			return GvSdkResult.FRAME_GET_SECURE_RSP_FLAG_ERROR;
		}
		
		//7.校验文件标识
		tmpByte = inData.get(offset++);
		if (tmpByte != fid) {
			return GvSdkResult.FRAME_GET_SECURE_RSP_FID_ERROR;
		}
		
		// Header bytes run from index 0 to 11, so offset is 12 here; a 30-byte frame gives 30 - 12
		// - 9 = 9 file bytes at indexes 12 to 20. A 21-byte frame passes the length check but
		// gives 0 and fails, so 22 bytes is the shortest accepted.
		fileLen = inDataSize - offset - 9;
		if (fileLen <= 0) {
			return GvSdkResult.FRAME_GET_SECURE_RSP_FILE_LEN_ERROR;
		}
		
		//8.文件数据
		file.clear();
		// file is cleared only after every check has passed, so on any error return getFile keeps
		// the previous result.
		for (int i = 0; i < fileLen; ++i) {
			file.add(inData.get(offset++));
		}

		return GvSdkResult.SUCCESS;
		
	}

	@Override
	public List<Byte> getFile() {
		// Returns the internal list itself, which the next successful parseData clears and
		// refills.
		return file;
	}
	
}
