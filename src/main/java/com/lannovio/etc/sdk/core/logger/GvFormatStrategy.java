/*
 * Turns each log call into one text line and sends it to a DiskLogStrategy under the default
 * external-storage folder. The builder supplies only the default tag; the strategy is fixed and
 * cannot be configured.
 */
package com.lannovio.etc.sdk.core.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 每条日志格式化为一行：时间、级别、标签和消息，再交给写磁盘的LogStrategy输出。
 */
public class GvFormatStrategy implements FormatStrategy {
    /**
     * Indexed by Android Log priority constants, VERBOSE (2) to ASSERT (7); for example, priority
     * 4 (INFO) maps to "I". Indexes 0 and 1 give empty text.
     */
    private static final String[] LEVELS = {"", "", "V", "D", "I", "W", "E", "A"};

    private final String tag;
    private final LogStrategy logStrategy;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private GvFormatStrategy(Builder builder) {
        tag = builder.tag;
        logStrategy = new DiskLogStrategy(DiskLogStrategy.defaultLogFolder());
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, @Nullable String onceOnlyTag, @NonNull String message) {
        // A priority outside the table is printed as its number, such as "9".
        String level = (priority >= 0 && priority < LEVELS.length) ? LEVELS[priority] : String.valueOf(priority);
        // Logger always passes a null tag, so the builder tag is what normally appears.
        // Builder.tag(null) makes it print as "null".
        String logTag = (onceOnlyTag == null) ? tag : onceOnlyTag;
        String line;
        // SimpleDateFormat is not thread-safe, so formatting is serialized on the shared instance.
        synchronized (dateFormat) {
            line = dateFormat.format(new Date()) + " " + level + "/" + logTag + ": " + message;
        }
        logStrategy.log(priority, logTag, line);
    }

    public static final class Builder {
        private String tag = "HandsetSdk";

        private Builder() {
        }

        public Builder tag(@Nullable String tag) {
            this.tag = tag;
            return this;
        }

        public GvFormatStrategy build() {
            return new GvFormatStrategy(this);
        }
    }
}
