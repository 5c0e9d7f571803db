/*
 * Runs each transfer on the app's main task executor, then posts the outcome to the main handler,
 * so the message is updated or sent on the main thread and only after the network step succeeded.
 * A download copies the response body into the chat's cache folder and then marks the message as
 * downloaded. An upload PUTs the file's bytes and then sends the message. A non-200 status or an
 * IOException ends the task without changing the message.
 */
package com.zalrebex.zangi.core.services.impl;

import android.util.Log;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Uploads and downloads the files of file messages, on the server's "message-files/<file name>", off the
 * main thread. A failed transfer leaves the message pending, to be retried at the next start.
 */
public class TransferService {

    private static final String TAG = "TransferService";

    /** Fetches a received message's file (its text names it) into its chat's folder. */
    public void retryDownload(final ZangiMessage message) {
        ZangiApplication.getMainTaskExecutor().execute(() -> {
            // The message text serves both as the server file name and as the local file name.
            File file = new File(DataStorageActivity.conversationFolder(ZangiApplication.getContext().getCacheDir(), message.getChat()), message.getMsg());
            try {
                HttpURLConnection connection = connect(message.getMsg());
                if (connection.getResponseCode() != 200) {
                    return;
                }
                // The chat folder is created before the copy, and REPLACE_EXISTING lets a repeated
                // download overwrite a file left from an earlier attempt.
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                Log.e(TAG, "download failed: " + e.getMessage());
                return;
            }
            // This is reached only after the copy has completed, so filePath is set only to a
            // fully written file.
            ZangiApplication.getMainHandler().post(() -> {
                message.setFilePath(file.getAbsolutePath());
                message.setNeedToDownload(false);
                ZangiEngine.getInstance().getMessagingService().updateMessage(message);
            });
        });
    }

    /** Puts an outgoing message's file on the server, then hands the message to the core. */
    public void retryUpload(final ZangiMessage message) {
        ZangiApplication.getMainTaskExecutor().execute(() -> {
            try {
                File file = new File(message.getFilePath());
                // The server name is the file's base name, so /x/voice_1.m4a is uploaded as
                // message-files/voice_1.m4a.
                HttpURLConnection connection = connect(file.getName());
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    Files.copy(file.toPath(), out);
                }
                // The status is read only after the whole body has been written to the output
                // stream.
                if (connection.getResponseCode() != 200) {
                    return;
                }
            } catch (IOException e) {
                Log.e(TAG, "upload failed: " + e.getMessage());
                return;
            }
            ZangiApplication.getMainHandler().post(() -> ZangiEngine.getInstance().getMessagingService().sendMessage(message));
        });
    }

    private static HttpURLConnection connect(String fileName) throws IOException {
        // This only opens the connection, and each caller sets the method and body; retryDownload
        // relies on the default GET.
        return (HttpURLConnection) new URL(ZangiWrapper.getUrlByType(0) + "message-files/" + fileName).openConnection();
    }
}
