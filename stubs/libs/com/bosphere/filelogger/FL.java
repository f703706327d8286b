// Stand-in for com.bosphere.filelogger FL (not served here): once initialised and enabled, logs to
// logcat and appends a timestamped line to the configured file (or to "log.txt" when it is a directory).
package com.bosphere.filelogger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FL {

    private static FLConfig config;
    private static boolean enabled;

    public static void init(FLConfig flConfig) {
        config = flConfig;
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static synchronized void d(String message) {
        if (config == null || !enabled || Log.DEBUG < config.minLevel) {
            return;
        }
        Log.d(config.defaultTag, message);
        if (config.logToFile && config.dir != null) {
            File file = config.dir.isDirectory() ? new File(config.dir, "log.txt") : config.dir;
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(time + " D/" + config.defaultTag + ": " + message + "\n");
            } catch (IOException e) {
                Log.e(config.defaultTag, "cannot write log file " + file, e);
            }
        }
    }
}
