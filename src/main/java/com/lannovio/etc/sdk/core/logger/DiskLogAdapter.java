/*
 * Sends log lines of every level to the given FormatStrategy, which formats them and passes them
 * on for writing.
 */
package com.lannovio.etc.sdk.core.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 把所有级别的日志交给格式化策略，由其LogStrategy写入磁盘。
 */
public class DiskLogAdapter implements LogAdapter {
    private final FormatStrategy formatStrategy;

    public DiskLogAdapter(@NonNull FormatStrategy formatStrategy) {
        this.formatStrategy = formatStrategy;
    }

    @Override
    public boolean isLoggable(int priority, @Nullable String tag) {
        // Always true, so level filtering never happens in this adapter and every Logger call
        // reaches formatStrategy.
        return true;
    }

    @Override
    public void log(int priority, @Nullable String tag, @NonNull String message) {
        formatStrategy.log(priority, tag, message);
    }
}
