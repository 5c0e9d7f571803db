// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker, under the shortened member
// names that ShareGetFreeStickerPakActivity calls: a(String) sets the screen name, send(Map) sends a hit.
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

    // Nothing in the first commit creates a Tracker: ZangiMainApplication.getTracker hands one out.
    public Tracker() {
    }

    /** Sets the screen name that later hits carry. */
    public synchronized void a(String screenName) {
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
