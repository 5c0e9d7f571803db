package com.zalrebex.zangi.core.services.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * The sessions that the engine keeps while it runs.
 */
public class SessionManager {

    private final Map<String, Object> sessions = new HashMap<>();

    public void clear() {
        sessions.clear();
    }
}
