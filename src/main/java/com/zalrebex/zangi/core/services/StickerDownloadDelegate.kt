package com.zalrebex.zangi.core.services

/**
 * Hears the results of StickerDownloader: the thumbnails archive is unpacked, or the settings text
 * has been read.
 */
interface StickerDownloadDelegate {
    fun downloadCompleted()

    fun versionCheckFinished(settings: String)
}
