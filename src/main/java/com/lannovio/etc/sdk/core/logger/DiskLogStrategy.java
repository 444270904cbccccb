/*
 * Appends each log line to a per-day file under folder, opening and closing the file on every
 * call.
 */
package com.lannovio.etc.sdk.core.logger;

import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 把每行日志追加到folder下当天的文件 log_yyyyMMdd.txt。
 */
public class DiskLogStrategy implements LogStrategy {
    private final File folder;

    public DiskLogStrategy(@NonNull File folder) {
        this.folder = folder;
    }

    /**
     * 外部存储下的 HandsetSdk/logs。
     */
    public static File defaultLogFolder() {
        return new File(Environment.getExternalStorageDirectory(), "HandsetSdk/logs");
    }

    @Override
    public synchronized void log(int priority, @Nullable String tag, @NonNull String message) {
        // If the folder is missing and cannot be created, the line is dropped without any error
        // reaching the caller.
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }
        // The day is computed for each line, so after midnight writes move to the new day's file
        // with no rotation step.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file = new File(folder, "log_" + day + ".txt");
        // Append mode keeps earlier lines. synchronized on the method keeps lines from different
        // threads on the same instance from interleaving.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(message);
            writer.write("\n");
        } catch (IOException e) {
            // A log line that cannot be written is dropped; logging never fails the caller.
        }
    }
}
