/*
 * Prepares the local file for one sticker download and hands a one-element list of transfer
 * descriptions to the listener. If storage is unavailable it posts an empty list and stops.
 * Otherwise it creates the unzip directory, creates or empties the zip file, records that file on
 * the item, and builds a DownloadTransferInfo from the item's bucket and key. Every outcome
 * reaches the listener through the main handler.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.helpers.ImageUtils
import com.zalrebex.zangi.core.helpers.Logger
import com.zalrebex.zangi.core.model.sticker.StickerDownloadItem
import com.zalrebex.zangi.core.services.download.DownloadTransferInfo
import com.zalrebex.zangi.core.services.download.transfer.DownloadInfo
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

internal class FetchTransferInfoTask(private val listener: DownloadInfo.Listener, private val item: StickerDownloadItem?) : Runnable {

    override fun run() {
        val infoList = ArrayList<DownloadTransferInfo>()

        if (!ImageUtils.isStorageAvailable()) {
            Logger.e(DownloadInfo.TAG, "CAN NOT ACCESS STORAGE")
            // The listener is still called, with an empty list, so the caller learns of the
            // failure through the same callback.
            ZangiApplication.getMainHandler().post { listener.onFetched(infoList) }
            return
        }

        // A null item throws here, after the storage check, so a null item is only tolerated when
        // storage is unavailable.
        val destination = File(item!!.zipFilePath)
        val directory = File(item.outputUnzipFile)
        if (!directory.exists()) {
            val directoryCreated = directory.mkdirs()
            Logger.i(DownloadInfo.TAG, "fetchTransferInfo isdirectorycreated = $directoryCreated")
        }
        try {
            // createNewFile returns false when the file already exists, which leads to the
            // truncating branch. An IOException is only logged, and the item is still described
            // below.
            val created = destination.createNewFile()
            if (!created) {
                // Opening the existing file for writing truncates it
                val stream: OutputStream? = try {
                    BufferedOutputStream(FileOutputStream(destination))
                } catch (e: Exception) {
                    Logger.e(DownloadInfo.TAG, "Exception = $e")
                    null
                }
                stream?.close()
            }
        } catch (e: IOException) {
            Logger.e(DownloadInfo.TAG, "IOException = $e")
        }

        // This must be set before the info is built, because downloadingFile is copied from the
        // item into the info below.
        item.downloadingFile = destination

        val downloadInfo = DownloadTransferInfo().apply {
            bucket = item.bucket
            bucketName = item.bucket
            key = item.key
            downloadingFile = item.downloadingFile
            keyName = item.key
            isPaused = false
        }

        infoList.add(downloadInfo)

        // onFetched runs on the main thread, not on the thread that ran this task.
        ZangiApplication.getMainHandler().post { listener.onFetched(infoList) }
    }
}
