/*
 * Declares one callback that takes a log priority, an optional tag and a message.
 */
package com.lannovio.etc.sdk.core.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * @Description: 定义日志的格式化策略
 */
public interface FormatStrategy {
    void log(int priority, @Nullable String tag, @NonNull String message);
}
