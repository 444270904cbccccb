package com.lannovio.etc.sdk.core.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * @Description: 定义日志输出的具体操作
 */
public interface LogAdapter {
    /**
     * log输出的条件，日志的级别
     *
     * @param priority
     * @param tag
     * @return
     */
    boolean isLoggable(int priority, @Nullable String tag);

    /**
     * 日志输出的具体实现，输出到文件、界面、具体格式等等
     *
     * @param priority
     * @param tag
     * @param message
     */
    void log(int priority, @Nullable String tag, @NonNull String message);
}
