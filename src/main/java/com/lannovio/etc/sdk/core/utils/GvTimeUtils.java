/*
 * Second-based time helpers: the current Unix time in seconds, and formatting such a value with a
 * SimpleDateFormat pattern in the device's default time zone.
 */
package com.lannovio.etc.sdk.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具，时间戳以秒为单位。
 */
public class GvTimeUtils {
    public static long getUnixTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 秒级时间戳按format格式化，如"yyyyMMddHHmmss"。
     */
    public static String timeStampToDateString(long timestamp, String format) {
        // The seconds are multiplied back to milliseconds for Date; for example, 1 becomes 1000
        // ms.
        return new SimpleDateFormat(format, Locale.CHINA).format(new Date(timestamp * 1000));
    }
}
