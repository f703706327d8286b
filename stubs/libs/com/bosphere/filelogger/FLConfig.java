// Stand-in for com.bosphere.filelogger FLConfig (not served here): the settings FL logs with.
// Retention, file count and total size are accepted; the stand-in keeps one file.
package com.bosphere.filelogger;

import android.content.Context;

import java.io.File;

public class FLConfig {

    String defaultTag;
    int minLevel;
    boolean logToFile;
    File dir;

    public static class Builder {
        private final FLConfig config = new FLConfig();

        public Builder(Context context) {
        }

        public Builder defaultTag(String defaultTag) {
            config.defaultTag = defaultTag;
            return this;
        }

        public Builder minLevel(int minLevel) {
            config.minLevel = minLevel;
            return this;
        }

        public Builder logToFile(boolean logToFile) {
            config.logToFile = logToFile;
            return this;
        }

        public Builder dir(File dir) {
            config.dir = dir;
            return this;
        }

        public Builder retentionPolicy(int retentionPolicy) {
            return this;
        }

        public Builder maxFileCount(int maxFileCount) {
            return this;
        }

        public Builder maxTotalSize(long maxTotalSize) {
            return this;
        }

        public FLConfig build() {
            return config;
        }
    }
}
