package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.ZangiEngine;

import java.io.File;

/**
 * How long received media are kept.
 */
public class LiveDuration {

    /**
     * The keep-media choices. The value is the keeping time in milliseconds, stored under
     * "LIVE_DURATION_SETTINGS"; FOREVER is -1.
     */
    public enum KeepMediaEnums {
        THREE_DAY(3L * 24 * 60 * 60 * 1000),
        ONE_WEEK(7L * 24 * 60 * 60 * 1000),
        ONE_MONTH(30L * 24 * 60 * 60 * 1000),
        FOREVER(-1L);

        private final long value;

        KeepMediaEnums(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /** Deletes the received media kept longer than the keep-media setting allows. */
    public static void checkLiveDurationTimes() {
        long keep = ZangiEngine.getInstance().getPreferencesService().getLong("LIVE_DURATION_SETTINGS", KeepMediaEnums.FOREVER.getValue());
        if (keep == KeepMediaEnums.FOREVER.getValue()) {
            return;
        }
        for (ZangiMessage message : ZangiEngine.getInstance().getMessageStorage().getReceivedFileMessages()) {
            File file = new File(message.getFilePath());
            if (System.currentTimeMillis() - file.lastModified() > keep) {
                file.delete();
                ZangiEngine.getInstance().getMessagingService().forgetImage(message);
            }
        }
    }
}
