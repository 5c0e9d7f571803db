package com.zalrebex.zangi.core.model.sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker pack: its code, name, where it is downloaded from and its state in the sticker
 * panel. The pack code is the pack's only identity: getId, getCode and setGroupId all name it.
 */
public class StickerPack {

    private int code;
    private String name;
    private int packageId;
    private Long timestamp;
    private String prefix;
    private String bucket;
    private String key;
    private String localPath;
    private boolean isDefault;
    private boolean visible;
    private boolean editable;
    private boolean featured;
    private boolean downloaded;
    private boolean downloading;
    private boolean hidden;
    private boolean paid;
    private boolean purchased;
    private boolean active;
    private boolean updated;
    private boolean seen;
    private List<StickerFile> files = new ArrayList<>();
    private List<StickerSet> sets = new ArrayList<>();

    public StickerPack() {
    }

    /** The pack code. */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /** The pack code; the same value as getCode(). */
    public int getId() {
        return code;
    }

    public void setId(int id) {
        this.code = id;
    }

    /** Sets the pack code; the group id of a download is the pack code. */
    public void setGroupId(int groupId) {
        this.code = groupId;
    }

    /**
     * The pack's name: for a downloaded pack the JSON map of its names by language (e.g.
     * {"default":"Cats","fr":"Chats"}), for a built-in box its "Defailt_N" tag.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The same value as getName(). */
    public String getNameJson() {
        return name;
    }

    public void setNameJson(String nameJson) {
        this.name = nameJson;
    }

    /** The same value as getName(). */
    public String getTitle() {
        return name;
    }

    /** The pack's id on the sticker server. */
    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    /** The same value as getPackageId(). */
    public int getServerId() {
        return packageId;
    }

    /** The pack's sort position. */
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /** The first segment of the pack's storage prefix, with a trailing "/", e.g. "android/". */
    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /** The same value as getPrefix(). */
    public String getRemoteKey() {
        return prefix;
    }

    public void setRemoteKey(String remoteKey) {
        this.prefix = remoteKey;
    }

    /** The same value as getPrefix(). */
    public String getBucketPrefix() {
        return prefix;
    }

    /** The storage bucket the pack is downloaded from. */
    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    /** The same value as getBucket(). */
    public String getBucketName() {
        return bucket;
    }

    /** The same value as getBucket(). */
    public String getDownloadBucket() {
        return bucket;
    }

    /** The key of the pack's files in the bucket. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The same value as getKey(). */
    public String getDownloadKey() {
        return key;
    }

    /** Where the pack's files lie, relative to the sticker root. */
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /** True for the built-in boxes and the featured packs the server lists. */
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /** True for a pack that ships with the app (a built-in box). */
    public boolean isBundled() {
        return isDefault && !featured;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The same value as isVisible(). */
    public boolean isEnabled() {
        return visible;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /** The same value as isDownloaded(): the pack's files are on the device. */
    public boolean isLocal() {
        return downloaded;
    }

    /** The same value as isDownloaded(). */
    public boolean isLoaded() {
        return downloaded;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /** The same value as isDownloading(). */
    public boolean isUpdating() {
        return downloading;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    /** True when the pack is shown in the sticker panel. */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The same value as isActive(). */
    public boolean isSelected() {
        return active;
    }

    /** True when a newer version of the pack was downloaded over the built-in one. */
    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /** True once the user has seen the pack in the panel (no "new" star). */
    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public List<StickerFile> getFiles() {
        return files;
    }

    public void setFiles(List<StickerFile> files) {
        this.files = files;
    }

    public List<StickerSet> getSets() {
        return sets;
    }

    public void setSets(List<StickerSet> sets) {
        this.sets = sets;
    }
}
