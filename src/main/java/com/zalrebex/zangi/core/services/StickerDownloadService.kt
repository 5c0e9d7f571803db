package com.zalrebex.zangi.core.services

/**
 * Downloads of the background archives (downloadBackground), the thumbnails archive
 * (downloadThumbnails) and the settings text, reported to one delegate set with setDelegate.
 */
interface StickerDownloadService {
    fun downloadBackground(name: String)

    fun downloadThumbnails()

    fun downloadSettings()

    fun setDelegate(delegate: StickerDownloadDelegate)
}
