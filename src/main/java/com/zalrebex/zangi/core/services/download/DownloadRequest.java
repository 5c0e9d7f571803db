package com.zalrebex.zangi.core.services.download;

import java.io.File;

/**
 * One file to fetch from the file store: the object at bucket/key, written into file. The target
 * bucket and key name the same object as the manager sees it.
 */
public class DownloadRequest {

    private String bucket;
    private String targetBucket;
    private String key;
    private String targetKey;
    private File file;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getTargetBucket() {
        return targetBucket;
    }

    public void setTargetBucket(String targetBucket) {
        this.targetBucket = targetBucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
