package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/**
 * Uploads and downloads the files of file messages.
 */
public class TransferService {

    public void retryDownload(ZangiMessage message) {
        // TODO(chat-media)
    }

    public void retryUpload(ZangiMessage message) {
        // TODO(chat-media)
    }
}
