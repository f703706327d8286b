// Stand-in for LightCompressor's VideoCompressor (not served here; it is a video transcoder): copies the
// source file to the destination on a background thread and reports onStart, progress up to 100 and
// onSuccess (or onFailure with the error message, or onCancelled) on the main thread.
package com.abedelazizshe.lightcompressorlibrary;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The quality, isMinBitRateEnabled and keepOriginalResolution arguments are ignored here, unlike
 * LightCompressor, which uses them to choose the output bitrate and size when it re-encodes;
 * progress comes only at 25, 50, 75 and 100.
 */
public class VideoCompressor {

    private static AtomicBoolean currentJobCancelled = new AtomicBoolean();

    public static void start(String srcPath, String destPath, CompressionListener listener,
                             VideoQuality quality, boolean isMinBitRateEnabled, boolean keepOriginalResolution) {
        AtomicBoolean cancelled = new AtomicBoolean();
        currentJobCancelled = cancelled;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onStart);
        new Thread(() -> {
            try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(destPath)) {
                long total = Math.max(1, new File(srcPath).length());
                long copied = 0;
                int quarters = 0;
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled.get()) {
                        main.post(listener::onCancelled);
                        return;
                    }
                    out.write(buffer, 0, read);
                    copied += read;
                    while (quarters < 3 && copied * 4 >= (quarters + 1) * total) {
                        float percent = ++quarters * 25f;
                        main.post(() -> listener.onProgress(percent));
                    }
                }
                main.post(() -> listener.onProgress(100f));
                main.post(listener::onSuccess);
            } catch (IOException e) {
                main.post(() -> listener.onFailure(e.getMessage()));
            }
        }, "VideoCompressor").start();
    }

    public static void cancel() {
        currentJobCancelled.set(true);
    }
}
