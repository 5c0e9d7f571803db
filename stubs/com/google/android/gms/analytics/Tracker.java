// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker, with the calls that
// ShareGetFreeStickerPakActivity makes: setScreenName(String) sets the screen name, send(Map) sends a hit.
// Hits are only recorded in memory (each with the screen name current when it was sent); nothing is
// sent anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** The key under which a recorded hit carries the screen name. */
    public static final String SCREEN = "screen";

    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    // Only ZangiMainApplication.getTracker creates one, and hands it out.
    public Tracker() {
    }

    /** Sets the screen name that later hits carry. */
    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Records the hit built by HitBuilders.EventBuilder, with the current screen name. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<>(hit);
        if (screenName != null) {
            recorded.put(SCREEN, screenName);
        }
        hits.add(Collections.unmodifiableMap(recorded));
    }

    /** The hits recorded so far, oldest first, for tests to read back. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(hits);
    }
}
