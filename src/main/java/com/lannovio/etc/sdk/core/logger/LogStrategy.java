/*
 * Declares one callback that takes a log priority, an optional tag and a message to write.
 */
package com.lannovio.etc.sdk.core.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * @Description: 定义日志策略，非具体实现
 */
public interface LogStrategy {
    void log(int priority, @Nullable String tag, @NonNull String message);
}
