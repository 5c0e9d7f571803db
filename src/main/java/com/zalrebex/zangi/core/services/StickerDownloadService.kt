package com.zalrebex.zangi.core.services

/**
 * Downloads of the background archives (deleteChat), the thumbnails archive
 * (getCurrentConversation) and the settings text, reported to one delegate set with openChat.
 */
interface StickerDownloadService {
    fun deleteChat(screenDestination: String)

    fun getCurrentConversation()

    fun downloadSettings()

    fun openChat(delegate: StickerDownloadDelegate)
}
