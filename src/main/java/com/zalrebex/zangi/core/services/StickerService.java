package com.zalrebex.zangi.core.services;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.StickerDownloadItem;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.sticker.StickerSet;
import com.zalrebex.zangi.core.services.download.transfer.DownloadListener;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sticker packs: their storage, their downloads and the recently used stickers. StickerServiceImpl
 * is the implementation; the engine hands it out as getStickerService().
 */
public interface StickerService {

    /** Makes sure the built-in packs are stored. */
    boolean initDefaultBoxes();

    /** Fetches the packs the server features for the user's country. */
    void loadFeaturedStickers();

    void addSticker(StickerPack data);

    void updateSticker(StickerPack data);

    void saveSticker(StickerPack data);

    /** Sets the sort position of the pack with this code. */
    void moveSticker(int stickerCode, int sortId);

    /** Removes the pack with this code and its downloaded files. */
    void deleteSticker(int stickerCode);

    /** The stored pack with this code, or null. */
    StickerPack getStickerById(int stickerCode);

    void setStickerActive(int packageStickerCode, boolean visible);

    /** All stored packs in their sort order. */
    List<StickerPack> getStickers();

    void setStickerTimestamp(long timeStamp);

    /** The sets of the pack with this code. */
    List<StickerSet> getStickerItems(int stickerCode);

    /**
     * Downloads a pack archive from bucket at key + groupName + "/" + fileName, unpacks it under
     * the sticker root and loads it into the pack with groupId.
     */
    void downloadStickerPack(String key, String bucket, String groupName, String fileName, String zipFilePath, int groupId, Activity activity, DownloadListener listener);

    /** The pack code of the queued download with this key, or -1. */
    int getStickerIdByKey(String key);

    /** Downloads one file of a package, for the message with messageId. */
    void downloadSticker(String prefix, String bucket, String packageName, String fileName, String messageId);

    void setDownloadListener(int id, DownloadListener listener);

    boolean isDownloading(String fileName);

    StickerServiceImpl.StickerFileInfo parseStickerName(String filePath);

    File getStickerFolder(String filePath, Context context);

    File getMissingStickerFile(String filePath, Context context);

    boolean isStickerReady(String path);

    String getAvatarPath(String path);

    String getOtherIconPath(String path);

    String getOtherAvatarPath(String path);

    String getBannerPath(String path);

    void recordStickerUse(RecentStickersItem item, boolean add);

    ArrayList<RecentStickersItem> getRecentStickers();

    /** The pack downloads under way; the live list. */
    ArrayList<StickerDownloadItem> getDownloadQueue();

    boolean isAvailable();

    // Other names the screens call the same operations by.

    /** The same as getStickerById. */
    default StickerPack getStickerPack(int stickerCode) {
        return getStickerById(stickerCode);
    }

    /** The same as getStickers. */
    default List<StickerPack> getStickerPacks() {
        return getStickers();
    }

    /** The same as getStickerItems. */
    default List<StickerSet> getStickerSets(int stickerCode) {
        return getStickerItems(stickerCode);
    }

    /** The same as addSticker. */
    default void addStickerPack(StickerPack data) {
        addSticker(data);
    }

    /** The same as updateSticker. */
    default void updateStickerPack(StickerPack data) {
        updateSticker(data);
    }

    /** The same as downloadStickerPack. */
    default void downloadPackage(String key, String bucket, String groupName, String fileName, String zipFilePath, int groupId, Activity activity, DownloadListener listener) {
        downloadStickerPack(key, bucket, groupName, fileName, zipFilePath, groupId, activity, listener);
    }

    /** The same as downloadSticker. */
    default void downloadFile(String prefix, String bucket, String packageName, String fileName, String messageId) {
        downloadSticker(prefix, bucket, packageName, fileName, messageId);
    }

    /** downloadSticker into the folder prefix + packageName, the key's own path. */
    default void downloadStickerFile(String prefix, String bucket, String packageName, String fileName, String messageId) {
        downloadSticker("", bucket, prefix + packageName, fileName, messageId);
    }

    /** The avatar of a pack before it is downloaded: the one fetched on its own. */
    default String getPackDefaultPath(String path) {
        return getAvatarPath(path);
    }

    /** The avatar of a downloaded pack: the one its archive brings, under "other". */
    default String getPackPath(String path) {
        return getOtherAvatarPath(path);
    }

    /** The avatar of a purchased (so downloaded) pack; the same as getPackPath. */
    default String getPurchasedAvatarPath(String path) {
        return getOtherAvatarPath(path);
    }

    /** The avatar of a downloaded pack; the same as getPackPath. */
    default String getStickerPath(String path) {
        return getOtherAvatarPath(path);
    }
}
