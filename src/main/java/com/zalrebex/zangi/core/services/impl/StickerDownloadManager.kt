/*
 * Adapts a sticker item to the generic DownloadManager. The target path is the item's zip path.
 * The requests are built from transfer info that FetchTransferInfoTask fetches on a pooled thread.
 */
package com.zalrebex.zangi.core.services.impl

import android.os.AsyncTask
import com.zalrebex.zangi.core.model.sticker.StickerDownloadItem
import com.zalrebex.zangi.core.services.download.DownloadManager
import com.zalrebex.zangi.core.services.download.DownloadRequest
import com.zalrebex.zangi.core.services.download.DownloadTransferInfo
import com.zalrebex.zangi.core.services.download.transfer.DownloadInfo

/**
 * Downloads one sticker item into its zip file path: FetchTransferInfoTask prepares the file, and
 * its transfer becomes the one request.
 */
class StickerDownloadManager : DownloadManager<StickerDownloadItem, String>() {

    override fun getFilePath(item: StickerDownloadItem): String {
        return item.zipFilePath
    }

    override fun createRequests(item: StickerDownloadItem, resume: Boolean, callback: DownloadInfo.RequestsCallback) {
        // createRequests does not wait for the fetch, and the callback gets its list only once
        // onFetched runs.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(FetchTransferInfoTask(object : DownloadInfo.Listener {
            override fun onFetched(list: List<DownloadTransferInfo>) {
                // Each fetched info gives one request, in the same order, and an empty list gives
                // an empty one.
                callback.onListReady(list.map { info ->
                    DownloadRequest().apply {
                        // The info's bucket and key fill the request's source fields, and its
                        // bucketName and keyName fill the target fields.
                        bucket = info.bucket
                        targetBucket = info.bucketName
                        key = info.key
                        targetKey = info.keyName
                        file = info.downloadingFile
                    }
                })
            }
        }, item))
    }
}
