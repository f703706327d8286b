/*
 * Streams the content behind a Uri into an OkHttp upload body. The listener receives percentage
 * updates and then either onFinish or onError, each posted to the main thread. The Content-Length
 * comes from mFile, while the bytes come from mUri, so both must refer to the same content.
 */
package com.pridalio.storyrbt.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Request body for a file upload that reports the percentage sent. The bytes are read from the
 * Uri through the content resolver; the length is the file's. Callbacks run on the main thread.
 */
public class ProgressRequestBody extends RequestBody {

    /**
     * Size of each read. Progress is recomputed after every read, so at most one update is posted
     * per read of up to 2048 bytes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 2048;

    private File mFile;
    private String mContentType;
    private UploadCallbacks mListener;
    private Context mContext;
    private Uri mUri;

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);

        void onError();

        void onFinish();
    }

    public ProgressRequestBody(final File file, String contentType, final UploadCallbacks listener, Context context, Uri uri) {
        mFile = file;
        mContentType = contentType;
        mListener = listener;
        mContext = context;
        mUri = uri;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mContentType);
    }

    @Override
    public long contentLength() throws IOException {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Example: with fileLength 10000 and full 2048-byte reads, uploaded reaches 2048, 4096,
        // 6144, 8192 and 10000, which gives 20, 40, 61, 81 and 100 percent.
        long fileLength = mFile.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        Handler handler = new Handler(Looper.getMainLooper());
        long uploaded = 0;
        int lastPercentage = -1;

        try (InputStream in = mContext.getContentResolver().openInputStream(mUri)) {
            // Some providers return null instead of a stream. That case is turned into an
            // IOException so the error path runs.
            if (in == null) throw new IOException("Cannot open " + mUri);
            int read;
            while ((read = in.read(buffer)) != -1) {
                uploaded += read;
                sink.write(buffer, 0, read);
                // A zero file length reports 100 after every read. Math.min caps the value at 100
                // if the Uri yields more bytes than the file length.
                final int percentage = fileLength > 0 ? (int) Math.min(100, 100 * uploaded / fileLength) : 100;
                // Only changed percentages are posted, so repeated values do not flood the main
                // thread's queue.
                if (percentage != lastPercentage) {
                    lastPercentage = percentage;
                    handler.post(() -> mListener.onProgressUpdate(percentage));
                }
            }
            handler.post(() -> mListener.onFinish());
        } catch (IOException e) {
            // The listener is told of the failure, and the rethrow makes OkHttp fail the request
            // as well.
            handler.post(() -> mListener.onError());
            throw e;
        }
    }
}
