// Stand-in for Google Analytics' hit builders under the shortened names that
// ShareGetFreeStickerPakActivity calls: new d.a_2().a(category).b(action).c(label).a() builds an event
// hit as a map of plain fields, which Tracker.send records.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {

    public static final String CATEGORY = "category";
    public static final String ACTION = "action";
    public static final String LABEL = "label";

    /** Builds one event hit. */
    public static class a_2 {
        private final Map<String, String> fields = new HashMap<>();

        /** Sets the event category. */
        public a_2 a(String category) {
            fields.put(CATEGORY, category);
            return this;
        }

        /** Sets the event action. */
        public a_2 b(String action) {
            fields.put(ACTION, action);
            return this;
        }

        /** Sets the event label. */
        public a_2 c(String label) {
            fields.put(LABEL, label);
            return this;
        }

        /** The hit built so far. */
        public Map<String, String> a() {
            return new HashMap<>(fields);
        }
    }
}
