/*
 * Manages sticker packs: it seeds bundled packs from assets, fetches a featured-pack list every
 * few days, downloads pack archives and single sticker files, and keeps a list of recently used
 * stickers. Featured loading is a chain of asynchronous calls: loadFeaturedStickers requests the
 * country list, handleCountries picks the user's country id, and downloadStickersBucket stores new
 * packs and fetches their icon, avatar and preview images. Every transfer goes through the one
 * DownloadManager built in the constructor, whose createRequests prepares the target file under
 * StickerPaths.rootPath before the request is handed back. When a pack archive finishes, the
 * completion callback unzips it and calls loadStickerPack, which saves the pack to StickerStore
 * and broadcasts that it is ready. State shared across threads includes downloadQueue, whose items
 * drive the single progress notification, and pendingKeys, which holds the file names of
 * single-file downloads still in flight.
 */
package com.zalrebex.zangi.core.services.impl;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.db.stickers.StickerStore;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.ImageUtils;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.model.http.Country;
import com.zalrebex.zangi.core.model.http.Sticker;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.StickerDownloadItem;
import com.zalrebex.zangi.core.model.sticker.StickerFile;
import com.zalrebex.zangi.core.model.sticker.StickerItem;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.sticker.StickerSet;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.download.DownloadManager;
import com.zalrebex.zangi.core.services.download.DownloadRequest;
import com.zalrebex.zangi.core.services.download.transfer.DownloadInfo;
import com.zalrebex.zangi.core.services.download.transfer.DownloadListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StickerServiceImpl extends BaseService implements StickerService {
    private final static String TAG = StickerService.class.getSimpleName();

    /**
     * Public static flag read by loadFeaturedStickers: while it is false, the three-day throttle
     * is checked first; while it is true, the check is skipped and a load starts at once.
     */
    public static boolean isSyncing = false;
    private StickerStore stickerStore = null;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * One fixed id is used for every notify call, so all pack downloads share a single
     * notification that each update overwrites.
     */
    private int notificationId = 19833900;
    private int pendingCount = 0;
    /**
     * Pack downloads that the downloader has assigned an id to and that have not yet completed or
     * failed; the progress of these items is averaged for the notification, and getStickerIdByKey
     * locks on this list while searching it.
     */
    private final ArrayList<StickerDownloadItem> downloadQueue = new ArrayList<>();
    /**
     * Last result built by getRecentStickers; it is returned again when shared preferences hold no
     * stored map.
     */
    private ArrayList<RecentStickersItem> recentStickers = new ArrayList<RecentStickersItem>(3);
    private final Object lock = new Object();
    /**
     * Preference key holding the wall-clock time of the last featured-list response that was
     * accepted.
     */
    private final String lastSyncTimeKey = "LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO";
    /**
     * Posts caller-supplied listener callbacks onto the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used both as the sort id passed to moveSticker and as the timestamp given to bundled default
     * packs.
     */
    private Integer defaultSortId = -999999999;
    private StickersServiceResultItem stickersResult = new StickersServiceResultItem();
    /**
     * File names with a single-file download in flight; only the keys matter, and every value is
     * an empty string.
     */
    private HashMap<String, String> pendingKeys;
    /**
     * Items are identified by their local zip path (see getFilePath), and the requests are built
     * in createRequests below.
     */
    private DownloadManager<FolderDownloadItem, String> downloader;
    private Gson gson;

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final StickerServiceImpl INSTANCE = new StickerServiceImpl();
    }

    public static StickerServiceImpl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public StickerServiceImpl() {
        // context comes from BaseService, so it must already be set when this constructor runs.
        stickerStore = new StickerStore(context);
        pendingKeys = new HashMap<>();
        downloader = new DownloadManager<FolderDownloadItem, String>() {

            @Override
            public String getFilePath(final FolderDownloadItem item) {
                return item.getZipFilePath();
            }


            @Override
            public void createRequests(final FolderDownloadItem item, final boolean resume, final DownloadInfo.RequestsCallback listener) {
                // The request is built on a pool thread because it touches storage, and the
                // listener always gets its list back on the main handler. The list is empty when
                // storage is unavailable or when a path resolves outside the sticker root;
                // otherwise it holds exactly one request.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        final List<DownloadRequest> list = new ArrayList<DownloadRequest>();
                        if (!ImageUtils.isStorageAvailable()) {
                            Logger.e(DownloadInfo.TAG, "CAN NOT ACCESS STORAGE");
                            ZangiApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onListReady(list);
                                }
                            });
                            return;
                        }
                        DownloadRequest request = new DownloadRequest();

                        File file = new File(item.getZipFilePath());

                        // The folder is built from the folder name, separately from the zip path,
                        // so both must be checked against the root.
                        File folder = new File(StickerPaths.rootPath + item.getFolderName());
                        if (!isInsideStickerRoot(file) || !isInsideStickerRoot(folder)) {
                            Logger.e(DownloadInfo.TAG, "INVALID STICKER PATH");
                            ZangiApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onListReady(list);
                                }
                            });
                            return;
                        }
                        if (!folder.exists()) {
                            // The folder must exist before createNewFile below, which throws
                            // IOException when the parent directory is missing.
                            folder.mkdirs();
                        }

                        try {
                            // an existing file is truncated before the download
                            if(!file.createNewFile()) {
                                try {
                                    // Opening a FileOutputStream without append mode and closing
                                    // it at once leaves the existing file at zero length.
                                    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                                    outputStream.close();
                                }
                                catch (Exception e) {
                                    Logger.e(DownloadInfo.TAG, e.toString());
                                }
                            }
                        }
                        catch (IOException e) {
                            Logger.e(DownloadInfo.TAG, e.toString());
                        }

                        // The file is kept on the item so that the completion handler can delete
                        // it when unzipping fails.
                        item.setDownloadingFile(file);

                        // The same bucket and key serve as both source and target of the request.
                        request.setBucket(item.getBucket());
                        request.setTargetBucket(item.getBucket());
                        request.setKey(item.getKey());
                        request.setFile(item.getDownloadingFile());
                        request.setTargetBucket(item.getBucket());
                        request.setTargetKey(item.getKey());
                        list.add(request);
                        // The ready list is handed back on the main thread, as in both
                        // early-return paths above.
                        ZangiApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onListReady(list);
                            }
                        });
                    }
                });
            }
        };
        gson = new Gson();

    }

    /**
     * Ensures eight bundled packs exist in the store. A missing pack is created from its asset
     * folder; an existing one is moved to defaultSortId, but only while the flag
     * stickerSortIdChanged_2 is still unset. The flag is set at the end, so the moves happen on
     * the first run only and later runs just recreate packs that are missing. Always returns true.
     */
    @Override
    public boolean initDefaultBoxes(){

        boolean sortIdsChanged = getConfigurationService().getBoolean("stickerSortIdChanged_2", false);


        StickerPack sticker = getStickerById(AppConstants.box21PackId);
        if (sticker == null){
            createDefaultBox("Defailt_21", "boxes_21", AppConstants.box21PackId);
        } else if (!sortIdsChanged) {
            moveSticker(AppConstants.box21PackId, defaultSortId.intValue());
        }

        sticker = getStickerById(AppConstants.box20PackId);
        if (sticker == null){
            createDefaultBox("Defailt_20", "boxes_20", AppConstants.box20PackId);
        } else if (!sortIdsChanged) {
            moveSticker(AppConstants.box20PackId, defaultSortId.intValue());
        }

        sticker = getStickerById(AppConstants.box16PackId);
        if (sticker == null){
            createDefaultBox("Defailt_16", "boxes_16", AppConstants.box16PackId);
        } else if (!sortIdsChanged) {
            moveSticker(AppConstants.box16PackId, defaultSortId.intValue());
        }

        sticker = getStickerById(AppConstants.box05PackId);
        if (sticker == null){
            createDefaultBox("Defailt_05", "boxes_05", AppConstants.box05PackId);
        } else if (!sortIdsChanged) {
            moveSticker(AppConstants.box05PackId, defaultSortId.intValue());
        }

        sticker = getStickerById(AppConstants.box10PackId);
        if (sticker == null){
            createDefaultBox("Defailt_10", "boxes_10", AppConstants.box10PackId);
        } else if (!sortIdsChanged) {
            moveSticker(AppConstants.box10PackId, defaultSortId.intValue());
        }

        sticker = getStickerById(AppConstants.box02PackId);
        if (sticker == null){
            createDefaultBox("Defailt_02", "boxes_02", AppConstants.box02PackId);
        } else if (!sortIdsChanged) {
            moveSticker(AppConstants.box02PackId, defaultSortId.intValue());
        }

        sticker = getStickerById(AppConstants.box03PackId);
        if (sticker == null){
            createDefaultBox("Defailt_03", "boxes_03", AppConstants.box03PackId);
        } else if (!sortIdsChanged) {
            moveSticker(AppConstants.box03PackId, defaultSortId.intValue());
        }

        sticker = getStickerById(AppConstants.box04PackId);
        if (sticker == null){
            createDefaultBox("Defailt_04", "boxes_04", AppConstants.box04PackId);
        } else if (!sortIdsChanged) {
            moveSticker(AppConstants.box04PackId, defaultSortId.intValue());
        }

        getConfigurationService().putBoolean("stickerSortIdChanged_2", true);

        return true;
    }

    /**
     * Adds the pack record first because loadBundledStickers reads it back by id and then fills in
     * its sets. A default pack is visible, active and marked default, and it carries defaultSortId
     * as its timestamp.
     */
    private void createDefaultBox(String name, String assetFolder, int stickerId){
        StickerPack stickerPack = new StickerPack();
        stickerPack.setName(name);
        stickerPack.setCode(stickerId);
        stickerPack.setDefault(true);
        stickerPack.setVisible(true);
        stickerPack.setActive(true);
        stickerPack.setTimestamp(Long.valueOf(defaultSortId));
        addSticker(stickerPack);

        loadBundledStickers(assetFolder, stickerId);
    }

    @Override
    public void loadFeaturedStickers() {
        synchronized (lock) {
            if (!isSyncing) {
                long lastSyncTime = ZangiEngine.getInstance().getPreferences().getLong(lastSyncTimeKey, -1L);
                // Throttle check: a load runs if no sync was ever recorded (-1) or more than three
                // days have passed. For example, a last sync four days ago gives 345,600,000 ms,
                // which is more than 259,200,000 ms, so the load runs.
                long syncInterval = TimeUnit.DAYS.toMillis(3);
                boolean needLoad = (lastSyncTime == -1) || (System.currentTimeMillis() - lastSyncTime) > syncInterval;
                Logger.i(TAG, " _loadFeaturedStickers_ isneedload = " + needLoad);
                if (!needLoad) return;
            }

            isSyncing = false;

            // The request is asynchronous and its result is passed on to handleCountries.
            HTTPServices.INSTANCE.requestStickersCountries(new Callback<RequestResponse<List<Country>>>() {
                @Override
                public void onResponse(Call<RequestResponse<List<Country>>> call, Response<RequestResponse<List<Country>>> response) {
                    // An unsuccessful, empty or error response ends the chain without saving a
                    // sync time, so a later call tries again.
                    if (response.isSuccessful()) {
                        if (response.body() == null || response.body().getError() || response.body().getResult() == null) {
                            return;
                        }
                        handleCountries(response.body().getResult());
                    }
                }

                @Override
                public void onFailure(Call<RequestResponse<List<Country>>> call, Throwable t) {
                    // A network failure is only logged; since no sync time is recorded, the next
                    // call is not throttled.
                    Logger.i(TAG, " _loadFeaturedStickers_ getStickersCountry NOK ");
                }
            });
        }
    }

    /**
     * Picks the id of the country whose name equals the stored identity country, ignoring case, so
     * "Armenia" matches "armenia". If several entries match, the last one wins; if none matches,
     * id 0 is passed on.
     */
    private void handleCountries(List<Country> list) {
        if (list == null) return;
        int countryId = 0;
        // An empty default means no country matches unless a country has an empty name, which
        // leaves countryId at 0.
        String identityCountry = ZangiEngine.getInstance().getSettings().getString("IDENTITY_COUNTRY_NAME.com.bibimessenger.bibi.core.c.b", "");
        for (Country country : list) {
            if (country.getCountry_name().toLowerCase().equals(identityCountry.toLowerCase())) {
                countryId = country.getCountry_id();
            }
        }
        downloadStickersBucket(countryId);
    }

    private void downloadStickersBucket(int countryId) {
        Logger.d(TAG, "download stickers list!!!!");
        // Fetches the pack list for the chosen country, with 0 as the second argument.
        HTTPServices.INSTANCE.requestStickersBucketList(countryId, 0, new Callback<RequestResponse<List<Sticker>>>() {
            @Override
            public void onResponse(Call<RequestResponse<List<Sticker>>> call, Response<RequestResponse<List<Sticker>>> response) {
                if (response.isSuccessful() && response.body() != null && !response.body().getError() && response.body().getResult() != null) {
                    // The sync time is saved as soon as a valid list arrives, before any pack is
                    // processed.
                    ZangiEngine.getInstance().getPreferences().put(lastSyncTimeKey, System.currentTimeMillis());
                    List<Sticker> result = response.body().getResult();
                    List<StickerPack> storedStickers = getStickers();
                    // Drops from the server list every entry whose package code matches a stored
                    // pack that is not editable, so such packs are neither renamed nor recreated.
                    // Editable stored packs stay in the list and only get their name refreshed
                    // below.
                    if (storedStickers != null && !storedStickers.isEmpty()) {
                        for (StickerPack packageStickerItem : storedStickers) {
                            Iterator<Sticker> iter = result.iterator();
                            while (iter.hasNext()) {
                                Sticker listed = iter.next();
                                if (listed.getPackage_code() == packageStickerItem.getCode() && !packageStickerItem.isEditable()) {
                                    iter.remove();
                                }
                            }
                        }
                    }
                    // The density folder string is appended to the pack code to form the local
                    // folder name and the download key.
                    String fileLang = ImageUtils.getDensityFolder(context);
                    for (Sticker sticker : result) {

                        StickerPack stickerItem = getStickerById((int) sticker.getPackage_code());

                        if (stickerItem != null) {
                            stickerItem.setName(sticker.getName());
                            updateSticker(stickerItem);
                        } else {
                            // A new featured pack is stored hidden, non-editable, default and
                            // featured, and it keeps the server package id, bucket and key.
                            stickerItem = new StickerPack();
                            stickerItem.setName(sticker.getName());
                            stickerItem.setCode((int) sticker.getPackage_code());
                            stickerItem.setVisible(false);
                            stickerItem.setEditable(false);
                            stickerItem.setDefault(true);
                            stickerItem.setFeatured(true);
                            stickerItem.setPackageId(sticker.getPackage_id());

                            // Only the first path segment of the S3 prefix is kept, plus "/". For
                            // example, "stickers/android/v" becomes "stickers/".
                            String prefix = sticker.getConfig().getAndroid().getS3().getPrefix();
                            String[] prefixParts = prefix.split("/");
                            prefix = prefixParts[0] + "/";
                            stickerItem.setPrefix(prefix);
                            stickerItem.setBucket(sticker.getConfig().getAndroid().getS3().getBucket());
                            // The key is the package code, then the density folder string, then
                            // the package code again.
                            String key = sticker.getPackage_code() + fileLang + sticker.getPackage_code();
                            stickerItem.setKey(key);

                            addSticker(stickerItem);
                        }

                        // The icon, avatar and preview are each downloaded again if the file is
                        // missing or BitmapFactory cannot decode it. The empty message id and
                        // isNotify set to false mean these downloads update no message and send no
                        // completion broadcast.
                        File icon = new File(StickerPaths.rootPath + stickerItem.getCode() + fileLang + "/icon.png");
                        File avatar = new File(getAvatarPath("" + stickerItem.getCode()));
                        File preview = new File(StickerPaths.rootPath + stickerItem.getCode() + fileLang + "/preview.jpg");
                        if (!icon.exists() || BitmapFactory.decodeFile(icon.getAbsolutePath()) == null) {
                            downloadStickerWithCallback(sticker.getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/",
                                    sticker.getConfig().getAndroid().getS3().getBucket(),
                                    stickerItem.getCode() + fileLang, "icon.png", "", null, false);
                        }
                        if (!avatar.exists() || BitmapFactory.decodeFile(avatar.getAbsolutePath()) == null) {
                            downloadStickerWithCallback(sticker.getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/",
                                    sticker.getConfig().getAndroid().getS3().getBucket(), stickerItem.getCode() + fileLang,
                                    "avatar.png", "", null, false);
                        }
                        if (!preview.exists() || BitmapFactory.decodeFile(preview.getAbsolutePath()) == null) {
                            downloadStickerWithCallback(sticker.getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/",
                                    sticker.getConfig().getAndroid().getS3().getBucket(), stickerItem.getCode() + fileLang,
                                    "preview.jpg", "", null, false);
                        }
                    }
                    // This broadcast goes out once the image downloads have been started, not when
                    // they finish.
                    Intent intent = new Intent(AppConstants.stickerFeaturedBucketCompleteAction);
                    ZangiApplication.getContext().sendBroadcast(intent);
                } else {
                    Logger.i(TAG, " _loadFeaturedStickers_ downloadMarketList NOK ");
                }
            }

            // A network failure is ignored; no sync time was saved, so a later load is not
            // throttled.
            @Override
            public void onFailure(Call<RequestResponse<List<Sticker>>> call, Throwable t) {
            }

        });
    }

    @Override
    public void addSticker(StickerPack data) {
        stickerStore.addSticker(data);
    }

    public void updateSticker(StickerPack data) {
        stickerStore.updateSticker(data);
    }

    @Override
    public void saveSticker(StickerPack data) {
        stickerStore.saveSticker(data);
    }

    public void moveSticker(int stickerCode, int sortId) {
        stickerStore.moveSticker(stickerCode, sortId);
    }

    /** Removes the pack with this code and its downloaded files. */
    @Override
    public void deleteSticker(int stickerCode) {
        stickerStore.deleteSticker(stickerCode);
        // The deleted folder is rootPath + code + density folder, the same folder that downloads
        // and featured images use.
        ImageUtils.deleteRecursive(new File(StickerPaths.rootPath + stickerCode + ImageUtils.getDensityFolder(context)));
    }

    @Override
    public StickerPack getStickerById(int stickerCode) {
        return stickerStore.getStickerById(stickerCode);
    }

    @Override
    public void setStickerActive(int packageStickerCode, boolean visible) {
        stickerStore.setStickerActive(packageStickerCode, visible);
    }

    @Override
    public List<StickerPack> getStickers() {
        return stickerStore.getStickers();
    }

    @Override
    public void setStickerTimestamp(long timeStamp) {
        stickerStore.setStickerTimestamp(timeStamp);
    }

    @Override
    public List<StickerSet> getStickerItems(int stickerCode) {
        return stickerStore.getStickerItems(stickerCode);
    }

    /**
     * Builds a pack from an unzipped folder: top-level .png files become its files, each .txt
     * layout in a "boxes" subfolder becomes one StickerSet, and name.txt supplies the display
     * name. The pack is then marked visible, downloaded and not featured, saved, and announced by
     * broadcast. A pack with groupId must already exist in the store, since its record is read and
     * changed in place.
     */
    public void loadStickerPack(int groupId, String folderPathUnzipped) {
        List<StickerFile> files = new ArrayList<StickerFile>();
        List<StickerSet> sets = new ArrayList<StickerSet>();
        String stickerName = null;
        StickerPack stickerItem = getStickerById(groupId);
        // The negated current time means a later download gets a smaller timestamp than an earlier
        // one.
        stickerItem.setTimestamp(Long.valueOf(-System.currentTimeMillis()));
        List<File> stickerFiles = ImageUtils.listFiles(folderPathUnzipped);
        // When the folder cannot be listed, nothing is saved and no broadcast is sent.
        if (stickerFiles != null) {
            for (int i = 0; i < stickerFiles.size(); i++) {
                if (stickerFiles.get(i).getName().toLowerCase().endsWith(".png")) {
                    StickerFile file = new StickerFile();
                    file.setPath(stickerFiles.get(i).getAbsolutePath());
                    files.add(file);
                } else {
                    if (stickerFiles.get(i).getName().equals("boxes")) {
                        List<File> boxFiles = ImageUtils.listFiles(stickerFiles.get(i).getAbsolutePath());
                        // Sorting keeps the box order stable, so the index j given to each file
                        // follows file-name order.
                        Collections.sort(boxFiles);
                        for (int j = 0; j < boxFiles.size(); j++) {
                            // Any entry in boxes that does not end in .txt returns from the
                            // method, so nothing is saved or broadcast.
                            if (!boxFiles.get(j).getName().toLowerCase().endsWith(".txt")) {
                                return;
                            }
                            String json = ImageUtils.readFile(boxFiles.get(j).getPath());
                            String name = boxFiles.get(j).getName();
                            // The box file's own name is the JSON key of its array, so "1.txt"
                            // must hold an object of the form {"1.txt": [...]}.
                            List<StickerItem> items = parseStickerJson(json, name);
                            for (int k = 0; k < items.size(); k++) {
                                StickerFile file = new StickerFile();
                                // Item names become full paths: folderPathUnzipped, which ends in
                                // "/", plus the name plus ".png". For example, a folder ".../42/"
                                // and the name "a" give ".../42/a.png".
                                file.setPath(folderPathUnzipped + items.get(k).getName() + ".png");
                                file.setIndex(j);
                                items.get(k).setName(folderPathUnzipped + items.get(k).getName() + ".png");
                                items.get(k).setFile(file);
                            }
                            StickerSet stickerSet = new StickerSet();
                            stickerSet.setItems(items);
                            sets.add(stickerSet);
                        }
                        // The boxes folder is deleted once its layouts have been read into sets.
                        ImageUtils.deleteRecursive(stickerFiles.get(i));
                    }
                    // The lines of name.txt are joined with no separator; a read error returns
                    // before anything is saved.
                    if (stickerFiles.get(i).getName().equals("name.txt")) {
                        try {
                            String namePath = stickerFiles.get(i).getAbsolutePath();
                            FileInputStream fis = new FileInputStream(namePath);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            reader.close();
                            stickerName = sb.toString();
                        } catch (Exception ex) {
                            Logger.e(TAG, ex.getMessage());
                            return;
                        }
                    }
                }
            }

            if (stickerName != null) {
                stickerItem.setName(stickerName);
            } else {
                // Without name.txt the name is set to null, which replaces any name stored
                // earlier.
                stickerItem.setName(null);
            }
            stickerItem.setVisible(true);
            stickerItem.setFeatured(false);
            stickerItem.setDownloaded(true);
            stickerItem.setFiles(files);
            stickerItem.setSets(sets);
            saveSticker(stickerItem);

            Intent intent = new Intent(AppConstants.stickerBucketIsReadyAction);
            // The group id is sent as a String in this broadcast.
            intent.putExtra(AppConstants.downloadedBucketIdKey, String.valueOf(groupId));
            intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
            ZangiApplication.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Expects a JSON object whose key equals name and maps to an array of rows, each with name,
     * startX, startY, xCount and yCount. Null text gives an empty list. A JSON error is printed,
     * and the items added before the bad row are still returned.
     */
    public List<StickerItem> parseStickerJson(String text, String name) {

        List<StickerItem> items = new ArrayList<StickerItem>();
        if ((text != null)) {
            try {
                JSONObject json = new JSONObject(text);
                JSONArray rows = json.getJSONArray(name);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    StickerItem item = new StickerItem();
                    item.setName(row.getString("name"));
                    item.setStartX(row.getInt("startX"));
                    item.setStartY(row.getInt("startY"));
                    item.setXCount(row.getInt("xCount"));
                    item.setYCount(row.getInt("yCount"));
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    @Override
    public void downloadStickerPack(String key, String bucket, String groupName, String fileName, String zipFilePath, int groupId, final Activity activity, final DownloadListener listener) {
        startDownloadWithNotification(key, bucket, groupName, fileName, zipFilePath, groupId, activity, listener);
    }

    /**
     * Looks up the group id of a queued pack download by key, ignoring case. Queued keys have the
     * form key + groupName + "/" + fileName, so the full key must be passed. Returns -1 for a null
     * or empty key, or when no item matches.
     */
    @Override
    public int getStickerIdByKey(String key) {
        int groupId = -1;
        if (key == null || key.isEmpty()) {
            return groupId;
        }
        synchronized (downloadQueue) {
            for (StickerDownloadItem item : downloadQueue) {
                if (item != null && key.equalsIgnoreCase(item.getKey())) {
                    groupId = item.getId();
                    break;
                }
            }
        }
        return groupId;
    }

    /**
     * Queues a pack archive download and keeps the shared notification up to date. The archive
     * goes to rootPath/groupName/fileName, the unzip target is rootPath/groupName/, and the remote
     * key is key + groupName + "/" + fileName; for example, "packs/", "42" and "42.zip" give
     * "packs/42/42.zip".
     */
    private void startDownloadWithNotification(final String key, String bucket, String groupName, String fileName, String zipFilePath, final int groupId, final Activity activity, final DownloadListener listener) {

        // The manager is stored in a field because the download callbacks and
        // updateNotificationProgress post through it.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String downloadingFilePath = StickerPaths.rootPath + groupName + "/" + fileName;
        final String folderPath = StickerPaths.rootPath + groupName + "/";

        final FolderDownloadItem item = new FolderDownloadItem();
        item.setBucket(bucket);
        item.setKey(key + groupName + "/" + fileName);
        item.setZipFilePath(downloadingFilePath);
        item.setOutputUnzipFile(folderPath);
        item.setGroupId(groupId);
        item.setFileName(fileName);
        item.setFolderName(groupName);

        downloader.download(item, new DownloadListener() {

            @Override
            public void onAdded(final int id) {
                // The item joins downloadQueue only once the downloader has assigned it an id,
                // which is what onProgress and onComplete match against.
                item.setId(id);
                downloadQueue.add(item);
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdded(id);
                        }
                    });
                }
            }

            @Override
            public void onProgress(final int id, final long progress) {
                // Caller listeners are always invoked through mainHandler, whatever thread the
                // downloader reports on.
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(id, progress);
                        }
                    });
                }
                // Progress is treated as a percentage, since updateNotificationProgress averages
                // it against a maximum of 100.
                for (int i = 0; i < downloadQueue.size(); i++) {
                    StickerDownloadItem item = downloadQueue.get(i);
                    if (item.getId() == id) {
                        item.setProgress((int) progress);
                    }
                }
                updateNotificationProgress();
            }

            @Override
            public void onComplete(final int id, final String path) {
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(id, path);
                        }
                    });
                }
                // The loop walks backwards so that removing an item does not skip the next one.
                for (int i = downloadQueue.size() - 1; i >= 0; i--) {
                    StickerDownloadItem item = downloadQueue.get(i);
                    if (id == item.getId()) {
                        downloadQueue.remove(item);
                        // Only .zip files are unpacked. The file built from the unzip folder and
                        // the file name is the archive itself, so after the pack is loaded the
                        // archive is deleted. If unzipping fails, the downloaded file is deleted
                        // instead.
                        if (item.getFileName().toLowerCase().endsWith(".zip")) {
                            if (ImageUtils.unzip(item.getZipFilePath(), item.getOutputUnzipFile())) {
                                final File file = new File(item.getOutputUnzipFile() + item.getFileName());
                                if (file.exists()) {
                                    loadStickerPack(item.getGroupId(), item.getOutputUnzipFile());
                                    file.delete();
                                }
                            } else {
                                item.getDownloadingFile().delete();
                            }
                        }
                    }
                }
                // This runs after the item is removed, so the last completion sees an empty queue
                // and shows the complete text.
                updateNotificationProgress();
            }

            @Override
            public void onFailed(final int id) {
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed(id);
                        }
                    });
                }
                // notificationBuilder is the one set at the end of the most recent
                // startDownloadWithNotification call.
                notificationBuilder.setContentText(context.getText(R.string.download_failed));
                notificationManager.notify(notificationId, notificationBuilder.build());
                // Stays 0 if the failed id is not in the queue. Unlike the ready broadcast, this
                // one puts the id as an int.
                int failedGroupId = 0;
                for (int i = downloadQueue.size() - 1; i >= 0; i--) {
                    StickerDownloadItem item = downloadQueue.get(i);
                    if (id == item.getId()) {
                        failedGroupId = item.getGroupId();
                        downloadQueue.remove(item);
                    }
                }

                Intent intent = new Intent(AppConstants.stickerBucketIsFailedAction);
                intent.putExtra(AppConstants.downloadedBucketIdKey, failedGroupId);
                intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
                ZangiApplication.getContext().sendBroadcast(intent);
            }

            @Override
            public void onStart() {
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStart();
                        }
                    });
                }
            }

        });



        // Tapping the notification reopens the calling activity's class with SINGLE_TOP and
        // CLEAR_TOP. FLAG_CANCEL_CURRENT replaces any earlier pending intent that used request
        // code 0.
        Intent notificationIntent = new Intent(context, activity.getClass());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // A new builder replaces the shared field on every call, and the callbacks read this field
        // when they update the notification.
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder
                .setAutoCancel(true)
                .setColor(0x1976D1)
                .setContentIntent(contentIntent)
                .setContentTitle(context.getText(R.string.downloading_sticker))
                .setSmallIcon(R.drawable.sticker_download_icn_notification);
    }

    /**
     * Marks the message as needing a download and records the file name as pending before the
     * thread starts, so isDownloading is true at once. The transfer runs on a minimum-priority
     * thread, which notifies on completion.
     */
    @Override
    public void downloadSticker(String prefix, String bucket, String packageName, final String fileName, String messageId) {
        Logger.d(TAG, "prefix = " + prefix + " bucket = " + bucket + " packageName = " + packageName + "sName = " + fileName);
        ZangiMessage msg = getMessageService().getMessage(messageId);
        if (msg != null && !msg.isNeedToDownload()) {
            msg.setNeedToDownload(true);
            getMessageService().updateMessage(msg);
        }
        markDownloading(fileName);
        Runnable task = new FileDownloadTask(prefix, bucket, packageName, fileName, messageId);
        Thread thread = new Thread(task, "FileDownloadThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Like downloadSticker, but the caller chooses whether completion updates the message and
     * broadcasts, and it may attach a listener to the transfer.
     */
    public void downloadStickerWithCallback(String prefix, String bucket, String packageName, String fileName, String messageId, DownloadListener listener, boolean isNotify) {
        Logger.d(TAG, "prefix = " + prefix + " bucket = " + bucket + " packageName = " + packageName + " Name = " + fileName);
        ZangiMessage msg = getMessageService().getMessage(messageId);
        if (msg != null && !msg.isNeedToDownload()) {
            msg.setNeedToDownload(true);
            getMessageService().updateMessage(msg);
        }
        markDownloading(fileName);
        Runnable task = new FileDownloadTask(prefix, bucket, packageName, fileName, messageId, listener, isNotify);
        Thread thread = new Thread(task, "FileDownloadThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Hands the listener to the downloader for the transfer with this id; FileDownloadTask uses
     * this once onAdded supplies the id.
     */
    @Override
    public void setDownloadListener(int id, DownloadListener listener) {
        downloader.setListener(id, listener);
    }

    /**
     * Records the name unless it is already present. Entries are keyed by file name alone, so the
     * same name requested for two packs shares one entry.
     */
    private void markDownloading(String fileName) {
        synchronized (pendingKeys) {
            synchronized (pendingKeys) {
                if (!isDownloading(fileName))
                    pendingKeys.put(fileName, "");
            }
        }
    }

    /**
     * Runs under the same lock as markDownloading, so a check and its change happen together.
     */
    private void unmarkDownloading(String fileName) {
        synchronized (pendingKeys) {
            if (isDownloading(fileName))
                pendingKeys.remove(fileName);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the compare. The root itself is
     * accepted, as is any path that starts with the root plus a separator. With root /data/st,
     * "/data/st/../x" resolves to "/data/x" and is rejected, and "/data/stX/a" is rejected because
     * of the separator. An IOException counts as outside.
     */
    private static boolean isInsideStickerRoot(File target) {
        try {
            String base = new File(StickerPaths.rootPath).getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Does no locking itself; markDownloading and unmarkDownloading call it while holding
     * pendingKeys.
     */
    @Override
    public boolean isDownloading(String fileName) {
        if (pendingKeys.containsKey(fileName))
            return true;
        else
            return false;
    }

    /**
     * Fetches one sticker file on its own thread: it prepares the local path, hands an item to the
     * downloader, and on completion or failure clears the pending mark. With notifyOnComplete set,
     * it also marks the message and broadcasts the result.
     */
    private class FileDownloadTask implements Runnable {
        private String prefix;
        private String bucket;
        private String packageName;
        private String fileName;
        private String messageId;
        private boolean notifyOnComplete;
        private DownloadListener listener;

        /**
         * This form sets notifyOnComplete and attaches no listener.
         */
        private FileDownloadTask(String prefixInput, String bucketInput, String packageNameInput, String fileNameInput, String messageIdInput) {
            prefix = prefixInput;
            bucket = bucketInput;
            packageName = packageNameInput;
            fileName = fileNameInput;
            messageId = messageIdInput;
            notifyOnComplete = true;
        }

        private FileDownloadTask(String prefixInput, String bucketInput, String packageNameInput, String fileNameInput, String messageIdInput, DownloadListener listener, boolean isNotify) {
            prefix = prefixInput;
            bucket = bucketInput;
            packageName = packageNameInput;
            fileName = fileNameInput;
            messageId = messageIdInput;
            this.listener = listener;
            this.notifyOnComplete = isNotify;
        }

        @Override
        public void run() {
            if (!ImageUtils.isStorageAvailable()) {
                Logger.e(TAG, "CAN NOT ACCESS STORAGE");
                return;
            }


            final File file = new File(StickerPaths.rootPath + packageName + "/" + fileName);

            File folder = new File(StickerPaths.rootPath + packageName);
            // A path that resolves outside the sticker root is refused, and its pending mark is
            // cleared so it can be requested again.
            if (!isInsideStickerRoot(file) || !isInsideStickerRoot(folder)) {
                Logger.e(TAG, "INVALID STICKER PATH");
                unmarkDownloading(fileName);
                return;
            }
            if (!folder.exists()) {
                folder.mkdirs();
            }

            try {
                // Unlike createRequests, the return value is ignored here, and createRequests then
                // truncates the file if it already exists.
                file.createNewFile();
                String downloadingFilePath = StickerPaths.rootPath + packageName + "/" + fileName;
                String folderPath = StickerPaths.rootPath + packageName + "/";
                final FolderDownloadItem item = new FolderDownloadItem();
                item.setBucket(bucket);
                // The remote key is prefix + packageName + "/" + fileName, so "stickers/", "42"
                // and "icon.png" give "stickers/42/icon.png".
                item.setKey(prefix + packageName + "/" + fileName);
                item.setZipFilePath(downloadingFilePath);
                item.setOutputUnzipFile(folderPath);
                item.setFileName(fileName);
                item.setFolderName(packageName);

                downloader.download(item, new DownloadListener() {

                    @Override
                    public void onAdded(final int id) {
                        // The caller's listener can only be attached once the downloader has
                        // assigned an id.
                        item.setId(id);
                        if (listener != null) {
                            setDownloadListener(id, listener);
                        }
                    }

                    @Override
                    public void onProgress(int id, long progress) {

                    }

                    @Override
                    public void onComplete(final int id, final String path) {
                        // The pending mark is cleared whether or not a broadcast follows.
                        unmarkDownloading(fileName);
                        if (notifyOnComplete) {
                            ZangiMessage msg = getMessageService().getMessage(messageId);
                            if (msg != null) {
                                ZangiEngine.getInstance().getMessageMarker().markMessage(true, msg);
                            }
                            Intent intent = new Intent(AppConstants.stickerDownloadBroadcastAction);
                            intent.putExtra("download_complite", true);
                            intent.putExtra("msg_id", messageId);
                            intent.putExtra("file_path", file.getAbsolutePath());
                            intent.putExtra("fileName", file.getName());
                            // bucket_id is the first "/" segment of packageName.
                            intent.putExtra("bucket_id", packageName.split("/")[0]);
                            ZangiApplication.getContext().sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onFailed(int id) {
                        unmarkDownloading(fileName);
                    }

                    @Override
                    public void onStart() {

                    }

                });

                // The name stays marked until the transfer completes or fails (above), or
                // download() throws (below).
            } catch (Exception e) {
                // If setting up or starting the download throws, the partial file is deleted. With
                // notifyOnComplete set, the message is reset to not needing a download, delivery
                // is marked false, and a failure broadcast is sent.
                unmarkDownloading(fileName);
                e.printStackTrace();
                file.delete();
                if (notifyOnComplete) {
                    ZangiMessage msg = getMessageService().getMessage(messageId);
                    if (msg != null) {
                        msg.setNeedToDownload(false);
                        getMessageService().updateMessage(msg);
                        ZangiEngine.getInstance().getMessageMarker().getDeliveryMarker().markMessage(false, msg);
                        Intent intent = new Intent(AppConstants.stickerDownloadBroadcastAction);
                        intent.putExtra("download_complite", false);
                        intent.putExtra("msg_id", messageId);
                        ZangiApplication.getContext().sendBroadcast(intent);
                    }
                }
            }

        }
    }

    /**
     * Adds the folder name that createRequests uses to build and check the target folder.
     */
    private class FolderDownloadItem extends StickerDownloadItem {

        private String folderName;

        public String getFolderName() {
            return folderName;
        }

        public void setFolderName(String folderName) {
            this.folderName = folderName;
        }
    }

    /**
     * Pairs the numeric name prefix of a sticker file with its full file name.
     */
    public class StickerFileInfo {
        String name;
        String fileName;

        public StickerFileInfo(String name, String fileName) {
            this.name = name;
            this.fileName = fileName;
        }

        public String getName() {
            return name;
        }

        /**
         * In animated mode, a name without a dot gets ".png" added; otherwise everything from the
         * first dot on is dropped. For example, "12_3.png" gives "12_3.png" when animated and
         * "12_3" when not, and "12_3" gives "12_3.png" when animated.
         */
        public String getFileNameForMode(boolean isAnimated) {
            String nameForMode = null;
            if (isAnimated) {
                if (fileName.contains(".")) {
                    nameForMode = fileName;
                } else {
                    nameForMode = fileName + ".png";
                }
            } else {
                if (fileName.contains(".")) {
                    String[] split = fileName.split("\\.");
                    nameForMode = split[0];
                } else {
                    nameForMode = fileName;
                }
            }
            return nameForMode;
        }
    }

    /**
     * Takes the last "/" segment and accepts it only if its first character is a digit from 1 to
     * 9; otherwise it returns null. The name is the part before the first "_", so "a/b/12_5.png"
     * gives the name "12" and the file name "12_5.png", while "0_1.png" and "x_1.png" give null.
     */
    @Override
    public StickerFileInfo parseStickerName(String filePath) {
        String[] split = filePath.split("/");
        String fileName = split[split.length - 1];
        if (!TextUtils.isEmpty(fileName)) {
            String first = fileName.substring(0, 1);
            int firstInt = 0;
            try {
                firstInt = Integer.valueOf(first);
            } catch (NumberFormatException e) {
            }
            if (firstInt <= 0) {
                return null;
            }
            String[] nameParts = fileName.split("_");
            return new StickerFileInfo(nameParts[0], fileName);
        }
        return null;
    }

    /**
     * Resolves a file only when its first digit is 2 or more. For example, "3_7.png" maps to
     * rootPath + "3" + density folder + "/3_7.png", while "1_2.png" or a non-digit start returns
     * null.
     */
    @Override
    public File getStickerFolder(String filePath, Context cxt) {
        String[] split = filePath.split("/");
        String fileName = split[split.length - 1];
        if (fileName != null) {
            String first = fileName.substring(0, 1);
            int firstInt = 0;
            try {
                firstInt = Integer.valueOf(first);
            } catch (NumberFormatException e) {
            }
            if (firstInt >= 2) {
                String[] nameParts = fileName.split("_");
                File file = new File(StickerPaths.rootPath + nameParts[0] + ImageUtils.getDensityFolder(cxt) + "/" + fileName);
                return file;
            }
            return null;
        }
        return null;
    }

    /**
     * Maps the last path segment into the missdefaultstickers folder for the current density.
     */
    @Override
    public File getMissingStickerFile(String filePath, Context cxt) {
        File file = null;
        String[] split = filePath.split("/");
        String fileName = split[split.length - 1];
        if (fileName != null) {
            file = new File(StickerPaths.rootPath + "missdefaultstickers" + ImageUtils.getDensityFolder(cxt) + "/" + fileName);
        }
        return file;
    }

    /**
     * The part before the first "_" is read as a pack code. The result is true only when that pack
     * is stored and not editable.
     */
    @Override
    public boolean isStickerReady(String path) {
        String[] split = path.split("_");
        StickerPack item = null;
        if (split[0] != null) {
            item = getStickerById(Integer.valueOf(split[0]));
        }
        if (item != null && !item.isEditable()) {
            return true;
        }
        return false;
    }

    /**
     * Shows the average progress of the queued pack downloads using integer division. For example,
     * items at 100, 50 and 0 give 150/3 = 50. An empty queue or an average of exactly 100 shows
     * the complete text and removes the bar.
     */
    public void updateNotificationProgress() {
        int size = downloadQueue.size();
        if (size <= 0) {
            notificationBuilder
                    .setContentText(context.getText(R.string.download_complete))
                    .setProgress(0, 0, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
            return;
        }
        int progress = 0;
        for (int i = 0; i < downloadQueue.size(); i++) {
            progress += (downloadQueue.get(i).getProgress());
        }
        progress = progress / size;
        if (progress == 100) {
            notificationBuilder
                    .setContentText(context.getText(R.string.download_complete))
                    .setProgress(0, 0, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        } else {
            notificationBuilder.setProgress(100, progress, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * The avatar sits in the pack's density folder, the same folder that downloadStickersBucket
     * checks.
     */
    @Override
    public String getAvatarPath(String path) {
        return StickerPaths.rootPath + path + ImageUtils.getDensityFolder(context) + "/avatar.png";
    }

    @Override
    public String getOtherIconPath(String path) {
        return StickerPaths.rootPath + path + ImageUtils.getDensityFolder(context) + "/other/icon.png";
    }

    @Override
    public String getOtherAvatarPath(String path) {
        return StickerPaths.rootPath + path + ImageUtils.getDensityFolder(context) + "/other/avatar.png";
    }

    /**
     * Banners use a density folder nested under "/baners" rather than the pack's own density
     * folder.
     */
    @Override
    public String getBannerPath(String path) {
        return StickerPaths.rootPath + path + "/baners" + ImageUtils.getDensityFolder(context) + "/baner.png";
    }

    /**
     * Orders entries by lastUsedTime, newest first. Each sorted value is paired with the first
     * key, in alphabetical order, whose stored value has an equal toString. Matched entries are
     * removed from the map passed in, and the LinkedHashMap keeps the sorted order; for example,
     * times 5 and 9 put the entry used at 9 first.
     */
    public LinkedHashMap sortByLastUsed(HashMap map) {
        List<String> mapKeys = new ArrayList<>(map.keySet());
        List<RecentStickersItem> mapValues = new ArrayList<>(map.values());
        Collections.sort(mapValues, new Comparator() {
            @Override
            public int compare(final Object a, final Object b) {
                return compareItems((RecentStickersItem)a,(RecentStickersItem)b);
            }

            public int compareItems(RecentStickersItem a, RecentStickersItem b) {
                if (a.getLastUsedTime() > b.getLastUsedTime()) {
                    return -1;
                }

                if (a.getLastUsedTime() < b.getLastUsedTime()) {
                    return 1;
                }

                return 0;
            }
        });

        Collections.sort(mapKeys);

        LinkedHashMap<String, RecentStickersItem> sortedMap = new LinkedHashMap<>();

        Iterator<RecentStickersItem> valueIt = mapValues.iterator();
        while (valueIt.hasNext()) {
            RecentStickersItem val = valueIt.next();
            Iterator<String> keyIt = mapKeys.iterator();

            while (keyIt.hasNext()) {
                String key = keyIt.next();
                String comp1 = map.get(key).toString();
                String comp2 = val.toString();

                if (comp1.equals(comp2)) {
                    map.remove(key);
                    mapKeys.remove(key);
                    sortedMap.put(key, val);
                    break;
                }
            }

        }
        return sortedMap;
    }

    /**
     * Loads the saved map. An existing entry for the file name gets its count raised by one and
     * its time refreshed; a new one starts at count 1, so the second use of a sticker leaves count
     * 2. The broadcast is sent before the map is saved.
     */
    @Override
    public void recordStickerUse(RecentStickersItem item, boolean add) {
        HashMap<String, RecentStickersItem> map = loadRecentStickers();
        if (map == null) {
            map = new HashMap<>();
        }
        if (map.get(item.getFileName()) != null) {
            final RecentStickersItem growCountItem = map.get(item.getFileName());
            growCountItem.setCount(growCountItem.getCount() + 1);
            growCountItem.setLastUsedTime(System.currentTimeMillis());

            map.put(growCountItem.getFileName(), growCountItem);
        } else {
            item.setCount(1);
            item.setLastUsedTime(System.currentTimeMillis());
            map.put(item.getFileName(), item);
        }

        sendStickerBroadcast(AppConstants.addNewRecentStickerAction);
        saveRecentStickers(map);
    }

    /**
     * The intent carries a boolean extra named by the given action, set to true.
     */
    private void sendStickerBroadcast(String addition) {
        Intent intent = new Intent(AppConstants.updateRecentStickerListAction);
        intent.putExtra(addition, true);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    private void saveRecentStickers(HashMap<String, RecentStickersItem> map) {
        String json = gson.toJson(map);

        // Gson writes the map as JSON, and apply stores it in shared preferences asynchronously.
        context.getSharedPreferences(AppConstants.hashMapFromPreferenceKey, Context.MODE_PRIVATE).edit().putString(AppConstants.hashMapInPreferenceKey, json).apply();
    }

    /**
     * Returns at most the 30 most recently used stickers, newest first. If nothing is stored, it
     * falls back to the list built on the previous call.
     */
    @Override
    public ArrayList<RecentStickersItem> getRecentStickers() {

        HashMap<String, RecentStickersItem> map = loadRecentStickers();
        if (map != null) {
            HashMap sortedMap = sortByLastUsed(map);
            recentStickers = new ArrayList<>(sortedMap.values());}
        ArrayList<RecentStickersItem> result = new ArrayList<>();
        if (recentStickers.size() > 30) {
            for (int i = 0; i < 30; i++) {
                result.add(recentStickers.get(i));
            }
        } else {
            result.addAll(recentStickers);
        }
        return result;
    }

    private HashMap<String, RecentStickersItem> loadRecentStickers() {

        HashMap<String, RecentStickersItem> map = null;
        String json = context.getSharedPreferences(AppConstants.hashMapFromPreferenceKey, Context.MODE_PRIVATE).getString(AppConstants.hashMapInPreferenceKey, "");
        // A stored string of two characters or fewer, such as "" or "{}", yields null instead of a
        // map.
        if (json.length() > 2) {

            Type type = new TypeToken<HashMap<String, RecentStickersItem>>() {
            }.getType();
            map = gson.fromJson(json, type);
        }
        return map;
    }

    @Override
    public ArrayList<StickerDownloadItem> getDownloadQueue() {
        return downloadQueue;
    }

    /**
     * Builds a bundled pack from asset files: each file holds JSON keyed by its own name and
     * becomes one StickerSet. Unlike loadStickerPack, item names are kept as given and each file
     * index is the group id. The pack record must already exist; an IOException is printed, and
     * the pack is not saved if the error happens before saveSticker.
     */
    private void loadBundledStickers(String assetFolder, int groupId) {

        AssetManager assetManager = ZangiApplication.getInstance().getAssets();


        List<StickerFile> files = new ArrayList<StickerFile>();
        List<StickerSet> sets = new ArrayList<StickerSet>();

        try {
            List<String> list = Arrays.asList(assetManager.list(assetFolder));

                for (int k = 0; k < list.size(); k++) {

                    InputStream jsonStream = assetManager.open(assetFolder + "/" + list.get(k));
                    int size = jsonStream.available();
                    byte[] buffer = new byte[size];
                    jsonStream.read(buffer);
                    jsonStream.close();

                    String json = new String(buffer);

                    List<StickerItem> items = parseStickerJson(json, "" + list.get(k));
                for (int i = 0; i < items.size(); i++) {
                    StickerFile file = new StickerFile();
                    file.setPath(items.get(i).getName());
                    file.setIndex(groupId);
                    items.get(i).setName(items.get(i).getName());
                    items.get(i).setFile(file);
                }
                StickerSet stickerSet = new StickerSet();
                stickerSet.setItems(items);
                sets.add(stickerSet);
            }

            StickerPack stickerItem = getStickerById(groupId);
            stickerItem.setVisible(true);
            stickerItem.setFeatured(false);
            stickerItem.setFiles(files);
            stickerItem.setSets(sets);
            saveSticker(stickerItem);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

}
