/*
 * Forwards info, warn and error messages to Logger only while the static switch debugEnable is
 * true.
 */
package com.lannovio.etc.sdk.core;

import androidx.annotation.Nullable;

import com.lannovio.etc.sdk.core.logger.Logger;

public class LoggerHelper {

    /**
     * Defaults to true; when it is false, all three methods return without logging.
     */
    public static boolean debugEnable = true;

    public static void i(String message, @Nullable Object... args) {
        if (debugEnable) {
            Logger.i(message, args);
        }
    }

    public static void w(String message, @Nullable Object... args) {
        if (debugEnable) {
            Logger.w(message, args);
        }
    }

    public static void e(String message, @Nullable Object... args) {
        if (debugEnable) {
            Logger.e(message, args);
        }
    }

}
