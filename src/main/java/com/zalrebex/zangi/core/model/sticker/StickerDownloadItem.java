package com.zalrebex.zangi.core.model.sticker;

import java.io.File;

/**
 * A queued download: bucket and key of the remote file, the local zip path and the folder it is
 * unpacked into, its download id, the pack (group) it belongs to and its progress.
 */
public class StickerDownloadItem {

    private String bucket;
    private String key;
    private String zipFilePath;
    private String outputUnzipFile;
    private String fileName;
    private File downloadingFile;
    private int id;
    private int groupId;
    private int progress;

    public StickerDownloadItem() {
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Where the downloaded file is written. */
    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    /** The folder the archive is unpacked into, ending with "/". */
    public String getOutputUnzipFile() {
        return outputUnzipFile;
    }

    public void setOutputUnzipFile(String outputUnzipFile) {
        this.outputUnzipFile = outputUnzipFile;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The file being written, once the download has started. */
    public File getDownloadingFile() {
        return downloadingFile;
    }

    public void setDownloadingFile(File downloadingFile) {
        this.downloadingFile = downloadingFile;
    }

    /** The download id. */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The code of the pack the download belongs to. */
    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /** Progress in percent. */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
