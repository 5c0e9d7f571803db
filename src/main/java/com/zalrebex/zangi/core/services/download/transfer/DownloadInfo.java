package com.zalrebex.zangi.core.services.download.transfer;

import com.zalrebex.zangi.core.services.download.DownloadRequest;
import com.zalrebex.zangi.core.services.download.DownloadTransferInfo;

import java.util.List;

/**
 * The log tag and the callbacks of the download preparation step.
 */
public final class DownloadInfo {

    public static final String TAG = "DownloadInfo";

    private DownloadInfo() {
    }

    /** Answered once with the requests of one download; an empty list means nothing to fetch. */
    public interface RequestsCallback {
        void onListReady(List<DownloadRequest> list);
    }

    /** Answered once, on the main thread, with the transfers of one download. */
    public interface Listener {
        void onFetched(List<DownloadTransferInfo> list);
    }
}
