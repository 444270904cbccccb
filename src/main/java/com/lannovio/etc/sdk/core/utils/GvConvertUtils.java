/*
 * Static conversions between bytes, hex strings, Byte lists, integers and GBK text. Most methods
 * do no bounds checking: a bad offset or length surfaces as an index exception from the array or
 * String, and a null argument is returned as null only by hexStringToBytes and bytesToHexString.
 */
package com.lannovio.etc.sdk.core.utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 字节、十六进制串、列表之间的转换。多字节整数除littleIntToBytes和convertLen外均为大端序，
 * 文本(车牌、描述等)按GBK编码。
 */
public class GvConvertUtils {
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * 十六进制串转字节数组，如"0A1B"得到{0x0A, 0x1B}；奇数长度时忽略最后一个字符。
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        // Length is halved with integer division; "ABC" gives one byte from "AB". A non-hex pair
        // makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 前len个字节转大写十六进制串。
     */
    public static String bytesToHexString(byte[] src, int len) {
        return bytesToHexString(src, 0, len);
    }

    /**
     * 从offset起的len个字节转大写十六进制串。
     */
    public static String bytesToHexString(byte[] src, int offset, int len) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(len * 2);
        // Indexes are not checked, so offset + len beyond src.length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = offset; i < offset + len; i++) {
            sb.append(String.format(Locale.US, "%02X", src[i] & 0xFF));
        }
        return sb.toString();
    }

    public static List<Byte> convertByteArray(byte[] src) {
        List<Byte> list = new ArrayList<>(src.length);
        for (byte b : src) {
            list.add(b);
        }
        return list;
    }

    public static byte[] convertListByte(List<Byte> src) {
        byte[] bytes = new byte[src.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = src.get(i);
        }
        return bytes;
    }

    /**
     * 低字节在前的两字节长度，如(0x2C, 0x01)得到300。
     */
    public static short convertLen(byte low, byte high) {
        // The cast to short makes lengths of 0x8000 or more negative; (0x00, 0x80) gives -32768.
        return (short) ((low & 0xFF) | ((high & 0xFF) << 8));
    }

    /**
     * 大端序字节数组(最多4字节)转整数，如{0x00, 0x00, 0x03, 0xE8}得到1000。
     */
    public static int bytesToBigInt(byte[] src) {
        int value = 0;
        for (byte b : src) {
            // Each byte shifts in from the right, so with more than 4 bytes the earliest ones are
            // shifted out. {0xFF, 0xFF, 0xFF, 0xFF} gives -1; getUnsignedInt turns that into
            // 4294967295.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * 整数转4字节大端序数组。
     */
    public static byte[] bigIntToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * 整数转4字节小端序数组，如5000得到88 13 00 00。
     */
    public static byte[] littleIntToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * 按无符号数读取int。
     */
    public static long getUnsignedInt(int value) {
        return value & 0xFFFFFFFFL;
    }

    /**
     * 按GBK解码offset起的len个字节，去掉末尾的0x00填充和空格。
     */
    public static String byteToString(byte[] src, int offset, int len) {
        int end = offset + len;
        // Trimming stops at offset, so a span that is all 0x00 or spaces decodes to "". Interior
        // zeros and spaces are kept.
        while (end > offset && (src[end - 1] == 0x00 || src[end - 1] == ' ')) {
            end--;
        }
        return new String(src, offset, end - offset, GBK);
    }

    /**
     * 字符串按GBK编码后转十六进制串，如"京A"得到"BEA941"。
     */
    public static String string2HexString(String str) {
        byte[] bytes = stringToByte(str);
        return bytesToHexString(bytes, bytes.length);
    }

    /**
     * 字符串按GBK编码为字节数组。
     */
    public static byte[] stringToByte(String str) {
        // Characters that GBK cannot encode are replaced by the charset's replacement byte rather
        // than raising an error.
        return str.getBytes(GBK);
    }
}
