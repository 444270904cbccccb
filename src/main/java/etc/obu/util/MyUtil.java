/*
 * Converts hex text to bytes and back, and writes debug lines to the Android log. For valid input,
 * hexToBin and binToHex undo each other, and binToHex always gives uppercase digits.
 */
package etc.obu.util;

import android.util.Log;

/**
 * 十六进制串与字节数组的转换，以及调试日志。
 */
public class MyUtil {
	private static final String TAG = "etc.obu.util";

	/**
	 * 十六进制串转字节数组；奇数长度或含非十六进制字符时返回null，空串得到长度为0的数组。
	 */
	public static byte[] hexToBin(String hex) {
		if (hex == null || (hex.length() % 2) != 0) {
			return null;
		}
		byte[] bin = new byte[hex.length() / 2];
		for (int i = 0; i < bin.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			// High digit first: "A5" gives 10 and 5, so (10 << 4) | 5 = 0xA5.
			bin[i] = (byte) ((high << 4) | low);
		}
		return bin;
	}

	/**
	 * 从offset起的len个字节转大写十六进制串。
	 */
	public static String binToHex(byte[] bin, int offset, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			// The mask drops the sign bits that the shift keeps: for byte 0xA5 (-91), -91 >> 4 is
			// -6, and -6 & 0x0F is 10, which prints as 'A'.
			sb.append(Character.toUpperCase(Character.forDigit((bin[i] >> 4) & 0x0F, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(bin[i] & 0x0F, 16)));
		}
		return sb.toString();
	}

	public static void writeLog(String msg) {
		Log.d(TAG, msg);
	}
}
