/*
 * Builds the broadcast beacon frame that asks OBUs for their information, as a byte list. One
 * shared instance from getInstance holds the settings; setChannel, setBeaconId and setNeedPretreat
 * change them, and getData then lays out the fixed header, the RSU ID, the current Unix time and
 * the application fields in a set order. The needPretreat flag both sets optionIndicator and
 * decides whether the two 0015 read bytes are included, giving 26 bytes with pretreatment and 24
 * without.
 */
package com.lannovio.etc.sdk.core.etcframe;

import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求OBU信息帧
 *
 */
public class GbBST implements GvIEtcRequest {

    /**OBU MAC 模块ID
     * 4bytes，初始化成0x FF FF FF FF
     */
    private byte[] mac = new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
    
    /**OBU MAC 控制域
     * 1byte
     * 初始化：01010000
     */
    private byte macCtlField = 0x50;
    
    /**LLCPDU控制域
     * 1byte
     * 0000 00 11
     */
    private byte llcCtlField = 0x03;
    
    /**安全报头
     * 1byte
     * 安全方式：不带MAC的明文
     * 1001 0001
     */
    private byte secHeader = (byte)0x91;
    
    /**广播服务类型
     * 1byte
     * 1100 0000
     */
    private byte bstFlag = (byte)0xC0;
    
    /**RSU ID
     * 4byte
     * 首字节固定为0x02
     */
    private byte [] beaconId = new byte[4];
    
    /**时间，Unix时间，精确到秒
     * 4byte
     */
    private byte [] unixTime;
    
    /**RSU 通道类型
     * 1byte
     * 0x00 -> 5.8GHz
     */
    private byte channel = (byte)0x00;
    
    /**必选应用
     * 1byte
     * 必须为0x01
     */
    private byte mandApplications = 0x01;
    
    /**应用ID
     * 1byte
     * 0x41
     */
    private byte applicationID = 0x41;
    
    /**IC卡支付模式
     * 1byte
     * 1000 0011
     */
    private byte iccTransMode = (byte)0x83;
    
    /**读ICC 交易预处理参数及控制字段
     * 1byte
     * 00 101001
     */
    private byte pretreatPara = (byte)0x29;
    
    /**读MPR 存储区域可选项包含指示
     * 1byte
     * 预处理时为0x20，否则为0x00
     */
    private byte optionIndicator = (byte)0x20;
    
    /**系统信息 0015文件管理数据
     * 1byte
     */
    private byte sysInfoFileMode = 0x1A;
    
    /**读取 0015 文件中的ODA 数据
     * 1byte, 偏移0字节（0x00）
     */
    private byte readFile0015Offset = 0x00;
    
    /**读取 0015 文件中的ODA 数据
     * 1byte, 长度43字节（0x2B）
     */
    private byte readFile0015Len = 0x2B;
    
    /**读车辆信息扩展文件
     * 1byte
     * profileList，可选，默认全都不读
     */
    private byte profileList = 0x00;

    /**
     * 是否预处理
     */
    private boolean needPretreat = true;

    
    
    
    
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object, so
     * every getInstance caller shares this one instance and its settings.
     */
    private static volatile GbBST instance = null;
    
    
    private GbBST() {

    }
    
    private GbBST(byte channel, byte[] beaconId, boolean needPretreat){
    	this.channel = channel;
        if (beaconId != null && beaconId.length == 4){
        	this.beaconId[0] = 0x02;
        	for (int i = 1; i < beaconId.length; ++i) {
				this.beaconId[i] = beaconId[i];
			}
        }
        this.needPretreat = needPretreat;
    }
    
    public static GbBST getInstance() {
    	if (instance == null) {
            synchronized (GbBST.class) {
                if (instance == null) {
                    instance= new GbBST();
                }
            }
        }
		return instance;
	}


    /**
     * 设置Etc交易通道
     * @param channel
     */
    public void setChannel(byte channel) {
		this.channel = channel;
	}

    /**
     * 设置RSUID
     * @param beaconId
     */
    public void setBeaconId(byte[] beaconId) {
		// Byte 0 of the input is ignored and replaced by 0x02; only bytes 1 to 3 are copied, so
		// {0x11,0x22,0x33,0x44} becomes {0x02,0x22,0x33,0x44}. Null or a length other than 4 keeps
		// the previous ID, which starts as all zeros.
		if (beaconId != null && beaconId.length == 4){
			this.beaconId[0] = 0x02;
			for (int i = 1; i < beaconId.length; ++i) {
				this.beaconId[i] = beaconId[i];
			}
		}
	}

    /**
     * 设置是否预处理
     * @param needPretreat
     */
    public void setNeedPretreat(boolean needPretreat) {
		this.needPretreat = needPretreat;
	}

	/**
	 * Reused by every getData call: it is cleared first, so the list returned by one call is
	 * overwritten by the next and must be consumed or copied before then.
	 */
	private List<Byte> tmpBstData = new ArrayList<Byte>();

	@Override
	public List<Byte> getData() {
		tmpBstData.clear();

		tmpBstData.addAll(GvConvertUtils.convertByteArray(mac));
		tmpBstData.add(macCtlField);
		tmpBstData.add(llcCtlField);

		/**
		 * 明文模式
		 */
		tmpBstData.add(secHeader);
		
		tmpBstData.add(bstFlag);
		tmpBstData.addAll(GvConvertUtils.convertByteArray(beaconId));
		
		// The time is read on each call, so rebuilding the frame refreshes the timestamp.
		unixTime = getUnixTime();
		tmpBstData.addAll(GvConvertUtils.convertByteArray(unixTime));

		tmpBstData.add(channel);
		tmpBstData.add(mandApplications);
		tmpBstData.add(applicationID);
		tmpBstData.add(iccTransMode);
		tmpBstData.add(pretreatPara);

		optionIndicator = needPretreat ? (byte)0x20 : (byte)0x00;
		tmpBstData.add(optionIndicator);

		tmpBstData.add(sysInfoFileMode);

		// These two bytes ask for 43 bytes of the 0015 file from offset 0 and are sent only when
		// pretreating, in step with optionIndicator 0x20 above.
		if (needPretreat) {
			tmpBstData.add(readFile0015Offset);
			tmpBstData.add(readFile0015Len);
		}

		tmpBstData.add(profileList);
		return tmpBstData;
	}
	
	/**
	 * Splits the seconds count into 4 big-endian bytes, so 0x12345678 gives 12 34 56 78; only the
	 * low 32 bits are kept.
	 */
	private byte[] getUnixTime(){
		long tt = System.currentTimeMillis() / 1000;
		byte[] tmpTimes = new byte[4];
		tmpTimes[0] = (byte)((tt & 0xFF000000) >> 24);
		tmpTimes[1] = (byte)((tt & 0x00FF0000) >> 16);
		tmpTimes[2] = (byte)((tt & 0x0000FF00) >> 8);
		tmpTimes[3] = (byte)(tt & 0x000000FF);
		return tmpTimes;
	}
	

    
}
