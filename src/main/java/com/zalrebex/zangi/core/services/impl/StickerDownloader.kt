/*
 * Downloads background archives, the thumbnails archive and the settings file through a
 * DownloadManager, then processes each result. Each download method builds a StickerDownloadItem
 * holding the remote bucket and key, the local file path, the unzip directory and the file name,
 * then passes it to the manager with a listener. Only completion is handled:
 * handleDownloadComplete unzips files whose name contains ".zip" and reads any other file as text.
 * Results reach a weakly held delegate. isBusy and isPaused always report false.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.helpers.ImageUtils
import com.zalrebex.zangi.core.helpers.Logger
import com.zalrebex.zangi.core.model.sticker.StickerDownloadItem
import com.zalrebex.zangi.core.services.ServiceStatus
import com.zalrebex.zangi.core.services.StickerDownloadDelegate
import com.zalrebex.zangi.core.services.StickerDownloadService
import com.zalrebex.zangi.core.services.download.DownloadManager
import com.zalrebex.zangi.core.services.download.transfer.DownloadListener
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference

class StickerDownloader : StickerDownloadService, ServiceStatus {

    private val tag = StickerDownloadService::class.java.canonicalName
    /**
     * The manager is declared through the DownloadManager interface, so these download methods
     * depend only on download(item, listener).
     */
    private var downloadManager: DownloadManager<StickerDownloadItem, String> = StickerDownloadManager()
    /**
     * Held weakly so this singleton does not keep the delegate alive. Results are dropped if
     * setDelegate was never called or the delegate has been collected.
     */
    private var delegateRef: WeakReference<StickerDownloadDelegate>? = null

    companion object {

        @JvmStatic
        val instance = StickerDownloader()
    }

    override fun downloadBackground(name: String) {
        // Example: for "abc" the archive is saved as rootPath + "abc/abc.zip" and unzipped
        // into rootPath + "abc/".
        val zipFilePath = StickerPaths.rootPath + name + "/" + name + ".zip"
        val outputUnzipFile = StickerPaths.rootPath + name + "/"
        val item = StickerDownloadItem().apply {
            // All three download methods fetch from this same bucket.
            bucket = "bibibackgrounds"
            // The remote key mirrors the local layout under an "android/" prefix. Example: "abc"
            // maps to android/abc/abc.zip.
            key = "android/" + name + "/" + name + ".zip"
            this.zipFilePath = zipFilePath
            this.outputUnzipFile = outputUnzipFile
            fileName = "$name.zip"
        }
        downloadManager.download(item, object : DownloadListener {
            override fun onDownloadStarted() {
            }

            // Failure, progress and cancellation are ignored, so the delegate hears nothing when a
            // download does not complete.
            override fun onDownloadFailed(id: Int) {
            }

            override fun onDownloadProgress(id: Int, progress: Long) {
            }

            override fun onDownloadComplete(id: Int, filePath: String) {
                // The completion handler uses the captured item, not the filePath passed in.
                handleDownloadComplete(item)
            }

            override fun onDownloadCancelled(id: Int) {
            }

        })
    }

    override fun downloadThumbnails() {
        // The thumbnails archive is saved at the root and unpacked into the root itself.
        val zipFilePath = StickerPaths.rootPath + "thumbnails.zip"
        val outputUnzipFile = StickerPaths.rootPath
        val item = StickerDownloadItem().apply {
            bucket = "bibibackgrounds"
            key = "android/" + "thumbnails/" + "thumbnails.zip"
            this.zipFilePath = zipFilePath
            this.outputUnzipFile = outputUnzipFile
            fileName = "thumbnails.zip"
        }
        downloadManager.download(item, object : DownloadListener {
            override fun onDownloadStarted() {
            }

            override fun onDownloadFailed(id: Int) {
            }

            override fun onDownloadProgress(id: Int, progress: Long) {
            }

            override fun onDownloadComplete(id: Int, filePath: String) {
                handleDownloadComplete(item)
            }

            override fun onDownloadCancelled(id: Int) {
            }

        })
    }

    override fun downloadSettings() {
        // The settings file name has no ".zip", so on completion it goes to the text-reading
        // branch instead of being unzipped.
        val zipFilePath = StickerPaths.rootPath + "settings"
        val outputUnzipFile = StickerPaths.rootPath

        val item = StickerDownloadItem().apply {
            bucket = "bibibackgrounds"
            key = "android/" + "settings"
            this.zipFilePath = zipFilePath
            this.outputUnzipFile = outputUnzipFile
            fileName = "settings"
        }

        downloadManager.download(item, object : DownloadListener {
            override fun onDownloadStarted() {
            }

            override fun onDownloadFailed(id: Int) {
            }

            override fun onDownloadProgress(id: Int, progress: Long) {
            }

            override fun onDownloadComplete(id: Int, filePath: String) {
                handleDownloadComplete(item)
            }

            override fun onDownloadCancelled(id: Int) {
            }

        })
    }

    /**
     * Returns false even while downloads are running.
     */
    override fun isBusy(): Boolean {
        return false
    }

    override fun isPaused(): Boolean {
        return false
    }

    private fun handleDownloadComplete(item: StickerDownloadItem?) {
        if (item == null) return

        // The check is case-insensitive and matches ".zip" anywhere in the name. "abc.zip" and
        // "thumbnails.zip" match; "settings" does not.
        if (item.fileName.toLowerCase().contains(".zip")) {
            // For the items built above this equals zipFilePath. Example: "abc" gives rootPath +
            // "abc/" + "abc.zip". So it is the downloaded archive that is removed after a
            // successful unzip.
            val completePath = item.outputUnzipFile + item.fileName

            if (ImageUtils.unzip(item.zipFilePath, item.outputUnzipFile)) {
                val fileToDelete = File(completePath)
                if (fileToDelete.exists()) {
                    val deleted = fileToDelete.delete()
                    Logger.i(tag, "onDownloadComplete isdeleted = $deleted")
                }
                // Only the thumbnails archive notifies the delegate; background archives finish
                // without any callback.
                if (item.fileName == "thumbnails.zip") {
                    delegateRef?.let {
                        it.get()?.let { delegate ->
                            delegate.downloadCompleted()
                        }
                    }
                }
            } else {
                // After a failed unzip, the file recorded by FetchTransferInfoTask is deleted.
                // This throws if downloadingFile was never set.
                val deleted = item.downloadingFile!!.delete()
                Logger.i(tag, "onDownloadComplete isdeleted = $deleted")
            }
        } else {
            try {
                val file = item.downloadingFile
                // Any exception from here on, including a missing downloadingFile, is caught below
                // and only logged, so versionCheckFinished is not called.
                val filePath = file!!.absolutePath
                val fis = FileInputStream(filePath)

                val isr = InputStreamReader(fis)
                val sb = StringBuilder()
                var line: String? = ""
                // readLine strips line breaks, so the lines are joined with no separator. Example:
                // "1\n2" is delivered as "12". use closes the file also when a read throws.
                BufferedReader(isr).use { bufferedReader ->
                    while (line != null) {
                        line = bufferedReader.readLine()
                        if (line != null) {
                            sb.append(line)
                        }
                    }
                }
                val settings = sb.toString()
                // The settings text is passed on only while a delegate is set and has not been
                // collected.
                delegateRef?.let {
                    it.get()?.let { delegate ->
                        delegate.versionCheckFinished(settings)
                    }
                }
            } catch (e: Exception) {
                Logger.e(tag, e.message)
            }
        }
    }

    override fun setDelegate(delegate: StickerDownloadDelegate) {
        // Replaces any earlier delegate; only the most recent one receives results.
        delegateRef = WeakReference(delegate)
    }
}
