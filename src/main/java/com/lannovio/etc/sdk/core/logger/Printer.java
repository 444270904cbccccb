package com.lannovio.etc.sdk.core.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * @Description: 设置日志的输出方法：
 * 1.动态添加log打印写入到文件处理类
 * 2.切换tag
 * 3.输出不同格式的string
 */
public interface Printer {

    /**
     * log的写入文件类
     *
     * @param adapter
     */
    void addAdapter(@NonNull LogAdapter adapter);

    /**
     * 切换tag
     *
     * @param tag
     * @return
     */
    Printer t(@Nullable String tag);

    /**
     * debug级别的log
     *
     * @param format
     * @param args
     */
    void d(@NonNull String format, @Nullable Object... args);

    /**
     * Logs any object at debug level instead of a format string; null is accepted.
     */
    void d(@Nullable Object object);

    /**
     * error级别的log
     *
     * @param format
     * @param args
     */
    void e(@NonNull String format, @Nullable Object... args);

    /**
     * Error log with an optional throwable; format and args build the message as in the plain
     * form.
     */
    void e(@Nullable Throwable throwable, @NonNull String format, @Nullable Object... args);

    /**
     * warning级别的log
     *
     * @param format
     * @param args
     */
    void w(@NonNull String format, @Nullable Object... args);

    /**
     * information级别的log
     *
     * @param format
     * @param args
     */
    void i(@NonNull String format, @Nullable Object... args);

    /**
     * 详细的log
     *
     * @param format
     * @param args
     */
    void v(@NonNull String format, @Nullable Object... args);

    /**
     * 最高级别的log
     *
     * @param format
     * @param args
     */
    void wtf(@NonNull String format, @Nullable Object... args);

    /**
     * 输出json格式的string
     *
     * @param json
     */
    void json(@Nullable String json);

    /**
     * 输出xml格式的string
     *
     * @param xml
     */
    void xml(@Nullable String xml);

    /**
     * log打印输出
     *
     * @param priority
     * @param tag
     * @param message
     * @param throwable
     */
    void log(int priority, @Nullable String tag, @Nullable String message, @Nullable Throwable throwable);

    /**
     * Removes every adapter added through addAdapter.
     */
    void clearLogAdapters();
}
