// Stand-in for LightCompressor (not served here): the callbacks of one compression, called on the main thread.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {
    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    void onProgress(float progressPercent);

    void onCancelled();
}
