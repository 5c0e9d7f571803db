package com.zalrebex.zangi.core.services.transfer.download;

/**
 * Events of one download as the sticker preview screen follows them.
 */
public interface DownloadListener {

    void onStarted(int id);

    void onProgress(int id, long progress);

    void onCompleted();

    void onFailed(int id);

    void onError(int id, String message);
}
