package com.zalrebex.zangi.core.services.transfer.download;

import android.app.Activity;

import com.zalrebex.zangi.ZangiEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sticker pack downloads as the preview screens follow them. Each download is known by an id kept
 * for its key (prefix + folder + "/" + zip name), so a screen opened while a pack is downloading
 * can listen to it. The download itself is the sticker service's.
 */
public class StickerPackDownloadManager {

    private static final StickerPackDownloadManager instance = new StickerPackDownloadManager();

    private final Map<String, Integer> ids = new HashMap<String, Integer>();
    private final Map<Integer, List<DownloadListener>> listeners = new ConcurrentHashMap<Integer, List<DownloadListener>>();
    private int nextId = 1;

    public static StickerPackDownloadManager getInstance() {
        return instance;
    }

    /** The id of the download with this key; the same key always gives the same id. */
    public synchronized int getDownloadId(String key) {
        Integer id = ids.get(key);
        if (id == null) {
            id = nextId++;
            ids.put(key, id);
        }
        return id;
    }

    /** Adds a listener to the download with this id; it hears the events still to come. */
    public void addListener(int id, DownloadListener listener) {
        if (listener == null) {
            return;
        }
        List<DownloadListener> list = listeners.get(id);
        if (list == null) {
            list = new CopyOnWriteArrayList<DownloadListener>();
            listeners.put(id, list);
        }
        list.add(listener);
    }

    /**
     * Downloads start at once from downloadStickerPack and none is kept paused, so there is
     * nothing to start or resume here.
     */
    public void startDownload(int id, boolean resume) {
    }

    /**
     * Downloads the pack archive prefix + folder + "/" + zipName from bucket and loads it into the
     * pack with this code (see StickerService.downloadStickerPack). The listener and those added
     * under the same key hear the download's events.
     */
    public void downloadStickerPack(String prefix, String bucket, String folder, String zipName, String backupUrl, int code, Activity activity, DownloadListener listener) {
        final int id = getDownloadId(prefix + folder + "/" + zipName);
        addListener(id, listener);
        ZangiEngine.getInstance().getStickerService().downloadStickerPack(prefix, bucket, folder, zipName, backupUrl, code, activity,
                new com.zalrebex.zangi.core.services.download.transfer.DownloadListener() {
                    @Override
                    public void onAdded(int downloadId) {
                        for (DownloadListener l : listenersOf(id)) {
                            l.onStarted(id);
                        }
                    }

                    @Override
                    public void onProgress(int downloadId, long progress) {
                        for (DownloadListener l : listenersOf(id)) {
                            l.onProgress(id, progress);
                        }
                    }

                    @Override
                    public void onComplete(int downloadId, String path) {
                        for (DownloadListener l : listenersOf(id)) {
                            l.onCompleted();
                        }
                    }

                    @Override
                    public void onFailed(int downloadId) {
                        for (DownloadListener l : listenersOf(id)) {
                            l.onFailed(id);
                        }
                    }
                });
    }

    private List<DownloadListener> listenersOf(int id) {
        List<DownloadListener> list = listeners.get(id);
        return list != null ? list : new CopyOnWriteArrayList<DownloadListener>();
    }
}
