package com.zalrebex.zangi.core.services.download

import java.io.File

/**
 * What is known of one transfer before it starts: where it comes from and the file it goes to.
 */
class DownloadTransferInfo {
    var bucket: String? = null
    var bucketName: String? = null
    var key: String? = null
    var keyName: String? = null
    var downloadingFile: File? = null
    var isPaused: Boolean = false
}
