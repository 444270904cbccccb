/*
 * Wraps GvHandsetSDK in a singleton facade and turns each SDK call into a DevResult holding a
 * code, a message and a data string. openDevice wakes the DSRC module, then calls
 * setDsrcFreeTimeSleep(0), which sends a 0x91 frame through the transparent channel. initDevice
 * sets power and channel and returns the device serial. The SAM, card and OBU command methods
 * convert a hex command to bytes and send it. They then split the last four hex digits of the
 * reply off as a status word, and only 9000 counts as success. findObu stores the OBU id that
 * startKeepObuPower hands to an ObuKeepAlive, and stopKeepObuPower winds that keeper down through
 * a status handshake.
 */
package com.lannovio.etc.sdk.core;

import android.content.Context;

import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class GvInterface_ZJ {

	private static GvInterface_ZJ m_Instance = null;
	private ObuKeepAlive m_ObuKeepAlive = null;
	// OBU id from the last findObu; the keep-alive picks SetMMI or a select by its first byte.
	private String m_ObuId = null;

	/**
	 * Both statics are set only by the first getInstance call, so a later call with a different
	 * Context still uses the first SDK and context.
	 */
	private static GvHandsetSDK sdk;
	private static Context mContext;

	/**
	 * 获取接口对象指针
	 *
	 * @param ctx
	 *            程序上下文
	 * @return GvInterface_ZJ对象指针
	 */
	public static GvInterface_ZJ getInstance(Context ctx) {
		// Double-checked creation: the outer test skips the lock once the instance is built, and
		// the inner test stops two racing threads from both creating one.
		if (m_Instance == null) {
			synchronized (GvInterface_ZJ.class) {
				if (m_Instance == null) {
					sdk = GvHandsetSDK.getInstance(ctx);
					m_Instance = new GvInterface_ZJ();
					mContext = ctx;
				}
			}
		}
		return m_Instance;
	}

	/**
	 * 打开设备并做一些初始化操作
	 */
	public DevResult openDevice() {
		GvSdkResult result = sdk.openDsrc();
		// A wake failure returns the SDK's code, while a failure to set the sleep value returns
		// -1.
		if (result != GvSdkResult.SUCCESS) {
			return setResult(result.getCode(), "唤醒模块失败", "");
		}
		Boolean fgSuccess = setDsrcFreeTimeSleep(0);
		if (fgSuccess) {
			return setResult(0, "打开设备成功", "");
		} else {
			return setResult(-1, "设置休眠时间失败", "");
		}
	}

	// **************************************************************************************************
	// 	Private
	// **************************************************************************************************
	private String readSn() {
		// The one-element array serves as an out parameter for the SDK, and null means the read
		// failed.
		String[] sn = new String[1];
		return (sdk.readDeviceSn(sn) == GvSdkResult.SUCCESS) ? sn[0] : null;
	}

	/**
	 * Converts seconds to milliseconds and packs the value little-endian after subcommand 0x91.
	 * For example, 2 s becomes 2000 = 0x07D0 and is sent as D0 07 00 00.
	 */
	private boolean setDsrcFreeTimeSleep(int time_s) {
		time_s *= 1000;
		List<Byte> cmdData = new ArrayList<>();
		cmdData.add((byte) (time_s & 0xff));
		cmdData.add((byte) ((time_s >> 8) & 0xff));
		cmdData.add((byte) ((time_s >> 16) & 0xff));
		cmdData.add((byte) ((time_s >> 24) & 0xff));
		List<Byte> reqData = makeDataField((byte)0x91, cmdData);
		List<Byte> rspData = new ArrayList<>();
		
		GvSdkResult result = sdk.transChannel(reqData, rspData);
		if (result != GvSdkResult.SUCCESS) {
			return false;
		}
		// Success needs byte 1 to be 0x00 and byte 4 to echo 0x91. A reply shorter than five bytes
		// throws IndexOutOfBoundsException instead of returning false.
		if ((rspData.get(1) == 0x00) && (rspData.get(4) == (byte)0x91)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds 0xC1, then a two-byte little-endian length counting the subcommand plus data, then
	 * the subcommand and the data. The four-byte sleep payload gives C1 05 00 91 followed by the
	 * four bytes, and null data gives length 1.
	 */
	private List<Byte> makeDataField(byte subCmd, List<Byte> cmdData) {
		List<Byte> tmp = new ArrayList<>();
		tmp.add((byte) 0xC1);
		short cmdLen = (short)1;
		if (cmdData != null) {
			cmdLen = (short) (cmdData.size() + 1);
		}
		tmp.add((byte) (cmdLen & 0xff));
		tmp.add((byte) ((cmdLen >> 8) & 0xff));
		tmp.add(subCmd);
		if (cmdData != null) {
			tmp.addAll(cmdData);
		}
		return tmp;
	}

	// **************************************************************************************************
	// 	Public
	// **************************************************************************************************
	public DevResult initDevice(int channelId, int dBm) {
		// 1. set the channel and power
		GvSdkResult result = sdk.setDsrcParams((byte)dBm, (byte)channelId);
		// The SDK call above takes power before channel, the reverse of this method's parameter
		// order, and both values are cut to a byte.
		if (result != GvSdkResult.SUCCESS) {
			String errorMsg = result.getCode() + "-" + result.getMsg();
			return setResult(result.getCode(), errorMsg, "");
		}

		// 2. read sn
		String sn = readSn();
		if (sn == null) {
			return setResult(-1, "获取SN号失败", "");
		}
		// On success the data is "02" followed by the serial.
		return setResult(0, "设置功率信道成功", "02" + sn);
	}

	public DevResult closeDevice() {
		GvSdkResult ret = sdk.closeDsrc();
		return setResult(ret.getCode(), ret.getMsg(), "");
	}

	/**
	 * Accepts slots 0 to 5, while samCommand accepts only 0 to 4. The reset reply in rspInfo is
	 * never returned.
	 */
	public DevResult resetSam(int sock_id) {
		if (sock_id < 0 || sock_id > 5) {
			return setResult(-1, "Param Wrong.", "");
		}

		String[] rspInfo = new String[1];
		GvSdkResult result = sdk.iccReset((byte)sock_id, rspInfo);
		if (result != GvSdkResult.SUCCESS) {
			return setResult(result.getCode(), "Reset Psam failed.", "");
		}
		return setResult(result.getCode(), "卡片复位成功", "");
	}

	/**
	 * Resets slot 0 as resetSam(0) would, but skips the range check and passes the SDK's code and
	 * message straight through.
	 */
	public DevResult openCard() {
		String[] rspInfo = new String[1];
		GvSdkResult result = sdk.iccReset((byte)0x00, rspInfo);
		return setResult(result.getCode(), result.getMsg(), "");
	}

	public DevResult samCommand(int sock_id, String command) {
		int result_code = -1;
		String err_msg = "";
		String cosRspArray[] = new String[1];

		if (sock_id < 0 || sock_id > 4) {
			return setResult(result_code, "卡槽参数错误", "");
		}

		List<Byte> cosDatas = GvConvertUtils.convertByteArray(GvConvertUtils.hexStringToBytes(command));
		List<List<Byte>> reqCosList = new ArrayList<>();
		reqCosList.add(cosDatas);
		List<List<Byte>> rspCosData = new ArrayList<>();
		// Sends one command to the given slot through the DSRC COS path with the first flag false.
		GvSdkResult result = sdk.dsrcCosCommand(false, (byte)sock_id, reqCosList, rspCosData);
		if (result != GvSdkResult.SUCCESS) {
			return setResult(result.getCode(), result.getMsg(), "");
		}

		// Only the first reply is read, to match the single request; an empty reply list would
		// throw.
		List<Byte> rspCosList = rspCosData.get(0);
		String cosRspStr = GvConvertUtils.bytesToHexString(
				GvConvertUtils.convertListByte(rspCosList), rspCosList.size()
		);
		cosRspArray[0] = cosRspStr;
		// divideResult trims cosRspArray[0] in place, so it ends up holding the body only. For
		// example, reply 6F109000 gives message 9000, code 0 and data 6F10; any other status gives
		// code -2.
		err_msg = divideResult(cosRspArray);
		if (!err_msg.equals("9000")) {
			return setResult(-2, err_msg, cosRspArray[0]);
		}
		return setResult(0, err_msg, cosRspArray[0]);
	}

	/**
	 * Takes the last four characters as the status word and removes them from the entry. A null
	 * entry, or one shorter than four characters, is left unchanged and yields "", which callers
	 * then report as -2.
	 */
	private String divideResult(String[] results) {
		String err_msg = "";
		if (results[0] != null) {
			try {
				err_msg = results[0].substring(results[0].length() - 4, results[0].length());
				results[0] = results[0].substring(0, results[0].length() - 4);
			} catch (IndexOutOfBoundsException e) {
			}
		}
		return err_msg;
	}

	/**
	 * Same flow as samCommand, but always on slot 0 with no range check.
	 */
	public DevResult cpuCommand(String command) {
		String err_msg = "";
		String cosRspArray[] = new String[1];

		List<Byte> cosDatas = GvConvertUtils.convertByteArray(GvConvertUtils.hexStringToBytes(command));
		List<List<Byte>> reqCosList = new ArrayList<>();
		reqCosList.add(cosDatas);
		List<List<Byte>> rspCosData = new ArrayList<>();
		GvSdkResult result = sdk.dsrcCosCommand(false, (byte)0x00, reqCosList, rspCosData);
		if (result != GvSdkResult.SUCCESS) {
			return setResult(result.getCode(), result.getMsg(), "");
		}
		List<Byte> rspCosList = rspCosData.get(0);
		String cosRspStr = GvConvertUtils.bytesToHexString(
				GvConvertUtils.convertListByte(rspCosList), rspCosList.size()
		);
		cosRspArray[0] = cosRspStr;
		err_msg = divideResult(cosRspArray);
		if (!err_msg.equals("9000")) {
			return setResult(-2, err_msg, cosRspArray[0]);
		}
		return setResult(0, err_msg, cosRspArray[0]);
	}

	/**
	 * Same reply parsing as samCommand, but the command goes through obuCosCommand on the given
	 * OBU channel, cut to a byte.
	 */
	public DevResult obuCommand(String command, int channel) {
		String err_msg = "";
		String cosRspArray[] = new String[1];

		List<Byte> cosDatas = GvConvertUtils.convertByteArray(GvConvertUtils.hexStringToBytes(command));
		List<List<Byte>> reqCosList = new ArrayList<>();
		reqCosList.add(cosDatas);
		List<List<Byte>> rspCosData = new ArrayList<>();
		GvSdkResult result = sdk.obuCosCommand((byte)channel, reqCosList, rspCosData);
		if (result != GvSdkResult.SUCCESS) {
			return setResult(result.getCode(), result.getMsg(), "");
		}
		List<Byte> rspCosList = rspCosData.get(0);
		String cosRspStr = GvConvertUtils.bytesToHexString(
				GvConvertUtils.convertListByte(rspCosList), rspCosList.size());
		cosRspArray[0] = cosRspStr;
		err_msg = divideResult(cosRspArray);
		if (!err_msg.equals("9000")) {
			return setResult(-2, err_msg, cosRspArray[0]);
		}
		return setResult(0, err_msg, cosRspArray[0]);
	}

	/**
	 * Always returns code 0, with the SDK version string as data.
	 */
	public DevResult getVersion() {
		return setResult(0, "", sdk.getSdkVersion());
	}

	// **************************************************************************************************
	// 	Private
	// **************************************************************************************************
	private DevResult setResult(int code, String msg, String data) {
		DevResult ret = new DevResult();
		ret.setData(data);
		ret.setErr_msg(msg);
		ret.setResult_code(code);

		return ret;
	}

    public DevResult findObu(byte[] obuConfigInfo) {
        try {
			// Rejects a config shorter than 76 bytes before any SDK call is made.
			if ((obuConfigInfo == null) || (obuConfigInfo.length < 76)) {
				return setResult(-1, "参数为空或者参数长度小于76", "");
			}
            ObuSysInfo obuSysInfo = new ObuSysInfo();
            CardInfo cardInfo = new CardInfo();
            GvSdkResult result = sdk.findObu(obuSysInfo, cardInfo, obuConfigInfo);
            if (result != GvSdkResult.SUCCESS) {
                return setResult(result.getCode(), result.getMsg(), "");
            }
            // Keeps the OBU id for startKeepObuPower; a failed search leaves the previous id in
            // place.
            m_ObuId = obuSysInfo.getObuId();
            return setResult(0, "搜索OBU成功", "");
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception becomes code -1, with the exception message as data.
            return setResult(-1, "findObu Catch exception!", e.getLocalizedMessage());
        }
    }

    /**
     * One keeper is reused across calls, and calling start again replaces its running timer.
     * setDelayTime clamps the delay to 50 to 200 ms.
     */
    public DevResult startKeepObuPower(int channel, int delayTime) {
        if (m_ObuKeepAlive == null) {
            m_ObuKeepAlive = new ObuKeepAlive(sdk);
        }
        m_ObuKeepAlive.setChannelID(channel);
        m_ObuKeepAlive.setDelayTime(delayTime);
        // If findObu never succeeded, this id is null, so the keeper gets an empty code and takes
        // the select path.
        m_ObuKeepAlive.setObuProviderCode(m_ObuId);
        m_ObuKeepAlive.start();

        return this.setResult(0, "", "");
    }

    /**
     * Sets status 1, then polls every 50 ms up to 60 times (about 3 s) for a tick to answer with 2
     * before cancelling. Only a tick can set 2, so a paused or self-cancelled keeper waits the
     * full time.
     */
    public DevResult stopKeepObuPower() {
        if (m_ObuKeepAlive != null) {
            int try_time = 60;
            m_ObuKeepAlive.setTaskStatus(1);
            do {
                try_time--;
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (m_ObuKeepAlive.getTaskStatus() != 2 && try_time >= 1);
            m_ObuKeepAlive.stop();
            // Dropping the keeper makes the next startKeepObuPower build a fresh one.
            m_ObuKeepAlive = null;
        }

        return this.setResult(0, "", "停止OBU保活器");
    }

    /**
     * The middle SDK argument is fixed at 0x00, while both flags pass straight through.
     */
    public DevResult releaseObu(boolean set_mmi, boolean event_report) {
        GvSdkResult ret = sdk.releaseObu(set_mmi, (byte)0x00, event_report);
        return setResult(ret.getCode(), ret.getMsg(), "");
    }
}
