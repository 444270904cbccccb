package etc.obu.util;

import java.util.Arrays;

/**
 * Frame layout: AA 55, rsctl, length, cmd, type, then src and dst for address-form commands, then
 * data, then a one-byte XOR check.
 */
public class UserPro {//通信协议

	public int USER_PRO_STX_H = 0xAA;
	public int USER_PRO_STX_L = 0x55;
	public int USER_CMD_SRC_DST_ADDR_DIV = 0x06;

	public int PC_ADDR_NUM             = 0x00; //地址必须是不同的才行
	public int MAIN_MODULE_ADDR_NUM    = 0x01;
	public int LOCAL_MODULE_ADDR_NUM   = 0x02;
	public int BLE_MODULE_ADDR_NUM     = 0x03;
	public int RF_MODULE_ADDR_NUM      = 0x04;
	public int NONE_DARGET_ROAD		   = 0xFF;	
	
	private byte mRsctl = 0x00;
	/* 数据区解析的结构 */
	public byte mCmd;
	public byte mType;
	public byte mSrcAddr; //在数据区
	public byte mDstAddr;
	public byte mAckStatus;
	public String sHexData;   //不带地址长度,
	

	/* 用户协议组包的 数据 */
	public byte[] mPackData = new byte [128]; //缓冲区，内容是完整的包
	public int mPackDataLen = 0;
	
	
	/**
	 * XOR of len bytes starting at start_pos; returns 0 for null data or a non-positive length.
	 */
	byte compute_bcc( byte []p_data, int start_pos, int len ){	
		byte sum = 0; 
	
		if( p_data == null || len <= 0 )
			return 0;
	
		for(int i = 0; i < len; i++ ){	
			sum ^= p_data[start_pos++];	
		}
		return sum;
	}

	/**
	 * Returns 0 on success, -4 on a malformed frame or -5 on a wrong check byte; the results are
	 * left in the member fields.
	 */
	public int cmd_unpack( String sHexPackCmd){ //解析的结构写到成员变量
		int index = 0;
		
		byte[]data = MyUtil.hexToBin(sHexPackCmd);
		if (data == null ){
			return -4;
		}
		if (data.length < 7){
			return -4;
		}
		if ((data[0] != (byte)USER_PRO_STX_H) || (data[1] != (byte)USER_PRO_STX_L)){
			return -4;
		}
		// check: the same XOR as ack_unpack, over everything between the header and the final byte
		if (compute_bcc(data, 2, data.length - 3) != data[data.length - 1]){
			return -5;
		}

		index = 3;
		// The length is a signed byte, so values above 0x7F read as negative and are rejected by
		// the checks below.
		int data_len = data[index++];
		mCmd = data[index++];
		mType = data[index++];
		sHexData = null;
		// Commands above 0x06 carry the source and destination addresses, and those two bytes are
		// counted in the length. The check byte follows the data.
		if (mCmd > USER_CMD_SRC_DST_ADDR_DIV){ //目标地址与源地址不相同的
			if (data_len < 0 || index + Math.max(data_len, 2) + 1 > data.length){
				return -4;
			}
			mSrcAddr = data[index++];
			mDstAddr = data[index++];
			if (data_len > 2){
				sHexData = MyUtil.binToHex(data, index, data_len - 2);
			}
		}else{
			if (data_len < 0 || index + data_len + 1 > data.length){
				return -4;
			}
			mSrcAddr = (byte)NONE_DARGET_ROAD;
			mDstAddr = (byte)NONE_DARGET_ROAD;
			if (data_len > 0){
				sHexData = MyUtil.binToHex(data, index, data_len );
			}
		}	
		
		return 0;
	}

	
	public String cmd_pack( ){	//根据成员变量组包
		int index = 0;
		int data_len = 0;
		
		byte[]data = MyUtil.hexToBin(sHexData); //如果只有命令字则转换出来数组为0
		if (data != null){
			data_len = data.length;
		}
		// Keeps the sequence byte cycling through 0 to 0x0F.
		if (mRsctl > 0x0f){
			mRsctl = 0x00;
		}
		mPackData[index++] = (byte) USER_PRO_STX_H;   //总线固定
		mPackData[index++] = (byte) USER_PRO_STX_L;   //总线固定
		mPackData[index++] = mRsctl++;    //总线
		
		if (mCmd > USER_CMD_SRC_DST_ADDR_DIV){ //目标地址与源地址不相同的
			mPackData[index++] = (byte)( 2+data_len ); //数据长度：源地址、目标地址和数据
			mPackData[index++] = mCmd;    //命令字
			mPackData[index++] = mType;
			mPackData[index++] = mSrcAddr;
			mPackData[index++] = mDstAddr;
			
		}else{	// 地址相同的 
			mPackData[index++] = (byte)data_len; //数据长度
			mPackData[index++] = mCmd;    //命令字
			mPackData[index++] = mType;
		}
		
		if (data_len > 0){
			if (index + data_len + 1 > mPackData.length){ //数据超出缓冲区时扩大，留出校验和
				mPackData = Arrays.copyOf(mPackData, index + data_len + 1);
			}
			System.arraycopy(data, 0, mPackData, index, data_len);
			index += data_len;
		}
		// The length includes the checksum byte. The XOR covers rsctl through the last data byte,
		// which is the length minus the 2 header bytes and the check byte.
		mPackDataLen = index + 1;
		mPackData[index++] = compute_bcc(mPackData, 2, mPackDataLen-3); //check sum,从rsctl开始计算,不包括header和check检验和
		//需要留出校验和一个字节的位置
		return MyUtil.binToHex(mPackData, 0, mPackDataLen);
		
	}
	
	public int ack_unpack( String sHexPackAck){
		int index = 3;
		byte[]data = MyUtil.hexToBin(sHexPackAck);
		if (data == null ){
			return -4;
		}
		if (data.length < 7){
			return -4;
		}
		if ((data[0] != (byte)USER_PRO_STX_H) || (data[1] != (byte)USER_PRO_STX_L)){
			return -4;
		}
		// check
		int bcc;
		// Acks are checked with the same XOR over everything between the header and the final
		// byte.
		bcc = compute_bcc(data, 2,  data.length - 3);
		if (bcc != data[data.length - 1] ){
			return -5;
		}
		int data_len = data[index++];
		mCmd = data[index++];
		mType = data[index++];
		sHexData = null;
		// Ack commands use the threshold 0x16. In address form, the source, destination and status
		// bytes are all counted in the length.
		if (mCmd > USER_CMD_SRC_DST_ADDR_DIV+0x10 ){ //目标地址与源地址不相同的
			if (data_len < 0 || index + Math.max(data_len, 3) + 1 > data.length){
				return -4;
			}
			mSrcAddr = data[index++];
			mDstAddr = data[index++];
			mAckStatus = data[index++]; //ACK才有此字节
			if (data_len > 3){
				sHexData = MyUtil.binToHex(data, index,data_len - 3);
			}
		}else{
			if (data_len < 0 || index + Math.max(data_len, 1) + 1 > data.length){
				return -4;
			}
			mSrcAddr = (byte)NONE_DARGET_ROAD;
			mDstAddr = (byte)NONE_DARGET_ROAD;
			mAckStatus = data[index++]; //ACK才有此字节
			if (data_len > 1){
				sHexData = MyUtil.binToHex(data, index, data_len - 1);
			}
		}
		return 0;
	}

}
