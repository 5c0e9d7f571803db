package com.zalrebex.zangi.core.services.download.transfer;

/**
 * Events of one download. The code listens under two sets of names (onAdded/onStart/onProgress/
 * onComplete/onFailed and onDownloadStarted/onDownloadProgress/onDownloadComplete/onDownloadFailed/
 * onDownloadCancelled); the manager sends each event under both, and a listener overrides the set
 * it uses. Progress is a percentage from 0 to 100.
 */
public interface DownloadListener {

    default void onAdded(int id) {
    }

    default void onStart() {
    }

    default void onProgress(int id, long progress) {
    }

    default void onComplete(int id, String path) {
    }

    default void onFailed(int id) {
    }

    default void onDownloadStarted() {
    }

    default void onDownloadProgress(int id, long progress) {
    }

    default void onDownloadComplete(int id, String filePath) {
    }

    default void onDownloadFailed(int id) {
    }

    default void onDownloadCancelled(int id) {
    }
}
