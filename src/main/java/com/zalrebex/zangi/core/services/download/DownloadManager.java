/*
 * Downloads files from the file store, one or more per item. download gives each download an id
 * from a counter shared by every manager, registers the listener and sends onAdded on the caller's
 * thread. It then asks the subclass for the item's requests through createRequests. When the
 * callback answers, a shared cached thread pool runs transfer, which fetches the requests one
 * after another over HTTP into their files. transfer reports progress, then completion with
 * getFilePath's value, or failure on an empty list or any IOException; it then drops the id's
 * listeners.
 */
package com.zalrebex.zangi.core.services.download;

import com.zalrebex.zangi.core.config.AppUrl;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.services.download.transfer.DownloadInfo;
import com.zalrebex.zangi.core.services.download.transfer.DownloadListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches files from the file store: the object bucket/key is read from
 * getUrlByType(AppUrl.FILES) + "files/" + bucket + "/" + key. A subclass says where an item's file
 * lies and which requests fetch it. Each download gets an id, handed to the listener in onAdded;
 * the other events come from the download's worker thread.
 */
public abstract class DownloadManager<T, K> {

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final OkHttpClient client = new OkHttpClient();

    private final Map<Integer, List<DownloadListener>> listeners = new ConcurrentHashMap<>();

    public abstract K getFilePath(T item);

    public abstract void createRequests(T item, boolean resume, DownloadInfo.RequestsCallback callback);

    public void download(final T item, DownloadListener listener) {
        // Ids start at 1 and are never reused, even across different manager subclasses, because
        // the counter is static.
        final int id = nextId.getAndIncrement();
        // The list for a new id is always created here, so onAdded reaches only this listener, and
        // nobody when the listener is null.
        setListener(id, listener);
        for (DownloadListener l : listenersOf(id)) {
            l.onAdded(id);
        }
        // resume is always false from this entry point.
        createRequests(item, false, new DownloadInfo.RequestsCallback() {
            @Override
            public void onListReady(final List<DownloadRequest> list) {
                // Whatever thread the callback answers on, the transfer runs on a pool thread.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        transfer(id, item, list);
                    }
                });
            }
        });
    }

    /** Adds a listener to the download with this id; it hears the events still to come. */
    public void setListener(int id, DownloadListener listener) {
        if (listener == null) {
            return;
        }
        List<DownloadListener> list = listeners.get(id);
        if (list == null) {
            // A copy-on-write list lets setListener add listeners while a worker is iterating the
            // same list to send events.
            list = new CopyOnWriteArrayList<>();
            listeners.put(id, list);
        }
        list.add(listener);
    }

    private List<DownloadListener> listenersOf(int id) {
        List<DownloadListener> list = listeners.get(id);
        // For an unknown id, or one whose download has finished, an empty list is returned, so the
        // event loops send nothing.
        return list != null ? list : new CopyOnWriteArrayList<DownloadListener>();
    }

    private void transfer(int id, T item, List<DownloadRequest> requests) {
        try {
            // An empty or null request list is reported as onFailed/onDownloadFailed without
            // onStart ever being sent.
            if (requests == null || requests.isEmpty()) {
                failed(id);
                return;
            }
            for (DownloadListener l : listenersOf(id)) {
                l.onStart();
                l.onDownloadStarted();
            }
            // Requests run in order; an IOException in one skips the rest, and files already
            // written are left on disk.
            for (DownloadRequest request : requests) {
                fetch(id, request);
            }
            // String.valueOf turns a null path into the text "null" instead of throwing.
            String path = String.valueOf(getFilePath(item));
            for (DownloadListener l : listenersOf(id)) {
                l.onComplete(id, path);
                l.onDownloadComplete(id, path);
            }
        } catch (IOException e) {
            Logger.e(DownloadInfo.TAG, "download " + id + " failed: " + e);
            failed(id);
        } finally {
            // The listeners go even on failure; a listener added later for this id is never
            // called, because the id does not come back.
            listeners.remove(id);
        }
    }

    private void failed(int id) {
        for (DownloadListener l : listenersOf(id)) {
            l.onFailed(id);
            l.onDownloadFailed(id);
        }
    }

    private void fetch(int id, DownloadRequest request) throws IOException {
        // The URL base is looked up by the ordinal of AppUrl.FILES.
        String url = ZangiWrapper.getUrlByType(AppUrl.FILES.ordinal()) + "files/" + request.getBucket() + "/" + request.getKey();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body becomes an IOException, which ends in onFailed.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // When the length is unknown, contentLength is -1, so no progress events are sent for
            // this request.
            long total = body.contentLength();
            long read = 0;
            long lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream();
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(request.getFile()))) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    read += count;
                    if (total > 0) {
                        // Integer division: with total 20000, after the first 8192 bytes the
                        // percent is 40, and it reaches 100 only with the last byte.
                        long percent = read * 100 / total;
                        // An event goes out only when the whole percent changes, at most 101 per
                        // request; each request starts again from its own 0.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            for (DownloadListener l : listenersOf(id)) {
                                l.onProgress(id, percent);
                                l.onDownloadProgress(id, percent);
                            }
                        }
                    }
                }
            }
        }
    }
}
