/*
 * Reads the stored identity username from the engine's preferences, defaulting to empty.
 */
package com.zalrebex.zangi.core.helpers

import com.zalrebex.zangi.ZangiEngine

object UserIdentity {
    val username: String get() {
        return ZangiEngine.getInstance().preferences.getString("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", "")
    }
}
