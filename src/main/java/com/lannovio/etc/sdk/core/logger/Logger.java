/*
 * Static logging entry point: it formats the message once, then hands the text to each registered
 * adapter that accepts the level. Adapters are added at runtime and are never removed here.
 */
package com.lannovio.etc.sdk.core.logger;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 日志入口：格式化消息后交给每个已添加且允许该级别的LogAdapter。
 */
public final class Logger {
    /**
     * CopyOnWriteArrayList lets log iterate over the adapters while other threads add new ones,
     * without locking or ConcurrentModificationException.
     */
    private static final List<LogAdapter> logAdapters = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    public static void addLogAdapter(@NonNull LogAdapter adapter) {
        logAdapters.add(adapter);
    }

    public static void i(@NonNull String message, @Nullable Object... args) {
        log(Log.INFO, message, args);
    }

    public static void w(@NonNull String message, @Nullable Object... args) {
        log(Log.WARN, message, args);
    }

    public static void e(@NonNull String message, @Nullable Object... args) {
        log(Log.ERROR, message, args);
    }

    private static void log(int priority, String message, Object... args) {
        // Without args the message is taken as it is, so a '%' in it needs no escaping.
        String text = (args == null || args.length == 0) ? message : String.format(Locale.US, message, args);
        for (LogAdapter adapter : logAdapters) {
            if (adapter.isLoggable(priority, null)) {
                // A null tag leaves the choice of tag to each adapter's formatter;
                // GvFormatStrategy, for example, falls back to its builder tag.
                adapter.log(priority, null, text);
            }
        }
    }
}
