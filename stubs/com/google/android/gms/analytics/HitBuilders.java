// Stand-in for Google Analytics' hit builders, com.google.android.gms.analytics.HitBuilders, with the
// calls that ShareGetFreeStickerPakActivity makes: new HitBuilders.EventBuilder().setCategory(category)
// .setAction(action).setLabel(label).build() builds an event hit as a map of plain fields, which
// Tracker.send records.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static final String CATEGORY = "category";
    public static final String ACTION = "action";
    public static final String LABEL = "label";

    /** Builds one event hit. */
    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<>();

        /** Sets the event category. */
        public EventBuilder setCategory(String category) {
            fields.put(CATEGORY, category);
            return this;
        }

        /** Sets the event action. */
        public EventBuilder setAction(String action) {
            fields.put(ACTION, action);
            return this;
        }

        /** Sets the event label. */
        public EventBuilder setLabel(String label) {
            fields.put(LABEL, label);
            return this;
        }

        /** The hit built so far. */
        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }
}
